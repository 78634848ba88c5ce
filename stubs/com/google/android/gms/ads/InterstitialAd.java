// Stand-in for the full-screen ad of Google Mobile Ads (Play services), which cannot be had here.
// loadAd loads nothing, prints so, and reports the failure to the listener at once, so a caller
// waiting for the load goes on; a() (is loaded) stays false and b() (show) does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        System.out.println("interstitial ad: none loads");
        if (listener != null) {
            listener.b();
        }
    }

    /** Whether an ad is loaded: never. */
    public boolean a() {
        return false;
    }

    /** Shows the loaded ad: there is none. */
    public void b() {
    }
}
