package net.kairosoft.android.mujin;

import static org.junit.Assert.assertTrue;

import app.battle.FrameTimer;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import ralrarex.android.loop.BaseTask;

/** Test support: the game started from Main as a device starts it, and a wait on its loop thread. */
final class Started {
    private Started() {
    }

    static ActivityController<Main> start() {
        return Robolectric.buildActivity(Main.class).setup().windowFocusChanged(true);
    }

    /** Lets the loop thread run, handling what it posts to the UI thread, until the condition holds. */
    static void until(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
    }

    /** Ends the activity, and with it the loop thread. */
    static void stop(ActivityController<Main> controller) throws InterruptedException {
        controller.pause().stop().destroy();
        Thread loop = null;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("game loop")) {
                loop = thread;
            }
        }
        if (loop != null) {
            loop.join(5000);
        }
    }

    static BaseTask top() {
        return FrameTimer.acquireLock().getTopTask();
    }
}
