package ralrarex.android.ui;

/**
 * A one-line notice in a window VIEW_WIDTH pixels wide. Text wider than the window scrolls left
 * one pixel per update until its end has come into view; then the ticker is done.
 */
public class TextTicker {

    public static final int VIEW_WIDTH = 160;

    private String text = "";
    private int color = 0xFF000000;
    private int offset;
    /** Width of the text on the last canvas it was drawn on; -1 before the first draw. */
    private int textWidth = -1;

    public void setColor(int color) {
        this.color = color;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        offset = 0;
        textWidth = -1;
    }

    public String getText() {
        return text;
    }

    public void update() {
        if (textWidth > VIEW_WIDTH && offset < textWidth - VIEW_WIDTH) {
            offset++;
        }
    }

    public boolean isDone() {
        return textWidth >= 0 && offset >= textWidth - VIEW_WIDTH;
    }

    public void draw(RenderCanvas g, int x, int y) {
        textWidth = g.getFont().stringWidth(text);
        int oldColor = g.getColor();
        g.clipRect(x, y, VIEW_WIDTH, g.getFont().getHeight());
        g.setColor(color);
        g.drawText(text, x - offset, y, 0);
        g.resetClip();
        g.setColor(oldColor);
    }
}
