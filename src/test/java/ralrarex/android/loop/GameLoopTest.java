/*
 * A bare GameLoop with one logging Probe task is stepped by hand through runFrame, and the hooks
 * each call reaches are read back from the probe's log. The first test traces a task from entry to
 * removal. The second sends the exit question's answer from the test thread while runFrame blocks
 * on a worker thread, and checks that only yes ends the task.
 */
package ralrarex.android.loop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.ui.RenderCanvas;
import ralrarex.android.ui.TestApp;

/** The order in which runFrame drives a task, and the exit question. */
@RunWith(RobolectricTestRunner.class)
public class GameLoopTest {
    /** A task that notes the hooks the loop calls. */
    static class Probe extends BaseTask {
        /**
         * Hooks append to it in call order, so a test compares the whole trace as one string.
         */
        final StringBuilder log = new StringBuilder();

        Probe() {
            super(7);
        }

        public boolean canExecute() {
            log.append("enter ");
            return true;
        }

        public boolean perform() {
            log.append("update ");
            return true;
        }

        public void execute(RenderCanvas canvas) {
            log.append("draw ");
        }

        public boolean isCancelable() {
            log.append("exit ");
            return true;
        }

        /**
         * Not logged, so it never appears in a trace.
         */
        public boolean isRetryable() {
            return true;
        }

        public int getSettingValue(int key, int sub) {
            return 0;
        }

        public void setSettingValue(int key, int value) {
        }
    }

    private GameLoop loop;
    private Probe task;

    @Before
    public void setUp() {
        TestApp.start();
        // An empty anonymous subclass: the loop's own frame logic, with nothing overridden.
        loop = new GameLoop() {
        };
        task = new Probe();
        loop.addTask(task);
    }

    @Test
    public void hooksRunOneStepPerCallInOrder() throws Exception {
        // The first call only enters the task and returns false.
        assertFalse(loop.runFrame());
        assertEquals("enter ", task.log.toString());
        assertFalse(loop.runFrame());
        assertTrue(loop.runFrame());
        assertFalse(loop.runFrame());
        assertTrue(loop.runFrame());
        // Over five calls the task is entered once and updated twice, with true returned on the
        // third and fifth calls. draw never appears, so execute is not reached in these frames.
        assertEquals("enter update update ", task.log.toString());
        // After finish, the next frame calls isCancelable, logged as exit, and the task count
        // drops to 0.
        task.finish();
        assertFalse(loop.runFrame());
        assertEquals("enter update update exit ", task.log.toString());
        assertEquals(0, loop.getTaskCount());
    }

    @Test
    public void requestExitAsksAndEndsTheTasksOnYesOnly() throws Exception {
        loop.runFrame();
        loop.requestExit();
        frameAnswered(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("enter update ", task.log.toString());
        // On no, the frame still updates the task and checkStatus reads 1; the task stays.
        assertEquals(1, loop.checkStatus());

        loop.requestExit();
        frameAnswered(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, loop.checkStatus());
        loop.runFrame();
        // On yes, checkStatus reads 0 and the next frame exits the task.
        assertEquals("enter update exit ", task.log.toString());
        assertEquals(0, loop.getTaskCount());
    }

    // runFrame on a worker thread, since the question blocks it until the UI thread answers
    private void frameAnswered(int button) throws Exception {
        FutureTask<Boolean> frame = new FutureTask<>(loop::runFrame);
        new Thread(frame).start();
        TestApp.answer(button);
        // The 10 s timeout turns a question that is never answered into a failed test rather than
        // a hung one.
        frame.get(10, TimeUnit.SECONDS);
    }
}
