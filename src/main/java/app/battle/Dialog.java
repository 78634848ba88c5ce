package app.battle;

import app.effects.GameHud;
import battle.BattleCommand;
import battle.BattleUnit;
import game.data.City;
import game.data.Dialogue;
import game.data.Stage;
import game.data.TextEntry;
import ralrarex.android.ui.RenderCanvas;

import java.util.Vector;

/**
 * Message window task (task type 5).
 *
 * <p>Every message window, choice and notice of the game is one of these. It shows its text a
 * page at a time (pages are separated by tabs), takes the keypad (UP/DOWN move the cursor,
 * SELECT turns the page or answers) and taps on its choices, and ends with the chosen index in
 * {@link #selectedIndex} (0 = the first choice, "yes"). A timed notice closes by itself when its
 * timeout in frames has run out.</p>
 */
public class Dialog extends BaseScreen {
    /** Window width in virtual pixels. */
    public static int WIDTH = 200;

    private static final int KEY_UP = 1 << 17;
    private static final int KEY_DOWN = 1 << 19;
    private static final int KEY_SELECT = 1 << 20;
    private static final String YES_NO = "\u306f\u3044\t\u3044\u3044\u3048";
    /** Setting key of the choice cursor; the touch items of the choices carry it with their index. */
    private static final int CHOICE_KEY = 2 << 16;

    /** Dialog type: the table id it was made from; 1 = yes/no, 0 = notice. */
    public int type;
    /** Table id the dialog was made from (-99 for none). */
    public int code = -99;
    /** Frames until the dialog closes by itself; Integer.MAX_VALUE or below 1: never. */
    public int timeout = Integer.MAX_VALUE;
    /** Caller's parameter. */
    public int param;
    /** Value the dialog hands back besides the choice. */
    public int result;
    /** Mode of the screen that opened it. */
    public int ownerMode = -1;
    /** Input state seen by the loop (0 = nothing pending). */
    public int stat;
    /** Page shown. */
    public int level;
    /** Window state: 0 open, 5 closed. */
    public int mode;

    private String[] pages = {""};
    private String[] choices = {};
    private int cursor;
    private int frames;
    private boolean expired;
    /** Event command run when the dialog closes: {opcode, target, amount}. */
    private int[] effect;
    /** Stage whose step is completed when the dialog closes. */
    private Stage stage;
    /** Battle command window shown instead of text. */
    private BattleCommand window;
    /** Map point marked instead of a window ({x, y}; empty: nothing drawn). */
    private int[] marker;
    /** Code taken when the answer is yes (-99: none). */
    private int codeOnYes = -99;
    private int faceKind = -99;
    private int faceId;

    public Dialog() {
        super(5);
    }

    /** A dialog from the dialogue table row with this id. */
    public Dialog(int code) {
        this();
        this.code = code;
        this.type = code;
    }

    // ── factories ───────────────────────────────────────────────────────────

    /** A notice with the given text. */
    public static Dialog create(String text) {
        return new Dialog().setText(text, "");
    }

    /**
     * A boot error: asks whether to go on; on yes its code becomes 76, the code with which the boot
     * goes on to the next scene.
     */
    public static Dialog fromErrorMessage(String text) {
        Dialog dialog = createDialog(text, YES_NO);
        dialog.codeOnYes = 76;
        return dialog;
    }

    /** A notice made for the table entry id (-99 for none) with the given text and choices. */
    public static Dialog create(int code, String text, String choices) {
        Dialog dialog = createDialog(text, choices);
        dialog.code = code;
        return dialog;
    }

    /** A question with the given text and tab-separated choices. */
    public static Dialog createDialog(String text, String choices) {
        Dialog dialog = new Dialog().setText(text, choices);
        dialog.type = dialog.choices.length == 2 ? 1 : 0;
        return dialog;
    }

    /**
     * A speech: the text with its argument filled in, said by name with the face faceId of kind
     * faceKind (-99 for none).
     */
    public static Dialog create(String text, String argument, int faceKind, int faceId, String name) {
        Dialog dialog = create(game().formatMessage(text, argument));
        dialog.title = name;
        dialog.faceKind = faceKind;
        dialog.faceId = faceId;
        return dialog;
    }

    /** A speech from message row id. */
    public static Dialog create(int id, int faceKind, int faceId, String argument, String name) {
        return create(message(id), argument, faceKind, faceId, name);
    }

    public static Dialog createNotice(int id, int faceKind, int faceId) {
        return create(id, faceKind, faceId, "", "");
    }

    public static Dialog createLabeledNotice(int id, int faceKind, int faceId, String argument) {
        return create(id, faceKind, faceId, argument, "");
    }

