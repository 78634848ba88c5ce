/*
 * Turns a record of five optional arrays (nested records, ints, longs, strings, byte blobs) into
 * bytes and back, using DataStreams for the encoding. The layout is a section count, then for each
 * section its type id, element count and elements; nested records, strings and blobs are written
 * as length-prefixed byte blocks, so children serialize recursively. parseFrom fills the arrays
 * already present and keeps their sizes, allocating only those that are null. Constructors
 * deep-copy their input, and parse or I/O failures leave as unchecked exceptions.
 */
package ralrarex.android.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * シリアル化レコード
 *
 * 汎用のシリアル化データ。
 *
 */
public final class SerialRecord {
    /**
     * Section type ids written to the stream; writeTo emits sections in the order of these values.
     */
    private static final int CHILDREN = 0;
    private static final int    INTS  = 1;
    private static final int   LONGS  = 2;
    private static final int  STRINGS = 3;
    private static final int   BLOBS  = 4;
    /**
     * Number of sections writeTo writes every time, one per id above.
     */
    private static final int   COUNT  = 5;

    /** 子要素 */
    public SerialRecord[] children;

    /** 整数群 */
    public int[] ints;

    /** 長整数群 */
    public long[] longs;

    /** 文字群 */
    public String[] strings;

    /** 任意データ blob */
    public byte[][] blobs;

    /**
     * コンストラクタ
     */
    public SerialRecord() {
    }

    /**
     * シリアル化
     *
     * @param children 子
     * @param ints     整数
     * @param longs    長整数
     * @param strings  文字列
     * @param blobs    blob
     */
    public SerialRecord(SerialRecord[] children, int[] ints, long[] longs, String[] strings, byte[][] blobs) {
        // All arrays are deep-copied, so later changes to the arguments do not reach this record;
        // null arguments leave their field null.
        copyInts(ints);
        copyLongs(longs);
        copyStrings(strings);
        copyBlobs(blobs);
        // Each child goes through the copy constructor, which copies its whole subtree.
        copyChildren(children);
    }

    /**
     * コピー
     *
     * @param orig 元データ
     */
    private SerialRecord(SerialRecord orig) {
        // A null source yields a record with every field null, which readFrom uses for children
        // past the current array.
        if (orig != null) {
            copyInts(orig.ints);
            copyLongs(orig.longs);
            copyStrings(orig.strings);
            copyBlobs(orig.blobs);
            copyChildren(orig.children);
        }
    }

    /**
     * 読み取り
     *
     * @param input 入力ストリーム
     */
    private void readFrom(InputStream input) {
        // Sections are applied in stream order, and a later section of the same type refills the
        // same array. A type id other than the five reads nothing past its length.
        int count = DataStreams.readInt(input);
        for (int iii = 0; iii < count; iii ++) {
            int type = DataStreams.readInt(input);
            int length = DataStreams.readInt(input);

            if (type == CHILDREN) {
                // Each child takes at least its 4-byte length prefix, so a count above remaining
                // bytes / 4 fails before anything is allocated.
                checkLength(input, length, 4);
                // Allocated only when null: an existing array keeps its size even when the stream
                // holds a different count.
                if (children == null) {
                    children = new SerialRecord[length];
                }
                for (int jjj = 0; jjj < length; jjj ++) {
                    // 所有データを再利用 (範囲外なら新規)
                    SerialRecord chi = new SerialRecord(jjj < children.length ? children[jjj] : null);
                    chi.parseFrom(DataStreams.readBytes(input));

                    // 範囲内の時だけ格納
                    if (0 <= jjj && jjj < children.length) {
                        children[jjj] = chi;
                    }
                }
            }
            else if (type == INTS) {
                // With an existing ints array of length 2, a stream count of 3 reads all three
                // values and drops the third, while a count of 1 overwrites only ints[0] and
                // leaves ints[1].
                checkLength(input, length, 4);
                if (ints == null) {
                    ints = new int[length];
                }
                for (int jjj = 0; jjj < length; jjj ++) {
                    int i = DataStreams.readInt(input);

                    // 範囲内の時だけ格納
                    if (0 <= jjj && jjj < ints.length) {
                        ints[jjj] = i;
                    }
                }
            }
            else if (type == LONGS) {
                // Longs take 8 bytes each, so the bound is remaining bytes / 8.
                checkLength(input, length, 8);
                if (longs == null) {
                    longs = new long[length];
                }
                for (int jjj = 0; jjj < length; jjj ++) {
                    long l = DataStreams.readLong(input);

                    // 範囲内の時だけ格納
                    if (0 <= jjj && jjj < longs.length) {
                        longs[jjj] = l;
                    }
                }
            }
            else if (type == STRINGS) {
                checkLength(input, length, 4);
                if (strings == null) {
                    strings = new String[length];
                }
                for (int jjj = 0; jjj < length; jjj ++) {
                    // Every string is consumed even when it is not stored, which keeps the stream
                    // aligned for the next section.
                    byte[] chars = DataStreams.readBytes(input);

                    // 範囲内の時だけ格納
                    if (0 <= jjj && jjj < strings.length) {
                        strings[jjj] = StringUtil.fromBytes(chars);
                    }
                }
            }
            else if (type == BLOBS) {
                checkLength(input, length, 4);
                if (blobs == null) {
                    blobs = new byte[length][];
                }
                for (int jjj = 0; jjj < length; jjj ++) {
                    byte[] bytes = DataStreams.readBytes(input);

                    // 範囲内の時だけ格納
                    if (0 <= jjj && jjj < blobs.length) {
                        blobs[jjj] = bytes;
                    }
                }
            }
        }
    }

