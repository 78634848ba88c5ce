/*
 * Shared base for game screens run as tasks. canExecute caches the game singletons and resets
 * input, and execute and perform advance the two tick counters that animate the cursor arrows. The
 * drawing helpers lay out titled panels with animated arrows; drawBox and drawBoxAt both go
 * through drawFrame, which fills one reused twelve-slot array with frame and inner-box edges.
 * Settings are read and written through a key whose upper 16 bits pick a field in the game's
 * record or staging data, and formatCurrency reads one of those fields to choose how amounts are
 * shown. canExecute must run before any drawing or setting method, since those use the fields it
 * sets.
 */
package app.battle;

import game.GameState;
import app.effects.GameHud;
import app.effects.LayoutInfo;
import app.effects.OverlayScreen;
import app.effects.ParticleManager;
import ralrarex.android.touch.HudEvent;
import ralrarex.android.loop.BaseTask;
import ralrarex.android.ui.GameScreen;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.RenderCanvas;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.util.BitOps;
import ralrarex.android.util.LocaleStrings;
import ralrarex.android.util.StringUtil;
import ralrarex.game.server.ServerApi;

public class BaseScreen extends BaseTask implements TouchFilter {

    /**
     * Allocated once and refilled by every drawFrame call, so an array returned earlier is
     * overwritten by the next frame draw.
     */
    private int[] hitBox;
    protected GameScreen uiManager;
    protected FrameTimer frameTimer;
    protected GameHud keyHandler;
    protected int updateTicks;
    protected int animTicks;
    protected Dialog lastResult;
    /**
     * Set to -1 by canExecute each time the screen starts.
     */
    public int selectedIndex;
    protected LayoutInfo touchHandler;
    protected IApplication app;
    protected GameState gameState;

    protected BaseScreen(int type) {
        super(type);
    }

    /**
     * Builds the digits right to left and puts a comma before each new group of three: -1234567
     * gives -1,234,567, 999 gives 999 and 0 gives 0.
     */
    private static String formatThousands(long amount) {
        boolean isNegative = amount < 0;
        String sAmt = String.valueOf(Math.abs(amount));
        String formatted = "";
        int digitCount = 0;
        int i = sAmt.length() - 1;
        while (i >= 0) {
            if (digitCount > 0 && digitCount % 3 == 0) {
                formatted = "," + formatted;
            }
            formatted = sAmt.charAt(i) + formatted;
            digitCount++;
            i--;
        }
        if (isNegative) {
            formatted = "-" + formatted;
        }
        return formatted;
    }

    /**
     * The form depends on the unit and on record.ints[21], where 1 picks the dollar form. For 万円
     * or 万 with the flag, 125 gives $12.5k and -125 gives $-12.5k. Without the flag, a
     * non-Japanese locale turns 125 into ¥1,250k and Japanese turns it into 125万. For 円 with the
     * flag, 12345 gives $123, and in Japanese 円 falls through to the general case as 12,345円.
     */
    public static String formatCurrency(String unit, long amount) {
        boolean numberBeforeUnit = GameState.getInstance().record
                .ints[21] == 1;
        if (!unit.equals("万円") && !unit.equals("万")) {
            if (unit.equals("円")) {
                if (numberBeforeUnit) {
                    return "$" + formatThousands(amount / 100L);
                }
                if (!LocaleStrings.isJapanese()) {
                    return "¥" + formatThousands(amount);
                }
            } else if (unit.equals("\\")) {
                if (numberBeforeUnit) {
                    return "$" + formatThousands(amount / 100L);
                }
                if (!LocaleStrings.isJapanese()) {
                    return "¥" + formatThousands(amount);
                }
                return "\\" + formatThousands(amount);
            }
            // Any other unit is appended after the number, which is divided by 100 when the flag
            // is set: 12345 with unit pts gives 123pts.
            return numberBeforeUnit
                    ? formatThousands(amount / 100L) + unit
                    : formatThousands(amount) + unit;
        }
        if (numberBeforeUnit) {
            long whole = Math.abs(amount) / 10L;
            long frac = Math.abs(amount) % 10L;
            return "$" + (amount < 0 ? "-" : "") + formatThousands(whole) + "." + frac + "k";
        }
        if (!LocaleStrings.isJapanese()) {
            return "¥" + formatThousands(amount * 10L) + "k";
        }
        return formatThousands(amount) + unit;
    }

