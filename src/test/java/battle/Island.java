package battle;

import ralrarex.android.ui.TestApp;
import app.battle.BattleForm;
import app.battle.BootForm;
import app.battle.Dialog;
import app.battle.FrameTimer;
import app.battle.GameForm;
import app.battle.TitleForm;
import game.GameState;
import game.data.Unit;
import java.util.Calendar;
import org.robolectric.shadows.ShadowLooper;
import ralrarex.android.ui.GameScreen;
import ralrarex.android.util.ClockTime;

/**
 * Test support: the game booted once per test JVM on the test thread (BootForm to the title), a
 * new game started as TitleForm starts it, and the loop driven frame by frame with taps of keys.
 */
final class Island {

    static final int SELECT = 20;
    static final int SOFT2 = 22;

    static FrameTimer loop;
    static GameState game;

    private Island() {
    }

    /** A new game on the field screen, its opening dialogs answered; returns the leader. */
    static Unit newGame() throws Exception {
        if (loop == null) {
            TestApp.start();
            loop = FrameTimer.acquireLock();
            loop.setTargetFps(999);
            game = GameState.getInstance();
            game.nextScene = new TitleForm();
            loop.addTask(new BootForm());
            for (int i = 0; i < 2000 && !(loop.getTopTask() instanceof TitleForm && loop.getTopTask().isRunning()); i++) {
                frame();
            }
        }
        game.startNewGame(0, game.units[0].copyAtLevel(1), "T", false, false);
        loop.removeTask(game.sceneSprite);
        for (int i = 0; i < 400 && !(i > 5 && loop.getTopTask() instanceof GameForm); i++) {
            if (loop.getTopTask() instanceof Dialog && i % 2 == 0) {
                tap(SELECT);
            }
            frame();
        }
        return (Unit) game.village.buildings.elementAt(0);
    }

    /** One frame of the loop: its task step, then the frame's input, pacing and drawing. */
    static void frame() throws Exception {
        int count = loop.frameCounter;
        for (int i = 0; i < 20 && count == loop.frameCounter; i++) {
            loop.runFrame();
            ShadowLooper.idleMainLooper();
        }
    }

    /** Waits for the menu window, moves its cursor down `downs` rows and answers. */
    static void choose(int downs) throws Exception {
        for (int i = 0; i < 20 && !(loop.getTopTask() instanceof Dialog && ((Dialog) loop.getTopTask()).isOpen()); i++) {
            frame();
        }
        for (int i = 0; i < downs; i++) {
            tap(19);
            frame();
            frame();
        }
        tap(SELECT);
        frame();
        frame();
    }

    /** The text of the open window on top, its pages joined by tabs. */
    static String text() throws Exception {
        java.lang.reflect.Field pages = Dialog.class.getDeclaredField("pages");
        pages.setAccessible(true);
        return String.join("\t", (String[]) pages.get(loop.getTopTask()));
    }

    /** Sets the game's clock to the hour given, of the device's time zone, and returns that time. */
    static Calendar clock(int year, int month, int day, int hour) {
        Calendar at = Calendar.getInstance();
        at.clear();
        at.set(year, month, day, hour, 0, 0);
        ClockTime.setTime(at.getTimeInMillis());
        return at;
    }

    /** The key counts as pressed in the next frame. */
    static void tap(int key) {
        GameScreen.getInstance().tapKey(1 << key);
    }

    /** A battle against battle group `group` of encounter 0, queued as BattleUnit's opcode 19 queues it. */
    static BattleForm startBattle(int group) throws Exception {
        game.battleForm = new BattleForm();
        game.battleForm.setEncounter(game.encounters[0], game.triggers[group], -1);
        loop.addTask(game.battleForm);
        frame();
        return game.battleForm;
    }

    /** The fighter of `member` on the battle's field, or null. */
    static Fighter fighterOf(BattleForm form, Unit member) {
        for (int i = 0; i < form.sides[0].size(); i++) {
            if (((Fighter) form.sides[0].elementAt(i)).unit == member) {
                return (Fighter) form.sides[0].elementAt(i);
            }
        }
        return null;
    }

    /** Frames until the battle has gone, SELECT tapped every other frame, `first` once at the first command menu. */
    static BattleForm fight(BattleForm form, int first) throws Exception {
        for (int i = 0; i < 3000 && GameState.isTaskActive(form); i++) {
            if (i % 2 == 0) {
                tap(first != SELECT && form.phase == 2 && !(loop.getTopTask() instanceof Dialog) ? first : SELECT);
            }
            frame();
        }
        return form;
    }
}
