// Stand-in for the availability check of Google Play services, which cannot be had here.
// It reports the services present, so the game's interstitial load runs (the ad stand-in fails
// each load); a test's own call setMissing(true) makes it report them missing, as a device
// without them does.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private static boolean missing;

    private GooglePlayServicesUtil() {
    }

    public static void setMissing(boolean isMissing) {
        missing = isMissing;
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return missing ? ConnectionResult.SERVICE_MISSING : ConnectionResult.SUCCESS;
    }
}
