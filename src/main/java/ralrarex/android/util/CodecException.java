/*
 * Checked IOException subtype with no members of its own.
 */
package ralrarex.android.util;

import java.io.IOException;

@SuppressWarnings("serial")
public final class CodecException extends IOException {
}
