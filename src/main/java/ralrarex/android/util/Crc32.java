/*
 * Computes a 32-bit table-driven checksum of a byte array; the 256-entry table is built on the
 * first call and kept in a static field for later calls.
 */
package ralrarex.android.util;

/**
 * あらかじめ計算しておいたテーブルを使用する CRC32 の実装。
 *
 */
public final class Crc32 {
	private static long[] ms = null;

	public static long checksum(byte[] data) {
		int length = data.length;
		if (Crc32.ms == null) {
			Crc32.ms = new long[256];
			for (int n = 0; n < 256; n++) {
				long c = n;
				for (int i = 0; i < 8; i++) {
					if ((c & 1) == 0) {
						c = 0xedb88320L ^ (c >> 1);
					} else {
						c = c >> 1;
					}
				}
				Crc32.ms[n] = c;
			}
		}
		long c = 0xffffffffL;
		for (int n = 0; n < length; n++) {
			// Masking the index with 0xff keeps negative data bytes in 0..255; after the final
			// inversion the result sits in the low 32 bits of the long.
			c = Crc32.ms[(((int) c) ^ data[n]) & 0xff] ^ (c >> 8);
		}
		return c ^ 0xffffffffL;
	}
}
