package net.kairosoft.android.mujin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import app.battle.FrameTimer;
import game.GameState;

import com.android.vending.billing.InAppBillingService;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ralrarex.android.loop.BaseTask;
import ralrarex.android.ui.GameScreen;
import ralrarex.android.util.ClockTime;
import ralrarex.android.util.HuffmanCodec;
import ralrarex.game.server.LocalGameServer;

/**
 * The start command (see README): runs Main under Robolectric with the game-server stand-in on
 * loopback, plays the steps given in -Dplay and writes the screen to target/play/NN.png.
 * <p>
 * Steps, separated by spaces: {@code wait:MS} lets the game run, {@code key:N} presses and
 * releases keypad key N (16 left, 17 up, 18 right, 19 down, 20 select, 21/22 soft keys),
 * {@code tap:X:Y} taps the screen at pixel (X, Y) of the PNGs, {@code clock:H} puts the game's clock H
 * hours on, {@code shot} writes the screen,
 * {@code back} presses BACK; the README lists the others.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayRun {
    private static final String DEFAULT = "wait:400 shot wait:4000 shot";

    private int shots = Integer.getInteger("play.shots", 0);
    private Toast lastToast;

    @Test
    public void play() throws Exception {
        if (System.getProperty("play.shots") == null) {
            // a run starts with an empty folder; the next process of a restart writes on into it
            deleteAll(new File("target/play"));
        }
        // the device's SD card, where the game saves its captures
        ShadowEnvironment.setExternalStorageDirectory(new File("target/play/sdcard").getAbsoluteFile().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        GameStart game = GameStart.start(BaseTask.class);
        Main main = game.main();
        String[] steps = System.getProperty("play", DEFAULT).trim().split("\\s+");
        // what the steps gave the server and store stand-ins and the clock, given again to a new process
        StringBuilder given = new StringBuilder();
        String rest = null;
        try {
            // the steps' time starts once the boot screen shows
            game.runUntil(() -> screen().getPixel(160, 160) != Color.BLACK);
            for (int i = 0; i < steps.length && rest == null; i++) {
                String[] part = steps[i].split(":", -1);
                if (part[0].matches("price|buyable|gift|lineup|version|catalog|clock")) {
                    given.append(steps[i]).append(' ');
                }
                if (part[0].equals("wait")) {
                    run(Integer.parseInt(part[1]));
                } else if (part[0].equals("key")) {
                    int key = KEY_CODES[Integer.parseInt(part[1])];
                    main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
                    run(150);
                    main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
                    run(150);
                } else if (part[0].equals("tap")) {
                    tap(Float.parseFloat(part[1]), Float.parseFloat(part[2]));
                } else if (part[0].equals("back")) {
                    main.onBackPressed();
                    run(150);
                } else if (part[0].equals("type")) {
                    findEdit(dialog().getWindow().getDecorView()).setText(part[1]);
                } else if (part[0].equals("button")) {
                    AlertDialog dialog = dialog();
                    System.out.println("system dialog answered " + part[1] + ": " + shadowOf(dialog).getTitle() + " / "
                            + String.valueOf(shadowOf(dialog).getMessage()).replace('\n', ' '));
                    dialog.getButton(part[1].equals("no") ? DialogInterface.BUTTON_NEGATIVE
                            : DialogInterface.BUTTON_POSITIVE).performClick();
                    run(300);
                } else if (part[0].equals("price")) {
                    InAppBillingService.addProduct(part[1], "inapp", part[2]);
                } else if (part[0].equals("busy")) {
                    holdStore(main, Long.parseLong(part[1]));
                } else if (part[0].equals("buyable")) {
                    InAppBillingService.makeBuyable(part[1]);
                } else if (part[0].equals("gift")) {
                    LocalGameServer.put("gift/" + part[1], part[2].getBytes(StandardCharsets.UTF_8));
                } else if (part[0].equals("version") || part[0].equals("catalog")) {
                    String text = steps[i].substring(part[0].length() + 1).replace("\\n", "\n");
                    LocalGameServer.put(part[0], text.getBytes(StandardCharsets.UTF_8));
                } else if (part[0].equals("lineup")) {
                    lineup(part[1], part[2]);
                } else if (part[0].equals("restart")) {
                    rest = given + String.join(" ", Arrays.copyOfRange(steps, i + 1, steps.length));
                } else if (part[0].equals("clock")) {
                    clock(Long.parseLong(part[1]) * 3600000L);
                } else if (part[0].equals("shot")) {
                    shot();
                } else if (part[0].equals("seed")) {
                    // the game's random numbers from this seed on, so that a run's battles and finds repeat
                    Field random = GameState.class.getDeclaredField("random");
                    random.setAccessible(true);
                    random.set(null, new Random(Long.parseLong(part[1])));
                }
                for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
                    if ("com.android.vending.billing.PURCHASE".equals(started.getAction())) {
                        // the store's purchase screen answers as the store does, through the activity
                        System.out.println("store's purchase screen answered");
                        shadowOf(main).callOnActivityResult(10001, Activity.RESULT_OK, started);
                        continue;
                    }
                    Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                    System.out.println("activity started: " + started.getAction() + " " + started.getDataString()
                            + (inner == null ? "" : " with " + inner.getAction() + " " + inner.getStringExtra(Intent.EXTRA_TEXT)));
                }
            }
        } finally {
            game.stop();
            LocalGameServer.stop();
        }
        if (rest != null) {
            // the rest of the steps: the app's next process, in a new JVM with the app's files
            GameStart.restart(PlayRun.class, "play=" + rest, "play.shots=" + shots);
        }
    }

    /** Puts the game's clock ms on, and the server stand-in's with it, so that the boot's time sync keeps the step. */
    static void clock(long ms) {
        ClockTime.setTime(ClockTime.now() + ms);
        LocalGameServer.moveClock(ms);
    }

    /**
     * Gives the server stand-in a lineup of one app, with its name, store package and a blank image,
     * and takes Play services away, so that no start loads an interstitial in its place.
     */
    private static void lineup(String name, String pkg) throws Exception {
        GooglePlayServicesUtil.setMissing(true);
        String list = "3\t" + name + "@" + pkg + "@@1@0,5";
        LocalGameServer.put("lineup/list.bin", HuffmanCodec.encode(list.getBytes(StandardCharsets.UTF_8)));
        LocalGameServer.put("lineup/update.txt", "1".getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        LocalGameServer.put("lineup/img/gm3.png", png.toByteArray());
    }

    /** Holds the billing stand-in for ms on a thread of its own, so that it answers no call meanwhile, as a slow store. */
    private static void holdStore(Main main, long ms) {
        Object store = InAppBillingService.bind(main);
        new Thread(() -> {
            synchronized (store) {
                try {
                    Thread.sleep(ms);
                } catch (InterruptedException e) {
                }
            }
        }).start();
    }

    private static void deleteAll(File file) {
        File[] inside = file.listFiles();
        for (int i = 0; inside != null && i < inside.length; i++) {
            deleteAll(inside[i]);
        }
        file.delete();
    }

    /** Android key codes of keypad keys 0..22. */
    private static final int[] KEY_CODES = new int[23];

    static {
        for (int i = 0; i < 23; i++) {
            KEY_CODES[i] = KeyEvent.KEYCODE_UNKNOWN;
        }
        for (int i = 0; i <= 9; i++) {
            KEY_CODES[i] = KeyEvent.KEYCODE_0 + i;
        }
        KEY_CODES[11] = KeyEvent.KEYCODE_POUND;
        KEY_CODES[16] = KeyEvent.KEYCODE_DPAD_LEFT;
        KEY_CODES[17] = KeyEvent.KEYCODE_DPAD_UP;
        KEY_CODES[18] = KeyEvent.KEYCODE_DPAD_RIGHT;
        KEY_CODES[19] = KeyEvent.KEYCODE_DPAD_DOWN;
        KEY_CODES[20] = KeyEvent.KEYCODE_DPAD_CENTER;
        KEY_CODES[21] = KeyEvent.KEYCODE_SOFT_LEFT;
        KEY_CODES[22] = KeyEvent.KEYCODE_SOFT_RIGHT;
    }

    /**
     * Lets the loop thread run for ms of the game's own time, the frames it takes at its pace (one
     * each 1000 / (frame limit + 1) ms, as the loop paces them), however loaded the machine, while
     * the UI thread handles what it posts; at most four times ms, for a loop held by a system dialog.
     */
    private static void run(long ms) throws InterruptedException {
        FrameTimer loop = FrameTimer.acquireLock();
        int frames = loop.frameCounter + (int) (ms / (1000 / (loop.getFrameLimit() + 1)));
        long end = System.currentTimeMillis() + ms * 4;
        do {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        } while (loop.frameCounter < frames && System.currentTimeMillis() < end);
    }

    private static void tap(float x, float y) throws InterruptedException {
        GameScreen screen = GameScreen.getInstance();
        long now = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        run(150);
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, x, y, 0));
        run(150);
    }

    /** The system dialog shown, waited for up to 5 s. */
    private static AlertDialog dialog() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        AlertDialog dialog;
        while (((dialog = ShadowAlertDialog.getLatestAlertDialog()) == null || !dialog.isShowing())
                && System.currentTimeMillis() < end) {
            run(10);
        }
        return dialog;
    }

    private static EditText findEdit(View view) {
        if (view instanceof EditText) {
            return (EditText)view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                EditText edit = findEdit(((ViewGroup)view).getChildAt(i));
                if (edit != null) {
                    return edit;
                }
            }
        }
        return null;
    }

    /** What the screen shows. */
    private static Bitmap screen() {
        GameScreen screen = GameScreen.getInstance();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        return bitmap;
    }

    private void shot() throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("system dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != lastToast) {
            lastToast = ShadowToast.getLatestToast();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast().replace('\n', ' '));
        }
        Bitmap bitmap = screen();
        File dir = new File("target/play");
        dir.mkdirs();
        File file = new File(dir, String.format("%02d.png", ++shots));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + file);
    }
}
