/*
 * Serves a lineup list, update marker and image through LocalGameServer with Play services
 * reported missing, then starts the game twice. The first start, to the title, must select no
 * lineup. The second opens LineupForm, where choosing entry 0 starts a view intent for the app's
 * store page and entry 1 returns to the title. The choose helper sets the form's cursor setting
 * and taps SELECT once per check until its condition holds.
 */
package app.lineup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;

import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.battle.FrameTimer;
import app.battle.TitleForm;
import app.forms.LineupForm;
import net.kairosoft.android.mujin.GameStart;
import ralrarex.android.ui.GameScreen;
import ralrarex.android.util.HuffmanCodec;
import ralrarex.game.server.LocalGameServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LineupTest {
    /**
     * SELECT is a key mask; INDEX is the setting key of the form's cursor.
     */
    private static final int SELECT = 1 << 20, INDEX = 0x20000;

    @After
    public void clearServer() {
        // Restores Play services and removes the list and image so that later tests start without
        // a lineup.
        GooglePlayServicesUtil.setMissing(false);
        LocalGameServer.put("lineup/list.bin", null);
        LocalGameServer.put("lineup/img/gm3.png", null);
    }

    @Test
    public void fromTheSecondStartTheServersLineupOpensTheChosenAppsStorePage() throws Exception {
        // with Play services a start loads an interstitial instead, two times in three
        GooglePlayServicesUtil.setMissing(true);
        // one app, group 3, image gm3.png, priority 1, weight 5; the url is the package
        String list = "3\tOther island@com.example.island@@1@0,5";
        // The list is stored Huffman-encoded, as the server serves it.
        LocalGameServer.put("lineup/list.bin", HuffmanCodec.encode(list.getBytes(StandardCharsets.UTF_8)));
        LocalGameServer.put("lineup/update.txt", "1".getBytes(StandardCharsets.UTF_8));
        // A blank 32 x 32 PNG serves as the group's image.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        LocalGameServer.put("lineup/img/gm3.png", png.toByteArray());

        GameStart first = GameStart.start(TitleForm.class);
        assertFalse("no lineup on the first start", LineupLoader.getInstance().hasSelected());
        first.stop();

        // The second start opens LineupForm, which must be the top task.
        GameStart game = GameStart.start(LineupForm.class);
        LineupForm form = (LineupForm) FrameTimer.acquireLock().getTopTask();
        // started: the cursor is on the entry after the app, "to the title screen"
        game.runUntil(() -> form.getSettingValue(INDEX, 0) == 1);
        choose(game, form, 0, () -> shadowOf(game.main()).peekNextStartedActivity() != null);
        Intent view = shadowOf(game.main()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The data is a market details link for the app's package, followed by a referrer.
        assertTrue(view.getDataString(), view.getDataString().startsWith("market://details?id=com.example.island&referrer="));

        choose(game, form, 1, () -> FrameTimer.acquireLock().getTopTask() instanceof TitleForm);
        game.stop();
    }

    /** Puts the form's cursor on the entry, as a touch on it does, and presses SELECT until done holds. */
    private static void choose(GameStart game, LineupForm form, int entry, BooleanSupplier done) throws Exception {
        // Sets the cursor first; each runUntil check then taps SELECT once before testing done.
        form.setSettingValue(INDEX, entry);
        game.runUntil(() -> {
            GameScreen.getInstance().tapKey(SELECT);
            return done.getAsBoolean();
        });
    }
}
