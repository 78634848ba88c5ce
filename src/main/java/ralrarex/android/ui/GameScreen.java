package ralrarex.android.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import ralrarex.android.ads.BannerAd;
import ralrarex.android.scene.SceneController;
import ralrarex.android.scene.Sprite;

/**
 * The view the game loop draws on, and the keypad and soft keys of the game.
 *
 * <p>The loop draws a frame into a bitmap of the view's size (lockCanvas/unlockCanvas, in device
 * pixels) from its own thread; the view shows the last finished frame.</p>
 *
 * <p>Keys are bits {@code 1 << key}: 0..9 digits, 11 #, 16 LEFT, 17 UP, 18 RIGHT, 19 DOWN,
 * 20 SELECT, 21 and 22 the soft keys. Presses, releases and taps come in at any time; once per
 * frame, just before drawing, the loop turns them into the state the tasks read in their next
 * update: pressed (went down since the last frame), down (held now) and repeated (pressed, or
 * held long enough to repeat).</p>
 */
public class GameScreen extends View {
	/** Frames a key is held before it first repeats. */
	private static final int REPEAT_DELAY = 8;
	/** Frames between repeats after that. */
	private static final int REPEAT_INTERVAL = 2;

	private static GameScreen instance;

	private final BannerAd bannerAd;
	private SceneController scene;

	// 描画中のフレームと表示中のフレーム
	private Bitmap backFrame;
	private Bitmap frontFrame;
	private RenderCanvas backCanvas;
	private final Object frameLock = new Object();

	// キーの状態 (どのスレッドからも変わる)
	private int keysDown;
	private int keysLatched;
	// フレームごとの状態
	private int pressed;
	private int held;
	private int repeated;
	private final int[] holdFrames = new int[32];

	private String keyLabel = "";
	private String altKeyLabel = "";
	private int flags;
	private boolean panelVisible;

