/*
 * Each test first boots the game through BootForm until the title screen is on top, then works on
 * the shared GameState singleton while FrameTimer runs the frames. The helpers drive the game
 * through dialogs: newGame starts and saves a game and closes the opening greeting, nextDialog
 * runs frames until a dialog is open, text reads the dialog's first page, and close dismisses it.
 * The tests cover saving and loading, event scripts, stage rewards, the clock and the 04:00 day
 * change, daily missions, the save summaries, the save strings, skill learning and faded drawing.
 */
package game;

import ralrarex.android.ui.TestApp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import game.data.City;
import game.data.Mission;
import game.data.Unit;
import android.graphics.Bitmap;
import java.lang.reflect.Field;
import java.util.Calendar;

import app.battle.BootForm;
import app.battle.Dialog;
import app.battle.FrameTimer;
import app.battle.TitleForm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.io.RecordStorage;
import ralrarex.android.ui.RenderCanvas;
import ralrarex.android.ui.GameScreen;
import ralrarex.android.util.ClockTime;

/** The game state's jobs on the data set the build packs, after the boot screen has loaded it. */
@RunWith(RobolectricTestRunner.class)
public class GameStateTest {

    /**
     * Fetched again for each test after the boot, so every test works on the instance that this
     * boot loaded.
     */
    private GameState state;

    @Before
    public void boot() throws Exception {
        TestApp.start();
        FrameTimer loop = FrameTimer.acquireLock();
        state = GameState.getInstance();
        // The loop below stops as soon as a TitleForm is on top; if it is still missing after 3000
        // frames, the assertion that follows fails.
        state.nextScene = new TitleForm();
        loop.addTask(new BootForm());
        for (int i = 0; i < 3000 && !(loop.getTopTask() instanceof TitleForm); i++) {
            loop.runFrame();
        }
        assertTrue(loop.getTopTask() instanceof TitleForm);
    }

    /** What the title's start row does, then the field screen on top. */
    private void newGame(int slot) throws Exception {
        // This is the same call the title's start row makes, with a level 1 copy of unit model 0
        // as the leader.
        state.startNewGame(slot, state.units[0].copyAtLevel(1), "テスト島", false, false);
        GameState.sync();
        // This is a plain save, not a suspend save: in slotSummariesAreKeptPerSlot it fills only
        // the slot's summary, at record ints 7 for slot 1, and leaves ints 9 at -1.
        state.saveSlot(false);
        // With the scene sprite gone from the loop, the next top task is the dialog opened by
        // event script 0, which close then dismisses.
        FrameTimer.acquireLock().removeTask(state.sceneSprite);
        // event script 0 greets a new game
        close(nextDialog());
    }

