/*
 * Starts and stops the game twice in one test and checks that the start counter kept in the saved
 * session grows from 1 to 2, so the second start reads what the first one saved.
 */
package ralrarex.android.session;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.BackupManager;
import app.battle.TitleForm;
import net.kairosoft.android.mujin.GameStart;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionTest {
    @Test
    public void theSessionSavedInTheSystemRecordComesBackOnTheNextStart() throws Exception {
        GameStart.start(TitleForm.class).stop();
        assertEquals("starts counted", 1, BackupManager.syncTime().counter);

        // the next start reads the session from record blob 12 and counts on from it
        GameStart.start(TitleForm.class).stop();
        assertEquals(2, BackupManager.syncTime().counter);
    }
}
