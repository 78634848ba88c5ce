package battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.battle.BattleForm;
import app.battle.Dialog;
import game.GameState;
import game.data.Unit;
import java.util.Calendar;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import ralrarex.android.util.ClockTime;

/** The island's people: a befriended enemy joining, a member's figures, the leader kept, the missions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResidentsTest {
    private static final int DOWN = 19;

    @After
    public void clock() {
        ClockTime.setTime(0);
    }

    @Test
    public void anEnemyBefriendedWithTheCaptureItemJoinsTheIsland() throws Exception {
        Unit leader = Island.newGame();
        leader.recalcStats(60);
        leader.hp = leader.getStat(0, true);
        // enough of the capture item to throw until the slime of the beach's battle group takes it
        Island.game.skills[2].setLevel((byte) 50);
        BattleForm form = Island.startBattle(2);
        // at each command window: items, the capture item, the slime
        int[] keys = {DOWN, Island.SELECT, DOWN, Island.SELECT, Island.SELECT};
        Object window = null;
        int step = keys.length;
        for (int i = 0; i < 6000 && GameState.isTaskActive(form); i++) {
            Object first = form.pendingActions.isEmpty() ? null : form.pendingActions.firstElement();
            if (first instanceof BattleCommand && ((BattleCommand) first).screen == 0 && first != window) {
                window = first;
                step = -2;
            }
            if (i % 4 == 0 && form.phase != 2 && form.phase < 11) {
                Island.tap(Island.SELECT);
            } else if (i % 4 == 0 && step < keys.length) {
                if (step >= 0) {
                    Island.tap(keys[step]);
                }
                step++;
            }
            Island.frame();
        }
        assertEquals("won, the slime gone", 1, form.result);
        for (int i = 0; i < 10 && !(Island.loop.getTopTask() instanceof Dialog); i++) {
            Island.frame();
        }
        assertEquals("スライムが島の住民になりました", Island.text());
        assertEquals(2, Island.game.village.buildings.size());
        assertEquals(2, ((Unit) Island.game.village.buildings.elementAt(1)).index);
    }

    @Test
    public void theLonghouseMakesRoomAndIrekaePutsAResidentOnTheFieldAndTakesItOff() throws Exception {
        Unit leader = Island.newGame();
        leader.recalcStats(60);
        leader.hp = leader.getStat(0, true);
        VillageState village = Island.game.village;
        assertEquals(3, VillageState.getHouseCapacity());
        // the first find (event 7's gain) completes the first stage, which puts up the longhouse
        Island.game.stages[0].pendingGain++;
        for (int i = 0; i < 200 && Island.game.equipment[3].state != 0; i++) {
            if (Island.loop.getTopTask() instanceof Dialog && i % 2 == 0) {
                Island.tap(Island.SELECT);
            }
            Island.frame();
        }
        assertEquals("長屋", Island.game.equipment[3].name);
        assertEquals("3 and the longhouse's 2", 5, VillageState.getHouseCapacity());
        // a slime befriended, as the battle's end hands it to the village
        village.extraBuildings.addElement(Island.game.units[2].copyAtLevel(1));
        for (int i = 0; i < 100 && village.buildings.size() < 2; i++) {
            if (Island.loop.getTopTask() instanceof Dialog && i % 2 == 0) {
                Island.tap(Island.SELECT);
            }
            Island.frame();
        }
        Unit slime = (Unit) village.buildings.elementAt(1);

        // a cave battle: いれかえ, the slime (on the field), 閉じる; it comes in at the round's end
        BattleForm form = Island.startBattle(0);
        irekae(form, 1);
        assertEquals(1, slime.getAction());
        assertTrue("it fights in this battle", onTheField(form, slime));
        BattleTest.press(form, 0, 0, 0);
        assertTrue("the panel is drawn with it on the field", BattleTest.iconDrawn(form));
        Island.fight(form, Island.SELECT);
        form = Island.startBattle(0);
        assertTrue("and the next", onTheField(form, slime));
        // taken off the field: in reserve
        irekae(form, 1);
        assertEquals(3, slime.getAction());
        assertFalse(onTheField(form, slime));
        assertTrue(onTheField(form, leader));
        // the leader, now the last on the field, stays there
        irekae(form, 0);
        assertTrue(leader.isFresh());
        assertTrue(onTheField(form, leader));
    }

    /** At the battle's first command window: いれかえ, the first or second member (row 0 or 1), 閉じる; then the round's end. */
    private static void irekae(BattleForm form, int row) throws Exception {
        int[] keys = {DOWN, Island.SELECT, row == 0 ? Island.SELECT : DOWN, row == 0 ? DOWN : Island.SELECT, DOWN, Island.SELECT};
        int step = 0;
        for (int i = 0; i < 2000 && step <= keys.length; i++) {
            Object first = form.pendingActions.isEmpty() ? null : form.pendingActions.firstElement();
            boolean window = first instanceof BattleCommand && ((BattleCommand) first).screen == 0;
            if (i % 4 == 0 && step < keys.length && (step > 0 || window)) {
                Island.tap(keys[step++]);
            } else if (step == keys.length && !window) {
                step++;
            }
            Island.frame();
        }
        for (int i = 0; i < 200 && form.phase != 2; i++) {
            Island.frame();
        }
    }

    private static boolean onTheField(BattleForm form, Unit member) {
        return Island.fighterOf(form, member) != null;
    }

    @Test
    public void aBefriendedEnemyGoesHomeWhileTheHousesAreFull() throws Exception {
        Island.newGame();
        VillageState village = Island.game.village;
        while (village.buildings.size() < VillageState.getHouseCapacity()) {
            village.insertWorker(Island.game.units[1].copyAtLevel(1));
        }
        // as the battle's end hands its befriended enemies to the village
        village.extraBuildings.addElement(Island.game.units[2].copyAtLevel(1));
        for (int i = 0; i < 10 && !(Island.loop.getTopTask() instanceof Dialog); i++) {
            Island.frame();
        }
        assertEquals("家が足りずスライムは帰っていきました", Island.text());
        assertEquals(3, village.buildings.size());
        assertTrue(village.extraBuildings.isEmpty());
    }

    @Test
    public void aMembersFiguresShowAndTheLeaderStaysOnTheIsland() throws Exception {
        Unit leader = Island.newGame();
        // the menu's members, the leader
        Island.tap(21);
        Island.frame();
        Island.choose(1);
        Island.choose(0);
        String[] lines = Island.text().split("\n");
        assertEquals("島長 LV2", lines[0]);
        assertEquals("HP " + leader.hp + "/" + leader.totalStat(0), lines[1]);
        assertEquals("MP " + leader.totalStat(2) + " 攻 " + leader.totalStat(4) + " 防 " + leader.totalStat(6), lines[2]);
        // away from the island, yes: refused
        Island.choose(1);
        Island.choose(0);
        assertEquals("島長は島から出せません", Island.text());
        assertSame(leader, Island.game.village.buildings.elementAt(0));
    }

    @Test
    public void theMissionsListShowsWhatIsDoneAndTodaysDailyOne() throws Exception {
        Island.clock(2027, Calendar.MARCH, 3, 12);
        Island.newGame();
        Island.game.missions[0].stats.setValue(1);
        Island.tap(21);
        Island.frame();
        Island.choose(7);
        assertEquals("ミッション", Island.text());
        assertEquals(3, Island.game.missions.length);
        // the rows' labels are the dialog's choices
        java.lang.reflect.Field choices = Dialog.class.getDeclaredField("choices");
        choices.setAccessible(true);
        String[] rows = (String[]) choices.get(Island.loop.getTopTask());
        assertEquals("✓First step", rows[0]);
        assertEquals("  Explorer", rows[1]);
        assertEquals("  Daily log 今日", rows[2]);
        // a row opens its description
        Island.choose(2);
        assertEquals("Daily log\nVisit the island on the 3rd", Island.text());
    }
}
