/*
 * Builds a resource archive in memory, holding a tiny PNG and text entries, and loads it as a
 * SpriteSheet. The tests draw its one frame onto small bitmaps and check single pixels, where a
 * transparent pixel reads as 0 and so marks a place nothing was drawn. Another test checks that
 * releasing a sheet drops its sound channel from SoundChannel.all.
 */
package ralrarex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpriteSheetTest {

    /**
     * The image's columns from left to right, so the colour of a drawn pixel tells which source
     * column it came from.
     */
    private static final int[] COLUMNS = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};

    /** A ResourceArchive of the entries: name and body in turn. */
    private static byte[] archive(Object... entries) throws Exception {
        // Arguments pair up as name then body; an odd trailing argument is ignored.
        int n = entries.length / 2;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] offsets = new int[n];
        for (int i = 0; i < n; i++) {
            byte[] body = (byte[]) entries[2 * i + 1];
            // Each offset counts from the start of the data area and points at the entry's 4-byte
            // length prefix; bodies of 3 and 5 bytes get offsets 0 and 7.
            offsets[i] = data.size();
            new DataOutputStream(data).writeInt(body.length);
            data.write(body);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header: a zero, the data area's size, then the entry count. The names follow, each as
        // its UTF-8 byte length and then its bytes.
        out.writeInt(0);
        out.writeInt(data.size());
        out.writeInt(n);
        for (int i = 0; i < n; i++) {
            byte[] name = ((String) entries[2 * i]).getBytes(StandardCharsets.UTF_8);
            out.writeInt(name.length);
            out.write(name);
        }
        for (int i = 0; i < n; i++) {
            out.writeInt(offsets[i]);
        }
        for (int i = 0; i < n; i++) {
            out.writeInt(((byte[]) entries[2 * i + 1]).length);
        }
        // One zero flag byte per entry, so no entry is marked compressed.
        out.write(new byte[n]);
        out.write(data.toByteArray());
        return bytes.toByteArray();
    }

    /** A sheet of one frame of the given part, over a 4x2 image of four coloured columns. */
    private static SpriteSheet columnsSheet(String part) throws Exception {
        // Both rows of each column get the same colour, so a part two pixels tall shows one colour
        // per column.
        Bitmap art = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 4; x++) {
            art.setPixel(x, 0, COLUMNS[x]);
            art.setPixel(x, 1, COLUMNS[x]);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        art.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Three entries: img.inf naming art.png, seb.inf with the lines set, frame and the given
        // part, and the PNG bytes stored under art.png.
        return new SpriteSheet().load(archive(
                "img.inf", "art.png\n".getBytes(StandardCharsets.UTF_8),
                "seb.inf", ("set\nframe\n" + part + "\n").getBytes(StandardCharsets.UTF_8),
                "art.png", png.toByteArray()));
    }

    @Test
    public void aFrameDrawsItsPartOfTheImageAtItsOffsetAndMirrored() throws Exception {
        // The part takes the blue and white columns, 1 pixel right of and below the point.
        TestApp.start();
        SpriteSheet sheet = columnsSheet("0 0 2 0 2 2 1 1");

        Bitmap screen = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        // The point is (2, 2), so the part covers pixels 3 to 4 both ways; the zero checks to its
        // left, right and above show that nothing spills past it.
        sheet.draw(new RenderCanvas(screen), 2, 2, 0, 0);
        assertEquals(0, screen.getPixel(2, 3));
        assertEquals(Color.BLUE, screen.getPixel(3, 3));
        assertEquals(Color.WHITE, screen.getPixel(4, 4));
        assertEquals(0, screen.getPixel(5, 3));
        assertEquals(0, screen.getPixel(3, 2));

        // Mirrored about the point: the part lands 3 to 1 pixels left of it, its columns swapped.
        screen.eraseColor(0);
        // mirrored is a static flag, so finally clears it even when draw throws; otherwise it
        // would leak into later tests.
        SpriteSet.mirrored = true;
        try {
            sheet.draw(new RenderCanvas(screen), 4, 2, 0, 0);
        } finally {
            SpriteSet.mirrored = false;
        }
        // White now lies at column 1 and blue at column 2, the reverse of the unmirrored draw.
        assertEquals(Color.WHITE, screen.getPixel(1, 3));
        assertEquals(Color.BLUE, screen.getPixel(2, 4));
        assertEquals(0, screen.getPixel(3, 3));
    }

    @Test
    public void aFlippedPartDrawsFlippedScaledAndAlone() throws Exception {
        TestApp.start();
        // the blue and white columns, flipped left to right
        SpriteSheet sheet = columnsSheet("0 0 2 0 2 2 0 0 1 0");

        Bitmap screen = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        // The drawScaled call and the five-argument draw below both put the part at the top-left
        // corner with white before blue.
        sheet.drawScaled(new RenderCanvas(screen), 0, 0, 0, 100);
        assertEquals(Color.WHITE, screen.getPixel(0, 0));
        assertEquals(Color.BLUE, screen.getPixel(1, 0));

        screen.eraseColor(0);
        sheet.draw(new RenderCanvas(screen), 0, 0, 0, 0, 0);
        assertEquals(Color.WHITE, screen.getPixel(0, 0));
        assertEquals(Color.BLUE, screen.getPixel(1, 0));
    }

    @Test
    public void releasingASheetFreesItsSounds() throws Exception {
        TestApp.start();
        SpriteSheet sheet = new SpriteSheet().load(archive(
                "snd.inf", "a.ogg\n".getBytes(StandardCharsets.UTF_8),
                "a.ogg", new byte[] {1, 2, 3}));
        // Loading a.ogg as listed in snd.inf registers its channel in SoundChannel.all, and
        // release has to take it out again.
        SoundChannel sound = sheet.sounds[0];
        assertTrue(SoundChannel.all.contains(sound));
        sheet.release();
        assertFalse(SoundChannel.all.contains(sound));
    }
}
