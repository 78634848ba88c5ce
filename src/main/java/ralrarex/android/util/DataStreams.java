/*
 * Reads and writes primitives, byte arrays and strings as big-endian bytes on plain Java streams.
 * Arrays and strings carry a 4-byte length before their content. Every read goes through
 * readFully, which either returns exactly the requested count or throws EOFException. Read-side
 * IOExceptions leave as unchecked throws through rethrow, so readers declare no throws clause,
 * while writers still declare IOException.
 */
package ralrarex.android.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * データストリーム読み書き
 */
public final class DataStreams {
    public static void writeFloat(OutputStream output, float value) throws IOException {
        // Stores the float's IEEE 754 bit pattern as an int; readFloat reverses it with
        // intBitsToFloat.
        writeInt(output, Float.floatToIntBits(value));
    }

    public static void writeInt(OutputStream output, int value) throws IOException {
               // Most significant byte first: 0x01020304 is written as 01 02 03 04.
               // OutputStream.write(int) keeps only the low 8 bits, so the byte cast does not
               // change the output.
               output.write((byte)((value >> 24) & 0xff));
               output.write((byte)((value >> 16) & 0xff));
               output.write((byte)((value >>  8) & 0xff));
        // idx=3
               output.write((byte)((value >>  0) & 0xff));
    }

    /**
     * 64bitデータ書き込み
     */
    public static void writeLong(OutputStream output, long value) throws IOException {
        output.write((byte)((value >> 56) & 0xff));
        output.write((byte)((value >> 48) & 0xff));
        output.write((byte)((value >> 40) & 0xff));
        output.write((byte)((value >> 32) & 0xff));
        output.write((byte)((value >> 24) & 0xff));
        output.write((byte)((value >> 16) & 0xff));
        output.write((byte)((value >>  8) & 0xff));
        output.write((byte)((value >>  0) & 0xff));
    }

    public static void writeString(OutputStream output, String string) throws IOException {
        // getBytes uses the platform default charset, so the length prefix counts bytes, which can
        // differ from the character count.
        writeBytes(output, string.getBytes(), true);
    }

    public static void writeShort(OutputStream output, short value) throws IOException {
               output.write((byte)((value >> 8) & 0xff));
        // idx=1
               output.write((byte)((value >> 0) & 0xff));
    }

    public static void writeBoolean(OutputStream output, boolean value) throws IOException {
        output.write(value ? (byte)1 : (byte)0);
    }

    public static void writeBytes(OutputStream output, byte[] bytes, boolean writeLength) throws IOException {
        if (writeLength) {
            // Without the prefix the reader must know the length by other means; readBytes expects
            // it.
            writeInt(output, bytes.length);
        }

        // An empty array writes nothing after the prefix, so the length 0 alone marks it.
        if (bytes.length > 0) {
            output.write(bytes);
        }
    }

    public static byte[] readBytes(InputStream input) {
        // Reads the 4-byte length written by writeBytes, then exactly that many bytes; a negative
        // length throws EOFException.
        return readFully(input, readInt(input));
    }

    public static byte[] readFully(InputStream input, int requestByteCount) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            // Checked before the buffer is allocated, because a negative size would otherwise
            // throw NegativeArraySizeException instead.
            if (requestByteCount < 0) {
                throw new EOFException("request[" + requestByteCount + "]");
            }

            // The buffer is capped at 1024 bytes. A request of 0 allocates an empty buffer, skips
            // the loop and returns an empty array.
            byte[] buffer = new byte[Math.min(requestByteCount, 1024)];
            int readByteCount = 0;
            while (readByteCount < requestByteCount) {
                // Each read asks only for what is still missing, so no bytes past the request are
                // taken from the stream. Example: a request of 2500 reads at most 1024, 1024, then
                // 452.
                int readCount = input.read(buffer, 0, Math.min(buffer.length, requestByteCount - readByteCount));

                // 読み取り完了
                if (readCount < 0) {
                    // End of stream; the shortfall is reported by the check after the loop.
                    break;
                }

                // 読み取ったらセーブ
                readByteCount += readCount;
                if (readCount > 0) {
                    output.write(buffer, 0, readCount);
                }
            }

            // 要求数に達しなかった
            if (readByteCount < requestByteCount) {
                // Partial data is discarded: the caller gets an exception, never a short array.
                throw new EOFException("request[" + requestByteCount + "] read[" + readByteCount + "]");
            }

            // 内容を構築
            byte[] bytes = output.toByteArray();
            return bytes;
        }
        catch (IOException e) {
            // rethrow infers RuntimeException as its type parameter, so the checked IOException
            // passes the compiler unchanged; the throw keyword tells the compiler this path ends.
            throw rethrow(e);
        }
    }

    public static byte[] readAll(InputStream input) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            while (true) {
                // Reads until the stream reports its end; nothing limits the total size.
                int readCount = input.read(buffer, 0, buffer.length);
                if (readCount < 0) {
                    break;
                }
                if (readCount > 0) {
                    output.write(buffer, 0, readCount);
                }
            }

            // 内容を構築
            byte[] bytes = output.toByteArray();
            return bytes;
        }
        catch (IOException e) {
            throw rethrow(e);
        }
    }

    public static byte readByte(InputStream input) {
        byte[] data = readFully(input, 1);
        // readFully returns exactly one byte or throws, so index 0 is always present.
        byte value = data[0];
        return value;
    }

    public static short readShort(InputStream input) {
        byte[] data = readFully(input, 2);

        // Masking with 0xff stops sign extension. Example: bytes FF 01 give 0xFF01, which the
        // short cast turns into -255.
        int t2 = (data[0] & 0xff) << 8;
        // idx=1
        int t3 = (data[1] & 0xff) << 0;

        short value = (short)(t2 | t3);
        return value;
    }

    public static int readInt(InputStream input) {
        byte[] data = readFully(input, 4);
        // Decoding of the four bytes is left to ByteUtil.readInt.
        int value = ByteUtil.readInt(data);
        return value;
    }

    public static long readLong(InputStream input) {
        byte[] data = readFully(input, 8);
        long value = ByteUtil.readLong(data);
        return value;
    }

    public static boolean readBoolean(InputStream input) {
        byte[] data = readFully(input, 1);
        // Only the byte value 1 reads as true; 0 and every other value read as false.
        boolean value = data[0] == (byte)1;
        return value;
    }

    public static float readFloat(InputStream input) {
        int value = readInt(input);
        float flot = Float.intBitsToFloat(value);
        return flot;
    }

    public static String readString(InputStream input) {
        byte[] bytes = readBytes(input);
        // Consumes a length-prefixed block as readBytes does and converts it with
        // StringUtil.fromBytes.
        String string = StringUtil.fromBytes(bytes);
        return string;
    }

    /** 検査例外を宣言せずにそのまま送出する */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The declared return is never reached; the unchecked cast lets the original throwable,
        // checked or not, be thrown as is.
        throw (T) thrown;
    }
}
