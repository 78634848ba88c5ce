/*
 * Runs MessageDialog.show on a worker thread while the test thread drives the main looper and
 * answers the dialog. The worker's FutureTask stays unfinished until a button is pressed, and the
 * same dialog object is then shown and answered a second time.
 */
package ralrarex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The modal question: its caller waits for the answer given on the UI thread. */
@RunWith(RobolectricTestRunner.class)
public class MessageDialogTest {
    @Test
    public void showBlocksItsThreadUntilTheDialogIsAnswered() throws Exception {
        // An activity with a running main looper must exist before show can put a dialog up.
        TestApp.start();
        MessageDialog question = new MessageDialog(MessageDialog.DIALOG_YESNO, "?");
        question.setMessage("Quit?");
        FutureTask<Integer> shown = new FutureTask<>(question::show);
        new Thread(shown).start();
        AlertDialog dialog = TestApp.awaitDialog();
        // The dialog is already showing, yet show has not returned, so the worker thread is
        // blocked.
        assertFalse(shown.isDone());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's handler runs only when the main looper is idled; until then the worker stays
        // blocked.
        ShadowLooper.idleMainLooper();
        // The positive button comes back as 4; the timeout turns a hang into a failure instead of
        // a stuck test.
        assertEquals(4, (int) shown.get(10, TimeUnit.SECONDS));

        shown = new FutureTask<>(question::show);
        new Thread(shown).start();
        TestApp.answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(MessageDialog.BUTTON_NO, (int) shown.get(10, TimeUnit.SECONDS));
    }
}
