package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import battle.MapCell;
import battle.TileMap;
import game.GameState;
import java.util.Calendar;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import net.kairosoft.android.mujin.Main;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import ralrarex.android.ui.GameScreen;
import ralrarex.android.util.ClockTime;

/**
 * The title's new game and continue, and the island screen they lead to, through Main with the
 * frames run on the test thread.
 */
@RunWith(RobolectricTestRunner.class)
public class GameFormTest {
    /** Main without its loop thread: the test runs the frames. */
    public static class Loopless extends Main {
        @Override
        public void run() {
        }
    }

    private static final int RIGHT = 18;
    private static final int DOWN = 19;
    private static final int SELECT = 20;
    private static final int MENU = 21;

    private FrameTimer loop;
    private GameState state;

    @Before
    public void showTitle() throws Exception {
        Robolectric.buildActivity(Loopless.class).setup().windowFocusChanged(true);
        loop = FrameTimer.acquireLock();
        state = GameState.getInstance();
        until(() -> loop.getTopTask() instanceof TitleForm && loop.getTopTask().isRunning());
    }

    @After
    public void clock() {
        ClockTime.setTime(0);
    }

    @Test
    public void newIslandBuiltOnSavedAndContinuedOnAnotherDay() throws Exception {
        // noon, so that one 04:00 turn lies between now and 05:00 of the next day
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        ClockTime.setTime(noon.getTimeInMillis());
        newGame("Mina");
        // the cell right of the hero is grass; it takes the tree for 20 and the field for 100
        int trees = count(1);
        int fields = count(3);
        key(RIGHT);
        key(SELECT);
        key(SELECT);
        key(DOWN);
        key(SELECT);
        // the field costs more than the 50 there are: a notice, nothing taken or placed
        assertTrue(loop.getTopTask() instanceof Dialog);
        assertEquals(fields, count(3));
        assertEquals(50, state.village.getMoney());
        key(SELECT);
        key(SELECT);
        key(SELECT);
        key(SELECT);
        assertEquals(50 - 20, state.village.getMoney());
        assertEquals(trees + 1, count(1));

        // the island's clock runs on to 05:00 of the next day: the day's turn, the port's income of 5
        Calendar next = Calendar.getInstance(state.currentTimeZone());
        next.setTimeInMillis(ClockTime.now());
        next.add(Calendar.DAY_OF_MONTH, 1);
        next.set(Calendar.HOUR_OF_DAY, 5);
        ClockTime.setTime(next.getTimeInMillis());
        frames(2);
        assertEquals(next.get(Calendar.DAY_OF_MONTH), state.dayOfMonth());
        assertEquals(5, state.staging.ints[3] / 3600);

        // the menu's sixth row saves to the slot in play: its summary and the carry-over snapshot
        key(MENU);
        for (int i = 0; i < 5; i++) {
            key(DOWN);
        }
        key(SELECT);
        int saved = state.record.ints[6];
        assertEquals(5, GameState.decodeDate(saved)[2] / 100);
        assertEquals("Mina", state.record.strings[2]);
        assertEquals("35", state.record.strings[4]);
        assertTrue(state.record.blobs[6].length > 0);

        // a restart: the live island changes, the title comes back and the system record is read again
        state.village.addMoney(0, 1000);
        loop.removeTask(new TitleForm());
        state.record = null;
        assertTrue(state.hasSaveData());
        until(() -> loop.getTopTask() instanceof TitleForm && loop.getTopTask().isRunning());
        // continue, then the second row: save slot 1
        key(DOWN);
        key(SELECT);
        key(DOWN);
        key(SELECT);
        until(() -> loop.getTopTask() instanceof GameForm);
        frames(2);
        assertEquals("Mina", state.village.villageName);
        assertEquals(35, state.village.getMoney());
        assertEquals(trees + 1, count(1));
        assertEquals(saved, state.record.ints[6]);
        assertEquals(next.get(Calendar.DAY_OF_MONTH), state.dayOfMonth());
    }

    /** Begins a new game in slot 1 from the title, with the island named through the system dialog. */
    private void newGame(String name) throws Exception {
        key(SELECT);
        key(SELECT);
        // the name row asks through a system dialog, which holds the loop's frame until it is answered
        FutureTask<Void> frame = new FutureTask<>(() -> {
            for (int i = 0; i < 6; i++) {
                loop.runFrame();
            }
            return null;
        });
        GameScreen.getInstance().tapKey(1 << SELECT);
        new Thread(frame).start();
        AlertDialog dialog;
        while ((dialog = ShadowAlertDialog.getLatestAlertDialog()) == null || !dialog.isShowing()) {
            ShadowLooper.idleMainLooper();
            Thread.yield();
        }
        ((EditText) Shadows.shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        while (!frame.isDone()) {
            ShadowLooper.idleMainLooper();
            Thread.yield();
        }
        frame.get();
        // rows: name, leader, tutorial, start
        for (int i = 0; i < 3; i++) {
            key(DOWN);
        }
        key(SELECT);
        until(() -> loop.getTopTask() instanceof GameForm || loop.getTopTask() instanceof Dialog);
        // the greeting from the notice table, two pages
        for (int i = 0; i < 10 && !(loop.getTopTask() instanceof GameForm); i++) {
            key(SELECT);
        }
        assertEquals(name, state.village.villageName);
        assertEquals(50, state.village.getMoney());
    }

    /** Cells of the home island that show card index. */
    private int count(int index) {
        TileMap map = state.village.getMap();
        int n = 0;
        for (int row = 0; row < map.getHeight(); row++) {
            for (int col = 0; col < map.getWidth(); col++) {
                MapCell cell = map.getTileAt(col, row);
                if (cell != null && cell.getStageIndex() == index) {
                    n++;
                }
            }
        }
        return n;
    }

    private void key(int key) throws Exception {
        GameScreen.getInstance().tapKey(1 << key);
        frames(6);
    }

    private void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            loop.runFrame();
            ShadowLooper.idleMainLooper();
        }
    }

    private void until(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            frames(1);
        }
        assertTrue(condition.getAsBoolean());
    }
}
