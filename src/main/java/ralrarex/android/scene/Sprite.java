package ralrarex.android.scene;

import java.util.Vector;

import ralrarex.android.touch.HudEvent;
import ralrarex.android.touch.HudItem;
import ralrarex.android.touch.HudLayout;
import ralrarex.android.ui.RenderCanvas;
import ralrarex.android.util.BitOps;

/**
 * A rectangular layer of a scene, placed in screen pixels. Its content is laid out in units of
 * its own: 100 units are getScale() pixels, counted from the sprite's top left corner.
 * <p>
 * While it draws a frame the sprite registers touch items (addItem). The scene hit-tests the
 * items of the last drawn frame against the pointer, queues the events here (pending) and hands
 * them to onTouch in handleEvents, so that a handler can still see the events of the same touch
 * that have not been handled yet (findPending).
 */
public abstract class Sprite {

    /** Kinds whose item follows the pointer once it went down on it (scroll bars, slider). */
    private static final int DRAG_KINDS = 1 << 12 | 1 << 14 | 1 << 15 | 1 << 19;

    public boolean visible = true;
    public int scrollX, scrollY;

    protected boolean dirty = true;
    private int x, y, width, height;
    private int scale = 100;
    private int offsetY;
    private boolean wasShown;

    private final Vector<HudItem> items = new Vector<HudItem>();
    final Vector<HudEvent> pending = new Vector<HudEvent>();

    // The pointer while it is down on this sprite: ids of the items it went down on, of the items
    // under it now, and of the items it has left since; the dragged item and where the drag stands.
    private boolean pointerDown;
    private final Vector<HudItem> pressed = new Vector<HudItem>();
    private final Vector<Long> hovered = new Vector<Long>();
    private final Vector<Long> left = new Vector<Long>();
    private long dragId = -1;
    private int dragY;
    private long downTime, lastRepeat;
    private boolean longPressSent;

