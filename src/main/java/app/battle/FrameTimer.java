package app.battle;

import game.GameState;
import ralrarex.android.loop.BaseTask;
import ralrarex.android.loop.GameLoop;
import ralrarex.android.ui.GameScreen;
import ralrarex.game.server.ServerApi;

/**
 * Singleton frame loop that paces each frame to a target rate, counts FPS and feeds timings to
 * DebugOverlay.
 */
public final class FrameTimer extends GameLoop {

    // Pacing rate in frames per second; stored as the requested limit plus one
    private int targetFps;

    // Current measured FPS
    private int fps;

    // Time of last frame tick (ms)
    private long lastTickMs;

    // Start time of the update phase (ms)
    protected long updateStartMs;

    public int frameCounter;

    public final int getFps() {
        return fps;
    }

    public final int getFrameLimit() {
        // Undoes the plus one applied in setTargetFps.
        return targetFps - 1;
    }

    protected long drawStartMs;
    private long lastFrameMs;
    public long frameElapsedMs;
    private int countdownMs;
    private int pendingState;
    private boolean stopped;
    private long fpsWindowStart;
    private int framesInWindow;
    private int prevState;
    private int prevCounter;
    private int prevLevel;


    protected FrameTimer() {
        this.lastTickMs = System.currentTimeMillis();
        // A stored 21 means a limit of 20 and a frame delay of 1000 / 21 = 47 ms.
        this.targetFps = 21;
        this.fps = 1;
        this.prevState = -1;
        this.prevCounter = -1;
    }


    private static FrameTimer instance = null;

    /**
     * Creates the shared instance on first call; later calls return the same object.
     */
    public static FrameTimer acquireLock() {
        if (instance == null) {
            instance = new FrameTimer();
        }
        return instance;
    }

    public final void setTargetFps(int i) {
        // i must not be -1, since prepareFrame divides 1000 by the stored value; i = 29 gives a 1000 /
        // 30 = 33 ms frame delay.
        targetFps = i + 1;
    }

    /**
     * Starts the frame pacing and the FPS count afresh.
     */
    public final void resetTimer() {
        lastTickMs = System.currentTimeMillis();
        fpsWindowStart = lastTickMs;
        framesInWindow = 0;
    }

    @Override
    public final void stop() {
        super.stop();
    }

    @Override
    protected final void onTaskStarted() {
        super.onTaskStarted();

        BaseTask topTask = getTopTask();

        // Set mode 5 when stat stays 0 on the same task while the level changes
        if (topTask.getTaskId() == 5) {
            Dialog player = (Dialog) topTask;
            if (topTask.getTaskId() != prevState) {
                // changed state, skip
            } else if (player.stat != 0) {
                // non-zero stat
            } else if (player.stat != prevCounter) {
                // counter changed
            } else if (player.level == prevLevel) {
                // level unchanged
            } else {
                player.mode = 5;
            }
            // These are updated only while the top task id is 5, so they hold the last values seen
            // on that Dialog.
            prevCounter = player.stat;
            prevLevel = player.level;
        }
        prevState = topTask.getTaskId();
        updateStartMs = System.currentTimeMillis();
    }

    @Override
    protected final void prepareFrame() {
        GameState gameState = GameState.getInstance();
        int targetFps = this.targetFps;
        // Covers the time from the end of onTaskStarted to here.
        DebugOverlay.updateTimeMs = System.currentTimeMillis() - updateStartMs;
        gameState.update();
        long frameElapsed = System.currentTimeMillis() - lastTickMs;
        int frameDelay = 1000 / targetFps;
        // Sleeps until frameDelay ms have passed since the last tick; setting stopped ends the
        // wait early. Interrupts are swallowed and the time is measured again.
        while (frameElapsed < frameDelay && !stopped) {
            try {
                long sleepTime = frameDelay - frameElapsed;
                Thread.sleep(sleepTime);
            } catch (Exception e) {}
            frameElapsed = System.currentTimeMillis() - lastTickMs;
            // A negative gap means the clock went backwards. Restart the tick and treat it as a
            // full frame so the loop exits.
            if (frameElapsed < 0) {
                lastTickMs = System.currentTimeMillis();
                frameElapsed = frameDelay;
            }
        }
        frameElapsedMs = System.currentTimeMillis() - lastTickMs;
        lastTickMs = System.currentTimeMillis();
        // Floors the frame time at 1 ms so the state 2 countdown always advances.
        long frameMs = frameElapsed == 0 ? 1 : frameElapsed;
        lastFrameMs = (int) frameMs;

        // FPS counter
        framesInWindow++;
        if (System.currentTimeMillis() - fpsWindowStart >= 1000) {
            fps = framesInWindow;
            if (fps <= 0) fps = 1;
            framesInWindow = 0;
            fpsWindowStart = System.currentTimeMillis();
        }

        // State 1 flushes once and moves to 2. State 2 subtracts each frame's time from
        // countdownMs, then flushes again and returns to 0.
        int state = pendingState;
        if (state == 1) {
            GameScreen.flush();
            pendingState = 2;
        } else if (state == 2) {
            countdownMs = (int) (countdownMs - frameMs);
            if (countdownMs <= 0) {
                GameScreen.flush();
                pendingState = 0;
                countdownMs = 0;
            }
        }
        // Wraps to 0 before reaching Integer.MAX_VALUE, so the counter never goes negative.
        frameCounter = (frameCounter + 1) % Integer.MAX_VALUE;
        // The loop draws DebugOverlay over the tasks while BootForm's debug toggle is on.
        if (ServerApi.debugMode != (overlay != null)) {
            overlay = ServerApi.debugMode ? new DebugOverlay() : null;
            if (overlay != null) {
                overlay.canExecute();
            }
        }
        super.prepareFrame();
    }

    @Override
    protected final void onBeforeDraw() {
        super.onBeforeDraw();
        drawStartMs = System.currentTimeMillis();
    }

    @Override
    protected final void onAfterDraw() {
        super.onAfterDraw();
        DebugOverlay.drawTimeMs = System.currentTimeMillis() - drawStartMs;
    }

}
