package ralrarex.android.ads;

import com.google.android.gms.ads.AdRequest;

final class InterstitialLoader implements Runnable {
    
    final InterstitialManager manager;
    
    InterstitialLoader(InterstitialManager m) {
        manager = m;
    }
    
    /**
     * Runs on the handler's thread. The listener is attached before loadAd, so no callback from
     * this load is missed.
     */
    @Override
    public final void run() {
        
        // configure the request listener.
        manager.interstitial.setAdListener(new InterstitialListener(this));
        
        // Create an ad request.
        AdRequest adRequest = (new AdRequest.Builder()).a();
        
        // Begin loading your interstitial.
        manager.interstitial.loadAd(adRequest);
    }
    
}
