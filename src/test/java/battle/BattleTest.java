/*
 * Starts battles from a new island game through the Island helpers in this package and plays them
 * with taps and single frames. The press helper waits for a given command window before tapping,
 * and iconDrawn renders one frame into a bitmap to look for the icon's colour. The tests follow
 * command, skill and item choices, experience and loot after a win, loss after a defeat, escape, a
 * hit that drains all HP, and the speed order of a round with a single poison tick.
 */
package battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import app.battle.BattleForm;
import app.battle.GameForm;
import game.data.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import ralrarex.android.ui.RenderCanvas;

/** Battles as an expedition's opcode 19 starts them, played with the keys to their end. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BattleTest {
    private static final int[] LOOT = {0, 0, 7};

    /**
     * Adds a level-5 copy of the unit type to the village as a worker, with its action set to the
     * slot.
     */
    private static Unit member(int type, int slot) {
        Unit unit = Island.game.units[type].copyAtLevel(5);
        unit.setAction(slot);
        Island.game.village.insertWorker(unit);
        return unit;
    }

    /** Frames until the front command window is screen `screen` in mode `mode` and drawn; then the key. */
    static void press(BattleForm form, int screen, int mode, int key) throws Exception {
        BattleCommand window = null;
        // At most 600 frames; the window is the first pending action, so the loop stops only when
        // that front window matches.
        for (int i = 0; i < 600 && (window == null || window.screen != screen || window.mode != mode || window.counter != 1); i++) {
            Island.frame();
            window = form.pendingActions.isEmpty() ? null : (BattleCommand) form.pendingActions.firstElement();
        }
        // Key 0 only waits; any other key is tapped, then two frames let it act.
        if (key != 0) {
            Island.tap(key);
            Island.frame();
            Island.frame();
        }
    }

    /** Whether a frame of the battle draws the command window's icon. */
    static boolean iconDrawn(BattleForm form) {
        // Renders one battle frame into a 240 x 240 bitmap and scans every pixel for the exact
        // colour 0xffe05050.
        Bitmap frame = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        form.execute(new RenderCanvas(frame));
        int[] pixels = new int[240 * 240];
        frame.getPixels(pixels, 0, 240, 0, 0, 240, 240);
        boolean icon = false;
        for (int pixel : pixels) {
            icon |= pixel == 0xffe05050;
        }
        return icon;
    }

    @Test
    public void theCommandWindowsShowAndACommandASkillAndAnItemAreChosenFromThem() throws Exception {
        Unit leader = Island.newGame();
        leader.recalcStats(60);
        // Sets HP to the recalculated maximum.
        leader.hp = leader.getStat(0, true);
        // what a level-up teaches: たたく and どくぎり at level 1
        leader.applySkills(true);
        Unit fallen = member(1, 1);
        // strong enough to stay up once back, whatever the slimes do
        fallen.recalcStats(60);
        fallen.hp = 0;
        // Counter of skill 3 before the battle; using the item lowers it by one.
        int revivals = Island.game.skills[3].getCounter();
        BattleForm form = Island.startBattle(0);

        // せんとう, with its icon drawn from the battle sheet
        press(form, 0, 0, 0);
        assertTrue("the command window's icon", iconDrawn(form));
        press(form, 0, 0, Island.SELECT);
        // とくぎ, the second skill (どくぎり) on the first enemy
        press(form, 2, 3, 19);
        press(form, 2, 3, Island.SELECT);
        press(form, 6, 0, 18);
        press(form, 6, 0, Island.SELECT);
        press(form, 6, 2, Island.SELECT);
        boolean poisoned = false;
        boolean round = false;
        // Runs until the phase has left 2 and come back, one round, noting any poisoned enemy on
        // the way.
        for (int i = 0; i < 600 && !(round && form.phase == 2); i++) {
            round |= form.phase != 2;
            for (Object enemy : form.sides[1]) {
                poisoned |= ((Fighter) enemy).hasStatus(0);
            }
            Island.frame();
        }
        assertTrue("a status skill poisons", poisoned);
        // どうぐ, the fourth item (きつけ薬) on the member knocked out
        press(form, 0, 0, 19);
        press(form, 0, 0, Island.SELECT);
        press(form, 1, 0, 19);
        press(form, 1, 0, 18);
        press(form, 1, 0, Island.SELECT);
        press(form, 1, 1, Island.SELECT);
        Fighter back = Island.fighterOf(form, fallen);
        // its HP rises from 0 by the item's percent of its max HP, before any enemy can lower it
        int most = 0;
        round = false;
        for (int i = 0; i < 600 && !(round && form.phase == 2); i++) {
            round |= form.phase != 2;
            most = Math.max(most, back.getStat(0));
            Island.frame();
        }
        assertEquals(back.getMaxStat(0) * Island.game.skills[3].getStep() / 100, most);
        Island.fight(form, Island.SELECT);

        assertEquals(1, form.result);
        // One use of skill 3 was spent, and the member is still standing after the battle.
        assertEquals(revivals - 1, Island.game.skills[3].getCounter());
        assertTrue("the member came back and stays up", fallen.hp > 0);
    }

    @Test
    public void victoryPaysExperienceToStandingMembersAndKeepsTheLoot() throws Exception {
        Unit leader = Island.newGame();
        leader.recalcStats(60);
        leader.hp = leader.getStat(0, true);
        Unit fallen = member(1, 1);
        fallen.hp = 0;
        Island.game.village.queueEvent(1, LOOT);

        // fight plays the battle to its end with SELECT.
        BattleForm form = Island.fight(Island.startBattle(0), Island.SELECT);

        assertEquals(1, form.result);
        assertTrue(Island.loop.getTopTask() instanceof GameForm);
        assertTrue("the pool of the slimes defeated", form.stepCount > 0);
        // With a bonus of 150 and a pool of 40 the leader gets 150 * 40 / 100 = 60; with no bonus,
        // the pool itself.
        int bonus = leader.bonusFor(7);
        assertEquals("the pool, by the leader's bonus", bonus > 0 ? bonus * form.stepCount / 100 : form.stepCount, leader.exp);
        // The fallen member's experience equals that of a fresh level-5 copy.
        assertEquals("a member knocked out gets nothing", 0, fallen.exp - Island.game.units[1].copyAtLevel(5).exp);
        // the loot of the march stays, and each slime dropped its own
        assertTrue(Island.game.village.events.size() >= 2);
        assertEquals(0, Island.game.village.lossCount);
    }

    @Test
    public void defeatLosesTheLootOfTheMarch() throws Exception {
        Unit leader = Island.newGame();
        // One HP leaves the leader unable to survive, so battle 1 ends in defeat.
        leader.hp = 1;
        Island.game.village.queueEvent(1, LOOT);

        BattleForm form = Island.fight(Island.startBattle(1), Island.SELECT);

        assertEquals(0, form.result);
        assertTrue(Island.loop.getTopTask() instanceof GameForm);
        assertEquals(0, leader.hp);
        // Defeat empties the event queue and counts one loss.
        assertEquals(0, Island.game.village.events.size());
        assertEquals(1, Island.game.village.lossCount);
    }

    @Test
    public void escapeOnTheSecondSoftKeyLeavesWithNothingGainedOrLost() throws Exception {
        Unit leader = Island.newGame();
        int exp = leader.exp;
        Island.game.village.queueEvent(1, LOOT);

        // SOFT2 escapes: result 2, experience unchanged, the queued loot kept and no loss.
        BattleForm form = Island.fight(Island.startBattle(1), Island.SOFT2);

        assertEquals(2, form.result);
        assertTrue(Island.loop.getTopTask() instanceof GameForm);
        assertEquals(exp, leader.exp);
        assertEquals(1, Island.game.village.events.size());
        assertEquals(0, Island.game.village.lossCount);
    }

    @Test
    public void aHitOfAllTheHpLeftDrainsItToZero() throws Exception {
        Island.newGame();
        BattleForm form = Island.startBattle(0);
        Fighter enemy = (Fighter) form.sides[1].elementAt(0);
        // HP and maximum both 500, then a queued hit of 500; up to 100 frames to drain it.
        enemy.hp[0] = enemy.maxHp[0] = 500;
        enemy.queueHitEffect(500, 1);
        for (int i = 0; i < 100 && enemy.getStat(0) > 0; i++) {
            Island.frame();
        }
        assertEquals(0, enemy.getStat(0));
    }

    @Test
    public void roundsRunInSpeedOrderAndStatusesTickOncePerRound() throws Exception {
        Unit leader = Island.newGame();
        // With action 3 the leader is hidden and off the field, leaving the three members.
        leader.setAction(3);
        Unit[] group = {member(1, 0), member(1, 1), member(1, 2)};
        BattleForm form = Island.startBattle(1);
        assertEquals("three fresh members of one element form a group", 0, group[0].hidden + group[1].hidden + group[2].hidden);
        assertEquals(1, leader.hidden);
        assertEquals("the benched leader stays off the field", 3, form.sides[0].size());

        // SELECT until phase 5, which the checks below wait for.
        for (int i = 0; i < 300 && form.phase != 5; i++) {
            Island.tap(Island.SELECT);
            Island.frame();
        }
        Fighter poisoned = (Fighter) form.sides[0].elementAt(0);
        // Poison set to 2 ticks; after one round it must read 1.
        poisoned.statusTimers[0] = 2;
        // the enemies and the poisoned member outlast the round, whatever the dice give
        poisoned.hp[0] = poisoned.maxHp[0] = 9999;
        for (Object enemy : form.sides[1]) {
            ((Fighter) enemy).hp[0] = ((Fighter) enemy).maxHp[0] = 9999;
        }
        int hp = poisoned.getStat(0);
        // Fighters are ordered by stat 4, from highest to lowest.
        for (int i = 1; i < form.targetUnits.size(); i++) {
            assertTrue(((Fighter) form.targetUnits.elementAt(i - 1)).getStat(4) >= ((Fighter) form.targetUnits.elementAt(i)).getStat(4));
        }

        // Runs until phase 2 or any phase from 8, at most 600 frames.
        for (int i = 0; i < 600 && form.phase != 2 && form.phase < 8; i++) {
            Island.frame();
        }
        assertEquals(2, form.phase);
        assertEquals("one round ticks the poison once", 1, poisoned.statusTimers[0]);
        assertTrue("poison hurts on its turn", poisoned.getStat(0) < hp);
    }
}