    /**
     * 書き込み
     *
     * @param output 出力ストリーム
     *
     * @throws IOException I/O例外
     */
    private void writeTo(OutputStream output) throws IOException {
        // 数
        DataStreams.writeInt(output, COUNT);

        // 値
        for (int idx = 0; idx < COUNT; idx++) {
            // Every section is written even when its array is null: a null array gives count 0 and
            // no elements, and parsing that back into a null field allocates an empty array.
            DataStreams.writeInt(output, idx);

            int dataSize = 0;
                  if (idx == CHILDREN) { if (children != null) dataSize = children.length; }
            else if (idx == INTS)      { if (ints     != null) dataSize = ints.length; }
            else if (idx == LONGS)     { if (longs    != null) dataSize = longs.length; }
            else if (idx == STRINGS)   { if (strings  != null) dataSize = strings.length; }
            else if (idx == BLOBS)     { if (blobs    != null) dataSize = blobs.length; }

            DataStreams.writeInt(output, dataSize);

            // 値
            if (idx == CHILDREN) {
                if (children != null) {
                    for (int jdx = 0; jdx < children.length; jdx++) {
                        // Each child is serialized recursively and length-prefixed so readFrom can
                        // pull it back with readBytes; children, strings and blobs must hold no
                        // null elements here.
                        byte[] data = children[jdx].toBytes();
                        DataStreams.writeBytes(output, data, true);
                    }
                }
            }
            else if (idx == INTS) {
                if (ints != null) {
                    for (int jdx = 0; jdx < ints.length; jdx++) {
                        DataStreams.writeInt(output, ints[jdx]);
                    }
                }
            }
            else if (idx == LONGS) {
                if (longs != null) {
                    for (int jdx = 0; jdx < longs.length; jdx++) {
                        DataStreams.writeLong(output, longs[jdx]);
                    }
                }
            }
            else if (idx == STRINGS) {
                if (strings != null) {
                    for (int jdx = 0; jdx < strings.length; jdx++) {
                        // Encoded with the platform default charset.
                        byte[] data = strings[jdx].getBytes();
                        DataStreams.writeBytes(output, data, true);
                    }
                }
            }
            else if (idx == BLOBS) {
                if (blobs != null) {
                    for (int jdx = 0; jdx < blobs.length; jdx++) {
                        DataStreams.writeBytes(output, blobs[jdx], true);
                    }
                }
            }
        }
    }

