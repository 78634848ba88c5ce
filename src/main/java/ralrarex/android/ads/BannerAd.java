package ralrarex.android.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import ralrarex.android.ui.IApplication;

/**
 * A view group holding the ad view. It is only visible while the screen
 * is taller than it is wide.
 * 
 * @see ViewGroup#setVisibility(int)
 * @see View#VISIBLE
 * @see View#INVISIBLE
 *
 */
public final class BannerAd extends ViewGroup {
    
    /**
     * The ad unit ID.
     */
    private static String adUnitId = "ca-app-pub-0000000000000000/0000000000";
    
    /**
     * The inner ad view.
     */
    public AdView adView;
    
    /**
     * Time at which the ad finished loading.
     */
    long loadTime;
    
    /**
     * The height of the ad in pixels, assuming it uses 52 density independent pixels.
     */
    private static int adHeightPx = -1;
    
    /**
     * Whether or not the advert has loaded.
     */
    boolean loaded;
    
    /**
     * Whether or not the ad has been requested for load.
     */
    private boolean requested;
    
    /**
     * Computed on the first call and cached, so later display density changes are not picked up.
     * Example: density 1.5 gives 78 px, and 1.33 gives 69.16, truncated to 69.
     */
    public static int getAdHeightPx() {
        if (adHeightPx == -1) {
            // Assumes 52 density independent pixels.
            DisplayMetrics metrics = new DisplayMetrics();
            Display display = 
                ((WindowManager)IApplication.getInstance().getSystemService(
                    Context.WINDOW_SERVICE)).getDefaultDisplay();
            display.getMetrics(metrics);
            float md = metrics.density;
            adHeightPx = (int)(52.0f * md);
        }
        return adHeightPx;
    }
    
    public BannerAd(Activity activity) {
        this(activity, AdSize.a, adUnitId);
    }
 
    private BannerAd(Activity hostActivity, AdSize size, String unitId) {
        super(hostActivity);
        
        // Create the advert view itself.
        this.adView = new AdView(hostActivity);
        this.adView.setAdUnitId(unitId);
        this.adView.setAdSize(size);
    }
    
    /**
     * requested becomes true at once. The load itself runs only later, when the handler processes
     * the posted runnable.
     */
    public final void start() {
        requested = true;
        
        // Load the ad from the UI thread.
        IApplication.getInstance().getHandler().post(new BannerAdRunnable(this));
    }
    
    public final boolean isStarted() {
        return requested;
    }
    
    /**
     * BannerAdListener sets loaded and loadTime on the first load only, so the delay is measured
     * from that first load.
     */
    public final boolean isReady() {
        // Ready once the ad has loaded and more than 25 ms have passed since.
        if (loaded) {
            long curr = System.currentTimeMillis();
            if (curr - loadTime > 25) {
                return true;
            }
        }
        return false;
    }
    
    // Swallow any error thrown while drawing.
    @Override
    protected final void dispatchDraw(Canvas canvas) {
      try {
        super.dispatchDraw(canvas);
      } catch (Throwable t) {
       //Ignore
      }
    }
 
    // Swallow any error thrown while drawing a child.
    @Override
    protected final boolean drawChild(Canvas canvas, View v, long drawingTime) {
        // If super.drawChild throws, ok stays true, so the method still reports true.
        boolean ok = true;
        try{
            ok = super.drawChild(canvas, v, drawingTime);
        }catch(Throwable t){
            //Ignore
        }
        return ok;
    }
    
    /**
     * Left empty, so this group never positions its children.
     */
    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
    }
    
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // Visibility follows the application's screen size, not the measure specs. A square screen
        // counts as not taller, so the banner is hidden.
        IApplication app = IApplication.getInstance();
        int wid = app.getScreenWidth();
        int hei = app.getScreenHeight();
        if (hei > wid) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.INVISIBLE);
        }
    }
}
