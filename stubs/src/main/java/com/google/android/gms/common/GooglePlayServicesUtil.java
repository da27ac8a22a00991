// Stand-in for Google Play services (com.google.android.gms.common), which no registry serves:
// the stand-in is present in the app, so it always answers SUCCESS.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS here, unlike Play services, which checks the installed services.
        return ConnectionResult.SUCCESS;
    }

    public static String getErrorString(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                ? "SERVICE_VERSION_UPDATE_REQUIRED" : "UNKNOWN_ERROR_CODE(" + errorCode + ")";
    }
}
