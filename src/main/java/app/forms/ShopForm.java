/*
 * A single screen class handles the in-app shop and its side screens, and the mode given at
 * construction selects the behaviour. Mode 0 opens a policy page, 1 shows a network notice, 2 and
 * 7 show delivery reports, 3 is the shop list, 4 runs a purchase, 5 lists purchase history and 6
 * says nothing was bought. canExecute prepares the state for the mode, perform advances it on each
 * update and clears loading, and execute draws it only after that. Network work runs on a worker
 * thread started by startTask. The worker reports back through phase, giftCodes and errorText,
 * which perform reads on the update thread.
 */
package app.forms;

import app.BackupManager;
import app.cache.Location;
import app.cache.PageEntry;
import app.billing.cache.PageMetaHolder;
import app.billing.PurchaseManager;
import app.cache.PurchaseRecord;
import app.namedialog.NameEntryDialog;
import game.storage.GameUtils;
import game.GameState;
import game.data.Skill;
import app.effects.GameHud;
import ralrarex.game.server.ServerApi;
import ralrarex.android.asset.ApiGateway;
import ralrarex.android.asset.HttpRequest;
import ralrarex.android.touch.HudEvent;
import ralrarex.android.touch.HudItem;
import ralrarex.android.touch.HudLayout;
import ralrarex.android.interp.Interpolator;
import ralrarex.android.loop.BaseTask;
import ralrarex.android.session.RalrarexService;
import ralrarex.android.ui.GameScreen;
import ralrarex.android.ui.RenderCanvas;
import ralrarex.android.ui.TextBlock;
import ralrarex.android.ui.SpriteSheet;
import ralrarex.android.util.LocaleStrings;
import ralrarex.android.util.ObfuscatedString;
import ralrarex.android.util.StringUtil;
import app.battle.BaseScreen;
import app.battle.Dialog;
import app.battle.FrameTimer;

import java.util.Calendar;
import java.util.Vector;

public final class ShopForm extends BaseScreen implements Runnable
{
    /**
     * Shared by every instance and loaded lazily by loadBilling. It stays null when loading fails,
     * and the delivery reports and drawIcon draw from it.
     */
    protected static SpriteSheet billingSheet;
    // button label indices per mode
    private static final int[][] LAYOUT_TABLE = {
        { 0, 3, 13 },
        { 0, 3, 13 },
        { 0, 3, 13 },
        { 31, 3, 13 },
        { 0, 3, 13 },
        { 32, 3, 13 },
        { 0, 3, 13 },
        { 0, 3, 13 } };
    /**
     * drawIcon returns this same static array on every successful call and overwrites it each
     * time. A caller that needs an earlier rectangle must copy it before drawing the next icon.
     */
    private static int[] lastRect = new int[4];
    /**
     * Shop sub-state. At 0 updateShop has not run yet, at 1 the list is about to be built, and at
     * 2 the shop takes input. drawShop draws only at 1 or 2, and isFinished and setSettingValue
     * check for 2.
     */
    private int state2;
    /**
     * Shopkeeper line drawn by drawShop. It is set through setMessage, which also restarts
     * messageTimer, and updateShop restores the default line once the timer runs out.
     */
    private String message2;
    /**
     * Selects the worker job: 0 refreshes the inventory, 1 purchases pendingItem and 2 fetches
     * gift codes for responseText. perform uses it again to decide what to do after the job ends.
     */
    private int task;
    /**
     * Worker status. 0 means idle, 1 running, 2 succeeded and 3 failed. startTask sets 1, run sets
     * 2 or 3, and perform sets it back to 0 once it has handled the result.
     */
    private int phase;
    /**
     * Set by run when the worker starts. perform uses it to hold a finished task 0 until 350 ms
     * have passed.
     */
    private long startTime;
    /**
     * Counts updates while phase is 1 and is reset to 0 by startTask. execute uses it to mark a
     * redraw on the first tick and to draw the wait overlay after that.
     */
    private int progress;
    /**
     * Thread running this form's run method. run clears it in its finally block.
     */
    private Thread worker;
    /**
     * Lines of the gift response written by run for task 2. perform reads them when phase becomes
     * 2.
     */
    private String[] giftCodes;
    /**
     * Ticks left before the shop line reverts to its default. setMessage sets 40 or 0, and the
     * setting key 786432 also reads and writes it.
     */
    public int messageTimer;
    /**
     * Product that a mode 4 runner buys in task 1. updateShop sets it on the child form before
     * chaining it.
     */
    public PageEntry pendingItem;
    /**
     * One lead product per tag group, built by groupItems. buildItemList places it ahead of the
     * in-game offers, or at the end when its rank is 1.
     */
    public PageEntry[] items;
    /**
     * Pages of the notice text. Mode 1 sets a single page, and the mode 0 paging in perform cycles
     * through this array.
     */
    public String[] notices;
    /**
     * Rows of the current list. The shop holds PageEntry products and long[] offers, and the
     * history holds PurchaseRecord objects. drawShop, drawHistory and scrollToCursor all index it
     * with m_cursor and m_entrýYTop.
     */
    public Vector entries;
    /**
     * Index of the first visible row. scrollToCursor keeps it so that the cursor row is on screen,
     * and setting key 262144 exposes it.
     */
    private int m_entrýYTop;
    /**
     * Full area id of the last list row tapped, including the row index in the low 16 bits.
     * acceptEvent stores it.
     */
    private int touchedId;
    /**
     * Applied with offsetY as the canvas translation at the start of execute. The finally block
     * resets that translation.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Advanced once per perform and wrapped before overflow. drawShop uses it to pick the frame of
     * the extra dialog button's sprite.
     */
    private int tickCount;
    /**
     * Timeline of the delivery report animation in modes 2 and 7. canExecute sets it to 0, perform
     * advances it and execute reads it to stage each sprite.
     */
    private int animTick;
    /**
     * Index of the notice page shown by the mode 1 title and the mode 0 paging.
     */
    private int subState;
    private int historyOffset;
    private TextBlock subText;
    /**
     * Purchase runner chained from the shop. The next updateShop that sees it non-null clears it,
     * regroups the products and rebuilds the list, so stock changes from the purchase show up.
     */
    private ShopForm childForm;
    /**
     * Message of the throwable caught by run. startTask clears it, and the task 1 failure branch
     * in perform checks it.
     */
    private String errorText;
    /**
     * When true, updateShop moves from state 0 to 1 without starting the inventory refresh.
     */
    private boolean autoStart;
    /**
     * Shop code typed in resetDialog. run sends it as the pw parameter of the gift request in task
     * 2.
     */
    private String responseText;
    public boolean visible;
    public int selectedIndex2;
    public int hoverIndex;
    /**
     * Read by execute to skip drawing and cleared at the start of every perform.
     */
    public boolean loading;
    /**
     * Chooses the behaviour in canExecute, perform, execute and acceptEvent, and indexes
     * LAYOUT_TABLE.
     */
    public int mode;
    /**
     * Index of the selected row in entries. Setting key 131072 exposes it, and scrollToCursor
     * wraps it within the list size.
     */
    private int m_cursor;
    /**
     * Delivery being reported in mode 2. execute reads its folder, state and base, and perform
     * passes it to onPurchased on the final tap.
     */
    public Location sourceItem;

    /**
     * Defaults to mode 0. loading stays true until the first perform(), so execute() skips frames
     * before then.
     */
    public ShopForm()
    {
        super(900);
        this.visible = true;
        this.selectedIndex2 = -1;
        this.hoverIndex = -1;

        this.loading = true;
    }

    /**
     * Sets the same defaults as the no-argument constructor plus the mode. For example, new
     * ShopForm(4) is the purchase runner, which starts task 1 on its first update.
     */
    public ShopForm(int mode)
    {
        super(900);
        this.visible = true;
        this.selectedIndex2 = -1;
        this.hoverIndex = -1;

        this.mode = mode;
        this.m_cursor = 0;
        this.loading = true;
    }

    /**
     * Mode 2 shows the delivery report for sourceItem. execute() reads its title, state, category
     * and product, so it must not be null.
     */
    public ShopForm(Location sourceItem)
    {
        this(2);
        this.sourceItem = sourceItem;
    }

    /**
     * phase is set to 1 before the thread starts, so perform() sees the task as running straight
     * away. The worker later sets phase to 2 or 3. errorText is cleared so a failure from an
     * earlier task is not read again.
     */
    private void startTask(int mode)
    {
        this.task = mode;
        this.phase = 1;
        this.errorText = null;
        this.progress = 0;
        this.worker = new Thread(this);
        this.worker.start();
    }

    /**
     * Moves the cursor with wrap-around on the 131072 and 524288 repeat keys, then moves the top
     * row so the cursor stays inside a window of visibleRows rows. For example, with 7 entries and
     * 5 rows, wrapping from 0 to 6 sets the top to 6 − 4 = 2, so rows 2–6 show. With an empty list
     * the cursor and top are left unchanged.
     */
    private void scrollToCursor(int total, int visibleRows)
    {
        if (total > 0)
        {
            if (this.uiManager.isRepeated(131072))
            {
                // Adding total before the modulo keeps the result non-negative. For example, with
                // cursor 0 and total 7, (0 − 1 + 7) % 7 gives 6.
                this.m_cursor = (this.m_cursor - 1 + total) % total;
            }
            else if (this.uiManager.isRepeated(524288))
            {
                this.m_cursor = (this.m_cursor + 1) % total;
            }

            int cur = this.m_cursor;
            if (total > 0)
            {
                // When the cursor falls below the window, the window is moved so the cursor
                // becomes its last row. When the cursor is above the window, the window starts at
                // the cursor.
                if (cur >= this.m_entrýYTop + visibleRows)
                {
                    this.m_entrýYTop = cur - (visibleRows - 1);
                }

                if (cur < this.m_entrýYTop)
                {
                    this.m_entrýYTop = cur;
                }

                // Pulls the window back while it would run past the end. For example, with 3
                // entries, top 1 and 5 rows, 3 < 6, so the top drops to 0 and the whole list
                // shows.
                while ((this.m_entrýYTop > 0) && (total < this.m_entrýYTop + visibleRows))
                {
                    this.m_entrýYTop -= 1;
                }
            }
        }
    }

    /**
     * A non-null message stays for 40 ticks of updateShop's countdown before the default line
     * returns. null hides the line and sets the timer to 0.
     */
    private void setMessage(String message)
    {
        this.message2 = message;
        if (this.message2 == null)
        {
            this.messageTimer = 0;
        }
        else
        {
            this.messageTimer = 40;
        }
    }

