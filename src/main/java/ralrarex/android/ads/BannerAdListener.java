package ralrarex.android.ads;

import com.google.android.gms.ads.AdListener;

/**
 * Gets informed when the banner loads.
 * 
 */
final class BannerAdListener extends AdListener {
    
    final BannerAdRunnable adRunnable;
    
    BannerAdListener(BannerAdRunnable br) {
        adRunnable = br;
    }
    
    @Override
    public final void c() {
        // Give the ad view a black background and record the first load time.
        adRunnable.ad.adView.setBackgroundColor(0xff000000);
        // Only the first load sets loaded and loadTime. Later loads just reapply the background,
        // so isReady keeps the first timestamp.
        if (!adRunnable.ad.loaded) {
            adRunnable.ad.loaded = true;
            adRunnable.ad.loadTime = System.currentTimeMillis();
        }
    }
}
