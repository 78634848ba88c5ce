package ralrarex.android.touch;

import ralrarex.android.scene.Timing;
import ralrarex.android.util.BitOps;

/**
 * A touch area registered by a sprite while it draws a frame. x, y, w and h are the hit rectangle
 * in the sprite's units; kind says how the owner treats touches on it and value what it carries
 * (the upper 16 bits an area id, the lower 16 an index or option; with the upper half 0, a key
 * number). The running time of an item is the time the pointer has been held down on it.
 */
public class HudItem implements Timing {

    public int kind;
    public int x, y, w, h;
    public int value;
    public HudLayout info;
    public int originX, originY;
    public int anchorX, anchorY, direction;
    /** Time the pointer went down on this item, or 0. */
    public long pressTime;

    public HudItem(int kind, int x, int y, int w, int h, int value, HudLayout info) {
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.value = value;
        this.info = info;
    }

    /**
     * The point the item was drawn at, which differs from the hit rectangle after margins.
     */
    public void setOrigin(int x, int y) {
        this.originX = x;
        this.originY = y;
    }

    /**
     * The point effects for this item start from, and the frame (direction) it was drawn with.
     */
    public void setAnchor(int x, int y, int direction) {
        this.anchorX = x;
        this.anchorY = y;
        this.direction = direction;
    }

    /**
     * The same number as BitOps.pack(kind, value), so items of two frames drawn for the same
     * button compare equal.
     */
    public long getId() {
        return BitOps.pack(kind, value);
    }

    public boolean hasFlag(int flag) {
        return info != null && (info.flags & flag) != 0;
    }

    /**
     * All items of one sprite share one layer.
     */
    public int getLayer() {
        return 0;
    }

    public boolean contains(int px, int py) {
        return px >= x && py >= y && px < x + w && py < y + h;
    }

    @Override
    public long getDuration() {
        return pressTime == 0 ? 0 : System.currentTimeMillis() - pressTime;
    }
}
