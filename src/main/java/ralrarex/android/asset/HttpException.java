package ralrarex.android.asset;

import java.io.IOException;

/**
 * A request of {@link HttpRequest} that failed: no connection (code -1), an HTTP status other than
 * 200, or an "NG" answer where the caller asked for it to count as an error.
 */
public final class HttpException extends IOException {

    private static final long serialVersionUID = 1L;

    private static String lastDetail = "";

    public HttpException(int code, String message, Throwable cause) {
        super(code + ":" + message, cause);
        lastDetail = code + ":" + message;
    }

    /** @return the code and message of the last failed request. */
    public static String describe() {
        return lastDetail;
    }
}
