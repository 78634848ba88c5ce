/*
 * Parses font specs and applies each one to a base Paint of size 20, checking the size and letter
 * spacing that result and that the base is left unchanged.
 */
package ralrarex.android.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontSpecTest {
    @Test
    public void sizePercentAndSpacingApplyToTheBaseFont() {
        Paint base = new Paint();
        base.setTextSize(20);
        // A second field of -20 is a percent: 20 less 20% is 16.
        assertEquals(16f, FontSpec.parse(",-20").apply(base).getTextSize(), 0.01f);
        assertEquals(22f, FontSpec.parse("+2").apply(base).getTextSize(), 0.01f);
        // The offset comes first, then the percent: (20 - 3) * 1.5 = 25.5.
        assertEquals(25.5f, FontSpec.parse("-3,50").apply(base).getTextSize(), 0.01f);
        Paint spaced = FontSpec.parse("10,,+2").apply(base);
        assertEquals(10f, spaced.getTextSize(), 0.01f);
        // The spacing of +2 at size 10 comes out as 0.2, which is 2 divided by 10.
        assertEquals(0.2f, spaced.getLetterSpacing(), 0.001f);
        assertEquals(20f, base.getTextSize(), 0f);
    }
}
