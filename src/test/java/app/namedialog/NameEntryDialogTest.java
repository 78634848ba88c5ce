/*
 * Runs NameEntryDialog.show on its own thread, since it blocks until answered, while the test
 * thread idles the main looper, fills the system dialog and presses a button. The three answers
 * cover a typed name, the untouched default and the negative button.
 */
package app.namedialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import ralrarex.android.ui.GameScreen;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.TestApp;

@RunWith(RobolectricTestRunner.class)
public class NameEntryDialogTest {

    /**
     * Shows a name entry on a game thread, types text (null: leaves the field) and presses the
     * button; the answer that show returns.
     */
    private static String answer(GameScreen screen, String typed, int button) throws Exception {
        NameEntryDialog entry = new NameEntryDialog("Island name?", "Home", "Name");
        // show runs on another thread so this thread can idle the main looper, which shows the
        // dialog.
        FutureTask<String> shown = new FutureTask<>(() -> entry.show(screen));
        new Thread(shown).start();
        AlertDialog dialog;
        // Idles the main looper until the dialog shows; yield gives the game thread time to post
        // it.
        while ((dialog = ShadowAlertDialog.getLatestAlertDialog()) == null || !dialog.isShowing()) {
            ShadowLooper.idleMainLooper();
            Thread.yield();
        }
        // show must not have returned while the dialog is still open.
        assertFalse(shown.isDone());
        if (typed != null) {
            ((EditText) Shadows.shadowOf(dialog).getView()).setText(typed);
        }
        dialog.getButton(button).performClick();
        // Idling runs the click; the reset lets the next call wait for a new dialog rather than
        // find this one.
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.reset();
        // Blocks until show returns the answer.
        return shown.get();
    }

    @Test
    public void showBlocksUntilAnswerAndReturnsTheName() throws Exception {
        IApplication app = TestApp.start();
        GameScreen screen = new GameScreen(app);
        // typed: trimmed, without the change marker
        assertEquals("Mina", answer(screen, "  Mina ", DialogInterface.BUTTON_POSITIVE));
        // left as it was: the default name
        assertEquals("Home", answer(screen, null, DialogInterface.BUTTON_POSITIVE));
        // back: no name
        assertNull(answer(screen, "Mina", DialogInterface.BUTTON_NEGATIVE));
    }
}
