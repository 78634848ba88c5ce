/*
 * String helpers built around split, which walks the text one character at a time rather than
 * using a regular expression. readLines decodes a whole stream as UTF-8 through fromBytes, splits
 * it on "\n" with split, strips a trailing "\r" from each line and always closes the stream.
 * fillPlaceholder depends on replace for each numbered marker, and the pad methods build their
 * result with a StringBuilder.
 */
package ralrarex.android.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * 文字列ユーティリティ
 */
public final class StringUtil {
    private StringUtil() {
    }

    /**
     * 区切り
     *
     * @param text      区切り文字列
     * @param separator 区切り文字
     * @param preserve  true なら各要素の前後の空白を残す
     * @param escapes   true なら \ の次の文字をそのまま取り込む
     * @return 要素の配列 (空の要素も残す)
     */
    public static String[] split(String text, String separator, boolean preserve, boolean escapes) {
        ArrayList<String> tokens = new ArrayList<String>();
        StringBuilder token = new StringBuilder();
        int iii = 0;
        while (iii < text.length()) {
            char c = text.charAt(iii);
            // The escape check runs before the separator check, so with escapes on,
            // split("a\\,b,c", ",", true, true) gives ["a,b", "c"]. A backslash as the last
            // character fails the length test and is kept as an ordinary character.
            if (escapes && c == '\\' && iii + 1 < text.length()) {
                token.append(text.charAt(iii + 1));
                iii += 2;
            }
            else if (text.startsWith(separator, iii)) {
                tokens.add(preserve ? token.toString() : token.toString().trim());
                token.setLength(0);
                // Skips the whole separator, so a separator of several characters is matched as
                // one unit.
                iii += separator.length();
            }
            else {
                token.append(c);
                iii ++;
            }
        }
        // The last token is always added, so "a," gives ["a", ""] and an empty text gives [""].
        tokens.add(preserve ? token.toString() : token.toString().trim());
        return tokens.toArray(new String[tokens.size()]);
    }

    /** 区切り (空白は残す, エスケープなし) */
    public static String[] split(String text, String separator) {
        return split(text, separator, true, false);
    }

    /**
     * 行の読み込み (UTF-8, 改行 \n / \r\n)
     *
     * @param skipEmpty true なら空行を除く
     */
    public static String[] readLines(InputStream input, boolean skipEmpty) throws IOException {
        try {
            // Splitting on "\n" alone leaves the "\r" of a "\r\n" ending on each line, and it is
            // removed below; "a\r\nb\n" becomes "a", "b", "".
            String[] lines = split(fromBytes(DataStreams.readAll(input)), "\n", true, false);
            ArrayList<String> result = new ArrayList<String>();
            for (String line : lines) {
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                // With skipEmpty false, the empty string after a final newline is kept as a last
                // line.
                if (!skipEmpty || line.length() > 0) {
                    result.add(line);
                }
            }
            return result.toArray(new String[result.size()]);
        }
        finally {
            // The stream is closed even when reading or decoding throws.
            input.close();
        }
    }

    /** アーカイブ内のテキストの行の読み込み */
    public static String[] readLines(ResourceArchive archive, String name, boolean skipEmpty) throws IOException {
        return readLines(archive.openStream(name), skipEmpty);
    }

    /** 全置換 */
    public static String replace(String text, String from, String to) {
        return text.replace(from, to);
    }

    /** バイト列 (UTF-8) から文字列へ */
    public static String fromBytes(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** 書式の &lt;0&gt;, &lt;1&gt;, ... をタブ区切りの引数で順に置き換える */
    public static String fillPlaceholder(String format, String argument) {
        // The -1 limit keeps trailing empty arguments, so "x\t" fills <1> with "". Markers
        // numbered past the last argument stay in the text, and an argument that contains a later
        // marker such as "<1>" is itself replaced in a later round.
        String[] parts = argument.split("\t", -1);
        for (int i = 0; i < parts.length; i++) {
            format = replace(format, "<" + i + ">", parts[i]);
        }
        return format;
    }

    /** 左詰め (幅に満たない分を左に足す) */
    public static String padLeft(String text, int width, char fill) {
        StringBuilder buffer = new StringBuilder();
        // padLeft("7", 3, '0') gives "007"; text already at least width long is returned
        // unchanged, not cut.
        for (int iii = text.length(); iii < width; iii ++) {
            buffer.append(fill);
        }
        return buffer.append(text).toString();
    }

    /** 右詰め (幅に満たない分を右に足す) */
    public static String padRight(String text, int width, char fill) {
        StringBuilder buffer = new StringBuilder(text);
        // Like padLeft, never shortens: padRight("abc", 2, ' ') returns "abc".
        while (buffer.length() < width) {
            buffer.append(fill);
        }
        return buffer.toString();
    }
}
