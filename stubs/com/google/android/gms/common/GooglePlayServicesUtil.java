// Stand-in for Google Play services' GooglePlayServicesUtil (not served by any registry). Play
// services cannot be had in this build, so they are reported missing.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }
}
