/*
 * Reads comma-separated fields with Tokenizer and tab-separated rows with TabSeparatedReader. An
 * array carries its element count first, and a matrix its row count and then each row's count. A
 * -1 in place of a count gives null.
 */
package ralrarex.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import game.storage.TabSeparatedReader;

import org.junit.Test;

/** The text table readers: fields, arrays and matrices. */
public class TokenizerTest {
    @Test
    public void fieldsAreReadInOrder() {
        Tokenizer tokenizer = new Tokenizer(" 12,name, 200,-3");
        assertEquals(12, tokenizer.nextInt());
        assertEquals("name", tokenizer.next());
        // 200 does not fit in a byte and comes back wrapped; (byte) 200 is -56.
        assertEquals((byte)200, tokenizer.nextByte());
        assertEquals(-3, tokenizer.nextShort());
    }

    @Test
    public void matricesAndArraysCarryTheirCounts() {
        // "|" splits the text into four fields, each read by its own Tokenizer; "2,1,5,2,6,7" is
        // two rows, {5} and {6, 7}.
        Tokenizer tokenizer = new Tokenizer("2,1,5,2,6,7|3,1,2,3|-1|-1", "|");
        assertArrayEquals(new int[][]{{5}, {6, 7}}, new Tokenizer(tokenizer.next()).nextIntMatrix());
        assertArrayEquals(new int[]{1, 2, 3}, new Tokenizer(tokenizer.next()).nextIntArray());
        assertNull(new Tokenizer(tokenizer.next()).nextIntMatrix());
        assertNull(new Tokenizer(tokenizer.next()).nextIntArray());
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void readingPastTheLastFieldFails() {
        Tokenizer tokenizer = new Tokenizer("1");
        tokenizer.nextInt();
        // A second read on a single field throws instead of giving a default.
        tokenizer.nextInt();
    }

    @Test
    public void tabSeparatedRowsKeepEmptyFieldsAndStringArrays() {
        // The tabs give the fields "3", "", "2|a| b", "-1" and "300", keeping the empty field
        // between the two tabs.
        TabSeparatedReader reader = new TabSeparatedReader("3\t\t2|a| b\t-1\t300");
        assertEquals(3, reader.nextInt());
        assertArrayEquals(new String[0], new TabSeparatedReader("0|").nextStringArray());
        try {
            reader.nextInt();
        }
        catch (NumberFormatException e) {
            // the empty field is kept, so the next read takes the array
        }
        // The leading space of " b" is kept inside the string array.
        assertArrayEquals(new String[]{"a", " b"}, reader.nextStringArray());
        assertNull(reader.nextStringArray());
        // 300 wraps to 44 as a byte.
        assertEquals((byte)300, reader.nextByte());
    }
}
