package battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.battle.BattleForm;
import app.battle.GameForm;
import game.data.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Battles as an expedition's opcode 19 starts them, played with the keys to their end. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BattleTest {
    private static final int[] LOOT = {0, 0, 7};

    private static Unit member(int type, int slot) {
        Unit unit = Island.game.units[type].copyAtLevel(5);
        unit.setAction(slot);
        Island.game.village.insertWorker(unit);
        return unit;
    }

    @Test
    public void victoryPaysExperienceToStandingMembersAndKeepsTheLoot() throws Exception {
        Unit leader = Island.newGame();
        leader.recalcStats(60);
        leader.hp = leader.getStat(0, true);
        Unit fallen = member(1, 1);
        fallen.hp = 0;
        Island.game.village.queueEvent(1, LOOT);

        BattleForm form = Island.fight(Island.startBattle(0), Island.SELECT);

        assertEquals(1, form.result);
        assertTrue(Island.loop.getTopTask() instanceof GameForm);
        assertTrue("the pool of the slimes defeated", form.stepCount > 0);
        assertEquals(form.stepCount, leader.exp);
        assertEquals("a member knocked out gets nothing", 0, fallen.exp - Island.game.units[1].copyAtLevel(5).exp);
        // the loot of the march stays, and each slime dropped its own
        assertTrue(Island.game.village.events.size() >= 2);
        assertEquals(0, Island.game.village.battleCount);
    }

    @Test
    public void defeatLosesTheLootOfTheMarch() throws Exception {
        Unit leader = Island.newGame();
        leader.hp = 1;
        Island.game.village.queueEvent(1, LOOT);

        BattleForm form = Island.fight(Island.startBattle(1), Island.SELECT);

        assertEquals(0, form.result);
        assertTrue(Island.loop.getTopTask() instanceof GameForm);
        assertEquals(0, leader.hp);
        assertEquals(0, Island.game.village.events.size());
        assertEquals(1, Island.game.village.battleCount);
    }

    @Test
    public void escapeOnTheSecondSoftKeyLeavesWithNothingGainedOrLost() throws Exception {
        Unit leader = Island.newGame();
        int exp = leader.exp;
        Island.game.village.queueEvent(1, LOOT);

        BattleForm form = Island.fight(Island.startBattle(1), Island.SOFT2);

        assertEquals(2, form.result);
        assertTrue(Island.loop.getTopTask() instanceof GameForm);
        assertEquals(exp, leader.exp);
        assertEquals(1, Island.game.village.events.size());
        assertEquals(0, Island.game.village.battleCount);
    }

    @Test
    public void roundsRunInSpeedOrderAndStatusesTickOncePerRound() throws Exception {
        Unit leader = Island.newGame();
        leader.setAction(3);
        Unit[] group = {member(1, 0), member(1, 1), member(1, 2)};
        BattleForm form = Island.startBattle(1);
        assertEquals("three fresh members of one element form a group", 0, group[0].hidden + group[1].hidden + group[2].hidden);
        assertEquals(1, leader.hidden);
        assertEquals("the benched leader stays off the field", 3, form.sides[0].size());

        for (int i = 0; i < 300 && form.phase != 5; i++) {
            Island.tap(Island.SELECT);
            Island.frame();
        }
        Fighter poisoned = (Fighter) form.sides[0].elementAt(0);
        poisoned.statusTimers[0] = 2;
        // the enemies outlast the round, whatever the dice give
        for (Object enemy : form.sides[1]) {
            ((Fighter) enemy).hp[0] = ((Fighter) enemy).maxHp[0] = 9999;
        }
        int hp = poisoned.getStat(0);
        for (int i = 1; i < form.targetUnits.size(); i++) {
            assertTrue(((Fighter) form.targetUnits.elementAt(i - 1)).getStat(4) >= ((Fighter) form.targetUnits.elementAt(i)).getStat(4));
        }

        for (int i = 0; i < 600 && form.phase != 2 && form.phase < 8; i++) {
            Island.frame();
        }
        assertEquals(2, form.phase);
        assertEquals("one round ticks the poison once", 1, poisoned.statusTimers[0]);
        assertTrue("poison hurts on its turn", poisoned.getStat(0) < hp);
    }
}