    /** Message row id with a number filled in. */
    public static Dialog createMessage(int id, int value) {
        return create(id, -99, 0, String.valueOf(value), "");
    }

    /** Message row id with the label filled in. */
    public static Dialog textFor(int id, String label) {
        return create(id, -99, 0, label, "");
    }

    /** Message row id of an event run for a stage (value percent, priority stage id). */
    public static Dialog messageWith(int id, int value, int priority, String label) {
        Dialog dialog = textFor(id, label);
        dialog.param = value;
        dialog.result = priority;
        return dialog;
    }

    /** Message row id asked as a question; kind is the question's type. */
    public static Dialog choiceFor(int id, int kind, String label) {
        Dialog dialog = textFor(id, label);
        dialog.choices = YES_NO.split("\t");
        dialog.type = kind;
        return dialog;
    }

    /** Message row id naming the effect that the owner got. */
    public static Dialog rewardFor(int id, int effectIndex) {
        return textFor(id, game().effects[effectIndex].label);
    }

    /** Message row id naming row h of the triggers and the town. */
    public static Dialog messageIndexed(int id, int h, String townName) {
        Dialog dialog = textFor(id, townName);
        dialog.param = h;
        return dialog;
    }

    /** The message rows from first to last, a page each. */
    public static Dialog rangeMessage(int first, int last) {
        StringBuilder text = new StringBuilder();
        for (int id = first; id <= last; id++) {
            text.append(id > first ? "\t" : "").append(game().formatMessage(message(id), null));
        }
        return create(text.toString());
    }

    /** Message row id; when it closes, the money amount is added. */
    public static Dialog fallbackMessage(int id, int amount) {
        return effectDialog(id, 29, 0, amount);
    }

    /** Message row id; when it closes, event command op runs on target with the amount. */
    public static Dialog effectDialog(int id, int op, int target, int amount) {
        Dialog dialog = textFor(id, String.valueOf(amount));
        dialog.effect = new int[]{op, target, amount};
        return dialog;
    }

    /** The city's name and description. */
    public static Dialog cityInfo(City city) {
        return create(city.name + "\n" + city.description);
    }

    /** The city that a stage levels up, with its price. */
    public static Dialog forCity(int price, int index) {
        Dialog dialog = cityInfo(game().cities[index]);
        dialog.param = price;
        return dialog;
    }

    /** A town's level change: kind 0 the first goal, 1 the second. */
    public static Dialog townMessage(int kind, int level, int index) {
        Dialog dialog = create(game().towns[index].getName() + "\nLv " + level);
        dialog.param = kind;
        return dialog;
    }

    /** The stage's step message; when it closes, the step is completed. */
    public static Dialog create(Stage stage) {
        Dialog dialog = create(stage.label + "\n" + stage.currentStep().message);
        dialog.stage = stage;
        return dialog;
    }

    /**
     * The end of an expedition: the party brings its loot home. Loot of kind 0 ({0, resource,
     * amount}: found on the strip or dropped in battle) is paid as the window opens, and listed.
     */
    public static Dialog createResult(BattleUnit march) {
        battle.VillageState village = game().village;
        String text = "\u63a2\u7d22\u7d42\u4e86";
        for (int i = 0; i < village.events.size(); i++) {
            int[] loot = (int[]) ((Object[]) village.events.elementAt(i))[1];
            if (loot[0] == 0) {
                village.addResource(1, loot[1], loot[2]);
                text += "\n" + battle.VillageState.resourceName(loot[1]) + " +" + loot[2];
            }
        }
        return create(text);
    }

    /** The party back home (false) or in the town (true). */
    public static Dialog createReturn(boolean inTown) {
        return create(inTown ? "\u753a\u306b\u5230\u7740\u3057\u307e\u3057\u305f" : "\u62e0\u70b9\u306b\u5e30\u9084\u3057\u307e\u3057\u305f");
    }

    /** A battle command window shown on its own. */
    public static Dialog fromWindow(BattleCommand window) {
        Dialog dialog = new Dialog();
        dialog.window = window;
        window.start();
        return dialog;
    }

    /** A marker that points at (x, y) on the map until a key or a tap, or 60 frames. */
    public static Dialog create(int x, int y) {
        Dialog dialog = new Dialog();
        dialog.marker = new int[]{x, y};
        dialog.timeout = 60;
        return dialog;
    }

    /** A pause that holds the loop until the dialogs before it have gone; waitKey also waits for a key. */
    public static Dialog create(boolean waitKey) {
        Dialog dialog = new Dialog();
        dialog.marker = new int[0];
        dialog.timeout = waitKey ? Integer.MAX_VALUE : 1;
        return dialog;
    }