    /**
     * Three nested layers, an outer outline, an inner outline and a fill, make a 213×17 strip. The
     * history footer draws it at y 178 and the medal validity note at y 118.
     */
    private static void drawFrame(RenderCanvas canvas, int x, int y)
    {
        canvas.setColor(66, 88, 184);
        canvas.drawRect(x, y, 213.0F, 17.0F);
        canvas.setColor(121, 132, 181);
        canvas.drawRect(x + 1, y + 1, 211.0F, 15.0F);
        canvas.setColor(222, 228, 255);
        canvas.fillRect(x + 2, y + 2, 210.0F, 14.0F);
    }

    /**
     * Passes the list size and the window size to the HUD button helper. Flag 512 is set only when
     * current <= max, meaning the list fits the window; for example 4 entries with a 5-row window.
     * Area id 262144 is the key that getSettingValue and setSettingValue map to m_entrýYTop.
     */
    private static void drawGauge(RenderCanvas canvas, int cx, int y, int width, int current, int max)
    {
        int isLow;

        if (current <= max)
        {
            isLow = 1;
        }
        else
        {
            isLow = 0;
        }

        GameHud.drawButtonEx(canvas, 12, cx, y, 3, width, 262144, HudLayout.withBounds(new int[] { current, max, 131072 }).flags(isLow != 0 ? 512 : 0));
    }

    /**
     * Refreshes the hint only when the cursor moved and still points inside entries. It first sets
     * the default line and then replaces it according to the entry. Entries with no specific hint
     * return early and keep the default.
     */
    private void updateMessage(boolean cursorChanged)
    {
        // The size check matters after a one-time offer is removed and the cursor is reset, or
        // when the list is shorter than the cursor.
        if ((this.m_cursor < this.entries.size()) && cursorChanged)
        {
            Object element = this.entries.elementAt(this.m_cursor);
            setMessage("ﾌﾌﾌ。どれにします");

            String message;

            // For long[] offers, element 0 is the kind. Kind 3 and kinds 2, 4 and 5 get save
            // warnings. Kinds 1 and 6 depend on the effect type of the skill at index element 1.
            // Any other kind keeps the default line.
            if (element instanceof long[])
            {
                long[] p = (long[])element;

                if (p[0] == 3L)
                {
                    message = "引継ﾃﾞｰﾀを『<co=255,0,0>ｾｰﾌﾞ</co>』するよ";
                }
                else if ((p[0] == 2L) || (p[0] == 4L) || (p[0] == 5L))
                {
                    message = "『<co=255,0,0>ｾｰﾌﾞ</co>』するから気をつけて";
                }
                else if ((p[0] != 6L) && (p[0] != 1L))
                {
                    return;
                }
                else
                {
                    Skill skill = this.gameState.skills[(int)p[1]];

                    // Effect types 15 and 16 each have their own hint. A skill with any other
                    // effect type resets to the default line.
                    if (skill.effectType == 15)
                    {
                    	message = "読むと仲間のﾚﾍﾞﾙがアップ!";
                    }
                    else
                    {
                        if (skill.effectType != 16)
                    	{
                            setMessage("ﾌﾌﾌ。どれにします");
                        	return;
                    	}

                        message = "読むと仲間のｽﾛｯﾄ数アップ!";
                    }
                }
            }
            else if (element instanceof PageEntry)
            {
                // Products with key 0 get their own line, and medal products get a
                // locale-dependent line. Any other product keeps the default.
                PageEntry itemElement = (PageEntry)element;

                if (itemElement.getKey() == 0)
                {
                    message = "ﾌﾌﾌ。画面も回転しちゃうかも";
                }
                else if (!itemElement.getCategory().equals("medal"))
                {
                    return;
                }
                else if (LocaleStrings.isEnglish())
                {
                    message = "現金でメダルを大量ゲット!!";
                }
                else
                {
                    message = "購入ﾒﾀﾞﾙの有効期間は6ヵ月";
                }
            }
            else
            {
            	return;
            }

            setMessage(message);
        }
    }

    /**
     * Draws the header with the shopkeeper line, a five-row list, a footer that shows the current
     * count for the selected entry, and a support link. In touch mode 1 it also draws an extra
     * button. Rows are 20 px apart starting at y 48.
     */
    private void drawShop(RenderCanvas canvas)
    {
        // Nothing is drawn before updateShop has moved state2 out of 0.
        if ((this.state2 != 1) && (this.state2 != 2))
        {
            return;
        }

        GameState gameState = this.gameState;

        gameState.drawPanel(canvas, 223, 174, 0, "ワイロ貴金属店", true);

        if (this.message2 != null)
        {
            gameState.iconBank.draw(canvas, 26.0F, 40.0F, 44);
            gameState.iconBank.draw(canvas, 36.0F, 21.0F, 70);
            canvas.setColor(GameState.textColor);
            canvas.drawText(this.message2, 119.0F, 24.0F, 2);
        }

        gameState.drawPanel(canvas, 9, 41, 204, 109);
        // The scroll gauge compares the list size against the five visible rows.
        drawGauge(canvas, 215, 41, 109, this.entries.size(), 5);

        int rowIndex = 0;

        // rowIndex advances in the loop header and i advances at the end of the body. The loop
        // stops after five rows or at the end of entries.
        for (int i = this.m_entrýYTop; (i < this.m_entrýYTop + 5) && (i < this.entries.size()); rowIndex++)
        {
            if (i == this.m_cursor)
            {
                canvas.setColor(GameState.highlightColor);
                canvas.fillRect(16.0F, rowIndex * 20 + 48, 183.0F, 15.0F);
                gameState.iconBank.draw(canvas, 209.0F, rowIndex * 20 + 55, 5);
            }

            // The low 16 bits of the area id carry the row index; getSettingValue and acceptEvent look
            // only at the high 16 bits (131072, the cursor key).
            GameHud.drawButtonEx(canvas, 11, 16, rowIndex * 20 + 48, 183, 15, 131072 | i, HudLayout.withFlags(16).margin(80, 0, 3, 3));

            Object element = this.entries.elementAt(i);

            if (element instanceof PageEntry)
            {
                PageEntry qualElement = (PageEntry)element;
                int medalCount = qualElement.getScale();
                String noticeText = qualElement.getSubtitle();

                if (qualElement.getCategory().equals("medal"))
                {
                    gameState.iconBank.draw(canvas, 32.0F, rowIndex * 20 + 48, 44, 2);
                    gameState.drawNumber(canvas, 48, medalCount, 72, rowIndex * 20 + 51, 0, 4);
                    canvas.setColor(150, 105, 85);
                    canvas.drawText("個", 81.0F, rowIndex * 20 + 50);
                }
                else if (qualElement.getKey() == 0)
                {
                    canvas.setColor(GameState.textColor);
                    canvas.drawText(qualElement.getGroup(), 20.0F, rowIndex * 20 + 50);
                }

                // An empty subtitle shows the buy label "買う". A rank of 1 replaces any subtitle
                // with the sold-out label.
                if (noticeText.length() <= 0)
                {
                    noticeText = "買う";
                }

                if (qualElement.getRank() == 1)
                {
                    noticeText = "売切れ";
                }

                canvas.setColor(248, 248, 251);
                canvas.drawText(noticeText, 178.0F, rowIndex * 20 + 50, RenderCanvas.rgb(29, 73, 156), 4);
            }
            else if (element instanceof long[])
            {
                // Layout of a long[] offer. Element 0 is the kind. Kind 1 holds the skill index,
                // the medal price and the set size. Kinds 2–5 hold a money price in element 1.
                // Kind 6 holds the skill index and a money price.
                long[] miniProductRef = (long[])element;

                if (miniProductRef[0] == 1L)
                {
                    int skillId = (int)miniProductRef[1];
                    int price = (int)miniProductRef[2];
                    int skillPoints = (int)miniProductRef[3];
                    Skill skill = gameState.skills[skillId];

                    canvas.setColor(GameState.textColor);
                    // The set suffix is added only for sets larger than one. For example, 5 gives
                    // the label followed by "5個ｾｯﾄ".
                    canvas.drawText(skill.label + (1 < skillPoints ? skillPoints + "個ｾｯﾄ" : ""), 20.0F, rowIndex * 20 + 50);

                    int costColor;

                    // Colour code 45 is passed when resource 2 is below the price and 49
                    // otherwise. The same test decides in updateShop whether the purchase is
                    // allowed.
                    if (gameState.village.getResourceCount(2) < price)
                    {
                        costColor = 45;
                    }
                    else
                    {
                    	costColor = 49;
                    }

                    // Places the medal icon left of the right-aligned price. For a price of 20, if
                    // countDigits returns 2, x = 188 − 20 − 16 + 4 = 156.
                    gameState.iconBank.draw(canvas, 188 - GameState.countDigits(price) * 10 - 16 + 4, rowIndex * 20 + 48, 44, 2);
                    gameState.drawNumber(canvas, costColor, price, 188, rowIndex * 20 + 51, 4);
                }
                else if (miniProductRef[0] == 2L)
                {
                    // Kinds 2–6 are paid with money. The price is right-aligned at x 178 with the
                    // money icon just after it, and the colour follows the same affordability
                    // test.
                    long price = miniProductRef[1];

                    canvas.setColor(GameState.textColor);
                    canvas.drawText("高速モード解禁", 20.0F, rowIndex * 20 + 50);

                    int costColor;

                    if (gameState.village.getMoney() < price)
                    {
                        costColor = 45;
                    }
                    else
                    {
                    	costColor = 49;
                    }

                    gameState.drawNumber(canvas, costColor, price, 178, rowIndex * 20 + 51, 4);
                    gameState.iconBank.draw(canvas, 179.0F, rowIndex * 20 + 51, costColor, 17);
                }
                else if (miniProductRef[0] == 3L)
                {
                    long price = miniProductRef[1];

                    canvas.setColor(GameState.textColor);
                    canvas.drawText("引継データ作成", 20.0F, rowIndex * 20 + 50);

                    int costColor;

                    if (gameState.village.getMoney() < price)
                    {
                        costColor = 45;
                    }
                    else
                    {
                    	costColor = 49;
                    }

                    gameState.drawNumber(canvas, costColor, price, 178, rowIndex * 20 + 51, 4);
                    gameState.iconBank.draw(canvas, 179.0F, rowIndex * 20 + 51, costColor, 17);
                }
                else if (miniProductRef[0] == 4L)
                {
                    long price = miniProductRef[1];

                    canvas.setColor(GameState.textColor);
                    canvas.drawText("ボス捕獲許可証", 20.0F, rowIndex * 20 + 50);

                    int costColor;

                    if (gameState.village.getMoney() < price)
                    {
                        costColor = 45;
                    }
                    else
                    {
                    	costColor = 49;
                    }

                    gameState.drawNumber(canvas, costColor, price, 178, rowIndex * 20 + 51, 4);
                    gameState.iconBank.draw(canvas, 179.0F, rowIndex * 20 + 51, costColor, 17);
                }
                else if (miniProductRef[0] == 5L)
                {
                    long price = miniProductRef[1];

                    canvas.setColor(GameState.textColor);
                    canvas.drawText("おまかせ戦闘許可", 20.0F, rowIndex * 20 + 50);

                    int costColor;

                    if (gameState.village.getMoney() < price)
                    {
                        costColor = 45;
                    }
                    else
                    {
                    	costColor = 49;
                    }

                    gameState.drawNumber(canvas, costColor, price, 178, rowIndex * 20 + 51, 4);
                    gameState.iconBank.draw(canvas, 179.0F, rowIndex * 20 + 51, costColor, 17);
                }
                else if (miniProductRef[0] == 6L)
                {
                    Skill skill = gameState.skills[(int)miniProductRef[1]];
                    long price = miniProductRef[2];

                    canvas.setColor(GameState.textColor);
                    canvas.drawText(skill.label, 20.0F, rowIndex * 20 + 50);

                    int costColor;

                    if (gameState.village.getMoney() < price)
                    {
                        costColor = 45;
                    }
                    else
                    {
                    	costColor = 49;
                    }

                    gameState.drawNumber(canvas, costColor, price, 178, rowIndex * 20 + 51, 4);
                    gameState.iconBank.draw(canvas, 179.0F, rowIndex * 20 + 51, costColor, 17);
                }
            }

            i++;
        }

        // The footer depends on the selected entry. A medal product shows the current medal count,
        // and kinds 1 and 6 show the skill icon with its current counter.
        Object obj = this.entries.elementAt(this.m_cursor);

        if (obj instanceof PageEntry)
        {
            if (((PageEntry)obj).getCategory().equals("medal"))
            {
                canvas.setColor(GameState.labelColor);
                canvas.drawText("現在", 11.0F, 155.0F);
                gameState.iconBank.draw(canvas, 37.0F, 153.0F, 44, 2);
                gameState.drawNumber(canvas, 48, gameState.village.getResourceCount(2), 76, 156, 0, 4);
            }
        }
        else if (obj instanceof long[])
        {
            long[] arr = (long[])obj;

            if ((arr[0] == 1L) || (arr[0] == 6L))
            {
                canvas.setColor(GameState.labelColor);
                canvas.drawText("現在", 11.0F, 155.0F);

                int i = (int)arr[1];

                gameState.skills[i].drawAt(canvas, 37, 153);
                gameState.drawNumber(canvas, 48, gameState.skills[i].getCounter(), 76, 156, 0, 4);
            }
        }

        canvas.setColor(GameState.labelColor);
        canvas.drawText("タッチで購入", 128.0F, 155.0F);
        // Drawn at a negative y, above the form's origin, over the header's first line, so that the
        // money line under it still shows. Its area id 2555904 is the one acceptEvent handles by
        // saving and opening the support page.
        gameState.iconBank.draw(canvas, 111.0F, -33.0F, 24);
        canvas.setColor(255, 255, 255);
        canvas.drawText("商品が届かない場合コチラ", 111.0F, -31.0F, 2);

        // Parts 4–7 of the icon frame give the size and offset of the hit area, so the support
        // link button covers exactly the drawn icon.
        int[] bounds = gameState.iconBank.sets[24].getPart(0, 0);

        GameHud.drawButtonWithOffset(canvas, 4, bounds[6] + 111, bounds[7] - 33, bounds[4], bounds[5], 2555904);

        // The extra button exists only while touchHandler.state() is 1. Area id 2621440 opens
        // dialog 83 in acceptEvent.
        if (this.touchHandler.getMode() == 1)
        {
            // Resets the translation so the button is placed in screen coordinates, not relative
            // to the form.
            canvas.translate(0, 0);

            // Centred horizontally and 10 px above the bottom edge. For a scaled width of 240 and
            // height of 320, x = 42 and y = 266.
            int diaX = (this.keyHandler.getScaledWidth() - 156) / 2;
            int diaY = this.keyHandler.getScaledHeight() - 44 - 10;

            // The sprite frame cycles with tickCount modulo the frame count of icon set 0.
            gameState.iconBank.draw(canvas, diaX, diaY, 0, this.tickCount % gameState.iconBank.sets[0].frameCount());
            GameHud.drawButtonWithOffset(canvas, 4, diaX, diaY, 156, 44, 2621440);
        }
    }

