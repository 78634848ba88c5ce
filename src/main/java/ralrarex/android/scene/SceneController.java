package ralrarex.android.scene;

import android.view.MotionEvent;

import java.util.Vector;

import ralrarex.android.h.MenuScreen;
import ralrarex.android.ui.RenderCanvas;

/**
 * A scene: the sprite layers drawn on the game view, the first added at the bottom.
 * <p>
 * Touches come in from the UI thread through queueTouch, in screen pixels. Each frame the loop
 * calls flushEvents, which hit-tests them against the items the layers registered in their last
 * frame and queues the resulting events on the touched layer, and handleEvents, which hands them
 * to the layers' onTouch. A pointer belongs to the topmost shown layer that has an item under the
 * point where it went down; a modal layer keeps the point from the layers beneath it.
 */
public class SceneController extends Sprite {

    public final Vector<Sprite> layers = new Vector<Sprite>();
    /** Touches from the UI thread not yet turned into events: {action, x, y}. */
    private final Vector<int[]> input = new Vector<int[]>();
    /** The layer the pointer went down on, while it is down. */
    private Sprite touched;

    public Vector<Sprite> getSprites() {
        return layers;
    }

    /**
     * Queues a touch of the game view. Safe to call from any thread.
     *
     * @param action MotionEvent.ACTION_DOWN, ACTION_MOVE, ACTION_UP or ACTION_CANCEL
     * @param x      in screen pixels
     * @param y      in screen pixels
     */
    public void queueTouch(int action, int x, int y) {
        synchronized (input) {
            input.addElement(new int[] { action, x, y });
        }
    }

    /**
     * Turns the queued touches into events on the layers, and sends the timed events of a pointer
     * that is held down.
     */
    public void flushEvents() {
        int[][] touches;
        synchronized (input) {
            touches = new int[input.size()][];
            input.copyInto(touches);
            input.removeAllElements();
        }
        long now = System.currentTimeMillis();
        for (int[] t : touches) {
            switch (t[0]) {
                case MotionEvent.ACTION_DOWN:
                    if (touched != null) {
                        touched.pointerCancel();
                    }
                    touched = layerAt(t[1], t[2]);
                    if (touched != null) {
                        touched.pointerDown(t[1], t[2], now);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touched != null) {
                        touched.pointerMove(t[1], t[2]);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (touched != null) {
                        touched.pointerUp(t[1], t[2]);
                    }
                    touched = null;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (touched != null) {
                        touched.pointerCancel();
                    }
                    touched = null;
                    break;
                default:
                    break;
            }
        }
        if (touched != null) {
            touched.pointerHeld(now);
        }
    }

    private Sprite layerAt(int x, int y) {
        for (int i = layers.size() - 1; i >= 0; i--) {
            Sprite s = layers.elementAt(i);
            if (s.isShown() && s.contains(x, y) && (s.hasItemAt(x, y) || s.isModal())) {
                return s;
            }
        }
        return null;
    }

    /**
     * Delivers the queued events, the topmost layer first.
     */
    public void handleEvents() {
        for (int i = layers.size() - 1; i >= 0; i--) {
            layers.elementAt(i).deliverEvents();
        }
    }

    /**
     * One step of the scene before it is drawn: its own update, then each layer's.
     */
    public void step() {
        update();
        for (int i = 0; i < layers.size(); i++) {
            layers.elementAt(i).update();
        }
    }

    /**
     * Nothing to prepare: the layers draw straight into the locked canvas.
     */
    public void prepareDraw() {
    }

    /**
     * The pass beneath the scene; this scene has nothing there.
     */
    public void drawBack(RenderCanvas g) {
    }

    public void drawMain(RenderCanvas g) {
        drawIfVisible(g);
    }

    /**
     * The pass over the loop's overlay task; this scene has nothing there.
     */
    public void drawFront(RenderCanvas g) {
    }

    /**
     * The topmost pass; this scene has nothing there.
     */
    public void drawTop(RenderCanvas g) {
    }

    /**
     * Draws the layers that are visible, the first added first.
     */
    @Override
    public void draw(RenderCanvas g) {
        for (int i = 0; i < layers.size(); i++) {
            layers.elementAt(i).drawIfVisible(g);
        }
    }

    /**
     * @return whether a native form (a MenuScreen) is shown over the scene.
     */
    public boolean isShowing() {
        return MenuScreen.isAnyOpen();
    }

    @Override
    public void onPause() {
        for (int i = 0; i < layers.size(); i++) {
            layers.elementAt(i).onPause();
        }
    }

    @Override
    public void onResume() {
        for (int i = 0; i < layers.size(); i++) {
            layers.elementAt(i).onResume();
        }
    }
}
