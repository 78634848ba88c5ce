package net.kairosoft.android.mujin;

import static app.battle.Island.DOWN;
import static app.battle.Island.SELECT;
import static app.battle.Island.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.battle.FrameTimer;
import app.battle.GameForm;
import app.battle.Island;
import app.battle.TitleForm;
import game.GameState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ralrarex.android.ui.GameScreen;

/** A game saved, the app started again as a new process (a new JVM with the app's files), continued. */
@RunWith(RobolectricTestRunner.class)
public class RestartTest {
    @Test
    public void aSavedGameContinuesWholeInTheAppsNextProcess() throws Exception {
        String saved = System.getProperty("saved");
        if (saved == null) {
            GameStart game = Island.begin();
            // system, settings: touch input off; then the menu's sixth row saves to slot 1
            Island.menu(game, 6, 2, 4, 5);
            Island.menu(game, 5);
            GameState state = GameState.getInstance();
            GameStart.restart(RestartTest.class, "saved=" + state.record.ints[6] + "," + state.village.getMoney());
            return;
        }
        GameStart game = GameStart.start(TitleForm.class);
        // continue, then the second row: save slot 1
        key(game, DOWN);
        key(game, SELECT);
        key(game, DOWN);
        key(game, SELECT);
        FrameTimer loop = FrameTimer.acquireLock();
        game.runUntil(() -> loop.getTopTask() instanceof GameForm);
        GameState state = GameState.getInstance();
        assertEquals(saved, state.record.ints[6] + "," + state.village.getMoney());
        assertEquals("\u3068\u3053\u306a\u3064\u5cf6", state.village.villageName);
        assertNotNull(state.village.getLeader());
        assertTrue(state.village.getMap().getWidth() > 0);
        // the island runs on, its touch input off as saved
        int frame = loop.frameCounter;
        game.runUntil(() -> loop.frameCounter > frame + 30);
        assertTrue(loop.getTopTask() instanceof GameForm);
        assertFalse(GameScreen.getInstance().isEnabled());
        game.stop();
    }
}
