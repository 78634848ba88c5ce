/*
 * The island's main screen. Each frame, perform either waits for the open menu Dialog and hands
 * its answer to answer(), or runs one game step and then reads the keys for the island or the
 * world map. The menus share state: menuId tells answer which menu was closed, listItems and
 * listPage hold the paged list, and chosenCell and chosen carry the picked item into the follow-up
 * menu. A menu is opened only through openMenu, and its answer is handled only after the window
 * has closed. execute draws, bottom to top: sky, island or world, time-of-day shade, expedition
 * strip, notice, header and touch bar.
 */
package app.battle;

import java.util.Vector;

import app.effects.GameHud;
import app.forms.ShopForm;
import battle.Equipment;
import battle.MapCell;
import battle.TileMap;
import battle.TileMap2;
import battle.Unit2;
import battle.UnitState;
import battle.VillageState;
import game.GameState;
import game.data.Card;
import game.data.City;
import game.data.Condition;
import game.data.Encounter;
import game.data.Facility;
import game.data.Mission;
import game.data.Resource;
import ralrarex.android.ui.RenderCanvas;
import ralrarex.android.ui.SpriteSheet;
import ralrarex.android.util.StringUtil;

/**
 * The main field screen (task type 2): the island of GameState.village, its header (island, date,
 * money, resources) and a bar of touch keys. Each frame it runs the game step that the loop's
 * GameState.update leaves out (messages, popups, notices, the map's tick with the clock, the
 * village's phases, the expedition, the visitors).
 *
 * <p>Keys: the arrows move the cursor over the map cells, SELECT opens the cell (build there),
 * SOFT1 opens the menu (facilities, members, expedition, world map, shop, save, system: suspend,
 * save-data transfer, settings), SOFT2 switches between the island and the world map. Choices are
 * Dialog windows.</p>
 */
public class GameForm extends BaseScreen {

    /** Height of the header over the field in virtual pixels; the field starts here. */
    public static int scrollY = 32;

    /** Scale of the field in percent. */
    public int zoom = 100;

    /**
     * Sprites held for a change of scene away from the field; null when there are none. BattleForm
     * releases them when a lost battle sends the party home.
     */
    public SpriteSheet transition;

    /**
     * Key masks as bits of the input state. Bits 16 to 22 cover the arrows, SELECT and the two
     * soft keys.
     */
    private static final int KEY_LEFT = 1 << 16;
    private static final int KEY_UP = 1 << 17;
    private static final int KEY_RIGHT = 1 << 18;
    private static final int KEY_DOWN = 1 << 19;
    private static final int KEY_SELECT = 1 << 20;
    private static final int KEY_SOFT1 = 1 << 21;
    private static final int KEY_SOFT2 = 1 << 22;

    /** The touch keys at the bottom: labels and key codes. */
    private static final String[] BAR_LABELS = {"\u25c0", "\u25b2", "\u25bc", "\u25b6", "\u6c7a\u5b9a", "\uff92\uff86\uff6d\uff70", "\u5730\u56f3"};
    /**
     * Bit numbers rather than masks (16 is KEY_LEFT's bit), in bar order: left, up, down, right,
     * select, soft 1, soft 2. drawBar passes them on as the touch key codes and checks for 22 to
     * relabel the SOFT2 button.
     */
    private static final int[] BAR_KEYS = {16, 17, 19, 18, 20, 21, 22};
    /**
     * drawWorld also uses this to centre the map in the space between the header and the bar.
     */
    private static final int BAR_HEIGHT = 20;

    /** Sky colour per time slot (morning, day, evening, night). */
    private static final int[][] SKY = {{150, 190, 235}, {90, 170, 240}, {235, 150, 90}, {30, 40, 90}};
    /** Shade per time slot: colour and alpha at full strength. */
    private static final int[][] SHADE = {{255, 220, 180, 30}, {0, 0, 0, 0}, {255, 120, 40, 60}, {0, 10, 50, 120}};

    /** Setting keys of BaseScreen shown in the settings menu, and their names. */
    private static final int[] SETTING_KEYS = {8 << 16, 9 << 16, 10 << 16, 11 << 16, 6 << 16};
    /**
     * Kept in the same order as SETTING_KEYS: openSettings and changeSetting use one index for
     * both arrays, and that index is also the choice index of the settings menu. Entries 0 and 1
     * show as numbers, entry 3 switches between -1 and 0, and entries 2 and 4 switch between 0 and
     * 1.
     */
    private static final String[] SETTING_NAMES = {"BGM", "\u52b9\u679c\u97f3", "\u91d1\u984d\u306e\u8868\u793a", "\u753b\u9762\u306e\u5411\u304d", "\u30bf\u30c3\u30c1\u64cd\u4f5c"};

    /** Entries shown per page of a list menu. */
    private static final int PAGE = 6;

    /**
     * Values of menuId that answer switches on. MENU_NOTICE has no case there, so closing a notice
     * leads nowhere.
     */
    private static final int MENU_NOTICE = 0;
    private static final int MENU_MAIN = 1;
    private static final int MENU_CELL = 2;
    private static final int MENU_BUILD = 3;
    private static final int MENU_FACILITIES = 4;
    private static final int MENU_LEVEL_UP = 5;
    private static final int MENU_MEMBERS = 6;
    private static final int MENU_MEMBER = 7;
    private static final int MENU_DISMISS = 8;
    private static final int MENU_EXPEDITION = 9;
    private static final int MENU_SYSTEM = 10;
    private static final int MENU_SETTINGS = 11;
    private static final int MENU_INVEST = 12;
    private static final int MENU_MISSIONS = 13;

    /**
     * These stay 240 until resetState reads the HUD's scaled size, which canExecute does on entry.
     */
    private int width = 240;
    private int height = 240;
    /**
     * Decides whether perform reads worldKeys or fieldKeys and whether execute draws the world or
     * the island.
     */
    private boolean worldView;
    /**
     * Map cell under the cursor. clampCursor keeps it within the map after every move and refresh.
     */
    private int cursorCol;
    private int cursorRow;
    /**
     * Index into worldTargets. It wraps at both ends and is set back to 0 whenever openWorld
     * rebuilds the targets.
     */
    private int worldCursor;
    /**
     * Visible world tiles that carry a town, leaving out the focus tile. openWorld fills it.
     */
    private final Vector worldTargets = new Vector();

