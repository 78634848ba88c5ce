/*
 * A single shared "connecting" screen. open creates and initialises the one ConnectForm on first
 * use, then draws it and advances one frame on every call, swallowing any exception. canExecute
 * loads the static connect.dat sheet once and resets tick. perform advances tick and leaves
 * through finish once the static connecting flag is set; otherwise it pauses about 50 ms.
 */
package app.forms;

import ralrarex.android.util.LocaleStrings;
import app.battle.BaseScreen;
import app.battle.FrameTimer;
import game.GameState;
import ralrarex.android.asset.ApiGateway;
import ralrarex.android.ui.FontSpec;
import ralrarex.android.ui.GameScreen;
import ralrarex.android.ui.RenderCanvas;
import ralrarex.android.ui.SpriteSheet;

public final class ConnectForm extends BaseScreen {
    private static ConnectForm instance = null;
    protected static SpriteSheet layout;
    public static int tick = 0;
    public static boolean connecting = false;

    public ConnectForm() {
        super(902);
    }

    public static void open(RenderCanvas canvas) {
        try {
            if (instance == null) {
                instance = new ConnectForm();
                // canExecute runs only when the singleton is first created, not on later open
                // calls.
                instance.canExecute();
            }

            instance.execute(canvas);
            instance.perform();
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void execute(RenderCanvas canvas) {
        super.execute(canvas);
        int[] box;
        try {
            box = drawBoxAt(canvas, 212, 102, "", 5, 6, 7, 4);
            canvas.setColor(RenderCanvas.rgb(30, 30, 30));
            // Entries 6 to 9 of the box array act as edges: textX is the midpoint of box[9] and
            // box[7], textY of box[6] and box[8], and the -19/-6 shift then moves the label start
            // left and up from that centre.
            int textX = box[9] + (box[7] - box[9]) / 2;
            int textY = box[6] + (box[8] - box[6]) / 2;
            textX -= 19;
            textY -= 6;
            String text = LocaleStrings.escapeText("通信中");
            canvas.drawText(FontSpec.parse(",-20"), text, textX, textY, 1);
            textX += canvas.getFont().measureWidth(FontSpec.parse(",-20"), text);
            // Dividing by 4 holds each dot count for four ticks and % 4 cycles 0 to 3: tick 13
            // gives 3 dots, tick 16 gives 0.
            int dotCount = tick / 4 % 4;
            text = "";
            for (int dot = 0; dot < dotCount; ++dot) {
                text = text + ".";
            }
            canvas.drawText(text, textX, textY);
            return;
        } finally {
            // Clears the canvas offset on every exit, including an exception thrown by the drawing
            // calls.
            canvas.setOffset(0, 0);
        }
    }

    @Override
    public final boolean canExecute() {
        super.canExecute();
        this.gameState = GameState.getInstance();
        this.uiManager = GameScreen.getInstance();
        this.frameTimer = FrameTimer.acquireLock();
        if (layout == null) {
            layout = new SpriteSheet();
            byte[] data = ApiGateway.lookup("connect.dat");
            layout.load(data);
        }
        // Restarts the dot animation. The flag that makes perform leave the screen is cleared
        // before the worker starts, so an early finish is not lost.
        tick = 0;
        this.selectAndStart("", "");
        return true;
    }

    @Override
    public final boolean perform() throws Exception {
        super.perform();
        // The modulo keeps tick non-negative: after 2147483646 it wraps to 0 rather than
        // overflowing.
        tick = (tick + 1) % 2147483647;
        if (connecting) {
            return this.finish();
        }

        try {
            Thread.yield();
            Thread.sleep(50L);
        } catch (Exception ignored) {
        }

        return true;
    }

    @Override
    public final boolean isCancelable() {
        return super.isCancelable();
    }

    @Override
    public final boolean isRetryable() {
        return super.isRetryable();
    }

    @Override
    public final String toString() {
        return "ConnectForm";
    }
}