    /**
     * Only an outline rectangle is drawn. Mode 6 nests two of these around a fill to make its
     * bordered box.
     */
    private static void drawButton(RenderCanvas canvas, int x, int y, int width, int height, int borderColor)
    {
    	canvas.setColor(borderColor);
        canvas.drawRect(x, y, width, height);
    }

    /**
     * Draws frame frameIndex of billing set 10 scaled into a 115×19 box at x, y and returns the
     * shared lastRect holding those bounds. Any exception, including one from a billingSheet that
     * failed to load, makes it return null instead.
     */
    public static int[] drawIcon(RenderCanvas canvas, int x, int y, int frameIndex)
    {
        int[] result;

        try
        {
        	loadBilling();

            int[] bounds = billingSheet.sets[10].getPart(frameIndex, 0);

            canvas.drawScaledRegion(billingSheet.images[bounds[1]], x, y, 115.0F, 19.0F, bounds[2], bounds[3], bounds[4], bounds[5]);
            result = lastRect;
            result[0] = x;
            result[1] = y;
            result[2] = 115;
            result[3] = 19;
        }
        catch (Exception ioexception)
        {
            result = null;
        }

        return result;
    }

    /**
     * Draws the purchase history table with up to 8 rows, 18 px apart, in the order loadHistory
     * built. A footer shows expiry details for the selected record, or a default line.
     */
    private void drawHistory(RenderCanvas canvas)
    {
        canvas.translate(0, 0);

        StringBuilder builderTitle = new StringBuilder();
        builderTitle.append("ﾒﾀﾞﾙの購入履歴");
        this.gameState.drawPanel(canvas, 229, 193, 0, builderTitle.toString(), true);
        // Moves the origin down 10 px and keeps x, so every later coordinate in this method sits
        // below the title.
        canvas.translate(canvas.translateX(), canvas.translateY() + 10);
        canvas.setColor(GameState.textColor);
        canvas.drawText("購入日", 193.0F, 14.0F, 4);
        canvas.setColor(188, 174, 148);
        canvas.drawRect(10.0F, 28.0F, 208.0F, 149.0F);
        canvas.setColor(222, 211, 198);
        canvas.drawRect(11.0F, 29.0F, 206.0F, 147.0F);
        canvas.setColor(255, 255, 255);
        canvas.fillRect(12.0F, 30.0F, 205.0F, 146.0F);
        drawGauge(canvas, 221, 25, 150, this.entries.size(), 8);
        // The table body is clipped. While drawing the cursor row, the clip is lifted to draw the
        // highlight and the arrow outside it, then put back.
        canvas.setClip(10.0F, 30.0F, 209.0F, 146.0F);

        // The manager maps each record's item id to its product. Today's year, month and day come
        // from the current time and are compared with each record below.
        PurchaseManager manager = PurchaseManager.awaitResult();
        long now = GameState.currentUnixSeconds();
        // Calendar fields 1, 2 and 5 are year, zero-based month and day of month, hence the +1 on
        // the month.
        Calendar calCurrent = this.gameState.calendarAt(now * 1000L);
        int currentYear = calCurrent.get(1);
        int currentMonth = 1 + calCurrent.get(2);
        int currentDay = calCurrent.get(5);

        PurchaseRecord selectedRecord = null;

        if (this.entries.size() > 0)
        {
            int rowIndex = 0;

            for (int i = this.m_entrýYTop; (i < this.m_entrýYTop + 8) && (i < this.entries.size()); rowIndex++)
            {
                int startY = rowIndex * 18 + 28;

                if (this.m_cursor == i)
                {
                    canvas.resetClip();
                    canvas.setColor(GameState.highlightColor);
                    canvas.fillRect(16.0F, startY + 4, 199.0F, 17.0F);
                    this.gameState.iconBank.draw(canvas, 215.0F, startY + 8 + 4, 5);
                    canvas.setClip(10.0F, 30.0F, 209.0F, 146.0F);
                }

                GameHud.drawButtonEx(canvas, 11, 16, startY + 4, 199, 17, 131072 | i, HudLayout.withFlags(16).margin(80, 0, 3, 3));

                Object entryObj = this.entries.elementAt(i);

                if (entryObj instanceof PurchaseRecord)
                {
                    PurchaseRecord purchaseRecord = (PurchaseRecord)entryObj;

                    // The record under the cursor is picked up while drawing. The footer can only
                    // find it when the cursor row is visible, which scrollToCursor keeps true.
                    selectedRecord = (this.m_cursor == i) ? purchaseRecord : selectedRecord;

                    PageEntry product = manager.findItem(purchaseRecord.getItemId());

                    String itemLabel = product.getGroup();

                    if (product.getCategory().equals("medal"))
                    {
                        // Medal products get a generated label with the scale padded to 3 with
                        // spaces. For example, 50 gives "ﾒﾀﾞﾙ 50枚ｾｯﾄ", and a positive
                        // remainingDays() adds "+N".
                        itemLabel = "ﾒﾀﾞﾙ" + StringUtil.padLeft("" + product.getScale(), 3, ' ') + "枚ｾｯﾄ";

                        if ((product.info != null) && (product.info.remainingDays() > 0))
                        {
                            itemLabel = itemLabel + "+" + product.info.remainingDays();
                        }
                    }

                    int secsPurchased = purchaseRecord.getTimestamp();
                    // The int timestamp is multiplied by a long, so the millisecond value is
                    // computed in long and does not overflow int.
                    Calendar calPurchased = this.gameState.calendarAt(secsPurchased * 1000L);
                    int purchaseYear = calPurchased.get(1);
                    int purchaseMonth = 1 + calPurchased.get(2);
                    int purchaseDay = calPurchased.get(5);
                    int hour = calPurchased.get(11);
                    int minute = calPurchased.get(12);
                    int second = calPurchased.get(13);
                    String timeLabel;

                    // A purchase made on today's date shows H:MM:SS, such as 9:05:07. Any other
                    // purchase shows the year and the zero-padded month and day.
                    if ((currentYear == purchaseYear) && (currentMonth == purchaseMonth) && (currentDay == purchaseDay))
                    {
                        timeLabel = hour + ":" + StringUtil.padLeft("" + minute, 2, '0') + ":" + StringUtil.padLeft("" + second, 2, '0');
                    }
                    else
                    {
                        timeLabel = purchaseYear + "/" + StringUtil.padLeft("" + purchaseMonth, 2, '0') + "/" + StringUtil.padLeft("" + purchaseDay, 2, '0');
                    }

                    // Products whose info reports no remaining count are drawn grey. Products
                    // without info always use the normal text colour.
                    if (product.info != null)
                    {
                        canvas.setColor(product.info.remainingCount() > 0 ? GameState.textColor : RenderCanvas.rgb(128, 128, 128));
                    }
                    else
                    {
                        canvas.setColor(GameState.textColor);
                    }

                    canvas.drawText(itemLabel, 23.0F, startY + 6);
                    canvas.drawText(timeLabel, 202.0F, startY + 6, 4);
                }

                canvas.setColor(247, 235, 222);
                canvas.fillRect(12.0F, startY + 21, 205.0F, 1.0F);

                i++;
            }
        }
        else
        {
            canvas.setColor(GameState.textColor);
            canvas.drawText("履歴はありません", 114.0F, 52.0F, 2);
        }

        canvas.resetClip();

        PageEntry fullProduct = null;

        if (selectedRecord != null)
        {
            fullProduct = manager.findItem(selectedRecord.getItemId());
        }

        // The special footers apply only when expiry display is enabled and the selected product's
        // key is non-zero. Otherwise the default footer is drawn.
        if ((PageMetaHolder.isExpiryEnabled()) && (fullProduct != null) && (fullProduct.getKey() != 0))
        {
            // Products without info get the no-expiry label and the older-purchase note, then the
            // method returns before the default footer.
            if (fullProduct.info == null)
            {
                drawFrame(canvas, 8, 178);
                canvas.setColor(GameState.textColor);
                canvas.drawText("期限なし", 25.0F, 181.0F, 1);
                canvas.drawText("ver1.1.6以前の購入", 210.0F, 181.0F, 4);
                return;
            }

            if ((fullProduct.info != null) && fullProduct.info.isExpired())
            {
                drawFrame(canvas, 8, 178);
                canvas.setColor(GameState.textColor);

                // For expired products, timed ones also show how many remain or the used-up label.
                // All expired products show the label from their info.
                if (fullProduct.info.isTimed())
                {
                    String remainLabel = fullProduct.info.remainingCount() > 0 ? "あと " + fullProduct.info.remainingCount() + "枚" : "使用済み";

                    canvas.drawText(remainLabel, 25.0F, 181.0F, 1);
                }

                canvas.drawText(fullProduct.info.getLabel(), 210.0F, 181.0F, 4);
                return;
            }
        }

        drawFrame(canvas, 8, 178);
        canvas.setColor(GameState.textColor);
        canvas.drawText("正常に受取れた全商品です。", 114.0F, 181.0F, 2);
    }

