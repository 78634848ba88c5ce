/*
 * Converts ints and longs to and from byte arrays in big-endian order, most significant byte
 * first.
 */
package ralrarex.android.util;

public final class ByteUtil {
	/**
	 * Reads the first eight bytes; masking each with 0xFF stops a negative byte such as -1 from
	 * sign-extending, so it contributes 255.
	 */
	public static long readLong(byte[] a) {
		long l;
		l = (((long) (((0) | (0xFF & a[0])) << 8) | (0xFF & a[1])) << 8 | (0xFF & a[2])) << 8 | (0xFF & a[3]);
		l = (((l << 8) | (0xFF & a[4])) << 8 | (0xFF & a[5])) << 8 | (0xFF & a[6]);
		l = (l << 8) | (0xFF & a[7]);
		return l;
	}
	/**
	 * Fills only b[0..3] and returns the same array; writeInt(258, b) writes 00 00 01 02.
	 */
	public static byte[] writeInt(int n, byte[] b) {
		b[0] = (byte) (0xFF & (n >> 24));
		b[1] = (byte) (0xFF & (n >> 16));
		b[2] = (byte) (0xFF & (n >> 8));
		b[3] = (byte) (0xFF & (n >> 0));
		return b;
	}
	public static byte[] toBytes(long value) {
		byte[] b = new byte[8];
		return ByteUtil.writeLong(value, b);
	}
	/**
	 * b must hold at least eight bytes; toBytes supplies a fresh eight-byte array.
	 */
	public static byte[] writeLong(long value, byte[] b) {
		b[0] = (byte) (0xFF & (value >> 56));
		b[1] = (byte) (0xFF & (value >> 48));
		b[2] = (byte) (0xFF & (value >> 40));
		b[3] = (byte) (0xFF & (value >> 32));
		b[4] = (byte) (0xFF & (value >> 24));
		b[5] = (byte) (0xFF & (value >> 16));
		b[6] = (byte) (0xFF & (value >> 8));
		b[7] = (byte) (0xFF & (value >> 0));
		return b;
	}
	/**
	 * Inverse of writeInt: bytes 00 00 01 02 give 258.
	 */
	public static int readInt(byte[] b) {
		int n = 0;
		n = ((0) | (0xFF & b[0]));
		n = ((n << 8) | (0xFF & b[1]));
		n = ((n << 8) | (0xFF & b[2]));
		n = ((n << 8) | (0xFF & b[3]));
		return n;
	}
}
