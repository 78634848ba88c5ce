/*
 * Boots Main with GameStart and checks what the boot leaves behind: every game.data table filled,
 * a clock step that survives the time sync, and the server's status shown in a dialog before the
 * title. The exit dialog, the process kill and the title are waited for with runUntil, since they
 * come some frames after the call that leads to them. Each test ends with stop.
 */
package net.kairosoft.android.mujin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Process;
import app.battle.FrameTimer;
import app.battle.TitleForm;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import game.GameState;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import ralrarex.android.loop.BaseTask;
import ralrarex.android.util.ClockTime;
import ralrarex.game.server.LocalGameServer;

/**
 * The start: Main boots through the loading screen to the next scene, and BACK ends the game on
 * yes: the tracker stops and the process ends; the boot shows the server's status for the region
 * when it is not ok.
 */
@RunWith(RobolectricTestRunner.class)
public class MainStartTest {
    @Test
    public void bootLoadsEveryTableThenBackEndsTheGameOnYes() throws Exception {
        GameStart start = GameStart.start(TitleForm.class);
        GameState game = GameState.getInstance();
        // getFields also returns static fields, which field.get reads without regard to the
        // instance. Only arrays whose element class is in game.data are checked, so a table the
        // boot left empty fails under its own name.
        for (Field field : GameState.class.getFields()) {
            Object value = field.get(game);
            if (field.getType().isArray() && field.getType().getComponentType().getName().startsWith("game.data.")) {
                assertNotNull(field.getName(), value);
                assertTrue(field.getName() + " is empty", Array.getLength(value) > 0);
            }
        }
        assertTrue(GameState.helpTexts.length > 0);

        // BACK only raises the exit question; the yes click is what ends the game.
        start.main().onBackPressed();
        start.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        start.runUntil(() -> ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(start.main().isFinishing());
        // No task is left on the frame loop after the exit, and stop is the tracker's last
        // recorded call.
        assertEquals(0, FrameTimer.acquireLock().getTaskCount());
        List<String> calls = GoogleAnalyticsTracker.getInstance().calls;
        assertEquals("stop", calls.get(calls.size() - 1));
        start.stop();
    }

    @Test
    public void aClockStepHoldsThroughTheBootsTimeSync() throws Exception {
        PlayRun.clock(24 * 3600000L);
        try {
            GameStart.start(TitleForm.class).stop();
            assertTrue(ClockTime.now() - System.currentTimeMillis() > 23 * 3600000L);
        } finally {
            LocalGameServer.moveClock(-24 * 3600000L);
            ClockTime.setTime(0);
        }
    }

    @Test
    public void bootShowsTheServersStatusForTheRegionWhenItIsNotOk() throws Exception {
        // Both regions read closed, so whichever region the boot picks, the dialog's message is
        // the string closed.
        LocalGameServer.put("version", "ver=1\nstate_jp=closed\nstate_en=closed".getBytes(StandardCharsets.UTF_8));
        LocalGameServer.put("catalog", "0\n0".getBytes(StandardCharsets.UTF_8));
        try {
            GameStart start = GameStart.start(BaseTask.class);
            start.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("closed", String.valueOf(shadowOf(info).getMessage()));
            info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Once the status is acknowledged, the boot goes on to the title.
            start.runUntil(() -> FrameTimer.acquireLock().getTopTask() instanceof TitleForm);
            start.stop();
        } finally {
            // Both entries are set to null in finally, whether or not the asserts passed.
            LocalGameServer.put("version", null);
            LocalGameServer.put("catalog", null);
        }
    }
}