    public static String formatUnitLabel(String unit, String text) {
        return StringUtil.fillPlaceholder(LocaleStrings.escapeText(unit), text);
    }

    /**
     * The last three ints are insets, as drawBox names them (insetX, insetTop, insetBottom). Flag
     * bit 1 and bit 2 each draw one arrow icon, and bit 4 draws the inner box.
     */
    private int[] drawFrame(
            RenderCanvas canvas,
            int border,
            int height,
            String title,
            int confirm,
            int cancel,
            int indent,
            int flags) {
        if (hitBox == null) {
            hitBox = new int[12];
        }

        gameState.drawPanel(canvas, border + 2, height, 0, title, true);

        // Arrows are drawn only while this screen is the top task. Their offset animTicks % 20 / 5
        // steps through 0 to 3, one step every 5 ticks.
        if (GameState.isTopTask(this)) {
            if (BitOps.hasBits(flags, 1)) {
                gameState.iconBank.sets[27].draw(canvas,
                        120 - border / 2 + 15 - animTicks % 20 / 5,
                        (ServerApi.screenHeight - height) / 2 + 12,
                        gameState.iconBank.images, 0);
            }
            if (BitOps.hasBits(flags, 2)) {
                gameState.iconBank.sets[27].draw(canvas,
                        border / 2 + 120 - 15 + animTicks % 20 / 5 - 5,
                        (ServerApi.screenHeight - height) / 2 + 12,
                        gameState.iconBank.images, 1);
            }
        }

        // Slots 0 to 3 are the outer top, right, bottom and left edges, with 4 and 5 as inclusive
        // width and height; slots 6 to 9 are the inner top, right, bottom and left, with 10 and 11
        // as inner width and height. For example, border 200, height 100 and insets 8, 20 and 10
        // give outer right 200 and bottom 102 (size 201 by 85), and inner left 8, right 192, top
        // 38 and bottom 92 (size 185 by 55).
        hitBox[0] = 18;
        hitBox[3] = 0;
        hitBox[1] = hitBox[3] + border;
        hitBox[2] = hitBox[0] + height - 16;
        hitBox[4] = hitBox[1] - hitBox[3] + 1;
        hitBox[5] = hitBox[2] - hitBox[0] + 1;
        hitBox[9] = hitBox[3] + confirm;
        hitBox[7] = hitBox[1] - confirm;
        hitBox[6] = hitBox[0] + cancel;
        hitBox[8] = hitBox[2] - indent;
        hitBox[10] = hitBox[7] - hitBox[9] + 1;
        hitBox[11] = hitBox[8] - hitBox[6] + 1;

        if (BitOps.hasBits(flags, 4)) {
            gameState.drawFrameBox(
                    canvas,
                    hitBox[9],
                    hitBox[6],
                    hitBox[7],
                    hitBox[8]);
        }

        return hitBox;
    }

    @Override
    public void execute(RenderCanvas canvas) {
        // The modulo keeps the counter from overflowing: from Integer.MAX_VALUE - 1 the next value
        // is 0.
        animTicks = (animTicks + 1) % Integer.MAX_VALUE;
    }