    /** The open menu window and what it asks; null when none is open. */
    private Dialog menu;
    /**
     * Which menu the open Dialog asks. perform reads it only after the window has closed.
     */
    private int menuId;
    /**
     * Kept so that listChoice can reopen the next page under the same title.
     */
    private String listTitle;
    /**
     * Shared by every list menu. Each open* method clears and refills it before listPage is set to
     * 0.
     */
    private final Vector listItems = new Vector();
    private int listPage;
    /**
     * Cell picked in openCell. MENU_BUILD reads it once a card has been chosen.
     */
    private MapCell chosenCell;
    /**
     * The facility, member or world tile that the last list or world choice picked. MENU_LEVEL_UP,
     * MENU_MEMBER, MENU_DISMISS and MENU_INVEST cast it back to its type.
     */
    private Object chosen;

    public GameForm() {
        super(2);
        // fieldKeys subtracts this header height from the cursor cell's screen y before it moves
        // the camera target.
        ScreenLayout.headerHeight = scrollY;
    }

    // ── called by other screens ────────────────────────────────────────────

    /** Makes the screen ready to be shown again: menus closed, the island in view. */
    public final void prepare() {
        // Any open menu is dropped without being answered.
        menu = null;
        worldView = false;
        refresh();
    }

    /** Takes in changes the village went through while the screen was not on top, and redraws. */
    public final void refresh() {
        // The village may have changed its map while the screen was away, so the cursor is clamped
        // again before the redraw.
        clampCursor();
        FrameTimer.acquireLock().markDirty();
    }

    /** Back to the plain layout after the display changed. */
    public final void reset() {
        zoom = 100;
        resetState();
    }

    /** Takes the size of the screen afresh, after the offscreen image was rebuilt. */
    public final void resetState() {
        // The size taken here is used by the sky fill, both map views and the bar.
        GameHud hud = GameHud.getInstance();
        width = hud.getScaledWidth();
        height = hud.getScaledHeight();
        FrameTimer.acquireLock().markDirty();
    }

    /** The sky colour {r, g, b} of the time of day. */
    public final int[] getSkyColors() {
        // currentTimeSlot picks the row, so a new colour appears as the slot changes, with no
        // blending in between.
        return SKY[GameState.currentTimeSlot()];
    }

    /** Shades the screen with the light of the time of day, percent of its full strength. */
    public final void draw(RenderCanvas canvas, int percent) {
        // The alpha is scaled by percent. Example: the night row has 120 at full strength, 120 at
        // 100 percent and 60 at 50 percent. The day row's 0 skips the fill entirely.
        int[] shade = SHADE[GameState.currentTimeSlot()];
        int alpha = shade[3] * percent / 100;
        if (alpha > 0) {
            GameHud hud = GameHud.getInstance();
            canvas.setBlend(1, alpha, 255 - alpha);
            canvas.setColor(shade[0], shade[1], shade[2]);
            canvas.fillRect(0.0F, 0.0F, hud.getScaledWidth(), hud.getScaledHeight());
            // The blend is reset so that later drawing is not shaded as well.
            canvas.resetBlend();
        }
    }

    /** Draws the header (island, date, money and resources) with its top left at (x, y). */
    public final void drawAt(RenderCanvas canvas, int x, int y) {
        GameState state = GameState.getInstance();
        VillageState village = state.village;
        int w = GameHud.getInstance().getScaledWidth();
        canvas.setColor(40, 60, 90);
        canvas.fillRect(x, y, w, scrollY);
        canvas.setColor(255, 255, 255);
        canvas.drawText(village.villageName, x + 4, y + 2);
        // Seconds of the day. Example: 45300 gives 45300/3600 = 12 hours and 45300/60 % 60 = 35
        // minutes, both padded to two digits, so 12:35.
        int seconds = state.staging.ints[3];
        // formatUnitLabel fills the markers <0> to <4> in order from the tab-separated values: the
        // two staging ints, the day of the month, the hour and the minute.
        canvas.drawText(formatUnitLabel("<0>\u5e74<1>\u6708<2>\u65e5 <3>:<4>", state.staging.ints[1] + "\t" + state.staging.ints[2]
                + "\t" + state.dayOfMonth() + "\t" + StringUtil.padLeft(String.valueOf(seconds / 3600), 2, '0')
                + "\t" + StringUtil.padLeft(String.valueOf(seconds / 60 % 60), 2, '0')), x + w - 4, y + 2, 4);
        // Money comes first, then the name and count of each of resources 0, 1 and 2.
        String line = formatCurrency("\uff27", village.getMoney());
        for (int i = 0; i < 3; i++) {
            line += " " + VillageState.resourceName(i) + village.getResourceCount(i);
        }
        canvas.drawText(line, x + 4, y + 17);
    }

    // ── task ───────────────────────────────────────────────────────────────

    @Override
    public boolean canExecute() {
        super.canExecute();
        // Size, menus and view are reset on every entry, so a screen that left from the world map
        // or with a menu open comes back on the island with no menu.
        resetState();
        menu = null;
        worldView = false;
        // Sets the two labels that openWorld and worldKeys swap when the view changes.
        showMessage("\u30e1\u30cb\u30e5\u30fc", "\u4e16\u754c\u5730\u56f3");
        VillageState village = gameState.village;
        // The cursor starts on the cell the hero is heading for, then is clamped, because that
        // cell may lie off the current map.
        if (village.hero != null) {
            cursorCol = village.hero.destX;
            cursorRow = village.hero.destY;
        }
        clampCursor();
        // If an expedition is still under way, the strip is put back into the mode step gives it
        // when the party sets out.
        if (village.march != null) {
            village.setAnimMode(0);
        }
        return true;
    }

    @Override
    public boolean perform() throws Exception {
        super.perform();
        // While a menu is up, the game does not tick and no keys are read. A menu that is no
        // longer an active task counts as answered, with whatever selectedIndex it holds.
        if (menu != null) {
            if (menu.isOpen() && GameState.isTaskActive(menu)) {
                return true;
            }
            Dialog answered = menu;
            // menu is cleared before answer runs, because answer often opens the next menu.
            // Clearing it afterwards would lose that new window.
            menu = null;
            answer(menuId, answered.selectedIndex);
            return true;
        }
        // The step runs before the keys, so a key press acts on the state of this frame.
        step();
        if (worldView) {
            worldKeys();
        } else {
            fieldKeys();
        }
        return true;
    }

