package net.kairosoft.android.mujin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.battle.BootForm;
import app.battle.Dialog;
import game.GameState;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A data file that is not there shows the boot's error phase, not a crash. */
@RunWith(RobolectricTestRunner.class)
public class BootErrorTest {
    @Test
    public void missingDataFileShowsTheErrorPhase() throws Exception {
        String kept = GameState.resourceNames[1][2];
        GameState.resourceNames[1][2] = "not_there";
        try {
            ActivityController<Main> controller = Started.start();
            Started.until("the error", () -> Started.top() instanceof Dialog);
            Dialog error = (Dialog)Started.top();
            assertTrue(Started.top().toString(), FrameTimer().getTask(0) instanceof BootForm);
            assertEquals("BootForm:4", FrameTimer().getTask(0).toString());
            assertTrue(error.isOpen());
            Started.stop(controller);
        } finally {
            GameState.resourceNames[1][2] = kept;
        }
    }

    private static app.battle.FrameTimer FrameTimer() {
        return app.battle.FrameTimer.acquireLock();
    }
}
