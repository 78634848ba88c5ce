package ralrarex.android.touch;

/**
 * A touch on one item, queued by the scene and handed to the item's sprite.
 * <p>
 * Actions: 0 pointer down on the item; 1 pointer released on the item; 2 pointer slid onto the
 * item while down; 3 pointer slid off the item while down; 5 tap (down and up on the item without
 * leaving it); 6 pointer released, for the items it went down on, wherever it is; 7 long press on
 * the item; 8 drag of a scroll bar by amount list positions; 9 drag of a scroll bar to position
 * amount (value holds the same); 10 touch cancelled, for the items it went down on; 13 repeat
 * while held on the item (at the press, then every REPEAT_MS after REPEAT_DELAY_MS).
 */
public class HudEvent {

    public static final int REPEAT_DELAY_MS = 400;
    public static final int REPEAT_MS = 100;
    public static final int LONG_PRESS_MS = 500;

    public final int action;
    public final HudItem item;
    public int amount;
    public int value;

    public HudEvent(int action, HudItem item) {
        this.action = action;
        this.item = item;
    }
}
