package ralrarex.android.util;

/**
 * Exclusive or 暗号。
 *
 */
public final class XorCipher {
	private static byte[] ba = new byte[] { (byte) 0 };

	/**
	 * Stores the array reference itself, so later changes to keyBytes change the key.
	 */
	public static void setKey(byte[] keyBytes) {
		XorCipher.ba = keyBytes;
	}

	/**
	 * The key repeats cyclically over the data. An empty key leaves the data as it is.
	 */
	public static void xorInPlace(byte[] ziro, byte[] lukuro) {
		if (lukuro.length == 0) {
			return;
		}
		for (int a = 0; a < ziro.length; ++a) {
			ziro[a] = (byte) (ziro[a] ^ lukuro[a % lukuro.length]);
		}
	}

	public static void scramble(byte[] ziro) {
		XorCipher.xorInPlace(ziro, XorCipher.ba);
	}

	public static void xorWith(byte b[], byte filter[]) {
		XorCipher.xorInPlace(b, filter);
	}

	/**
	 * XOR undoes itself, so this is the same operation as scramble.
	 */
	public static void unscramble(byte[] jagu) {
		XorCipher.xorInPlace(jagu, XorCipher.ba);
	}
}