    /** One frame of the game on the field. */
    private void step() throws Exception {
        VillageState village = gameState.village;
        // Returning here skips the map tick, the clock and every other stage of the frame while
        // messages are pending.
        if (gameState.processMessages(2)) {
            // The game waits while dialogs are queued, so nothing queues the same one again.
            return;
        }
        gameState.updatePopups();
        gameState.updateNotices();
        village.getMap().tick();
        newDays();
        village.tickHold();
        // each goal met shows its notice once, with the month it was met in
        while (village.spawnPoints.size() > 0) {
            // Element 0 names the condition. It is removed before the dialog is queued, so the
            // loop ends once the queue is empty.
            Condition goal = gameState.conditions[((int[]) village.spawnPoints.elementAt(0))[0]];
            village.spawnPoints.removeElementAt(0);
            goal.setResult(gameState.staging.ints[1], gameState.staging.ints[2]);
            GameState.showDialog(Dialog.create("\u76ee\u6a19\u9054\u6210\n" + goal.describe() + "\n"
                    + formatUnitLabel("<0>\u5e74<1>\u6708", goal.getCount() + "\t" + goal.getIndex())));
        }
        // tickPhase reports the arrival of a world-map move. The town and category stored when the
        // investment was bought get their level, and then the move is handed on to beginMove.
        if (village.tickPhase()) {
            invest(gameState.towns[village.phaseTarget], village.pendingArg);
            village.beginMove();
        }
        // loadState goes from 1 to 2 when the party leaves, and from 2 back to 0 once march is
        // gone. If there is no march at 1, it drops straight back to 0 without hiding anyone.
        if (village.loadState == 1) {
            // The party sets out on the expedition that enterEncounter prepared.
            if (village.march != null) {
                village.tickTrain();
                village.loadState = 2;
                village.setAnimMode(0);
                showParty(false);
            } else {
                village.loadState = 0;
            }
        }
        village.updateTask();
        // Return home: the strip mode switches to 1 and the party that showParty(false) hid is
        // shown again.
        if (village.loadState == 2 && village.march == null) {
            village.loadState = 0;
            village.setAnimMode(1);
            showParty(true);
        }
        village.closeTrade();
        village.stepAnim();
        // the enemies a battle befriended join the island while its houses have room
        while (village.extraBuildings.size() > 0) {
            game.data.Unit unit = (game.data.Unit) village.extraBuildings.elementAt(0);
            village.extraBuildings.removeElementAt(0);
            // The size is read again for each unit. Example: with one place free and two units
            // waiting, the first moves in and the second is turned away in the same frame.
            if (village.buildings.size() < VillageState.getHouseCapacity()) {
                village.insertWorker(unit);
                GameState.showDialog(Dialog.create(unit.name + "\u304c\u5cf6\u306e\u4f4f\u6c11\u306b\u306a\u308a\u307e\u3057\u305f"));
            } else {
                GameState.showDialog(Dialog.create("\u5bb6\u304c\u8db3\u308a\u305a" + unit.name + "\u306f\u5e30\u3063\u3066\u3044\u304d\u307e\u3057\u305f"));
            }
        }
        // Each visitor plans its commands before running them, and visitors go one after another
        // in list order.
        for (int i = 0; i < village.messages.size(); i++) {
            Unit2 visitor = (Unit2) village.messages.elementAt(i);
            visitor.planCommands();
            visitor.runCommands();
        }
        // Every unit in every list is updated once per frame, after the village and visitor steps.
        for (int list = 0; list < gameState.unitLists.length; list++) {
            for (int i = 0; i < gameState.unitLists[list].size(); i++) {
                ((battle.Unit) gameState.unitLists[list].elementAt(i)).update();
            }
        }
    }

    /**
     * The day turns at 04:00 (the slot keeps the time of the next turn): for each day passed the
     * home island's cells that stand (not sites under way) pay their income and growing cells
     * grow, and today's daily mission is done.
     */
    private void newDays() {
        // staging.longs[0] holds the time of the next day turn. A value still in the future ends
        // the check at once.
        long now = GameState.currentUnixSeconds();
        long[] next = gameState.staging.longs;
        if (next[0] > now) {
            return;
        }
        // Each pass is one day. Example: the turn was due at T and now is T+50h, so the passes run
        // at T, T+24h and T+48h, and income is paid three times. A zero value means no turn is
        // set, so no day is paid.
        for (; next[0] != 0 && next[0] <= now; next[0] += 24 * 3600) {
            MapCell[][] cells = gameState.village.getPrimaryVillage().tiles;
            for (int row = 0; row < cells.length; row++) {
                for (int col = 0; col < cells[row].length; col++) {
                    UnitState cell = cells[row][col].unit;
                    // Empty cells and cells for which isAlive() is true are skipped, so they pay
                    // nothing and do not grow.
                    if (cell == null || cell.isAlive()) {
                        continue;
                    }
                    if (cell.hasIncome()) {
                        int income = cell.getIncome();
                        int[] spot = TileMap.tileToScreen(col, row);
                        // The income is added, and a money popup appears at the cell's screen
                        // point as given by tileToScreen.
                        gameState.village.addMoney(0, income);
                        gameState.addMoneyPopup(income, spot[0], spot[1]);
                    }
                    if (cell.getStage().isBossKind()) {
                        cell.addProgress(1);
                    }
                }
            }
            // Each pass sets value 1 on the missions that report isNextUp, so passing several days
            // sets the same missions again.
            for (int i = 0; i < gameState.missions.length; i++) {
                if (gameState.missions[i].isNextUp()) {
                    gameState.missions[i].stats.setValue(1);
                }
            }
        }
        // The next turn is counted from now through secondsUntilNextReset, not from the stepped
        // value. This also sets a first turn when the slot was 0.
        next[0] = now + GameState.secondsUntilNextReset(now);
    }