    /**
     * Mode 3 is the shop list. Shop-only branches in acceptEvent, perform and run() test this.
     */
    private boolean isShopMode()
    {
        return this.mode == 3;
    }

    /**
     * A failed load leaves the sheet null, so the next call tries again.
     */
    private static void loadBilling()
    {
        if (billingSheet == null)
        {
            try
            {
            	billingSheet = new SpriteSheet().load(ApiGateway.lookup("billing.dat"));
            }
            catch (Exception any)
            {
                billingSheet = null;
            }
        }
    }

    /**
     * Shop state machine, run from perform in mode 3 only after the worker is idle. It returns the
     * result of chain or finish when it opens another screen, and true otherwise.
     */
    private boolean updateShop()
    {
        boolean advanced = true;

        // A non-null child means a purchase runner was chained earlier. The list is rebuilt from
        // fresh pending items so a bought or sold-out product shows its new state.
        if (this.childForm != null)
        {
            this.childForm = null;
            groupItems();
            buildItemList();
        }

        // State 0 starts the refresh and goes to 1. While the worker runs, perform skips this
        // method, so state 1 is reached only after the refresh has ended, successfully or not.
        if (this.state2 == 0)
        {
            this.state2 = 1;

            // In state 1 the list is built. After a failed refresh items may still be null, which
            // buildItemList handles.
            if (!this.autoStart)
            {
                startTask(0);
            }
        }
        else if (this.state2 == 1)
        {
            buildItemList();
            this.gameState.scripts[111].play();
            this.state2 = 2;
        }
        else if (this.state2 == 2)
        {
            // The countdown runs from 40 to −1 and then restores the default line, or the medal
            // line when the cursor is on a medal product. setMessage restarts the timer, so the
            // line is re-set every 41 ticks.
            this.messageTimer -= 1;
            if (this.messageTimer < 0)
            {
                this.messageTimer = 0;
                this.message2 = "ﾌﾌﾌ。どれにします";

                if ((GameUtils.isValidIndex(this.entries, this.m_cursor)) && ((this.entries.elementAt(this.m_cursor) instanceof PageEntry)) && (((PageEntry)this.entries.elementAt(this.m_cursor)).getCategory().equals("medal")))
                {
                    this.message2 = (LocaleStrings.isEnglish() ? "現金でメダルを大量ゲット!!" : "購入ﾒﾀﾞﾙの有効期間は6ヵ月");
                }

                setMessage(this.message2);
            }

            // Comparing the cursor before and after the scroll tells updateMessage whether to
            // refresh the hint.
            int cursor = this.m_cursor;
            scrollToCursor(this.entries.size(), 5);
            updateMessage(cursor != this.m_cursor);

            // Input 1048576 confirms the selected row and is ignored when the cursor is past the
            // end.
            if (this.uiManager.isPressed(1048576) && (this.m_cursor < this.entries.size()))
            {
                this.frameTimer.markDirty();

                Object payload = this.entries.elementAt(this.m_cursor);

                if ((payload instanceof PageEntry))
                {
                    PageEntry pageEntry = (PageEntry)payload;

                    // A sold-out product only plays script 199 and buys nothing.
                    if (pageEntry.getRank() == 1)
                    {
                        this.gameState.scripts[199].play();
                    }
                    else if ((pageEntry.getCategory().equals("medal")) && (this.gameState.currentDay() + pageEntry.getScale() > 999))
                    {
                        String text = LocaleStrings.escapeText("メダルが最大の<0>枚を超えてしまいます。");

                        int k;
                        
                        if (999L < 0L)
                        {
                            k = 1;
                        }
                        else
                        {
                            k = 0;
                        }

                        // k is 0 here, so r stays 999 and no minus sign is added. The digit loop
                        // below therefore returns "999" for the dialog argument.
                        long r = k == 1 ? -999L : 999L;
                        String str = "" + r;

                        int endIdx = str.length() - 1;
                        int c = 0;
                        String tempArg = "";

                        // insert a comma every three digits
                        while (endIdx >= 0)
                        {
                            // c counts the digits taken from the right. A comma goes in front of
                            // every full group of three, so "1234567" would become "1,234,567".
                            if ((c > 0) && (c % 3 == 0))
                            {
                                tempArg = "," + tempArg;
                            }

                            tempArg = str.charAt(endIdx) + tempArg;
                            endIdx--;
                            c++;
                        }

                        if (k == 1)
                        {
                            tempArg = "-" + tempArg;
                        }

                        advanced = chain(Dialog.create(text, tempArg, 4, 33, this.gameState.labels[33].text));
                    }
                    else
                    {
                        // The first medal purchase plays script 190 once. Flag 15 is set and saved
                        // only the first time.
                        if (!this.gameState.scripts[190].hasRun())
                        {
                            this.gameState.scripts[190].play();
                        }

                        if (!this.gameState.village.isUnlocked(15))
                        {
                            this.gameState.village.unlockFlag(15);
                            this.gameState.saveGame();
                        }

                        // A failure of the play counter is ignored so the purchase still starts.
                        try
                        {
                            ServerApi.countPlay("shop");
                        }
                        catch (Exception unused)
                        {
                        }

                        // The purchase runs in a mode 4 child that starts task 1 itself. Keeping
                        // it in childForm makes the next updateShop rebuild the list.
                        this.childForm = new ShopForm(4);
                        this.childForm.pendingItem = pageEntry;
                        this.childForm.autoStart = true;
                        advanced = chain(this.childForm);
                    }

                }
                else if ((payload instanceof long[]))
                {
                    // In-game offers are checked and paid here without the worker, and each result
                    // is reported through setMessage.
                    long[] x = (long[])payload;
                    if (x[0] == 1L)
                    {
                        int skillId = (int)x[1];
                        int price = (int)x[2];
                        int skillPoints = (int)x[3];

                        // Kind 1 is paid with resource 2 and capped at 99 held. For example, a
                        // counter of 97 plus a set of 5 gives 102, which is refused.
                        if (this.gameState.village.getResourceCount(2) < price)
                        {
                            setMessage("ﾌﾌﾌ。ﾒﾀﾞﾙがたりませんよ");
                        }
                        else if ((99 < this.gameState.skills[skillId].getCounter() + skillPoints))
                        {
                            setMessage("ﾌﾌﾌ。所持数が超えちゃうよ");
                        }
                        else
                        {
                            this.gameState.triggerEvent(15);
                            setMessage("ﾌﾌﾌ。ありがとうございます");
                            this.gameState.skills[skillId].addAmount(skillPoints);
                            // Medals are deducted with resource id 2, the same id checked above.
                            this.gameState.village.addResource(1, 2, -price);
                        }
                    }
                    else if (x[0] == 2L)
                    {
                        long price = x[1];

                        if (this.gameState.village.getMoney() < price)
                        {
                            setMessage("ﾌﾌﾌ。Ｇがたりませんよ");
                        }
                        else
                        {
                            this.gameState.triggerEvent(15);
                            setMessage("ﾌﾌﾌ。ありがとうございます");
                            // Kinds 2, 4 and 5 are one-time unlocks with flags 12, 10 and 14. The
                            // bought row is removed and the cursor goes back to 0 because the list
                            // has shrunk. buildItemList leaves these rows out once the flag is
                            // set.
                            this.gameState.village.unlockFlag(12);
                            this.gameState.village.addMoney(2, -price);
                            this.entries.removeElementAt(this.m_cursor);
                            this.m_cursor = 0;
                            advanced = chain(new Dialog(7));
                        }
                    }
                    else if (x[0] == 3L)
                    {
                        long price = x[1];

                        if (this.gameState.village.getMoney() < price)
                        {
                            setMessage("ﾌﾌﾌ。Ｇがたりませんよ");
                        }
                        else
                        {
                            this.gameState.triggerEvent(15);
                            setMessage("ﾌﾌﾌ。ありがとうございます");
                            this.gameState.village.addMoney(2, -price);
                            // Kind 3 stays in the list and can be bought again. Its confirmation
                            // dialog carries code −99.
                            this.gameState.scripts[538].play();

                            Dialog dialog = new Dialog(7);
                            dialog.code = -99;

                            advanced = chain(dialog);
                        }
                    }
                    else if (x[0] == 4L)
                    {
                        long price = x[1];

                        if (this.gameState.village.getMoney() < price)
                        {
                            setMessage("ﾌﾌﾌ。Ｇがたりませんよ");
                        }
                        else
                        {
                            this.gameState.triggerEvent(15);
                            setMessage("ﾌﾌﾌ。ありがとうございます");
                            this.gameState.village.unlockFlag(10);
                            this.gameState.village.addMoney(2, -price);
                            this.entries.removeElementAt(this.m_cursor);
                            this.m_cursor = 0;
                            this.gameState.scripts[188].play();
                            advanced = chain(new Dialog(7));
                        }
                    }
                    else if (x[0] == 5L)
                    {
                        long price = x[1];

                        if (this.gameState.village.getMoney() < price)
                        {
                            setMessage("ﾌﾌﾌ。Ｇがたりませんよ");
                        }
                        else
                        {
                            this.gameState.triggerEvent(15);
                            setMessage("ﾌﾌﾌ。ありがとうございます");
                            this.gameState.village.unlockFlag(14);
                            this.gameState.village.addMoney(2, -price);
                            this.entries.removeElementAt(this.m_cursor);
                            this.m_cursor = 0;
                            this.gameState.scripts[193].play();
                            advanced = chain(new Dialog(7));
                        }
                    }
                    else if (x[0] == 6L)
                    {
                        int skillId = (int)x[1];
                        long price = x[2];

                        if (this.gameState.village.getMoney() < price)
                        {
                            setMessage("ﾌﾌﾌ。Ｇがたりませんよ");
                        }
                        else if ((99 < this.gameState.skills[skillId].getCounter() + 1))
                        {
                            setMessage("ﾌﾌﾌ。所持数が超えちゃうよ");
                        }
                        else
                        {
                            this.gameState.triggerEvent(15);
                            setMessage("ﾌﾌﾌ。ありがとうございます");
                            // Kind 6 sells a single unit paid in money and is capped at 99 like
                            // kind 1.
                            this.gameState.skills[skillId].addAmount(1);
                            this.gameState.village.addMoney(2, -price);

                            // each purchase raises the price of the next one
                            if (this.gameState.skills[skillId].effectType == 15)
                            {
                                // The staging counter also feeds buildItemList's price, and
                                // writing x[2] updates the row already in the list. Effect type 15
                                // goes from 5000 to 30000 after one purchase. Effect type 16 goes
                                // from 10000 to 2010000.
                                this.gameState.staging.ints[12]++;
                                x[2] = (this.gameState.staging.ints[12] * 25000 + 5000);
                            }
                            else if (this.gameState.skills[skillId].effectType == 16)
                            {
                                this.gameState.staging.ints[13]++;
                                x[2] = (2000000 * this.gameState.staging.ints[13] + 10000);
                            }
                        }
                    }
                }
            }
            else if (GameState.isPlayable(3))
            {
                // Script 114 plays only when script 113 does not play, and the form closes either
                // way.
                if (!this.gameState.scripts[113].play())
                {
                    this.gameState.scripts[114].play();
                }

                advanced = finish();
            }
            else if (GameState.isPlayable(31))
            {
                // When isPlayable(31) is true, the history screen is chained on top of the shop.
                advanced = chain(new ShopForm(5));
            }
            // # opens the support entry of a shop code; a tap on a row clears it (acceptEvent).
            else if (this.uiManager.isPressed(2048))
            {
                resetDialog();
            }
        }

        return advanced;
    }

