/*
 * Shows a recommended-apps screen. canExecute loads the lineup sprite sheet and the selected
 * lineup items, saves the game and puts the cursor on the entry after the last item. execute draws
 * the first item's image with a blinking marker and reveals its name step by step. Once the reveal
 * finishes, it sets ready and draws the highlight and a button back to the title screen. perform
 * advances the frame counter and, when ready, moves the index over items.length + 1 entries or
 * acts on a confirm press.
 */
package app.forms;

import ralrarex.android.util.LocaleStrings;
import app.lineup.LineupLoader;
import app.lineup.data.LineupItem;
import app.battle.BaseScreen;
import game.GameState;
import app.effects.GameHud;
import ralrarex.android.asset.ApiGateway;
import ralrarex.android.touch.HudLayout;
import ralrarex.android.ui.GameScreen;
import ralrarex.android.ui.RenderCanvas;
import ralrarex.android.ui.TextBlock;
import ralrarex.android.ui.SpriteSheet;

public final class LineupForm extends BaseScreen {
    protected static SpriteSheet layout;
    /**
     * One row of indices into GameState.emptyStrings; baseIndex selects the row, so with this
     * table it must stay 0.
     */
    private static final int[][] cursorPositions = {{0, 0}};
    public int baseIndex;
    /**
     * Ranges from 0 to items.length; the value items.length means the title-screen entry rather
     * than an item.
     */
    private int index;
    /**
     * Advanced in perform every frame; it drives both the marker blink and the text reveal.
     */
    private int baseFrame;
    private LineupItem[] items;
    private TextBlock textBlock;
    /**
     * Cumulative clip heights in pixels, one per reveal step, chosen from the measured text
     * height.
     */
    private int[] lineBreaks;
    /**
     * Set once the reveal completes; it gates input handling and the highlight and menu drawing.
     */
    private boolean ready;
    private int selectedIndex2;

    public LineupForm() {
        super(903);
    }

    public LineupForm(byte b) {
        super(903);
        this.baseIndex = 0;
        this.index = 0;
    }

    /**
     * Passes the two strings of the current cursor row to selectAndStart; perform calls this every
     * frame.
     */
    private void refreshSelection() {
        int keyIndex = cursorPositions[this.baseIndex][0];
        int valueIndex = cursorPositions[this.baseIndex][1];
        this.selectAndStart(GameState.emptyStrings[keyIndex], GameState.emptyStrings[valueIndex]);
    }

    @Override
    public final void execute(RenderCanvas canvas) {
        super.execute(canvas);
        int[] rect = layout.sets[0].getPart(0, 0);
        // x0 centres a 240-wide area and y0 centres a block 30 pixels taller than the first part's
        // height rect[5]; a scaled width of 320 gives x0 = 40.
        int x0 = (this.keyHandler.getScaledWidth() - 240) / 2;
        int y0 = (this.keyHandler.getScaledHeight() - (30 + rect[5])) / 2;
        canvas.setColor(255, 255, 255);
        canvas.drawText(LocaleStrings.escapeText("オススメアプリ情報"), 120.0F, y0 - 17 - 14, 2);
        canvas.drawScaledRegion(layout.images[rect[1]], 0.0F, y0, this.keyHandler.getScaledWidth(), rect[5], rect[2], rect[3], rect[4], rect[5]);
        LineupItem firstItem = this.items[0];
        canvas.drawSprite(firstItem.getImage(), x0 + 5, y0 + 9);
        // The marker shows for frames 0 to 9, hides for 10 to 19, and so on.
        if (this.baseFrame / 10 % 2 == 0) {
            int cursorX = x0 + 5 + firstItem.getImage().getWidth() / 2 + 3;
            int cursorY = y0 + 9 + firstItem.getImage().getHeight() + 10;
            layout.draw(canvas, cursorX, cursorY, 1);
        }

        int textX = x0 + 40 + 33;
        int textY = y0 + 12;
        // The highlight appears only after the reveal and only while an item, not the title entry,
        // is selected.
        if (this.index < this.items.length && this.ready) {
            canvas.setColor(RenderCanvas.rgb(255, 187, 76));
            canvas.fillRect(textX, textY + 22 - 26, 160.0F, 61.0F);
        }

        // Built and measured once on the first draw; a height from 37 to 46 gives two reveal
        // steps, any other height three.
        if (this.textBlock == null) {
            String headline = firstItem.getName();
            this.textBlock = new TextBlock();
            this.textBlock.setSize(160.0F, 58.0F);
            this.textBlock.setColor(RenderCanvas.rgb(255, 255, 254));
            this.textBlock.setLineHeight(8);
            this.textBlock.setText(headline);
            this.textBlock.layout();
            int textHeight = this.textBlock.getHeight();
            if (textHeight > 36 && textHeight <= 46) {
                this.lineBreaks = new int[]{29, 58};
            } else {
                this.lineBreaks = new int[]{19, 38, 58};
            }
        }

        // Reveal the text one line every 10 frames after a 10-frame delay.
        int elapsed = this.baseFrame - 10;
        if (elapsed >= 0 && this.textBlock != null) {
            int line = elapsed / 10;
            if (!this.ready && line >= this.lineBreaks.length) this.ready = true;
            int clipLine = (line >= this.lineBreaks.length) ? this.lineBreaks.length - 1 : line;
            canvas.clipRect(0.0F, textY - 2, this.keyHandler.getScaledWidth(), this.lineBreaks[clipLine]);
            this.textBlock.draw(canvas, textX, textY - 2);
            canvas.resetClip();
        }

        if (this.ready) {
            GameHud.drawButtonWithOffset(canvas, 2, 0, y0, this.keyHandler.getScaledWidth(), 77, 131072);
        }

        int buttonY = y0 + 109;
        if (this.ready) {
            canvas.setColor(79, 79, 79);
            canvas.fillRect(x0 + 49, buttonY, 148.0F, 37.0F);
            canvas.setColor(217, 237, 255);
            canvas.fillRect(x0 + 49 + 1, buttonY + 1, 146.0F, 1.0F);
            canvas.setColor(108, 167, 255);
            canvas.fillRect(x0 + 49 + 1, buttonY + 2, 146.0F, 34.0F);
            canvas.setColor(255, 255, 254);
            String menuLabel = LocaleStrings.escapeText("タイトル画面へ");
            // Highlights the title entry when index equals items.length.
            boolean isLastItem = this.index == this.items.length;
            int[] dimensions = this.gameState.drawSelectList(canvas, menuLabel, 120, buttonY + 14, 2, isLastItem, 5, false, this, selectedIndex2);
            int left = dimensions[0];
            int top = dimensions[1];
            int width = dimensions[2];
            int height = dimensions[3];
            int menuFlags = 131072;
            // The upper bits (131072) route to this form's index through the masked switch in
            // getSettingValue and setSettingValue; the low bits carry items.length, the title
            // entry's index.
            menuFlags |= this.items.length;
            HudLayout frameGraphic = HudLayout.withFlags(256).margin(50, 50, 10, 20);
            GameHud.drawButtonEx(canvas, 2, left, top, width, height, menuFlags, frameGraphic);
        }
    }

