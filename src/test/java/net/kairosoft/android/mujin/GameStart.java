package net.kairosoft.android.mujin;

import static org.junit.Assert.fail;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import analytics.AnalyticsTracker;
import app.battle.FrameTimer;
import ralrarex.android.loop.BaseTask;
import ralrarex.game.server.LocalGameServer;
import ralrarex.game.server.ServerApi;

/**
 * Starts Main under Robolectric as a new process of the app starts it, with the game-server
 * stand-in on loopback, and lets Main's own loop thread run. Robolectric keeps static fields from
 * one test to the next, so the game's singletons, the record store's folder, the banner shown
 * and the tracker's session are cleared first; the app's files and preferences stay for the
 * whole test, as on a device.
 */
public final class GameStart {
    /** The static fields a new process starts without. */
    private static final String[] STATICS = {"ralrarex.android.session.RalrarexService.instance",
            "ralrarex.android.ads.InterstitialManager.instance", "ralrarex.android.ui.HapticFeedback.instance",
            "ralrarex.android.ui.KeyInput.instance", "ralrarex.android.io.RecordStorage.root",
            "app.effects.GameHud.instance", "app.effects.LayoutInfo.instance", "app.effects.OverlayScreen.instance",
            "app.effects.ParticleManager.instance", "app.lineup.data.LineupManager.instance",
            "app.purchase.store.PurchaseStore.instance", "app.cache.PurchaseManager.instance",
            "app.battle.FrameTimer.instance", "app.banner.FriendBanner.instance",
            "app.banner.FriendBanner.bannerImage", "app.forms.ConnectForm.instance", "game.GameState.instance"};

    /** The start not stopped yet: a failed test leaves it running. */
    private static GameStart running;

    private final ActivityController<Main> controller;

    private GameStart() throws Exception {
        if (running != null) {
            running.stop();
        }
        System.setProperty("ralrarex.server.port", String.valueOf(LocalGameServer.start(0)));
        clearStatics();
        ServerApi.debugMode = false;
        AnalyticsTracker.stopTracking();
        GoogleAnalyticsTracker.getInstance().calls.clear();
        controller = Robolectric.buildActivity(Main.class).setup().windowFocusChanged(true);
        running = this;
    }

    /** Clears the static fields that a new process of the app starts without. */
    public static void clearStatics() throws Exception {
        for (String name : STATICS) {
            int dot = name.lastIndexOf('.');
            Field f = Class.forName(name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Starts the app and runs it until its top task is of the given class. */
    public static GameStart start(Class<? extends BaseTask> until) throws Exception {
        GameStart game = new GameStart();
        game.runUntil(() -> until.isInstance(FrameTimer.acquireLock().getTopTask()));
        return game;
    }

    public Main main() {
        return controller.get();
    }

    /** Lets the loop run, and the UI thread handle what it posts, until done holds (at most 20 s). */
    public void runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("not reached in 20 s; top task " + FrameTimer.acquireLock().getTopTask());
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** Ends the activity and waits for its loop thread. */
    public void stop() throws Exception {
        running = null;
        controller.pause().stop().destroy();
        Field f = Main.class.getDeclaredField("loopThread");
        f.setAccessible(true);
        ((Thread) f.get(main())).join(5000);
    }
}
