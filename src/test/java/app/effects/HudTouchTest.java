package app.effects;

import net.kairosoft.android.mujin.LooplessMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.battle.Dialog;
import app.battle.FrameTimer;
import app.battle.TitleForm;
import net.kairosoft.android.mujin.Main;
import ralrarex.android.touch.HudItem;
import ralrarex.android.ui.GameScreen;

/**
 * Touches on the title through Main's touch listener, with the frames run on the test thread.
 */
@RunWith(RobolectricTestRunner.class)
public class HudTouchTest {

    private static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            FrameTimer.acquireLock().runFrame();
            ShadowLooper.idleMainLooper();
        }
    }

    private static void tap(float x, float y) throws Exception {
        GameScreen screen = GameScreen.getInstance();
        long now = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        frames(2);
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
        frames(8);
    }

    @Test
    public void tapsReachTheScreenAsSettingValueAndKeyBits() throws Exception {
        ActivityController<LooplessMain> main = Robolectric.buildActivity(LooplessMain.class).setup().windowFocusChanged(true);
        FrameTimer loop = FrameTimer.acquireLock();
        for (int n = 0; n < 500 && !(loop.getTopTask() instanceof TitleForm); n++) {
            frames(1);
        }
        frames(4);
        TitleForm title = (TitleForm) loop.getTopTask();
        GameHud hud = GameHud.getInstance();
        LayoutInfo pad = LayoutInfo.getInstance();
        // The keypad stays in its strip under the main panel.
        assertTrue(pad.getItemCount() > 0);
        for (int i = 0; i < pad.getItemCount(); i++) {
            assertTrue(pad.getY() + pad.getItem(i).y * pad.getScale() / 100 >= hud.getY() + hud.getHeight() - 1);
        }

        // Row 1 of the title menu is drawn at units y 196..216: its kind 3 item stores row 1 as the
        // cursor setting and taps SELECT, which on "continue" without saves opens a notice. The
        // point is over the column of the keypad's up key, which must not reach up to it.
        tap(hud.getX() + 66 * hud.getScale() / 100f, hud.getY() + 214 * hud.getScale() / 100f);
        assertEquals(1, title.getSettingValue(2 << 16, 0));
        Dialog notice = (Dialog) loop.getTopTask();

        // The keypad's OK key holds SELECT, which closes the notice.
        HudItem ok = null;
        for (int i = 0; i < pad.getItemCount(); i++) {
            if (pad.getItem(i).value == 20) {
                ok = pad.getItem(i);
            }
        }
        tap(pad.getX() + (ok.x + ok.w / 2) * pad.getScale() / 100f, pad.getY() + (ok.y + ok.h / 2) * pad.getScale() / 100f);
        assertTrue(notice.isClosed());
        main.pause().stop().destroy();
        frames(1);
    }
}
