package ralrarex.android.scene;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.touch.HudEvent;
import ralrarex.android.ui.RenderCanvas;

@RunWith(RobolectricTestRunner.class)
public class SceneControllerTest {
    /** A 100x100 layer with one item, value 1, at (at, at) 20x20; it writes down the actions it gets. */
    static class Layer extends Sprite {
        final StringBuilder seen = new StringBuilder();
        final int at;

        Layer(int at) {
            this.at = at;
            setSize(100, 100);
        }

        @Override
        public void onRender(RenderCanvas g) {
            addItem(0, at, at, 20, 20, 1, null);
        }

        @Override
        protected void onTouch(HudEvent event) {
            seen.append(event.action).append(' ');
        }
    }

    /** Queues the touches {action, x, y} and hands them on in one frame; the actions the layer saw. */
    private static String frame(SceneController scene, Layer layer, int[]... touches) {
        layer.seen.setLength(0);
        for (int[] t : touches) {
            scene.queueTouch(t[0], t[1], t[2]);
        }
        scene.flushEvents();
        scene.handleEvents();
        return layer.seen.toString().trim();
    }

    private static final int DOWN = MotionEvent.ACTION_DOWN, MOVE = MotionEvent.ACTION_MOVE,
            UP = MotionEvent.ACTION_UP, CANCEL = MotionEvent.ACTION_CANCEL;

    @Test
    public void pressReleaseSlideAndCancelGiveTheirEvents() {
        SceneController scene = new SceneController();
        Layer pad = new Layer(10);
        scene.layers.add(pad);
        pad.draw(null);
        // down, repeat at the press; released on it: release, tap, end of press
        assertEquals("0 13 1 5 6", frame(scene, pad, new int[] {DOWN, 15, 15}, new int[] {UP, 15, 15}));
        // slid off, back on and released: no tap
        assertEquals("0 13 3 2 1 6", frame(scene, pad, new int[] {DOWN, 15, 15}, new int[] {MOVE, 50, 50},
                new int[] {MOVE, 16, 16}, new int[] {UP, 16, 16}));
        // released off the item: only the end of the press
        assertEquals("0 13 3 6", frame(scene, pad, new int[] {DOWN, 15, 15}, new int[] {MOVE, 50, 50},
                new int[] {UP, 50, 50}));
        assertEquals("0 13 10", frame(scene, pad, new int[] {DOWN, 15, 15}, new int[] {CANCEL, 15, 15}));
        // outside every item nothing happens
        assertEquals("", frame(scene, pad, new int[] {DOWN, 50, 50}, new int[] {UP, 15, 15}));
    }

    @Test
    public void aTouchGoesToTheTopmostLayerWithAnItemThere() {
        SceneController scene = new SceneController();
        Layer below = new Layer(10);
        Layer above = new Layer(60);
        scene.layers.add(below);
        scene.layers.add(above);
        below.draw(null);
        above.draw(null);
        assertEquals("0 13 1 5 6", frame(scene, below, new int[] {DOWN, 15, 15}, new int[] {UP, 15, 15}));
        assertEquals("", above.seen.toString());
        below.seen.setLength(0);
        assertEquals("0 13 1 5 6", frame(scene, above, new int[] {DOWN, 65, 65}, new int[] {UP, 65, 65}));
        assertEquals("", below.seen.toString());
    }
}
