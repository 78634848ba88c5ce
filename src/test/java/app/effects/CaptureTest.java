/*
 * Runs the game to the title under Robolectric, with a temporary folder as external storage. It
 * then turns on the static debug flag, taps key bit 1 and reads back the toast that the capture
 * raises. The capture helper waits for the loop's top task to run, clears old toasts, lets two
 * frames pass, taps, waits for a toast and turns the flag off again, so it can be called twice in
 * one game. One test checks the saved file's PNG signature and the toast naming it; the other
 * checks the toasts for removed storage and for a plain file where the folder goes.
 */
package app.effects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.battle.FrameTimer;
import app.battle.TitleForm;
import net.kairosoft.android.mujin.GameStart;
import ralrarex.android.ui.GameScreen;
import ralrarex.game.server.ServerApi;

/** The capture that GameHud saves when key 0 is pressed in debug mode, and its three reports. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureTest {
    /**
     * A fresh folder for each test serves as the external storage root, so files saved by one test
     * never show up in another.
     */
    @Rule
    public TemporaryFolder sdcard = new TemporaryFolder();

    @Test
    public void keyZeroInDebugModeSavesThePngAndSaysWhere() throws Exception {
        // Points the shadowed external storage at the temporary folder, which is where the saved
        // capture is looked for below.
        ShadowEnvironment.setExternalStorageDirectory(sdcard.getRoot().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        GameStart game = GameStart.start(TitleForm.class);
        String toast = capture(game);
        File[] saved = new File(sdcard.getRoot(), "examplestudio").listFiles();
        // One tap saves exactly one file in the capture folder.
        assertEquals(1, saved.length);
        // The toast puts the folder path and a slash on one line and the file name on the next.
        assertEquals(saved[0].getParent() + "/\n" + saved[0].getName(), toast);
        byte[] head = new byte[8];
        try (FileInputStream in = new FileInputStream(saved[0])) {
            in.read(head);
        }
        // The first eight bytes must be the PNG file signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, head);
        game.stop();
    }

    @Test
    public void withoutStorageOrWithAFileInPlaceOfTheFolderTheCaptureFailsAndSaysWhy() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(sdcard.getRoot().toPath());
        // With storage reported as removed, the capture is refused, and the toast text is compared
        // in full.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        GameStart game = GameStart.start(TitleForm.class);
        assertEquals("SD\u30ab\u30fc\u30c9\u304c\u3042\u308a\u307e\u305b\u3093", capture(game));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage mounted again, a plain file takes the capture folder's name, so this
        // failure comes from that file and not from the storage state.
        sdcard.newFile("examplestudio");
        String toast = capture(game);
        // Only the first line is fixed; the text after the newline is not checked, and the
        // assertion message shows the whole toast if the prefix differs.
        assertTrue(toast, toast.startsWith("\u30ad\u30e3\u30d7\u30c1\u30e3\u306b\u5931\u6557\u3057\u307e\u3057\u305f\n"));
        game.stop();
    }

    /** Presses key 0 in debug mode and returns the text of the toast that reports the capture. */
    private static String capture(GameStart game) throws Exception {
        FrameTimer loop = FrameTimer.acquireLock();
        // Waits until the loop's top task is running before debug mode is switched on.
        game.runUntil(() -> loop.getTopTask().isRunning());
        // Clears earlier toasts so that the wait below ends only on the toast from this capture;
        // the second call in one test depends on this.
        ShadowToast.reset();
        // debug mode as BootForm's toggle sets it; its overlay starts with the keys cleared
        ServerApi.debugMode = true;
        // Lets the frame counter move past frame + 1, at least two frames, so the press lands
        // after the overlay's start has cleared the keys.
        int frame = loop.frameCounter;
        game.runUntil(() -> loop.frameCounter > frame + 1);
        // Taps key mask 1, the mask with only bit 0 set.
        GameScreen.getInstance().tapKey(1);
        game.runUntil(() -> ShadowToast.getLatestToast() != null);
        // The flag is static, so it is turned off before returning; otherwise later captures and
        // tests would start with it still on.
        ServerApi.debugMode = false;
        return ShadowToast.getTextOfLatestToast();
    }
}
