package app.battle;

import ralrarex.android.ui.TestApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import app.effects.GameHud;
import game.GameState;
import game.data.Dialogue;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import ralrarex.android.touch.HudItem;
import ralrarex.android.ui.GameScreen;

/**
 * The dialog task over the title screen: answered by keys and by taps, read by the title, timed,
 * paged and taken from the dialogue table. The loop is driven frame by frame on the test thread.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialogTest {

    private static final int UP = 17;
    private static final int DOWN = 19;
    private static final int SELECT = 20;
    private static final String YES_NO = "\u306f\u3044\t\u3044\u3044\u3048";

    /** The loop, booted once for the class (the game keeps it in a static). */
    private static FrameTimer loop;

    @Before
    public void showTitle() throws Exception {
        if (loop == null) {
            TestApp.start();
            loop = FrameTimer.acquireLock();
            GameState.getInstance().nextScene = new TitleForm();
            loop.addTask(new BootForm());
        } else {
            loop.removeTask(new TitleForm());
        }
        until(() -> loop.getTopTask() instanceof TitleForm && loop.getTopTask().isRunning());
        GameState.getInstance().record.ints[6] = -1;
    }

    @Test
    public void yesNoAnsweredByKeyIsReadByTheTitle() throws Exception {
        Dialog question = overwriteQuestion();
        key(DOWN);
        key(SELECT);
        assertTrue(question.isClosed());
        assertEquals(1, question.selectedIndex);
        assertSame(TitleForm.class, loop.getTopTask().getClass());
        // "no": the title still lists the two save slots and "back"
        assertEquals(3, items(3).size());
    }

    @Test
    public void yesNoAnsweredByTapOnItsChoiceIsReadByTheTitle() throws Exception {
        Dialog question = overwriteQuestion();
        key(DOWN);
        assertEquals(2, items(3).size());
        tap(items(3).get(0));
        assertTrue(question.isClosed());
        assertEquals(0, question.selectedIndex);
        // "yes": the title goes on to the new island's rows (name, leader, tutorial, start, back)
        assertEquals(5, items(3).size());
    }

    @Test
    public void timedNoticeClosesByItself() throws Exception {
        Dialog notice = Dialog.create(120, 120);
        loop.addTask(notice);
        until(() -> notice.isRunning());
        frames(20);
        assertTrue(notice.isOpen());
        until(() -> notice.isClosed());
        assertTrue(notice.isExpired());
        assertEquals(-1, notice.selectedIndex);
        until(() -> loop.getTopTask() instanceof TitleForm);
    }

    @Test
    public void pagesComeBeforeTheChoices() throws Exception {
        Dialog paged = open(Dialog.createDialog("1\t2", YES_NO));
        // the first page shows no choice and takes no cursor key; a tap anywhere turns it
        assertTrue(items(3).isEmpty());
        key(DOWN);
        tap(items(4).get(0));
        assertTrue(paged.isOpen());
        assertEquals(2, items(3).size());
        key(SELECT);
        assertTrue(paged.isClosed());
        assertEquals(0, paged.selectedIndex);
    }

    @Test
    public void codeTakesItsTextFromTheDialogueTable() throws Exception {
        GameState game = GameState.getInstance();
        Dialogue[] table = game.dialogues;
        try {
            game.dialogues = new Dialogue[] {Dialogue.parse("0,0,a,-"), Dialogue.parse("1,1,a\tb,-")};
            Dialog notice = open(new Dialog(0));
            assertTrue(items(3).isEmpty());
            key(SELECT);
            assertTrue(notice.isClosed());

            // a row of kind 1 asks yes or no; its two lines push the choices down
            Dialog question = open(new Dialog(1));
            assertEquals(2, items(3).size());
            Dialog oneLine = open(Dialog.createDialog("a", YES_NO));
            int below = items(3).get(0).y;
            // the press that answers the upper question does not answer the one below it
            key(SELECT);
            until(() -> loop.getTopTask() == question);
            frames(6);
            assertTrue(items(3).get(0).y > below);
            key(DOWN);
            key(UP);
            key(DOWN);
            key(SELECT);
            assertTrue(oneLine.isClosed() && question.isClosed());
            assertEquals(1, question.selectedIndex);
        } finally {
            game.dialogues = table;
        }
    }

    /** The title's question before a used save slot is overwritten. */
    private static Dialog overwriteQuestion() throws Exception {
        GameState.getInstance().record.ints[6] = 0;
        key(SELECT);
        key(SELECT);
        until(() -> loop.getTopTask() instanceof Dialog && loop.getTopTask().isRunning());
        frames(6);
        return (Dialog)loop.getTopTask();
    }

    /** Puts the dialog on top, as the game's callers do, and lets it draw. */
    private static Dialog open(Dialog dialog) throws Exception {
        loop.addTask(dialog);
        until(() -> dialog.isRunning());
        frames(6);
        return dialog;
    }

    /** The touch items of the kind that the top task registered in its last frame. */
    private static Vector<HudItem> items(int kind) {
        GameHud hud = GameHud.getInstance();
        Vector<HudItem> found = new Vector<>();
        for (int i = 0; i < hud.getItemCount(); i++) {
            if (hud.getItem(i).kind == kind) {
                found.add(hud.getItem(i));
            }
        }
        return found;
    }

    /** A tap on the middle of the item, in screen pixels, as Main hands touches to the scene. */
    private static void tap(HudItem item) throws Exception {
        GameHud hud = GameHud.getInstance();
        int x = hud.getX() + (item.x + item.w / 2) * hud.getScale() / 100;
        int y = hud.getY() + (item.y + item.h / 2) * hud.getScale() / 100;
        GameScreen.getInstance().getSceneController().queueTouch(MotionEvent.ACTION_DOWN, x, y);
        frames(3);
        GameScreen.getInstance().getSceneController().queueTouch(MotionEvent.ACTION_UP, x, y);
        frames(6);
    }

    private static void key(int key) throws Exception {
        GameScreen.getInstance().tapKey(1 << key);
        frames(6);
    }

    private static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            loop.runFrame();
        }
    }

    private static void until(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            loop.runFrame();
        }
        assertTrue(condition.getAsBoolean());
    }
}
