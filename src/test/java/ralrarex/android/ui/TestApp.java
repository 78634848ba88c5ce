package ralrarex.android.ui;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Bundle;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The application object without the game's start, so that a test drives the loop itself. */
public class TestApp extends IApplication {
    /** A resumed, focused application showing a new GameScreen. */
    public static TestApp start() {
        return Robolectric.buildActivity(TestApp.class).setup().windowFocusChanged(true).get();
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        GameScreen screen = new GameScreen(this);
        setContentView(screen);
        screen.requestFocus();
    }

    /** Waits, running the UI thread, for a dialog to be put up, and presses its button. */
    public static void answer(int button) {
        awaitDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Runs the UI thread until a dialog is showing; fails after ten seconds without one. */
    public static AlertDialog awaitDialog() {
        long end = System.currentTimeMillis() + 10000;
        AlertDialog dialog;
        while ((dialog = ShadowAlertDialog.getLatestAlertDialog()) == null || !dialog.isShowing()) {
            assertTrue("no dialog shown", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.yield();
        }
        return dialog;
    }
}
