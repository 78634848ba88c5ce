package ralrarex.android.util;

import java.util.Random;

/**
 * マスク化 文字列
 */
public final class ObfuscatedString
    extends ObfuscatedNumber
    {
    /** 内部文字列 */
    private String text;

    /** 暗号化文字群 */
    private char[] chars;

    /** 復号バッファ */
    private char[] buffer;

    /**
     * デフォルトコンストラクタ
     */
    public ObfuscatedString()
        {
        super();

        setText("");
        }

    /**
     * コンストラクタ
     *
     * @param input 文字列
     */
    public ObfuscatedString(String input)
        {
        // super() leaves the key unset; setText picks a fresh one.
        super();

        setText(input);
        }

    /**
     * 文字群マスク 暗号化・復号を同じ処理で切り替える
     *
     * @param input  入力文字群
     * @param output 出力文字群
     */
    private void transform(char[] input, char[] output)
        {
        for (int iii = 0; iii < input.length; iii ++)
            {
            char chr = input[iii];
            // XOR with the low 16 bits of key, cast back to char. Applying it twice restores the
            // text.
            output[iii] = (char)(~(chr | ~key) | chr & ~key);
            }
        }

    /**
     * 文字列変換 (staticヘルパー)
     *
     * @param text 元文字列 (null可)
     */
    public static String toText(ObfuscatedString text)
        {
        return text == null ? null : text.toString();
        }

    /**
     * クラスに封入
     *
     * @param text 元文字列 (null可)
     */
    public static ObfuscatedString of(String text)
        {
        // Null in gives null out. The constructor itself throws NullPointerException on null.
        return text == null ? null : new ObfuscatedString(text);
        }

    /**
     * 設定
     *
     * @param text_ 文字列
     */
    private ObfuscatedString setText(String text_)
        {
        if (random == null)
            {
            random = new Random();
            }

        // A new key is picked on every set.
        key = (random.nextInt() | 0x22);
        text = text_;
        // toCharArray gives a new array, so masking in place leaves text untouched.
        chars = text.toCharArray();
        transform(chars, chars);

        return this;
        }

    /**
     * 復号文字列
     *
     * @return 文字列
     */
    public final String getText()
        {
        // The buffer is reused between calls and reallocated only when the length differs.
        if (buffer == null || buffer.length != chars.length)
            {
            buffer = new char[chars.length];
            }

        // 復号
        transform(chars, buffer);

        // 文字列
        String text_ = new String(buffer);

        // 変化を検出
        if (!(text_.equals(text)))
            {
            // The plain copy disagrees with the masked one, so the change is counted in the shared
            // counter and the plain copy is replaced.
            changeCount ++;
            text = text_;
            }

        return text_;
        }

    /**
     * 一致
     *
     * @param text_ 比較文字列
     *
     * @return 一致の場合 true
     */
    public final boolean equalsText(String text_)
        {
        return getText().equals(text_);
        }

    /**
     * 一致
     *
     * @param o 比較文字列
     *
     * @return 一致の場合 true
     */
    public final boolean equalsOther(ObfuscatedString o)
        {
        // o must not be null.
        return getText().equals(o.getText());
        }

    /**
     * 末尾の確認
     *
     * @param text_ 比較文字列
     *
     * @return 末尾が一致の場合 true
     */
    public final boolean endsWithText(String text_)
        {
        return getText().endsWith(text_);
        }

    /**
     * 文字数
     *
     * @return 文字数
     */
    public final int length()
        {
        // Taken from the masked array, without decoding or a change check.
        return chars.length;
        }

    /**
     * タブの位置を取得
     *
     * @return タブの位置を示す
     */
    public final int indexOfTab()
        {
        return getText().indexOf('\t');
        }

    /**
     * ハッシュ処理
     *
     * @return ハッシュ
     */
    @Override
    public final int hashCode()
        {
        // Hash of the decoded text. Each call decodes and checks for change.
        return getText().hashCode();
        }

    /** 文字列変換 */
    @Override
    public final String toString()
        {
        return getText();
        }
    }
