/*
 * Draws through RenderCanvas into a 480x480 bitmap at zoom 200 and reads the pixels back. It
 * checks that virtual coordinates are doubled, that colour markup in text changes the colour only
 * for its span, and that a clip set before a translate keeps its place on the bitmap.
 */
package ralrarex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Drawing in virtual pixels, scaled by the zoom, into a bitmap's real pixels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderCanvasTest {
    private final Bitmap bitmap = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
    /**
     * JUnit makes a new test instance for each method, so every test starts with a fresh, fully
     * transparent bitmap and canvas.
     */
    private final RenderCanvas canvas = new RenderCanvas(bitmap);

    @Test
    public void markupColoursItsPartOfTheTextAndGoesBackAfterIt() {
        canvas.setZoom(200);
        canvas.setColor(0, 255, 0);
        canvas.drawText("<co=255,0,0>IIII</co>IIII", 10, 10);
        // The bounds start outside the bitmap (480 and -1), so a colour that is never drawn leaves
        // them there. The alpha and channel thresholds skip blended edge pixels.
        int redLeft = 480, redRight = -1, greenLeft = 480, top = 480;
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 480; x++) {
                int c = bitmap.getPixel(x, y);
                if (Color.alpha(c) > 200 && Color.red(c) > 200 && Color.green(c) < 50) {
                    redLeft = Math.min(redLeft, x);
                    redRight = Math.max(redRight, x);
                    top = Math.min(top, y);
                } else if (Color.alpha(c) > 200 && Color.green(c) > 200 && Color.red(c) < 50) {
                    greenLeft = Math.min(greenLeft, x);
                    top = Math.min(top, y);
                }
            }
        }
        assertTrue("red part drawn", redRight >= 0);
        assertTrue("green part drawn after it", redRight < greenLeft && greenLeft < 480);
        // (10, 10) is (20, 20) at zoom 200
        assertTrue(redLeft >= 20 && redLeft < 30 && top >= 20 && top < 40);
        // The markup's colour ends with its text: the canvas colour is still the green set before
        // drawing.
        assertEquals(Color.rgb(0, 255, 0), canvas.getColor());
    }

    @Test
    public void clipIsGivenInVirtualPixelsAndStaysPutWhenTheOriginMoves() {
        canvas.setZoom(200);
        canvas.setColor(255, 255, 255);
        // At zoom 200 the clip covers real pixels 20 to 59 each way. The fill starts at -100 from
        // the moved origin, which is real 0, and reaches 480, so it covers the whole bitmap and
        // only the clip turns white. A clip moved with the origin would sit at 220 to 259 instead.
        canvas.setClip(10, 10, 20, 20);
        canvas.translate(100, 100);
        canvas.fillRect(-100, -100, 240, 240);
        assertEquals(0, bitmap.getPixel(19, 19));
        assertEquals(Color.WHITE, bitmap.getPixel(20, 20));
        assertEquals(Color.WHITE, bitmap.getPixel(59, 59));
        assertEquals(0, bitmap.getPixel(60, 30));
        assertEquals(0, bitmap.getPixel(30, 60));
    }
}
