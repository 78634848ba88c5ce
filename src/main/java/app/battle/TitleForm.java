/*
 * Runs the title menus as a small state machine over four screens. setScreen rebuilds the rows
 * table and resets the cursor; perform turns keys into cursor moves or calls to select or back;
 * execute draws the same rows each frame, with one touch button per row. The rows table, cursor
 * and screen fields are shared by all three paths, and select dispatches on rows[cursor][0], using
 * rows[cursor][1] as the slot. The new-game choices live in fields that beginSetup resets before
 * the setup screen opens. While the overwrite question is open, perform waits on it and handles no
 * keys.
 */
package app.battle;

import java.util.Vector;

import app.effects.GameHud;
import app.namedialog.NameEntryDialog;
import battle.VillageState;
import game.GameState;
import ralrarex.android.ui.RenderCanvas;
import ralrarex.android.util.StringUtil;

/**
 * The scene that BootForm switches to once loading is done (GameState.nextScene). A new game
 * takes a save slot, the island's name, the leader from the unit table, the carry-over when the
 * system record holds one, and the tutorial skip, starts the game and saves it to the slot;
 * continuing loads a save or suspend slot, listed with the summaries the system record keeps.
 * Both go on to the field screen, GameForm.
 *
 * <p>Keys: UP/DOWN choose a row, SELECT takes it (LEFT/RIGHT also change the leader), SOFT2
 * goes back. A tap on a row chooses and takes it.</p>
 */
public class TitleForm extends BaseScreen {

    /**
     * Key bits tested through uiManager. Each is a single bit, so two can be OR-ed into one mask,
     * as in KEY_LEFT | KEY_RIGHT.
     */
    private static final int KEY_LEFT = 1 << 16;
    private static final int KEY_UP = 1 << 17;
    private static final int KEY_RIGHT = 1 << 18;
    private static final int KEY_DOWN = 1 << 19;
    private static final int KEY_SELECT = 1 << 20;
    private static final int KEY_SOFT2 = 1 << 22;
    /** Setting key of the row cursor; the touch rows carry it with their index. */
    private static final int ROW_KEY = 2 << 16;

    /**
     * Screen ids. setScreen builds rows from them, back steps between them, and execute picks row
     * height, placement and heading by them.
     */
    private static final int SCREEN_TOP = 0;
    private static final int SCREEN_NEW = 1;
    private static final int SCREEN_SETUP = 2;
    private static final int SCREEN_CONTINUE = 3;

    /**
     * Row kinds stored in rows[i][0]. select and label both switch on them.
     */
    private static final int ROW_NEW = 0;
    private static final int ROW_CONTINUE = 1;
    private static final int ROW_SAVE = 2;
    private static final int ROW_SUSPEND = 3;
    private static final int ROW_NAME = 4;
    private static final int ROW_LEADER = 5;
    private static final int ROW_INHERIT = 6;
    private static final int ROW_TUTORIAL = 7;
    private static final int ROW_START = 8;
    private static final int ROW_BACK = 9;

    /**
     * Also decides whether a save row starts a new game, on the new screen, or loads a save, on
     * the other screens.
     */
    private int screen;
    /** Rows of the screen: {row kind, slot}. */
    private int[][] rows;
    /**
     * Index into rows. The UP and DOWN wrap keeps it in range, and setScreen sets it back to 0
     * because the row count changes between screens.
     */
    private int cursor;
    /**
     * Slot picked on the new-game screen. ROW_START passes it to startNewGame.
     */
    private int slot;
    private String islandName;
    /**
     * Index into gameState.units. It is -1 only between beginSetup and its nextLeader call.
     */
    private int leader;
    private boolean inherit;
    private boolean skipTutorial;
    /** The overwrite question while it is open. */
    private Dialog confirm;

    public TitleForm() {
        super(1);
    }

    @Override
    public boolean canExecute() {
        super.canExecute();
        showMessage("", "\u623b\u308b");
        // Each activation starts on the top screen, with no overwrite question left over from
        // before.
        confirm = null;
        setScreen(SCREEN_TOP);
        return true;
    }

    @Override
    public final int getSettingValue(int key, int sub) {
        // Masking off the low 16 bits makes every row button's key ROW_KEY | i match. For example,
        // row 3's key 0x20003 masks to 0x20000, so each button reads and writes the one cursor.
        return (key & 0xFFFF0000) == ROW_KEY ? cursor : super.getSettingValue(key, sub);
    }

