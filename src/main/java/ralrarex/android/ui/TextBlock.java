package ralrarex.android.ui;

import java.util.Vector;

/**
 * Text wrapped into a box: at the explicit line breaks, and where a line would be wider than the
 * box less its padding. layout() breaks the text with the font of the last canvas it was drawn on
 * (before the first draw, a default one); getHeight() is then the height of the laid-out text.
 */
public class TextBlock {

    /** Anchor bits, as the canvas text calls use them. */
    private static final int HCENTER = 2, RIGHT = 4, VCENTER = 0x20, BOTTOM = 0x40;

    private float width = -1, height = -1;
    private int padding;
    private int color = 0xFF000000;
    private int lineSpacing;
    private String text = "";
    private String[] lines = new String[0];
    private GameFont font;

    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * @param spacing pixels between two lines
     */
    public void setLineHeight(int spacing) {
        this.lineSpacing = spacing;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    /**
     * Breaks the text into lines that fit the width.
     */
    public void layout() {
        if (font == null) {
            font = new GameFont(new android.graphics.Paint());
        }
        Vector<String> out = new Vector<String>();
        int max = width < 0 ? Integer.MAX_VALUE : (int) width - padding * 2;
        for (String para : text.split("\n", -1)) {
            String line = "";
            for (int i = 0; i < para.length(); i++) {
                String next = line + para.charAt(i);
                if (line.length() > 0 && font.stringWidth(next) > max) {
                    out.addElement(line);
                    line = "" + para.charAt(i);
                } else {
                    line = next;
                }
            }
            out.addElement(line);
        }
        lines = out.toArray(new String[out.size()]);
    }

    /**
     * @return the height of the laid-out lines and the padding above and below them.
     */
    public int getHeight() {
        int lineHeight = font == null ? 0 : font.getHeight();
        return lines.length * lineHeight + Math.max(0, lines.length - 1) * lineSpacing + padding * 2;
    }

    /**
     * Draws the laid-out text with its top left corner, padding included, at (x, y).
     */
    public void draw(RenderCanvas g, float x, float y) {
        GameFont f = g.getFont();
        if (font == null || f.getHeight() != font.getHeight()) {
            font = f;
            layout();
        }
        int oldColor = g.getColor();
        g.setColor(color);
        float ly = y + padding;
        for (int i = 0; i < lines.length; i++) {
            g.drawText(lines[i], x + padding, ly, 0);
            ly += font.getHeight() + lineSpacing;
        }
        g.setColor(oldColor);
    }

    /**
     * Draws text in a box at (x, y) of w by h (w -1: no wrapping, anchored at the point instead),
     * placed in it as the anchor bits say (2 centred, 4 right, 0x20 middle, 0x40 bottom).
     */
    public static void draw(RenderCanvas g, String text, float x, float y, float w, float h, int color, int padding,
            int anchor) {
        TextBlock block = new TextBlock();
        block.font = g.getFont();
        block.setSize(w, h);
        block.setPadding(padding);
        block.setColor(color);
        block.setText(text);
        block.layout();
        float boxW = w < 0 ? 0 : w, boxH = h < 0 ? 0 : h;
        int textH = block.getHeight();
        int textW = 0;
        for (int i = 0; i < block.lines.length; i++) {
            textW = Math.max(textW, block.font.stringWidth(block.lines[i]));
        }
        textW += padding * 2;
        float left = x, top = y;
        if ((anchor & HCENTER) != 0) {
            left = x + (boxW - textW) / 2;
        } else if ((anchor & RIGHT) != 0) {
            left = x + boxW - textW;
        }
        if ((anchor & VCENTER) != 0) {
            top = y + (boxH - textH) / 2;
        } else if ((anchor & BOTTOM) != 0) {
            top = y + boxH - textH;
        }
        block.draw(g, left, top);
    }
}
