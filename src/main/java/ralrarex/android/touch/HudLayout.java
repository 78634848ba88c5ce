package ralrarex.android.touch;

/**
 * Options given with a touch item. flags holds the item's option bits; bounds, metrics and
 * scrollStep carry the list sizes and drag areas of scroll bars and sliders; pad replaces the
 * item kind's {left, right, top, bottom} margins; mask names further kinds (as 1 << kind) to split
 * overlapping areas against; links are extra packed values written with the item's own value.
 * The builders return the layout itself, so options can be chained.
 */
public class HudLayout {

    public int flags;
    public int[] bounds;
    public int[] metrics;
    public int[] pad;
    public int scrollStep;
    public int mask;
    public int[] links;

    public static HudLayout withBounds(int[] bounds) {
        HudLayout layout = new HudLayout();
        layout.bounds = bounds;
        return layout;
    }

    public static HudLayout withFlags(int flags) {
        HudLayout layout = new HudLayout();
        layout.flags = flags;
        return layout;
    }

    /**
     * Adds option bits.
     */
    public HudLayout flags(int flags) {
        this.flags |= flags;
        return this;
    }

    /**
     * Sets the margins added around the drawn rectangle to make the touch area.
     */
    public HudLayout margin(int left, int right, int top, int bottom) {
        this.pad = new int[] { left, right, top, bottom };
        return this;
    }
}
