package ralrarex.android.ui;

import static org.junit.Assert.assertEquals;

import app.battle.FrameTimer;
import game.GameState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.loop.BaseTask;

/** The keypad as the game loop turns it over, frame by frame. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    private static final int UP = 1 << 17;

    /** Notes in each update whether UP is pressed (p), down (d) and repeated (r). */
    static class KeyProbe extends BaseTask {
        final StringBuilder log = new StringBuilder();

        KeyProbe() {
            super(7);
        }

        public boolean perform() {
            GameScreen screen = GameScreen.getInstance();
            log.append(screen.isPressed(UP) ? "p" : "").append(screen.isDown(UP) ? "d" : "")
                    .append(screen.isRepeated(UP) ? "r" : "").append(' ');
            return true;
        }

        public boolean canExecute() {
            return true;
        }

        public void execute(RenderCanvas canvas) {
        }

        public boolean isCancelable() {
            return true;
        }

        public boolean isRetryable() {
            return true;
        }

        public int getSettingValue(int key, int sub) {
            return 0;
        }

        public void setSettingValue(int key, int value) {
        }
    }

    @Test
    public void keysArePressedOnceHeldAndRepeatedAcrossFrames() throws Exception {
        TestApp.start();
        // FrameTimer's step reads the game state; its HUD needs what the boot loads, so the frames
        // here go without it
        GameState.getInstance();
        GameScreen screen = GameScreen.getInstance();
        screen.addScreen(null);
        FrameTimer loop = FrameTimer.acquireLock();
        loop.endAllTasks();
        while (loop.getTaskCount() > 0) {
            loop.runFrame();
        }
        KeyProbe task = new KeyProbe();
        loop.addTask(task);
        frames(loop, 1);
        int counter = loop.frameCounter;
        screen.pressKey(UP);
        frames(loop, 12);
        screen.releaseKey(UP);
        frames(loop, 1);
        screen.tapKey(UP);
        frames(loop, 2);
        // a frame's keys reach the update after it; held from the eighth frame on, UP repeats
        // every second frame
        assertEquals("  pdr d d d d d d dr d dr d dr  pr ", task.log.toString());
        // FrameTimer's own step ran in each of them
        assertEquals(counter + 15, loop.frameCounter);
    }

    // runs the loop until n frames are drawn
    private static void frames(FrameTimer loop, int n) throws Exception {
        while (n > 0) {
            if (loop.runFrame()) {
                n--;
            }
        }
    }
}