    private static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            FrameTimer.acquireLock().runFrame();
        }
    }

    /** Runs frames until the top task is a dialog that has started, and returns it. */
    private static Dialog nextDialog() throws Exception {
        FrameTimer loop = FrameTimer.acquireLock();
        // Waits at most 50 frames, then lets the dialog run four more frames before its text is
        // read.
        for (int i = 0; i < 50 && !isOpenDialog(loop.getTopTask()); i++) {
            loop.runFrame();
        }
        assertTrue(isOpenDialog(loop.getTopTask()));
        frames(4);
        return (Dialog) loop.getTopTask();
    }

    private static boolean isOpenDialog(Object task) {
        return task instanceof Dialog && ((Dialog) task).isOpen();
    }

    /** The dialog's first page. */
    private static String text(Dialog dialog) throws Exception {
        // pages is private, so it is read by reflection. Only page 0 is returned.
        Field pages = Dialog.class.getDeclaredField("pages");
        pages.setAccessible(true);
        return ((String[]) pages.get(dialog))[0];
    }

    /** Closes the dialog with SELECT; the press is then forgotten, so that the field doesn't take it too. */
    private static void close(Dialog dialog) throws Exception {
        // The key is tapped again on each frame, up to 10 times, until the dialog reports that it
        // is closed.
        for (int i = 0; i < 10 && !dialog.isClosed(); i++) {
            GameScreen.getInstance().tapKey(1 << 20);
            FrameTimer.acquireLock().runFrame();
        }
        GameScreen.getInstance().clearInput();
    }

    @Test
    public void newGameSavedToASlotLoadsBackEqual() throws Exception {
        newGame(1);
        // These bytes are kept before the reload. After loadSlot and a second save they must match
        // byte for byte, so any value that load drops or save writes differently fails the test.
        byte[] saved = RecordStorage.read(0, 2);
        long money = state.village.getMoney();

        state.loadSlot(1, false);
        assertEquals("テスト島", state.village.villageName);
        assertEquals(money, state.village.getMoney());
        state.saveSlot(false);
        assertArrayEquals(saved, RecordStorage.read(0, 2));
    }

    @Test
    public void eventConditionTurnsIntoTheDialogItQueues() throws Exception {
        // This skips newGame, so nothing is saved and the greeting from script 0 is still waiting
        // to open.
        state.startNewGame(0, state.units[0].copyAtLevel(1), "テスト島", false, false);
        FrameTimer.acquireLock().removeTask(state.sceneSprite);
        // script 0: when at least 0 members are out ([8, 0, 1]), message 0 ([2, 0])
        assertFalse(state.scripts[0].hasRun());
        Dialog dialog = nextDialog();
        // The message is formatted with no argument, and only the text before its first tab is
        // expected on the page.
        assertEquals(state.formatMessage(state.items2[0].text, null).split("\t")[0], text(dialog));
        assertTrue(state.scripts[0].hasRun());
        close(dialog);
        assertTrue(dialog.isClosed());
        assertEquals(0, state.village.commandQueue.size());
    }

    @Test
    public void stageCompletesOnceWithItsRewards() throws Exception {
        newGame(0);
        City beach = state.cities[0];
        int level = beach.level;
        // stage 0 needs 1 point; its step grants city 0 a level ([1, 0, 1])
        state.stages[0].pendingGain = 1;
        Dialog dialog = nextDialog();
        assertTrue(text(dialog).startsWith(state.stages[0].label));
        assertEquals(level, beach.level);
        close(dialog);
        frames(10);
        assertEquals(level + 1, beach.level);
        assertEquals(0, state.stages[0].pendingGain);
        // the beach, open from the start, shows its notice with the level
        Object top = FrameTimer.acquireLock().getTopTask();
        assertTrue(isOpenDialog(top));
        assertEquals(beach.name + "\n" + beach.description, text((Dialog) top));
    }

    @Test
    public void clockAndDayAdvanceAcrossTheFourOClockReset() throws Exception {
        newGame(0);
        // The calendar is cleared so that its milliseconds and any unset fields are zero, which
        // keeps the times below exact.
        Calendar at = Calendar.getInstance(state.currentTimeZone());
        at.clear();
        at.set(2027, Calendar.JANUARY, 1, 3, 59, 0);
        try {
            ClockTime.setTime(at.getTimeInMillis());
            frames(2);
            // staging.ints[3] holds seconds into the day: 3:59 gives 14340 seconds, which is 239
            // minutes.
            assertEquals(3 * 60 + 59, state.staging.ints[3] / 60);
            assertEquals(3, GameState.currentTimeSlot());
            // before 04:00 the date is still the last day of the year before
            assertEquals(31, state.dayOfMonth());
            // The year and month in staging.ints also follow the 04:00 reset, so they still show
            // the previous December.
            assertEquals(2026, state.staging.ints[1]);
            assertEquals(12, state.staging.ints[2]);
            // There is one minute left until 04:00, with a tolerance of one second.
            assertEquals(60, GameState.secondsUntilNextReset(GameState.currentUnixSeconds()), 1);

            at.set(Calendar.HOUR_OF_DAY, 4);
            at.set(Calendar.MINUTE, 0);
            ClockTime.setTime(at.getTimeInMillis());
            frames(2);
            assertEquals(4 * 60, state.staging.ints[3] / 60);
            assertEquals(1, state.dayOfMonth());
            // Exactly at the reset, a full day is left until the next one.
            assertEquals(24 * 3600, GameState.secondsUntilNextReset(GameState.currentUnixSeconds()), 1);
            assertEquals(2027, state.staging.ints[1]);
            assertEquals(1, state.staging.ints[2]);
        } finally {
            // Done in finally, so a failed assertion still puts the clock value back to 0 for
            // later tests.
            ClockTime.setTime(0);
        }
    }

    @Test
    public void aDailyMissionFromInstallTxtIsUpOnItsDay() throws Exception {
        // install.txt row 2 is daily (flag 1): up on the 3rd, counted from the 04:00 reset
        Mission daily = state.missions[2];
        Calendar at = Calendar.getInstance(state.currentTimeZone());
        at.clear();
        at.set(2026, Calendar.MARCH, 3, 12, 0, 0);
        try {
            ClockTime.setTime(at.getTimeInMillis());
            // No game is started here, so the missions are used as loaded at boot.
            assertTrue(daily.isNextUp());
            assertFalse("not a daily one", state.missions[1].isNextUp());
            at.set(Calendar.DAY_OF_MONTH, 4);
            at.set(Calendar.HOUR_OF_DAY, 3);
            ClockTime.setTime(at.getTimeInMillis());
            assertTrue("still the 3rd before 04:00", daily.isNextUp());
            at.set(Calendar.HOUR_OF_DAY, 4);
            ClockTime.setTime(at.getTimeInMillis());
            // From 04:00 on the 4th the day counts as the 4th, so the daily mission is no longer
            // up.
            assertFalse(daily.isNextUp());
        } finally {
            ClockTime.setTime(0);
        }
    }

    @Test
    public void slotSummariesAreKeptPerSlot() throws Exception {
        // a fresh system record lists no save in slots 1, 2 and suspend slots 1, 2
        for (int i = 6; i <= 9; i++) {
            // A value of -1 in these summary ints means the slot holds no save.
            assertEquals(-1, state.record.ints[i]);
        }
        newGame(1);
        int[] date = GameState.decodeDate(state.record.ints[7]);
        assertEquals(state.staging.ints[1], date[0]);
        assertEquals(state.staging.ints[2], date[1]);
        int seconds = state.staging.ints[3];
        // The time is stored as hhmm, with the minutes cut down to tens. For example, 45420
        // seconds (12:37) gives 12 * 100 + 75 % 6 * 10 = 1230.
        assertEquals(seconds / 3600 * 100 + seconds / 600 % 6 * 10, date[2]);
        assertEquals("テスト島", state.record.strings[3]);
        assertEquals(String.valueOf(state.village.getMoney()), state.record.strings[5]);
        assertEquals(-1, state.record.ints[6]);
        assertEquals(-1, state.record.ints[9]);

        // A suspend save copies the slot's date into ints 9 and the island's name into strings 7.
        state.saveSlot(true);
        assertEquals(state.record.ints[7], state.record.ints[9]);
        assertEquals("テスト島", state.record.strings[7]);
        // the summaries live in the system record, which is saved with them
        state.record = null;
        assertTrue(state.hasSaveData());
        assertEquals("テスト島", state.record.strings[3]);
        assertEquals(-1, state.record.ints[8]);
        // the templates reach the highest indices the code uses: system ints 28, longs 2,
        // strings 12, blobs 14; slot ints 13 (shop counters), blobs 22
        assertArrayEquals(new int[]{29, 3, 13, 15}, new int[]{state.record.ints.length,
                state.record.longs.length, state.record.strings.length, state.record.blobs.length});
        assertArrayEquals(new int[]{14, 23}, new int[]{state.staging.ints.length, state.staging.blobs.length});
    }

    @Test
    public void saveStringsComeBackAndRefuseChanges() throws Exception {
        byte[] data = state.record.toBytes();
        String text = GameState.encodeSaveData(data);
        // An unchanged string decodes back to the same bytes.
        assertArrayEquals(data, GameState.decodeSaveData(text));
        char[] changed = text.toCharArray();
        // Only character 20 is swapped between 'A' and another letter; that one change must make
        // decoding return null.
        changed[20] = changed[20] == 'A' ? 'B' : 'A';
        assertNull(GameState.decodeSaveData(new String(changed)));
    }

    @Test
    public void unitsLearnTheSkillsOfTheirRankAndLevel() {
        // the slime is model 2; its table for rank 2: skill 0 from level 1, skill 1 from level 3
        Unit slime = state.units[2];
        // The first argument is the level and the second the rank: at level 2 of rank 2, skill 1
        // is not learned yet.
        assertFalse(slime.spawnAtLevel(2, 2).hasSkillRecord(state.skillData[1]));
        Unit strong = slime.spawnAtLevel(3, 2);
        assertTrue(strong.hasSkillRecord(state.skillData[0]));
        assertTrue(strong.hasSkillRecord(state.skillData[1]));
        // Rank 0 uses a different table, so even at level 4 skill 1 is not there.
        assertFalse(slime.spawnAtLevel(4, 0).hasSkillRecord(state.skillData[1]));
    }

    @Test
    public void aFadedDrawBlendsOnlyItself() {
        int id = 0;
        // Skips the leading structures whose entityType is 5 and uses the first one that is not.
        while (state.structures[id].entityType == 5) {
            id++;
        }
        RenderCanvas canvas = new RenderCanvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        // The queued operations are cleared first, so that only this one draw is replayed onto the
        // canvas.
        state.resetLayers();
        // 1000 + 128: drawn half faded
        state.drawUnitTypeExtra(id, 0, 32, 32, 0, 0, 0, 1128);
        state.drawQueuedOps(canvas);
        // After the faded draw, the blend mode is back to 0, so the fade does not carry over to
        // later draws.
        assertEquals(0, canvas.getBlendMode());
    }
}
