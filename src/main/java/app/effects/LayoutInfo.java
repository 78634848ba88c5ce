package app.effects;

import ralrarex.android.scene.Sprite;
import ralrarex.android.touch.HudEvent;
import ralrarex.android.ui.GameScreen;
import ralrarex.android.ui.RenderCanvas;
import ralrarex.android.ui.RenderImage;
import ralrarex.android.util.ResourceArchive;

/**
 * Singleton sub panel. It covers the screen; OverlayScreen keeps the strip of offsetY pixels at
 * its bottom, below the main panel, free for it. Its mode says how much room that strip has:
 * 0 the full keypad height, 1 less, 2 none (GameHud then draws its own pad beside the scene).
 * In modes 0 and 1 the panel draws a keypad in the strip, 320 units wide and centred: the four
 * direction keys on the left, the select key on the right and the two soft keys in the top
 * corners, with the labels GameScreen has for them. The keypad is PAD_HEIGHT units tall; a lower
 * strip squeezes it to its height, so that no key reaches over the main panel above the strip.
 * A key is held down while the pointer is on it.
 */
public final class LayoutInfo extends Sprite {

    /** Share of the full keypad height that mode 1 may take, in percent. */
    public static int panelPercent = 90;
    protected static LayoutInfo instance;
    /** Background of the keypad strip, from system.dat; none if absent. */
    protected static RenderImage background;

    /** Keypad size in units; keys as {key, x, y, w, h} with y from the middle of the strip. */
    private static final int PAD_WIDTH = 320;
    private static final int PAD_HEIGHT = 160;
    private static final int[][] KEYS = {
            {16, 16, -24, 48, 48},
            {17, 64, -72, 48, 48},
            {18, 112, -24, 48, 48},
            {19, 64, 24, 48, 48},
            {20, 216, -40, 80, 80},
            {21, 0, 0, 56, 28},
            {22, PAD_WIDTH - 56, 0, 56, 28},
    };
    private static final String[] ARROWS = {"\u25c0", "\u25b2", "\u25b6", "\u25bc", "OK"};

    public boolean debugLines;
    private int mode;

    private LayoutInfo() {
    }

    public static LayoutInfo getInstance() {
        if (instance == null) {
            instance = new LayoutInfo();
        }
        return instance;
    }

    /**
     * Reads the keypad background, subpanel.png, when system.dat has it.
     */
    public static void load(ResourceArchive res) {
        background = RenderImage.decode(res.readBytes("subpanel.png"));
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public void onRender(RenderCanvas canvas) {
        int scale = getScale();
        if (mode == 2 || getOffsetY() <= 0 || scale <= 0) {
            return;
        }
        int stripH = getOffsetY() * 100 / scale;
        int left = (getWidth() * 100 / scale - PAD_WIDTH) / 2;
        int top = getHeight() * 100 / scale - stripH;
        int squeeze = Math.min(stripH, PAD_HEIGHT);
        float px = getX() + left * scale / 100f;
        float py = getY() + top * scale / 100f;
        int oldColor = canvas.getColor();
        canvas.setColor(RenderCanvas.rgb(40, 40, 40));
        canvas.fillRect(getX(), py, getWidth(), getOffsetY());
        if (background != null) {
            canvas.drawScaledRegion(background, px, py, PAD_WIDTH * scale / 100f, getOffsetY(), 0, 0,
                    background.getWidth(), background.getHeight());
        }
        GameScreen screen = GameScreen.getInstance();
        for (int i = 0; i < KEYS.length; i++) {
            int[] k = KEYS[i];
            int kx = left + k[1];
            int ky = i < 5 ? top + stripH / 2 + k[2] * squeeze / PAD_HEIGHT : top + 4 * squeeze / PAD_HEIGHT;
            int kh = k[4] * squeeze / PAD_HEIGHT;
            String label = i < 5 ? ARROWS[i] : (i == 5 ? screen.getKeyLabel() : screen.getAltKeyLabel());
            if (i >= 5 && label.length() == 0) {
                continue;
            }
            canvas.setColor(isSlotHovered(0, k[0]) ? RenderCanvas.rgb(150, 150, 150) : RenderCanvas.rgb(90, 90, 90));
            canvas.fillRect(getX() + kx * scale / 100f, getY() + ky * scale / 100f, k[3] * scale / 100f,
                    kh * scale / 100f);
            canvas.setColor(RenderCanvas.rgb(240, 240, 240));
            canvas.drawText(label, getX() + (kx + k[3] / 2) * scale / 100f, getY() + (ky + kh / 2) * scale / 100f,
                    0x22);
            addItem(0, kx, ky, k[3], kh, k[0], null);
        }
        canvas.setColor(oldColor);
    }

    /**
     * Holds a key down while the pointer is on it.
     */
    @Override
    protected void onTouch(HudEvent event) {
        int key = 1 << event.item.value;
        switch (event.action) {
            case 0:
            case 2:
                GameScreen.getInstance().pressKey(key);
                break;
            case 1:
            case 3:
            case 6:
            case 10:
                GameScreen.getInstance().releaseKey(key);
                break;
            default:
                break;
        }
    }
}
