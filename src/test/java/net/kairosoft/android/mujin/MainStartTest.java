package net.kairosoft.android.mujin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import app.battle.TitleForm;
import game.GameState;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start: Main boots through the loading screen to the next scene, and BACK ends the game on yes. */
@RunWith(RobolectricTestRunner.class)
public class MainStartTest {
    @Test
    public void bootLoadsEveryTableAndBankThenBackEndsTheGameOnYes() throws Exception {
        ActivityController<Main> controller = Started.start();
        try {
        Started.until("the next scene", () -> Started.top() instanceof TitleForm);

        GameState game = GameState.getInstance();
        for (Field field : GameState.class.getFields()) {
            Object value = field.get(game);
            if (field.getType().isArray() && field.getType().getComponentType().getName().startsWith("game.data.")) {
                assertNotNull(field.getName(), value);
                assertTrue(field.getName() + " is empty", java.lang.reflect.Array.getLength(value) > 0);
            }
        }
        assertTrue(GameState.helpTexts.length > 0);

        controller.get().onBackPressed();
        Started.until("the exit question", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Started.until("the end of the game", () -> controller.get().isFinishing());
        assertEquals(0, app.battle.FrameTimer.acquireLock().getTaskCount());
        } finally {
            Started.stop(controller);
        }
    }
}
