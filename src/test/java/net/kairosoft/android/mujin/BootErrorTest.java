/*
 * Points one data file name at a file that does not exist and starts the app until a Dialog is on
 * top. The bottom task must then be BootForm reporting phase 4, with the dialog open.
 */
package net.kairosoft.android.mujin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.battle.Dialog;
import app.battle.FrameTimer;
import game.GameState;
import org.junit.Test;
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
            GameStart start = GameStart.start(Dialog.class);
            // Task 0 is the bottom of the stack, under the dialog.
            assertEquals("BootForm:4", FrameTimer.acquireLock().getTask(0).toString());
            assertTrue(((Dialog)FrameTimer.acquireLock().getTopTask()).isOpen());
            start.stop();
        } finally {
            // resourceNames is static and stays loaded between tests, so the real name is put back
            // even if the test fails.
            GameState.resourceNames[1][2] = kept;
        }
    }
}
