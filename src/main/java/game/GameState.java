/*
 * Holds the whole running game in one lazily built instance: the loaded object tables, the global
 * record that saveGame writes to storage record 0, and the per-slot staging record that saveSlot
 * writes to record 1 + slot (3 + slot for a backup) and loadSlot reads back. It also holds queues
 * for draw commands, popups, notices, dialogs and sound requests. getInstance configures storage,
 * the cipher and the battle objects; hasSaveData or initRecord then fills the global record, and
 * startNewGame or loadSlot builds the world before play. Drawing goes through resetLayers, the
 * enqueue methods, sortDrawQueue and drawQueuedOps, and update counts play minutes and flushes the
 * sounds that playSound queued. Sprite parts are int rows: [1] is an image index (negative for
 * none, -99 as a marker), [2] and [3] the source corner, [4] and [5] the size, [6] and [7] the
 * offset, and [8] and [9] flip bits.
 */
package game;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import app.BackupManager;
import app.billing.PurchaseManager;
import app.forms.ShopForm;
import game.storage.GameUtils;
import battle.HitSpark;
import battle.MapCell;
import battle.DamageInfo;
import battle.PathNode;
import battle.TileMap;
import battle.TileMap2;
import battle.VillageState;
import game.data.Animation;
import game.data.AnimationSet;
import game.data.Badge;
import game.data.Card;
import game.data.City;
import game.data.Condition;
import game.data.Dialogue;
import game.data.Effect;
import game.data.Encounter;
import game.data.EventScript;
import game.data.GameObject;
import game.data.Item;
import game.data.TextEntry;
import game.data.Label;
import game.data.Mission;
import game.data.Skill;
import game.data.SkillData;
import game.data.SkillScript;
import game.data.Span;
import game.data.Stage;
import game.data.Structure;
import game.data.Terrain;
import game.data.Tile;
import game.data.Resource;
import game.data.Trigger;
import game.data.Trigger2;
import game.data.Unit;
import game.data.Unit2;
import game.data.Facility;
import app.effects.GameHud;
import app.effects.OverlayScreen;
import ralrarex.android.asset.ApiGateway;
import ralrarex.android.asset.AssetLoader;
import ralrarex.android.io.RecordStorage;
import ralrarex.android.interp.Interpolator;
import ralrarex.android.loop.BaseTask;
import ralrarex.android.ui.GameFont;
import ralrarex.android.ui.GameScreen;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.RenderCanvas;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.ui.RenderImage;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.ui.SpriteSheet;
import ralrarex.android.ui.TextTicker;
import ralrarex.android.util.Base64Codec;
import ralrarex.android.util.BitOps;
import ralrarex.android.util.ByteUtil;
import ralrarex.android.util.ClockTime;
import ralrarex.android.util.Crc32;
import ralrarex.android.util.DataStreams;
import ralrarex.android.util.HuffmanCodec;
import ralrarex.android.util.ResourceArchive;
import ralrarex.android.util.SerialRecord;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.XorCipher;
import ralrarex.game.server.ServerApi;
import ralrarex.platform.device.Platform;
import net.kairosoft.android.mujin.Main;
import app.battle.BattleForm;
import scene.BattleSystem;
import app.battle.Dialog;
import app.battle.SaveDataForm;
import game.data.CharacterView;
import app.battle.GameForm;
import scene.GameObjectSetup;
import app.battle.FrameTimer;
import ralrarex.android.loop.GameLoop;
import app.purchase.store.PurchaseStore;

/**
 * Central game-state singleton.
 * Holds all loaded game objects, runtime state, UI assets, and utility methods.
 */
public final class GameState {

    // ── Singleton ────────────────────────────────────────────────────────────
    public static String[] pendingNames;
    /**
     * Slot number of the save in use. startNewGame and loadSlot set it and copy it to
     * record.ints[10], and saveSlot adds it to base 1 (or 3 for a backup) to pick the storage
     * record and the summary indices in the global record.
     */
    public static int currentSlot;
    /**
     * Set by getInstance, from the device name, when the instance is first created.
     */
    public static boolean isTrialBuild;
    /**
     * Assigned by getInstance before the rest of setup runs. Most statics that read it would throw
     * NullPointerException if it were still null.
     */
    private static GameState instance = null;
    /**
     * Captured once in getInstance. isInputHeld and the compact-mode switch in startNewGame and
     * loadSlot go through it.
     */
    private static GameScreen screenManager = null;