    @Override
    public final void setSettingValue(int key, int value) {
        if ((key & 0xFFFF0000) == ROW_KEY) {
            cursor = value;
        } else {
            super.setSettingValue(key, value);
        }
    }

    @Override
    public boolean perform() throws Exception {
        super.perform();
        if (confirm != null) {
            // While the question is still open and its task is active, the frame is consumed and
            // no keys are read.
            if (confirm.isOpen() && GameState.isTaskActive(confirm)) {
                return true;
            }
            // Index 0 is the first of the two tab-separated choices given to createDialog, so only
            // that answer starts setup. Any other answer just closes the question.
            boolean yes = confirm.selectedIndex == 0;
            confirm = null;
            if (yes) {
                beginSetup();
            }
            return true;
        }
        if (uiManager.isRepeated(KEY_UP)) {
            // Adding rows.length - 1 instead of subtracting 1 keeps the value non-negative. With 5
            // rows, UP from row 0 gives (0 + 4) % 5 = 4, the last row.
            cursor = (cursor + rows.length - 1) % rows.length;
        } else if (uiManager.isRepeated(KEY_DOWN)) {
            cursor = (cursor + 1) % rows.length;
        } else if (uiManager.isPressed(KEY_LEFT | KEY_RIGHT) && rows[cursor][0] == ROW_LEADER) {
            nextLeader(uiManager.isPressed(KEY_LEFT) ? -1 : 1);
        } else if (uiManager.isPressed(KEY_SELECT)) {
            select();
        } else if (uiManager.isPressed(KEY_SOFT2)) {
            back();
        }
        return true;
    }

    private void setScreen(int next) {
        screen = next;
        cursor = 0;
        Vector list = new Vector();
        if (next == SCREEN_TOP) {
            list.addElement(new int[]{ROW_NEW, 0});
            list.addElement(new int[]{ROW_CONTINUE, 0});
        } else if (next == SCREEN_NEW) {
            list.addElement(new int[]{ROW_SAVE, 0});
            list.addElement(new int[]{ROW_SAVE, 1});
            list.addElement(new int[]{ROW_BACK, 0});
        } else if (next == SCREEN_SETUP) {
            list.addElement(new int[]{ROW_NAME, 0});
            list.addElement(new int[]{ROW_LEADER, 0});
            // The carry-over row appears only when a snapshot exists, so the setup screen has 5 or
            // 6 rows.
            if (hasCarryOver()) {
                list.addElement(new int[]{ROW_INHERIT, 0});
            }
            list.addElement(new int[]{ROW_TUTORIAL, 0});
            list.addElement(new int[]{ROW_START, 0});
            list.addElement(new int[]{ROW_BACK, 0});
        } else {
            // The order of the save-data transfer screen: suspend 1, save 1, suspend 2, save 2.
            list.addElement(new int[]{ROW_SUSPEND, 0});
            list.addElement(new int[]{ROW_SAVE, 0});
            list.addElement(new int[]{ROW_SUSPEND, 1});
            list.addElement(new int[]{ROW_SAVE, 1});
            list.addElement(new int[]{ROW_BACK, 0});
        }
        rows = new int[list.size()][];
        list.copyInto(rows);
    }

