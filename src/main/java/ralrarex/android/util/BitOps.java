/*
 * Static helpers for testing and clearing flag bits and for splitting or joining values into
 * halves. splitLong and unpack return shared static arrays, so each call overwrites the previous
 * result and a caller must copy the values it keeps.
 */
package ralrarex.android.util;

/**
 * ビット演算の utility。
 *
 */
public final class BitOps {
	private static byte[] bsNz = new byte[2];
	private static short[] hsNz = new short[2];
	private static int[] isNz = new int[2];

	public static boolean hasBits(int flags, int check) {
		return (flags & check) != 0;
	}

	/**
	 * Element 0 is the high word and element 1 the low word; splitLong(0x0000000100000002L) gives
	 * {1, 2}.
	 */
	public static int[] splitLong(long n) {
		isNz[0] = (int) (((n & 0xFFFFFFFF00000000L) >> 32) & 0xFFFFFFFF);
		isNz[1] = (int) ((n & 0x00000000FFFFFFFFL) & 0xFFFFFFFF);
		return BitOps.isNz;
	}

	public static short[] unpack(int n) {
		// Example: unpack(0x0001FFFF) gives {1, -1}, because the cast to short keeps the sign bit
		// of the low word.
		BitOps.hsNz[0] = (short) (((n & 0xFFFF0000) >> 16) & 0xFFFF);
		BitOps.hsNz[1] = (short) (n & 0xFFFF);
		return BitOps.hsNz;
	}

	public static int clearBits(int flags, int clear) {
		return ((~clear) & flags);
	}

	/**
	 * Masking stops sign extension of the low word: pack(1, -1) gives 0x00000001FFFFFFFF.
	 */
	public static long pack(int ivc, int ivr) {
		long high = ((long) ivc);
		long low = ((long) ivr);
		high &= 0xFFFFFFFFL;
		low &= 0xFFFFFFFFL;
		high <<= 32;
		high |= low;
		return high;
	}
}
