package app.battle;

import android.app.AlertDialog;
import android.content.DialogInterface;

import net.kairosoft.android.mujin.GameStart;
import org.robolectric.shadows.ShadowAlertDialog;
import ralrarex.android.ui.GameScreen;

/**
 * Test support: keys pressed as a player presses them while Main's own loop runs, and a new game
 * begun from the title up to the island screen.
 */
public final class Island {
    public static final int UP = 17;
    public static final int DOWN = 19;
    public static final int SELECT = 20;
    public static final int MENU = 21;

    private Island() {
    }

    /** Starts the app as a new process would and begins a new game in slot 1, up to the island. */
    public static GameStart begin() throws Exception {
        GameStart game = GameStart.start(TitleForm.class);
        key(game, SELECT);
        key(game, SELECT);
        // rows: name, leader, tutorial, start
        for (int i = 0; i < 3; i++) {
            key(game, DOWN);
        }
        key(game, SELECT);
        // the greeting's pages
        FrameTimer loop = FrameTimer.acquireLock();
        while (!(loop.getTopTask() instanceof GameForm)) {
            key(game, SELECT);
        }
        return game;
    }

    /** Presses the key once the top task runs, and lets the loop run six frames or up to a system dialog. */
    public static void key(GameStart game, int key) throws Exception {
        FrameTimer loop = FrameTimer.acquireLock();
        game.runUntil(() -> loop.getTopTask().isRunning());
        int frame = loop.frameCounter;
        GameScreen.getInstance().tapKey(1 << key);
        game.runUntil(() -> loop.frameCounter > frame + 6 || dialogShown());
    }

    /** Opens the island's menu and takes the given row in it and in each menu that follows. */
    public static void menu(GameStart game, int... rows) throws Exception {
        key(game, MENU);
        for (int row : rows) {
            for (int i = 0; i < row; i++) {
                key(game, DOWN);
            }
            key(game, SELECT);
        }
    }

    /** Waits for the system dialog and answers it; returns its message. */
    public static String answer(GameStart game, boolean yes) throws Exception {
        game.runUntil(Island::dialogShown);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getMessage());
        dialog.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        return message;
    }

    private static boolean dialogShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing();
    }
}