    private void select() throws Exception {
        int[] row = rows[cursor];
        switch (row[0]) {
            case ROW_NEW:
                setScreen(SCREEN_NEW);
                break;
            case ROW_CONTINUE:
                // The continue screen opens only if at least one of the four slots is in use.
                // Otherwise a dialog shows the first default message.
                if (isSaved(false, 0) || isSaved(false, 1) || isSaved(true, 0) || isSaved(true, 1)) {
                    setScreen(SCREEN_CONTINUE);
                } else {
                    chain(Dialog.create(GameState.defaultMessages[0]));
                }
                break;
            case ROW_SAVE:
            case ROW_SUSPEND:
                // Only the continue screen has suspend rows, so backup matters only when loading.
                boolean backup = row[0] == ROW_SUSPEND;
                if (screen == SCREEN_NEW) {
                    slot = row[1];
                    // An occupied slot raises the question; perform handles the answer on later
                    // frames. An empty slot goes straight to setup.
                    if (isSaved(false, slot)) {
                        confirm = Dialog.createDialog(formatUnitLabel("\uff7e\uff70\uff8c\uff9e\uff83\uff9e\uff70\uff80<0>\u306b\u4e0a\u66f8\u304d\u3057\u307e\u3059\u304b",
                                String.valueOf(slot + 1)), "\u306f\u3044\t\u3044\u3044\u3048");
                        chain(confirm);
                    } else {
                        beginSetup();
                    }
                } else if (isSaved(backup, row[1])) {
                    // Loading is followed by removing gameState.sceneSprite from the frame timer,
                    // the same ending as ROW_START. An empty slot does nothing.
                    gameState.loadSlot(row[1], backup);
                    frameTimer.removeTask(gameState.sceneSprite);
                }
                break;
            case ROW_NAME:
                String name = new NameEntryDialog("\u5cf6\u306e\u540d\u524d\u3092\u5165\u529b\u3057\u3066\u4e0b\u3055\u3044", islandName,
                        "\u5cf6\u306e\u540d\u524d").show(uiManager);
                // A null result leaves the current name in place.
                if (name != null) {
                    islandName = name;
                }
                break;
            case ROW_LEADER:
                nextLeader(1);
                break;
            case ROW_INHERIT:
                inherit = !inherit;
                break;
            case ROW_TUTORIAL:
                skipTutorial = !skipTutorial;
                break;
            case ROW_START:
                // The leader goes in as the result of copyAtLevel(1) on its unit-table entry.
                gameState.startNewGame(slot, gameState.units[leader].copyAtLevel(1), islandName, inherit, skipTutorial);
                // The in-game clock is set before the first save, so the slot's summary has a date.
                GameState.sync();
                gameState.saveSlot(false);
                frameTimer.removeTask(gameState.sceneSprite);
                break;
            // Also covers ROW_BACK.
            default:
                back();
                break;
        }
    }

    private void back() {
        // Setup returns to slot choice, the new and continue screens return to the top, and the
        // top screen ignores the key.
        if (screen == SCREEN_SETUP) {
            setScreen(SCREEN_NEW);
        } else if (screen != SCREEN_TOP) {
            setScreen(SCREEN_TOP);
        }
    }

    /** The choices of a new game, with the village's own default name. */
    private void beginSetup() {
        // The name is reset from a fresh VillageState each time setup opens, so an earlier entry
        // does not carry over.
        islandName = new VillageState().villageName;
        // Starting from -1 makes nextLeader(1) land on the first matching unit at or after index
        // 0.
        leader = -1;
        nextLeader(1);
        inherit = hasCarryOver();
        skipTutorial = false;
        setScreen(SCREEN_SETUP);
    }

    /** Steps to the next or previous of the island's people (unit kind 0) in the unit table. */
    private void nextLeader(int step) {
        int count = gameState.units.length;
        for (int i = 0; i < count; i++) {
            // The outer modulo keeps negative steps in range. With leader 0, step -1 and count 10,
            // (-1 % 10 + 10) % 10 = 9. The loop tries at most count units.
            leader = ((leader + step) % count + count) % count;
            if (gameState.units[leader] != null && gameState.units[leader].kind == 0) {
                return;
            }
        }
    }

    /** Whether the system record holds a carry-over snapshot, as startNewGame tests it. */
    private boolean hasCarryOver() {
        return gameState.record.blobs[6].length > 0;
    }

    private boolean isSaved(boolean backup, int index) {
        // Save slots are at ints 6 and 7 and suspend slots at 8 and 9, with -1 marking an empty
        // slot. Suspend slot 1 reads ints[9].
        return gameState.record.ints[(backup ? 8 : 6) + index] != -1;
    }

    /** The summary the system record keeps for a slot: island, in-game date and money. */
    private String summary(boolean backup, int index) {
        if (!isSaved(backup, index)) {
            return GameState.defaultMessages[0];
        }
        // The same int that marks the slot as used holds its encoded date. date[2] is split by 100
        // into two fields, the second padded to two digits, so 905 gives 9 and 05.
        int[] date = GameState.decodeDate(gameState.record.ints[(backup ? 8 : 6) + index]);
        // The name strings are at 2-3 for saves and 6-7 for suspends; the money strings at 4-5 and
        // 8-9 are parsed as long.
        return gameState.record.strings[(backup ? 6 : 2) + index] + " "
                + formatUnitLabel("<0>\u5e74<1>\u6708 <2>:<3>", date[0] + "\t" + date[1] + "\t" + (date[2] / 100)
                + "\t" + StringUtil.padLeft(String.valueOf(date[2] % 100), 2, '0')) + " "
                + formatCurrency("\uff27", Long.parseLong(gameState.record.strings[(backup ? 8 : 4) + index]));
    }

