package com.valderix.tracking;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
