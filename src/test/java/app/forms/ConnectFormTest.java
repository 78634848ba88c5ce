/*
 * Starts the game on the title, sets ConnectForm's static connecting flag and pushes a new
 * ConnectForm onto the frame loop. It then runs frames until that box has detached and the title
 * is the top task again.
 */
package app.forms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.battle.FrameTimer;
import app.battle.TitleForm;
import net.kairosoft.android.mujin.GameStart;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectFormTest {
    @Test
    public void theConnectBoxClosesWhenTheWorkHasEndedBeforeItStarts() throws Exception {
        GameStart game = GameStart.start(TitleForm.class);
        // the purchase worker can end between BackupManager adding the box and the box's start
        ConnectForm.connecting = true;
        ConnectForm box = new ConnectForm();
        FrameTimer.acquireLock().addTask(box);
        // Both conditions are needed: the box gone from the loop and nothing left above the title.
        game.runUntil(() -> !box.isAttached() && FrameTimer.acquireLock().getTopTask() instanceof TitleForm);
        game.stop();
    }
}