    /**
     * Rebuilds entries in display order. Products not sold out come first, then the medal sets and
     * money offers for skills, then the unlocks not yet bought, and sold-out products come last.
     */
    private void buildItemList()
    {
        this.entries = new Vector();
        
        // Products with rank 1 are held back here and appended at the end.
        if (this.items != null)
        {
            for (int i = 0; i < this.items.length; i++)
            {
                if (this.items[i].getRank() != 1)
                {
                    this.entries.add(this.items[i]);
                }
            }
        }

        // Each flag limits an offer to the first non-null skill with that effect type. Effect type
        // 15 gets a set of 5 for 20 medals and type 16 a single unit for 40.
        int foundStat = 0;
        int foundExp = 0;
        
        for (int i = 0; i < this.gameState.skills.length; i++)
        {
            if (this.gameState.skills[i] != null)
            {
                if ((this.gameState.skills[i].effectType == 15) && (foundExp == 0))
                {
                    this.entries.addElement(new long[] { 1L, i, 20L, 5L });
                    foundExp = 1;
                }

                if ((this.gameState.skills[i].effectType == 16) && (foundStat == 0))
                {
                    this.entries.addElement(new long[] { 1L, i, 40L, 1L });
                    foundStat = 1;
                }
            }
        }

        // The flags are reset so the money offers again pick only the first skill of each effect
        // type. The prices use the same formula that updateShop uses after a sale.
        foundStat = 0;
        foundExp = 0;
        
        for (int i = 0; i < this.gameState.skills.length; i++)
        {
            if (this.gameState.skills[i] != null)
            {
                if ((this.gameState.skills[i].effectType == 15) && (foundExp == 0))
                {
                    this.entries.addElement(new long[] { 6L, i, (this.gameState.staging.ints[12] * 25000 + 5000) });
                    foundExp = 1;
                }

                if ((this.gameState.skills[i].effectType == 16) && (foundStat == 0))
                {
                    this.entries.addElement(new long[] { 6L,  i, (2000000 * this.gameState.staging.ints[13] + 10000) });
                    foundStat = 1;
                }
            }
        }

        // The one-time unlocks appear only while their flag is unset. Kind 3 instead requires flag
        // 11 to be set.
        if (!this.gameState.village.isUnlocked(12))
        {
            this.entries.addElement(new long[] { 2L, 5000L });
        }

        if (!this.gameState.village.isUnlocked(14))
        {
            this.entries.addElement(new long[] { 5L, 100000L });
        }

        if (this.gameState.village.isUnlocked(11))
        {
            this.entries.addElement(new long[] { 3L, 20000L });
        }

        if (!this.gameState.village.isUnlocked(10))
        {
            this.entries.addElement(new long[] { 4L, 15000L });
        }

        if (this.items != null)
        {
            for (int i = 0; i < this.items.length; i++)
            {
                if (this.items[i].getRank() == 1)
                {
                    this.entries.add(this.items[i]);
                }
            }
        }
    }

    /**
     * Fills the list from the purchase records in reverse order, so the last stored record is
     * shown at the top. The cursor and the window start at the first row.
     */
    private void loadHistory()
    {
        this.entries = new Vector();
        this.m_cursor = 0;
        this.m_entrýYTop = 0;
        this.frameTimer.markDirty();

        Vector records = PurchaseManager.getInstance().getRecords();

        for (int i = records.size() - 1; i >= 0; i--)
        {
            this.entries.add(records.elementAt(i));
        }
    }

    /**
     * While a worker task is pending, both labels use emptyStrings[0]. Once phase is back at 0,
     * the table's labels for the mode return; for example mode 3 shows 31 and 3.
     */
    private void updateButtons()
    {
        int rightKey = 0;
        int leftKey = LAYOUT_TABLE[this.mode][0];
        int layoutRight = LAYOUT_TABLE[this.mode][1];

        if (this.phase != 0)
        {
            leftKey = 0;
        }
        else
        {
            rightKey = layoutRight;
        }

        showMessage(GameState.emptyStrings[leftKey], GameState.emptyStrings[rightKey]);
    }

    /**
     * Reduces the manager's pending products to one lead product per group and stores the result
     * in items. The cursor is then clamped into the new range.
     */
    private void groupItems()
    {
        PageEntry[] allItems = PurchaseManager.awaitResult().getPendingItems();

        // −1 marks a product not yet placed in a group.
        int[] groups = new int[allItems.length];

        for (int i = 0; i < groups.length; i++)
        {
            groups[i] = -1;
        }

        int groupCount = 0;

        // items sharing a tag fall into one group
        for (int i = 0; i < allItems.length; i++)
        {
            // Each unplaced product opens a new group. An order of −1 keeps it alone, and
            // otherwise every later product with a non-negative order and an equal tag joins it.
            if (groups[i] == -1)
            {
                if (allItems[i].getOrder() != -1)
                {
                    for (int j = i + 1; j < allItems.length; j++)
                    {
                        if ((allItems[j].getOrder() != -1) && (allItems[i].getTag().equals(allItems[j].getTag())))
                        {
                            groups[j] = groupCount;
                        }

                    }

                }

                // Group ids follow the first member's position, so the lead products keep the
                // order of the pending list.
                groups[i] = groupCount;
                groupCount++;
            }

        }

        Vector leadItems = new Vector();

        for (int g = 0; g < groupCount; g++)
        {
            // The sentinels let the first matching product of each rank class win its comparison.
            int minNonBuyOrder = 2147483647;
            int maxBuyOrder = -2147483648;
            PageEntry nonBuyItem = null;
            PageEntry buyItem = null;

            for (int k = 0; k < groups.length; k++)
            {
                if (groups[k] == g)
                {
                    PageEntry item = allItems[k];

                    // A rank 0 product with the lowest order is preferred. Only when a group has
                    // no rank 0 product does the one with the highest order among the other ranks
                    // lead. For example, orders 1 (rank 1), 2 (rank 0) and 3 (rank 0) pick order
                    // 2.
                    if ((item.getRank() == 0) && (item.getOrder() < minNonBuyOrder))
                    {
                        minNonBuyOrder = item.getOrder();
                        nonBuyItem = item;
                    }

                    if ((item.getRank() != 0) && (item.getOrder() > maxBuyOrder))
                    {
                        maxBuyOrder = item.getOrder();
                        buyItem = item;
                    }

                }

            }

            if (nonBuyItem != null)
            {
                leadItems.addElement(nonBuyItem);
            }
            else if (buyItem != null)
            {
                leadItems.addElement(buyItem);
            }

        }

        this.items = null;
        this.items = new PageEntry[leadItems.size()];
        for (int i = 0; i < this.items.length; i++)
        {
            this.items[i] = ((PageEntry)leadItems.elementAt(i));
        }

        if (this.m_cursor < 0)
        {
            this.m_cursor = 0;
        }

        if (this.m_cursor > this.items.length - 1)
        {
            this.m_cursor = (this.items.length - 1);
        }
    }

