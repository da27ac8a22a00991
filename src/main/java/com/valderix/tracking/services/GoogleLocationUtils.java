/*
 * Checks only for presence: the package manager resolves the authority with no flags, and a null
 * result means no such provider is installed.
 */
package com.valderix.tracking.services;

import android.content.Context;

/**
 * Tells whether the device has the Google settings provider that holds the
 * use_location_for_services setting.
 */
public class GoogleLocationUtils {

    private static final String GOOGLE_SETTINGS_AUTHORITY = "com.google.settings";

    public static boolean isAvailable(Context context) {
        return context.getPackageManager().resolveContentProvider(GOOGLE_SETTINGS_AUTHORITY, 0) != null;
    }
}
