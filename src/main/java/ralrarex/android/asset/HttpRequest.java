package ralrarex.android.asset;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ralrarex.android.util.DataStreams;
import ralrarex.android.util.LocaleStrings;

/**
 * HTTP requests to the game's servers, with the error of the last request kept statically.
 * <p>
 * The servers are the code's hosts under {@code .example}. The system property
 * {@value #PORT_PROPERTY} names a port on 127.0.0.1 that answers for all of them; path and query
 * stay as they are. Without it, or for any other host, a request fails as it would on a device
 * without network (error code -1).
 * <p>
 * Answers: {@link #request} returns the body. {@link #execute} reads the body as parts: an int
 * count, then per part an int length and the bytes (big-endian); no parts means nothing new.
 * Where the caller asks for it (the third argument), an answer starting with "NG" is a server
 * error: "NG" and the error code, then a line feed and the message, such as "NG210\n...".
 */
public final class HttpRequest {

    /** The port on 127.0.0.1 that stands for the code's *.example hosts. */
    public static final String PORT_PROPERTY = "ralrarex.server.port";

    private static int errorCode;
    private static String errorMessage;
    private static String lastUrl;
    private static final Map<String, String> cookies = new HashMap<String, String>();

    /**
     * A GET when body is null, else a POST of body.
     * @param ngIsError whether an "NG" answer throws
     */
    public static byte[] request(String url, byte[] body, boolean ngIsError) throws IOException {
        return send(url, body, ngIsError, false);
    }

    /** The same as request, with the answer split into its parts. */
    public static byte[][] execute(String url, byte[] body, boolean ngIsError, boolean useCookies)
            throws IOException {
        byte[] answer = send(url, body, ngIsError, useCookies);
        if (answer.length == 0) {
            return new byte[0][];
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(answer));
        byte[][] parts = new byte[in.readInt()][];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = new byte[in.readInt()];
            in.readFully(parts[i]);
        }
        return parts;
    }

    public static synchronized int getErrorCode() {
        return errorCode;
    }

    public static synchronized String getErrorMessage() {
        return errorMessage;
    }

    /** @return the error code, which is then cleared. */
    public static synchronized int consumeErrorCode() {
        int code = errorCode;
        errorCode = 0;
        return code;
    }

    /** @return the error message, which is then cleared. */
    public static synchronized String consumeErrorMessage() {
        String message = errorMessage;
        errorMessage = null;
        return message;
    }

    public static synchronized String getLastUrl() {
        return lastUrl;
    }

    private static synchronized void setError(int code, String message) {
        errorCode = code;
        errorMessage = message;
    }

    private static byte[] send(String url, byte[] body, boolean ngIsError, boolean useCookies)
            throws IOException {
        synchronized (HttpRequest.class) {
            lastUrl = url;
        }
        setError(0, null);
        URL target;
        try {
            target = new URL(url);
        } catch (MalformedURLException e) {
            throw offline(e);
        }
        String host = target.getHost();
        String port = System.getProperty(PORT_PROPERTY);
        if (port == null || !host.endsWith(".example")) {
            throw offline(new UnknownHostException(host));
        }
        int localPort = Integer.parseInt(port.trim());
        HttpURLConnection connection = null;
        byte[] answer;
        int status;
        try {
            URL local = new URL("http", "127.0.0.1", localPort, target.getFile());
            connection = (HttpURLConnection) local.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setUseCaches(false);
            if (useCookies) {
                synchronized (cookies) {
                    if (cookies.containsKey(host)) {
                        connection.setRequestProperty("Cookie", cookies.get(host));
                    }
                }
            }
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            status = connection.getResponseCode();
            InputStream in = status == 200 ? connection.getInputStream() : connection.getErrorStream();
            answer = in == null ? new byte[0] : DataStreams.readAll(in);
            if (in != null) {
                in.close();
            }
            if (useCookies) {
                keepCookies(host, connection.getHeaderFields().get("Set-Cookie"));
            }
        } catch (IOException e) {
            throw offline(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (status != 200) {
            throw failure(status, "HTTP " + status + " " + new String(answer, "UTF-8"), null);
        }
        if (ngIsError && answer.length >= 2 && answer[0] == 'N' && answer[1] == 'G') {
            String text = new String(answer, 2, answer.length - 2, "UTF-8");
            int lineEnd = text.indexOf('\n');
            String digits = lineEnd == -1 ? text : text.substring(0, lineEnd);
            int code;
            try {
                code = Integer.parseInt(digits.trim());
            } catch (NumberFormatException e) {
                code = 1;
            }
            throw failure(code, lineEnd == -1 ? "" : text.substring(lineEnd + 1), null);
        }
        return answer;
    }

    private static HttpException offline(Exception cause) {
        String message = LocaleStrings.isJapanese() ? "通信に失敗しました。" : "Could not connect to the server.";
        return failure(-1, message, cause);
    }

    private static HttpException failure(int code, String message, Exception cause) {
        setError(code, message);
        return new HttpException(code, message, cause);
    }

    private static void keepCookies(String host, List<String> setCookies) {
        if (setCookies == null) {
            return;
        }
        synchronized (cookies) {
            String jar = cookies.containsKey(host) ? cookies.get(host) : "";
            for (String setCookie : setCookies) {
                String pair = setCookie.split(";", 2)[0].trim();
                String name = pair.split("=", 2)[0];
                StringBuilder kept = new StringBuilder(pair);
                for (String old : jar.split("; ")) {
                    if (old.length() > 0 && !old.split("=", 2)[0].equals(name)) {
                        kept.append("; ").append(old);
                    }
                }
                jar = kept.toString();
            }
            cookies.put(host, jar);
        }
    }
}
