/*
 * Checks the field screen's own timeline on the game that Island shares across tests: workers
 * claim workplace cells, walk to them and bring harvests home. Sites are struck until they stand
 * and are then worked, a goal shows its notice once, and the turn of the day at 04:00 pays income
 * and grows the seedling. Tests drive frames and keys through Island. The shop test sets the game
 * clock, and the method run after each test puts it back.
 */
package battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.battle.Dialog;
import app.battle.GameForm;
import game.data.Condition;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import ralrarex.android.util.ClockTime;

/** The island's own life on the field screen: workers and their harvest, the day's turn at 04:00, goals. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IslandLifeTest {
    /**
     * The game outlives each test, so the clock set by Island.clock would carry into the next test
     * unless it is set back to 0 here.
     */
    @After
    public void clock() {
        ClockTime.setTime(0);
    }

    /** The menu's members, the leader, 島で働く. */
    private static void setLeaderToWork() throws Exception {
        // Key 21 opens the menu; each choose waits for its own window, so three picks in a row
        // need no frames between them.
        Island.tap(21);
        Island.frame();
        Island.choose(1);
        Island.choose(0);
        Island.choose(0);
    }

    /** The grass right of the hero's house, 決定, 建設, then the card `row` of the list. */
    private static void build(int row) throws Exception {
        // Key 18 and two frames put the cursor on the grass before SELECT opens that cell's menu.
        Island.tap(18);
        Island.frame();
        Island.frame();
        Island.tap(Island.SELECT);
        Island.frame();
        Island.choose(0);
        Island.choose(row);
    }

    @Test
    public void aWorkerWalksToItsWorkplaceAndItsHarvestComesHome() throws Exception {
        Island.newGame();
        VillageState village = Island.game.village;
        // the menu's members, the leader, work on the island
        setLeaderToWork();
        // The leader put to work is the first entry of unitLists[2]; its destX and destY name the
        // cell it claimed.
        Unit worker = (Unit) Island.game.unitLists[2].elementAt(0);
        MapCell workplace = village.getMap().getTile(worker.destX, worker.destY, true);
        assertTrue("an action cell", workplace.getStage().matchesKind(8));
        // A claimed workplace holds the worker's serial as its unit's groupId.
        assertEquals(worker.serial, workplace.unit.groupId);

        // away at the hero's house, it walks back a pixel a frame
        worker.setPosition(village.hero.posX, village.hero.posY, 2);
        // The walk ends with the worker on the cell's screen point, 8 pixels lower in y.
        int[] spot = TileMap.tileToScreen(worker.destX, worker.destY).clone();
        // The loop has no frame cap; the i < 300 assert ends a walk that never arrives.
        for (int i = 0; worker.posX != spot[0] || worker.posY != spot[1] + 8; i++) {
            float x = worker.posX;
            float y = worker.posY;
            Island.frame();
            // 1.01 rather than 1 leaves room for float rounding in the worker's position.
            assertTrue("a step a frame", Math.abs(worker.posX - x) <= 1.01F && Math.abs(worker.posY - y) <= 1.01F);
            assertTrue("arrives", i < 300);
        }

        // Food and wood are summed, since the workplace may yield either; the loop stops on the
        // first frame the sum rises.
        int stock = village.getResourceCount(0) + village.getResourceCount(1);
        for (int i = 0; i < 400 && village.getResourceCount(0) + village.getResourceCount(1) == stock; i++) {
            Island.frame();
        }
        assertTrue("food or wood harvested", village.getResourceCount(0) + village.getResourceCount(1) > stock);
        boolean popup = false;
        // A drawQueue entry with 1 in its first field counts as the popup.
        for (int i = 0; i < Island.game.drawQueue.size(); i++) {
            popup |= ((int[]) Island.game.drawQueue.elementAt(i))[0] == 1;
        }
        assertTrue("shown in a popup", popup);
        assertEquals("the workplace starts anew", 0, workplace.unit.progress);
        // Claiming again can take a few frames, capped at 30.
        for (int i = 0; i < 30 && workplace.unit.groupId != worker.serial; i++) {
            Island.frame();
        }
        assertEquals("and the worker takes it again", worker.serial, workplace.unit.groupId);
    }

    @Test
    public void aWorkplacePutUpIsASiteTheWorkerBuildsAndThenWorks() throws Exception {
        Island.newGame();
        VillageState village = Island.game.village;
        // a workplace on the grass right of the hero's house, for the 50 there are
        build(3);
        assertEquals(0, village.getMoney());
        MapCell site = (MapCell) village.getMap().occupiedTiles.elementAt(0);
        assertEquals("作業場", site.getStage().name);
        // The site is outside actionTiles until it stands and inside afterwards, as the assert
        // after the build checks.
        assertFalse("not worked yet", village.getMap().actionTiles.contains(site));

        // the leader goes to work: the site first
        setLeaderToWork();
        Unit worker = (Unit) Island.game.unitLists[2].elementAt(0);
        // tiers starts at 0 and records each change of getRankTier only while the site's unit is
        // alive, so the tier it has once standing is never added.
        List<Integer> tiers = new ArrayList<>(List.of(0));
        for (int i = 0; i < 1000 && site.unit.isAlive(); i++) {
            Island.frame();
            if (site.unit.isAlive() && site.unit.getRankTier() != tiers.get(tiers.size() - 1)) {
                tiers.add(site.unit.getRankTier());
            }
        }
        assertFalse("it stands", site.unit.isAlive());
        assertEquals("after 6 strikes", 6, site.unit.shots);
        assertEquals("its frames stepped", List.of(0, 1, 2), tiers);
        assertTrue(village.getMap().actionTiles.contains(site));

        // Once built, the site's progress rises from 0 when the builder starts on it, within 100
        // frames.
        for (int i = 0; i < 100 && site.unit.progress == 0; i++) {
            Island.frame();
        }
        assertEquals("worked by the builder", worker.serial, site.unit.groupId);
        assertTrue(site.unit.progress > 0);
    }

    @Test
    public void aShopMeetsTheGoalOnceAndPaysWhenTheDayTurnsAtFour() throws Exception {
        // The clock is set before newGame, so the game starts at 12:00 of that day.
        Calendar at = Island.clock(2027, Calendar.MARCH, 2, 12);
        Island.newGame();
        VillageState village = Island.game.village;
        // The cell at 5,5 is the seedling; getDefenseValue gives its growth.
        MapCell seedling = village.getMap().tiles[5][5];
        assertTrue(seedling.getStage().isBossKind());
        // the shop, on the grass right of the hero's house, for 40 of the 50 there are
        build(4);
        // 50 - 40 leaves 10.
        assertEquals(10, village.getMoney());

        Condition goal = Island.game.conditions[0];
        for (int i = 0; i < 20 && !goal.isSet(); i++) {
            Island.frame();
        }
        assertTrue("the goal is met", goal.isSet());
        // The goal's count equals the clock's year.
        assertEquals(2027, goal.getCount());
        assertEquals(3, goal.getIndex());
        int notices = 0;
        // Each window on top is counted on even frames only while open, then answered; one notice
        // gives 1.
        for (int i = 0; i < 60; i++) {
            if (Island.loop.getTopTask() instanceof Dialog && i % 2 == 0) {
                notices += ((Dialog) Island.loop.getTopTask()).isOpen() ? 1 : 0;
                Island.tap(Island.SELECT);
            }
            Island.frame();
        }
        assertEquals("its notice shows once", 1, notices);
        assertTrue(Island.loop.getTopTask() instanceof GameForm);
        // the leader puts the shop up before the day turns
        setLeaderToWork();
        // The shop site is taken as element 0 of occupiedTiles, and the loop ends when it stands.
        MapCell shop = (MapCell) village.getMap().occupiedTiles.elementAt(0);
        for (int i = 0; i < 1000 && shop.unit.isAlive(); i++) {
            Island.frame();
        }
        assertFalse(shop.unit.isAlive());

        // 03:00 of the 3rd is still the 2nd; at 04:00 the day turns
        at.set(2027, Calendar.MARCH, 3, 3, 0, 0);
        ClockTime.setTime(at.getTimeInMillis());
        Island.frame();
        assertEquals(10, village.getMoney());
        assertFalse(Island.game.missions[2].hasProgress());
        // At 04:00 the turn pays 15 (10 + 15 = 25) and the seedling grows one step.
        at.set(Calendar.HOUR_OF_DAY, 4);
        ClockTime.setTime(at.getTimeInMillis());
        Island.frame();
        assertEquals("the shop's income and the port's", 25, village.getMoney());
        assertEquals("the seedling grew", 1, seedling.getDefenseValue());
        assertTrue("the daily mission of the 3rd", Island.game.missions[2].hasProgress());
        // A further frame at the same time pays nothing, so the turn runs once a day.
        Island.frame();
        assertEquals("once a day", 25, village.getMoney());

        // two days later: two days' income and growth
        at.add(Calendar.DAY_OF_MONTH, 2);
        ClockTime.setTime(at.getTimeInMillis());
        Island.frame();
        assertEquals(55, village.getMoney());
        assertEquals("fully grown", 3, seedling.getDefenseValue());
    }
}
