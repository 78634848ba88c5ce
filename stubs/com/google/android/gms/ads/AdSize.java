// Stand-in for the banner size of Google Mobile Ads (Play services), which cannot be had here.
// Only the member the project uses: the standard banner size, a.
package com.google.android.gms.ads;

public final class AdSize {

    /** The standard banner. */
    public static final AdSize a = new AdSize();

    private AdSize() {
    }
}
