package ralrarex.android.ui;

import android.graphics.Paint;

/**
 * The metrics of the font a canvas draws text with.
 */
public class GameFont {

    private final Paint paint;

    public GameFont(Paint paint) {
        this.paint = paint;
    }

    public int stringWidth(String text) {
        return (int) Math.ceil(paint.measureText(text));
    }

    /**
     * @return the height of a line: ascent plus descent.
     */
    public int getHeight() {
        Paint.FontMetricsInt m = paint.getFontMetricsInt();
        return m.descent - m.ascent;
    }

    /**
     * @return the width of the text drawn in the style of spec.
     */
    public int measureWidth(FontSpec spec, String text) {
        return (int) Math.ceil(spec.apply(paint).measureText(text));
    }
}
