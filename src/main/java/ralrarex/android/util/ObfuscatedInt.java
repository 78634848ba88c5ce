package ralrarex.android.util;

/**
 * マスク化 int
 */
public final class ObfuscatedInt
    extends ObfuscatedNumber
    {
    /**
     * デフォルトコンストラクタ
     */
    public ObfuscatedInt()
        {
        super();
        }

    /**
     * コンストラクタ
     *
     * @param value 整数
     */
    public ObfuscatedInt(int value)
        {
        super(value);
        }

    /**
     * 取得
     *
     * @return 整数値
     */
    public final int getIntValue()
        {
        // Keeps the low 32 bits of the stored long.
        int value = (int)read();
        return value;
        }
    }