    private String label(int[] row) {
        switch (row[0]) {
            case ROW_NEW:
                return "\u306f\u3058\u3081\u304b\u3089";
            case ROW_CONTINUE:
                return "\u3064\u3065\u304d\u304b\u3089";
            case ROW_SAVE:
                // Slot numbers are shown from 1, so slot index 0 appears as 1.
                return formatUnitLabel("\uff7e\uff70\uff8c\uff9e\uff83\uff9e\uff70\uff80<0>", String.valueOf(row[1] + 1));
            case ROW_SUSPEND:
                return formatUnitLabel("\u4e2d\u65ad\uff83\uff9e\uff70\uff80<0>", String.valueOf(row[1] + 1));
            case ROW_NAME:
                return "\u5cf6\u306e\u540d\u524d  " + islandName;
            case ROW_LEADER:
                // Reads units[leader], so it relies on beginSetup having set a leader before the
                // setup rows are drawn.
                return "\u30ea\u30fc\u30c0\u30fc  " + gameState.units[leader].name;
            case ROW_INHERIT:
                return "\u5f15\u304d\u7d99\u304e  " + (inherit ? "\u3059\u308b" : "\u3057\u306a\u3044");
            case ROW_TUTORIAL:
                return "\u30c1\u30e5\u30fc\u30c8\u30ea\u30a2\u30eb  " + (skipTutorial ? "\u3068\u3070\u3059" : "\u898b\u308b");
            case ROW_START:
                return "\u3053\u306e\u5185\u5bb9\u3067\u306f\u3058\u3081\u308b";
            default:
                return "\u623b\u308b";
        }
    }

    @Override
    public void execute(RenderCanvas canvas) {
        super.execute(canvas);
        canvas.translate(0, 0);
        GameHud hud = GameHud.getInstance();
        int width = hud.getScaledWidth();
        int height = hud.getScaledHeight();
        canvas.setColor(20, 60, 110);
        canvas.fillRect(0.0F, 0.0F, width, height);
        // Slot rows need 34 pixels for the label at y + 3 and the summary at y + 18. Other rows
        // take 20.
        int rowHeight = screen == SCREEN_NEW || screen == SCREEN_CONTINUE ? 34 : 20;
        // Top-screen rows sit 24 pixels above the bottom; the others are centred. With height 320
        // and two 20-pixel rows, top is 320 - 24 - 40 = 256.
        int top = screen == SCREEN_TOP ? height - 24 - rows.length * rowHeight : (height - rows.length * rowHeight) / 2;
        String heading = screen == SCREEN_NEW ? "\u30bb\u30fc\u30d6\u3059\u308b\u5834\u6240\u3092\u9078\u3093\u3067\u4e0b\u3055\u3044"
                : screen == SCREEN_SETUP ? "\u65b0\u3057\u3044\u5cf6"
                : screen == SCREEN_CONTINUE ? "\u3064\u3065\u304d\u304b\u3089" : null;
        canvas.setColor(255, 255, 255);
        if (heading != null) {
            canvas.drawText(heading, width / 2, top - 20, 2);
        }
        for (int i = 0; i < rows.length; i++) {
            int y = top + i * rowHeight;
            boolean slotRow = rows[i][0] == ROW_SAVE || rows[i][0] == ROW_SUSPEND;
            // The cursor row gets a bluer fill than the other rows.
            canvas.setColor(i == cursor ? 200 : 240, i == cursor ? 220 : 240, 255);
            canvas.fillRect(10.0F, y + 1, width - 20, rowHeight - 2);
            canvas.setColor(30, 30, 30);
            canvas.drawText(label(rows[i]), 16, y + 3);
            if (slotRow) {
                canvas.drawText(summary(rows[i][0] == ROW_SUSPEND, rows[i][1]), 24, y + 18);
            }
            // Key ROW_KEY | i ties this button to row i through getSettingValue and
            // setSettingValue.
            GameHud.drawButtonWithOffset(canvas, 3, 10, y, width - 20, rowHeight, ROW_KEY | i);
        }
    }
}
