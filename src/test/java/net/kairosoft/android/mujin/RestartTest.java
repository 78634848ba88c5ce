package net.kairosoft.android.mujin;

import static app.battle.Island.DOWN;
import static app.battle.Island.SELECT;
import static app.battle.Island.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import app.battle.FrameTimer;
import app.battle.GameForm;
import app.battle.Island;
import app.battle.TitleForm;
import app.forms.ShopForm;
import com.android.vending.billing.InAppBillingService;
import game.GameState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import ralrarex.android.ui.GameScreen;
import ralrarex.game.server.ServerApi;

/** Ad-off bought and a game saved, the app started again as a new process (a new JVM with the app's files), continued. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RestartTest {
    @Test
    public void aSavedGameContinuesWholeInTheAppsNextProcess() throws Exception {
        String saved = System.getProperty("saved");
        if (saved == null) {
            GameStart game = Island.begin();
            // ad-off bought in the shop (the menu's fifth row), the store's purchase screen answered paid, the shop closed
            for (String sku : new String[] {"ad_off_case0", "medal_10_case0_00", "medal_35_case0_00",
                    "medal_100_case0_00", "medal_200_case0_00", "medal_500_case0_00"}) {
                InAppBillingService.addProduct(sku, "inapp", "\uffe5100");
            }
            InAppBillingService.makeBuyable("ad_off_case0");
            Island.menu(game, 4);
            game.runUntil(() -> FrameTimer.acquireLock().getTopTask() instanceof ShopForm
                    && ((ShopForm) FrameTimer.acquireLock().getTopTask()).entries != null);
            while (shadowOf(game.main().getApplication()).peekNextStartedActivity() == null) {
                key(game, SELECT);
            }
            shadowOf(game.main()).callOnActivityResult(10001, Activity.RESULT_OK,
                    shadowOf(game.main().getApplication()).getNextStartedActivity());
            game.runUntil(() -> ((ShopForm) FrameTimer.acquireLock().getTopTask()).mode == 2);
            while (!(FrameTimer.acquireLock().getTopTask() instanceof GameForm)) {
                key(game, FrameTimer.acquireLock().getTopTask() instanceof ShopForm
                        && ((ShopForm) FrameTimer.acquireLock().getTopTask()).mode == 3 ? 22 : SELECT);
            }
            assertFalse(ServerApi.restricted);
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
        // the store still knows ad-off bought: the start-up refresh leaves the ads off
        assertFalse(ServerApi.restricted);
        game.stop();
    }
}