    /** Hides the hero and the members with an action while they are away, or shows them again. */
    private void showParty(boolean visible) {
        // Used with false when the party sets out and with true when it comes back.
        VillageState village = gameState.village;
        if (village.hero != null) {
            village.hero.setVisible(visible);
        }
        Vector workers = gameState.unitLists[2];
        for (int i = 0; i < workers.size(); i++) {
            battle.Unit worker = (battle.Unit) workers.elementAt(i);
            // Only list-2 units whose base has an action are hidden. Members without one stay
            // visible on the island.
            if (worker.base != null && worker.base.hasAction()) {
                worker.setVisible(visible);
            }
        }
    }

    /**
     * One move per frame, in the order left, right, up, down. A direction key also wins over
     * SELECT and the soft keys in the same frame.
     */
    private void fieldKeys() {
        int dc = 0;
        int dr = 0;
        if (uiManager.isRepeated(KEY_LEFT)) {
            dc = -1;
        } else if (uiManager.isRepeated(KEY_RIGHT)) {
            dc = 1;
        } else if (uiManager.isRepeated(KEY_UP)) {
            dr = -1;
        } else if (uiManager.isRepeated(KEY_DOWN)) {
            dr = 1;
        }
        if (dc != 0 || dr != 0) {
            cursorCol += dc;
            cursorRow += dr;
            clampCursor();
            // The camera target is the cursor cell's screen point, raised by the header height.
            int[] pos = TileMap.tileToScreen(cursorCol, cursorRow);
            gameState.village.moveTarget(pos[0], pos[1] - ScreenLayout.headerHeight);
        } else if (uiManager.isPressed(KEY_SELECT)) {
            openCell();
        } else if (uiManager.isPressed(KEY_SOFT1)) {
            openMain();
        } else if (uiManager.isPressed(KEY_SOFT2)) {
            openWorld();
        }
    }

    /**
     * Left and up step back, right and down step forward, with wrap-around. Example: 3 targets,
     * cursor 0, back gives (0 + 2) % 3 = 2. The count > 0 checks keep the modulo from dividing by
     * zero.
     */
    private void worldKeys() {
        int count = worldTargets.size();
        if (count > 0 && uiManager.isRepeated(KEY_LEFT | KEY_UP)) {
            worldCursor = (worldCursor + count - 1) % count;
        } else if (count > 0 && uiManager.isRepeated(KEY_RIGHT | KEY_DOWN)) {
            worldCursor = (worldCursor + 1) % count;
        } else if (uiManager.isPressed(KEY_SELECT)) {
            chooseWorldTarget();
        } else if (uiManager.isPressed(KEY_SOFT1)) {
            openMain();
        } else if (uiManager.isPressed(KEY_SOFT2)) {
            // Going back to the island restores the labels that canExecute set.
            worldView = false;
            showMessage("\u30e1\u30cb\u30e5\u30fc", "\u4e16\u754c\u5730\u56f3");
        }
    }

    private void clampCursor() {
        TileMap map = GameState.getInstance().village.getMap();
        // Example: on a map 10 cells wide, column -1 becomes 0 and column 12 becomes 9.
        cursorCol = GameState.clampInt(cursorCol, 0, map.getWidth() - 1);
        cursorRow = GameState.clampInt(cursorRow, 0, map.getHeight() - 1);
    }

    /**
     * May return null, which openCell treats as nothing to open.
     */
    private MapCell cursorCell() {
        return gameState.village.getMap().getTile(cursorCol, cursorRow, true);
    }

    // ── menus ──────────────────────────────────────────────────────────────

    private void openMenu(int id, String text, String choices) {
        // menu is set at once, so perform starts waiting from the next frame. chain hands the
        // window on to run.
        menuId = id;
        menu = Dialog.createDialog(text, choices);
        chain(menu);
    }

    /** Opens the current page of listItems as a menu, with "next" while more follow. */
    private void openList(int id, String title) {
        // Choice order is: the page's items, then an extra choice if more items follow, then the
        // last choice. Example: with 14 items, page 1 lists items 6 to 11 and the extra choice,
        // and page 2 lists items 12 and 13 without it.
        listTitle = title;
        StringBuffer choices = new StringBuffer();
        int first = listPage * PAGE;
        // The page's item count, which listChoice must compute the same way so that the choice
        // indexes match.
        int count = Math.min(PAGE, listItems.size() - first);
        for (int i = 0; i < count; i++) {
            choices.append(label(listItems.elementAt(first + i))).append('\t');
        }
        if (first + count < listItems.size()) {
            choices.append("\u6b21\u3078\t");
        }
        choices.append("\u623b\u308b");
        openMenu(id, title, choices.toString());
    }

    /** The list item that a choice picks; "next" turns the page and gives null, as does "back". */
    private Object listChoice(int id, int choice) {
        // Indexes below count pick an item. Index count is the extra page choice only while items
        // remain. Anything else, including the last choice or -1 from a window that timed out,
        // gives null.
        int first = listPage * PAGE;
        int count = Math.min(PAGE, listItems.size() - first);
        if (choice >= 0 && choice < count) {
            return listItems.elementAt(first + choice);
        }
        if (choice == count && first + count < listItems.size()) {
            // The next page opens as a new menu under the same id, so its answer comes back to the
            // same case of answer.
            listPage++;
            openList(id, listTitle);
        }
        return null;
    }

    /**
     * Any item that is not a card, facility, encounter or mission is taken to be a member.
     */
    private String label(Object item) {
        if (item instanceof Card) {
            Card card = (Card) item;
            return card.name + " " + formatCurrency("\uff27", card.price);
        }
        if (item instanceof Facility) {
            return ((Facility) item).getLevelName();
        }
        if (item instanceof Encounter) {
            return ((Encounter) item).label;
        }
        if (item instanceof Mission) {
            // done once it has progress; today's daily one marked
            Mission mission = (Mission) item;
            return (mission.hasProgress() ? "\u2713" : "  ") + mission.getName() + (mission.isNextUp() ? " \u4eca\u65e5" : "");
        }
        return ((game.data.Unit) item).name;
    }

    /**
     * Nine tab-separated choices. answer acts on indexes 0 to 7, so the ninth closes the menu and
     * does nothing else.
     */
    private void openMain() {
        openMenu(MENU_MAIN, gameState.village.villageName,
                "\u65bd\u8a2d\t\u4f4f\u6c11\t\u63a2\u7d22\t\u4e16\u754c\u5730\u56f3\t\u30b7\u30e7\u30c3\u30d7\t\u30bb\u30fc\u30d6\t\u30b7\u30b9\u30c6\u30e0\t\u30df\u30c3\u30b7\u30e7\u30f3\t\u9589\u3058\u308b");
    }

