/*
 * Opens the shop over a freshly started new game and drives it with single-bit key masks, running
 * the loop's frames on the test thread. Each test starts and ends with newProcess, which clears
 * statics, resets InAppBillingService and sets the clock to 0. The helpers chain in order:
 * openShop waits for the list in mode 3, choose moves the cursor and selects, storeAnswers returns
 * the started store intent to the activity, and takeDelivery clears the delivery report in mode 2;
 * buy runs all four. The tests cover prices, unpaid, cancelled and refused buys, single crediting,
 * expiry, the medal cap, report counts and a retried billing setup.
 */
package app.forms;

import net.kairosoft.android.mujin.GameStart;
import net.kairosoft.android.mujin.LooplessMain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import app.battle.Dialog;
import app.battle.FrameTimer;
import app.battle.GameForm;
import app.battle.TitleForm;
import app.billing.PurchaseManager;
import app.cache.PageEntry;
import app.cache.PurchaseRecord;
import com.android.vending.billing.InAppBillingService;
import game.GameState;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import ralrarex.android.asset.HttpRequest;
import ralrarex.android.ui.GameScreen;
import ralrarex.android.util.ClockTime;
import ralrarex.android.util.LocaleStrings;
import ralrarex.game.server.LocalGameServer;

/**
 * The shop over a new game, as the island's menu opens it, with the billing stand-in as the store:
 * the test runs the loop's frames and answers for the store's purchase screen through the activity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopFormTest {

    /** The first pack of each group, in the list's order: ad-off, then 10 to 500 medals. */
    private static final String[] LEADS = { "ad_off_case0", "medal_10_case0_00", "medal_35_case0_00",
            "medal_100_case0_00", "medal_200_case0_00", "medal_500_case0_00" };
    /**
     * Single-bit key masks for tapKey.
     */
    private static final int DOWN = 1 << 19, SELECT = 1 << 20, CLOSE = 1 << 22;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds.
     */
    private static final long DAY = 86400000L;

    private LooplessMain main;
    private FrameTimer loop;
    private GameState game;
    private PurchaseManager purchases;

    /**
     * Run both before and after each test, so the clock, billing state and statics start from the
     * same point.
     */
    private static void newProcess() throws Exception {
        GameStart.clearStatics();
        InAppBillingService.reset();
        ClockTime.setTime(0L);
    }

    @Before
    public void newGame() throws Exception {
        newProcess();
        // Prices in list order: LEADS[i] costs (i + 1) * 100, so the 35-medal pack shows 300.
        for (int i = 0; i < LEADS.length; i++) {
            InAppBillingService.addProduct(LEADS[i], "inapp", "\uffe5" + (i + 1) * 100);
        }
        main = Robolectric.buildActivity(LooplessMain.class).setup().windowFocusChanged(true).get();
        loop = FrameTimer.acquireLock();
        loop.setTargetFps(999);
        frames("the title", () -> loop.getTopTask() instanceof TitleForm);
        game = GameState.getInstance();
        // Starts a new game with a level-1 copy of unit 0, syncs it and saves the slot before
        // waiting for the island form.
        game.startNewGame(0, game.units[0].copyAtLevel(1), "\u5cf6", false, true);
        GameState.sync();
        game.saveSlot(false);
        loop.removeTask(game.sceneSprite);
        frames("the island", () -> loop.getTopTask() instanceof GameForm);
        // The purchase manager that getRecords and flushRequests are read from in the tests.
        purchases = PurchaseManager.awaitResult();
    }

    @After
    public void endProcess() throws Exception {
        // Undoes what eachNewRecordIsReportedOnce sets up: the port property and the local server.
        System.clearProperty(HttpRequest.PORT_PROPERTY);
        LocalGameServer.stop();
        newProcess();
    }

    /**
     * Runs one frame at a time until the condition holds, failing with the message after 20
     * seconds of wall time.
     */
    private void frames(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            loop.runFrame();
        }
    }

    /**
     * Taps the key, then runs four frames so the press takes effect before the next step.
     */
    private void press(int key) throws Exception {
        GameScreen.getInstance().tapKey(key);
        for (int i = 0; i < 4; i++) {
            loop.runFrame();
        }
    }

    private ShopForm top(int mode) {
        return loop.getTopTask() instanceof ShopForm && ((ShopForm) loop.getTopTask()).mode == mode
                && loop.getTopTask().isRunning() ? (ShopForm) loop.getTopTask() : null;
    }

    private ShopForm openShop() throws Exception {
        // Mode 3 is the list; the shop is pushed onto the loop directly rather than through the
        // menu.
        ShopForm shop = new ShopForm(3);
        loop.addTask(shop);
        frames("the shop list", () -> shop.entries != null && top(3) == shop);
        return shop;
    }

    /** Chooses a row of the list; runs frames until the purchase has ended or the store shows its screen. */
    private void choose(int row) throws Exception {
        // The cursor is taken to start on row 0, so row 2 means two DOWN presses.
        for (int i = 0; i < row; i++) {
            press(DOWN);
        }
        press(SELECT);
        // After SELECT, the purchase runs in mode 4 and must be on top.
        ShopForm runner = top(4);
        assertNotNull(runner);
        // Ends either when the runner detaches (refused, cancelled or blocked) or when the store's
        // screen has been started.
        frames("the end of the purchase", () -> !runner.isAttached()
                || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
    }

    /** The store's purchase screen answers: its result reaches the activity under request code 10001. */
    private void storeAnswers() {
        // getNextStartedActivity consumes the intent, so each started screen is answered once.
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(screen);
        shadowOf(main).callOnActivityResult(10001, Activity.RESULT_OK, screen);
    }

    /** Taps through the delivery report, which credits the pack, back to the list. */
    private void takeDelivery(ShopForm shop) throws Exception {
        frames("the delivery report", () -> top(2) != null);
        // Two presses leave the report, after which the list must be back in mode 3.
        press(SELECT);
        press(SELECT);
        frames("the list again", () -> top(3) == shop);
    }

    /** Buys a pack that the test paid for, from the list. */
    private ShopForm buy(int row) throws Exception {
        // Marks this row's product as buyable, so the store answers it as paid.
        InAppBillingService.makeBuyable(LEADS[row]);
        ShopForm shop = openShop();
        choose(row);
        storeAnswers();
        takeDelivery(shop);
        return shop;
    }

    private int medals() {
        return game.village.getResourceCount(2);
    }

    @Test
    public void listShowsTheStorePrices() throws Exception {
        ShopForm shop = openShop();
        for (int i = 0; i < LEADS.length; i++) {
            PageEntry entry = (PageEntry) shop.entries.elementAt(i);
            assertEquals(LEADS[i], entry.getLabel());
            assertEquals("\uffe5" + (i + 1) * 100, entry.getSubtitle());
        }
    }

    @Test
    public void unpaidPurchaseEndsAsNotPurchased() throws Exception {
        openShop();
        int before = medals();
        choose(1);
        frames("the notice", () -> top(6) != null);
        assertEquals(before, medals());
        assertEquals(0, purchases.getRecords().size());
    }

    @Test
    public void paidPurchaseIsDeliveredAndCreditedOnce() throws Exception {
        int before = medals();
        buy(1);
        // A second flush credits nothing more, and one record for the 10-medal pack is kept.
        assertEquals(before + 10, medals());
        purchases.flushRequests(true);
        assertEquals(before + 10, medals());
        assertEquals(1, purchases.getRecords().size());
        assertEquals(LEADS[1], ((PurchaseRecord) purchases.getRecords().elementAt(0)).getItemId());
    }

    @Test
    public void cancelIsShownAsCancel() throws Exception {
        InAppBillingService.cancelPurchase(LEADS[1]);
        ShopForm shop = openShop();
        int before = medals();
        choose(1);
        frames("the list again", () -> top(3) == shop);
        // No task on the loop may be a notice (mode 6): a cancel returns to the list without one.
        for (int i = 0; i < loop.getTaskCount(); i++) {
            assertFalse(loop.getTask(i) instanceof ShopForm && ((ShopForm) loop.getTask(i)).mode == 6);
        }
        assertEquals(before, medals());
    }

    @Test
    public void purchaseWithAnotherPayloadIsRefused() throws Exception {
        // The purchase carries a developer payload other than the one the game sent.
        InAppBillingService.makeBuyable(LEADS[1], "Cnot-the-payload-the-game-sent");
        openShop();
        int before = medals();
        choose(1);
        storeAnswers();
        // Refused with a notice: no medals added and no record kept.
        frames("the notice", () -> top(6) != null);
        assertEquals(before, medals());
        assertEquals(0, purchases.getRecords().size());
    }

    @Test
    public void boughtMedalsExpireAfterSixMonths() throws Exception {
        int before = medals();
        buy(1);
        // At 170 days the 10 bought medals still count; at 190 days, past about six months of 182
        // days, they are gone.
        ClockTime.setTime(System.currentTimeMillis() + 170 * DAY);
        assertEquals(before + 10, medals());
        ClockTime.setTime(System.currentTimeMillis() + 190 * DAY);
        assertEquals(before, medals());
    }

    @Test
    public void medalCapBlocksTheBuyAndHoldsTheDelivery() throws Exception {
        // Brings the total to exactly 995.
        game.addMedals(995 - medals());
        ShopForm shop = openShop();
        // Row 1 is the 10-medal pack; 995 + 10 = 1005, and the buy is answered with a Dialog
        // instead of the store.
        press(DOWN);
        press(SELECT);
        assertTrue(loop.getTopTask() instanceof Dialog);
        // the notice closes with a press of its own, not with the one that ends the delivery report
        press(SELECT);
        // The notice's own SELECT leaves the total at 995.
        assertEquals(995, medals());

        // bought elsewhere: the store owns the pack, the game holds it back until there is room
        InAppBillingService.makeBuyable(LEADS[1]);
        // Buys the pack straight from the billing service, outside the shop, so the store owns it.
        InAppBillingService.bind(main).getBuyIntent(3, main.getPackageName(), LEADS[1], "inapp", "C");
        // Refreshing and flushing leave the total at 995 while there is no room.
        purchases.refreshInventory(false);
        purchases.flushRequests(true);
        assertEquals(995, medals());
        // 995 - 100 = 895; the flush then delivers the pack, and 895 + 10 = 905 after the report.
        game.addMedals(-100);
        purchases.flushRequests(true);
        takeDelivery(shop);
        assertEquals(905, medals());
    }

    @Test
    public void eachNewRecordIsReportedOnce() throws Exception {
        // Starts the local server on a free port and points HTTP requests at it through the port
        // property.
        System.setProperty(HttpRequest.PORT_PROPERTY, String.valueOf(LocalGameServer.start(0)));
        // The first shop is finished so that the second buy opens a new one.
        buy(1).finish();
        buy(2);
        // Count keys carry an en_ prefix only when the locale is English.
        String count = "count/" + (LocaleStrings.isEnglish() ? "en_" : "") + "v3_medal_";
        assertArrayEquals("1".getBytes(), LocalGameServer.get(count + "10"));
        assertArrayEquals("1".getBytes(), LocalGameServer.get(count + "35"));
    }

    @Test
    public void failedBillingSetupIsTriedAgain() throws Exception {
        // With billing unavailable and the service released, the next shop's setup fails and row 0
        // holds no price entry.
        InAppBillingService.setAvailable(false);
        purchases.releaseService();
        ShopForm shop = openShop();
        assertFalse(shop.entries.elementAt(0) instanceof PageEntry);
        press(CLOSE);
        // Billing is back, so a new shop sets up again and lists the ad-off product first.
        InAppBillingService.setAvailable(true);
        shop = openShop();
        assertTrue(shop.entries.elementAt(0) instanceof PageEntry);
        assertEquals(LEADS[0], ((PageEntry) shop.entries.elementAt(0)).getLabel());
    }
}
