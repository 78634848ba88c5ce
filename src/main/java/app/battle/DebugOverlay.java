/*
 * Draws a debug statistics strip over the game screen. FrameTimer creates it and starts it with
 * canExecute while ServerApi.debugMode is on, and FrameTimer also writes the static timing fields
 * read here. Each execute resets the draw position, and drawStat then draws one stat at a time,
 * moving the position along. With imageCount above 240 the stats run across with colored bars;
 * otherwise they run down in 12-pixel rows. A key press cycles the mode: mode 0 draws no stats,
 * mode 2 shows labels only, and mode 1 shows values once 40 frames have been drawn.
 */
package app.battle;

import app.effects.GameHud;
import game.GameState;
import ralrarex.android.ui.GameScreen;
import ralrarex.android.ui.RenderCanvas;
import ralrarex.game.server.ServerApi;

public final class DebugOverlay extends BaseScreen {

    // Milliseconds from the end of onStart to the cleanup phase
    public static long updateTimeMs;

    // Milliseconds from onUpdate to onFrameEnd
    public static long drawTimeMs;


    public static long lastUpdateMs;
    private GameState gameState2;
    private GameScreen uiManager2;
    private Runtime runtime;

    // Frames drawn by this overlay
    private int frameCount;

    // Values above 240 switch to the horizontal layout
    private int imageCount;

    /**
     * Holds 0, 1 or 2, cycled in execute; canExecute starts it at 1.
     */
    private int mode;

    // Current draw position: [x, y]
    private int[] bounds = new int[2];

    @Override
    public final boolean canExecute() {
        super.canExecute();
        this.gameState2 = GameState.getInstance();
        this.uiManager2 = GameScreen.getInstance();
        this.runtime = Runtime.getRuntime();
        this.mode = 1;
        return true;
    }

    @Override
    public final boolean perform() {
        return true;
    }

    @Override
    public final boolean isCancelable() {
        return true;
    }

    @Override
    public final boolean isRetryable() {
        return true;
    }

    protected DebugOverlay() {
        super(0);
    }

    /**
     * Draws one stat at box and advances box in place. In the horizontal layout a width of 21
     * moves x from 2 to 28, and in the vertical layout y grows by 12.
     */
    private void drawStat(RenderCanvas canvas, long value, int[] box, int width, int color, String label) {
        boolean showBar;
        if (imageCount > 240) {
            showBar = true;
        } else {
            showBar = false;
        }

        if (showBar) {
            canvas.setColor(color);
            // The bar starts one pixel left of box[0] and is width + 1 wide and 13 tall.
            canvas.fillRect(box[0] - 1, box[1] + 3, width + 2 - 1, 13.0F);
        }

        if (this.mode != 2 && frameCount >= 40) {
            int x = box[0];
            int y = box[1] + 10;
            // Falls back to plain black text when the number glyph set 23 isn't loaded.
            if (gameState2.iconBank != null && gameState2.iconBank.sets != null
                    && gameState2.iconBank.sets[23] != null) {
                gameState2.drawNumber(canvas,
                        23, value, x + width - 1, y, 0, 36);
            } else {
                canvas.setColor(RenderCanvas.rgb(0, 0, 0));
                canvas.drawText(String.valueOf(value), x + width, y, 36);
            }
        } else {
            canvas.setColor(RenderCanvas.rgb(0, 0, 0));
            canvas.drawText(label, box[0] + width / 2, box[1] + 10, 34);
        }

        if (showBar) {
            box[0] += width + 5;
        } else {
            box[1] += 12;
        }
    }

    @Override
    public final void execute(RenderCanvas canvas) {
        if (this.uiManager2.isPressed(8388608)) {
            // Each press steps the mode 1 → 2 → 0 → 1.
            this.mode = (this.mode + 1) % 3;
        }

        this.frameCount++;
        // The horizontal layout starts at y 240 and the vertical layout at y 24.
        // Both are of the game's screen, which may sit below the top of the view.
        canvas.translate(GameHud.getInstance().getX(), GameHud.getInstance().getY());
        // Reset every frame, because drawStat moves bounds as it draws.
        this.bounds[0] = 2;
        this.bounds[1] = 240;

        boolean largeScreen;
        if (this.imageCount > 240) {
            largeScreen = true;
        } else {
            largeScreen = false;
        }

        if (!largeScreen) {
            this.bounds[1] = 24;
        }

        int iconCount = ServerApi.iconCount;
        int bitmapCount = ServerApi.bitmapCount;
        int bitmapBytes = ServerApi.bitmapBytes;
        int tileCount = ServerApi.tileCount;
        int tileBytes = ServerApi.tileBytes;

        if (largeScreen) {
            canvas.setColor(255, 255, 255);
            if (this.mode == 0) {
                canvas.setColor(0, 0, 0);
            }
            // Fills a band 240 wide and 20 tall, black in mode 0 and white otherwise.
            canvas.fillRect(0.0F, this.bounds[1], 240.0F, 20.0F);
        }

        // In the vertical layout only FPS and the three timing rows are drawn; heap, icon count
        // and image percent appear only in the horizontal layout.
        if (this.mode != 0) {
            // FPS
            this.drawStat(canvas, FrameTimer.acquireLock().getFps(),
                    this.bounds, 21, RenderCanvas.rgb(0, 0, 0), "FPS");

            // Free heap in KB
            if (largeScreen) {
                this.drawStat(canvas, runtime.freeMemory() / 1024L,
                        this.bounds, 42, RenderCanvas.rgb(0, 0, 0), "HEAP");
            }

            // Icon count
            if (largeScreen) {
                this.drawStat(canvas, iconCount, this.bounds,
                        28, RenderCanvas.rgb(0, 0, 255), "icnt");
            }

            // Image usage percent
            if (largeScreen) {
                // Integer percent of 57600, so imageBytes 28800 gives 50.
                this.drawStat(canvas,
                        ServerApi.imageBytes * 100 / 57600,
                        this.bounds, 49,
                        RenderCanvas.rgb(255, 0, 0),
                        "imake");
            }

            // Draw time
            this.drawStat(canvas, drawTimeMs, this.bounds, 21,
                    RenderCanvas.rgb(0, 255, 255), "drw");

            // Update time
            this.drawStat(canvas, updateTimeMs, this.bounds, 21,
                    RenderCanvas.rgb(128, 128, 128), "upd");

            // Last update time
            this.drawStat(canvas, lastUpdateMs, this.bounds, 21,
                    RenderCanvas.rgb(128, 128, 128), "upd");
        }
    }
}
