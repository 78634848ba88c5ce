// Stand-in for the availability check of Google Play services, which cannot be had here.
// It always reports the services missing, so no interstitial ad is ever loaded.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }
}
