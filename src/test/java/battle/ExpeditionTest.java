/*
 * Drives whole expeditions through the game that Island boots once per JVM. Each test starts a new
 * game, opens the field menu and picks a place, then runs frames that answer windows with SELECT
 * until the party is home. It then checks the village's march, its resources, the places' levels
 * and the battle result. setOut gives the cave's encounter a single battle group, so each test
 * knows which fight it will get. Each loop stops on a state change and is capped at 3000 frames.
 */
package battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import app.battle.BattleForm;
import app.battle.Dialog;
import app.battle.GameForm;
import game.data.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import ralrarex.android.ui.RenderCanvas;

/**
 * Expeditions set out from the field screen's menu (探索, then the cave) and walk the cave's strip:
 * a find, a battle that opcode 19 starts, and a page that grows the cave.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExpeditionTest {
    /** Sets out for the cave (the second place, after the beach), whose battle is against battle group `group`. */
    private static VillageState setOut(int group) throws Exception {
        // The cave is encounters[1]; with `group` as its one entry, the battle met there has no
        // other group to come from.
        Island.game.encounters[1].positions = new int[][]{{group, 100}};
        // Key 21 opens the field menu, and choose(2) picks the row that lists the places, the
        // beach first; choose(1) then steps past the beach to the cave.
        Island.tap(21);
        Island.frame();
        Island.choose(2);
        Island.choose(1);
        assertNotNull("the march is on the strip", Island.game.village.march);
        return Island.game.village;
    }

    @Test
    public void aWonExpeditionBringsItsFindsLootAndGrowthHome() throws Exception {
        Unit leader = Island.newGame();
        // Level 60 stats and hp set to stat 0's value give the leader the strength for the win
        // that the asserts below expect.
        leader.recalcStats(60);
        leader.hp = leader.getStat(0, true);
        // Wood and both places' levels are read before setting out, so each later assert compares
        // against its own before value.
        int wood = Island.game.village.getResourceCount(1);
        int beach = Island.game.cities[0].level;
        int cave = Island.game.cities[1].level;
        VillageState village = setOut(0);

        // food holds resource 0 as it was on the previous frame; loot stays -1 until the result
        // window has been checked, and the loop keeps running while it is -1, even after the march
        // ends.
        int food = 0;
        int loot = -1;
        for (int i = 0; i < 3000 && (village.march != null || loot < 0); i++) {
            Object top = Island.loop.getTopTask();
            // finished reaching 0 while the march is still on the strip marks the frame the window
            // opened; loot < 0 makes the check run once.
            if (loot < 0 && village.march != null && village.march.finished == 0) {
                // the result window has opened: the party's loot is paid home with it
                loot = 0;
                // Only items with 0 in both of their first two fields count, each adding its third
                // field: items of 2 and 3 give loot 5, so with food 10 on the frame before,
                // resource 0 must now read 15.
                for (int j = 0; j < village.events.size(); j++) {
                    int[] item = (int[]) ((Object[]) village.events.elementAt(j))[1];
                    loot += item[0] == 0 && item[1] == 0 ? item[2] : 0;
                }
                assertEquals(food + loot, village.getResourceCount(0));
            }
            // This is updated after the check, so on the window's frame food still holds the
            // previous frame's count.
            food = village.getResourceCount(0);
            // Frame 100 casts the top task to GameForm, so the field screen must be on top then,
            // or the cast throws and the test fails.
            if (i == 100) {
                // the field screen draws the party on its strip
                ((GameForm) top).execute(new RenderCanvas(Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)));
            }
            // SELECT goes in on every other frame, which answers each window and battle menu as it
            // comes up.
            if ((top instanceof Dialog || top instanceof BattleForm) && i % 2 == 0) {
                Island.tap(Island.SELECT);
            }
            Island.frame();
        }

        assertNull("home again", village.march);
        assertTrue("the find", village.getResourceCount(1) > wood);
        assertEquals("the stage the find completed built the growing shed", 0, Island.game.equipment[2].state);
        assertEquals("and levelled the beach", beach + 1, Island.game.cities[0].level);
        assertEquals("the battle was won", 1, Island.game.battleForm.result);
        assertTrue(leader.exp > 0);
        assertTrue("the slimes dropped food", loot > 0);
        // The cave grows on the page after a won battle; the escape test shows its level
        // unchanged.
        assertEquals("the cave grew for its food", cave + 1, Island.game.cities[1].level);
        assertEquals(0, village.loadState);
        assertTrue("the party is back on the island", village.hero.visible);
    }

    @Test
    public void theBeachIsOpenItsFindPutsUpTheLonghouseAndItsBattleIsOneToBefriendIn() throws Exception {
        Island.newGame();
        Island.tap(21);
        Island.frame();
        Island.choose(2);
        // Dialog keeps its choices private, so reflection reads them to confirm that row 0 is the
        // beach before choose(0) picks it.
        java.lang.reflect.Field choices = Dialog.class.getDeclaredField("choices");
        choices.setAccessible(true);
        assertEquals("浜辺", ((String[]) choices.get(Island.loop.getTopTask()))[0]);
        Island.choose(0);
        VillageState village = Island.game.village;
        assertEquals("the beach", 0, village.groupIndex);
        // Runs until the beach's walk sets pendingTrade, whose battleGroup is the group of the
        // beach's battle.
        for (int i = 0; i < 3000 && village.pendingTrade == null; i++) {
            if (Island.loop.getTopTask() instanceof Dialog && i % 2 == 0) {
                Island.tap(Island.SELECT);
            }
            Island.frame();
        }
        assertEquals("the find completed the first stage, which put up the longhouse", 0, Island.game.equipment[3].state);
        assertSame("the slime", Island.game.triggers[2], village.pendingTrade.battleGroup);
        assertTrue("a group whose capture needs no power-10 facility", village.pendingTrade.battleGroup.kind != 0);
    }

    @Test
    public void anEscapeEndsTheExpeditionWithTheCaveUntouched() throws Exception {
        Island.newGame();
        int cave = Island.game.cities[1].level;
        VillageState village = setOut(1);

        for (int i = 0; i < 3000 && village.march != null; i++) {
            Object top = Island.loop.getTopTask();
            if ((top instanceof Dialog || top instanceof BattleForm) && i % 2 == 0) {
                // Phase 2 is the battle's command menu: there SOFT2 goes in instead of SELECT, and
                // it leads to the result 2 asserted below.
                boolean menu = top instanceof BattleForm && ((BattleForm) top).phase == 2;
                Island.tap(menu ? Island.SOFT2 : Island.SELECT);
            }
            Island.frame();
        }

        assertEquals("escaped", 2, Island.game.battleForm.result);
        assertNull(village.march);
        assertEquals("the page after the battle never came", cave, Island.game.cities[1].level);
        assertTrue(village.hero.visible);
    }

    @Test
    public void noExpeditionSetsOutWithNoOneAbleToFight() throws Exception {
        Unit leader = Island.newGame();
        // With the leader at 0 hp, choose(2) brings up a notice instead of the list of places.
        leader.hp = 0;
        Island.tap(21);
        Island.frame();
        Island.choose(2);
        // a notice instead of the list: its close takes the key that would have picked the cave
        Island.choose(0);
        // No march and loadState still 0 show that nothing set out.
        assertNull(Island.game.village.march);
        assertEquals(0, Island.game.village.loadState);
    }
}
