/*
 * Writes archives by hand in the layout ResourceArchive reads and checks lookups on them. Names
 * match regardless of case, and a missing name gives null and false. An entry flagged compressed
 * reads as plain bytes when its size field is 0, but is refused when the field is 10. An
 * application is started before each test.
 */
package ralrarex.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.ui.TestApp;

/** An archive held in bytes: header, names, offsets, sizes, flags, then the length-prefixed entries. */
@RunWith(RobolectricTestRunner.class)
public class ResourceArchiveTest {
    /**
     * Short bodies of different lengths, compared byte for byte after reading.
     */
    private static final byte[] TEXT = "1,2,3".getBytes();
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G'};

    @Before
    public void setUp() {
        // entry names are matched against the asset paths of the device's density
        TestApp.start();
    }

    // one entry per name, the last with the compressed flag
    private static byte[] archive(String[] names, byte[][] entries, int compressedSize) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] offsets = new int[entries.length];
        for (int i = 0; i < entries.length; i++) {
            // Offsets count from the start of the data area and point at each entry's 4-byte
            // length prefix; with TEXT (5 bytes) first, the offsets are 0 and 9.
            offsets[i] = data.size();
            new DataOutputStream(data).writeInt(entries[i].length);
            data.write(entries[i]);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeInt(data.size());
        out.writeInt(names.length);
        for (String name : names) {
            // The length is the char count and writeBytes writes one byte per char, so they agree
            // only for the ASCII names used here.
            out.writeInt(name.length());
            out.writeBytes(name);
        }
        for (int offset : offsets) {
            out.writeInt(offset);
        }
        for (int i = 0; i < entries.length; i++) {
            // Only the last entry's size field takes compressedSize; every other entry carries its
            // true length.
            out.writeInt(i == entries.length - 1 ? compressedSize : entries[i].length);
        }
        for (int i = 0; i < entries.length; i++) {
            out.writeByte(i == entries.length - 1 ? 1 : 0);
        }
        // The data area follows the flags directly, and the offsets are counted from this point.
        data.writeTo(out);
        return bytes.toByteArray();
    }

    @Test
    public void entriesAreFoundByNameWhateverTheCase() throws IOException {
        ResourceArchive archive = new ResourceArchive(archive(new String[]{"list.inf", "Map.PNG"},
                new byte[][]{TEXT, IMAGE}, 0));
        assertArrayEquals(TEXT, archive.readBytes("list.inf"));
        // The entry was written as "Map.PNG" and is found under "map.png".
        assertArrayEquals(IMAGE, archive.readBytes("map.png"));
        // getSize gives the body's 5 bytes, without the 4-byte length prefix.
        assertEquals(TEXT.length, archive.getSize("list.inf"));
        assertNull(archive.readBytes("map.map"));
        assertFalse(archive.hasEntry("map.map"));
    }

    @Test
    public void aCompressedEntryWithASizeIsRefused() throws IOException {
        // map.map is flagged compressed here with a size of 10, where the first test gave 0.
        ResourceArchive archive = new ResourceArchive(archive(new String[]{"list.inf", "map.map"},
                new byte[][]{TEXT, IMAGE}, 10));
        // Other entries stay readable; only the flagged one is refused.
        assertArrayEquals(TEXT, archive.readBytes("list.inf"));
        try {
            archive.readBytes("map.map");
            fail();
        } catch (Exception e) {
            // not supported
        }
    }
}
