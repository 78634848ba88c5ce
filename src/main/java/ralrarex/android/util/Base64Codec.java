package ralrarex.android.util;

import android.util.Base64;

/**
 * Base64 符号化 (標準のアルファベット、改行なし)。
 */
public final class Base64Codec {
	private Base64Codec() {
	}

	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/**
	 * Malformed input throws IllegalArgumentException.
	 */
	public static byte[] decode(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}

	/**
	 * The bytes are the ASCII characters of a Base64 text.
	 */
	public static byte[] decode(byte[] text) {
		return Base64.decode(text, Base64.DEFAULT);
	}
}
