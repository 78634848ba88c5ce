/*
 * Splits a text on a separator, comma by default, and hands out the pieces in order through one
 * cursor that every next method advances. Numeric readers parse one token per value, and the array
 * readers take a count token first. Reading past the last token throws
 * ArrayIndexOutOfBoundsException, and a non-numeric token throws NumberFormatException.
 */
package ralrarex.android.util;

/**
 * トークン化
 */
public final class Tokenizer {
    private String[] tokens;
    private int position;

    /**
     * コンストラクタ
     *
     * @param text カンマ区切り文字列
     */
    public Tokenizer(String text) {
        String separator = ",";
        split(text, separator);
    }

    /**
     * コンストラクタ
     *
     * @param text      区切り文字列
     * @param separator 区切り文字
     */
    public Tokenizer(String text, String separator) {
        split(text, separator);
    }

    /**
     * 区切り
     *
     * @param text      区切り文字列
     * @param separator 区切り文字
     */
    private void split(String text, String separator) {
        boolean preserve = false;
        boolean escapes = false;

        tokens = StringUtil.split(text, separator, preserve, escapes);
        position = 0;
    }

    /** @return 次の文字列 */
    public final String next() {
        String token = tokens[position ++];
        return token;
    }

    /** @return 次のバイト値 */
    public final byte nextByte() {
        // Parsed as int, then cut to the low 8 bits: "300" gives 44 and "-1" gives -1.
        int temp1 = Integer.parseInt(tokens[position ++]);
        byte temp2 = (byte)temp1;
        return temp2;
    }

    /** @return 次の整数 */
    public final int nextInt() {
        int value = Integer.parseInt(tokens[position ++]);
        return value;
    }

    /** @return 次の短い整数 */
    public final short nextShort() {
        // Values outside -32768..32767 throw NumberFormatException instead of wrapping.
        short value = Short.parseShort(tokens[position ++]);
        return value;
    }

    /** @return 次の整数の行列 */
    public final int[][] nextIntMatrix() {
        int size1 = nextInt();
        int[][] numbers;
        // A negative count yields null and consumes only the count token.
        if (size1 < 0) {
            numbers = null;
        }
        else {
            numbers = new int[size1][];
            for (int iii = 0; iii < numbers.length; iii ++) {
                // Each row is its count followed by its values, so "2,1,5,2,7,8" reads as
                // {{5},{7,8}}; a negative row count throws NegativeArraySizeException.
                int size2 = nextInt();
                numbers[iii] = new int[size2];

                for (int jjj = 0; jjj < numbers[iii].length; jjj ++) {
                    int number = nextInt();
                    numbers[iii][jjj] = number;
                }
            }
        }
        return numbers;
    }

    /** @return 次の整数の配列 */
    public final int[] nextIntArray() {
        int size1 = nextInt();
        int[] numbers;
        if (size1 < 0) {
            numbers = null;
        }
        else {
            // Example: "3,4,5,6" gives {4,5,6}, and "-1" gives null.
            numbers = new int[size1];

            for (int iii = 0; iii < numbers.length; iii ++) {
                int number = nextInt();
                numbers[iii] = number;
            }
        }
        return numbers;
    }
}
