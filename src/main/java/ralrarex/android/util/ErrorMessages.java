package ralrarex.android.util;

/**
 * エラーメッセージ
 */
public final class ErrorMessages {
    protected static ErrorListener listener;

    /**
     * エラーテキストを作成
     *
     * @param message エラーメッセージ (nullなら "")
     *
     * @return テキスト
     */
    public static String describe(String message) {
        // Without an exception the result is the message alone, or "" for null.
        String errorText = combine(message, null);
        return errorText;
    }

    /**
     * エラーテキストを作成 (例外付き)
     *
     * @param message エラーメッセージ (nullなら "")
     * @param thrown  例外 (null可)
     *
     * @return テキスト
     */
    public static String describeWith(String message, Throwable thrown) {
        String errorText = combine(message, thrown);
        if (listener != null) {
            ErrorListener current = listener;
        }
        return errorText;
    }

    /**
     * 例外名を作成
     *
     * @param thrown 例外
     *
     * @return 簡略化した例外名
     */
    private static String simpleName(Throwable thrown) {
        // A null exception gives an empty name.
        String name = "";

        if (thrown != null) {
            // 例外クラス名を取り出しておく
            Class<?> clazz = thrown.getClass();
            name = clazz.getName();

            try {
                // 簡易表示に向け分解
                int idx = name.lastIndexOf('.');
                if (idx != -1) {
                    // Drops the package. A nested class keeps its $ part, so
                    // a.Outer$InnerException gives Outer$Inner.
                    name = name.substring(idx + 1);
                }

                // 慣例的な "Exception" や "Error" 連尾辞を消す
                String ae = "Exception";
                // At most one of each suffix is removed, Exception before Error.
                // java.lang.OutOfMemoryError gives OutOfMemory, and a class named just Exception
                // gives "".
                if (name.endsWith(ae)) {
                    name = name.substring(0, name.length() - ae.length());
                }

                ae = "Error";
                if (name.endsWith(ae)) {
                    name = name.substring(0, name.length() - ae.length());
                }
            } catch(Exception e) {
                name = clazz.getName();
            }
        }
        return name;
    }

    /**
     * 文字列：単純エラーメッセージ
     *
     * @param message メッセージ
     *
     * @return 文字列表現
     */
    public static String describeMessage(String message) {
        // Gives the same text as describe, but goes through describeWith.
        return describeWith(message, null);
    }

    /**
     * 文字列：例外
     *
     * @param message メッセージ
     * @param thrown  例外
     *
     * @return 文字列表現
     */
    private static String combine(String message, Throwable thrown) {
        String combineMessage = message;
        if (thrown != null) {
            // With an exception the name comes first: an IOException with message "closed" gives
            // "IO:closed", and a null message gives just "IO".
            combineMessage = simpleName(thrown);
            if (message != null) {
                combineMessage += ":" + message;
            }
        }

        if (combineMessage == null) {
            combineMessage = "";
        }

        return combineMessage;
    }
}