    private void openCell() {
        MapCell cell = cursorCell();
        if (cell == null) {
            return;
        }
        chosenCell = cell;
        String text = cell.getName();
        City city = cell.getCard();
        if (city != null) {
            text += "\n" + city.name;
        }
        // Building is offered only while the primary island is selected. On other islands the
        // cell's text shows as a notice with no choices.
        if (gameState.village.isPrimarySelected()) {
            openMenu(MENU_CELL, text, "\u5efa\u8a2d\t\u9589\u3058\u308b");
        } else {
            openMenu(MENU_NOTICE, text, "");
        }
    }

    /** The cards that the chosen cell takes and that can be bought. */
    private void openBuild() {
        listItems.removeAllElements();
        for (int i = 0; i < gameState.cards.length; i++) {
            Card card = gameState.cards[i];
            // A card is offered only if it has a positive price, is active and can attach to the
            // chosen cell. Affordability is checked later in build.
            if (card != null && card.price > 0 && card.active != 0 && chosenCell.canAttach(card)) {
                listItems.addElement(card);
            }
        }
        if (listItems.isEmpty()) {
            openMenu(MENU_NOTICE, "\u3053\u3053\u306b\u306f\u5efa\u3066\u3089\u308c\u307e\u305b\u3093", "");
            return;
        }
        listPage = 0;
        // The title shows the money held at the time the list opens.
        openList(MENU_BUILD, "\u5efa\u8a2d " + formatCurrency("\uff27", gameState.village.getMoney()));
    }

    /** The facilities that stand (state 0). */
    private void openFacilities() {
        listItems.removeAllElements();
        for (int i = 0; i < gameState.equipment.length; i++) {
            Facility facility = gameState.equipment[i];
            // Only facilities in state 0 are listed.
            if (facility != null && facility.state == 0) {
                listItems.addElement(facility);
            }
        }
        if (listItems.isEmpty()) {
            openMenu(MENU_NOTICE, "\u65bd\u8a2d\u304c\u3042\u308a\u307e\u305b\u3093", "");
            return;
        }
        listPage = 0;
        openList(MENU_FACILITIES, "\u65bd\u8a2d");
    }

    private void openMembers() {
        VillageState village = gameState.village;
        listItems.removeAllElements();
        // Members are listed in village order, the same order that MENU_DISMISS looks up with
        // indexOf.
        for (int i = 0; i < village.buildings.size(); i++) {
            listItems.addElement(village.buildings.elementAt(i));
        }
        listPage = 0;
        openList(MENU_MEMBERS, "\u4f4f\u6c11 " + village.buildings.size() + "/" + VillageState.getHouseCapacity());
    }

    /** A member's name, level and figures, as the unit holds them. */
    private static String figures(game.data.Unit unit) {
        // The first row has the name and level, the second has hp over totalStat(0).
        String text = unit.name + " " + game.data.Unit.statName(7) + unit.level + "\n" + game.data.Unit.statName(0) + " " + unit.hp
                + "/" + unit.totalStat(0);
        // Stats 1 to 6 use totalStat(i*2). A newline goes before i = 1 and i = 4, so they form two
        // rows of three.
        for (int i = 1; i < 7; i++) {
            text += (i % 3 == 1 ? "\n" : " ") + game.data.Unit.statName(i) + " " + unit.totalStat(i * 2);
        }
        return text;
    }

    private void openMissions() {
        listItems.removeAllElements();
        for (int i = 0; i < gameState.missions.length; i++) {
            // Only missions with text are listed. There is no empty notice, so an empty list shows
            // only the closing choice.
            if (gameState.missions[i].hasText()) {
                listItems.addElement(gameState.missions[i]);
            }
        }
        listPage = 0;
        openList(MENU_MISSIONS, "\u30df\u30c3\u30b7\u30e7\u30f3");
    }

    /** The encounters of the cities that are open. */
    private void openExpeditions() {
        // A party already out, or a village for which isFinished is true, gets a notice instead of
        // the list.
        if (gameState.village.march != null) {
            openMenu(MENU_NOTICE, "\u63a2\u7d22\u4e2d\u3067\u3059", "");
            return;
        }
        if (gameState.village.isFinished()) {
            openMenu(MENU_NOTICE, "\u6226\u3048\u308b\u8005\u304c\u3044\u307e\u305b\u3093", "");
            return;
        }
        listItems.removeAllElements();
        for (int i = 0; i < gameState.cities.length; i++) {
            City city = gameState.cities[i];
            if (city != null && city.locked == 0) {
                for (int j = 0; j < city.itemIds.length; j++) {
                    Encounter encounter = gameState.encounters[city.itemIds[j]];
                    // One encounter can belong to several open cities, and contains keeps it to a
                    // single entry.
                    if (encounter != null && !listItems.contains(encounter)) {
                        listItems.addElement(encounter);
                    }
                }
            }
        }
        if (listItems.isEmpty()) {
            openMenu(MENU_NOTICE, "\u884c\u3051\u308b\u5834\u6240\u304c\u3042\u308a\u307e\u305b\u3093", "");
            return;
        }
        listPage = 0;
        openList(MENU_EXPEDITION, "\u63a2\u7d22");
    }

    private void openSettings() {
        StringBuffer choices = new StringBuffer();
        for (int i = 0; i < SETTING_KEYS.length; i++) {
            // Values come from BaseScreen's settings, read with sub 0.
            int value = getSettingValue(SETTING_KEYS[i], 0);
            String text;
            if (i < 2) {
                text = String.valueOf(value);
            } else if (i == 2) {
                text = value == 1 ? "$" : "\uffe5";
            } else if (i == 3) {
                text = value == -1 ? "\u81ea\u52d5" : "\u56fa\u5b9a";
            } else {
                text = value == 1 ? "\u3059\u308b" : "\u3057\u306a\u3044";
            }
            choices.append(SETTING_NAMES[i]).append(' ').append(text).append('\t');
        }
        choices.append("\u623b\u308b");
        openMenu(MENU_SETTINGS, "\u8a2d\u5b9a", choices.toString());
    }

