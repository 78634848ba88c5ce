package ralrarex.android.asset;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Collects the bytes of a save-data transfer; the transfer is sent in slices.
 */
public final class SaveWriter extends ByteArrayOutputStream {

    /** @return a copy of len bytes from off. */
    public synchronized byte[] slice(int off, int len) {
        return Arrays.copyOfRange(buf, off, off + len);
    }
}
