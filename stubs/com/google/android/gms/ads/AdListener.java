// Stand-in for the ad listener of Google Mobile Ads (Play services), which cannot be had here.
// The project's listeners override c() for a loaded ad, and a() and b() for the two ends of a
// load that bring nothing to show (closed, failed); the stand-in ads call b().
package com.google.android.gms.ads;

public abstract class AdListener {

    /** The ad was closed. */
    public void a() {
    }

    /** The ad failed to load. */
    public void b() {
    }

    /** The ad loaded. */
    public void c() {
    }
}
