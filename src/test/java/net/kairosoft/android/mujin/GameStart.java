package net.kairosoft.android.mujin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.runner.JUnitCore;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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
 * whole test, as on a device. {@link #restart} runs a test on in a new JVM, the app's next process.
 */
public final class GameStart {
    /** The static fields a new process starts without. */
    private static final String[] STATICS = {"ralrarex.android.session.RalrarexService.instance",
            "ralrarex.android.ads.InterstitialManager.instance", "ralrarex.android.ui.HapticFeedback.instance",
            "ralrarex.android.ui.KeyInput.instance",
            "ralrarex.android.ui.SoundPlayer.this_", "ralrarex.android.io.RecordStorage.root",
            "app.effects.GameHud.instance", "app.effects.LayoutInfo.instance", "app.effects.OverlayScreen.instance",
            "app.effects.ParticleManager.instance", "app.lineup.data.LineupManager.instance",
            "app.purchase.store.PurchaseStore.instance", "app.cache.PurchaseManager.instance",
            "app.battle.FrameTimer.instance", "app.banner.FriendBanner.instance",
            "app.banner.FriendBanner.bannerImage", "app.forms.ConnectForm.instance", "game.GameState.instance"};

    /** The app's data folder (files, preferences) of the process before, for the first start in a new one. */
    private static final String DATA = "restart.data";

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
        if (System.getProperty(DATA) != null) {
            copy(Path.of(System.clearProperty(DATA)), RuntimeEnvironment.getApplication().getDataDir().toPath());
        }
        controller = Robolectric.buildActivity(Main.class).setup().windowFocusChanged(true);
        running = this;
    }

    /**
     * Ends the app's process and runs the test class in a new JVM, the app's next process, with the
     * system properties given (name=value) and the app's data folder taken over; fails unless its
     * tests pass.
     */
    public static void restart(Class<?> test, String... properties) throws Exception {
        if (running != null) {
            running.stop();
        }
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.add("-D" + DATA + "=" + RuntimeEnvironment.getApplication().getDataDir());
        for (String property : properties) {
            command.add("-D" + property);
        }
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), JUnitCore.class.getName(), test.getName()));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getInputStream().transferTo(System.out);
        assertEquals(test.getName() + " in a new process", 0, process.waitFor());
    }

    private static void copy(Path from, Path to) throws Exception {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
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