    /**
     * Draws two arrow slots on either side of a span width wide that starts at x. As animTicks
     * runs through its 20-tick cycle, both move outward by 0 to 3 pixels.
     */
    public final void drawCursorArrows(
            RenderCanvas canvas,
            int x,
            int y,
            int width) {
        GameHud.drawSlot(
                canvas,
                18,
                x - animTicks % 20 / 5,
                y + 10,
                gameState.iconBank.sets[27],
                0,
                16);
        GameHud.drawSlot(
                canvas,
                18,
                x + animTicks % 20 / 5 + width - 2,
                y + 10,
                gameState.iconBank.sets[27],
                1,
                18);
    }

    protected final void drawTitledItem(
            RenderCanvas canvas,
            int x,
            int y,
            int width,
            String title,
            int index,
            int total) {
        // A page count is added only when total is above 1, so index 0 of 3 gives "Title 1/3".
        String label = 1 < total
                ? title + " " + (index + 1) + "/" + total
                : title;
        gameState.drawPanel(canvas, x, y, width, label, true);

        if (GameState.isTopTask(this)) {
            // These arrows shift by one pixel, alternating, every 20 ticks.
            GameHud.drawSlot(
                    canvas,
                    1,
                    18 + animTicks / 20 % 2,
                    11,
                    gameState.iconBank.sets[27],
                    0,
                    16);
            GameHud.drawSlot(
                    canvas,
                    1,
                    x - 19 - animTicks / 20 % 2,
                    11,
                    gameState.iconBank.sets[27],
                    1,
                    18);
        }
    }

    @Override
    public boolean canExecute() {
        // Every start refetches these singletons. The drawing and setting methods rely on these
        // fields.
        this.app = IApplication.getInstance();
        this.gameState = GameState.getInstance();
        this.uiManager = GameScreen.getInstance();
        this.frameTimer = FrameTimer.acquireLock();
        this.keyHandler = OverlayScreen.mainPanel;
        this.touchHandler = OverlayScreen.subPanel;
        this.selectedIndex = -1;
        this.uiManager.clearInput();
        ParticleManager.getInstance().removeByAnchor(this.keyHandler);
        return true;
    }

    protected final boolean selectAndStart(String key, String value) {
        // A blank text finds no dialog, so nothing is put over the screen (LineupForm passes
        // blanks every frame, ConnectForm on start).
        if (key.length() == 0) {
            return true;
        }
        // lastResult keeps the created dialog for subclasses, and the method returns whatever
        // chain returns for it.
        this.lastResult = Dialog.createDialog(key, value);
        return this.chain(this.lastResult);
    }

    public boolean acceptEvent(HudEvent event) {
        return true;
    }

    protected final int[] drawBox(
            RenderCanvas canvas,
            int width,
            int height,
            String title,
            int insetX,
            int insetTop,
            int insetBottom) {
        // Always passes flag 4, so the inner box is drawn and the arrows are not; drawBoxAt lets
        // the caller choose the flags.
        return this.drawFrame(canvas, width, height, title, insetX, insetTop, insetBottom, 4);
    }

    protected final int[] drawBoxAt(
            RenderCanvas canvas,
            int width,
            int height,
            String title,
            int insetX,
            int insetTop,
            int insetBottom,
            int flags) {
        return this.drawFrame(canvas, width, height, title, insetX, insetTop, insetBottom, flags);
    }

    @Override
    public int getSettingValue(int key, int subIndex) {
        int result = 0;
        // Only the upper 16 bits select the setting, and the low bits and subIndex are ignored, so
        // key 524291 (524288 + 3) reads record.ints[3]. An unmatched key reads 0, including 65536,
        // which only setSettingValue handles.
        switch (key & -65536) {
            case 393216:
                result = this.gameState.staging.ints[6];
                break;
            case 458752:
                result = this.gameState.staging.ints[7];
                break;
            case 524288:
                result = this.gameState.record
                        .ints[3];
                break;
            case 589824:
                result = this.gameState.record
                        .ints[4];
                break;
            case 655360:
                result = this.gameState.record
                        .ints[21];
                break;
            case 720896:
                result = this.gameState.record
                        .ints[20];
                break;
        }
        return result;
    }

