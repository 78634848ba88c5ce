// Stand-in for the game's HTTP servers (the code's hosts under ".example"): a small server on
// 127.0.0.1 that keeps what it is sent and answers from it. HttpRequest reaches it when the system
// property ralrarex.server.port holds its port.
package ralrarex.game.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Requests, by the end of the path:
 * <ul>
 * <li>get_time.php: the time now, decimal seconds since 1970, put on by the steps given to
 * {@link #moveClock}.</li>
 * <li>gate.php?mode=m[&amp;param=p]: 0 the text stored as "version", 1 the text stored as
 * "catalog" ("NG" while there is none); 2 the total scores, 3 the week's start (seconds) and then
 * the week's scores, one a line, highest first; 5 counts p under "count/p" and answers the new
 * count.</li>
 * <li>ranking/total/rank.php and ranking/weekly/weekly_rank.php, posted an 8-byte player id: counts
 * the visit of that player (all time, or this week) and answers "rank,visits,players".</li>
 * <li>save.php: with file=info|save, index=n and date=d, keeps the posted chunk under
 * "save/d/info" or "save/d/n"; with load=save.bin, size=1 answers the length of the latest upload's
 * chunks joined in index order, pos=a&amp;len=b a slice of it.</li>
 * <li>lineup.php and gift.php take their query Base64-encoded in _1 and answer in parts (an int
 * count, then per part an int length and the bytes). lineup mode=list answers [list.bin,
 * update.txt] from "lineup/list.bin" and "lineup/update.txt" unless the stamp sent as time is the
 * stored one (then no parts); mode=img&amp;files=f answers ["lineup/img/f"] if stored. gift pw=c
 * answers the lines stored under "gift/c", once per userid; otherwise "NG210" and a message.</li>
 * </ul>
 * Data that no request sends (version, catalog, lineup, gifts) is given with {@link #put}.
 */
public final class LocalGameServer {

    private static HttpServer server;
    private static final Map<String, byte[]> data = new HashMap<String, byte[]>();
    private static final Map<Long, Integer> totalVisits = new HashMap<Long, Integer>();
    private static final Map<Long, Integer> weeklyVisits = new HashMap<Long, Integer>();
    private static long visitWeek;
    private static String latestUpload;
    /** How far the server's clock is put on, in ms. */
    private static long clock;

    /**
     * Starts the server on 127.0.0.1.
     * @param port the port, or 0 for a free one
     * @return the port it listens on
     */
    public static synchronized int start(int port) throws IOException {
        if (server == null) {
            InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
            server = HttpServer.create(address, 0);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "local-game-server");
                t.setDaemon(true);
                return t;
            }));
            server.createContext("/", LocalGameServer::handle);
            server.start();
        }
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Stores data under a name (see the class comment for the names it answers from). */
    public static synchronized void put(String name, byte[] value) {
        data.put(name, value);
    }

    /** Puts the server's clock ms on, as the device's clock is put on. */
    public static synchronized void moveClock(long ms) {
        clock += ms;
    }

    /** @return what is stored under the name, or null. */
    public static synchronized byte[] get(String name) {
        return data.get(name);
    }

    /** Runs the server on the port given (default 0) until the process is stopped. */
    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("ralrarex.server.port=" + port);
        Thread.currentThread().join();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] answer;
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            synchronized (LocalGameServer.class) {
                if (path.endsWith("get_time.php")) {
                    answer = text(String.valueOf((System.currentTimeMillis() + clock) / 1000));
                } else if (path.endsWith("gate.php")) {
                    answer = gate(query);
                } else if (path.endsWith("weekly_rank.php")) {
                    answer = rank(true, body);
                } else if (path.endsWith("rank.php")) {
                    answer = rank(false, body);
                } else if (path.endsWith("save.php")) {
                    answer = save(query, body);
                } else if (path.endsWith("lineup.php")) {
                    answer = lineup(parseQuery(sessionQuery(query)));
                } else if (path.endsWith("gift.php")) {
                    answer = gift(parseQuery(sessionQuery(query)));
                } else {
                    status = 404;
                    answer = text("not found: " + path);
                }
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = text("NG\n" + e);
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    private static byte[] gate(Map<String, String> query) {
        String mode = query.get("mode");
        if ("0".equals(mode) || "1".equals(mode)) {
            byte[] stored = data.get("0".equals(mode) ? "version" : "catalog");
            return stored == null ? text("NG") : stored;
        }
        if ("2".equals(mode)) {
            return text(scoreLines(totalVisits));
        }
        if ("3".equals(mode)) {
            updateWeek();
            return text(visitWeek + "\n" + scoreLines(weeklyVisits));
        }
        if ("5".equals(mode) && query.get("param") != null) {
            String name = "count/" + query.get("param");
            byte[] old = data.get(name);
            long count = (old == null ? 0 : Long.parseLong(new String(old, StandardCharsets.UTF_8))) + 1;
            data.put(name, text(String.valueOf(count)));
            return text(String.valueOf(count));
        }
        return text("NG");
    }

    private static byte[] rank(boolean weekly, byte[] body) {
        if (body.length < 8) {
            return text("NG");
        }
        long player = 0;
        for (int i = 0; i < 8; i++) {
            player = (player << 8) | (body[i] & 0xff);
        }
        if (weekly) {
            updateWeek();
        }
        Map<Long, Integer> visits = weekly ? weeklyVisits : totalVisits;
        int score = visits.merge(player, 1, Integer::sum);
        int rank = 1;
        for (int other : visits.values()) {
            if (other > score) {
                rank++;
            }
        }
        return text(rank + "," + score + "," + visits.size());
    }

    private static byte[] save(Map<String, String> query, byte[] body) {
        if ("save.bin".equals(query.get("load"))) {
            byte[] joined = latestSave();
            if ("1".equals(query.get("size"))) {
                return text(String.valueOf(joined.length));
            }
            int pos = Integer.parseInt(query.get("pos"));
            int len = Integer.parseInt(query.get("len"));
            if (pos < 0 || len < 0 || pos + len > joined.length) {
                return text("NG");
            }
            byte[] slice = new byte[len];
            System.arraycopy(joined, pos, slice, 0, len);
            return slice;
        }
        String file = query.get("file");
        String date = query.get("date");
        String index = query.get("index");
        if (date == null || index == null || body.length == 0) {
            return text("NG");
        }
        if ("info".equals(file)) {
            data.put("save/" + date + "/info", body);
        } else if ("save".equals(file)) {
            data.put("save/" + date + "/" + Integer.parseInt(index), body);
            latestUpload = date;
        } else {
            return text("NG");
        }
        return text("OK");
    }

    private static byte[] latestSave() {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        if (latestUpload != null) {
            byte[] chunk;
            for (int i = 0; (chunk = data.get("save/" + latestUpload + "/" + i)) != null; i++) {
                joined.write(chunk, 0, chunk.length);
            }
        }
        return joined.toByteArray();
    }

    private static byte[] lineup(Map<String, String> query) {
        String mode = query.get("mode");
        if ("list".equals(mode)) {
            byte[] list = data.get("lineup/list.bin");
            byte[] update = data.get("lineup/update.txt");
            if (list == null) {
                return parts();
            }
            if (update == null) {
                update = new byte[0];
            }
            if (new String(update, StandardCharsets.UTF_8).equals(query.get("time"))) {
                return parts();
            }
            return parts(list, update);
        }
        if ("img".equals(mode) && query.get("files") != null) {
            byte[] image = data.get("lineup/img/" + query.get("files"));
            return image == null ? parts() : parts(image);
        }
        return text("NG1\nunknown mode");
    }

    private static byte[] gift(Map<String, String> query) {
        String code = query.get("pw");
        byte[] lines = code == null ? null : data.get("gift/" + code);
        if (lines == null) {
            return text("NG210\nThis code is not valid.");
        }
        String usedName = "gift/" + code + "/used";
        String user = String.valueOf(query.get("userid"));
        byte[] used = data.get(usedName);
        String usedText = used == null ? "" : new String(used, StandardCharsets.UTF_8);
        if (("\n" + usedText).contains("\n" + user + "\n")) {
            return text("NG210\nThis code has already been used.");
        }
        data.put(usedName, text(usedText + user + "\n"));
        return parts(lines);
    }

    /** Moves the weekly visits to a new week when the week has changed. */
    private static void updateWeek() {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        LocalDate monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        long week = monday.atStartOfDay(ZoneOffset.UTC).toEpochSecond();
        if (week != visitWeek) {
            visitWeek = week;
            weeklyVisits.clear();
        }
    }

    private static String scoreLines(Map<Long, Integer> visits) {
        List<Integer> scores = new ArrayList<Integer>(visits.values());
        Collections.sort(scores, Collections.reverseOrder());
        StringBuilder lines = new StringBuilder();
        for (int score : scores) {
            lines.append(lines.length() == 0 ? "" : "\n").append(score);
        }
        return lines.toString();
    }

    /** The session query: _1 holds the query in Base64. */
    private static String sessionQuery(Map<String, String> query) {
        String encoded = query.get("_1");
        if (encoded == null) {
            return "";
        }
        return new String(Base64.getMimeDecoder().decode(encoded), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<String, String>();
        if (raw == null) {
            return query;
        }
        for (String pair : raw.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static byte[] parts(byte[]... parts) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(parts.length);
            for (byte[] part : parts) {
                out.writeInt(part.length);
                out.write(part);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }
}
