package game.storage;

import static org.junit.Assert.assertEquals;

import ralrarex.android.util.ObfuscatedInt;
import ralrarex.android.util.ObfuscatedNumber;

import org.junit.Test;

/** The obfuscated counters keep the values they are given. */
public class CounterTest {
    @Test
    public void countersKeepTheirValues() {
        long changes = ObfuscatedNumber.getChangeCount();
        IntCounter count = new IntCounter(5);
        count.increment(3);
        assertEquals(8, count.getValue());
        count.setValue(Integer.MAX_VALUE);
        count.increment(1);
        // Adding 1 to Integer.MAX_VALUE wraps around to Integer.MIN_VALUE, as plain int addition
        // does.
        assertEquals(Integer.MIN_VALUE, count.getValue());

        LongCounter money = new LongCounter();
        money.setValue(1L << 40);
        assertEquals(1L << 40, money.getValue());
        // 1 << 40 is 1099511627776, which toString prints in decimal.
        assertEquals("1099511627776", money.toString());

        assertEquals((byte)-7, new ByteCounter((byte)-7).getByteValue());
        assertEquals(-123456, new ObfuscatedInt(-123456).getIntValue());
        assertEquals(changes, ObfuscatedNumber.getChangeCount());
    }
}
