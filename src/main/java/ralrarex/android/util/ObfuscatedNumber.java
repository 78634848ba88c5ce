/*
 * Holds a long XOR-ed with a random per-instance key next to a plain copy of the same value. read
 * decodes the masked value and bumps a static counter, shared by every instance, whenever it
 * differs from the plain copy; subclasses get their value through read.
 */
package ralrarex.android.util;

import java.util.Random;

/**
 * 乱数キーでマスクして値を保持する数値の基礎
 */
public abstract class ObfuscatedNumber
    {
    /** 乱数発生器 */
    protected static Random random;

    /** キー */
    protected long key;

    /** 復号数値 */
    protected long value;

    /** 暗号化数値 */
    protected long encoded;

    /** 修正された回数 */
    protected static long changeCount;

    /**
     * デフォルトコンストラクタ
     */
    public ObfuscatedNumber()
        {
        }

    /**
     * コンストラクタ
     *
     * @param num 数値
     */
    public ObfuscatedNumber(long num)
        {
        if (random == null)
            {
            random = new Random();
            }

        // nextInt is widened with sign extension, so the upper 32 key bits are all 0 or all 1.
        key = (random.nextInt() | 0x22);
        value = num;
        encoded = mask(num);
        }

    /**
     * マスク (暗号化・復号を同じ処理で行う)
     *
     * @param num 数値
     *
     * @return マスク後の数値
     */
    private long mask(long num)
        {
        // Equals key XOR num, so masking twice restores the input: with key 6, 5 masks to 3 and 3
        // masks back to 5.
        return ~(~key | num) | (~key) & num;
        }

    /**
     * 取得
     *
     * @return 修正された回数
     */
    public static long getChangeCount()
        {
        return changeCount;
        }

    /**
     * 復号
     *
     * @return 復号数値
     */
    protected final long read()
        {
        long num = mask(encoded);

        // A mismatch means encoded and value were changed apart from each other; value is resynced
        // so each change is counted once.
        if (num != value)
            {
            changeCount ++;
            value = num;
            }

        return num;
        }

    /** 文字列変換 */
    @Override
    public String toString()
        {
        return String.valueOf(read());
        }
    }
