/*
 * Drives the shop through the island's menu with keys, using InAppBillingService as the store,
 * LocalGameServer for gift codes and the shop's mode to tell its screens apart. Before each test
 * the six products are registered with prices; the test then opens the shop as openShop does or
 * starts the island itself. After each test the game is stopped and the billing state reset. The
 * tests follow a paid and an unpaid buy, the history, a skill pack paid in medals, gift codes, the
 * ad-off item's effect on the panel and banner, and the connecting box.
 */
package app.forms;

import static app.battle.Island.DOWN;
import static app.battle.Island.MENU;
import static app.battle.Island.SELECT;
import static app.battle.Island.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import app.banner.FriendBanner;
import app.battle.Dialog;
import app.battle.FrameTimer;
import app.battle.GameForm;
import app.battle.Island;
import app.battle.TitleForm;
import app.cache.PageEntry;
import app.effects.GameHud;
import app.effects.LayoutInfo;
import com.android.vending.billing.InAppBillingService;
import game.GameState;
import net.kairosoft.android.mujin.GameStart;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import ralrarex.android.touch.HudItem;
import ralrarex.android.ui.IApplication;
import ralrarex.game.server.LocalGameServer;
import ralrarex.game.server.ServerApi;

/** The shop as the island's menu opens it, with the billing and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IslandShopTest {
    /**
     * Product ids in list order, ad-off first; index i is priced (i + 1) * 100, so LEADS[2] shows
     * 300.
     */
    private static final String[] LEADS = {"ad_off_case0", "medal_10_case0_00", "medal_35_case0_00",
            "medal_100_case0_00", "medal_200_case0_00", "medal_500_case0_00"};

    /**
     * Every test assigns this, through openShop or Island.begin, before end() stops it.
     */
    private GameStart game;

    @Before
    public void prices() {
        // Clears products and buyable state left by an earlier test before the six products are
        // registered again.
        InAppBillingService.reset();
        for (int i = 0; i < LEADS.length; i++) {
            InAppBillingService.addProduct(LEADS[i], "inapp", "\uffe5" + (i + 1) * 100);
        }
    }

    @After
    public void end() throws Exception {
        InAppBillingService.reset();
        game.stop();
    }

    @Test
    public void unpaidRefusedPaidDeliveredAndCreditedThenHistoryAndAMedalBuy() throws Exception {
        // Only the 35-medal pack is buyable, so the ad-off item on row 0 ends as not purchased.
        InAppBillingService.makeBuyable(LEADS[2]);
        ShopForm shop = openShop();
        assertEquals("\uffe5300", ((PageEntry) shop.entries.elementAt(2)).getSubtitle());
        // its five rows stand on the main panel, where a touch reaches them
        GameHud hud = GameHud.getInstance();
        // A one-element array lets the lambda hand the bottom it found back to the test.
        int[] bottom = new int[1];
        game.runUntil(() -> (bottom[0] = lowestOfFiveRows(hud)) > 0);
        // The bottom of the five rows must lie within the HUD's scaled height.
        assertTrue(bottom[0] + " over " + hud.getScaledHeight(), bottom[0] <= hud.getScaledHeight());

        // the ad-off item is not paid for: "not purchased", and its close buys nothing more
        key(game, SELECT);
        // Mode 6 is the notice; the second SELECT closes it and the list in mode 3 must be running
        // on top again.
        game.runUntil(() -> top(6) != null);
        key(game, SELECT);
        assertTrue(top(3) == shop);

        // 35 medals, paid: the store's screen answers, the delivery report credits them
        int medals = medals();
        // Two DOWNs move the cursor from row 0 to row 2, the 35-medal pack.
        key(game, DOWN);
        key(game, DOWN);
        key(game, SELECT);
        game.runUntil(() -> shadowOf(game.main().getApplication()).peekNextStartedActivity() != null);
        // The started intent is taken and handed back as RESULT_OK under request code 10001, as
        // the store's screen would return it.
        Intent screen = shadowOf(game.main().getApplication()).getNextStartedActivity();
        shadowOf(game.main()).callOnActivityResult(10001, Activity.RESULT_OK, screen);
        game.runUntil(() -> top(2) != null);
        // The number of SELECTs needed to leave the delivery report (mode 2) is not fixed, so the
        // loop presses until the list is back.
        while (top(3) != shop) {
            key(game, SELECT);
        }
        assertEquals(medals + 35, medals());

        // the history lists it
        key(game, MENU);
        // Mode 5 lists one entry: the single purchase made above.
        assertEquals(1, top(5).entries.size());
        key(game, MENU + 1);

        // a skill pack for medals
        int row = 0;
        // Finds the first row that is a long[] with element 0 equal to 1; element 1 is the skill
        // index, 2 the medal price and 3 the counter gain, as the assertions below use them.
        while (!(shop.entries.elementAt(row) instanceof long[]) || ((long[]) shop.entries.elementAt(row))[0] != 1) {
            row++;
        }
        long[] pack = (long[]) shop.entries.elementAt(row);
        int skill = GameState.getInstance().skills[(int) pack[1]].getCounter();
        medals = medals();
        // The loop starts at 2 because the cursor is taken to be still on row 2 from the 35-medal
        // buy; for a pack on row 7 it presses DOWN five times.
        for (int i = 2; i < row; i++) {
            key(game, DOWN);
        }
        key(game, SELECT);
        assertEquals(medals - pack[2], medals());
        assertEquals(skill + pack[3], GameState.getInstance().skills[(int) pack[1]].getCounter());
    }

    @Test
    public void giftCodeAcceptedOnceAndAWrongOneRefused() throws Exception {
        // The server answers gift/GIFT1 with the text medal_100, which the credit below shows as
        // 100 medals.
        LocalGameServer.put("gift/GIFT1", "medal_100".getBytes());
        ShopForm shop = openShop();
        int medals = medals();
        enterCode("GIFT1");
        game.runUntil(() -> top(2) != null);
        while (top(3) != shop) {
            key(game, SELECT);
        }
        assertEquals(medals + 100, medals());

        // A code already used and an unknown code each end in a Dialog that SELECT closes, with no
        // medals added.
        for (String code : new String[] {"GIFT1", "WRONG"}) {
            enterCode(code);
            game.runUntil(() -> FrameTimer.acquireLock().getTopTask() instanceof Dialog);
            key(game, SELECT);
            assertTrue(top(3) == shop);
        }
        assertEquals(medals + 100, medals());
    }

    @Test
    public void adOffBoughtWidensThePanelAndTakesTheBannerOffTheScreenAndIsNotReportedAgainAtTheNextStart() throws Exception {
        InAppBillingService.makeBuyable(LEADS[0]);
        openShop();
        // Before the buy, the restricted flag is set and the panel takes 65 percent.
        assertTrue(ServerApi.restricted);
        assertEquals(65, LayoutInfo.panelPercent);
        key(game, SELECT);
        game.runUntil(() -> shadowOf(game.main().getApplication()).peekNextStartedActivity() != null);
        Intent screen = shadowOf(game.main().getApplication()).getNextStartedActivity();
        shadowOf(game.main()).callOnActivityResult(10001, Activity.RESULT_OK, screen);
        game.runUntil(() -> top(2) != null);
        while (top(2) != null) {
            key(game, SELECT);
        }
        // After delivery the flag clears and the panel widens to 90 percent; the banner then moves
        // down to the screen's bottom edge or below.
        game.runUntil(() -> !ServerApi.restricted);
        assertEquals(90, LayoutInfo.panelPercent);
        game.runUntil(() -> FriendBanner.getInstance().getY() >= IApplication.getInstance().getScreenHeight());

        game.stop();
        // A fresh start, 20 frames later, still has the title on top, so no delivery report for
        // the ad-off item is shown over it.
        game = GameStart.start(TitleForm.class);
        int frame = FrameTimer.acquireLock().frameCounter;
        game.runUntil(() -> FrameTimer.acquireLock().frameCounter > frame + 20);
        assertTrue(FrameTimer.acquireLock().getTopTask() instanceof TitleForm);
    }

    @Test
    public void theConnectingBoxShowsWhileTheShopWaitsOnTheStore() throws Exception {
        game = Island.begin();
        // ConnectForm.tick must advance by more than 2 while the store is held, showing that the
        // box runs during the wait.
        int tick = ConnectForm.tick;
        // the store answers no call while the test holds it
        synchronized (InAppBillingService.bind(game.main())) {
            Island.menu(game, 4);
            game.runUntil(() -> ConnectForm.tick > tick + 2);
        }
        // Once the lock is released, the shop's list loads.
        game.runUntil(() -> top(3) != null && top(3).entries != null);
    }

    /**
     * Opens the shop from the island's menu entry 4 and waits for the list (mode 3) with its
     * entries.
     */
    private ShopForm openShop() throws Exception {
        game = Island.begin();
        Island.menu(game, 4);
        game.runUntil(() -> top(3) != null && top(3).entries != null);
        return top(3);
    }

    /** # opens the shop-code entry; the code is typed into its system dialog. */
    private void enterCode(String code) throws Exception {
        key(game, 11);
        // Waits until the system dialog is showing before typing into it; its positive button
        // submits the code.
        game.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Returns the top task only if it is a running ShopForm in the given mode, else null; the
     * tests treat non-null as that screen being up.
     */
    private ShopForm top(int mode) {
        return FrameTimer.acquireLock().getTopTask() instanceof ShopForm && ((ShopForm) FrameTimer.acquireLock().getTopTask()).mode == mode
                && FrameTimer.acquireLock().getTopTask().isRunning() ? (ShopForm) FrameTimer.acquireLock().getTopTask() : null;
    }

    /** The bottom of the list's rows drawn in the last frame, or 0 while there are not five. */
    private static int lowestOfFiveRows(GameHud hud) {
        int rows = 0;
        int bottom = 0;
        // Reading the items can throw while a frame is being drawn; 0 is returned then, so
        // runUntil tries again on a later frame.
        try {
            for (int i = 0; i < hud.getItemCount(); i++) {
                HudItem item = hud.getItem(i);
                // Kind 11 items are the list's rows; the lowest bottom edge among them is kept.
                if (item.kind == 11) {
                    rows++;
                    bottom = Math.max(bottom, item.y + item.h);
                }
            }
        } catch (RuntimeException drawing) {
            return 0;
        }
        // Any count other than five gives 0, so the wait goes on.
        return rows == 5 ? bottom : 0;
    }

    /**
     * Medals are the village's resource 2.
     */
    private static int medals() {
        return GameState.getInstance().village.getResourceCount(2);
    }
}