    /** Steps a setting to its next value: volumes 0..5, the others between their two values. */
    private void changeSetting(int index) {
        int key = SETTING_KEYS[index];
        int value = getSettingValue(key, 0);
        if (index < 2) {
            // Example: volume 5 steps to (5 + 1) % 6 = 0. Index 3 switches -1 to 0 and back.
            // Indexes 2 and 4 switch with 1 - value.
            value = (value + 1) % 6;
        } else if (index == 3) {
            value = value == -1 ? 0 : -1;
        } else {
            value = 1 - value;
        }
        setSettingValue(key, value);
        // The game is saved after every single change.
        gameState.saveGame();
    }

    private void openWorld() {
        // Rebuilt each time the world opens, so towns that have just become visible are included.
        TileMap2 world = gameState.tileMap;
        worldTargets.removeAllElements();
        for (int i = 0; i < world.visibleTiles.size(); i++) {
            Equipment tile = (Equipment) world.visibleTiles.elementAt(i);
            if (tile.getArmor() != null && tile != world.focusTile) {
                worldTargets.addElement(tile);
            }
        }
        worldCursor = 0;
        worldView = true;
        showMessage("\u30e1\u30cb\u30e5\u30fc", "\u5cf6");
    }

    /** On the world map: what to invest in at the town under the cursor, each category with its cost. */
    private void chooseWorldTarget() {
        // While a move is under way (phase not 0), only a notice opens. With no targets or no
        // focus tile, nothing opens at all.
        if (gameState.village.phase != 0) {
            openMenu(MENU_NOTICE, "\u79fb\u52d5\u4e2d\u3067\u3059", "");
        } else if (worldTargets.size() > 0 && gameState.tileMap.focusTile != null) {
            Equipment target = (Equipment) worldTargets.elementAt(worldCursor);
            Resource town = target.getArmor();
            chosen = target;
            StringBuffer choices = new StringBuffer();
            // Choice i is category i, showing its cost unless it is full. The last choice follows
            // the categories, so answer can tell it apart by index.
            for (int i = 0; i < town.levelTables.length; i++) {
                choices.append(Resource.categoryNames[i]).append(town.isFull(i) ? " MAX" : " " + formatCurrency("\uff27", investCost(town, i))).append('\t');
            }
            openMenu(MENU_INVEST, town.getName() + " " + town.getCompletion() + "%\n\u6295\u8cc7\u5148\u3092\u9078\u3093\u3067\u304f\u3060\u3055\u3044",
                    choices + "\u623b\u308b");
        }
    }

    /** The town's cost of one category (its costs rows {category, cost}). */
    private static int investCost(Resource town, int category) {
        // sumCosts takes a list of categories. A one-item list gives the cost of that single
        // category.
        Vector list = new Vector();
        list.addElement(new Integer(category));
        return town.sumCosts(list);
    }

    private void answer(int id, int choice) throws Exception {
        VillageState village = gameState.village;
        Object item;
        switch (id) {
            case MENU_MAIN:
                if (choice == 0) {
                    openFacilities();
                } else if (choice == 1) {
                    openMembers();
                } else if (choice == 2) {
                    openExpeditions();
                } else if (choice == 3) {
                    openWorld();
                } else if (choice == 4) {
                    chain(new ShopForm(3));
                } else if (choice == 5) {
                    save(false);
                } else if (choice == 6) {
                    openMenu(MENU_SYSTEM, "\u30b7\u30b9\u30c6\u30e0",
                            "\u4e2d\u65ad\u3059\u308b\t\u30c7\u30fc\u30bf\u8ee2\u9001\t\u8a2d\u5b9a\t\u623b\u308b");
                } else if (choice == 7) {
                    openMissions();
                }
                break;
            case MENU_SYSTEM:
                if (choice == 0) {
                    save(true);
                } else if (choice == 1) {
                    chain(new SaveDataForm());
                } else if (choice == 2) {
                    openSettings();
                }
                break;
            case MENU_SETTINGS:
                // The closing choice and -1 fall outside the range. Any other choice changes one
                // setting and reopens the menu so the new value shows.
                if (choice >= 0 && choice < SETTING_KEYS.length) {
                    changeSetting(choice);
                    openSettings();
                }
                break;
            case MENU_CELL:
                if (choice == 0) {
                    openBuild();
                }
                break;
            case MENU_BUILD:
                item = listChoice(id, choice);
                if (item != null) {
                    build(chosenCell, (Card) item);
                }
                break;
            case MENU_FACILITIES:
                item = listChoice(id, choice);
                if (item != null) {
                    Facility facility = (Facility) item;
                    chosen = facility;
                    // Only a facility with a next level gets the yes/no question. At its last
                    // level, just its name shows.
                    if (facility.getLevelIndex() + 1 < facility.levels.length) {
                        openMenu(MENU_LEVEL_UP, facility.getLevelName() + "\n\u30ec\u30d9\u30eb\u30a2\u30c3\u30d7 "
                                + formatCurrency("\uff27", facility.cost), "\u306f\u3044\t\u3044\u3044\u3048");
                    } else {
                        openMenu(MENU_NOTICE, facility.getLevelName(), "");
                    }
                }
                break;
            case MENU_LEVEL_UP:
                // Choice 0 is yes. The facility comes from chosen, which MENU_FACILITIES set.
                if (choice == 0) {
                    levelUp((Facility) chosen);
                }
                break;
            case MENU_MEMBERS:
                item = listChoice(id, choice);
                if (item != null) {
                    chosen = item;
                    openMenu(MENU_MEMBER, figures((game.data.Unit) item),
                            "\u5cf6\u3067\u50cd\u304f\t\u5cf6\u304b\u3089\u51fa\u3059\t\u623b\u308b");
                }
                break;
            case MENU_MEMBER:
                if (choice == 0) {
                    // Choice 0 calls addWorker on the member in chosen.
                    village.addWorker((game.data.Unit) chosen);
                } else if (choice == 1) {
                    openMenu(MENU_DISMISS, ((game.data.Unit) chosen).name + "\u3092\u5cf6\u304b\u3089\u51fa\u3057\u307e\u3059\u304b",
                            "\u306f\u3044\t\u3044\u3044\u3048");
                }
                break;
            case MENU_DISMISS:
                // The leader check comes first, so the leader is never removed. The member must
                // also still be in buildings, as the list may have changed since it was picked.
                if (choice == 0 && chosen == village.getLeader()) {
                    openMenu(MENU_NOTICE, "\u5cf6\u9577\u306f\u5cf6\u304b\u3089\u51fa\u305b\u307e\u305b\u3093", "");
                } else if (choice == 0 && village.buildings.indexOf(chosen) >= 0) {
                    village.removeWorker(village.buildings.indexOf(chosen));
                }
                break;
            case MENU_MISSIONS:
                item = listChoice(id, choice);
                if (item != null) {
                    openMenu(MENU_NOTICE, ((Mission) item).getName() + "\n" + ((Mission) item).getDescription(), "");
                }
                break;
            case MENU_EXPEDITION:
                item = listChoice(id, choice);
                if (item != null) {
                    // enterEncounter prepares the expedition, which step sends out when it sees
                    // loadState 1.
                    village.enterEncounter((Encounter) item);
                }
                break;
            case MENU_INVEST:
                Resource town = ((Equipment) chosen).getArmor();
                // The closing choice is excluded by the length check, and full categories by
                // isFull.
                if (choice < town.levelTables.length && !town.isFull(choice)) {
                    int cost = investCost(town, choice);
                    if (village.getMoney() < cost) {
                        openMenu(MENU_NOTICE, "\u304a\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093", "");
                    } else {
                        // The money is paid at once. The level itself comes on arrival, when step
                        // calls invest.
                        village.addMoney(0, -cost);
                        village.startInvestment((Equipment) chosen, choice);
                    }
                }
                break;
            default:
                break;
        }
    }

