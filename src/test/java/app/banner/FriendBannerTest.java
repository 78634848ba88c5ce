/*
 * Each test starts the game at TitleForm, runs the game loop with runUntil until a condition
 * holds, checks the house banner and stops the game. The first test taps the share banner and
 * expects a chooser wrapping a plain-text send whose text begins with friend_banner.txt from
 * banner.dat. The second checks that the loop keeps running under the house banner when no ad
 * loads. The third moves on to the second banner and expects a tap to start a purchase in a
 * ShopForm. tap sends a down and an up event at the banner's centre through GameScreen.
 */
package app.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.battle.FrameTimer;
import app.battle.TitleForm;
import app.billing.PurchaseManager;
import app.forms.ShopForm;
import game.GameState;
import net.kairosoft.android.mujin.GameStart;
import ralrarex.android.ads.BannerAd;
import ralrarex.android.ads.InterstitialManager;
import ralrarex.android.asset.ApiGateway;
import ralrarex.android.ui.GameScreen;
import ralrarex.android.util.ResourceArchive;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FriendBannerTest {
    @Test
    public void tapOnTheShareBannerSendsTheTextOfBannerDatThroughAChooser() throws Exception {
        GameStart game = GameStart.start(TitleForm.class);
        FriendBanner banner = FriendBanner.getInstance();
        // the share banner comes first, with its hit item
        game.runUntil(() -> banner.bannerIndex == 0 && banner.getItemCount() > 0);

        tap(banner);
        game.runUntil(() -> shadowOf(game.main()).peekNextStartedActivity() != null);

        // Takes the intent that the wait above only peeked at.
        Intent chooser = shadowOf(game.main()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // decoded as the banner decodes it, with the platform's charset
        String text = new String(new ResourceArchive(ApiGateway.lookup("banner.dat")).readBytes("friend_banner.txt"));
        // Only the start is compared, so text after the newline may differ; the actual text is the
        // failure message.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).startsWith(text + "\n"));
        game.stop();
    }

    @Test
    public void withNoAdLoadingTheGameGoesOnUnderTheHouseBanner() throws Exception {
        GameStart game = GameStart.start(TitleForm.class);
        assertTrue(InterstitialManager.getInstance().isServicesAvailable());
        BannerAd ad = GameScreen.getInstance().getBannerAd();
        // The ad view must sit in the activity's window, not in a detached view.
        assertSame("the activity places the banner ad", game.main().getWindow().getDecorView(), ad.getRootView());

        // the banner starts the ad 10 s after it was made
        FriendBanner banner = FriendBanner.getInstance();
        // Moving the start time back by 10000 ms makes that delay count as passed, so runUntil
        // need not wait ten seconds.
        banner.startTime -= 10000;
        // Ends once the ad view has been attached to the BannerAd itself.
        game.runUntil(() -> ad.adView.getParent() == ad);
        assertTrue(ad.isStarted());
        assertFalse("no ad loads", ad.isReady());

        // the loop still runs and the share banner is still drawn with its hit item
        banner.clearItems();
        game.runUntil(() -> banner.getItemCount() > 0);
        // The title form is still the top task, so the loop went on.
        assertTrue(FrameTimer.acquireLock().getTopTask() instanceof TitleForm);
        game.stop();
    }

    @Test
    public void tapOnTheAdOffBannerStartsThePurchaseOfTheAdOffItem() throws Exception {
        GameStart game = GameStart.start(TitleForm.class);
        FriendBanner banner = FriendBanner.getInstance();
        game.runUntil(() -> banner.bannerIndex == 0);
        // the next house banner, 20 s later
        banner.bannerLoadTime = 0;
        game.runUntil(() -> banner.bannerLoadTime > 0);
        assertEquals("the ad-off banner follows", 1, banner.bannerIndex);

        tap(banner);
        game.runUntil(() -> GameState.getInstance().purchaseTask != null);
        ShopForm purchase = GameState.getInstance().purchaseTask;
        // The shop's pending item must be the first item of the purchase result.
        assertSame(PurchaseManager.awaitResult().getFirstItem(), purchase.pendingItem);
        // the store stand-in answers unpaid, and the shop's "not bought" notice follows the purchase
        game.runUntil(() -> FrameTimer.acquireLock().getTopTask() instanceof ShopForm
                && FrameTimer.acquireLock().getTopTask() != purchase);
        game.stop();
    }

    /** A tap on the middle of the banner. */
    private static void tap(FriendBanner banner) {
        // Integer division; a tap lands within one pixel of the true centre.
        int x = banner.getX() + banner.getWidth() / 2, y = banner.getY() + banner.getHeight() / 2;
        long now = SystemClock.uptimeMillis();
        // Down and up share one down time, with the up 100 ms later, so they form a single tap
        // gesture.
        GameScreen.getInstance().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        GameScreen.getInstance().dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
    }
}