	/**
	 * Creates the game view of the activity, which becomes the instance, and the banner ad the
	 * activity places beside it. Call on the UI thread.
	 */
	public GameScreen(Activity activity) {
		super(activity);
		instance = this;
		this.bannerAd = new BannerAd(activity);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public static GameScreen getInstance() {
		return instance;
	}

	// ── drawing ─────────────────────────────────────────────────────────────

	/**
	 * The canvas for the next frame, in device pixels, with its drawing state reset; null while
	 * the view has no size, and the frame is then skipped.
	 */
	public RenderCanvas lockCanvas() {
		int w = getWidth();
		int h = getHeight();
		if (w <= 0 || h <= 0) {
			return null;
		}
		if (this.backFrame == null || this.backFrame.getWidth() != w || this.backFrame.getHeight() != h) {
			this.backFrame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			this.backCanvas = new RenderCanvas(this.backFrame);
		}
		return prepareCanvas(this.backCanvas);
	}

	/**
	 * Shows the frame drawn since lockCanvas.
	 */
	public void unlockCanvas() {
		synchronized (this.frameLock) {
			Bitmap shown = this.frontFrame;
			this.frontFrame = this.backFrame;
			if (shown != null && shown.getWidth() == this.backFrame.getWidth()
					&& shown.getHeight() == this.backFrame.getHeight()) {
				this.backFrame = shown;
				this.backCanvas = new RenderCanvas(shown);
			} else {
				this.backFrame = null;
			}
		}
		postInvalidate();
	}

	/**
	 * Readies a canvas for a scene drawn into it: no clip, origin (0, 0), zoom 100, no offset.
	 * The canvas itself is returned.
	 */
	public RenderCanvas prepareCanvas(RenderCanvas canvas) {
		canvas.setMatrix(null);
		canvas.setZoom(100);
		canvas.setOffset(0, 0);
		canvas.setState(null);
		return canvas;
	}

	/**
	 * Ends the drawing begun with prepareCanvas.
	 */
	public void finishCanvas(RenderCanvas canvas) {
		canvas.resetClip();
		canvas.flush();
	}

	/** Asks for the view to be shown again. */
	public void refresh() {
		postInvalidate();
	}

	/**
	 * Blanks the screen (black).
	 */
	public static void clearScreen() {
		GameScreen gs = instance;
		synchronized (gs.frameLock) {
			if (gs.frontFrame != null) {
				gs.frontFrame.eraseColor(Color.BLACK);
			}
			if (gs.backFrame != null) {
				gs.backFrame.eraseColor(Color.BLACK);
			}
		}
		gs.postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		synchronized (this.frameLock) {
			if (this.frontFrame != null) {
				canvas.drawBitmap(this.frontFrame, 0, 0, null);
			} else {
				canvas.drawColor(Color.BLACK);
			}
		}
	}

	// ── keypad ──────────────────────────────────────────────────────────────

	/** The keys go down (a hardware key, or a touch on a key of the HUD). */
	public synchronized void pressKey(int keys) {
		this.keysDown |= keys;
		this.keysLatched |= keys;
	}

	/** The keys come up. */
	public synchronized void releaseKey(int keys) {
		this.keysDown &= ~keys;
	}

	/** The keys are pressed and released at once: they count as pressed in the next frame. */
	public synchronized void tapKey(int keys) {
		this.keysLatched |= keys;
	}

	/**
	 * Ends the frame's key state: what was pressed and repeated in it is used up.
	 */
	public static void flush() {
		GameScreen gs = instance;
		synchronized (gs) {
			gs.pressed = 0;
			gs.repeated = 0;
		}
	}

	/**
	 * Counts the frames each held key has been down.
	 */
	public static void tickAll() {
		GameScreen gs = instance;
		synchronized (gs) {
			for (int k = 0; k < gs.holdFrames.length; k++) {
				gs.holdFrames[k] = (gs.keysDown & (1 << k)) != 0 ? gs.holdFrames[k] + 1 : 0;
			}
		}
	}

	/**
	 * Takes the key state of the next frame: the keys pressed since the last frame, the keys held
	 * now, and the held keys whose repeat comes due.
	 */
	public synchronized void tick() {
		this.pressed = this.keysLatched;
		this.keysLatched = 0;
		this.held = this.keysDown;
		this.repeated = this.pressed;
		for (int k = 0; k < this.holdFrames.length; k++) {
			int n = this.holdFrames[k] - REPEAT_DELAY;
			if (n >= 0 && n % REPEAT_INTERVAL == 0 && (this.held & (1 << k)) != 0) {
				this.repeated |= 1 << k;
			}
		}
	}

	/** Whether one of the keys went down since the frame before. */
	public synchronized boolean isPressed(int keys) {
		return (this.pressed & keys) != 0;
	}

	/** Whether one of the keys is held. */
	public synchronized boolean isDown(int keys) {
		return (this.held & keys) != 0;
	}

	/** Whether one of the keys was pressed, or is held and repeats in this frame. */
	public synchronized boolean isRepeated(int keys) {
		return (this.repeated & keys) != 0;
	}

	/** The keys held or pressed in this frame. */
	public synchronized int readKeys() {
		return this.held | this.pressed;
	}

	/** Forgets every key state; a key still held counts again once pressed anew. */
	public synchronized void clearInput() {
		clearInput(-1);
	}

	/** Forgets the state of the given keys. */
	public synchronized void clearInput(int keys) {
		this.keysDown &= ~keys;
		this.keysLatched &= ~keys;
		this.pressed &= ~keys;
		this.held &= ~keys;
		this.repeated &= ~keys;
		for (int k = 0; k < this.holdFrames.length; k++) {
			if ((keys & (1 << k)) != 0) {
				this.holdFrames[k] = 0;
			}
		}
	}

	public int getFlags() {
		return this.flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	// ── soft keys ───────────────────────────────────────────────────────────

	/**
	 * The labels of the two soft keys (SOFT1, SOFT2).
	 */
	public synchronized void setTitle(String label, String altLabel) {
		this.keyLabel = label == null ? "" : label;
		this.altKeyLabel = altLabel == null ? "" : altLabel;
	}

	public synchronized String getKeyLabel() {
		return this.keyLabel;
	}

	public synchronized String getAltKeyLabel() {
		return this.altKeyLabel;
	}

	// ── scene ───────────────────────────────────────────────────────────────

	/** The scene drawn on this view and given its touches. */
	public void addScreen(SceneController scene) {
		this.scene = scene;
	}

	public SceneController getSceneController() {
		return this.scene;
	}

	/**
	 * The topmost modal layer of the scene (the one that keeps touches from the layers beneath
	 * it), or null.
	 */
	public Sprite getPopup() {
		SceneController sc = this.scene;
		if (sc == null) {
			return null;
		}
		for (int i = sc.layers.size() - 1; i >= 0; i--) {
			Sprite layer = sc.layers.elementAt(i);
			if (layer.isModal()) {
				return layer;
			}
		}
		return null;
	}

	/** The banner ad of the activity; it shows only while it is placed in the activity's layout. */
	public BannerAd getBannerAd() {
		return this.bannerAd;
	}

	// ── layout ──────────────────────────────────────────────────────────────

	/** The width of the view. */
	public static int getScreenSize() {
		return instance.getWidth();
	}

	/** The height of the view. */
	public int getScreenHeight() {
		return getHeight();
	}

	public boolean isMeasured() {
		return getMeasuredHeight() > 0;
	}

	/**
	 * The window height the view leaves uncovered, in device pixels.
	 */
	public int measure() {
		IApplication app = IApplication.getInstance();
		return Math.max(0, app.getHeight() - getHeight());
	}

	/** Asks for the view to be laid out again. */
	public void layout() {
		post(new Runnable() {
			public void run() {
				requestLayout();
			}
		});
	}

	public boolean isPanelVisible() {
		return this.panelVisible;
	}

	public void setPanelVisible(boolean visible) {
		this.panelVisible = visible;
	}

	/** The settings' touch row (a slot's int 6), set for a new game: touch input on or off, as setEnabled. */
	public void setCompactMode(boolean touch) {
		setEnabled(touch);
	}

	/** Readies the keypad and the soft keys for the game. */
	public void setup() {
		clearInput();
		setTitle("", "");
	}

	/** Takes the key focus. */
	public void start() {
		post(new Runnable() {
			public void run() {
				requestFocus();
			}
		});
	}

	/** Callable from any thread. */
	@Override
	public void setEnabled(final boolean enabled) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			super.setEnabled(enabled);
		} else {
			post(new Runnable() {
				public void run() {
					GameScreen.super.setEnabled(enabled);
				}
			});
		}
	}

	/** Callable from any thread. */
	@Override
	public void clearFocus() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			super.clearFocus();
		} else {
			post(new Runnable() {
				public void run() {
					GameScreen.super.clearFocus();
				}
			});
		}
	}

	// ── intents ─────────────────────────────────────────────────────────────

	/**
	 * Opens the URL (http:, market:) in the app that views it; false when none can.
	 */
	public static boolean openUrl(String url) {
		if (url == null) {
			return false;
		}
		try {
			IApplication.getInstance().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/**
	 * Offers the text to the apps that share plain text.
	 */
	public void shareText(String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		try {
			Context context = getContext();
			context.startActivity(Intent.createChooser(intent, null));
		} catch (ActivityNotFoundException e) {
		}
	}
}