    public static String[] dataNames = {"data1", "data2", "data3", "data4", "data5", "data6", "data7"};
    public static int[] dataIndices = {0, 2, 3, 7, 12, 13, 18};
    /**
     * Row 1 is handed to RecordStorage.setResourceNames before storage is initialized.
     */
    public static final String[][] resourceNames = {{"system", "save1", "save2"},
            {"", "", "chip", "map", "title", "sound", "game", "event", "vehicle", "body", "effect", "head",
            "enemy", "battle_far", "battle_ground", "battle_left", "battle_near", "battle", "worldchip", "worldmap",
            "search_back", "skill", "windowitem", "chinpan", "banner", "lineup", "install_bonus"}};
    /**
     * Sound-bank indices that playBgm treats as music tracks. Before a track starts, every one of
     * these that is in state 2 is stopped.
     */
    public static final int[] musicIds = {0, 1, 2, 3, 4, 5, 6, 7, 25};
    public static final int[] effectSoundIds = {8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24,
            26, 27, 28, 29, 32, 33, 34};
    public static boolean[] flags = new boolean[35];
    /** Soft key labels, all blank: each is an object of its own, so isInputHeld tells them apart by identity. */
    public static final String[] emptyStrings = {new String(""), new String(""), new String(""), new String(""), new String(""),
            new String(""), new String(""), new String(""), new String(""), new String(""),
            new String(""), new String(""), new String(""), new String(""), new String(""), new String(""),
            new String(""), new String(""), new String(""), new String(""), new String(""), new String(""),
            new String(""), new String(""), new String(""), new String(""), new String(""),
            new String(""), new String(""), new String(""), new String(""), new String(""), new String("")};
    /**
     * Together with emptyInts, emptyLongs, defaultMessages and defaultBlobs, this is the template
     * initRecord gives the global record. hasSaveData then parses the stored bytes over it.
     */
    public static final SerialRecord[] emptyRecords = new SerialRecord[0];
    /** The system record's ints: [3], [4] the BGM and SE levels, 2 (x 51) the nearest to the sound player's first 127. */
    public static final int[] emptyInts = {0, 0, 0, 2, 2, 0, -1, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final long[] emptyLongs = {0L, 0L, 0L};
    /**
     * Default strings of the global record. saveSlot writes per-slot summaries here: the island
     * name at 2 + slot and the money at 4 + slot, or at 6 + slot and 8 + slot for a backup. Index
     * 1 holds the best island name, 10 the random-bound log and 12 the time zone ID.
     */
    public static final String[] defaultMessages = {"\u8a18\u9332\u304c\u3042\u308a\u307e\u305b\u3093",
            "\u8a18\u9332\u304c\u3042\u308a\u307e\u305b\u3093", "", "", "50", "50", "", "", "50", "50", "", "", ""};
    /**
     * Fifteen empty blobs, one per global blob index. saveWorkingRecord fills 1 to 11, 13 and 14;
     * saveSlot fills 0 and saveGame fills 12.
     */
    public static final byte[][] defaultBlobs = new byte[15][0];
    /**
     * Template for the per-slot staging record that startNewGame and loadSlot build.
     */
    public static final SerialRecord[] initialRecords = {new SerialRecord()};
    public static final int[] initialInts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final long[] initialLongs = {0L};
    public static final String[] initialStrings = {""};
    /**
     * Twenty-three empty blobs for staging. saveSlot fills 3 with the village, 4 with the unit
     * pools and the object tables at the indices in its section table; 20 holds missions, 21
     * purchases and 22 backup flags.
     */
    public static final byte[][] initialBlobs = new byte[23][0];

    /**
     * Colours are packed by RenderCanvas.rgb once, when the class loads. drawSelectList fills its
     * highlight box with highlightColor and draws highlighted text in colorBlack.
     */
    public static final int highlightColor = RenderCanvas.rgb(245, 181, 105);
    public static final int colorBlack = RenderCanvas.rgb(0, 0, 0);
    public static final int cursorPaint = RenderCanvas.rgb(245, 181, 105);
    public static final int selectedTextPaint = RenderCanvas.rgb(0, 0, 0);
    public static final int textColor = RenderCanvas.rgb(30, 30, 30);
    public static final int colorBlue = RenderCanvas.rgb(60, 100, 200);
    public static final int colorGray = RenderCanvas.rgb(128, 128, 128);
    public static final int highlightPaint = RenderCanvas.rgb(201, 195, 9);
    public static final int captionPaint = RenderCanvas.rgb(168, 168, 255);
    public static final int labelPaint = RenderCanvas.rgb(0, 132, 255);
    public static final int labelColor = RenderCanvas.rgb(30, 30, 30);
    public static final String[] blankLabels = {"", "", "", ""};

    /**
     * Shared box returned by drawSelectList. Each call overwrites it, so a caller must copy the
     * values before the next call.
     */
    private static int[] labelBox = new int[4];
    private static float[] tmpFloatsA = new float[3];
    private static float[] tmpFloatsB = new float[3];
    private static float[] tmpFloatsC = new float[3];
    /**
     * One generator, created without a seed, shared by randomBelow, randomUpTo, randomOrZero and
     * randomBetween.
     */
    private static Random random = new Random();
    private static int[] tmpInts4 = new int[4];

    /**
     * Offsets (dx, dy) for the four directions: 0 is y - 1, 1 is x + 1, 2 is y + 1 and 3 is x - 1.
     * findBestCell and findNearestPathNode use the position in a MapCell's cost row as this index.
     */
    public static final int[][] directionOffsets = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
    /** The direction index of each step of directionOffsets. */
    public static final int[] stepDirections = {0, 1, 2, 3};
    public static final int[][] offsetsB = new int[][]{};
    public static final int[][] offsetsC = new int[][]{};
    public static final int[] indexList = new int[]{};
    public static final int[][] directionPairs = new int[][]{{1, 0}};
    /**
     * Rise in pixels per frame for money and price popups (types 3 and 4). entry[2] indexes this
     * table, and updatePopups removes the popup once entry[2] passes the last index, so each popup
     * lasts 16 frames and climbs 12 pixels.
     */
    private static final int[] yOffsets = {0, 3, 6, 8, 10, 11, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12};
    public static final int[][] isoSteps = new int[][]{};
    public static boolean externalFlag = false;

    // ── Runtime state ────────────────────────────────────────────────────────
    public int pendingCount;
    /**
     * Global record shared by all slots: high score, slot summaries, play minutes, time zone and
     * carried-over data. saveGame writes it to storage record 0.
     */
    public SerialRecord record;
    /**
     * Record of the slot in play. loadSlot parses it and empties its blobs afterwards; saveSlot
     * rebuilds the blobs before writing it.
     */
    public SerialRecord staging;
    public Vector tempVector;

    // ── Data storage arrays ──────────────────────────────────────────────────
    public Card[] cards;
    public Structure[] structures;
    public Effect[] effects;
    public Facility[] equipment;
    public Unit[] units;
    public Terrain[] terrains;
    public Trigger[] triggers;
    public Encounter[] encounters;
    public Span[] spans;
    public Resource[] towns;
    public Item[] items;
    public EventScript[] scripts;
    public SkillScript[] skillScripts;
    public SkillData[] skillData;
    public Stage[] stages;
    public Skill[] skills;
    public City[] cities;
    public Badge[] badges;
    public Unit2[] unit2s;
    public Label[] labels;
    public AnimationSet[] animationSets;
    public String[] categories;
    public String[] strings;
    public Trigger2[] triggers2;
    public TextEntry[] items2;
    public Tile[] tiles;
    public Condition[] conditions;
    public Dialogue[] dialogues;
    public String[] lines;
    public Mission[] missions;
    public Animation[] animations;

    public GameObjectSetup battleSettings;
    public String platformName;
    /**
     * Stage saveSlot had reached when it threw: 2 village, 3 unit pools, 4 object tables and
     * summaries, 6 slot write, 7 global save.
     */
    public int saveErrorStep;
    public TileMap2 tileMap;
    /**
     * Pools of battle units. loadWorldData makes three, and loadSlot replaces them with as many as
     * the save lists. Draw commands of types 1 and 6 pick a unit by pool (arg1) and index (id);
     * activeLevel and countUnitsAt scan pool 1.
     */
    public Vector[] unitLists;
    public VillageState village;
    public BattleSystem battleSystem;
    /**
     * Sized to pendingFlags the first time updateSlotSounds runs, then reused on every flush.
     */
    private int[] sortedSlots;
    public GameForm sceneSprite;
    public BattleForm battleForm;

    // ── UI asset banks ───────────────────────────────────────────────────────
    public SpriteSheet iconBank;
    public SpriteSheet frameBank;
    public SpriteSheet panelBank;
    public SpriteSheet cursorBank;
    public SpriteSheet spriteDrawer;
    public SpriteSheet menuSprites;
    public SpriteSheet mapBank;
    public SpriteSheet animationBank;
    public SpriteSheet graphicBank;
    public SpriteSheet stageIconBank;
    public SpriteSheet unitSpriteBank;
    public SpriteSheet overlayBank;
    public SpriteSheet soundBank;
    public int[] slotCounts = new int[26];
    public SpriteSheet extraBank = null;

    // Sound requests: order of request per sound and time it was last played
    public int[] pendingFlags = new int[35];
    public long[] pendingTimes = new long[35];
    /**
     * Set by startNewGame for a fresh game that is not inherited, unless village resource 2 is
     * already 5.
     */
    public ShopForm purchaseDialogTask = null;
    /** The shop task that the share banner opened. */
    public ShopForm purchaseTask;

    /**
     * Shared result buffer of resolveCell, overwritten by the next call.
     */
    private int[] isoPos = new int[2];
    /**
     * Shared result of toIsoPair: row 0 is resolveCell's horizontal answer and row 1 the vertical
     * one.
     */
    private int[][] isoPairs;
    private int[] tmpInts3;
    private float[] tmpFloats2;
    private int[] tmpPairB;
    /**
     * Shared result of splitRange.
     */
    private int[] rangeBounds;
    /**
     * Number of commands used in each of the four layers. resetLayers zeroes all four;
     * addDrawCommand, sortDrawQueue and drawQueuedOps work on layer 0.
     */
    private int[] drawCounts;
    /**
     * Four layers of preallocated 10-int commands: type, id, depth, arg1, arg2, x, y, arg3, arg4,
     * alpha. Rows are reused frame after frame, so a row keeps its old values until it is
     * overwritten.
     */
    private int[][][] drawCommands;
    public Vector reservedQueue;
    private int[] scratchA;
    private int[] scratchB;
    private short[] scratchShorts;
    /**
     * Shared box returned by drawClipped.
     */
    private int[] layoutBox;
    private int[] scratchC;
    private int[] scratchD;
    /**
     * Shared result of computeScreenPos.
     */
    private int[] screenPos;
    private int[] scratchE;
    private int[] scratchF;
    /**
     * Order in which findNearestPathNode visits the layers, set on each call.
     */
    private int[] layerOrder;
    /**
     * Popups and effects as int rows keyed by entry[0]: 0 flash, 1 status popup, 2 hit spark, 3
     * money popup, 4 price popup. updatePopups advances and removes them; drawPopups and
     * queueFlashes draw them.
     */
    public Vector drawQueue;
    /**
     * Each notice is Object[]{TextTicker, int[]{effect index, x, frame counter, phase}}. Only the
     * first notice is animated and drawn, so notices show one after another.
     */
    private Vector notices;
    /**
     * Dialogs waiting for processMessages to open them, oldest first.
     */
    private Vector pendingDialogs;
    /**
     * Wall-clock time of the last second tickClock counted; 0 means counting has not started.
     */
    private long lastTickMs;
    /**
     * Seconds counted toward the next play minute.
     */
    private long tickSeconds;
    /**
     * Shared result of offsetPos.
     */
    private int[] offsetPoint;
    public Vector reservedList;
    public long[] lastPlayTimes;
    /**
     * Reused by calendarAt for each conversion.
     */
    private Date dateBuffer;
    /** The screen that BootForm opens once loading is done; the program's start sets it. */
    public BaseTask nextScene;
    /** Help texts, one per line of the help table. */
    public static String[] helpTexts;
    /** Per hero type: the view drawn in the hero panel. */
    public CharacterView[] views;
    /** Per unit type: its sprite sheet. */
    public SpriteSheet[] unitSprites;
    /** The queued dialog now on screen. */
    private Dialog shownDialog;

    /**
     * Allocates the scratch buffers and queues only; no data is loaded here. getInstance wires the
     * subsystems, and loadWorldData later replaces the queues.
     */
    public GameState() {
        isoPairs = new int[2][2];
        tmpInts3 = new int[2];
        tmpFloats2 = new float[2];
        tmpPairB = new int[2];
        rangeBounds = new int[2];
        drawCounts = new int[4];
        // Each layer starts with room for 100 commands; addDrawCommand grows layer 0 in steps of
        // 100.
        drawCommands = new int[4][100][10];
        reservedQueue = null;
        scratchA = new int[4];
        scratchB = new int[4];
        scratchShorts = new short[4];
        layoutBox = new int[4];
        scratchC = new int[4];
        scratchD = new int[2];
        screenPos = new int[2];
        scratchE = new int[2];
        scratchF = new int[2];
        layerOrder = new int[2];
        drawQueue = new Vector<>();
        notices = new Vector<>();
        pendingDialogs = new Vector<>();
        lastTickMs = 0L;
        tickSeconds = 0L;
        offsetPoint = new int[2];
        reservedList = new Vector<>();
        lastPlayTimes = null;
        dateBuffer = new Date();
    }

    // ── Initialization ───────────────────────────────────────────────────────

    /** Creates the world containers, loads the map archive and resets all game objects. */
    private void loadWorldData() {
        // Fresh containers drop any popups, notices and dialogs left from an earlier game, so
        // starting or loading a slot begins with empty queues.
        sceneSprite = new GameForm();
        village = new VillageState((byte) 0);
        drawQueue = new Vector<>();
        tempVector = new Vector<>();
        notices = new Vector<>();
        pendingDialogs = new Vector<>();
        tileMap = new TileMap2();
        // The map archive is read from storage 1, record 19. Storage is closed before parsing, so
        // the parse does not hold it open.
        byte[] data = RecordStorage.open(1).readRecord(19);
        RecordStorage.close();
        ResourceArchive archive = null;
        try {
            archive = new ResourceArchive(data);
            String text = new String(DataStreams.readAll(archive.openStream("map.map")));
            // loadMap gets the map.map text, decoded with the platform's default charset.
            tileMap.loadMap(text);
        } finally {
            // The archive is released even if reading or parsing the map throws.
            if (archive != null) {
                archive.release();
            }
        }
        // Three empty pools for a new game; loadSlot replaces them with the saved ones.
        instance.unitLists = new Vector[3];
        for (int i = 0; i < instance.unitLists.length; i++) {
            instance.unitLists[i] = new Vector<>();
        }
        // Every object in these tables is reset to its loaded state, and null entries are skipped.
        GameObject[][] groups = {cards, equipment, scripts, stages, skills, cities, unit2s, skillData,
                encounters, towns, effects, skillScripts, triggers, triggers2, units, conditions, missions};
        for (int i = 0; i < groups.length; i++) {
            for (int j = 0; j < groups[i].length; j++) {
                if (groups[i][j] != null) {
                    groups[i][j].reset();
                }
            }
        }
    }

    /**
     * Keeps value inside [1.0, 2.0]: 2.5 gives 2.0, 0.3 gives 1.0, and 1.4 stays 1.4.
     */
    public static float clampUnit(float value) {
        float result = value;
        if (value > 2.0F) {
            result = 2.0F;
        }
        if (result < 1.0F) {
            result = 1.0F;
        }
        return result;
    }

    /** Packs year/month/seconds-of-day into a compact integer (minutes rounded down to tens). */
    public static int packTimestamp(int year, int month, int seconds) {
        int hours = seconds / 3600;
        // Example: year 3, month 4 and seconds 45300 (12:35) give hours 12 and minutes 35, cut to
        // 30. The result is 3000000 + 40000 + 1200 + 30 = 3041230, which decodeDate turns back
        // into {3, 4, 1230}.
        return hours * 100 + (1000000 * year + month * 10000) + (seconds - hours * 60 * 60) / 60 / 10 * 10;
    }

    /**
     * Integer percentage of value in total, clamped to 0..100. 30 of 40 gives 75, 50 of 40 gives
     * 100, -5 of 40 gives 0, and a total of 0 gives 0.
     */
    public static int percentOf(long value, long total) {
        int clamped = 100;
        int result = 0;
        if (total != 0L) {
            int percent = (int) (100L * value / total);
            if (100 >= percent) {
                clamped = percent;
            }
            if (clamped >= 0) {
                result = clamped;
            }
        }
        return result;
    }

    // ── Number renderers ─────────────────────────────────────────────────────

    /** Draws a glyph string followed by glyph 12, then the separator marks; returns the total width. */
    private static int drawStringAligned(RenderCanvas g, String text, int font, int x, int y, int anchor) {
        // Glyph width comes from frame 0, part 0 of the font set, so every glyph of a font is
        // taken as equally wide.
        int glyphWidth = instance.iconBank.sets[font].getPart(0, 0)[4];
        // The width reserves two glyph slots beyond the text. Anchor bit 2 centres it on x and bit
        // 4 right-aligns it.
        int width = (text.length() + 2) * glyphWidth;
        if ((anchor & 2) != 0) {
            x -= width / 2;
        } else if ((anchor & 4) != 0) {
            x -= width;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Backslash and comma take no slot here. Any other character is drawn as frame c - 48,
            // so '0' to '9' map to frames 0 to 9.
            if (c != '\\' && c != ',') {
                instance.iconBank.draw(g, x - 1, y, font, c - 48);
                x += glyphWidth;
            }
        }
        // Frame 12 of the font is drawn at the position after the last glyph.
        instance.iconBank.draw(g, x, y, font, 12);
        int totalWidth = (text.length() + 2) * glyphWidth;
        if ((anchor & 2) != 0) {
            x -= totalWidth / 2;
        } else if ((anchor & 4) != 0) {
            x -= totalWidth;
        }
        // The second pass places frame 11 five pixels lower for each comma.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '\\') {
                if (c == ',') {
                    instance.iconBank.draw(g, x - 1, y + 6 - 1, font, 11);
                } else {
                    x += glyphWidth;
                }
            }
        }
        // drawPopups uses the returned width to place a price popup's tile to the left of the
        // text.
        return totalWidth;
    }

    /**
     * Linear search returning the first matching position, or -1 for a null array or no match.
     */
    public static int indexOfInt(int[] values, int value) {
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (values[i] == value) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    /** Returns the index of value in values (identity comparison), or -1 if not found. */
    public static int indexOfObject(Object[] values, Object value) {
        // A null array or null value gives -1 without searching, so a null entry can never be
        // found.
        if (values != null && value != null) {
            for (int i = 0; i < values.length; i++) {
                if (values[i] == value) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Creates and configures the singleton on the first call and returns the same object on every
     * later call.
     */
    public static GameState getInstance() {
        if (instance == null) {
            GameState state = new GameState();
            // instance is assigned before the setup below, so a call back into getInstance during
            // setup gets this object instead of building a second one.
            instance = state;
            screenManager = GameScreen.getInstance();
            state.platformName = Platform.getDeviceName();
            IApplication.getInstance();
            IApplication.getProperty("MIDlet-Jar-URL");
            ServerApi.initUrls();
            Platform.init();
            // Storage must know its resource names before initialize runs. A failed initialize is
            // only printed, and setup continues.
            RecordStorage.setResourceNames(resourceNames[1]);
            try {
                RecordStorage.initialize();
            } catch (Exception e) {
                e.printStackTrace();
            }
            ApiGateway.configure("examplestudio/mujin_android");
            // Cipher key, packed little-endian from ints
            int[] key = {};
            byte[] keyBytes = new byte[key.length * 4];
            for (int i = 0; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (key[i / 4] >> i % 4 * 8 & 0xff);
            }
            XorCipher.setKey(keyBytes);
            AssetLoader.setChecksums(new long[]{});
            OverlayScreen.initAll();
            // The battle setup, battle system and both forms are created once here; loadWorldData
            // later replaces sceneSprite with a fresh GameForm.
            state.battleSettings = new GameObjectSetup();
            state.battleSystem = new BattleSystem();
            state.sceneSprite = new GameForm();
            state.battleForm = new BattleForm();
            if (state.platformName.startsWith("") || state.platformName.startsWith("")) {
                isTrialBuild = true;
            }
            RecordStorage.setListener(new StorageListener());
        }
        return instance;
    }

    // ── File I/O / data compression ──────────────────────────────────────────

    /** Compresses data, prefixes its checksum, encrypts it and returns it Base64-encoded. */
    public static String encodeSaveData(byte[] data) throws IOException {
        byte[] packed = HuffmanCodec.encode(data);
        // The output is an 8-byte checksum of the compressed bytes followed by those bytes, so 100
        // compressed bytes become 108 before Base64. The XOR covers the checksum too, so
        // decodeSaveData must undo the XOR before it reads the checksum.
        byte[] output = new byte[packed.length + 8];
        System.arraycopy(ByteUtil.toBytes(Crc32.checksum(packed)), 0, output, 0, 8);
        System.arraycopy(packed, 0, output, 8, packed.length);
        XorCipher.xorWith(output, new byte[]{});
        return Base64Codec.encode(output);
    }

    /** Appends a draw command to layer 0, growing the layer by 100 entries when full. */
    private void addDrawCommand(int type, int id, int depth, int arg1, int arg2, int x, int y, int arg3, int arg4,
            int alpha) {
        int[][] commands = drawCommands[0];
        int count = drawCounts[0];
        int[][] target;
        // When layer 0 is full, the row array grows by 100. Existing rows are kept by reference
        // and new ones preallocated, so the 101st command in a frame grows capacity from 100 to
        // 200 once and later frames reuse it.
        if (commands.length <= count) {
            target = new int[commands.length + 100][];
            for (int i = 0; i < commands.length; i++) {
                target[i] = commands[i];
            }
            for (int i = commands.length; i < target.length; i++) {
                target[i] = new int[10];
            }
            drawCommands[0] = target;
        } else {
            target = commands;
        }
        // The row is overwritten in place. All ten fields are set, so nothing from an earlier
        // frame leaks through.
        int[] command = target[count];
        command[0] = type;
        command[1] = id;
        command[2] = depth;
        command[3] = arg1;
        command[4] = arg2;
        command[5] = x;
        command[6] = y;
        command[7] = arg3;
        command[8] = arg4;
        command[9] = alpha;
        // drawQueuedOps and sortDrawQueue read this count; resetLayers sets it back to 0.
        drawCounts[0]++;
    }

    /** Draws three nested glowing squares around (x, y). */
    public static void drawOverlay(RenderCanvas g, int x, int y, int alpha, int radius) {
        // Alpha is clamped to 0..255 for the blend. The squares go from the outermost (60 + 2 ×
        // radius wide) to the innermost (16 + 2 × radius), each centred on (x, y).
        g.setBlend(1, clampInt(alpha, 0, 255), 255);
        g.setColor(RenderCanvas.rgb(20, 12, 8));
        g.fillRect(x - 30 - radius, y - 30 - radius, radius * 2 + 60, radius * 2 + 60);
        g.setColor(RenderCanvas.rgb(100, 32, 24));
        g.fillRect(x - 14 - radius, y - 14 - radius, radius * 2 + 28, radius * 2 + 28);
        g.setColor(RenderCanvas.rgb(124, 48, 32));
        g.fillRect(x - 8 - radius, y - 8 - radius, radius * 2 + 16, radius * 2 + 16);
        // Restores the default blend so later drawing is not tinted.
        g.setBlend(0, 255, 0);
    }

    /**
     * Draws every part of the frame that has an image (part[1] >= 0) at (x, y) plus the part's
     * offset. A width or height of -1 keeps each part's own size; any other value stretches every
     * part to that size.
     */
    public static void drawSpriteFrame(RenderCanvas g, int x, int y, SpriteSet set, int frame, int width, int height) {
        SpriteSheet sheet = set.getSheet();
        int[][] parts = set.getParts(frame);
        for (int i = 0; i < parts.length; i++) {
            int[] part = parts[i];
            if (part[1] >= 0) {
                int w = width == -1 ? part[4] : width;
                int h = height == -1 ? part[5] : height;
                g.drawScaledRegion(sheet.images[part[1]], part[6] + x, part[7] + y, w, h, part[2], part[3], part[4],
                        part[5]);
            }
        }
    }

    /**
     * Draws the background icon, then the stage itself one pixel right and one up, then the count
     * in font 57 at (x + 11, y + 7).
     */
    public static void drawStageCount(RenderCanvas g, Stage stage, int x, int y, int count) {
        instance.stageIconBank.draw(g, x, y, 1, 0);
        stage.draw(g, x + 1, y - 1);
        instance.drawNumber(g, 57, (long) count, x + 11, y + 7);
    }

    /** Draws text right to left, lifting each glyph by the offset at its phase. */
    public static void drawBouncingNumber(RenderCanvas g, String text, int font, int centerX, int y, int[] offsets,
            int phase) {
        int[] part = instance.iconBank.sets[font].getPart(0, 0);
        // x starts at the left edge of the centred text and then walks to the last glyph, because
        // drawing goes right to left.
        int x = centerX - text.length() * part[4] / 2;
        for (int i = 0; i < text.length() - 1; i++) {
            x += part[4];
        }
        int i = text.length() - 1;
        // Each glyph to the left uses a phase 2 lower, and the loop stops when the phase drops
        // below 0, so glyphs join from the right as phase grows. "123" at phase 3 draws '3' lifted
        // by offsets[3], '2' lifted by offsets[1], and not '1' yet.
        for (; i >= 0 && phase >= 0; phase -= 2, i--) {
            char c = text.charAt(i);
            if (c != ' ') {
                // A phase past the end of the table draws the glyph unlifted. A space takes no
                // slot but still uses up two phases.
                int lift = phase >= 0 && phase < offsets.length ? offsets[phase] : 0;
                instance.iconBank.draw(g, x, y - lift, font, c - 48);
                x -= part[4];
            }
        }
    }

    /**
     * Repeats frame 0 of set 0 at y 72, from x rightward, stepping by the set's bounds width until
     * x reaches 205.
     */
    public static void drawTiledRow(RenderCanvas g, SpriteSheet sheet, int x) {
        int step = sheet.sets[0].getBounds()[2];
        for (; x < 205; x += step) {
            sheet.draw(g, x, 72.0F, 0, 0);
        }
    }

    /**
     * A strip scrolled by 11 pixels across 240 pixels.
     */
    public static void drawStrip(RenderCanvas g, SpriteSheet sheet, int y, int frame) {
        drawScrolling(g, sheet, 11, y, frame, 240);
    }

    /**
     * Percent is clamped to 0..100. Part 0 of frame 0 in set 22 is the background, stretched to
     * width. Part 1 is the fill, drawn width × percent / 100 wide from the same fraction of its
     * source: width 80 at 25 percent draws 20 pixels from the left quarter of the fill image. Any
     * further parts are ignored.
     */
    public static void drawGauge(RenderCanvas g, SpriteSheet sheet, int y, int percent, int width) {
        if (percent < 0) {
            percent = 0;
        }
        if (100 < percent) {
            percent = 100;
        }
        int[][] parts = sheet.sets[22].getParts(0);
        RenderImage[] images = sheet.images;
        for (int i = 0; i < parts.length; i++) {
            int[] part = parts[i];
            if (i == 0) {
                g.drawScaledRegion(images[part[1]], part[6], part[7] + y, width, part[5], part[2], part[3], part[4],
                        part[5]);
            }
            if (i == 1) {
                int sourceWidth = part[4] * percent / 100;
                g.drawScaledRegion(images[part[1]], part[6], part[7] + y, width * percent / 100, part[5], part[2],
                        part[3], sourceWidth, part[5]);
            }
        }
    }

    public static void drawScrolling(RenderCanvas g, SpriteSheet sheet, int offset, int y, int frame, int width) {
        int step = sheet.sets[0].getBounds()[2];
        boolean scaled = IApplication.getInstance().isScaled();
        // offset % step is moved to zero or below, so the first tile starts at or left of 0. With
        // step 32 and offset 11 the first tile is at -21, and the next ones at 11, 43 and so on
        // until width.
        int x = offset % step;
        if (x > 0) {
            x -= step;
        }
        // frame -1 draws every part of frame 0; any other frame draws only part 0 of that frame.
        if (frame == -1) {
            for (; x < width; x += step) {
                // On scaled screens each tile is drawn one pixel wider than its source,
                // overlapping the next tile.
                if (scaled) {
                    int[][] parts = sheet.sets[0].getParts(0);
                    for (int i = 0; i < parts.length; i++) {
                        int[] part = parts[i];
                        if (part[1] >= 0) {
                            g.drawScaledRegion(sheet.images[part[1]], part[6] + x, part[7] + y, part[4] + 1, part[5],
                                    part[2], part[3], part[4], part[5]);
                        }
                    }
                } else {
                    sheet.draw(g, x, y, 0, 0);
                }
            }
        } else {
            for (; x < width; x += step) {
                if (scaled) {
                    int[] part = sheet.sets[0].getPart(0, frame);
                    g.drawScaledRegion(sheet.images[part[1]], part[6] + x, part[7] + y, part[4] + 1, part[5], part[2],
                            part[3], part[4], part[5]);
                } else {
                    sheet.draw(g, x, y, 0, 0, frame);
                }
            }
        }
    }

    /** Quicksorts draw commands by their depth (index 2). */
    private void sortByPriority(int[][] items, int low, int high) {
        int left;
        for (; low != high; low = left) {
            int pivotIndex;
            // Finds the first entry whose depth differs from items[low]. If none differs, the
            // range is uniform and already sorted.
            for (pivotIndex = low + 1; pivotIndex <= high && items[low][2] == items[pivotIndex][2]; pivotIndex++) {}
            if (pivotIndex > high) {
                break;
            }
            // The pivot is the larger of the first two differing depths. Entries below it go left
            // and the pivot itself goes right, so both sides shrink.
            if (items[low][2] >= items[pivotIndex][2]) {
                pivotIndex = low;
            }
            int pivot = items[pivotIndex][2];
            int right = high;
            // Partition step: entries with depth below the pivot move to the front and the others
            // to the back, by swapping row references.
            for (left = low; left <= right; left++, right--) {
                for (; left <= high && items[left][2] < pivot; left++) {}
                for (; right >= low && items[right][2] >= pivot; right--) {}
                if (left > right) {
                    break;
                }
                int[] swap = items[left];
                items[left] = items[right];
                items[right] = swap;
            }
            // Recurses on the lower part and loops on the upper part instead of recursing twice.
            // Equal depths may change order, so draws at the same depth have no fixed order.
            sortByPriority(items, low, left - 1);
        }
    }

    /**
     * True if the mask is pressed. It is also true if the current key label is this index's own
     * blank label object and flag 2097152 is pressed, or if the alternate label matches and
     * 4194304 is pressed.
     */
    public static boolean isInputHeld(int index, int mask) {
        String key = screenManager.getKeyLabel();
        String altKey = screenManager.getAltKeyLabel();
        return key == emptyStrings[index] && screenManager.isPressed(2097152) || screenManager.isPressed(mask)
                || altKey == emptyStrings[index] && screenManager.isPressed(4194304)
                || screenManager.isPressed(mask);
    }

    /**
     * Bounds check that accepts null and returns false for it. The array versions below also
     * reject empty arrays.
     */
    public static boolean isValidIndex(Vector vector, int index) {
        return vector != null && index >= 0 && index < vector.size();
    }

    /**
     * True only when the task is both in the frame timer's list and running in the game loop.
     */
    public static boolean isTaskActive(BaseTask task) {
        FrameTimer manager = FrameTimer.acquireLock();
        return manager.indexOf(task) >= 0 && GameLoop.isActive(task);
    }

    public static boolean isValidIndex(byte[] values, int index) {
        return values != null && values.length > 0 && index >= 0 && index < values.length;
    }

    public static boolean isValidIndex(Object[] values, int index) {
        return values != null && values.length > 0 && index >= 0 && index < values.length;
    }

    public static boolean isValidIndex(short[] values, int index) {
        return values != null && values.length > 0 && index >= 0 && index < values.length;
    }

    /**
     * Inverse of packTimestamp, giving {year, month, hours × 100 + minutes}. The seconds are not
     * recoverable.
     */
    public static int[] decodeDate(int packed) {
        int year = packed / 1000000;
        int rest = packed % 1000000;
        return new int[]{year, rest / 10000, rest % 10000};
    }

    /** Builds a typed table indexed by each object's id. */
    public static GameObject[] indexById(GameObject[] objects, int type) {
        GameObject[] table = null;
        int line = 0;
        int index = -1;
        try {
            // The table is sized to the largest id + 1, and each object is stored at its id. Ids
            // 0, 3 and 5 give a table of 6 with null holes at 1, 2 and 4; an empty input gives a
            // table of one null.
            int maxId = 0;
            for (int i = 0; i < objects.length; i++) {
                if (maxId < objects[i].index) {
                    maxId = objects[i].index;
                }
            }
            line = 2;
            int size = maxId + 1;
            // The type picks the runtime array class, so callers can cast the result to, say,
            // Card[]. Any type not listed leaves table null, and the fill below throws.
            if (type == 0) {
                table = new Card[size];
            }
            if (type == 2) {
                table = new Structure[size];
            }
            if (type == 3) {
                table = new Effect[size];
            }
            if (type == 4) {
                table = new Facility[size];
            }
            if (type == 5) {
                table = new Unit[size];
            }
            if (type == 6) {
                table = new EventScript[size];
            }
            if (type == 7) {
                table = new SkillScript[size];
            }
            if (type == 8) {
                table = new Encounter[size];
            }
            if (type == 9) {
                table = new City[size];
            }
            line = 3;
            // A duplicate id keeps the later object; a negative id throws.
            for (int i = 0; i < objects.length; i++) {
                index = objects[i].index;
                table[objects[i].index] = objects[i];
            }
            return table;
        } catch (Exception e) {
            // The log gives the type, the table length, the last id tried and the stage reached (2
            // after sizing, 3 while filling), then the error is rethrown.
            System.out.println(new StringBuilder("err type=").append(type).append(" tmplen=")
                    .append(table != null ? "" + table.length : "null").append(" index=").append(index)
                    .append(" line=").append(line).toString());
            throw e;
        }
    }

    /** Returns the larger of a and b. */
    public static int maxInt(int a, int b) {
        return a >= b ? a : b;
    }

    /** Clamps a long to the range [0, 1000]. */
    public static long clampSeconds(long value) {
        if (value > 1000L) {
            value = 1000L;
        }
        if (value < 0L) {
            value = 0L;
        }
        return value;
    }

    public static MapCell findBestCell(TileMap map, PathNode[][] nodes, int x, int y) {
        // map.tiles is indexed [y][x]; an empty tile gives null.
        MapCell cell = map.tiles[y][x];
        if (cell != null) {
            // The search starts from the position the cell reports for itself.
            int cellX = cell.getPosX();
            int cellY = cell.getPosY();
            int[] layers = {0, 1};
            for (int l = 0; l < layers.length; l++) {
                int layer = layers[l];
                int best = Integer.MAX_VALUE;
                MapCell found = null;
                // The dy and dx loops run once each, so only that one cell is checked.
                for (int dy = 0; dy <= 0; dy++) {
                    for (int dx = 0; dx <= 0; dx++) {
                        MapCell candidate = map.tiles[cellY + dy][cellX + dx];
                        if (candidate != null) {
                            // For each direction with a non-negative cost, the neighbouring path
                            // node counts only if its visited bit 0 is set. The sum of edge cost
                            // and node cost is saturated at Integer.MAX_VALUE, and ties keep the
                            // first direction.
                            for (int i = 0; i < candidate.costs[layer].length; i++) {
                                if (candidate.costs[layer][i] >= 0) {
                                    int nx = candidate.getPosX() + directionOffsets[i][0];
                                    PathNode node = nodes[candidate.getPosY() + directionOffsets[i][1]][nx];
                                    if ((node.visited & 1) != 0) {
                                        int cost = (int) clampToInt((long) candidate.costs[layer][i] + node.cost);
                                        if (cost < best) {
                                            found = candidate;
                                            best = cost;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Layer 0 is tried first, and layer 1 only when no neighbour in layer 0 is
                // reachable. The cell is returned, not the node; findNearestPathNode returns the
                // node.
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Like drawGauge but unscaled: part 0 is drawn at its own size at (x, y), and part 1 is
     * cropped to its width × percent / 100, so a 50-pixel fill at 40 percent shows 20 pixels.
     */
    public static void drawBar(RenderCanvas g, SpriteSheet sheet, int set, int x, int y, int percent) {
        if (percent < 0) {
            percent = 0;
        }
        int clamped = 100 < percent ? 100 : percent;
        int[][] parts = sheet.sets[set].getParts(0);
        RenderImage[] images = sheet.images;
        for (int i = 0; i < parts.length; i++) {
            int[] part = parts[i];
            if (i == 0) {
                g.drawRegion(images[part[1]], part[6] + x, part[7] + y, part[2], part[3], part[4], part[5]);
            }
            if (i == 1) {
                int width = part[4] * clamped / 100;
                g.drawRegion(images[part[1]], part[6] + x, part[7] + y, part[2], part[3], width, part[5]);
            }
        }
    }

    /**
     * Prefixes a fixed line to the message and opens Android's share chooser for plain text. It
     * returns false only when no activity can handle the intent; true does not mean the user
     * finished sharing.
     */
    public static boolean shareText(String title, String message) {
        String text = "\u7121\u6599\u300c\u958b\u62d3\uff7b\uff8a\uff9e\uff72\uff8a\uff9e\uff99\u5cf6 for Android\u300d\u306f\u30b3\u30b3\u304b\u3089DL\u3067\u304d\u308b\u3088\nhttp://friends.example/friend/?gm=79&dl=store\n\n"
                + message;
        IApplication application = IApplication.getInstance();
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", text);
        boolean shared = false;
        try {
            application.startActivity(Intent.createChooser(intent, title));
            shared = true;
        } catch (ActivityNotFoundException e) {
            // no app can handle the share intent
        }
        return shared;
    }

    /**
     * Identity check against the frame timer's top task.
     */
    public static boolean isTopTask(BaseTask task) {
        return task == FrameTimer.acquireLock().getTopTask();
    }

    public static boolean isValidIndex(int[] values, int index) {
        return values != null && values.length > 0 && index >= 0 && index < values.length;
    }

    /** Decodes Base64 + XOR, verifies the checksum (null on mismatch), then decompresses. */
    public static byte[] decodeSaveData(String text) throws Exception {
        byte[] data = Base64Codec.decode(text);
        XorCipher.xorWith(data, new byte[]{});
        long checksum = ByteUtil.readLong(data);
        // Everything after the first 8 bytes is the body. Text that decodes to fewer than 8 bytes
        // makes the body size negative and throws. A checksum mismatch returns null instead of
        // throwing, so callers must check for null.
        byte[] body = new byte[data.length - 8];
        System.arraycopy(data, 8, body, 0, body.length);
        return Crc32.checksum(body) != checksum ? null : HuffmanCodec.decode(body);
    }

    /** Returns the smaller of a and b. */
    public static int minInt(int a, int b) {
        return a <= b ? a : b;
    }

    /** Clamps value to the range [min, max]. */
    public static int clampInt(int value, int min, int max) {
        // max is reused as the result: clampInt(300, 0, 255) gives 255 and clampInt(-4, 0, 255)
        // gives 0. If min is greater than max, the result is min.
        if (value <= max) {
            max = value;
        }
        return max >= min ? max : min;
    }

    // ── String formatting ─────────────────────────────────────────────────────

    /** Inserts a comma every 3 digits (prefixed with "-" if negative). */
    public static String formatWithCommas(long value) {
        // Example: -1234567 gives "-1,234,567", while 999 gives "999", because a comma goes only
        // before every third digit counted from the right.
        boolean negative = value < 0L;
        String digits = "" + (negative ? -value : value);
        String result = "";
        int count = 0;
        for (int i = digits.length() - 1; i >= 0; i--) {
            if (count > 0 && count % 3 == 0) {
                result = "," + result;
            }
            result = digits.charAt(i) + result;
            count++;
        }
        return negative ? "-" + result : result;
    }

    /**
     * Returns the orderId of the first purchase-store record whose details equal the key, or null.
     * startNewGame uses it to swap stored names.
     */
    public static String findLocalizedValue(String key) {
        Vector<PurchaseStore.PurchaseRecord> records = PurchaseStore.getInstance().getRecords();
        for (int i = 0; i < records.size(); i++) {
            PurchaseStore.PurchaseRecord record = records.elementAt(i);
            if (record.details.equals(key)) {
                return record.orderId;
            }
        }
        return null;
    }

    /**
     * The count is drawn only when it is 2 or more.
     */
    public static void drawItemCount(RenderCanvas g, int count, int x, int y) {
        instance.iconBank.draw(g, x, y, 30, 1);
        if (1 < count) {
            instance.drawNumber(g, 57, (long) count, x + 3, y - 1);
        }
    }

    public static int maxIntAlt(int a, int b) {
        return a >= b ? a : b;
    }

    /** Returns the number of digits in value (at least 1). */
    public static int countDigits(long value) {
        // The sign is ignored: 0 and -7 give 1, and -450 gives 3.
        long rest = Math.abs(value);
        long digits = 1L;
        while (rest / 10L > 0L) {
            rest /= 10L;
            digits += 1L;
        }
        return (int) digits;
    }

    public static int minIntAlt(int a, int b) {
        return a >= b ? b : a;
    }

    /**
     * isInputHeld with an empty mask.
     */
    public static boolean isPlayable(int index) {
        return isInputHeld(index, 0);
    }

    /** Returns a random int in [0, bound); a non-positive bound is logged to the record first. */
    public static int randomBelow(int bound) {
        if (bound <= 0) {
            GameState state = instance;
            String entry = "random(" + bound + ")";
            // The bound is appended to record string 10, which is cut to its last 1024 characters,
            // and the record is saved; a save failure is ignored.
            String[] log = state.record.strings;
            log[10] = log[10] + entry;
            if (state.record.strings[10].length() > 1024) {
                state.record.strings[10] = state.record.strings[10].substring(state.record.strings[10].length() - 1024);
            }
            try {
                state.saveGame();
            } catch (Exception e) {
                // logging is best effort
            }
        }
        // The remainder is made non-negative, so the result lies in [0, bound).
        return Math.abs(random.nextInt() % bound);
    }

    /** Returns a random int between the two bounds. */
    public static int randomBetween(int high, int low) {
        // Equal bounds return at once, without drawing a number.
        if (high != low) {
            // Arguments given the other way round are swapped, so both orders work.
            if (high < low) {
                if (high <= low) {
                    int swap = high;
                    high = low;
                    low = swap;
                } else {
                    low = 0;
                    high = 0;
                }
            }
            int value;
            // Rejection sampling: randomUpTo(|high| + 1) lies in -|high|..|high|, and draws
            // outside [low, high] are thrown away, so both bounds are inclusive. randomBetween(10,
            // 15) draws in -15..15 until a value lands in 10..15.
            do {
                value = randomUpTo(Math.abs(high) + 1);
            } while (low > value || value > high);
            high = value;
        }
        return high;
    }

    /** Seconds from now until the next 4 AM after the given time. */
    public static long secondsUntilNextReset(long seconds) {
        // The calendar uses the zone stored in the record, so the reset stays at 4 AM in that
        // zone.
        Calendar calendar = instance.calendarAt(seconds * 1000L);
        int year = calendar.get(1);
        int month = calendar.get(2);
        int day = calendar.get(5);
        int hour = calendar.get(11);
        calendar.get(7);
        // Before 4 AM the target is today's 4:00; otherwise it is tomorrow's, and Calendar rolls a
        // day past the month end into the next month.
        if (hour >= 0 && hour < 4) {
            calendar.set(year, month, day, 4, 0, 0);
        } else {
            day++;
            calendar.set(year, month, day, 4, 0, 0);
        }
        // The difference is taken from the current clock, not from the given time.
        return calendar.getTimeInMillis() / 1000L - ClockTime.now() / 1000L;
    }

    /** Returns a random int in (-bound, bound). */
    public static int randomUpTo(int bound) {
        return random.nextInt() % bound;
    }

    /** Clamps a long value to Integer.MAX_VALUE. */
    private static long clampToInt(long value) {
        return value > 2147483647L ? 2147483647L : value;
    }

    public static void prepareGradient() {}

    /** Returns a random int in [0, bound), or 0 if bound is 0. */
    public static int randomOrZero(int bound) {
        return bound == 0 ? 0 : Math.abs(random.nextInt() % bound);
    }

    /** Removes dialog tasks that report themselves expired. */
    public static boolean closeExpiredDialogs() {
        FrameTimer manager = FrameTimer.acquireLock();
        // Walks from the top down, so finishing a task does not shift the entries still to visit.
        // Task id 5 marks dialog tasks. The method always returns true.
        for (int i = manager.getTaskCount() - 1; i >= 0; i--) {
            BaseTask task = manager.getTask(i);
            if (task.getTaskId() == 5) {
                Dialog dialog = (Dialog) task;
                if (dialog.isExpired()) {
                    manager.finishTask(dialog);
                }
            }
        }
        return true;
    }

    /**
     * Steps 0 and 1 interpolate from 55 up to 255. From step 2 on, the value interpolates back
     * down to 55 using step - 1.
     */
    public static int fadeValue(int step) {
        return step <= 1 ? Interpolator.interpolateInt(55, 255, 1, step, 80) : Interpolator.interpolateInt(255, 55, 1, step - 1, -80);
    }

    public static boolean closeAllDialogs() {
        FrameTimer manager = FrameTimer.acquireLock();
        // Same walk as closeExpiredDialogs, but every dialog is finished whether or not it has
        // expired.
        for (int i = manager.getTaskCount() - 1; i >= 0; i--) {
            BaseTask task = manager.getTask(i);
            if (task.getTaskId() == 5) {
                manager.finishTask(task);
            }
        }
        return true;
    }

    /**
     * Requests a collection and gives the collector about 100 ms, yielding before and after.
     */
    public static void forceGarbageCollect() {
        System.gc();
        Thread.yield();
        try {
            Thread.sleep(100L);
        } catch (Exception e) {
            // interrupted sleep is harmless here
        }
        Thread.yield();
    }

    /**
     * 7 and 3 give 3; 6 and 3 give 2. A value or divisor of zero or less gives 1, so a value of 0
     * also gives 1.
     */
    public static int ceilDivide(int value, int divisor) {
        int result = 1;
        if (value > 0 && divisor > 0) {
            int quotient = value / divisor;
            if (value % divisor <= 0) {
                result = 0;
            }
            result += quotient;
        }
        return result;
    }

    public static boolean isSupported() {
        return true;
    }

    public static boolean isFirstPlay() {
        // True while record.ints[12] is still zero.
        return instance.record.ints[12] == 0;
    }

    /** Returns 0 morning, 1 day, 2 evening, 3 night from the in-game clock. */
    public static int currentTimeSlot() {
        int period = 3;
        // staging.ints[3] holds the seconds of the day as set by sync. 63000 s is hour 17, which
        // gives slot 2; hours 19 to 4 fall through to 3.
        int hour = instance.staging.ints[3] / 60 / 60;
        if (5 <= hour && hour < 8) {
            period = 0;
        } else if (8 <= hour && hour < 16) {
            period = 1;
        } else if (16 <= hour && hour < 19) {
            period = 2;
        }
        return period;
    }

    /**
     * shareText with a fixed title and no extra message.
     */
    public static boolean shareApp() {
        return shareText("\u304a\u53cb\u9054\u306b\u3053\u306e\u30a2\u30d7\u30ea\u3092\u7d39\u4ecb", "");
    }

    public static long currentUnixSeconds() {
        return ClockTime.now() / 1000L;
    }

    // ── Misc ─────────────────────────────────────────────────────────────────

    public final int currentDay() {
        // Count of village resource 2, or 0 before any village exists; addMedals returns the same
        // value after adding.
        return village == null ? 0 : instance.village.getResourceCount(2);
    }

    /**
     * Anchoring uses the plain digit count, so commas add no width: 12345 renders as "12,345" but
     * is five glyphs wide.
     */
    public final int drawNumber(RenderCanvas g, int font, long value, int x, int y, int anchor) {
        int glyphWidth = iconBank.sets[font].getPart(0, 0)[4];
        int width = ("" + value).length() * glyphWidth;
        String text = formatWithCommas(value);
        if ((anchor & 2) != 0) {
            x -= width / 2;
        } else if ((anchor & 4) != 0) {
            x -= width;
        }
        int offset = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != ',') {
                iconBank.draw(g, x + offset, y, font, c - 48);
                offset += glyphWidth;
            }
        }
        // The second pass draws frame 11 for each comma, one pixel left of the next digit slot and
        // five pixels lower, so it overlaps the digits.
        offset = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ',') {
                iconBank.draw(g, x - 1 + offset, y + 6 - 1, font, 11);
            } else {
                offset += glyphWidth;
            }
        }
        // Returns the anchored left x.
        return x;
    }

    /** Draws glyph text ending at x; returns its width. */
    public final int drawTextRun(RenderCanvas g, int font, String text, int x, int y, int spacing) {
        int glyphWidth = iconBank.sets[font].getPart(0, 0)[4];
        // The width is the glyphs plus the gaps between them: 3 characters of width 6 with spacing
        // 1 make 20 pixels, drawn from x - 20. A space keeps its slot but draws nothing.
        int width = text.length() * (glyphWidth + spacing) - spacing;
        int i = 0;
        int dx = x - width;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c != ' ') {
                iconBank.sets[font].draw(g, dx, y, iconBank.images, c - 48);
            }
            i++;
            dx += glyphWidth + spacing;
        }
        return width;
    }

    /**
     * Same search as findBestCell, but from the tile at (x, y) itself; it returns the cheapest
     * visited neighbour node. Layer 0 is searched before layer 1, and ties keep the first
     * direction.
     */
    public final PathNode findNearestPathNode(TileMap map, PathNode[][] nodes, int x, int y) {
        layerOrder[0] = -1;
        layerOrder[0] = 0;
        layerOrder[1] = 1;
        for (int l = 0; l < 2; l++) {
            int best = Integer.MAX_VALUE;
            PathNode found = null;
            int layer = layerOrder[l];
            MapCell cell = map.tiles[y][x];
            if (cell != null) {
                for (int i = 0; i < cell.costs[layer].length; i++) {
                    if (cell.costs[layer][i] >= 0) {
                        int nx = directionOffsets[i][0] + x;
                        PathNode node = nodes[directionOffsets[i][1] + y][nx];
                        if ((node.visited & 1) != 0) {
                            int cost = (int) clampToInt((long) cell.costs[layer][i] + node.cost);
                            if (cost < best) {
                                found = node;
                                best = cost;
                            }
                        }
                    }
                }
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Fills in the argument, then the "<name>" and "<island>" placeholders. */
    public final String formatMessage(String text, String argument) {
        return StringUtil.replace(StringUtil.replace(argument != null ? StringUtil.fillPlaceholder(text, argument) : text,
                "<name>", village.getLeader().name), "<island>", village.villageName);
    }

    /**
     * Row layout: [1, icon, value, x, y, delay, phase, counter, start x, start y, frame].
     * updatePopups moves y up from start y, and drawPopups reads the icon, value and frame.
     */
    public final void addStatusPopup(int icon, int value, int x, int y, int delay) {
        drawQueue.addElement(new int[]{1, icon, value, x, y, delay, 0, 0, x, y, 0});
    }

    /**
     * arg4 defaults to -1.
     */
    public final void enqueueDraw(int type, int id, int depth, int arg1, int arg2, int x, int y) {
        enqueueDraw(type, id, depth, arg1, arg2, x, y, -1);
    }

    /**
     * Plain commands are fully opaque (255), with arg3 0.
     */
    public final void enqueueDraw(int type, int id, int depth, int arg1, int arg2, int x, int y, int arg4) {
        addDrawCommand(type, id, depth, arg1, arg2, x, y, 0, arg4, 255);
    }

    public final void startNewGame(int slot, Unit leader, String islandName, boolean inherit, boolean skipTutorial)
            throws Exception {
        // The chosen slot is stored in the global record and saved before anything else.
        currentSlot = slot;
        record.ints[10] = slot;
        saveGame();
        // A blank staging record and a fresh world replace whatever slot was loaded.
        staging = new SerialRecord(initialRecords, initialInts, initialLongs, initialStrings, initialBlobs);
        loadWorldData();
        village.villageName = islandName;
        village.placeHero();
        leader.setAction(0);
        leader.level = 2;
        // The unit-table entry with the leader's index gets battleF cleared and battleC raised to
        // at least the leader's level.
        Unit master = instance.units[leader.index];
        master.battleF = 0;
        if (master.battleC < leader.level) {
            master.battleC = leader.level;
        }
        // Stats are scaled to 100 + level × (10..15) percent. At level 2 the rate is 120 to 130,
        // so a stat of 50 at rate 125 becomes 62 after integer division.
        int rate = leader.level * randomBetween(10, 15) + 100;
        int[] stats = leader.getStats();
        for (int i = 0; i < stats.length; i++) {
            stats[i] = stats[i] * rate / 100;
        }
        // hp is filled from stat 0 after the scaling.
        leader.hp = leader.getStat(0, true);
        // setStat(-1, …) gets 1 to 2 × (level + 1), which is 1 to 6 at level 2.
        leader.setStat(-1, randomBetween(1, (leader.level + 1) * 2));
        leader.role = 3;
        leader.setActive(true);
        village.insertWorker(leader);
        village.setLeader(leader);
        // Filtering is enabled unless the device name contains "903" or "703".
        if (platformName.indexOf("903") == -1 && platformName.indexOf("703") == -1) {
            RenderCanvas.enableFilter();
        } else {
            staging.ints[6] = 0;
        }
        // The global record keeps the highest money seen and the island name that reached it.
        if (village.getMoney() > record.longs[2]) {
            record.strings[1] = village.villageName;
            record.longs[2] = village.getMoney();
        }
        if (skipTutorial) {
            village.unlockFlag(13);
        }
        BackupManager backup = BackupManager.syncTime();
        // Carried-over data is read only when inherit is requested and the global record's blob 6
        // is not empty. Each blob is decoded in the layout saveWorkingRecord writes.
        if (inherit && instance.record.blobs[6].length > 0) {
            if (record.blobs[9].length > 0) {
                ByteArrayInputStream stream = new ByteArrayInputStream(record.blobs[9]);
                int count = DataStreams.readInt(stream);
                for (int i = 0; i < count && i < units.length; i++) {
                    // Byte 1 clears battleE and byte 2 clears battleF, matching the states
                    // saveWorkingRecord derives.
                    byte state = DataStreams.readByte(stream);
                    if (state == 1) {
                        units[i].battleE = 0;
                    }
                    if (state == 2) {
                        units[i].battleF = 0;
                    }
                }
            }
            ByteArrayInputStream stream = new ByteArrayInputStream(record.blobs[1]);
            int count = DataStreams.readInt(stream);
            for (int i = 0; i < count && i < equipment.length; i++) {
                equipment[i].setLevelIndex(DataStreams.readByte(stream));
            }
            ByteArrayInputStream stream1 = new ByteArrayInputStream(record.blobs[2]);
            int count1 = DataStreams.readInt(stream1);
            for (int i = 0; i < count1 && i < conditions.length; i++) {
                conditions[i].extra = DataStreams.readByte(stream1);
            }
            ByteArrayInputStream stream2 = new ByteArrayInputStream(record.blobs[3]);
            int count2 = DataStreams.readInt(stream2);
            for (int i = 0; i < count2 && i < skills.length; i++) {
                skills[i].setLevel(DataStreams.readByte(stream2));
            }
            ByteArrayInputStream stream3 = new ByteArrayInputStream(record.blobs[4]);
            DataStreams.readInt(stream3);
            // Blobs 4, 8 and 10 store a count that is read and ignored. The loop reads one byte
            // per entry of the current table, so the tables must be as long as when the blob was
            // written.
            for (int i = 0; i < unit2s.length; i++) {
                unit2s[i].level = DataStreams.readByte(stream3);
            }
            ByteArrayInputStream stream4 = new ByteArrayInputStream(record.blobs[8]);
            DataStreams.readInt(stream4);
            for (int i = 0; i < triggers2.length; i++) {
                triggers2[i].enabled = DataStreams.readByte(stream4);
            }
            ByteArrayInputStream stream5 = new ByteArrayInputStream(record.blobs[5]);
            int count5 = DataStreams.readInt(stream5);
            for (int i = 0; i < count5; i++) {
                village.getPlacements().addElement(GameUtils.readShortArray(stream5));
            }
            // Any stored placement unlocks flag 7.
            if (count5 > 0) {
                village.unlockFlag(7);
            }
            ByteArrayInputStream stream6 = new ByteArrayInputStream(record.blobs[7]);
            // A zero in each byte means the flag was unlocked when the data was saved.
            if (DataStreams.readByte(stream6) == 0) {
                village.unlockFlag(10);
            }
            if (DataStreams.readByte(stream6) == 0) {
                village.unlockFlag(12);
            }
            ByteArrayInputStream stream7 = new ByteArrayInputStream(record.blobs[10]);
            DataStreams.readInt(stream7);
            for (int i = 0; i < unit2s.length; i++) {
                unit2s[i].status = DataStreams.readByte(stream7);
            }
            ByteArrayInputStream stream8 = new ByteArrayInputStream(record.blobs[11]);
            int count8 = DataStreams.readInt(stream8);
            instance.village.names = new Vector<>();
            for (int i = 0; i < count8; i++) {
                instance.village.names.addElement(DataStreams.readString(stream8));
            }
            // Each name that matches a purchase record is replaced in place by that record's order
            // id.
            for (int i = 0; i < instance.village.names.size(); i++) {
                String value = findLocalizedValue(instance.village.names.elementAt(i));
                if (value != null) {
                    instance.village.names.removeElementAt(i);
                    instance.village.names.insertElementAt(value, i);
                }
            }
            PurchaseManager.awaitResult().load(record.blobs[13]);
            ByteArrayInputStream stream9 = new ByteArrayInputStream(record.blobs[14]);
            int count9 = DataStreams.readInt(stream9);
            for (int i = 0; i < instance.missions.length && i < count9; i++) {
                Mission mission = instance.missions[i];
                mission.stats.setValue(DataStreams.readLong(stream9));
                // Missions that already show progress get enabled set to 0.
                if (mission.hasProgress()) {
                    mission.enabled = 0;
                }
            }
            backup.setOption(true);
        } else {
            backup.setOption(false);
        }
        // The compact flag is recomputed here whatever the platform branch above set: it is 1 when
        // either screen side is 480 or less.
        staging.ints[6] = 0;
        IApplication application = IApplication.getInstance();
        if (application.getScreenWidth() <= 480 || application.getScreenHeight() <= 480) {
            staging.ints[6] = 1;
        }
        screenManager.setCompactMode(staging.ints[6] == 1);
        // A fresh game opens a shop form unless village resource 2 is already 5.
        if (!inherit && village.getResourceCount(2) != 5) {
            purchaseDialogTask = new ShopForm(7);
        }
    }

    public final void loadSlot(int slot, boolean backup) throws IOException {
        ByteArrayInputStream stream = null;
        currentSlot = slot;
        record.ints[10] = slot;
        // The slot is saved to the global record first, as in startNewGame.
        saveGame();
        RecordStorage storage = null;
        try {
            storage = RecordStorage.open(0);
            // Normal saves live in storage record 1 + slot and backups in 3 + slot, matching
            // saveSlot.
            int base = !backup ? 1 : 3;
            byte[] data = RecordStorage.read(0, base + currentSlot);
            staging = new SerialRecord(initialRecords, initialInts, initialLongs, initialStrings, initialBlobs);
            staging.parseFrom(data);
        } finally {
            if (storage != null) {
                RecordStorage.close();
            }
        }
        try {
            // The world is reset before reading, so objects beyond the saved count keep their
            // reset state.
            loadWorldData();
            stream = new ByteArrayInputStream(staging.blobs[3]);
            village.readState(stream);
            stream.close();
            stream = new ByteArrayInputStream(staging.blobs[4]);
            // The number of pools comes from the save, not a fixed three.
            unitLists = new Vector[DataStreams.readInt(stream)];
            for (int i = 0; i < unitLists.length; i++) {
                unitLists[i] = new Vector<>();
                Vector pool = unitLists[i];
                int count = DataStreams.readInt(stream);
                for (int j = 0; j < count; j++) {
                    battle.Unit unit = new battle.Unit();
                    unit.readFrom(stream);
                    pool.addElement(unit);
                }
            }
            // This table must match saveSlot's: the same arrays at the same blob indices. saveSlot
            // writes only non-null objects and this loop skips null ones, so entries stay aligned
            // only while the null holes sit at the same positions.
            Object[][] sections = {{new int[]{1}, cards}, {new int[]{2}, equipment}, {new int[]{5}, scripts},
                    {new int[]{6}, encounters}, {new int[]{7}, skillScripts}, {new int[]{8}, stages},
                    {new int[]{9}, skills}, {new int[]{10}, cities}, {new int[]{11}, unit2s},
                    {new int[]{12}, skillData}, {new int[]{13}, towns}, {new int[]{14}, effects},
                    {new int[]{15}, triggers}, {new int[]{16}, triggers2}, {new int[]{18}, units},
                    {new int[]{19}, conditions}};
            for (int i = 0; i < sections.length; i++) {
                int blobIndex = ((int[]) sections[i][0])[0];
                GameObject[] objects = (GameObject[]) sections[i][1];
                stream = new ByteArrayInputStream(staging.blobs[blobIndex]);
                int count = DataStreams.readInt(stream);
                for (int j = 0; j < objects.length && j < count; j++) {
                    if (objects[j] != null) {
                        objects[j].readFrom(stream);
                    }
                }
                stream.close();
            }
            // Missions are read only if blob 20 holds data; otherwise they keep their reset state.
            if (staging.blobs[20] != null && staging.blobs[20].length > 0) {
                stream = new ByteArrayInputStream(staging.blobs[20]);
                int count = DataStreams.readInt(stream);
                for (int i = 0; i < count && i < missions.length; i++) {
                    missions[i].readFrom(stream);
                }
            }
            BackupManager.syncTime().restoreFlags(staging.blobs[22]);
            PurchaseManager.awaitResult().load(staging.blobs[21]);
            // afterLoad runs on each unit only after every pool and table has been read.
            for (int i = 0; i < unitLists.length; i++) {
                Vector pool = unitLists[i];
                for (int j = 0; j < pool.size(); j++) {
                    ((battle.Unit) pool.elementAt(j)).afterLoad();
                }
            }
            village.restoreSelectedUnit();
        } catch (Throwable e) {
            // On any failure the open stream is closed and the error rethrown, leaving staging
            // partly filled.
            if (stream != null) {
                stream.close();
            }
            throw e;
        }
        stream.close();
        // Blobs are emptied after parsing; saveSlot refills the ones it writes.
        for (int i = 0; i < staging.blobs.length; i++) {
            staging.blobs[i] = new byte[0];
        }
        // the slot's touch row, as a new game sets it
        screenManager.setCompactMode(staging.ints[6] == 1);
    }

    /**
     * Writes the same field that playTimeSeconds returns and that startNewGame compares money
     * against.
     */
    public final void setRecordMoney(long score) {
        record.longs[2] = score;
    }

    public final void showMessage(String text) {
        addMessage(text, -1);
    }

    /**
     * A text that is already queued is ignored. A new notice starts at x 240 in phase 0, and
     * effect -1 shows the plain frame.
     */
    public final void addMessage(String text, int effectIndex) {
        for (int i = 0; i < notices.size(); i++) {
            if (((TextTicker) ((Object[]) notices.elementAt(i))[0]).getText().equals(text)) {
                return;
            }
        }
        TextTicker ticker = new TextTicker();
        ticker.setColor(RenderCanvas.rgb(82, 82, 82));
        ticker.setText(text);
        notices.addElement(new Object[]{ticker, new int[]{effectIndex, 240, 0, 0}});
    }

    public final void drawQueued(RenderCanvas g) {
        drawQueuedOps(g);
    }

    /**
     * Only the first notice is drawn, at y 69. Frames 0 and 1 are used when there is no effect, 2
     * and 3 when there is one, and the odd frame while the text scrolls in phase 1.
     */
    public final void drawNotice(RenderCanvas g, int offsetX) {
        if (notices.size() > 0) {
            Object[] entry = (Object[]) notices.elementAt(0);
            TextTicker ticker = (TextTicker) entry[0];
            int[] state = (int[]) entry[1];
            int frameOffset;
            if (state[3] == 1) {
                frameOffset = 1;
            } else {
                frameOffset = 0;
            }
            if (state[0] == -1) {
                instance.iconBank.draw(g, state[1] + offsetX, 69.0F, 22, frameOffset + 0);
            } else {
                instance.iconBank.draw(g, state[1] + offsetX, 69.0F, 22, frameOffset + 2);
                int[] part = instance.iconBank.sets[22].getPart(2, 0);
                int left = state[1] + offsetX + part[6];
                int top = part[7] + 69;
                int width = part[4];
                int height = part[5];
                // The effect is clipped to the effect window (part 0 of frame 2) and drawn centred
                // near the window's bottom.
                g.clipRect((float) left, (float) top, (float) width, (float) height);
                instance.effects[state[0]].drawFrame(g, width / 2 + left, top + height + 2, 2, 0);
                g.resetClip();
            }
            // The text shows only in phase 1.
            if (state[3] == 1) {
                int[] part = instance.iconBank.sets[22].getPart(1, 3);
                ticker.draw(g, state[1] + offsetX + part[6], part[7] + 69);
            }
        }
    }

    public final void drawPopups(RenderCanvas g, int offsetX, int offsetY) {
        // Walks the queue backwards, so later rows are drawn first and earlier rows end up on top.
        for (int i = drawQueue.size() - 1; i >= 0; i--) {
            int[] entry = (int[]) drawQueue.elementAt(i);
            if (entry[0] == 1) {
                int x = entry[3] + offsetX;
                int y = entry[4] + offsetY;
                // Phase 0 is the delay and draws nothing. The background frame, 0 or 1, follows
                // entry[10], which is set after 10 rising frames.
                if (entry[6] > 0) {
                    instance.mapBank.draw(g, x, y, 45, entry[10]);
                    if (2 <= entry[6]) {
                        instance.iconBank.draw(g, x - 22 - 11 + 2, y - 18, 71, entry[1]);
                    }
                    // Phase 2 shows an arrow: frame 1, three pixels lower, for a negative value,
                    // and frame 0 otherwise.
                    if (entry[6] == 2) {
                        instance.iconBank.draw(g, x + 12 + 4, (entry[2] < 0 ? 3 : 0) + (y - 18 + 12), 33,
                                entry[2] < 0 ? 1 : 0);
                    }
                    // Phase 3 shows the sign and value in font 45 for a negative value and font 49
                    // otherwise, plus animation set 19 frame by frame while entry[7] has frames
                    // left.
                    if (entry[6] == 3) {
                        int font;
                        if (entry[2] < 0) {
                            font = 45;
                        } else {
                            font = 49;
                        }
                        instance.iconBank.draw(g, x + 2 + 2, y - 18 + 2, font, entry[2] < 0 ? 15 : 14);
                        instance.drawNumber(g, font, (long) entry[2], x + 2 + 8 + 2, y - 18 + 1);
                        if (entry[7] < instance.cellCount(19)) {
                            instance.drawSpriteDef(g, x + 12 + 8 - 4 + 2, y - 18 + 4, 19, entry[7], false);
                        }
                    }
                }
            } else if (entry[0] == 2) {
                HitSpark.draw(g, entry[3] + offsetX, entry[4] + offsetY, entry[1], entry[2], entry[5]);
            } else if (entry[0] == 3) {
                // Money popups draw "\" plus the comma-formatted value, lifted by yOffsets[age];
                // price popups also draw the tile to the left of the text's width.
                drawStringAligned(g, "\\" + formatWithCommas((long) entry[6]), entry[1], entry[3] + offsetX,
                        entry[4] - yOffsets[entry[2]] + offsetY, entry[5]);
            } else if (entry[0] == 4) {
                int width = drawStringAligned(g, "\\" + formatWithCommas((long) entry[6]), entry[1],
                        entry[3] + offsetX, entry[4] - yOffsets[entry[2]] + offsetY, entry[5]);
                instance.tiles[entry[7]].drawAt(g, entry[3] + offsetX - width,
                        entry[4] - yOffsets[entry[2]] + offsetY - 4);
            }
        }
    }

    /**
     * Current frame of the set, with its sound cue.
     */
    public final void drawAnimation(RenderCanvas g, int x, int y, int set) {
        drawSpriteOf(g, x, y, set, true);
    }

    /** Draws a speech-bubble style bar sized for the given badge frame. */
    public final void drawBadgeBar(RenderCanvas g, int frame, int x, int y, int offset, int padding) {
        // The badge width plus offset and padding sets the middle section, and the total is left
        // cap + right cap + middle.
        int width = iconBank.sets[9].getPart(frame, 0)[4] + offset + padding;
        SpriteSet set = iconBank.sets[8];
        int leftWidth = set.getPart(0, 0)[4];
        int total = set.getPart(1, 0)[4] + (leftWidth + width);
        int left = x - total / 2;
        int top = y - 21;
        int remaining = total - iconBank.sets[8].getPart(0, 0)[4] * 2;
        RenderImage[] images = iconBank.images;
        // Parts go left cap (0), middle (2), right cap (1). The middle is tiled in pieces no wider
        // than the badge width or the middle part's own width.
        int[] order = {0, 2, 1};
        int dx = 0;
        for (int i = 0; i < order.length; i++) {
            int[] part = iconBank.sets[8].getPart(order[i], 0);
            if (order[i] != 0 && order[i] != 1) {
                int w;
                for (; remaining > 0; remaining -= w) {
                    if (remaining - width < 0) {
                        w = remaining;
                    } else {
                        w = width;
                    }
                    if (part[4] < w) {
                        w = part[4];
                    }
                    g.drawRegion(images[part[1]], left + dx + part[6], part[7] + top, part[2], part[3], w, part[5]);
                    dx += w;
                }
            } else {
                int w = part[4];
                g.drawRegion(images[part[1]], left + dx + part[6], part[7] + top, part[2], part[3], w, part[5]);
                dx += w;
            }
        }
        // The pointer (frame 3) is drawn under the bar, then the badge frame itself, shifted by
        // offset.
        iconBank.draw(g, x - 2, y - 5 - 1, 8, 3);
        iconBank.draw(g, offset + x - width / 2, y - 17, 9, frame);
    }

    public final void drawScrollBar(RenderCanvas g, int x, int y, int height, int position, int max, int visible,
            boolean active) {
        // max is raised to visible - 1, so content that fits fills the whole track.
        if (max < visible - 1) {
            max = visible - 1;
        }
        iconBank.draw(g, x, y, 28, 0);
        iconBank.draw(g, x, y + height - 2, 28, 1);
        int[] track = iconBank.sets[28].getPart(2, 0);
        int trackLeft = height - 4;
        int trackY = y + 2;
        // The track image repeats downward in pieces no taller than the image, and the last piece
        // is cut to fit.
        while (trackLeft > 0) {
            int h = minInt(track[5], trackLeft);
            g.drawRegion(iconBank.images[track[1]], track[6] + x, track[7] + trackY, track[2], track[3], track[4], h);
            trackLeft -= h;
            trackY += h;
        }
        int thumbX = x - 1;
        int thumbY = y + 2;
        int trackHeight = height - 4;
        // Thumb length is visible × track / (max + 1). Height 104 gives a 100-pixel track, and
        // visible 10 with max 39 gives a thumb of 25. With 75 pixels free and a range of 30,
        // position 15 moves the thumb down 37.
        int thumbHeight = clampInt(visible * trackHeight / (max + 1), 0, trackHeight);
        int free = trackHeight - thumbHeight;
        int range = max + 1 - visible;
        if (range > 0) {
            int clamped = minInt(position, range);
            if (max > 0) {
                thumbY += free * clamped / range;
            }
        }
        // Active bars use the frames 3 higher for the caps and the body.
        iconBank.draw(g, thumbX, thumbY - 2, 28, (active ? 3 : 0) + 3);
        iconBank.draw(g, thumbX, thumbY + thumbHeight, 28, (active ? 3 : 0) + 4);
        SpriteSet bar = iconBank.sets[28];
        int frame;
        if (active) {
            frame = 3;
        } else {
            frame = 0;
        }
        frame += 5;
        int[] body = bar.getPart(frame, 0);
        while (thumbHeight > 0) {
            int h = minInt(body[5], thumbHeight);
            g.drawRegion(iconBank.images[body[1]], body[6] + thumbX, body[7] + thumbY, body[2], body[3], body[4], h);
            thumbHeight -= h;
            thumbY += h;
        }
    }

    /** Draws one animation frame; a -99 marker in the first part requests its sound effect. */
    public final void drawSpriteDef(RenderCanvas g, int x, int y, int set, int frame, boolean playSound) {
        if (frame >= 0 && frame < animationBank.sets[set].frameCount()) {
            int[][] parts = animationBank.sets[set].getParts(frame);
            for (int i = 0; i < parts.length; i++) {
                int[] part = parts[i];
                // Only the first part's -99 plays a sound, chosen by set; a set not listed plays
                // nothing.
                if (i == 0 && part[1] == -99) {
                    if (playSound) {
                        int sound = -1;
                        if (set == 35) {
                            sound = 34;
                        }
                        if (set == 47) {
                            sound = 27;
                        }
                        if (set == 54 || set == 20 || set == 21) {
                            sound = 32;
                        }
                        if (set == 34) {
                            sound = 31;
                        }
                        if (set == 17) {
                            sound = 15;
                        }
                        if (set == 15 || set == 4) {
                            sound = 27;
                        }
                        if (set == 25 || set == 26 || set == 27 || set == 28 || set == 29 || set == 30) {
                            sound = 23;
                        }
                        if (sound != -1) {
                            playSound(sound);
                        }
                    }
                } else if ((i != 1 || part[1] != -99) && part[1] >= 0) {
                    // A -99 in the second part is the end marker that isFlaggedFrame checks, and
                    // it is never drawn; parts with a negative image index are skipped too.
                    RenderImage[] images = animationBank.images;
                    // part[8] and part[9] combine into flip bits 1 and 2. The flip is reset after
                    // each part so it does not carry over to the next one.
                    int flip = part[8] * 1 + part[9] * 2;
                    if (flip != 0) {
                        g.setFlip(flip);
                    }
                    // With double scale, both the offset and the size are doubled.
                    if (SpriteSet.doubleScale) {
                        int drawX = part[6] * 2 + x;
                        int drawY = part[7] * 2 + y;
                        g.drawScaledRegion(images[part[1]], drawX, drawY, part[4] * 2, part[5] * 2, part[2], part[3],
                                part[4], part[5]);
                    } else {
                        g.drawRegion(images[part[1]], part[6] + x, part[7] + y, part[2], part[3], part[4], part[5]);
                    }
                    if (flip != 0) {
                        g.setFlip(0);
                    }
                }
            }
        }
    }

    /** Draws a centered dialog window with a title bar and a tiled body. */
    public final void drawPanel(RenderCanvas g, int width, int height, int offsetY, String title, boolean closable) {
        int innerWidth = width - 4;
        int innerHeight = height - 4;
        GameHud hud = GameHud.getInstance();
        int screenWidth = hud.getScaledWidth();
        int screenHeight = hud.getScaledHeight();
        // The panel is centred on the HUD's scaled size and shifted down by offsetY + 2.
        int left = (screenWidth - innerWidth) / 2;
        int top = (screenHeight - innerHeight) / 2 + offsetY + 2;
        if (innerWidth > 0 && innerHeight > 0) {
            fillPanel(g, left, top, innerWidth, innerHeight);
            int count = iconBank.sets[32].frameCount();
            int dx = 0;
            int remaining = innerWidth - 2 - iconBank.sets[32].getPart(0, 0)[4] * 2;
            RenderImage[] images = iconBank.images;
            // Frames 0 and 2 of set 32 are drawn once at their natural width; every other frame is
            // tiled across the remaining width and cut to fit.
            for (int i = 0; i < count; i++) {
                int[] part = iconBank.sets[32].getPart(i, 0);
                if (i != 0 && i != 2) {
                    int w;
                    for (; remaining > 0; remaining -= w) {
                        w = part[4];
                        if (remaining - w < 0) {
                            w = remaining;
                        }
                        g.drawRegion(images[part[1]], left + 1 + dx + part[6], part[7] + top, part[2], part[3], w,
                                part[5]);
                        dx += w;
                    }
                } else {
                    int w = part[4];
                    g.drawRegion(images[part[1]], left + 1 + dx + part[6], part[7] + top, part[2], part[3], w,
                            part[5]);
                    dx += w;
                }
            }
            g.setColor(246, 255, 242);
            g.drawText(title, innerWidth / 2 + left, top + 2, 2);
            // The body begins 18 pixels below the top of the title bar.
            int bodyTop = top + 18;
            innerHeight -= 18;
            if (innerHeight > 0) {
                tilePanel(g, left, bodyTop, innerWidth, innerHeight);
                if (closable) {
                    // The translation is left in effect for the caller.
                    g.translate(left - 2, bodyTop - 21);
                }
            }
        }
    }

    public final void drawSpriteOf(RenderCanvas g, int x, int y, int set, boolean playSound) {
        drawSpriteDef(g, x, y, set, animationBank.sets[set].getCurrentFrame(), playSound);
    }

    /**
     * Anchor 1 has none of drawValueText's anchor bits, so the number is drawn from the left top.
     */
    public final void drawNumber(RenderCanvas g, int font, long value, int x, int y) {
        drawValueText(g, font, "", value, "", x, y, 0, 1);
    }

    public final void drawNumber(RenderCanvas g, int font, long value, int x, int y, int spacing, int anchor) {
        drawValueText(g, font, "", value, "", x, y, spacing, anchor);
    }

    public final void drawValueText(RenderCanvas g, int font, String prefix, long value, String suffix, int x, int y,
            int spacing, int anchor) {
        int[] part = iconBank.sets[font].getPart(0, 0);
        int glyphWidth = part[4];
        int glyphHeight = part[5];
        boolean negative = value < 0L;
        if (value < 0L) {
            value *= -1L;
        }
        // divisor ends as 10^(digits - 1). 305 gives 3 digits and divisor 100, drawn as 3, 0 and 5
        // by taking value / divisor and then the remainder.
        long divisor = 1L;
        long digits = 1L;
        long rest = value;
        while (rest / 10L > 0L) {
            rest /= 10L;
            divisor = 10L * divisor;
            digits = 1L + digits;
        }
        long chars = prefix.length() + digits + suffix.length();
        // A negative value takes one extra slot. The minus sign is frame 45 and is drawn only if
        // the font has more than 45 frames; otherwise the slot stays empty.
        long width = (negative ? chars + 1L : chars) * (glyphWidth + spacing) - spacing;
        // Anchor bits: 2 centres horizontally, 4 right-aligns, 0x20 centres vertically and 0x40
        // aligns to the bottom; with none, the text starts at x, y.
        int dx = (anchor & 2) != 0 ? (int) (x - width / 2L) : (anchor & 4) != 0 ? (int) (x - width) : x;
        if ((anchor & 0x20) != 0) {
            y -= glyphHeight / 2;
        } else if ((anchor & 0x40) != 0) {
            y -= glyphHeight;
        }
        int i = 0;
        // Prefix and suffix characters are drawn as frame c - 48, skipping spaces.
        while (i < prefix.length()) {
            char c = prefix.charAt(i);
            if (c != ' ') {
                iconBank.sets[font].draw(g, dx, y, iconBank.images, c - 48);
            }
            i++;
            dx += glyphWidth + spacing;
        }
        if (negative && 45 < iconBank.sets[font].frameCount()) {
            iconBank.sets[font].draw(g, dx, y, iconBank.images, 45);
            dx += glyphWidth + spacing;
        }
        for (int d = 0; d < digits; d++) {
            iconBank.sets[font].draw(g, dx, y, iconBank.images, (int) (value / divisor));
            value %= divisor;
            divisor /= 10L;
            dx += glyphWidth + spacing;
        }
        int j = 0;
        while (j < suffix.length()) {
            char c = suffix.charAt(j);
            if (c != ' ') {
                iconBank.sets[font].draw(g, dx, y, iconBank.images, c - 48);
            }
            j++;
            dx += glyphWidth + spacing;
        }
    }

    public final void saveSlot(boolean backup) throws IOException {
        RecordStorage storage = null;
        ByteArrayOutputStream stream = null;
        // step records how far the save got; on failure it goes to saveErrorStep.
        int step = 0;
        try {
            // staging.ints[10] is reset to the template value before writing.
            staging.ints[10] = initialInts[10];
            step = 2;
            stream = new ByteArrayOutputStream();
            village.writeState(stream);
            staging.blobs[3] = stream.toByteArray();
            step = 3;
            stream = new ByteArrayOutputStream();
            DataStreams.writeInt(stream, unitLists.length);
            for (int i = 0; i < unitLists.length; i++) {
                Vector pool = unitLists[i];
                DataStreams.writeInt(stream, pool.size());
                for (int j = 0; j < pool.size(); j++) {
                    ((battle.Unit) pool.elementAt(j)).writeTo(stream);
                }
            }
            staging.blobs[4] = stream.toByteArray();
            step = 4;
            // Must mirror loadSlot's section table.
            Object[][] sections = {{new int[]{1}, cards}, {new int[]{2}, equipment}, {new int[]{5}, scripts},
                    {new int[]{6}, encounters}, {new int[]{7}, skillScripts}, {new int[]{8}, stages},
                    {new int[]{9}, skills}, {new int[]{10}, cities}, {new int[]{11}, unit2s},
                    {new int[]{12}, skillData}, {new int[]{13}, towns}, {new int[]{14}, effects},
                    {new int[]{15}, triggers}, {new int[]{16}, triggers2}, {new int[]{18}, units},
                    {new int[]{19}, conditions}};
            for (int i = 0; i < sections.length; i++) {
                stream = new ByteArrayOutputStream();
                int blobIndex = ((int[]) sections[i][0])[0];
                GameObject[] objects = (GameObject[]) sections[i][1];
                // The count is the full array length, even though null entries are not written.
                DataStreams.writeInt(stream, objects.length);
                for (int j = 0; j < objects.length; j++) {
                    if (objects[j] != null) {
                        objects[j].writeTo(stream);
                    }
                }
                staging.blobs[blobIndex] = stream.toByteArray();
            }
            stream = new ByteArrayOutputStream();
            DataStreams.writeInt(stream, missions.length);
            for (int i = 0; i < missions.length; i++) {
                missions[i].writeTo(stream);
            }
            staging.blobs[20] = stream.toByteArray();
            BackupManager backupManager = BackupManager.syncTime();
            staging.blobs[22] = backupManager.serializeFlags();
            staging.blobs[21] = PurchaseManager.awaitResult().save();
            // Global blob 0 keeps one byte per unit type: its battleF, or 1 for a null entry.
            if (units != null) {
                stream = new ByteArrayOutputStream();
                DataStreams.writeInt(stream, units.length);
                for (int i = 0; i < units.length; i++) {
                    if (units[i] == null) {
                        stream.write(1);
                    } else {
                        stream.write(units[i].battleF);
                    }
                }
                record.blobs[0] = stream.toByteArray();
            }
            // Per-slot summary. Slot 1 in a normal save writes ints[7], strings[5] for the money
            // and strings[3] for the name; a backup uses ints 8 + slot, strings 8 + slot and
            // strings 6 + slot.
            record.ints[(backup ? 8 : 6) + currentSlot] = packTimestamp(staging.ints[1], staging.ints[2],
                    staging.ints[3]);
            record.strings[(backup ? 8 : 4) + currentSlot] = String.valueOf(village.getMoney());
            record.strings[(backup ? 6 : 2) + currentSlot] = instance.village.villageName;
            step = 6;
            stream = null;
            // The slot is serialized before clearBlobs frees the staging blobs.
            byte[][] data = {staging.toBytes()};
            staging.clearBlobs();
            storage = RecordStorage.open(0);
            int base = backup ? 3 : 1;
            storage.write(base + currentSlot, data);
            RecordStorage.close();
            // storage is set to null after it is closed, so the finally block does not close it
            // twice.
            storage = null;
            step = 7;
            // The global record is saved last, so its slot summary matches what was just written.
            saveGame();
        } catch (Exception e) {
            saveErrorStep = step;
            throw e;
        } finally {
            if (stream != null) {
                stream.close();
            }
            if (storage != null) {
                RecordStorage.close();
            }
        }
    }

    /**
     * An out-of-range index or a missing script returns false without running anything.
     */
    public final boolean triggerEvent(int index, String name) {
        return index >= 0 && scripts.length > index && scripts[index] != null
                ? scripts[index].runImmediate(-99, 0, name) : false;
    }

    /**
     * Example: widths 2 and 4 at positions 3 and 5 give doubled values 8 and 14 and starts 2 and
     * 3. Horizontal gives {14/2 - 2, (2 + 7) / 2} = {5, 4}; vertical gives {8/2 - 3, (4 + 3) / 2}
     * = {1, 3}.
     */
    public final int[] resolveCell(int width1, int pos1, int width2, int pos2, boolean horizontal) {
        int doubled1 = pos1 * 2 + width1;
        int start1 = pos1 - width1 / 2;
        int doubled2 = pos2 * 2 + width2;
        int start2 = pos2 - width2 / 2;
        if (horizontal) {
            isoPos[0] = doubled2 / 2 - start1;
            isoPos[1] = (start1 + doubled2 / 2) / 2;
        } else {
            isoPos[0] = doubled1 / 2 - start2;
            isoPos[1] = (doubled1 / 2 + start2) / 2;
        }
        return isoPos;
    }

    /**
     * A height of -1 keeps each part's own height.
     */
    public final int[] drawClipped(RenderCanvas g, int x, int y, SpriteSet set, RenderImage[] images, int frame,
            int scaleX, int scaleY) {
        return drawClipped(g, x, y, set, images, frame, scaleX, scaleY, -1);
    }

    /** Draws a frame scaled in per-mille and returns its bounding box [x, y, w, h]. */
    public final int[] drawClipped(RenderCanvas g, int x, int y, SpriteSet set, RenderImage[] images, int frame,
            int scaleX, int scaleY, int height) {
        layoutBox[0] = x;
        layoutBox[1] = y;
        layoutBox[2] = 0;
        layoutBox[3] = 0;
        // Scales are per mille, clamped to 0..1000. If either is 0, a zero-size box at (x, y) is
        // returned without drawing.
        int sx = clampInt(scaleX, 0, 1000);
        int sy = clampInt(scaleY, 0, 1000);
        if (sx > 0 && sy > 0) {
            int[][] parts = set.getParts(frame);
            int drawn = 0;
            for (int i = 0; i < parts.length; i++) {
                int[] part = parts[i];
                if (part[1] >= 0) {
                    int partWidth = part[4];
                    int partHeight;
                    if (height == -1) {
                        partHeight = part[5];
                    } else {
                        partHeight = height;
                    }
                    RenderImage image = images[part[1]];
                    // Each size becomes (size - 1) × scale / 1000 + 1, which keeps at least 1
                    // pixel and the full size at 1000: 40 at 500 gives 39 × 500 / 1000 + 1 = 20.
                    partWidth--;
                    int w = partWidth * sx / 1000;
                    partHeight--;
                    int h = partHeight * sy / 1000;
                    if (sx > 0) {
                        w++;
                    }
                    if (sy > 0) {
                        h++;
                    }
                    // With g null nothing is drawn, and only the box is computed.
                    if (g != null) {
                        // When the scaled size fits the source, the region is cropped from its
                        // corner rather than shrunk; only a height override larger than the part
                        // is stretched.
                        if (part[4] >= w && part[5] >= h) {
                            g.drawRegion(image, part[6] + x, part[7] + y, part[2], part[3], w, h);
                        } else {
                            g.drawScaledRegion(image, part[6] + x, part[7] + y, w, h, part[2], part[3],
                                    minInt(w, part[4]), minInt(h, part[5]));
                        }
                    }
                    int right = part[6] + x + w;
                    if (layoutBox[0] < right) {
                        layoutBox[0] = right;
                    }
                    int bottom = part[7] + y + h;
                    if (layoutBox[1] < bottom) {
                        layoutBox[1] = bottom;
                    }
                    int partX = part[6] + x;
                    int partY = part[7] + y;
                    if (drawn == 0) {
                        layoutBox[0] = partX;
                        layoutBox[1] = partY;
                        layoutBox[2] = w;
                        layoutBox[3] = h;
                    } else {
                        if (partX < layoutBox[0]) {
                            layoutBox[0] = partX;
                        }
                        if (partY < layoutBox[1]) {
                            layoutBox[1] = partY;
                        }
                        if (w > layoutBox[2]) {
                            layoutBox[2] = w;
                        }
                        if (h > layoutBox[3]) {
                            layoutBox[3] = h;
                        }
                    }
                    drawn++;
                }
            }
        }
        return layoutBox;
    }

    /** Draws a menu line, highlighted with a cursor when its task is on top; returns its box. */
    public final int[] drawSelectList(RenderCanvas g, String text, int x, int y, int anchor, boolean highlight,
            int padding, boolean showCursor, BaseTask task, int tick) {
        int color = colorBlack;
        GameFont font = g.getFont();
        int textWidth = font.stringWidth(text);
        int textHeight = font.getHeight();
        // RenderCanvas.anchor turns x, y and the anchor into the text's top-left corner.
        int[] pos = RenderCanvas.anchor(x, y, textWidth, textHeight, anchor);
        int current = g.getColor();
        labelBox[0] = pos[0] - padding;
        labelBox[1] = pos[1] - 1;
        labelBox[2] = padding * 2 + textWidth;
        labelBox[3] = textHeight + 2;
        // The highlight box is drawn only when it is requested and the task is on top. Gray text
        // then stays gray, and any other colour turns black.
        if (highlight && isTopTask(task)) {
            g.setColor(highlightColor);
            float boxX = pos[0] - padding;
            float boxY = pos[1] - 1;
            textHeight += 2;
            g.fillRect(boxX, boxY, padding * 2 + textWidth, textHeight);
            if (current == RenderCanvas.rgb(128, 128, 128)) {
                color = current;
            }
        } else {
            color = current;
        }
        g.setColor(color);
        g.drawText(text, pos[0], pos[1]);
        if (showCursor && isTopTask(task)) {
            // The cursor animates by tick modulo the frame count of set 5.
            iconBank.draw(g, pos[0] + textWidth + padding + 7, pos[1] + 6, 5, tick % iconBank.sets[5].frameCount());
        }
        return labelBox;
    }

    /**
     * Computes both of resolveCell's answers at once: row 0 horizontal, row 1 vertical.
     */
    public final int[][] toIsoPair(int width1, int pos1, int width2, int pos2) {
        int doubled1 = pos1 * 2 + width1;
        int start1 = pos1 - width1 / 2;
        int doubled2 = pos2 * 2 + width2;
        int start2 = pos2 - width2 / 2;
        isoPairs[0][0] = doubled2 / 2 - start1;
        isoPairs[0][1] = (start1 + doubled2 / 2) / 2;
        isoPairs[1][0] = doubled1 / 2 - start2;
        isoPairs[1][1] = (doubled1 / 2 + start2) / 2;
        return isoPairs;
    }

    public final void initRecord() {
        // Builds the global record from its default template; hasSaveData parses stored bytes over
        // it.
        record = new SerialRecord(emptyRecords, emptyInts, emptyLongs, defaultMessages, defaultBlobs);
    }

    /** Stops any playing music and, unless id is -1, starts the given track. */
    public final void playBgm(int id) {
        int i = 0;
        if (id == -1) {
            for (; i < musicIds.length; i++) {
                // State 2 is treated as playing.
                if (soundBank.sounds[musicIds[i]].getState() == 2) {
                    soundBank.sounds[musicIds[i]].stop();
                }
            }
        } else if (soundBank.sounds[id].getState() != 2) {
            // A track already in state 2 is left running and is not restarted.
            for (; i < musicIds.length; i++) {
                if (soundBank.sounds[musicIds[i]].getState() == 2) {
                    soundBank.sounds[musicIds[i]].stop();
                }
            }
            soundBank.sounds[id].play();
        }
    }

    public final void addPricePopup(int tile, int amount, int x, int y) {
        // Row: [4, font 48, age 0, x, y, anchor 2 (centred), amount, tile].
        drawQueue.addElement(new int[]{4, 48, 0, x, y, 2, amount, tile});
    }

    /**
     * alpha -1 is passed on to the structure's drawFaded.
     */
    public final void drawUnitType(int id, int depth, int x, int y, int arg3, int arg2, int arg4) {
        drawUnitTypeExtra(id, depth, x, y, arg3, arg2, arg4, -1);
    }

    public final void drawUnitTypeExtra(int id, int depth, int x, int y, int arg3, int arg2, int arg4, int alpha) {
        // Queued as type 11, which drawQueuedOps draws with the structure's drawFaded.
        addDrawCommand(11, id, depth, 0, arg2, x, y, arg3, arg4, alpha);
    }

    public final void drawQueuedOps(RenderCanvas g) {
        // mode 0 means the canvas has the default blend and full alpha. While a blend is active,
        // only commands with alpha 255 are drawn.
        int mode = g.getBlendMode() == 0 && g.getAlpha() == 255 ? 0 : 1;
        int count = drawCounts[0];
        int[][] commands = drawCommands[0];
        for (int i = 0; i < count; i++) {
            int[] command = commands[i];
            int type = command[0];
            if (BitOps.hasBits(-1, 1 << type) && (command[9] == 255 || mode == 0)) {
                // An alpha of 1000 or more asks for a blend of alpha - 1000, clamped: 1128 blends
                // 128 against 127. The blend is reset after the command.
                if (command[9] != 255 && command[9] >= 1000) {
                    int alpha = clampInt(command[9] - 1000, 0, 255);
                    g.setBlend(1, alpha, 255 - alpha);
                }
                switch (type) {
                    case 1:
                        ((battle.Unit) unitLists[command[3]].elementAt(command[1])).draw(g, command[5], command[6]);
                        break;
                    case 2:
                        panelBank.draw(g, command[5], command[6], command[3], command[4]);
                        break;
                    case 3:
                        cursorBank.draw(g, command[5], command[6], command[3], command[4]);
                        break;
                    case 4:
                        mapBank.draw(g, command[5], command[6], command[3], command[4]);
                        break;
                    case 5:
                        drawFrame(g, command[5], command[6], command[3], command[4]);
                        break;
                    case 6:
                        ((battle.Unit) unitLists[command[3]].elementAt(command[1])).draw(g, command[5], command[6]);
                        break;
                    case 7:
                        {
                            // id packs card index × 1000 + frame. The icon is placed
                            // bottom-centred using the size of mapBank set 29.
                            int cardIndex = command[1] / 1000;
                            int frame = command[1] % 1000;
                            int[] part = instance.mapBank.sets[29].getPart(0, 0);
                            cards[cardIndex].drawIcon(g, command[5] - part[4] / 2, command[6] - part[5]);
                            break;
                        }
                    case 8:
                        unitSpriteBank.draw(g, command[5], command[6], command[3], command[4]);
                        break;
                    case 9:
                        instance.village.drawPhaseSprites(g, command[5], command[6], true);
                        break;
                    case 10:
                        instance.structures[command[1]].draw(g, command[5], command[6], command[7], command[4],
                                command[8]);
                        break;
                    case 11:
                        instance.structures[command[1]].drawFaded(g, command[5], command[6], command[7], command[4],
                                command[8], command[9]);
                        break;
                    default:
                        break;
                }
                if (command[9] != 255 && command[9] >= 1000) {
                    g.setBlend(0, 255, 0);
                }
            }
        }
    }

    public final void drawBadgeBar(RenderCanvas g, int frame, int x, int y) {
        drawBadgeBar(g, frame, x, y, 0, 0);
    }

    /**
     * Border and body texture only, with no title bar.
     */
    public final void drawPanel(RenderCanvas g, int x, int y, int width, int height) {
        fillPanel(g, x, y, width, height);
        tilePanel(g, x, y, width, height);
    }

    /** The panel's border and ground: two frame colours and the light fill inside them. */
    private static void fillPanel(RenderCanvas g, int x, int y, int width, int height) {
        g.setColor(166, 137, 50);
        g.fillRect(x - 2, y - 3, width + 3, height + 3);
        g.setColor(119, 88, 63);
        g.fillRect(x - 1, y - 2, width + 1, height + 1);
        g.setColor(239, 239, 211);
        g.fillRect(x - 1 + 1, y - 2 + 1, width - 1, height - 1);
    }

    /** Tiles the panel's body texture (set 35) across width - 2 pixels, height - 2 high. */
    private void tilePanel(RenderCanvas g, int x, int y, int width, int height) {
        RenderImage tile = iconBank.images[iconBank.sets[35].getPart(0, 0)[1]];
        int remaining = width - 2;
        int dx = 0;
        while (remaining > 0) {
            int w = tile.getWidth();
            if (remaining - w <= 0) {
                w = remaining;
            }
            g.drawRegion(tile, x + dx + 1, y, 0, 0, w, height - 2);
            remaining -= w;
            dx += w;
        }
    }

    public final int[] splitRange(int start, int end, int index) {
        // Splits [start, end] into two halves with a 2-pixel gap between them. Start 0 and end 102
        // give half 50: index 0 is [0, 50] and index 1 is [52, 102].
        int half = (end - start - 2) / 2;
        rangeBounds[0] = (half + 2) * index + start;
        rangeBounds[1] = half + ((half + 2) * index + start);
        return rangeBounds;
    }

    /** Queues a sound effect; it is played on the next flush. -1 drops the sounds queued so far. */
    public final void playSound(int id) {
        if (id == -1) {
            java.util.Arrays.fill(pendingFlags, 0);
            return;
        }
        // The value is the request order, with pendingCount counting up from 1, so repeating an id
        // moves it to the newest position. updateSlotSounds resets pendingCount after a flush.
        pendingFlags[id] = pendingCount++ + 1;
    }

    public final void drawFrameBoxSized(RenderCanvas g, int x, int y, int width, int height) {
        drawFrameBox(g, x, y, x + width, y + height);
    }

    public final boolean hasSaveData() {
        boolean loaded = false;
        RecordStorage storage = null;
        try {
            storage = RecordStorage.open(0);
            // An empty store returns false and leaves record untouched. Otherwise record 0 is
            // parsed into a fresh record and true is returned; a read or parse error propagates
            // after storage is closed.
            if (storage.size() == 0) {
                return loaded;
            }
            byte[] data = RecordStorage.read(0, 0);
            initRecord();
            record.parseFrom(data);
        } finally {
            if (storage != null) {
                RecordStorage.close();
            }
        }
        return true;
    }

    public final int[] offsetPos(int x, int y, int distance, int direction) {
        int[] base = TileMap.tileToScreen(x, y);
        int[] step = isoSteps[minInt(distance, isoSteps.length - 1)];
        int dx;
        int dy;
        // The step (a, b) is turned a quarter per direction: 0 keeps (a, b), 1 gives (-b, a), 2
        // gives (-a, -b) and 3 gives (b, -a).
        if (direction == 0) {
            dx = step[0];
            dy = step[1];
        } else if (direction == 1) {
            dx = -step[1];
            dy = step[0];
        } else if (direction == 2) {
            dx = -step[0];
            dy = -step[1];
        } else {
            dx = step[1];
            dy = -step[0];
        }
        int baseX = base[0];
        int baseY = base[1];
        // The turned step is then projected: x moves 8 per dx and -8 per dy, and y moves 4 per
        // each plus 8. Step (2, 0) in direction 1 becomes (0, 2), giving x - 16 and y + 16.
        offsetPoint[0] = baseX + dx * 8 - dy * 8;
        offsetPoint[1] = dx * 4 + baseY + dy * 4 + 8;
        return offsetPoint;
    }

    public final void saveGame() {
        RecordStorage storage = null;
        try {
            byte[] pending = BackupManager.syncTime().toBytes();
            // Blob 12 is replaced only when BackupManager returns data, so an empty result keeps
            // the older bytes.
            if (pending != null && pending.length > 0) {
                record.blobs[12] = pending;
            }
            storage = RecordStorage.open(0);
            storage.write(0, record.toBytes());
        } finally {
            if (storage != null) {
                RecordStorage.close();
            }
        }
    }

    public final void playSoundNow(int id) {
        // Plays at once, bypassing the queue, and stamps the time so that a queued copy within 150
        // ms is dropped.
        Main.playSound(soundBank.sounds[id]);
        pendingTimes[id] = System.currentTimeMillis();
    }

    public final void addHitEffect(int kind, int x, int y) {
        // Row [2, 1, kind, x, y, age]; it is removed once age passes 20, after 21 updates.
        drawQueue.addElement(new int[]{2, 1, kind, x, y, 0});
    }

    public final void drawFrameBox(RenderCanvas g, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        // A box of 6 pixels or less on either side draws nothing. The corners are set 34 frames 0
        // to 3: top-left, top-right, bottom-right, bottom-left.
        if (width - 6 > 0 && height - 6 > 0) {
            g.setColor(244, 245, 241);
            g.fillRect(left, top, width, height);
            g.setColor(185, 168, 159);
            g.drawRect(left, top, width, height);
            g.setColor(235, 227, 229);
            width -= 2;
            height -= 2;
            g.drawRect(left + 1, top + 1, width, height);
            iconBank.sets[34].draw(g, left, top, iconBank.images, 0);
            iconBank.sets[34].draw(g, right, top, iconBank.images, 1);
            iconBank.sets[34].draw(g, right, bottom, iconBank.images, 2);
            iconBank.sets[34].draw(g, left, bottom, iconBank.images, 3);
        }
    }

    public final Calendar calendarAt(long millis) {
        // A new calendar is made on each call, in the record's time zone; dateBuffer is reused
        // only to pass the time in.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(currentTimeZone());
        dateBuffer.setTime(millis);
        calendar.setTime(dateBuffer);
        return calendar;
    }

    /** Plays up to the two most recent queued sounds not played within the last 150 ms. */
    public final void updateSlotSounds() {
        if (sortedSlots == null) {
            sortedSlots = new int[pendingFlags.length];
        }
        int[] slots = sortedSlots;
        long currentTime = System.currentTimeMillis();
        int count = 0;
        for (int i = 0; i < pendingFlags.length; i++) {
            if (pendingFlags[i] != 0) {
                // A request made within 150 ms of the same sound's last play is dropped.
                if (currentTime - pendingTimes[i] <= 150L) {
                    pendingFlags[i] = 0;
                } else {
                    slots[count] = i;
                    count++;
                }
            }
        }
        if (count != 0) {
            SoundPlayer player = SoundPlayer.getInstance();
            // Bubble sort by request order, oldest first.
            for (int i = 0; i < count - 1; i++) {
                for (int j = count - 1; j > i; j--) {
                    if (pendingFlags[slots[j - 1]] > pendingFlags[slots[j]]) {
                        int tmp = slots[j - 1];
                        slots[j - 1] = slots[j];
                        slots[j] = tmp;
                    }
                }
            }
            // Only the last two play: with requests A, B and C in that order, B and C play and A
            // is dropped.
            for (int i = maxInt(count - 2, 0); i < count; i++) {
                pendingTimes[slots[i]] = currentTime;
                soundBank.sounds[slots[i]].play();
            }
            // Every request is cleared after a flush, whether it played or not.
            pendingCount = 0;
            for (int i = 0; i < pendingFlags.length; i++) {
                pendingFlags[i] = 0;
            }
        }
    }

    public final void addMoneyPopup(int amount, int x, int y) {
        // Same as a price popup but type 3, without the tile.
        drawQueue.addElement(new int[]{3, 48, 0, x, y, 2, amount});
    }

    public final void drawFrame(RenderCanvas g, int x, int y, int set, int frame) {
        drawSpriteDef(g, x, y, set, frame, true);
    }

    public final long playTimeSeconds() {
        // Returns record.longs[2], the value setRecordMoney writes.
        return record.longs[2];
    }

    public final void drawIconBar(RenderCanvas g, int set, int x, int y, int percent) {
        drawBar(g, iconBank, set, x, y, percent);
    }

    public final int[] computeScreenPos(int x, int y) {
        // Isometric grid of 60 × 30 cells: (2, 1) gives (60 - 30 + 30, 15 + 30 + 15) = (60, 60).
        screenPos[0] = x * 30 - y * 30 + 30;
        screenPos[1] = y * 15 + x * 15 + 15;
        return screenPos;
    }

    public final void addFlash(int x, int y) {
        // Row [0, x, y, 0, frame]; updatePopups advances the frame until animation set 0 runs out.
        int[] entry = {0, x, y, 0, 0};
        drawQueue.addElement(entry);
    }

    public final void queueFlashes(int offsetX, int offsetY) {
        for (int i = drawQueue.size() - 1; i >= 0; i--) {
            int[] entry = (int[]) drawQueue.elementAt(i);
            if (entry[0] == 0) {
                // Each flash becomes a type 5 command for set 0 at frame entry[4], with depth y +
                // 29.
                enqueueDraw(5, -1, entry[2] + offsetY + 29, 0, entry[4], entry[1] + offsetX, entry[2] + offsetY);
            }
        }
    }

    public final int cellCount(int set) {
        return animationBank.sets[set].frameCount();
    }

    /** True if the frame's second part is the -99 end marker. */
    public final boolean isFlaggedFrame(int set, int frame) {
        boolean found = false;
        if (frame >= 0 && frame < animationBank.sets[set].frameCount()) {
            int[][] parts = animationBank.sets[set].getParts(frame);
            for (int i = 0; i < parts.length; i++) {
                int[] part = parts[i];
                if (i == 1 && part[1] == -99) {
                    return true;
                }
            }
        }
        return found;
    }

    public final void resetLayers() {
        // Must run before a frame's commands are queued, because addDrawCommand appends after
        // whatever count is left.
        for (int i = 0; i < 4; i++) {
            drawCounts[i] = 0;
        }
    }

    /** Runs pending map events into dialogs and opens the next queued dialog. */
    public final boolean processMessages(int mode) {
        int step = 0;
        try {
            Vector events = village.commandQueue;
            // Scripts are checked only when no command is waiting, in order, stopping at the first
            // script that queues one.
            if (events.size() <= 0) {
                for (int i = 0; i < scripts.length; i++) {
                    if (scripts[i] != null) {
                        scripts[i].checkConditions(mode == 2);
                        if (events.size() > 0) {
                            break;
                        }
                    }
                }
            }
            step = 1;
            if (events.size() > 0) {
                // Each event is stepped until it yields no more dialogs, and all the dialogs are
                // queued in order.
                for (int i = events.size() - 1; i >= 0; i--) {
                    DamageInfo event = (DamageInfo) events.elementAt(i);
                    while (true) {
                        Dialog dialog = EventScript.step(event, mode == 2);
                        if (dialog == null) {
                            break;
                        }
                        pendingDialogs.addElement(dialog);
                    }
                    // Only kind 1 events are removed; the others stay and are stepped again on the
                    // next call. Amount 183 also unlocks village flag 7.
                    if (event.kind == 1) {
                        if (event.amount == 183) {
                            instance.village.unlockFlag(7);
                        }
                        events.removeElementAt(i);
                    }
                }
            }
            step = 2;
            boolean shown;
            if (instance.pendingDialogs.size() > 0) {
                // Dialogs open one at a time: the next one opens only when none is shown or the
                // shown one has left the task list or the loop.
                if (shownDialog == null || !isTaskActive(shownDialog)) {
                    shownDialog = (Dialog) pendingDialogs.elementAt(0);
                    pendingDialogs.removeElementAt(0);
                    FrameTimer.acquireLock().addTask(shownDialog);
                }
                // Returns true when dialogs were waiting at this point. On error the step reached
                // is printed before the error is rethrown.
                shown = true;
            } else {
                shown = pendingDialogs.size() > 0;
            }
            return shown;
        } catch (Exception e) {
            System.out.println("err=" + step);
            e.printStackTrace();
            throw e;
        }
    }

    public final int activeLevel(int tileX, int tileY) {
        // Highest count among pool 1 units heading to this tile, or -1 if there are none.
        short best = -1;
        for (int i = 0; i < unitLists[1].size(); i++) {
            battle.Unit unit = (battle.Unit) unitLists[1].elementAt(i);
            if (tileX == unit.destX && tileY == unit.destY && best < unit.count) {
                best = unit.count;
            }
        }
        return best;
    }

    public final void sortDrawQueue() {
        // Sorts layer 0 by depth, ascending. Call it after queueing and before drawQueuedOps, so
        // that lower depths are drawn first.
        if (drawCounts[0] > 0) {
            sortByPriority(drawCommands[0], 0, drawCounts[0] - 1);
        }
    }

    public final boolean triggerEvent(int index) {
        return triggerEvent(index, "");
    }

    public final int addMedals(int amount) {
        int day;
        if (village == null) {
            day = 0;
        } else {
            // Adds amount to resource 2 via addResource(1, 2, …). If another task is on top, the
            // scene form is refreshed and marked dirty. Before a village exists it does nothing
            // and returns 0.
            instance.village.addResource(1, 2, amount);
            FrameTimer manager = FrameTimer.acquireLock();
            if (manager.getTopTask() != sceneSprite) {
                sceneSprite.refresh();
                manager.markDirty();
            }
            day = instance.village.getResourceCount(2);
        }
        return day;
    }

    public final int countUnitsAt(int tileX, int tileY) {
        int count = 0;
        // Counts the pool 1 units whose destination is this tile.
        for (int i = 0; i < unitLists[1].size(); i++) {
            battle.Unit unit = (battle.Unit) unitLists[1].elementAt(i);
            if (tileX == unit.destX && tileY == unit.destY) {
                count++;
            }
        }
        return count;
    }

    /** Advances every queued popup/effect one frame, removing finished ones. */
    public final void updatePopups() {
        for (int i = drawQueue.size() - 1; i >= 0; i--) {
            int[] entry = (int[]) drawQueue.elementAt(i);
            if (entry[0] == 0) {
                // Flashes end after the frame count of animation set 0.
                int frames = animationBank.sets[0].frameCount();
                entry[4]++;
                if (frames <= entry[4]) {
                    drawQueue.removeElementAt(i);
                }
            } else if (entry[0] == 1) {
                // A status popup waits entry[5] + 1 frames, then rises 20 pixels over 20 frames;
                // its background switches to frame 1 after 10 of them. It then holds for 10
                // frames, shows its value for 16 frames and is removed.
                if (entry[6] == 0) {
                    entry[5]--;
                    if (entry[5] < 0) {
                        entry[7] = 0;
                        entry[6] = 1;
                    }
                } else if (entry[6] == 1) {
                    entry[7]++;
                    if (10 < entry[7]) {
                        entry[10] = 1;
                    }
                    if (entry[7] <= 20) {
                        entry[4] = Interpolator.interpolateInt(entry[9], entry[9] - 20, 20, entry[7], 80);
                    } else {
                        entry[4] = entry[9] - 20;
                        entry[6] = 2;
                        entry[7] = 0;
                    }
                } else if (entry[6] == 2) {
                    entry[7]++;
                    if (10 <= entry[7]) {
                        entry[7] = 0;
                        entry[6] = 3;
                    }
                } else if (entry[6] == 3) {
                    entry[7]++;
                    if (16 <= entry[7]) {
                        drawQueue.removeElementAt(i);
                    }
                }
            } else if (entry[0] == 2) {
                entry[5]++;
                if (20 < entry[5]) {
                    drawQueue.removeElementAt(i);
                }
            } else if (entry[0] == 3) {
                entry[2]++;
                // Money and price popups end once their age passes the last yOffsets index.
                if (yOffsets.length - 1 < entry[2]) {
                    drawQueue.removeElementAt(i);
                }
            } else if (entry[0] == 4) {
                entry[2]++;
                if (yOffsets.length - 1 < entry[2]) {
                    drawQueue.removeElementAt(i);
                }
            }
        }
    }

    public final void clearStatusPopups() {
        for (int i = drawQueue.size() - 1; i >= 0; i--) {
            if (((int[]) drawQueue.elementAt(i))[0] == 1) {
                drawQueue.removeElementAt(i);
            }
        }
    }

    public final boolean hasPendingFlash() {
        for (int i = drawQueue.size() - 1; i >= 0; i--) {
            if (((int[]) drawQueue.elementAt(i))[0] == 0) {
                return true;
            }
        }
        return false;
    }

    public final void clearNotices() {
        notices.removeAllElements();
    }

    /** Slides the current notice in, scrolls its text, then slides it out. */
    public final void updateNotices() {
        if (notices.size() > 0) {
            Object[] entry = (Object[]) notices.elementAt(0);
            TextTicker ticker = (TextTicker) entry[0];
            int[] state = (int[]) entry[1];
            if (state[3] == 0) {
                // Phase 0 plays sound 8 on its first frame and slides x toward 214 over 12 frames.
                if (state[2] == 0) {
                    playSound(8);
                }
                state[2]++;
                if (state[2] <= 12) {
                    state[1] = Interpolator.interpolateInt(state[1], 214, 12, state[2], 80);
                } else {
                    state[1] = 214;
                    state[2] = 0;
                    state[3]++;
                }
            } else if (state[3] == 1) {
                // Phase 1 scrolls the text, and 30 frames after the text finishes it moves to
                // phase 2.
                ticker.update();
                if (ticker.isDone()) {
                    state[2]++;
                    if (30 < state[2]) {
                        state[2] = 0;
                        state[3]++;
                    }
                }
            } else if (state[3] == 2) {
                state[2]++;
                // Phase 2 slides x to 245 over 20 frames; then the notice is removed and the next
                // one starts.
                if (state[2] <= 20) {
                    state[1] = Interpolator.interpolateInt(state[1], 245, 20, state[2], 80);
                } else {
                    notices.removeElementAt(0);
                }
            }
        }
    }

    /** Counts play minutes; every 7 minutes adds a point (capped at 10) and saves. */
    public final boolean tickClock() {
        if (lastTickMs == 0L) {
            tickSeconds = 0L;
            lastTickMs = System.currentTimeMillis();
        }
        // A second is counted once 1000 ms or more has passed. lastTickMs is reset to now, so any
        // time beyond a whole second is lost. The method returns true only on the call that counts
        // a minute.
        if (1000L <= System.currentTimeMillis() - lastTickMs) {
            lastTickMs = System.currentTimeMillis();
            tickSeconds += 1L;
            if (60L <= tickSeconds) {
                boolean ticked = true;
                tickSeconds = 0L;
                // ints[14] counts minutes and ints[13] the points, capped at 10: after 14 minutes
                // the points have risen by 2. Save errors are ignored.
                record.ints[14]++;
                if (7 <= record.ints[14]) {
                    record.ints[14] = 0;
                    record.ints[13]++;
                    if (10 < record.ints[13]) {
                        record.ints[13] = 10;
                    }
                }
                try {
                    saveGame();
                    return ticked;
                } catch (Exception e) {
                    return ticked;
                }
            }
        }
        return false;
    }

    /** Stores collection progress into the persistent record and saves it. */
    public final void saveWorkingRecord() throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataStreams.writeInt(stream, units.length);
        for (int i = 0; i < units.length; i++) {
            // One byte per unit: 2 when battleF is 0, else 1 when battleE is 0, else 0;
            // startNewGame reads these back.
            int state = units[i].battleE == 0 ? 1 : 0;
            if (units[i].battleF == 0) {
                state = 2;
            }
            stream.write(state);
        }
        record.blobs[9] = stream.toByteArray();
        ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
        DataStreams.writeInt(stream1, equipment.length);
        for (int i = 0; i < equipment.length; i++) {
            stream1.write((byte) equipment[i].getLevelIndex());
        }
        record.blobs[1] = stream1.toByteArray();
        ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
        DataStreams.writeInt(stream2, conditions.length);
        for (int i = 0; i < conditions.length; i++) {
            stream2.write(conditions[i].extra);
        }
        record.blobs[2] = stream2.toByteArray();
        ByteArrayOutputStream stream3 = new ByteArrayOutputStream();
        DataStreams.writeInt(stream3, skills.length);
        for (int i = 0; i < skills.length; i++) {
            // Skills store getCounter, which startNewGame restores with setLevel.
            stream3.write((byte) skills[i].getCounter());
        }
        record.blobs[3] = stream3.toByteArray();
        ByteArrayOutputStream stream4 = new ByteArrayOutputStream();
        DataStreams.writeInt(stream4, unit2s.length);
        for (int i = 0; i < unit2s.length; i++) {
            stream4.write(unit2s[i].level);
        }
        record.blobs[4] = stream4.toByteArray();
        ByteArrayOutputStream stream5 = new ByteArrayOutputStream();
        DataStreams.writeInt(stream5, triggers2.length);
        for (int i = 0; i < triggers2.length; i++) {
            stream5.write(triggers2[i].enabled);
        }
        record.blobs[8] = stream5.toByteArray();
        ByteArrayOutputStream stream6 = new ByteArrayOutputStream();
        Vector history = village.getPlacements();
        DataStreams.writeInt(stream6, history.size());
        for (int i = 0; i < history.size(); i++) {
            GameUtils.writeShortArray(stream6, (short[]) history.elementAt(i));
        }
        record.blobs[5] = stream6.toByteArray();
        ByteArrayOutputStream stream7 = new ByteArrayOutputStream();
        Vector members = village.buildings;
        Vector kept = new Vector<>();
        // Only buildings with an action below 3 are kept; startNewGame checks only whether this
        // blob is empty.
        for (int i = 0; i < members.size(); i++) {
            Unit unit = (Unit) members.elementAt(i);
            if (unit.getAction() < 3) {
                kept.addElement(unit);
            }
        }
        DataStreams.writeInt(stream7, kept.size());
        for (int i = 0; i < kept.size(); i++) {
            DataStreams.writeInt(stream7, ((Unit) kept.elementAt(i)).index);
        }
        record.blobs[6] = stream7.toByteArray();
        ByteArrayOutputStream stream8 = new ByteArrayOutputStream();
        // 0 is written when the flag is unlocked, matching startNewGame's check.
        stream8.write(village.isUnlocked(10) ? 0 : 1);
        stream8.write(village.isUnlocked(12) ? 0 : 1);
        record.blobs[7] = stream8.toByteArray();
        ByteArrayOutputStream stream9 = new ByteArrayOutputStream();
        DataStreams.writeInt(stream9, unit2s.length);
        for (int i = 0; i < unit2s.length; i++) {
            stream9.write(unit2s[i].status);
        }
        record.blobs[10] = stream9.toByteArray();
        ByteArrayOutputStream stream10 = new ByteArrayOutputStream();
        Vector<String> names = instance.village.names;
        DataStreams.writeInt(stream10, names.size());
        for (int i = 0; i < names.size(); i++) {
            DataStreams.writeString(stream10, names.elementAt(i));
        }
        record.blobs[11] = stream10.toByteArray();
        ByteArrayOutputStream stream11 = new ByteArrayOutputStream();
        PurchaseManager.awaitResult().save(stream11);
        record.blobs[13] = stream11.toByteArray();
        stream11.close();
        ByteArrayOutputStream stream12 = new ByteArrayOutputStream();
        DataStreams.writeInt(stream12, instance.missions.length);
        for (int i = 0; i < instance.missions.length; i++) {
            DataStreams.writeLong(stream12, instance.missions[i].stats.getValue());
        }
        record.blobs[14] = stream12.toByteArray();
        // The gathered blobs are written to storage along with the rest of the global record.
        saveGame();
    }

    /** Today's day of the month; a day begins at 04:00, the reset secondsUntilNextReset counts to. */
    public final int dayOfMonth() {
        return calendarAt(ClockTime.now() - 4 * 3600 * 1000L).get(5);
    }

    /** Returns the time zone stored in the record, storing the device's on first use. */
    public final TimeZone currentTimeZone() {
        TimeZone zone;
        if (record.strings[12] != null && record.strings[12].length() > 0) {
            zone = TimeZone.getTimeZone(record.strings[12]);
        } else {
            zone = TimeZone.getDefault();
            // The zone is stored on first use, so later calls keep that zone even if the device's
            // zone changes.
            record.strings[12] = zone.getID();
        }
        return zone;
    }

    /** Per-frame step of the loop: counts play minutes and plays the queued sounds. */
    public final void update() {
        // record is null until hasSaveData or initRecord has run, and the clock is skipped until
        // then.
        if (record != null) {
            tickClock();
        }
        updateSlotSounds();
    }

    /**
     * Sets the in-game clock (year, month, seconds of the day) from the device clock; the date
     * turns at 04:00, as dayOfMonth's does.
     */
    public static void sync() {
        GameState state = instance;
        long now = currentUnixSeconds();
        // Year and month come from four hours earlier, while the seconds come from now. At 2 AM on
        // the first of a month, the month is still the previous one while ints[3] reads 7200.
        Calendar day = state.calendarAt(now * 1000L - 4 * 3600 * 1000L);
        state.staging.ints[1] = day.get(Calendar.YEAR);
        state.staging.ints[2] = day.get(Calendar.MONTH) + 1;
        Calendar calendar = state.calendarAt(now * 1000L);
        state.staging.ints[3] = calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60
                + calendar.get(Calendar.SECOND);
    }

    /** Queues a dialog; processMessages opens it once the dialog before it has closed. */
    public static boolean showDialog(Dialog dialog) {
        instance.pendingDialogs.addElement(dialog);
        return true;
    }

    /** Opens the save-data form with the error, so that its report can be sent to support. */
    public static void reportError(Throwable cause) {
        FrameTimer.acquireLock().addTask(new SaveDataForm(cause));
    }

    /** Distance in cells (along the grid) of the offset (dx, dy). */
    public static int distance(int dx, int dy) {
        return Math.abs(dx) + Math.abs(dy);
    }

    public final void drawIcon(RenderCanvas g, int x, int y, int set, int frame) {
        iconBank.draw(g, x, y, set, frame);
    }

    public final void drawIcon(RenderCanvas g, int set, int x, int y) {
        iconBank.draw(g, x, y, set);
    }
}
