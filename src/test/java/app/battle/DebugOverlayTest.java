package app.battle;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import net.kairosoft.android.mujin.GameStart;
import ralrarex.android.loop.GameLoop;
import ralrarex.android.ui.GameScreen;
import ralrarex.game.server.ServerApi;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DebugOverlayTest {
    @Test
    public void keyOneOnTheLoadingScreenShowsTheOverlayOverTheGameAndHidesItAgain() throws Exception {
        GameStart game = GameStart.start(BootForm.class);
        toggleOn(game);
        DebugOverlay shown = (DebugOverlay) overlay();
        // the loop draws it on each frame, on to the title and over it
        game.runUntil(() -> (Integer) get(DebugOverlay.class, "frameCount", shown) > 40
                && FrameTimer.acquireLock().getTopTask() instanceof TitleForm);
        assertTrue(overlay() == shown);

        // off again (as a second press would set it), the loop drops it
        ServerApi.debugMode = false;
        game.runUntil(() -> overlay() == null);
        game.stop();
    }

    /** Presses key 1 on the loading screen until debug mode is on, and waits for the overlay. */
    private static void toggleOn(GameStart game) throws Exception {
        game.runUntil(() -> {
            if (!ServerApi.debugMode) {
                GameScreen.getInstance().tapKey(1 << 1);
            }
            return overlay() != null;
        });
    }

    private static Object overlay() {
        return get(GameLoop.class, "overlay", FrameTimer.acquireLock());
    }

    private static Object get(Class<?> c, String name, Object o) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
