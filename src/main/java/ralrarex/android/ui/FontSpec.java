package ralrarex.android.ui;

import android.graphics.Paint;

/**
 * A text style given as "size,percent,spacing", each field optional: size is the font size in
 * pixels, or with a sign a change of the current size ("+2"); percent changes the size by that
 * many percent ("-20" draws at 80%); spacing adds pixels between the characters. For example
 * ",-20" is the current font at 80%, and "10,,+2" a 10-pixel font with 2 pixels between letters.
 */
public final class FontSpec {

    private int size;
    private boolean relativeSize = true;
    private int percent;
    private int spacing;

    private FontSpec() {
    }

    public static FontSpec parse(String spec) {
        FontSpec s = new FontSpec();
        String[] f = spec.split(",", -1);
        if (f.length > 0 && f[0].trim().length() > 0) {
            String v = f[0].trim();
            s.relativeSize = v.startsWith("+") || v.startsWith("-");
            s.size = Integer.parseInt(v.startsWith("+") ? v.substring(1) : v);
        }
        if (f.length > 1 && f[1].trim().length() > 0) {
            String v = f[1].trim();
            s.percent = Integer.parseInt(v.startsWith("+") ? v.substring(1) : v);
        }
        if (f.length > 2 && f[2].trim().length() > 0) {
            String v = f[2].trim();
            s.spacing = Integer.parseInt(v.startsWith("+") ? v.substring(1) : v);
        }
        return s;
    }

    /**
     * @return a copy of base that draws in this style.
     */
    public Paint apply(Paint base) {
        Paint p = new Paint(base);
        float sz = relativeSize ? base.getTextSize() + size : size;
        sz = sz * (100 + percent) / 100f;
        if (sz > 0) {
            p.setTextSize(sz);
            p.setLetterSpacing(spacing / sz);
        }
        return p;
    }
}