    // ── state ───────────────────────────────────────────────────────────────

    private static game.GameState game() {
        return game.GameState.getInstance();
    }

    /** The text of message row id ("" when there is none). */
    private static String message(int id) {
        TextEntry[] rows = game().items2;
        return rows != null && 0 <= id && id < rows.length && rows[id] != null ? rows[id].text : "";
    }

    private Dialog setText(String text, String choiceText) {
        pages = (text == null ? "" : text).split("\t");
        choices = choiceText == null || choiceText.length() == 0 ? new String[0] : choiceText.split("\t");
        return this;
    }

    public final boolean isClosed() {
        return mode == 5;
    }

    public final boolean isOpen() {
        return mode != 5;
    }

    public final boolean isExpired() {
        return expired;
    }

    private boolean close(int choice) {
        selectedIndex = choice;
        if (choice == 0 && codeOnYes != -99) {
            code = codeOnYes;
        }
        mode = 5;
        if (stage != null) {
            stage.complete();
        }
        if (effect != null) {
            applyEffect(effect[0], effect[1], effect[2]);
        }
        // the press that answered is used up here, so the task below does not take it as well
        uiManager.clearInput();
        return finish();
    }

    /** Runs the event command that the dialog carries, as EventScript runs it without a message. */
    private void applyEffect(int op, int target, int amount) {
        game.GameState game = game();
        if (op == 25) {
            game.stages[target].pendingGain += amount;
        }
        else if (op == 26) {
            game.unit2s[target].addAp(amount);
        }
        else if (op == 27) {
            game.skills[target].addAmount(amount);
        }
        else if (op == 28) {
            game.village.addResource(1, target, amount);
        }
        else if (op == 29) {
            game.village.addMoney(2, (long)amount);
        }
    }

    @Override
    public boolean canExecute() {
        super.canExecute();
        if (code != -99 && pages.length == 1 && pages[0].length() == 0) {
            Dialogue[] rows = gameState.dialogues;
            if (rows != null && 0 <= code && code < rows.length && rows[code] != null) {
                setText(rows[code].text, rows[code].kind == 1 ? YES_NO : "");
                title = rows[code].body;
            }
        }
        if (type == 19) {
            choices = places();
        }
        frames = 0;
        cursor = 0;
        return true;
    }

    @Override
    public boolean perform() throws Exception {
        super.perform();
        if (mode == 5) {
            return finish();
        }
        frames++;
        if (window != null) {
            return window.update() ? true : close(window.selection);
        }
        if (timeout > 0 && timeout != Integer.MAX_VALUE && frames >= timeout) {
            expired = true;
            return close(-1);
        }
        if (choices.length > 1 && level == pages.length - 1) {
            if (uiManager.isPressed(KEY_UP)) {
                cursor = (cursor + choices.length - 1) % choices.length;
            }
            else if (uiManager.isPressed(KEY_DOWN)) {
                cursor = (cursor + 1) % choices.length;
            }
        }
        if (uiManager.isPressed(KEY_SELECT)) {
            stat = KEY_SELECT;
            if (level < pages.length - 1) {
                level++;
            }
            else if (type == 19 && cursor < choices.length - 1) {
                changePlace((game.data.Unit) gameState.village.buildings.elementAt(cursor));
                choices = places();
            }
            else {
                return close(choices.length > 1 ? cursor : 0);
            }
        }
        else {
            stat = 0;
        }
        return true;
    }

    /**
     * Window 19 (the battle's いれかえ): each member of the island with its place, 出場 on the field
     * (0-2), 控え in reserve (3) or none, then 閉じる.
     */
    private static String[] places() {
        Vector members = game().village.buildings;
        String[] names = new String[members.size() + 1];
        for (int i = 0; i < members.size(); i++) {
            game.data.Unit member = (game.data.Unit) members.elementAt(i);
            names[i] = member.name + "  " + (member.isFresh() ? "\u51fa\u5834" : member.hasAction() ? "\u63a7\u3048" : "-");
        }
        names[members.size()] = "\u9589\u3058\u308b";
        return names;
    }

