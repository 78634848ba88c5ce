package ralrarex.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.EOFException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import net.kairosoft.android.mujin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The save record format and the codecs that save strings pass through. */
@RunWith(RobolectricTestRunner.class)
public class SaveFormatTest {
    @Test
    public void recordWrittenByToBytesIsReadBackByParseFrom() {
        SerialRecord child = new SerialRecord(null, new int[]{7}, null, null, null);
        SerialRecord record = new SerialRecord(new SerialRecord[]{child}, new int[]{1, -2, 3},
                new long[]{Long.MAX_VALUE}, new String[]{"島", ""}, new byte[][]{{9, 8}, {}});
        byte[] bytes = record.toBytes();
        // five sections: count, then type, element count, elements
        assertEquals(5, ByteUtil.readInt(bytes));

        SerialRecord read = new SerialRecord();
        read.parseFrom(bytes);
        assertArrayEquals(new int[]{1, -2, 3}, read.ints);
        assertArrayEquals(new long[]{Long.MAX_VALUE}, read.longs);
        assertArrayEquals(new String[]{"島", ""}, read.strings);
        assertArrayEquals(new byte[]{9, 8}, read.blobs[0]);
        assertEquals(0, read.blobs[1].length);
        assertArrayEquals(new int[]{7}, read.children[0].ints);
    }

    @Test
    public void existingFieldsKeepTheirLengthOnRead() {
        byte[] bytes = new SerialRecord(null, new int[]{1, 2, 3}, new long[0], new String[0], new byte[0][]).toBytes();
        SerialRecord shorter = new SerialRecord(null, new int[]{0, 0}, null, null, null);
        shorter.parseFrom(bytes);
        assertArrayEquals(new int[]{1, 2}, shorter.ints);
        SerialRecord longer = new SerialRecord(null, new int[]{0, 0, 0, 5}, null, null, null);
        longer.parseFrom(bytes);
        assertArrayEquals(new int[]{1, 2, 3, 5}, longer.ints);
    }

    @Test(expected = EOFException.class)
    public void truncatedRecordIsRefused() {
        byte[] bytes = new SerialRecord(null, new int[]{1, 2, 3}, null, null, null).toBytes();
        byte[] cut = new byte[bytes.length - 2];
        System.arraycopy(bytes, 0, cut, 0, cut.length);
        new SerialRecord().parseFrom(cut);
    }

    @Test
    public void huffmanDecodeGivesBackWhatEncodeTook() throws Exception {
        byte[] text = "aaaaabbbbcccdde\u0000\u00ff島の名前".getBytes(StandardCharsets.UTF_8);
        byte[] encoded = HuffmanCodec.encode(text);
        assertNotEquals(text.length, encoded.length);
        assertArrayEquals(text, HuffmanCodec.decode(encoded));
        byte[] single = {42};
        assertArrayEquals(single, HuffmanCodec.decode(HuffmanCodec.encode(single)));
        assertEquals(0, HuffmanCodec.encode(new byte[0]).length);
    }

    @Test
    public void crcIsTheCodesOwnVariant() {
        assertEquals(0L, Crc32.checksum(new byte[0]));
        byte[] data = "123456789".getBytes(StandardCharsets.US_ASCII);
        // the table's branch is inverted, so the value is not the standard CRC-32 (0xCBF43926)
        CRC32 standard = new CRC32();
        standard.update(data);
        assertNotEquals(standard.getValue(), Crc32.checksum(data));
        assertEquals(0xC6DD3518L, Crc32.checksum(data));
    }

    @Test
    public void appNameComesFromTheResources() {
        assertEquals("Island Builder", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
