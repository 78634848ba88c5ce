package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import app.effects.GameHud;
import game.GameState;
import java.lang.reflect.Field;
import net.kairosoft.android.mujin.GameStart;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import ralrarex.android.touch.HudItem;
import ralrarex.android.ui.GameScreen;
import ralrarex.android.ui.SoundPlayer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    @Test
    public void settingsChosenOnTheIslandAreKeptAfterRestartAndTheTouchRowTurnsTouchOffAndOn() throws Exception {
        GameStart game = Island.begin();
        FrameTimer loop = FrameTimer.acquireLock();
        // system, settings: BGM up one step from 2 (the menu comes back on its first row), the fifth row,
        // touch input, off, then the last row, back
        Island.menu(game, 6, 2, 0, 4, 5);
        assertEquals(0, GameState.getInstance().staging.ints[6]);
        assertTrue(loop.getTopTask() instanceof GameForm);

        // a touch on the bar's menu key does not reach the game
        tap(game, 21);
        int frame = loop.frameCounter;
        game.runUntil(() -> loop.frameCounter > frame + 10);
        assertTrue(loop.getTopTask() instanceof GameForm);

        // touch input on again: the touch opens the menu
        Island.menu(game, 6, 2, 4, 5);
        assertEquals(1, GameState.getInstance().staging.ints[6]);
        tap(game, 21);
        game.runUntil(() -> loop.getTopTask() instanceof Dialog);

        // the level is kept and plays from the start
        game.stop();
        GameStart.start(TitleForm.class).stop();
        assertEquals(3, GameState.getInstance().record.ints[3]);
        Field volumes = SoundPlayer.class.getDeclaredField("volumes");
        volumes.setAccessible(true);
        assertEquals(3 * 51, ((int[]) volumes.get(SoundPlayer.getInstance()))[0]);
    }

    /** A touch through the game's view on the middle of the HUD key of the given key code. */
    private static void tap(GameStart game, int keyCode) throws Exception {
        GameHud hud = GameHud.getInstance();
        HudItem[] found = new HudItem[1];
        game.runUntil(() -> {
            for (int i = 0; i < hud.getItemCount(); i++) {
                HudItem item = hud.getItem(i);
                if (item != null && item.kind == 4 && item.value == keyCode) {
                    found[0] = item;
                }
            }
            return found[0] != null;
        });
        HudItem key = found[0];
        int x = hud.getX() + (key.x + key.w / 2) * hud.getScale() / 100;
        int y = hud.getY() + (key.y + key.h / 2) * hud.getScale() / 100;
        long now = SystemClock.uptimeMillis();
        GameScreen.getInstance().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        GameScreen.getInstance().dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
    }
}
