package ralrarex.android.ui;

import android.content.Context;
import android.os.Vibrator;

/**
 * The device's vibrator as the game loop sees it: the loop reports when the application loses
 * focus (event 1), the screen locks (2) or the game ends (8), and a vibration still running is
 * stopped then.
 */
public final class HapticFeedback {
	private static HapticFeedback instance;

	private final Vibrator vibrator;

	private HapticFeedback(Vibrator vibrator) {
		this.vibrator = vibrator;
	}

	/**
	 * Returns null while there is no application or the device has no vibrator.
	 */
	public static HapticFeedback getInstance() {
		if (instance == null) {
			IApplication app = IApplication.getInstance();
			if (app == null) {
				return null;
			}
			Vibrator v = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
			if (v == null || !v.hasVibrator()) {
				return null;
			}
			instance = new HapticFeedback(v);
		}
		return instance;
	}

	public void onEvent(int event) {
		this.vibrator.cancel();
	}

	/** Called on every frame that runs tasks; nothing vibrates on its own, so nothing to do. */
	public void onActive() {
	}

	/** Called before a frame is drawn; nothing to do. */
	public void setReady(boolean ready) {
	}
}
