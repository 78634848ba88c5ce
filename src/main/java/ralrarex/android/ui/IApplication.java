package ralrarex.android.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import app.battle.FrameTimer;
import ralrarex.android.loop.GameLoop;

/**
 * The application object: the base of the game's Activity. The game loop polls it every frame
 * (isTerminating, isForeground, hasWindowFocus) instead of receiving life-cycle callbacks, and
 * the code everywhere reaches it through getInstance.
 *
 * <p>Sizes are in device pixels. The game draws a 240x240 virtual screen, scaled by getScale()
 * percent.</p>
 */
public abstract class IApplication extends Activity {
	private static IApplication instance;

	private Handler handler;
	private volatile boolean foreground;
	private volatile boolean terminating;
	private volatile boolean inputEnabled = true;
	private volatile int screenWidth;
	private volatile int screenHeight;

	/**
	 * The running application, set when its onCreate starts; null before.
	 */
	public static IApplication getInstance() {
		return instance;
	}

	/**
	 * A platform property such as "microedition.platform"; null when it is not set.
	 */
	public static String getProperty(String key) {
		return System.getProperty(key);
	}

	/**
	 * Sleeps the calling thread; an interrupt ends the sleep early.
	 */
	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * One step of a modal loop on a game thread: input is delivered by the UI thread meanwhile.
	 */
	public static void pumpEvents(int ms) {
		sleep(ms);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		instance = this;
		this.handler = new Handler(Looper.getMainLooper());
		super.onCreate(savedInstanceState);
		refresh();
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.foreground = true;
	}

	@Override
	protected void onPause() {
		this.foreground = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		this.terminating = true;
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		refresh();
	}

	/**
	 * While a task is being started the loop turns input off: presses are dropped, releases still
	 * pass so that no key stays down.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (!this.inputEnabled && event.getAction() == KeyEvent.ACTION_DOWN) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (!this.inputEnabled && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			return true;
		}
		return super.dispatchTouchEvent(event);
	}

	/** The game loop, FrameTimer's single instance. */
	public GameLoop getGameLoop() {
		return FrameTimer.acquireLock();
	}

	/** A handler on the UI thread. */
	public Handler getHandler() {
		return this.handler;
	}

	public void setInputEnabled(boolean enabled) {
		this.inputEnabled = enabled;
	}

	/** True while the Activity is resumed. */
	public boolean isForeground() {
		return this.foreground;
	}

	/** True once the Activity is finishing or destroyed. */
	public boolean isTerminating() {
		return this.terminating || isFinishing();
	}

	/**
	 * Reads the display size again.
	 */
	public void refresh() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		this.screenWidth = metrics.widthPixels;
		this.screenHeight = metrics.heightPixels;
	}

	/** The display width as last read by refresh. */
	public int getScreenWidth() {
		return this.screenWidth;
	}

	/** The display height as last read by refresh. */
	public int getScreenHeight() {
		return this.screenHeight;
	}

	/** The window width; the display width before the window is laid out. */
	public int getWidth() {
		View decor = getWindow() == null ? null : getWindow().peekDecorView();
		return decor != null && decor.getWidth() > 0 ? decor.getWidth() : this.screenWidth;
	}

	/** The window height; the display height before the window is laid out. */
	public int getHeight() {
		View decor = getWindow() == null ? null : getWindow().peekDecorView();
		return decor != null && decor.getHeight() > 0 ? decor.getHeight() : this.screenHeight;
	}

	/**
	 * Device pixels per 100 virtual pixels: the 240x240 screen fills the window's shorter side.
	 * Example: a 480x800 window gives 200.
	 */
	public int getScale() {
		int side = Math.min(getWidth(), getHeight());
		return Math.max(1, side * 100 / 240);
	}

	/** True when the scale is not 1:1, so scaled images may leave seams. */
	public boolean isScaled() {
		return getScale() != 100;
	}

	public boolean isPortrait() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * The display's rotation from its natural orientation: 0, 1 (90 degrees), 2 or 3.
	 */
	public int getOrientation() {
		return getWindowManager().getDefaultDisplay().getRotation();
	}

	/**
	 * Locks the display to a rotation (0 to 3, as getOrientation gives it); -1 lets it rotate
	 * freely.
	 */
	public void setOrientation(final int rotation) {
		int natural = naturalOrientation();
		final int requested;
		if (rotation == -1) {
			requested = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		} else if (natural == Configuration.ORIENTATION_LANDSCAPE) {
			int[] map = { ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
					ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT };
			requested = map[rotation & 3];
		} else {
			int[] map = { ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
					ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE };
			requested = map[rotation & 3];
		}
		this.handler.post(new Runnable() {
			public void run() {
				setRequestedOrientation(requested);
			}
		});
	}

	// 回転 0 の時の向き
	private int naturalOrientation() {
		int rotation = getOrientation();
		boolean portrait = isPortrait();
		boolean turned = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
		return portrait != turned ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
	}
}
