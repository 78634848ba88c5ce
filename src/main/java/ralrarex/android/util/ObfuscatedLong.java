package ralrarex.android.util;

/**
 * マスク化 long
 */
public final class ObfuscatedLong
    extends ObfuscatedNumber
    {
    /**
     * デフォルトコンストラクタ
     */
    public ObfuscatedLong()
        {
        super();
        }

    /**
     * コンストラクタ
     *
     * @param value 整数
     */
    public ObfuscatedLong(long value)
        {
        super(value);
        }

    /**
     * 取得
     *
     * @return 整数値
     */
    public final long getLongValue()
        {
        // Reading also counts any mismatch between the masked and plain copies in changeCount.
        long value = read();
        return value;
        }
    }