    protected Sprite() {
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setPosition(int x, int y) {
        if (x != this.x || y != this.y) {
            this.x = x;
            this.y = y;
            dirty = true;
        }
    }

    public void setSize(int w, int h) {
        if (w != width || h != height) {
            width = w;
            height = h;
            dirty = true;
        }
    }

    /**
     * @return the pixels that 100 units of this sprite take.
     */
    public int getScale() {
        return scale;
    }

    public void setScale(int percent) {
        if (percent != scale) {
            scale = percent;
            dirty = true;
        }
    }

    /**
     * @return the height in pixels of 100 units, the base the scene sizes this panel from.
     */
    public int getBaseHeight() {
        return scale;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * @return whether the sprite is visible and takes some room on the screen.
     */
    public boolean isShown() {
        return visible && width > 0 && height > 0;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Brings the sprite up to date after a change: calls onShow or onHide when it came into view
     * or went out of it.
     */
    public void update() {
        boolean shown = isShown();
        if (shown != wasShown) {
            wasShown = shown;
            if (shown) {
                onShow();
            } else {
                onHide();
            }
        }
        dirty = false;
    }

    public void drawIfVisible(RenderCanvas g) {
        if (visible) {
            draw(g);
        }
    }

    /**
     * Draws one frame: the items of the previous frame are dropped, then onUpdate, onRender and
     * onPaint run, in this order.
     */
    public void draw(RenderCanvas g) {
        items.removeAllElements();
        onUpdate(g);
        onRender(g);
        onPaint(g);
    }

    public void onUpdate(RenderCanvas g) {
    }

    public void onRender(RenderCanvas g) {
    }

    /**
     * Runs after onRender, so it sees the items registered while rendering.
     */
    public void onPaint(RenderCanvas g) {
    }

    public void onPause() {
    }

    protected void onResume() {
    }

    /**
     * Called when a touch that went down on this sprite is cancelled.
     */
    public void onLeave() {
    }

    public void onShow() {
    }

    public void onHide() {
    }

    /**
     * @return whether touches inside this sprite stop here even where it has no item.
     */
    public boolean isModal() {
        return false;
    }

    protected void onTouch(HudEvent event) {
    }

    // ---- touch items

    public HudItem addItem(int kind, int x, int y, int w, int h, int value, HudLayout info) {
        HudItem item = new HudItem(kind, x, y, w, h, value, info);
        items.addElement(item);
        return item;
    }

    public void clearItems() {
        items.removeAllElements();
    }

    public int getItemCount() {
        return items.size();
    }

    public HudItem getItem(int index) {
        return items.elementAt(index);
    }

    /**
     * @return the first item of the kind registered this frame, or null.
     */
    public HudItem findItem(int kind) {
        for (int i = 0; i < items.size(); i++) {
            if (items.elementAt(i).kind == kind) {
                return items.elementAt(i);
            }
        }
        return null;
    }

    /**
     * @return a queued, not yet handled event with this action on an item of the kind, or null.
     */
    public HudEvent findPending(int kind, int action) {
        for (int i = 0; i < pending.size(); i++) {
            HudEvent e = pending.elementAt(i);
            if (e.action == action && e.item.kind == kind) {
                return e;
            }
        }
        return null;
    }

    /**
     * @return a queued, not yet handled event with this action on the item with this id, or null.
     */
    public HudEvent findPendingById(long id, int action) {
        for (int i = 0; i < pending.size(); i++) {
            HudEvent e = pending.elementAt(i);
            if (e.action == action && e.item.getId() == id) {
                return e;
            }
        }
        return null;
    }

    /**
     * @return whether the pointer is down and over the item of this kind and value.
     */
    public boolean isSlotHovered(int kind, int value) {
        return pointerDown && hovered.contains(BitOps.pack(kind, value));
    }

    /**
     * @return whether the pointer went down on the item of this kind and value and is still down.
     */
    public boolean isSlotSelected(int kind, int value) {
        return pointerDown && indexOf(pressed, BitOps.pack(kind, value)) != -1;
    }

    /**
     * @return whether a touch is in progress on this sprite.
     */
    public boolean isInputLocked() {
        return pointerDown;
    }

    // ---- pointer, called by the scene with points in screen pixels

    boolean contains(int px, int py) {
        return px >= x && py >= y && px < x + width && py < y + height;
    }

    /**
     * @return the items under the point, the last registered (topmost) first.
     */
    private Vector<HudItem> hits(int px, int py) {
        int ux = toUnits(px - x), uy = toUnits(py - y);
        Vector<HudItem> found = new Vector<HudItem>();
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.elementAt(i).contains(ux, uy)) {
                found.addElement(items.elementAt(i));
            }
        }
        return found;
    }

    boolean hasItemAt(int px, int py) {
        return !hits(px, py).isEmpty();
    }

    private int toUnits(int px) {
        return scale == 0 ? px : px * 100 / scale;
    }

    private void queue(int action, HudItem item) {
        pending.addElement(new HudEvent(action, item));
    }

    private static int indexOf(Vector<HudItem> list, long id) {
        for (int i = 0; i < list.size(); i++) {
            if (list.elementAt(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the item of this frame with the id, else the given one from an earlier frame.
     */
    private HudItem current(HudItem item) {
        long id = item.getId();
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.elementAt(i).getId() == id) {
                return items.elementAt(i);
            }
        }
        return item;
    }

    void pointerDown(int px, int py, long now) {
        Vector<HudItem> hit = hits(px, py);
        pointerDown = true;
        downTime = lastRepeat = now;
        longPressSent = false;
        pressed.removeAllElements();
        hovered.removeAllElements();
        left.removeAllElements();
        dragId = -1;
        for (int i = 0; i < hit.size(); i++) {
            HudItem item = hit.elementAt(i);
            item.pressTime = now;
            pressed.addElement(item);
            hovered.addElement(item.getId());
            if (dragId == -1 && (DRAG_KINDS & 1 << item.kind) != 0 && item.kind < 32) {
                dragId = item.getId();
                dragY = toUnits(py - y);
            }
        }
        for (int i = 0; i < hit.size(); i++) {
            queue(0, hit.elementAt(i));
        }
        for (int i = 0; i < hit.size(); i++) {
            queue(13, hit.elementAt(i));
        }
    }

    void pointerMove(int px, int py) {
        if (!pointerDown) {
            return;
        }
        if (dragId != -1) {
            drag(toUnits(py - y));
            return;
        }
        Vector<HudItem> hit = hits(px, py);
        for (int i = 0; i < hit.size(); i++) {
            if (!hovered.contains(hit.elementAt(i).getId())) {
                queue(2, hit.elementAt(i));
            }
        }
        for (int i = 0; i < hovered.size(); i++) {
            long id = hovered.elementAt(i);
            if (indexOf(hit, id) == -1) {
                HudItem gone = null;
                for (int j = items.size() - 1; j >= 0 && gone == null; j--) {
                    if (items.elementAt(j).getId() == id) {
                        gone = items.elementAt(j);
                    }
                }
                if (gone != null) {
                    queue(3, gone);
                }
                if (!left.contains(id)) {
                    left.addElement(id);
                }
            }
        }
        hovered.removeAllElements();
        for (int i = 0; i < hit.size(); i++) {
            hovered.addElement(hit.elementAt(i).getId());
        }
    }

    /**
     * Moves the dragged scroll bar. A bar that knows its track pixels per position (scrollStep)
     * moves by whole positions (action 8); one that gave its area (metrics {x, y, w, h, 0, total})
     * jumps to the position under the pointer (action 9).
     */
    private void drag(int uy) {
        HudItem item = null;
        for (int i = items.size() - 1; i >= 0 && item == null; i--) {
            if (items.elementAt(i).getId() == dragId) {
                item = items.elementAt(i);
            }
        }
        if (item == null || item.info == null) {
            return;
        }
        int[] m = item.info.metrics;
        if (m != null && m.length > 5 && m[3] > 0) {
            HudEvent e = new HudEvent(9, item);
            e.amount = e.value = (uy - m[1]) * m[5] / m[3];
            pending.addElement(e);
        } else if (item.info.scrollStep > 0) {
            int steps = (uy - dragY) / item.info.scrollStep;
            if (steps != 0) {
                dragY += steps * item.info.scrollStep;
                HudEvent e = new HudEvent(8, item);
                e.amount = e.value = steps;
                pending.addElement(e);
            }
        }
    }

    void pointerUp(int px, int py) {
        if (!pointerDown) {
            return;
        }
        if (dragId != -1) {
            int i = indexOf(pressed, dragId);
            if (i != -1) {
                HudItem item = current(pressed.elementAt(i));
                queue(1, item);
                queue(6, item);
            }
        } else {
            Vector<HudItem> hit = hits(px, py);
            for (int i = 0; i < hit.size(); i++) {
                queue(1, hit.elementAt(i));
            }
            for (int i = 0; i < hit.size(); i++) {
                long id = hit.elementAt(i).getId();
                if (indexOf(pressed, id) != -1 && !left.contains(id)) {
                    queue(5, hit.elementAt(i));
                }
            }
            for (int i = 0; i < pressed.size(); i++) {
                queue(6, current(pressed.elementAt(i)));
            }
        }
        endPointer();
    }

    void pointerCancel() {
        if (!pointerDown) {
            return;
        }
        for (int i = 0; i < pressed.size(); i++) {
            queue(10, current(pressed.elementAt(i)));
        }
        endPointer();
        onLeave();
    }

    /**
     * Sends the timed actions of a held pointer: the long press once, and the repeats.
     */
    void pointerHeld(long now) {
        if (!pointerDown || dragId != -1) {
            return;
        }
        Vector<HudItem> under = new Vector<HudItem>();
        for (int i = items.size() - 1; i >= 0; i--) {
            if (hovered.contains(items.elementAt(i).getId())) {
                under.addElement(items.elementAt(i));
            }
        }
        if (!longPressSent && left.isEmpty() && now - downTime >= HudEvent.LONG_PRESS_MS) {
            longPressSent = true;
            for (int i = 0; i < under.size(); i++) {
                queue(7, under.elementAt(i));
            }
        }
        if (now - downTime >= HudEvent.REPEAT_DELAY_MS && now - lastRepeat >= HudEvent.REPEAT_MS) {
            lastRepeat = now;
            for (int i = 0; i < under.size(); i++) {
                queue(13, under.elementAt(i));
            }
        }
    }

    private void endPointer() {
        for (int i = 0; i < pressed.size(); i++) {
            pressed.elementAt(i).pressTime = 0;
        }
        pointerDown = false;
        pressed.removeAllElements();
        hovered.removeAllElements();
        left.removeAllElements();
        dragId = -1;
    }

    boolean isPointerDown() {
        return pointerDown;
    }

    /**
     * Hands the queued events to onTouch, oldest first. An event stays queued until its turn, so
     * findPending sees the ones behind it.
     */
    void deliverEvents() {
        while (!pending.isEmpty()) {
            HudEvent event = pending.elementAt(0);
            pending.removeElementAt(0);
            onTouch(event);
        }
    }
}
