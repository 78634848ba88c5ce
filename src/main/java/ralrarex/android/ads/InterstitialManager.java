package ralrarex.android.ads;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import ralrarex.android.ui.IApplication;

/**
 * Loads and shows full-screen interstitial adverts.
 *
 */
public final class InterstitialManager {
    
    /**
     * The full-screen ad.
     */
    InterstitialAd interstitial;
    
    /**
     * The singleton instance.
     */
    private static InterstitialManager instance;

    /**
     * Indicate the loading is finished.
     */
    volatile boolean finished = false;
    
    /**
     * Whether or not Google Play Services are installed.
     */
    private boolean servicesAvailable;
    
    /**
     * Get a reference to the singleton instance.
     * 
     * @return
     *         The interstitial manager.
     */
    public static InterstitialManager getInstance() {
        // Created lazily on the first call. The Play Services check runs once, and its result is
        // kept for the life of the instance.
        if (instance == null) {
            instance = new InterstitialManager();
        }
        return instance;
    }
    
    private InterstitialManager() {
        // Are the services available?
        final int res = GooglePlayServicesUtil.isGooglePlayServicesAvailable(IApplication.getInstance());
        servicesAvailable = res == ConnectionResult.SUCCESS;
    }
    
    public final boolean isServicesAvailable() {
        return servicesAvailable;
    }
    
    public final void loadAd() {
        // Make sure google play services are installed.
        if (!servicesAvailable) {
            return;
        }
        
        IApplication app = IApplication.getInstance();
        
        // Reset before posting, so a true value left by an earlier load does not end the wait
        // below immediately.
        finished = false;
        
        // Create the instance.
        interstitial = new InterstitialAd(app);
        interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        app.getHandler().post(new InterstitialLoader(this));
        
        // Blocks the caller, polling every 10 ms, until the listener sets finished. Interrupts are
        // ignored. The loader runs on the application handler, so calling this on that handler's
        // thread would keep the loader from ever running.
        while (!finished) {
            try {
                Thread.sleep(10);
            } catch (Exception e) {
                // Don't do anything.
            }
        }
    }
}