    /**
     * A member on the field goes to the reserve, unless it is the last one there; another takes the
     * lowest free place of the three on the field, if one is free. One new to the party joins the
     * battle's roster, from which the window's caller brings the changed members in when the round
     * ends.
     */
    private static void changePlace(game.data.Unit member) {
        game.GameState game = game();
        Vector members = game.village.buildings;
        if (member.isFresh()) {
            // the last member on the field stays there
            for (int i = 0; i < members.size(); i++) {
                if (members.elementAt(i) != member && ((game.data.Unit) members.elementAt(i)).isFresh()) {
                    member.setAction(3);
                }
            }
            return;
        }
        for (int place = 0; place < 3; place++) {
            boolean taken = false;
            for (int i = 0; i < members.size(); i++) {
                taken |= ((game.data.Unit) members.elementAt(i)).getAction() == place;
            }
            if (!taken) {
                if (!member.hasAction()) {
                    BattleForm form = game.village.pendingTrade != null ? game.village.pendingTrade : game.battleForm;
                    battle.Fighter fighter = new battle.Fighter(0, member, 0, form);
                    fighter.setRows(form.sides[0], form.sides[1]);
                    form.allUnits.addElement(fighter);
                }
                member.setAction(place);
                return;
            }
        }
    }

    @Override
    public final int getSettingValue(int key, int sub) {
        return (key & 0xFFFF0000) == CHOICE_KEY ? cursor : super.getSettingValue(key, sub);
    }

    @Override
    public final void setSettingValue(int key, int value) {
        if ((key & 0xFFFF0000) == CHOICE_KEY) {
            cursor = value;
        } else {
            super.setSettingValue(key, value);
        }
    }

    @Override
    public void execute(RenderCanvas canvas) {
        super.execute(canvas);
        if (window != null) {
            window.draw(canvas, 0);
            return;
        }
        if (choices.length == 0 || level < pages.length - 1) {
            // a tap anywhere is SELECT: it turns the page or closes a notice
            GameHud.createPopup(null);
        }
        if (marker != null) {
            if (marker.length == 2 && frames / 8 % 2 == 0) {
                // where the island screen draws that map point: the screen's middle is the camera's
                int[] camera = game().village.getSelectedPosition();
                int x = marker[0] + GameHud.getInstance().getScaledWidth() / 2 - camera[0];
                int y = marker[1] + GameHud.getInstance().getScaledHeight() / 2 - camera[1];
                canvas.setColor(255, 64, 64);
                canvas.fillRect(x - 4, y - 14, 8, 10);
            }
            return;
        }
        String[] lines = wrap(canvas, pages[level]);
        int height = 30 + lines.length * 16 + choices.length * 18;
        int[] origin = drawDialog(canvas, title, 0, WIDTH, height, false);
        canvas.setColor(64, 40, 24);
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], origin[0] + 8, origin[1] + 4 + i * 16, 0);
        }
        if (level == pages.length - 1) {
            for (int i = 0; i < choices.length; i++) {
                int y = origin[1] + 8 + lines.length * 16 + i * 18;
                canvas.setColor(i == cursor ? 200 : 64, 40, 24);
                canvas.drawText((i == cursor ? "\u25b6" : "  ") + choices[i], origin[0] + 16, y, 0);
                // a tap on a choice moves the cursor to it and answers with SELECT
                GameHud.drawButtonWithOffset(canvas, 3, origin[0] + 8, y, WIDTH - 24, 18, CHOICE_KEY | i);
            }
        }
    }

    // ── drawing ─────────────────────────────────────────────────────────────

    /**
     * The page's lines: broken at each newline or <br>, and where a line would run past the window's
     * body (colour tags take no room and are not cut).
     */
    private static String[] wrap(RenderCanvas canvas, String page) {
        Vector<String> lines = new Vector<String>();
        for (String line : page.split("\n|<br>")) {
            int start = 0;
            for (int end = start + 1; end < line.length(); end++) {
                String head = line.substring(start, end);
                if (head.lastIndexOf('<') <= head.lastIndexOf('>')
                        && canvas.getFont().stringWidth((head + line.charAt(end)).replaceAll("<[^>]*>", "")) > WIDTH - 20) {
                    lines.addElement(head);
                    start = end;
                }
            }
            lines.addElement(line.substring(start));
        }
        return lines.toArray(new String[0]);
    }

    /**
     * Draws a centred window with a title bar and returns the top left of its body
     * ({x, y}, shared array).
     */
    public static int[] drawDialog(RenderCanvas canvas, String title, int offsetY, int width, int height, boolean closable) {
        game().drawPanel(canvas, width, height, offsetY, title, closable);
        BOX[0] = (240 - (width - 4)) / 2;
        BOX[1] = (240 - (height - 4)) / 2 + offsetY + 2 + 18;
        return BOX;
    }

    /** The same window while it opens: frame 0..frames grows it from nothing to full size. */
    public static int[] drawDialog(RenderCanvas canvas, String title, int offsetY, int width, int height, int frame, int frames, boolean closable) {
        int step = Math.min(Math.max(frame, 0), frames);
        return drawDialog(canvas, title, offsetY, width * step / frames, height * step / frames, closable);
    }

    private static final int[] BOX = new int[2];
}