    @Override
    public final boolean canExecute() {
        super.canExecute();
        LineupLoader loader = LineupLoader.getInstance();
        layout = new SpriteSheet();
        byte[] layoutData = ApiGateway.lookup("lineup_layout.dat");
        layout.load(layoutData);
        this.items = loader.getSelectedItems();
        this.index = this.items.length;
        this.gameState.saveGame();
        this.refreshSelection();
        return true;
    }

    @Override
    public final int getSettingValue(int code, int id) {
        // Masking keeps only the upper 16 bits, so any code of the form 131072 | n reaches the
        // index case; other codes go to the base class.
        code &= 0xFFFF0000;
        switch (code) {
            case 131072:
                return this.index;
            default:
                return super.getSettingValue(code, id);
        }
    }

    @Override
    public final void setSettingValue(int code, int index) {
        code &= 0xFFFF0000;
        switch (code) {
            case 131072:
                this.index = index;
                break;
            default:
                super.setSettingValue(code, index);
                break;
        }
    }

    @Override
    public final boolean perform() throws Exception {
        int shifted;
        super.perform();
        this.baseFrame = (this.baseFrame + 1) % 2147483647;
        if (this.ready) {
            if (this.uiManager.isPressed(131072)) {
                // Adding items.length + 1 before the modulo keeps the value non-negative: with 3
                // items and index 0, (0 - 1 + 4) % 4 = 3 wraps to the title entry.
                shifted = this.index - 1 + (this.items.length + 1);
                int entryCount = this.items.length + 1;
                this.index = shifted % entryCount;
            }

            if (this.uiManager.isPressed(524288)) {
                // Wraps forward: with 3 items and index 3, (3 + 1 + 4) % 4 = 0 returns to the
                // first item.
                shifted = this.index + 1 + (this.items.length + 1);
                int entryCount = this.items.length + 1;
                this.index = shifted % entryCount;
            }
            int selected;
            if (this.uiManager.isPressed(1048576)) {
                // Confirming on an item opens its url; on the title entry the form finishes.
                if (this.index < this.items.length) {
                    selected = this.index;
                    String url = this.items[selected].getUrl();
                    GameScreen.openUrl(url);
                } else {
                    return this.finish();
                }
            }
        }

        // Runs every frame whether or not the reveal is done, followed by a selection refresh.
        this.frameTimer.markDirty();
        this.refreshSelection();
        return true;
    }

    @Override
    public final boolean isCancelable() {
        super.isCancelable();
        // layout is static, so this release affects every LineupForm; canExecute loads a new sheet
        // each time it runs.
        if (layout != null) layout.release();
        layout = null;
        LineupLoader.getInstance().releaseImages();
        return true;
    }

    @Override
    public final boolean isRetryable() {
        return true;
    }

    @Override
    public final String toString() {
        return "LineupForm:" + this.baseIndex;
    }
}