    // ── actions ────────────────────────────────────────────────────────────

    /**
     * The investment paid for, on arrival: the town's category rises a level (its script runs),
     * the town's progress by the cost, and the thresholds reached fire their events.
     */
    private void invest(Resource town, int category) {
        // The steps run in order: the category level, then progress, then the next threshold, then
        // the next reward, then the message.
        town.upgrade(category);
        town.progress += investCost(town, category);
        town.unlockNextThreshold();
        town.unlockNextReward();
        gameState.showMessage(town.getName() + "\u306e" + Resource.categoryNames[category] + "\u304cLv" + town.levels[category] + "\u306b\u306a\u308a\u307e\u3057\u305f");
    }

    /** Puts the card on the cell for its price. */
    private void build(MapCell cell, Card card) {
        VillageState village = gameState.village;
        // If the money is short, a notice opens and nothing is paid or placed.
        if (village.getMoney() < card.price) {
            openMenu(MENU_NOTICE, "\u304a\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093", "");
            return;
        }
        village.addMoney(0, -card.price);
        // After the card is placed, the tile is refreshed on the map and the village caps are
        // recalculated.
        cell.placeUnit(card.index);
        village.getMap().refreshTile(cell);
        village.recalcCaps();
        gameState.showMessage(card.name + "\u3092\u5efa\u3066\u307e\u3057\u305f");
    }

    /** Raises the facility one level for its cost. */
    private void levelUp(Facility facility) {
        VillageState village = gameState.village;
        if (village.getMoney() < facility.cost) {
            openMenu(MENU_NOTICE, "\u304a\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093", "");
            return;
        }
        village.addMoney(0, -facility.cost);
        // The level-up messages are read before advanceLevel changes the level. Empty ones are
        // skipped, and the new level's name is shown last.
        String[] news = facility.getLevelUpMessages();
        facility.advanceLevel();
        village.recalcCaps();
        for (int i = 0; i < news.length; i++) {
            if (news[i].length() > 0) {
                gameState.showMessage(news[i]);
            }
        }
        gameState.showMessage(facility.getLevelName());
    }

    /**
     * Saves to the slot in play. A save slot also takes the carry-over snapshot; a suspend slot
     * ends the session and goes back to the title.
     */
    private void save(boolean suspend) {
        // An exception from either save call shows a failure notice and ends the save before any
        // scene change.
        try {
            gameState.saveSlot(suspend);
            if (!suspend) {
                gameState.saveWorkingRecord();
            }
        } catch (Exception e) {
            openMenu(MENU_NOTICE, "\u30bb\u30fc\u30d6\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f", "");
            return;
        }
        if (suspend) {
            // A suspend hands a new TitleForm to the frame timer's removeTask.
            frameTimer.removeTask(new TitleForm());
        } else {
            // The slot is shown counting from 1: currentSlot 0 reads as 1.
            openMenu(MENU_NOTICE, formatUnitLabel("\uff7e\uff70\uff8c\uff9e\uff83\uff9e\uff70\uff80<0>\u306b\u30bb\u30fc\u30d6\u3057\u307e\u3057\u305f",
                    String.valueOf(GameState.currentSlot + 1)), "");
        }
    }

    // ── drawing ────────────────────────────────────────────────────────────

    @Override
    public void execute(RenderCanvas canvas) {
        super.execute(canvas);
        canvas.translate(0, 0);
        int[] sky = getSkyColors();
        canvas.setColor(sky[0], sky[1], sky[2]);
        // The whole screen is filled with the sky colour first, so any area the maps leave open
        // shows sky.
        canvas.fillRect(0.0F, 0.0F, width, height);
        if (worldView) {
            drawWorld(canvas);
        } else {
            drawIsland(canvas);
        }
        // The shade covers the field but not the expedition strip, notice, header or bar, which
        // are drawn after it.
        draw(canvas, 100);
        drawExpedition(canvas);
        canvas.resetClip();
        gameState.drawNotice(canvas, 0);
        // The header and bar are drawn last, so they lie over anything the maps draw beneath them.
        drawAt(canvas, 0, 0);
        drawBar(canvas);
    }

