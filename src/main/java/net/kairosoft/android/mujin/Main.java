/*
 * Builds the Activity's layout, a full-size game screen with a banner pinned to the bottom centre,
 * and routes touches to the screen's scene controller as queued events. It then starts a frame
 * loop on a separate thread, with the title form stored as the next scene and the boot form as the
 * first task. Key presses become keypad bits on the screen, and unmapped keys go to the platform.
 * Pause, resume, back and activity results are passed to the loop, the scene controller or the
 * session service.
 */
package net.kairosoft.android.mujin;

import analytics.AnalyticsTracker;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import app.battle.BootForm;
import app.battle.FrameTimer;
import app.battle.TitleForm;
import game.GameState;
import ralrarex.android.session.RalrarexService;
import ralrarex.android.ui.GameScreen;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.SoundChannel;

/**
 * The game's Activity: sets up the screen, starts the loop with the boot screen on a thread of
 * its own and hands it the keys, touches and activity results.
 */
public class Main extends IApplication implements Runnable {
    private FrameTimer loop;
    private Thread loopThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsTracker.startTracking();

        final GameScreen screen = new GameScreen(this);
        FrameLayout layout = new FrameLayout(this);
        layout.addView(screen, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        layout.addView(screen.getBannerAd(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(layout);
        screen.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                // Touches are queued with their masked action and coordinates cut to int rather
                // than handled on the UI thread, where this listener runs; returning true consumes
                // every touch.
                screen.getSceneController().queueTouch(event.getActionMasked(), (int)event.getX(), (int)event.getY());
                return true;
            }
        });
        screen.requestFocus();

        // The title scene and the boot task are both set before the loop thread starts, so its
        // first frame already has a task to run.
        this.loop = FrameTimer.acquireLock();
        GameState.getInstance().nextScene = new TitleForm();
        this.loop.addTask(new BootForm());
        this.loopThread = new Thread(this, "game loop");
        this.loopThread.start();
    }

    /**
     * The loop's thread: frames until the last task has ended or the activity goes. When the game
     * has ended, the tracker stops and the process ends, so a next start begins afresh.
     */
    public void run() {
        try {
            while (!isTerminating()) {
                this.loop.runFrame();
                // A task count of zero means the game has ended, so the activity closes and the
                // process is killed.
                if (this.loop.getTaskCount() == 0) {
                    finish();
                    AnalyticsTracker.stopTracking();
                    Process.killProcess(Process.myPid());
                    break;
                }
            }
        }
        catch (Exception e) {
            // Any exception from a frame ends the loop and closes the activity, but the tracker is
            // not stopped and the process is not killed.
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The pause is passed on only when the screen has a scene controller; when it is null, the
        // pause is ignored.
        if (GameScreen.getInstance().getSceneController() != null) {
            GameScreen.getInstance().getSceneController().onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (GameScreen.getInstance().getSceneController() != null) {
            GameScreen.getInstance().getSceneController().onResume();
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not close the activity itself; it only asks the loop to exit and leaves the
        // closing to run.
        this.loop.requestExit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int key = keyBit(keyCode);
        // A zero bit means the key is unmapped, so the platform handles it and the key is not
        // consumed here.
        if (key == 0) {
            return super.onKeyDown(keyCode, event);
        }
        GameScreen.getInstance().pressKey(key);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        int key = keyBit(keyCode);
        if (key == 0) {
            return super.onKeyUp(keyCode, event);
        }
        GameScreen.getInstance().releaseKey(key);
        return true;
    }

    /** The keypad bit (1 << key) of an Android key: digits 0-9, # 11, arrows 16-19, select 20, soft keys 21/22. */
    static int keyBit(int keyCode) {
        // The digit key codes are consecutive, so a digit's offset from KEYCODE_0 is its bit;
        // KEYCODE_5 gives 1 << 5 = 32.
        if (KeyEvent.KEYCODE_0 <= keyCode && keyCode <= KeyEvent.KEYCODE_9) {
            return 1 << (keyCode - KeyEvent.KEYCODE_0);
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_POUND: return 1 << 11;
            case KeyEvent.KEYCODE_DPAD_LEFT: return 1 << 16;
            case KeyEvent.KEYCODE_DPAD_UP: return 1 << 17;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return 1 << 18;
            case KeyEvent.KEYCODE_DPAD_DOWN: return 1 << 19;
            // Centre and Enter share bit 20, and Menu and the left soft key share bit 21, so the
            // game cannot tell the keys in each pair apart.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER: return 1 << 20;
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SOFT_LEFT: return 1 << 21;
            case KeyEvent.KEYCODE_SOFT_RIGHT: return 1 << 22;
            default: return 0;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        RalrarexService service = RalrarexService.getInstance();
        // The session service sees the result first; the default handler runs only when there is
        // no service or the service returns false.
        if (service == null || !service.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Plays a sound now. */
    public static void playSound(SoundChannel sound) {
        sound.play();
    }
}