    /**
     * Draws the form for the current mode, and while the worker runs it draws the wait overlay
     * instead. It returns early when the form is hidden under other screens.
     */
    @Override
    public final void execute(RenderCanvas canvas)
    {
        super.execute(canvas);
        // The finally block at the end undoes this translation on every return path.
        canvas.translate(this.offsetX, this.offsetY);

        try
        {
            try
            {
                // True until the first perform(), so nothing is drawn before the first update.
                if (this.loading)
                {
                    return;
                }

                // When this form is not the active task, it is still drawn only if the top task is
                // a dialog (task id 5) that is closed or belongs to this form's mode.
                if (!GameState.isTaskActive(this))
                {
                    BaseTask topTask = this.frameTimer.getTopTask();

                    if (topTask.getTaskId() != 5)
                    {
                        return;
                    }

                    // The cast is safe only because task id 5 was checked just above.
                    Dialog form = (Dialog)topTask;

                    if ((!form.isClosed()) && (form.ownerMode != this.mode))
                    {
                        return;
                    }

                    // only closed dialogs may lie between this form and the top
                    for (int i = this.frameTimer.getTaskCount() - 2; i >= 0; i--)
                    {
                        BaseTask formPrev = this.frameTimer.getTask(i);

                        if (formPrev == this)
                        {
                            break;
                        }

                        if ((formPrev.getTaskId() != 5) || (!((Dialog)formPrev).isClosed()))
                        {
                            return;
                        }

                    }

                }

                // Nothing is drawn while the app is in the background.
                if (!this.app.isForeground())
                {
                    return;
                }

                // With no task pending, each mode draws its own screen and returns without the
                // sleep below.
                if (this.phase == 0)
                {
                    if (this.mode == 1)
                    {
                        // Mode 1 reads notices and subText here; canExecute() sets both.
                        drawBoxAt(canvas, 180, 180, LocaleStrings.escapeText("購入の注意点") + " " + (this.subState + 1) + "/" + this.notices.length, 7, 25, 9, 3);
                        this.gameState.drawPanel(canvas, 37, 55, 203, 202);
                        this.subText.draw(canvas, 48.0F, 70.0F);
                    }
                    else if (this.mode == 2)
                    {
                        // drawBoxAt returns the frame geometry. Elements 9 and 6 are the base x
                        // and y for every report sprite, and elements 1 and 2 place the confirm
                        // marker.
                        int[] actionInfo = drawBoxAt(canvas, 214, 118, LocaleStrings.escapeText("報告"), 6, 4, 7, 4);
                        billingSheet.draw(canvas, actionInfo[9] + 4, actionInfo[6] + 6, 5, 0);

                        int charX = actionInfo[9] + 46;
                        int charY = actionInfo[6] + 70;
                        // The character stays on frame 0 until tick 20 and then cycles with
                        // animTick modulo the frame count.
                        int charTick = this.animTick >= 20 ? this.animTick : 0;
                        int frameCount = billingSheet.sets[7].frameCount();

                        billingSheet.sets[7].draw(canvas, charX, charY, billingSheet.images, charTick % frameCount);

                        int bubbleX = actionInfo[9] + 14 + 10;
                        int bubbleY = actionInfo[6] + 15;

                        billingSheet.draw(canvas, bubbleX, bubbleY, 2);
                        billingSheet.draw(canvas, bubbleX + 20, bubbleY + 3, 8);

                        // Between ticks 4 and 19 the bubble plays four frames of four ticks each,
                        // and event 15 fires on tick 4.
                        if ((this.animTick >= 4) && (this.animTick < 20))
                        {
                            // For example, tick 13 gives frame (13 − 4) / 4 = 2.
                            int blinkFrame = (this.animTick - 4) / 4;

                            bubbleX += 8;
                            billingSheet.draw(canvas, bubbleX, bubbleY + 8, 9, blinkFrame);

                            if (this.animTick == 4)
                            {
                                this.gameState.triggerEvent(15);
                            }
                        }

                        int by = actionInfo[6] + 41 - 25;
                        int shift;

                        canvas.setColor(0, 128, 255);

                        // For the first 10 ticks the title shift comes from Interpolator starting
                        // at −80. From tick 10 on it is 0, and the clip hides text pushed outside
                        // the 114-px band.
                        if (this.animTick < 10)
                        {
                            shift = Interpolator.interpolateInt(-80, 0, 10, this.animTick, -80);
                        }
                        else
                        {
                            shift = 0;
                        }

                        canvas.setClip(93.0F, by, 114.0F, 16.0F);

                        // The folder text is split on "|". One part is drawn as it is, and two
                        // parts are drawn around the item's state value.
                        String[] parts = StringUtil.split(ObfuscatedString.toText(this.sourceItem.folder), "|");

                        if (parts.length == 1)
                        {
                            canvas.drawText(parts[0], 93 + 56 + shift, by, 2);
                        }
                        else
                        {
                            String str = LocaleStrings.escapeText(parts[0]) + this.sourceItem.state + LocaleStrings.escapeText(parts[1]);

                            canvas.drawText(str, 93 + 56 + shift, by, 2);
                        }

                        canvas.resetClip();

                        // The message is revealed one pixel row per tick from tick 25, with the
                        // height capped at the screen bottom. For example, tick 35 shows a 10-px
                        // band.
                        if (this.animTick >= 25)
                        {
                            int clipY = actionInfo[6] + 41;
                            int clipOffset = this.animTick - 25;
                            int clipHeight;

                            if (clipOffset > this.keyHandler.getScaledHeight() - clipY)
                            {
                                clipHeight = this.keyHandler.getScaledHeight() - clipY;
                            }
                            else
                            {
                                clipHeight = clipOffset;
                            }

                            canvas.setClip(0.0F, clipY, this.keyHandler.getScaledWidth(), clipHeight);
                            TextBlock.draw(canvas, LocaleStrings.escapeText("アイテムが無事に\n届きました"), actionInfo[9] + 102 - 4, clipY, 100.0F, 30.0F, RenderCanvas.rgb(55, 55, 55), 4, 1);
                            canvas.resetClip();
                        }

                        // The confirm marker appears at tick 50, which is when a tap completes the
                        // report in perform().
                        if (this.animTick >= 50)
                        {
                            this.gameState.iconBank.sets[7].draw(canvas, actionInfo[1] - 17, actionInfo[2] - 14, this.gameState.iconBank.images);
                        }

                        // The six-month validity note appears only for medal deliveries with a
                        // page that has info, and only when expiry display is enabled.
                        if (ObfuscatedString.toText(this.sourceItem.base).equals("medal") && this.sourceItem.hasPage() && (this.sourceItem.page.info != null) && PageMetaHolder.isExpiryEnabled())
                        {
                            drawFrame(canvas, 0, 118);
                            canvas.setColor(GameState.textColor);
                            canvas.drawText("購入ﾒﾀﾞﾙの有効期間は6ヵ月です", 107.0F, 122.0F, 2);
                        }

                        GameHud.createButton(2);
                    }
                    else if (this.mode == 3)
                    {
                        drawShop(canvas);
                    }
                    else if (this.mode == 5)
                    {
                        drawHistory(canvas);
                    }
                    else if (this.mode == 6)
                    {
                        // Mode 6 dims the whole screen. The translation is dropped so the fill
                        // covers the full scaled screen, then it is restored and blending is
                        // turned off.
                        canvas.setBlend(1, 48, 207);

                        canvas.setColor(RenderCanvas.rgb(0, 0, 0));

                        int saveX = canvas.translateX();
                        int saveY = canvas.translateY();

                        canvas.translate(0, 0);
                        canvas.fillRect(0.0F, 0.0F, this.keyHandler.getScaledWidth(), this.keyHandler.getScaledHeight());
                        canvas.translate(saveX, saveY);
                        canvas.setBlend(0, 255, 0);

                        // The box is centred on screen. With a scaled 240×320 screen, startX is 36
                        // and startY is (320 − 33) / 2 = 143.
                        int startX = (this.keyHandler.getScaledWidth() - 168) / 2;
                        int startY = (this.keyHandler.getScaledHeight() - 33) / 2;
                        int color11 = RenderCanvas.rgb(151, 187, 251);
                        int color12 = RenderCanvas.rgb(2, 17, 44);
                        int color22 = RenderCanvas.rgb(5, 48, 122);

                        drawButton(canvas, startX, startY, 167, 32, color11);
                        drawButton(canvas, startX + 1, startY + 1, 165, 30, color12);
                        canvas.setColor(color22);
                        canvas.fillRect(startX + 2, startY + 2, 164.0F, 29.0F);

                        TextBlock.draw(canvas, "購入しませんでした。", startX, startY, 168.0F, 33.0F, RenderCanvas.rgb(255, 255, 255), 0, 34);
                        GameHud.createButton(2);
                    }
                    else if (this.mode == 7)
                    {
                        // Mode 7 follows the mode 2 timeline without the title line, shows an
                        // arrival message in English or Japanese, and does not record the
                        // delivery.
                        int[] actionInfo = drawBoxAt(canvas, 214, 118, LocaleStrings.escapeText("報告"), 6, 4, 7, 4);
                        billingSheet.draw(canvas, actionInfo[9] + 4, actionInfo[6] + 6, 5, 0);

                        int charX = actionInfo[9] + 46;
                        int charY = actionInfo[6] + 70;
                        int charTick = this.animTick >= 20 ? this.animTick : 0;
                        int frameCount = billingSheet.sets[7].frameCount();

                        billingSheet.sets[7].draw(canvas, charX, charY, billingSheet.images, charTick % frameCount);

                        int bubbleX = actionInfo[9] + 14 + 10;
                        int bubbleY = actionInfo[6] + 15;

                        billingSheet.draw(canvas, bubbleX, bubbleY, 2);
                        billingSheet.draw(canvas, bubbleX + 20, bubbleY + 3, 8);

                        if ((this.animTick >= 4) && (this.animTick < 20))
                        {
                            int blinkFrame = (this.animTick - 4) / 4;

                            bubbleX += 8;
                            billingSheet.draw(canvas, bubbleX, bubbleY + 8, 9, blinkFrame);

                            if (this.animTick == 4)
                            {
                                this.gameState.triggerEvent(15);
                            }
                        }

                        int by = actionInfo[6] + 41 - 25;

                        canvas.setColor(0, 128, 255);

                        if (this.animTick < 10)
                        {
                            Interpolator.interpolateInt(-80, 0, 10, this.animTick, -80);
                        }

                        canvas.setClip(117.0F, by, 100.0F, 16.0F);

                        // The clip starts 16 px higher than in mode 2 to fit the two-line message.
                        if (this.animTick >= 25)
                        {
                            int clipY = actionInfo[6] + 41 - 16;
                            int clipOffset = this.animTick - 25;
                            int clipHeight;

                            if (clipOffset > this.keyHandler.getScaledHeight() - clipY)
                            {
                                clipHeight = this.keyHandler.getScaledHeight() - clipY;

                            }
                            else
                            {
                                clipHeight = clipOffset;
                            }

                            canvas.setClip(0.0F, clipY, this.keyHandler.getScaledWidth(), clipHeight);

                            String dynamicText;
                            if (LocaleStrings.isEnglish())
                            {
                                dynamicText = "Your purchase\nis here!";
                            }
                            else
                            {
                            	dynamicText = "以前購入した\nｱｲﾃﾑが届きました";
                            }

                            TextBlock.draw(canvas, dynamicText, actionInfo[9] + 102 - 8, clipY, 120.0F, 32.0F, RenderCanvas.rgb(55, 55, 55), 8, 33);
                            canvas.resetClip();
                        }

                        if (this.animTick >= 50)
                        {
                            this.gameState.iconBank.sets[7].draw(canvas, actionInfo[1] - 17, actionInfo[2] - 14, this.gameState.iconBank.images);
                        }

                        GameHud.createButton(2);
                    }

                    return;
                }

                // progress counts update ticks in phase 1. The first tick only marks a redraw, and
                // the overlay appears from the second tick on, while the worker runs: a runner whose
                // work has ended under the delivery report shows none.
                if (this.progress == 1)
                {
                    // acquireLock returns the timer object that gets the redraw request and draws
                    // the overlay.
                    FrameTimer.acquireLock().markDirty();
                }
                else if (this.progress > 1 && this.phase == 1)
                {
                    FrameTimer.acquireLock().drawOverlay(canvas);
                }

                // The form is drawn only in phase 0. During a task, every frame after the first
                // returns here without sleeping.
                if (this.progress > 1)
                {
                    return;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return;
            }

            try
            {
                // Reached only with a task pending and progress at most 1. The drawing thread
                // yields and pauses 50 ms.
                Thread.yield();
                Thread.sleep(50L);
            }
            catch (Exception unused)
            {
            }
        }
        finally
        {
            // Runs on every early return as well, so the next drawer starts from the origin.
            canvas.translate(0, 0);
        }
    }

    /**
     * Prepares the mode. It loads the billing sheet, resets the animation and worker phase, and
     * sets the labels. Mode 0 finishes at once after opening the page. Modes 1 and 5 build their
     * text or list, and every mode other than 0 then refreshes the labels for the phase.
     */
    @Override
    public final boolean canExecute()
    {
        boolean advanced = true;

        super.canExecute();
        loadBilling();
        // Setting phase to 0 here also means execute draws the mode screen, not the wait overlay,
        // right after setup.
        this.animTick = 0;
        this.phase = 0;
        new Vector();
        int leftIcon = LAYOUT_TABLE[this.mode][0];
        int rightIcon = LAYOUT_TABLE[this.mode][1];

        showMessage(GameState.emptyStrings[leftIcon], GameState.emptyStrings[rightIcon]);

        // The page address depends on isJapanese. Its result matters only for the failure dialog,
        // because finish is called either way.
        if (this.mode == 0)
        {
            // If the terms page fails to open, a dialog is shown. The form then calls
            // finish() either way.
            if (!GameScreen.openUrl(LocaleStrings.isJapanese() ? "http://terms.example/android/policy/app_gm79_kiyaku.html" : "http://terms.example/android/policy/en/app_gm79_kiyaku.html"))
            {
                chain(Dialog.create(LocaleStrings.escapeText("通信に失敗しました")));
            }

            advanced = finish();
        }
        else
        {
            // Mode 1 has a single page sized 166×124 with 6-px padding. execute draws it with the
            // page count from notices.
            if (this.mode == 1)
            {
                String text = LocaleStrings.escapeText("通信を許可し電波を確認して再起動してください。\n通信OFFの場合は一部の機能がご利用頂けない場合がございます。");
                this.subText = new TextBlock();
                this.subText.setSize(166.0F, 124.0F);
                this.subText.setPadding(6);
                this.subText.setColor(RenderCanvas.rgb(30, 30, 30));
                this.subText.setText(text);
                this.subText.layout();
                this.notices = new String[] { text };
            }
            else if ((this.mode != 2) && (this.mode != 3) && (this.mode != 4))
            {
                // Modes 2, 3 and 4 need nothing here, because their work starts in perform.
                if (this.mode == 5)
                {
                    this.historyOffset = 0;
                    loadHistory();
                }
            }

            updateButtons();
        }

        return advanced;
    }

    @Override
    public final boolean acceptEvent(HudEvent event)
    {
        // Only HUD items of kind 4 in shop mode are handled. Every other event returns true
        // untouched.
        HudItem ev = event.item;

        int n;

        if ((isShopMode()) && (ev.kind == 4))
        {
            switch (event.action)
            {
                case 1:
                case 2:
                    // The low 16 bits carry a row index, so only the high half is compared with
                    // the fixed button ids.
                    n = ev.value & 0xFFFF0000;

                    if (n == 2555904)
                    {
                        try
                        {
                            // Saving happens before the support page opens. Save errors are
                            // ignored so the page still opens.
                            this.gameState.saveGame();
                            this.gameState.saveSlot(true);
                            this.gameState.saveSlot(false);
                        }
                        catch (Exception unspecified)
                        {
                        }

                        GameScreen.openUrl(GameUtils.getFaqUrl());
                    }
                    else if (n == 2621440)
                    {
                        // Dialog 83 opens from the extra button that drawShop adds while the touch
                        // mode is 1.
                        chain(new Dialog(83));
                    }
                    else
                    {
                        // For row taps the full id, row index included, is kept. An action of 1
                        // also clears any pending 2048 input so the shop-code dialog does not
                        // open.
                        this.touchedId = ev.value;

                        if (event.action == 1)
                        {
                            this.uiManager.clearInput(2048);
                        }
                    }
                    break;
                default:
                    break;
            }

            // Every kind-4 event in shop mode returns false, whatever its action.
            return false;
        }

        return true;
    }

    /**
     * Maps the high 16 bits of n to a field: 131072 is the cursor, 262144 the top row and 786432
     * the message timer. For example, 131072 | 3 reads the cursor and ignores the row index 3. A
     * high half of 0 returns 0, and any other key goes to the superclass.
     */
    @Override
    public final int getSettingValue(int n, int index)
    {
        int n2 = n & 0xFFFF0000;
        int result;

        if (n2 == 0)
        {
            result = 0;
        }
        else
        {
            switch (n2)
            {
                case 131072:
                    result = this.m_cursor;
                    break;
                case 262144:
                    result = this.m_entrýYTop;
                    break;
                case 786432:
                    result = this.messageTimer;
                    break;
                default:
                    result = super.getSettingValue(n2, index);
            }

        }

        return result;
    }

    /**
     * && binds before ||, so this holds for the shop once it takes input, and for history in any
     * state.
     */
    public final boolean isFinished()
    {
        return (this.mode == 3) && (this.state2 == 2) || (this.mode == 5);
    }

    /**
     * Writes to the same keys that getSettingValue reads, and ignores ids whose high half is 0.
     */
    @Override
    public final void setSettingValue(int n, int value)
    {
        int n2 = n & 0xFFFF0000;

        if (n2 != 0)
        {
            switch (n2)
            {
                default:
                    super.setSettingValue(n2, value);
                    break;
                case 131072:
                    int cursor = this.m_cursor;
                    this.m_cursor = value;

                    // A cursor set from outside refreshes the shop hint only once the shop takes
                    // input.
                    if ((this.mode == 3) && (this.state2 == 2))
                    {
                        updateMessage(cursor != this.m_cursor);
                    }
                    break;
                case 262144:
                    this.m_entrýYTop = value;
                    break;
                case 786432:
                    this.messageTimer = value;
            }

        }
    }

    /**
     * Runs one update. It first handles a finished or running worker task, then filters input and
     * runs the current mode's logic, and it always refreshes the labels before returning.
     */
    @Override
    public final boolean perform() throws Exception
    {
        int pressedKeys = 0;
        boolean advanced = true;

        super.perform();
        // syncTime returns the backup manager used below for the failure lock and for the
        // gift-code path.
        BackupManager manager = BackupManager.syncTime();

        this.loading = false;

        update:
        {
            if (this.phase != 0)
            {
                // A finished refresh (task 0) is held until 350 ms after it started. For example,
                // a refresh that took 120 ms makes this thread sleep 230 ms.
                if ((this.phase != 1) && (this.task == 0))
                {
                    long waited = System.currentTimeMillis() - this.startTime;

                    long remaining = 350L - waited;
                    if (remaining > 0L)
                    {
                        Thread.sleep(remaining);
                    }
                }

                // While the worker runs, only progress advances, and no input or mode logic runs.
                if (this.phase == 1)
                {
                    this.progress += 1;
                    break update;
                }

                // On success, task 0 regroups the products in shop mode and falls through to the
                // normal update, where updateShop builds the list. Tasks 1 and 2 end this update.
                if (this.phase == 2)
                {
                    this.phase = 0;
                    if (this.task == 0)
                    {
                        if (isShopMode())
                        {
                            groupItems();
                        }
                    }
                    else if (this.task == 1)
                    {
                        advanced = finish();
                        break update;
                    }
                    else if (this.task == 2)
                    {
                        PurchaseManager purchase = PurchaseManager.awaitResult();

                        // Each code line becomes a Location, and only usable ones are queued. The
                        // loop runs from the last line to the first, so the requests are added in
                        // reverse order.
                        for (int i = this.giftCodes.length - 1; i >= 0; i--)
                        {
                            Location ref = new Location(this.giftCodes[i]);
                            if (ref.isUsable())
                            {
                                purchase.addRequest(ref);
                            }
                        }

                        // onReady runs before the queued requests are flushed.
                        manager.onReady();
                        purchase.flushRequests(true);
                        break update;
                    }

                }
                else if (this.phase == 3)
                {
                    // On failure, phase goes back to 0 and the result depends on the task.
                    this.phase = 0;
                    // A failed shop refresh plays script 533 only while the backup manager is
                    // unlocked and then locks it, so repeated failures do not replay it.
                    if ((this.task == 0) && (isShopMode()) && (!manager.isLocked()))
                    {
                        this.gameState.scripts[533].play();
                        manager.lock();
                    }

                    // The error code is read only for task 2. Code 210 shows the server's message.
                    // Any other gift failure falls to the last branch and opens the mode 1 notice.
                    if ((this.task == 2) && (HttpRequest.consumeErrorCode() == 210))
                    {
                        advanced = chain(Dialog.create(HttpRequest.consumeErrorMessage()));
                    }
                    else if (this.task == 0);
                   
                    else if (this.task == 1)
                    {
                        // An error text not starting with -1005 adds the not-purchased notice
                        // (mode 6). One starting with -1005 only calls finish().
                        if ((this.errorText != null) && (this.errorText.indexOf(String.valueOf(-1005)) != 0))
                        {
                            // For example, "timeout" closes the runner and adds the not-purchased
                            // notice, while "-1005 ..." or a null text only closes it.
                            finish();
                            advanced = chain(new ShopForm(6));
                        }
                        else
                        {
                            advanced = finish();
                        }

                    }
                    else
                    {
                        advanced = chain(new ShopForm(1));
                    }

                    break update;
                }

            }

            // several direction keys held at once: drop the input
            if (this.uiManager.isDown(131072))
            {
                pressedKeys = 1;
            }
            if (this.uiManager.isDown(524288))
            {
                pressedKeys++;
            }
            if (this.uiManager.isDown(65536))
            {
                pressedKeys++;
            }
            // The keys 131072, 524288, 65536 and 262144 are counted. Holding two or more at once,
            // such as up and down, clears all input for this update.
            if ((this.uiManager.isDown(262144) ? pressedKeys + 1 : pressedKeys) > 1)
            {
                this.uiManager.clearInput();
            }

            // The modulo makes the count wrap back to 0 instead of overflowing.
            this.tickCount = (this.tickCount + 1) % Integer.MAX_VALUE;
            this.gameState.iconBank.sets[5].advance();
            this.gameState.iconBank.sets[6].advance();
            this.gameState.iconBank.sets[20].advance();

            // Mode 0 pages through notices with wrap-around. 1048576 or 262144 moves forward and
            // 65536 moves back, and the text is laid out again only when the page changes.
            if (this.mode == 0)
            {
                this.animTick = (this.animTick + 1) % Integer.MAX_VALUE;

                int lastSubState = this.subState;
                
                if ((this.uiManager.isPressed(1048576)) || (this.uiManager.isRepeated(262144)))
                {
                    // For example, with three pages, page 2 moves forward to page 0.
                    this.subState = ((this.subState + 1) % this.notices.length);
                }

                if (this.uiManager.isRepeated(65536))
                {
                    this.subState = ((this.subState - 1 + this.notices.length) % this.notices.length);
                }

                if (lastSubState != this.subState)
                {
                    this.subText.setText(this.notices[this.subState]);
                    this.subText.layout();
                }

                // isInputHeld(3, 1048576) closes the notice pages.
                if (GameState.isInputHeld(3, 1048576))
                {
                    advanced = finish();
                }
            }
            else if (this.mode == 1)
            {
                // Mode 1 closes on confirm, or when isPlayable(3) is true.
                if (!this.uiManager.isPressed(1048576))
                {
                    if (GameState.isPlayable(3))
                    {
                        advanced = finish();
                    }

                }
                else
                {
                    advanced = finish();
                }


            }
            else if (this.mode == 2)
            {
                // Event 15 fires once on the first update, and afterwards animTick advances every
                // update. The marker sprite animates only from tick 50, matching when execute
                // starts drawing it.
                if (this.animTick == 0)
                {
                    this.gameState.triggerEvent(15);
                }

                this.animTick = (this.animTick + 1) % Integer.MAX_VALUE;

                if (this.animTick >= 50)
                {
                    this.gameState.iconBank.sets[7].advance();
                }

                // The first tap skips the animation to tick 50. A tap after that records the
                // delivery through onPurchased and calls finish().
                if (GameState.isInputHeld(3, 1048576))
                {
                    if (this.animTick < 50)
                    {
                        this.animTick = 50;
                    }
                    else
                    {
                        PurchaseManager.awaitResult().onPurchased(this.sourceItem);
                        advanced = finish();
                    }

                }

            }
            else if (this.mode == 3)
            {
                advanced = updateShop();
            }
            else if (this.mode == 4)
            {
                // Runs only once per purchase. After this call phase is 1, and this code is not
                // reached again: phase 2 or 3 finishes or chains the runner and ends the update.
                startTask(1);
            }
            else if (this.mode == 5)
            {
                // A current time of 0 means the clock is not available. The history then closes
                // with a notice, because drawHistory depends on the current date.
                if (GameState.currentUnixSeconds() == 0L)
                {
                    chain(Dialog.create("時刻が取得できていません"));
                    advanced = finish();
                }
                else
                {
                    // History shows eight rows, so the window is eight rows deep.
                    scrollToCursor(this.entries.size(), 8);

                    if (GameState.isPlayable(3))
                    {
                        advanced = finish();
                    }
                    else if (GameState.isPlayable(32))
                    {
                        GameScreen.openUrl(GameUtils.getFaqUrl());
                    }

                }

            }
            else if (this.mode == 6)
            {
                // The notice is marked for redraw every update, so it stays drawn until it is
                // dismissed.
                this.frameTimer.markDirty();

                if (GameState.isInputHeld(3, 1048576))
                {
                    advanced = finish();
                }
            }
            else if (this.mode == 7)
            {
                // Mode 7 uses the same timeline as mode 2, but its final tap only finishes and
                // does not call onPurchased.
                if (this.animTick == 0)
                {
                    this.gameState.triggerEvent(15);
                }

                this.animTick = (this.animTick + 1) % Integer.MAX_VALUE;

                if (this.animTick >= 50)
                {
                    this.gameState.iconBank.sets[7].advance();
                }

                if (GameState.isInputHeld(3, 1048576))
                {
                    if (this.animTick < 50)
                    {
                        this.animTick = 50;
                    }
                    else
                    {
                        advanced = finish();
                    }

                }

            }
        }

        // Runs after every path, including the early breaks, so the labels always follow the
        // current phase.
        updateButtons();

        return advanced;
    }

    /**
     * Asks for a support shop code. The labels are cleared for the entry dialog, and a non-empty
     * answer starts the gift fetch.
     */
    public final void resetDialog()
    {
        showMessage("", "");
        this.uiManager.clearFocus();
        this.responseText = null;

        try
        {
            String text = LocaleStrings.escapeText("サポート専用\nｼｮｯﾌﾟｺｰﾄﾞを入力して下さい");
            String message = "";
            String title = LocaleStrings.escapeText("ｼｮｯﾌﾟｺｰﾄﾞ");

            // The text returned by show becomes responseText. A null or empty answer starts
            // nothing.
            this.responseText = new NameEntryDialog(text, message, title).show(this.uiManager);
        }
        finally
        {
            // In finally, so the mode's labels come back even if the dialog throws.
            showMessage(GameState.emptyStrings[LAYOUT_TABLE[this.mode][0]], GameState.emptyStrings[LAYOUT_TABLE[this.mode][1]]);
        }

        if ((this.responseText != null) && (this.responseText.length() > 0))
        {
            startTask(2);
        }
    }

    /**
     * Returns true whatever the superclass call returns.
     */
    @Override
    public final boolean isCancelable()
    {
        super.isCancelable();
        return true;
    }

    @Override
    public final boolean isRetryable()
    {
        return true;
    }

    /**
     * Worker body. Any throwable becomes phase 3 with errorText set, and success becomes phase 2.
     * perform() acts on both on the update thread.
     */
    @Override
    public final void run()
    {
        // Recorded first, so the 350 ms minimum in perform() is measured from the start of the
        // task.
        this.startTime = System.currentTimeMillis();

        // Each task calls a blocking PurchaseManager or network method. Reaching the end of the
        // try marks success.
        try
        {
            BackupManager.syncTime();
            PurchaseManager manager = PurchaseManager.awaitResult();

            if (this.task == 0)
            {
                // In shop mode, pending requests are also flushed. A flush error is ignored, so
                // the refresh alone decides between phase 2 and 3.
                manager.refreshInventory(true);
                if (isShopMode())
                {
                    try
                    {
                        manager.flushRequests(true);
                    }
                    catch (Exception localException1)
                    {
                    }
                }
            }
            else if (this.task == 1)
            {
                // Buys the product that updateShop placed on this runner.
                manager.purchase(this.pendingItem);
            }
            else if (this.task == 2)
            {
                // The typed code is passed as the pw parameter. Only the first returned block is
                // read as UTF-8 text.
                byte[][] datas = RalrarexService.fetchData("gift.php" + RalrarexService.appendParam("pw", this.responseText), false);
                byte[] data = (datas != null) && (datas.length != 0) ? datas[0] : null;

                String qual = new String(data, "UTF-8");

                // An empty response gives an empty array, so perform queues nothing. Otherwise
                // each line is one code.
                if (qual.length() == 0)
                {
                    this.giftCodes = new String[0];
                }
                else
                {
                    this.giftCodes = StringUtil.split(qual, "\n");
                }

            }

            // phase is set last, after giftCodes has been written, so perform finds the codes in
            // place when it sees phase 2.
            this.phase = 2;
        }
        catch (Throwable e)
        {
            // Catching Throwable turns errors as well as exceptions into phase 3. errorText may be
            // null when the throwable has no message.
            this.errorText = e.getMessage();
            this.phase = 3;
        }
        finally
        {
            this.worker = null;
        }
    }

    /**
     * The label ends with the mode. For example, new ShopForm(3) gives "BillingForm:3".
     */
    @Override
    public final String toString()
    {
        return "BillingForm:" + this.mode;
    }
}