    private void drawIsland(RenderCanvas canvas) {
        VillageState village = gameState.village;
        TileMap map = village.getMap();
        int[] camera = village.getSelectedPosition();
        // The camera's point lands in the middle of the screen. Example: with a width of 240 and a
        // camera x of 300, baseX is -180, so map x 300 is drawn at 120. Dialog's map marker uses
        // the same offset.
        int baseX = width / 2 - camera[0];
        int baseY = height / 2 - camera[1];
        // The viewport is given in map coordinates, so the offset is negated.
        map.updateViewport(-baseX, -baseY, width, height);
        gameState.resetLayers();
        map.drawTerrain(canvas, baseX, baseY);
        MapCell cursor = cursorCell();
        map.renderTiles(baseX, baseY, cursor);
        for (int list = 0; list < gameState.unitLists.length; list++) {
            Vector units = gameState.unitLists[list];
            for (int i = 0; i < units.size(); i++) {
                battle.Unit unit = (battle.Unit) units.elementAt(i);
                // Hidden units, and units that belong to another map, are left out.
                if (unit.visible && (unit.map == null || unit.map == map)) {
                    int x = (int) unit.posX + baseX;
                    int y = (int) unit.posY + baseY;
                    // Units are queued with their screen y, and sortDrawQueue orders them by it
                    // later.
                    gameState.enqueueDraw(1, i, y, list, 0, x, y);
                }
            }
        }
        // Visitor shadows are queued before the sort, and their bodies are drawn after the queue,
        // so a body is never covered by queued units.
        for (int i = 0; i < village.messages.size(); i++) {
            ((Unit2) village.messages.elementAt(i)).drawShadow(baseX, baseY);
        }
        gameState.queueFlashes(baseX, baseY);
        gameState.sortDrawQueue();
        gameState.drawQueuedOps(canvas);
        for (int i = 0; i < village.messages.size(); i++) {
            ((Unit2) village.messages.elementAt(i)).drawBody(canvas, baseX, baseY);
        }
        map.drawBuildingMarkers(canvas, baseX, baseY);
        if (cursor != null) {
            // A 60 by 30 diamond centred on the cell's point offset by (30, 15).
            int x = cursor.getDelta() + 30 + baseX;
            int y = cursor.getScore() + 15 + baseY;
            canvas.setColor(255, 255, 255);
            canvas.drawLine(x - 30, y, x, y - 15);
            canvas.drawLine(x, y - 15, x + 30, y);
            canvas.drawLine(x + 30, y, x, y + 15);
            canvas.drawLine(x, y + 15, x - 30, y);
        }
        gameState.drawPopups(canvas, baseX, baseY);
    }

    private void drawWorld(RenderCanvas canvas) {
        VillageState village = gameState.village;
        TileMap2 world = gameState.tileMap;
        // The view centres on the selected town, or on the focus tile when there are no targets.
        Equipment center = worldTargets.isEmpty() ? world.focusTile : (Equipment) worldTargets.elementAt(worldCursor);
        int originX = width / 2;
        // The middle of the area between header and bar. Example: (32 + 240 - 20) / 2 = 126.
        int originY = (scrollY + height - BAR_HEIGHT) / 2;
        if (center != null) {
            // Subtracting the centre tile's point, plus (10, 5), puts the centre of the tile's
            // cursor diamond on the origin.
            originX -= center.getAttackValue() + 10;
            originY -= center.getDefenseValue() + 5;
        }
        world.drawTiles(canvas, originX, originY);
        gameState.resetLayers();
        for (int i = 0; i < village.messages.size(); i++) {
            ((Unit2) village.messages.elementAt(i)).drawFieldEntity(originX, originY);
        }
        // During phases 1 and 2, one more op is queued. Its sort row is startY divided by 4096,
        // shifted by the origin.
        if (village.phase == 1 || village.phase == 2) {
            gameState.enqueueDraw(9, -1, village.startY / 4096 + originY, 0, 0, originX, originY);
        }
        gameState.sortDrawQueue();
        gameState.drawQueuedOps(canvas);
        world.drawTileObjects(canvas, originX, originY, world.focusTile, true, false);
        for (int i = 0; i < village.messages.size(); i++) {
            ((Unit2) village.messages.elementAt(i)).draw(canvas, originX, originY);
        }
        village.drawPhaseSprites(canvas, originX, originY, false);
        // The cursor diamond and town name appear only when a real target is selected, not for the
        // focus tile fallback.
        if (center != null && !worldTargets.isEmpty()) {
            int x = center.getAttackValue() + 10 + originX;
            int y = center.getDefenseValue() + 5 + originY;
            canvas.setColor(255, 255, 255);
            canvas.drawLine(x - 10, y, x, y - 5);
            canvas.drawLine(x, y - 5, x + 10, y);
            canvas.drawLine(x + 10, y, x, y + 5);
            canvas.drawLine(x, y + 5, x - 10, y);
            canvas.drawText(center.getArmor().getName(), x, y + 8, 2);
        }
    }

    /** The expedition strip sliding in under the header, and a battle fought within it. */
    private void drawExpedition(RenderCanvas canvas) {
        VillageState village = gameState.village;
        // The strip is drawn only while animValue is positive, 41 pixels below the header.
        if (village.animValue > 0) {
            village.drawMarch(canvas, 0, scrollY + 41, width, height);
            canvas.resetClip();
        }
        if (village.pendingTrade != null) {
            // A battle in progress is drawn shifted down by animValue.
            village.pendingTrade.drawAll(canvas, 0, scrollY + village.animValue);
        }
    }

    private void drawBar(RenderCanvas canvas) {
        int y = height - BAR_HEIGHT;
        // Example: 240 / 7 = 34, so the seven buttons take 238 pixels and leave 2 on the right.
        int w = width / BAR_KEYS.length;
        canvas.setColor(40, 60, 90);
        canvas.fillRect(0.0F, y, width, BAR_HEIGHT);
        for (int i = 0; i < BAR_KEYS.length; i++) {
            int x = i * w;
            // The SOFT2 button's label changes while the world map is shown.
            String text = BAR_KEYS[i] == 22 && worldView ? "\u5cf6" : BAR_LABELS[i];
            canvas.setColor(90, 120, 160);
            canvas.drawRect(x + 1, y + 1, w - 2, BAR_HEIGHT - 2);
            canvas.setColor(255, 255, 255);
            canvas.drawText(text, x + w / 2, y + 3, 2);
            // Each drawn button is also a touch area carrying that key's bit number.
            GameHud.drawButtonWithOffset(canvas, 4, x, y, w, BAR_HEIGHT, BAR_KEYS[i]);
        }
    }
}
