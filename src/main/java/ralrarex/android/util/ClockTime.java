package ralrarex.android.util;

/**
 * サーバーの時刻に合わせた時計。
 */
public final class ClockTime {
	// サーバー時刻と端末時刻の差 (ms)
	private static long offset = 0L;

	private ClockTime() {
	}

	/**
	 * Sets the current time in ms since the epoch; 0 (the server time is unknown) keeps the
	 * device clock.
	 */
	public static void setTime(long time) {
		offset = time == 0L ? 0L : time - System.currentTimeMillis();
	}

	/**
	 * The current time in ms since the epoch.
	 */
	public static long now() {
		return System.currentTimeMillis() + offset;
	}
}
