// Stand-in for the ad request of Google Mobile Ads (Play services), which cannot be had here.
// A request carries nothing; Builder.a() builds one.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        /** Builds the request. */
        public AdRequest a() {
            return new AdRequest();
        }
    }
}
