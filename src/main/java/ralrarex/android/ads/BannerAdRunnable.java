package ralrarex.android.ads;

import com.google.android.gms.ads.AdRequest;

/**
 * Posted by BannerAd.start to run on the UI thread: puts the ad view into the banner once,
 * attaches the listener that marks the first load, and requests an ad.
 */
final class BannerAdRunnable implements Runnable {

    final BannerAd ad;

    BannerAdRunnable(BannerAd ad) {
        this.ad = ad;
    }

    @Override
    public final void run() {
        if (ad.adView.getParent() == null) {
            ad.addView(ad.adView);
        }
        ad.adView.setAdListener(new BannerAdListener(this));
        ad.adView.loadAd((new AdRequest.Builder()).a());
    }
}
