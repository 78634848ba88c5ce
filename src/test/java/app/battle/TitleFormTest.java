/*
 * Begins a new game from the title through Main's own loop and moves the leader row three steps
 * right, which per the test's comment passes the enemies and wraps to the first person. It then
 * starts the island and checks the chosen leader's name.
 */
package app.battle;

import static app.battle.Island.DOWN;
import static app.battle.Island.SELECT;
import static app.battle.Island.key;
import static org.junit.Assert.assertEquals;

import game.GameState;
import net.kairosoft.android.mujin.GameStart;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TitleFormTest {
    private static final int RIGHT = 18;

    @Test
    public void theLeaderIsChosenAmongTheIslandsPeople() throws Exception {
        GameStart game = GameStart.start(TitleForm.class);
        key(game, SELECT);
        key(game, SELECT);
        // the leader row: RIGHT steps past the unit table's enemies, round to the first again
        key(game, DOWN);
        for (int i = 0; i < 3; i++) {
            key(game, RIGHT);
        }
        // Two DOWN presses move from the leader row past the tutorial row to the start row.
        key(game, DOWN);
        key(game, DOWN);
        key(game, SELECT);
        FrameTimer loop = FrameTimer.acquireLock();
        game.runUntil(() -> !(loop.getTopTask() instanceof TitleForm));
        assertEquals("\u6751\u4eba", GameState.getInstance().village.getLeader().name);
        game.stop();
    }
}