    /**
     * 整数群コピー
     *
     * @param pre コピー元
     */
    private void copyInts(int[] pre) {
        // Reset first, so a null source leaves the field null rather than keeping old data.
        ints = null;

        if (pre != null) {
            ints = new int[pre.length];
            System.arraycopy(pre, 0, ints, 0, ints.length);
        }
    }

    /**
     * 長整数群コピー
     *
     * @param pre コピー元
     */
    private void copyLongs(long[] pre) {
        longs = null;

        if (pre != null) {
            longs = new long[pre.length];
            System.arraycopy(pre, 0, longs, 0, longs.length);
        }
    }

    /**
     * 文字群コピー
     *
     * @param pre コピー元
     */
    private void copyStrings(String[] pre) {
        strings = null;

        if (pre != null) {
            strings = new String[pre.length];
            // Copies references only; Strings are immutable.
            System.arraycopy(pre, 0, strings, 0, strings.length);
        }
    }

    /**
     * 子要素コピー
     *
     * @param pre コピー元
     */
    private void copyChildren(SerialRecord[] pre) {
        children = null;

        if (pre != null) {
            children = new SerialRecord[pre.length];
            for (int iii = 0; iii < children.length; iii ++) {
                children[iii] = new SerialRecord(pre[iii]);
            }
        }
    }

    /**
     * blobコピー
     *
     * @param pre コピー元
     */
    private void copyBlobs(byte[][] pre) {
        blobs = null;

        if (pre != null) {
            blobs = new byte[pre.length][];
            for (int iii = 0; iii < blobs.length; iii ++) {
                // Each blob gets its own array, so the copy shares no bytes with the source; a
                // null element in the source throws NullPointerException.
                blobs[iii] = new byte[pre[iii].length];
                System.arraycopy(pre[iii], 0, blobs[iii], 0, blobs[iii].length);
            }
        }
    }

    /**
     * バイト列からレコードを読み込む
     *
     * @param octets バイト配列
     */
    public final void parseFrom(byte[] octets) {
        ByteArrayInputStream input = null;

        try {
            input = new ByteArrayInputStream(octets);
            // Failures from DataStreams, such as EOFException on truncated data, propagate
            // unchecked, and fields filled before the failure keep their new values.
            readFrom(input);
        }
        finally {
            if (input != null) {
                try {
                    // ByteArrayInputStream.close has no effect, but it declares IOException, which
                    // is routed through rethrow.
                    input.close();
                }
                catch (IOException e) {
                    throw rethrow(e);
                }
            }
        }
    }

    /**
     * バイト列へ変換
     *
     * @return バイト配列
     */
    public final byte[] toBytes() {
        ByteArrayOutputStream output = null;

        try {
            output = new ByteArrayOutputStream();
            writeTo(output);
            // The array is taken before finally runs close, which does not affect a
            // ByteArrayOutputStream's contents.
            return output.toByteArray();
        }
        catch (IOException e) {
            throw rethrow(e);
        }
        finally {
            if (output != null) {
                try {
                    output.close();
                }
                catch (IOException e) {
                    throw rethrow(e);
                }
            }
        }
    }

    /**
     * Blobデータの中身のみを破棄
     */
    public final void clearBlobs() {
        if (blobs != null) {
            for (int iii = 0; iii < blobs.length; iii++) {
                // The array length is kept, so a later toBytes still writes the same blob count,
                // each blob with length 0.
                blobs[iii] = new byte[0];
            }
        }
    }

    /**
     * 要素数が残りのデータ量に収まるか確認する
     *
     * @param input    入力ストリーム
     * @param length   要素数
     * @param unitSize 1要素の最小バイト数
     */
    private static void checkLength(InputStream input, int length, int unitSize) {
        try {
            // available() on a ByteArrayInputStream is the exact count of unread bytes. Example:
            // 20 bytes left and unit 4 allow at most 5 elements, so length 6 throws EOFException,
            // as does any negative length.
            if (length < 0 || length > input.available() / unitSize) {
                throw new EOFException("length[" + length + "]");
            }
        }
        catch (IOException e) {
            throw rethrow(e);
        }
    }

    /** 検査例外を宣言せずにそのまま送出する */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so checked exceptions are thrown
        // without a throws clause.
        throw (T) thrown;
    }
}
