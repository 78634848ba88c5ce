package ralrarex.android.asset;

import android.util.Base64;

/**
 * Byte arrays as text, for values kept in preferences.
 */
public final class ByteCodec {

    /** Base64 without line breaks. */
    public static final class ByteDecoder {

        public static String encode(byte[] data) {
            return Base64.encodeToString(data, Base64.NO_WRAP);
        }

        public static byte[] decode(String text) {
            return Base64.decode(text, Base64.NO_WRAP);
        }
    }
}
