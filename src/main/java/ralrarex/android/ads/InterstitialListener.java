package ralrarex.android.ads;

import com.google.android.gms.ads.AdListener;

/**
 * Both a() and b() set finished, so either one releases the polling loop in
 * InterstitialManager.loadAd. c() leaves it waiting.
 */
final class InterstitialListener extends AdListener {

    final InterstitialLoader loader;
    
    InterstitialListener(InterstitialLoader l) {
        loader = l;
    }

    /**
     * Shows the ad if it is ready.
     */
    @Override
    public final void c() {
        if (loader.manager.interstitial.a()) {
            // Show the ad.
            loader.manager.interstitial.b();
        }
    }

    /**
     * Marks the loading as finished.
     */
    @Override
    public final void a() {
        loader.manager.finished = true;
    }

    /**
     * Marks the loading as finished.
     */
    @Override
    public final void b() {
        loader.manager.finished = true;
    }
}