    @Override
    public void setSettingValue(int key, int value) {
        SoundPlayer soundPlayer = SoundPlayer.getInstance();
        switch (key & -65536) {
            case 65536:
                // The value is a bit position: 2 sets the flags to 4.
                this.uiManager.setFlags(1 << value);
                break;
            case 393216:
                // staging.ints[6] counts as enabled only when it is 1, and the change is saved
                // straight away.
                this.gameState.staging.ints[6] = value;
                this.uiManager.setEnabled(value == 1);
                this.gameState.saveGame();
                this.frameTimer.markDirty();
                break;
            case 458752:
                this.gameState.staging.ints[7] = value;
                break;
            case 524288:
                // Nothing happens unless the value differs. The channel-0 volume is value times
                // 51, so 5 gives 255 and 0 mutes the channel.
                if (this.gameState.record
                        .ints[3] != value) {
                    this.gameState.record
                            .ints[3] = value;
                    soundPlayer.setVolume(
                            0,
                            this.gameState.record
                                            .ints[3]
                                    * 51);
                    soundPlayer.setMuted(
                            0,
                            this.gameState.record
                                            .ints[3]
                                    == 0);
                    soundPlayer.restoreVolumes();
                }
                break;
            case 589824:
                // Same steps as channel 0 but for channel 1, after which applyVolume is called
                // with record.ints[8].
                if (this.gameState.record
                        .ints[4] != value) {
                    this.gameState.record
                            .ints[4] = value;
                    soundPlayer.setVolume(
                            1,
                            this.gameState.record
                                            .ints[4]
                                    * 51);
                    soundPlayer.setMuted(
                            1,
                            this.gameState.record
                                            .ints[4]
                                    == 0);
                    soundPlayer.restoreVolumes();
                    soundPlayer.applyVolume(
                            this.gameState.record.ints[8]);
                }
                break;
            case 655360:
                // This is the same field that formatCurrency reads to choose its form.
                this.gameState.record
                        .ints[21] = value;
                this.frameTimer.markDirty();
                break;
            case 720896:
                // The whole change is ignored while ServerApi.offline is set. Otherwise the value
                // goes to both ints[20] and ints[26]. A value of -1 passes -1 to setOrientation,
                // any other value reapplies the current orientation, and an existing popup is made
                // visible again.
                if (!ServerApi.offline) {
                    this.gameState.record
                            .ints[20] = value;
                    this.gameState.record
                            .ints[26] = value;
                    if (value == -1) {
                        this.app.setOrientation(-1);
                    } else {
                        this.app.setOrientation(this.app
                                .getOrientation());
                    }
                    this.gameState.saveGame();
                    this.frameTimer.markDirty();
                    if (this.uiManager.getPopup() != null) {
                        this.uiManager.getPopup().setVisible(true);
                    }
                }
                break;
        }
    }

    @Override
    public boolean perform() throws Exception {
        // Wraps the same way as animTicks in execute.
        this.updateTicks = (this.updateTicks + 1) % Integer.MAX_VALUE;
        return true;
    }

    /**
     * slot must be a valid index into GameState.emptyStrings, whose entry 0 is always passed
     * first.
     */
    public final void playClickSound(int slot) {
        this.showMessage(
                GameState.emptyStrings[0],
                GameState.emptyStrings[slot]);
    }

    @Override
    public boolean isCancelable() {
        // Clears the particles anchored to the main panel, as canExecute also does on start.
        ParticleManager.getInstance().removeByAnchor(this.keyHandler);
        return true;
    }

    @Override
    public boolean isRetryable() {
        return true;
    }

    /**
     * True only when this task is the frame loop's top task and the application is in the
     * foreground.
     */
    protected final boolean isCurrentScreen() {
        return (this == FrameTimer.acquireLock().getTopTask())
                && this.app.isForeground();
    }
}
