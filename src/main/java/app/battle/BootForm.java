/*
 * Runs the startup screen as two cooperating threads. A worker started from canExecute walks
 * phases 0, 2 and 3: it raises the stored version field, loads every sprite sheet and data table
 * into the shared GameState, then does the server and boot-count work. It ends in phase 5, or in
 * phase 4 with errorMessage and failure set when a step fails; a zero status from checkStatus ends
 * it without a phase change. Each frame the screen loop calls perform to react to phases 4 to 7,
 * and execute to draw the loading scene or the offer menu. Both threads share phase, frame,
 * countdown and the progress counters, and only enterPhase changes phase, resetting frame and the
 * menu cursor each time.
 */
package app.battle;

import app.BackupManager;
import game.GameState;
import app.effects.GameHud;
import app.purchase.store.PurchaseStore;
import battle.BattleCommand;
import battle.BattleUnit;
import battle.Equipment;
import battle.Fighter;
import battle.MapCell;
import battle.PathNode;
import battle.TileMap;
import battle.TileMap2;
import battle.UnitState;
import battle.VillageState;
import battle.DamageInfo;
import game.data.Animation;
import game.data.AnimationSet;
import game.data.Badge;
import game.data.City;
import game.data.Card;
import game.data.CharacterView;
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
import game.storage.GameUtils;
import game.storage.TabSeparatedReader;
import ralrarex.android.asset.ApiGateway;
import ralrarex.android.io.RecordStorage;
import ralrarex.android.asset.HttpRequest;
import ralrarex.android.ui.GameScreen;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.MessageDialog;
import ralrarex.android.ui.RenderCanvas;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.ui.SpriteSheet;
import ralrarex.android.util.ResourceArchive;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.Tokenizer;
import ralrarex.game.server.ServerApi;

import java.io.IOException;
import java.util.Vector;

public final class BootForm extends BaseScreen implements Runnable {
    /**
     * One row per phase, indexed by enterPhase. Every row is {0, 0}, so each phase passes entry 0
     * of GameState.emptyStrings to showMessage twice.
     */
    private static final int[][] pageTargets = new int[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
    /**
     * Static, so it is filled on the first run of any BootForm and kept for later runs.
     */
    private static Vector dataTables;
    /**
     * Each row holds a tag sent to ServerApi.countPlay, a store link opened by GameScreen.openUrl,
     * three lines of menu text drawn by drawMenu, and a sixth field.
     */
    private static final String[][] promoData = new String[][]{{"osumai", "market://details?id=com.example.promo.first&referrer=utm_source%3Dappli%26utm_medium%3Dhouse_ad%26utm_content%3Dmujin_title%26utm_campaign%3Dbanner", "<co=254,248,76>無料☆</co>新作アプリ登場!!", "｢お住まい夢物語｣", "夢のマンション経営ｼﾐｭﾚｰｼｮﾝ", "24"}, {"soccer", "market://details?id=com.example.promo.second&referrer=utm_source%3Dappli%26utm_medium%3Dhouse_ad%26utm_content%3Dmujin_title%26utm_campaign%3Dbanner", "<co=254,248,76>無料☆</co>新作アプリ登場!!", "｢サッカークラブ物語2｣", "夢の最強チームをつくろう!", "25"}};
    /**
     * The offer shown and acted on is always the second row.
     */
    private static final String[] promoEntry = promoData[1];
    /**
     * Each row is {frame, x, y, bob offset}. perform rewrites the offset and drawLoading adds it
     * to y.
     */
    private int[][] iconLayout = new int[][]{{2, -16, 77, 0}, {3, 11, 36, 0}, {3, 62, 60, 0}, {2, 30, 50, 0}, {2, 166, 79, 0}, {2, 216, 70, 0}, {3, 206, 62, 0}, {3, 219, 17, 0}};
    /**
     * Advanced once per drawLoading call and wrapped before it can overflow.
     */
    private int tick;
    /**
     * Current step: 0 start, 2 loading, 3 server check, 4 error, 5 continue, 6 update, 7 offer
     * menu; execute also draws a loading label for 1.
     */
    private int phase;
    /**
     * Frame counter advanced in perform that drives all bobbing and sprite animation.
     */
    private int tickCount;
    private GameState save;
    private GameScreen gameScreen;
    private FrameTimer stepper;
    private SpriteSheet sprites;
    /**
     * Frame of sprite set 0 used for the background tiles, recomputed each perform.
     */
    private int spriteFrame;
    /**
     * Cycles 0 to 15 in perform and sets how many dots follow the loading label.
     */
    private int frame;
    /**
     * Set by run to 5 and counted down in 50 ms steps; while it is above 0 the dots stop and the
     * character takes the countdown poses.
     */
    private int countdown;
    /**
     * Written by the worker during loadData and read by execute to size the progress bar.
     */
    private int progressTotal;
    private int progressDone;
    /**
     * Cursor of the two-option menu in phase 7; it is also exposed through the 1310720 setting
     * group.
     */
    private int menuIndex;
    /**
     * First line parsed as an integer and compared with 118 to decide whether an update is
     * announced; null skips that check.
     */
    private byte[] latestVersionData;
    /**
     * Dialog shown in phase 4; once set, later frames only check its code.
     */
    private Dialog request;
    private String errorMessage;
    private Thread worker;
    private Exception failure;
    /**
     * When set in phase 4, a Dialog with code 76 is shown and the flow then moves to
     * save.nextScene instead of ending.
     */
    private boolean retryRequested = false;

    public BootForm() {
        super(0);
    }

    // Packs clamped red and green components with a fixed blue of 0xef into an RGB value.
    private static int packColor(int red, int green) {
        // Negative inputs clamp to 0 here and values over 255 clamp in the return, so each channel
        // stays within one byte and cannot spill into its neighbor.
        if(red < 0) {
            red = 0;
        }

        if(green < 0) {
            green = 0;
        }

        // For example packColor(136, 169) gives 0x88A9EF and packColor(71, 130) gives 0x4782EF.
        return (green > 255 ? 255 : green) << 8 | (red > 255 ? 255 : red) << 16 | 0xef;
    }

    /**
     * Must run before any work of the new phase, because it resets frame and the cursor that
     * execute and perform read.
     */
    private void enterPhase(int nextPhase) {
        this.menuIndex = 0;
        // The offer menu starts on the second option, so confirming without moving skips the
        // offer.
        if(nextPhase == 7) {
            this.menuIndex = 1;
        }

        int[] targets = pageTargets[nextPhase];
        this.showMessage(GameState.emptyStrings[targets[0]], GameState.emptyStrings[targets[1]]);
        this.phase = nextPhase;
        this.frame = 0;
    }

    /**
     * Draws the whole loading scene at fixed 240x240 coordinates; total of 0 hides the bar and
     * offsetX shifts the label.
     */
    private void drawLoading(RenderCanvas canvas, String label, int done, int total, int offsetX) {
        this.tick = (this.tick + 1) % Integer.MAX_VALUE;

        // Six tiles 40 px apart span the 240 px width; the modulo keeps the frame valid for set 0.
        for(int i = 0; i < 6; ++i) {
            this.sprites.draw(canvas, (float)(i * 40), 0.0F, 0, this.spriteFrame % this.sprites.sets[0].frameCount());
        }

        for(int i = 0; i < this.iconLayout.length; ++i) {
            int[] icon = this.iconLayout[i];
            this.sprites.draw(canvas, (float)icon[1], (float)(icon[2] + icon[3]), 1, icon[0]);
        }

        this.sprites.draw(canvas, 72.0F, 108.0F, 1, 0);
        this.sprites.draw(canvas, 95.0F, 228.0F, 1, 1);
        // The y offset alternates between 0 and 1 every 8 frames.
        this.sprites.draw(canvas, 227.0F, (float)(142 + this.tickCount / 8 % 2), 3);
        // Without a countdown the character bobs every 4 frames; during it the pose follows the
        // countdown.
        if(this.countdown == 0) {
            this.sprites.draw(canvas, 25.0F, (float)(147 + this.tickCount / 4 % 2), 2, 0);
        } else {
            // Countdown 5 gives pose 0, 4 gives 1, and 3, 2 and 1 all clamp to pose 2.
            int pose = 5 - this.countdown;
            if(2 < pose) {
                pose = 2;
            }

            this.sprites.draw(canvas, 25.0F, 147.0F, 2, pose);
        }

        // Guards the division below; phases 3 and 7 pass 0 of 0, so no bar is drawn.
        if(total > 0) {
            // The bar is 64 px at full; 16 of 32 steps gives 32 px.
            int barWidth = done * 64 / total;
            // A dark base 4 px tall, then four lighter 1 px lines stacked over rows 133 to 136,
            // draw a shaded bar.
            canvas.setColor(RenderCanvas.rgb(47, 7, 5));
            canvas.fillRect(90.0F, 134.0F, (float)barWidth, 4.0F);
            canvas.setColor(RenderCanvas.rgb(255, 0, 0));
            canvas.fillRect(90.0F, 133.0F, (float)barWidth, 1.0F);
            canvas.setColor(RenderCanvas.rgb(255, 38, 28));
            canvas.fillRect(90.0F, 134.0F, (float)barWidth, 1.0F);
            canvas.setColor(RenderCanvas.rgb(255, 86, 63));
            canvas.fillRect(90.0F, 135.0F, (float)barWidth, 1.0F);
            canvas.setColor(RenderCanvas.rgb(255, 120, 83));
            canvas.fillRect(90.0F, 136.0F, (float)barWidth, 1.0F);
        }

        // A light copy 1 px lower and the dark text above it form a drop shadow.
        canvas.setColor(RenderCanvas.rgb(182, 151, 104));
        canvas.drawText(label, offsetX + 87, 120.0F);
        canvas.setColor(RenderCanvas.rgb(30, 30, 30));
        canvas.drawText(label, offsetX + 87, 119.0F);
        canvas.clipRect(45.0F, 0.0F, 151.0F, 240.0F);
        canvas.flush();
    }

    /**
     * Runs on the worker thread. Any failure propagates to run, which shows the error phase.
     */
    private void loadData() throws IOException, InterruptedException {
        // The method increments progressDone exactly 32 times, so the bar ends full; a new step
        // needs both an increment and a higher total.
        this.progressTotal = 32;
        this.progressDone = 0;
        Runtime runtime = Runtime.getRuntime();
        // Short pauses around the collection give memory back before the large sheets load.
        Thread.sleep(100L);
        System.gc();
        Thread.sleep(100L);
        runtime.freeMemory();
        // Each sheet left over from an earlier load is released before it is replaced, so a second
        // boot does not keep two copies.
        if(this.save.menuSprites != null) {
            this.save.menuSprites.release();
        }
        this.save.menuSprites = new SpriteSheet();
        this.save.menuSprites.load(RecordStorage.read(1, 1));
        ++this.progressDone;
        if(this.save.iconBank != null) {
            this.save.iconBank.release();
        }
        this.save.iconBank = new SpriteSheet();
        this.save.iconBank.load(RecordStorage.read(1, 2));
        ++this.progressDone;
        if(this.save.spriteDrawer != null) {
            this.save.spriteDrawer.release();
        }
        this.save.spriteDrawer = new SpriteSheet();
        this.save.spriteDrawer.load(RecordStorage.read(1, 8));
        ++this.progressDone;
        if(this.save.panelBank != null) {
            this.save.panelBank.release();
        }
        this.save.panelBank = new SpriteSheet();
        this.save.panelBank.load(RecordStorage.read(1, 9));
        ++this.progressDone;
        if(this.save.frameBank != null) {
            this.save.frameBank.release();
        }
        this.save.frameBank = new SpriteSheet();
        this.save.frameBank.load(RecordStorage.read(1, 11));
        // One view per set of the frame bank, so views lines up index for index with
        // frameBank.sets.
        this.save.views = new CharacterView[this.save.frameBank.sets.length];

        for(int i = 0; i < this.save.views.length; ++i) {
            this.save.views[i] = new CharacterView(this.save.frameBank.sets[i]);
        }

        ++this.progressDone;
        if(this.save.mapBank != null) {
            this.save.mapBank.release();
        }
        this.save.mapBank = new SpriteSheet();
        this.save.mapBank.load(RecordStorage.read(1, 6));
        ++this.progressDone;
        if(this.save.animationBank != null) {
            this.save.animationBank.release();
        }
        this.save.animationBank = new SpriteSheet();
        this.save.animationBank.load(RecordStorage.read(1, 10));
        // A hero of any type on an expedition strip plays the clips of the animation bank.
        this.save.unitSprites = new SpriteSheet[this.save.frameBank.sets.length];
        // Every slot refers to the same animationBank sheet object.
        java.util.Arrays.fill(this.save.unitSprites, this.save.animationBank);
        ++this.progressDone;
        if(this.save.graphicBank != null) {
            this.save.graphicBank.release();
        }
        this.save.graphicBank = new SpriteSheet();
        this.save.graphicBank.load(RecordStorage.read(1, 12));
        ++this.progressDone;
        if(this.save.unitSpriteBank != null) {
            this.save.unitSpriteBank.release();
        }
        this.save.unitSpriteBank = new SpriteSheet();
        this.save.unitSpriteBank.load(RecordStorage.read(1, 18));
        ++this.progressDone;
        if(this.save.overlayBank != null) {
            this.save.overlayBank.release();
        }
        this.save.overlayBank = new SpriteSheet();
        this.save.overlayBank.load(RecordStorage.read(1, 22));
        ++this.progressDone;
        if(this.save.stageIconBank != null) {
            this.save.stageIconBank.release();
        }
        this.save.stageIconBank = new SpriteSheet();
        this.save.stageIconBank.load(RecordStorage.read(1, 23));
        // These two sheets add no progress step, which keeps the count at 32.
        if(this.save.extraBank != null) {
            this.save.extraBank.release();
        }
        this.save.extraBank = new SpriteSheet();
        this.save.extraBank.load(RecordStorage.read(1, 26));
        if(this.save.soundBank != null) {
            this.save.soundBank.release();
        }
        // The sound sheet loads by resource name, not by record number like the sheets above.
        this.save.soundBank = null;
        this.save.soundBank = new SpriteSheet();
        this.save.soundBank.load(GameState.resourceNames[1][5]);

        // Sound effects get state 1 and music state 0; all music but 2, 5 and 25 is marked done.
        for(int i = 0; i < this.save.soundBank.sounds.length; ++i) {
            int tileIndex = GameState.indexOfInt(GameState.musicIds, i);
            if(tileIndex == -1) {
                this.save.soundBank.sounds[i].slot = 1;
            } else {
                this.save.soundBank.sounds[i].slot = 0;
                if(GameState.musicIds[tileIndex] != 2 && GameState.musicIds[tileIndex] != 5 && GameState.musicIds[tileIndex] != 25) {
                    this.save.soundBank.sounds[i].markDone();
                }
            }
        }

        ++this.progressDone;
        GameState.forceGarbageCollect();
        // list.inf names the entries of the archive; each entry is read as text and parsed into
        // one Animation, in list order.
        ResourceArchive animationArchive = new ResourceArchive(RecordStorage.read(1, 21));
        String[] animationNames = StringUtil.readLines(animationArchive.openStream("list.inf"), true);
        this.save.animations = new Animation[animationNames.length];

        for(int i = 0; i < animationNames.length; ++i) {
            this.save.animations[i] = Animation.load(new String(animationArchive.readBytes(animationNames[i])));
        }

        animationArchive.release();
        GameState.forceGarbageCollect();
        // Storage 1 is closed right after reading record 0, so the parsing below works only on the
        // byte array.
        byte[] scriptData = RecordStorage.open(1).readRecord(0);
        RecordStorage.close();
        ++this.progressDone;
        ResourceArchive scripts = null;

        try {
            scripts = new ResourceArchive(scriptData);
            // scr.inf lists the table files in a fixed order; the index into files alone decides
            // which type each table parses into, so its order must match the code below.
            String[] files = StringUtil.readLines(scripts, "scr.inf", true);
            String[] cardRows = StringUtil.readLines(scripts, files[0], true);
            this.save.cards = new Card[cardRows.length];

            for(int i = 0; i < this.save.cards.length; ++i) {
                this.save.cards[i] = Card.parse(cardRows[i]);
                // The last card matching kind 20 wins, and its row position is taken before
                // indexById is applied.
                if(this.save.cards[i].matchesKind(20)) {
                    Card.selectedIndex = i;
                }
            }

            this.save.cards = (Card[])GameState.indexById(this.save.cards, 0);
            ++this.progressDone;
            String[] structureRows = StringUtil.readLines(scripts, files[1], true);
            this.save.structures = new Structure[structureRows.length];

            for(int i = 0; i < this.save.structures.length; ++i) {
                this.save.structures[i] = Structure.parse(structureRows[i]);
            }

            this.save.structures = (Structure[])GameState.indexById(this.save.structures, 2);
            ++this.progressDone;
            String[] effectRows = StringUtil.readLines(scripts, files[2], true);
            this.save.effects = new Effect[effectRows.length];

            for(int i = 0; i < this.save.effects.length; ++i) {
                this.save.effects[i] = Effect.parse(effectRows[i]);
            }

            this.save.effects = (Effect[])GameState.indexById(this.save.effects, 3);
            ++this.progressDone;
            String[] equipmentRows = StringUtil.readLines(scripts, files[3], true);
            this.save.equipment = new Facility[equipmentRows.length];

            for(int i = 0; i < this.save.equipment.length; ++i) {
                this.save.equipment[i] = new Facility();
                this.save.equipment[i].load(equipmentRows[i]);
            }

            this.save.equipment = (Facility[])GameState.indexById(this.save.equipment, 4);
            ++this.progressDone;
            String[] unitRows = StringUtil.readLines(scripts, files[4], true);
            this.save.units = new Unit[unitRows.length];

            for(int i = 0; i < this.save.units.length; ++i) {
                this.save.units[i] = Unit.parse(unitRows[i]);
            }

            this.save.units = (Unit[])GameState.indexById(this.save.units, 5);
            ++this.progressDone;
            String[] terrainRows = StringUtil.readLines(scripts, files[5], true);
            this.save.terrains = new Terrain[terrainRows.length];

            for(int i = 0; i < this.save.terrains.length; ++i) {
                this.save.terrains[i] = Terrain.load(terrainRows[i]);
            }

            ++this.progressDone;
            String[] triggerRows = StringUtil.readLines(scripts, files[6], true);
            this.save.triggers = new Trigger[triggerRows.length];

            for(int i = 0; i < this.save.triggers.length; ++i) {
                this.save.triggers[i] = Trigger.load(triggerRows[i]);
            }

            ++this.progressDone;
            String[] encounterRows = StringUtil.readLines(scripts, files[7], true);
            this.save.encounters = new Encounter[encounterRows.length];

            for(int i = 0; i < this.save.encounters.length; ++i) {
                this.save.encounters[i] = Encounter.parse(encounterRows[i]);
            }

            this.save.encounters = (Encounter[])GameState.indexById(this.save.encounters, 8);
            ++this.progressDone;
            String[] spanRows = StringUtil.readLines(scripts, files[8], true);
            this.save.spans = new Span[spanRows.length];

            for(int i = 0; i < this.save.spans.length; ++i) {
                // Span rows hold three integers: the index followed by the two ends of the range.
                Span[] spans = this.save.spans;
                String row = spanRows[i];
                Tokenizer tokenizer = new Tokenizer(row);
                Span span = new Span();
                span.index = tokenizer.nextInt();
                span.range = new int[2];
                span.range[0] = tokenizer.nextInt();
                span.range[1] = tokenizer.nextInt();
                spans[i] = span;
            }

            ++this.progressDone;
            String[] townRows = StringUtil.readLines(scripts, files[9], true);
            this.save.towns = new Resource[townRows.length];

            for(int i = 0; i < this.save.towns.length; ++i) {
                this.save.towns[i] = Resource.parse(townRows[i]);
            }

            ++this.progressDone;
            String[] itemRows = StringUtil.readLines(scripts, files[10], true);
            this.save.items = new Item[itemRows.length];

            for(int i = 0; i < this.save.items.length; ++i) {
                this.save.items[i] = Item.parse(itemRows[i]);
            }

            ++this.progressDone;
            String[] item2Rows = StringUtil.readLines(scripts, files[11], true);
            this.save.items2 = new TextEntry[item2Rows.length];

            for(int i = 0; i < this.save.items2.length; ++i) {
                this.save.items2[i] = TextEntry.load(item2Rows[i]);
            }

            ++this.progressDone;
            String[] scriptRows = StringUtil.readLines(scripts, files[12], true);
            this.save.scripts = new EventScript[scriptRows.length];

            for(int i = 0; i < this.save.scripts.length; ++i) {
                this.save.scripts[i] = EventScript.load(scriptRows[i]);
            }

            this.save.scripts = (EventScript[])GameState.indexById(this.save.scripts, 6);
            ++this.progressDone;
            // Help texts go to a static field of GameState, with tabs turned into line breaks.
            GameState.helpTexts = StringUtil.readLines(scripts, files[13], true);

            for(int i = 0; i < GameState.helpTexts.length; ++i) {
                GameState.helpTexts[i] = GameState.helpTexts[i].replace('\t', '\n');
            }

            String[] labelRows = StringUtil.readLines(scripts, files[14], true);
            this.save.labels = new Label[labelRows.length];

            for(int i = 0; i < this.save.labels.length; ++i) {
                // Label rows hold an index, a title and a text whose tabs become line breaks.
                Label[] labels = this.save.labels;
                String row = labelRows[i];
                Tokenizer tokenizer = new Tokenizer(row);
                Label label = new Label();
                label.index = tokenizer.nextInt();
                label.title = tokenizer.next();
                label.text = tokenizer.next().replace('\t', '\n');
                labels[i] = label;
            }

            String[] skillScriptRows = StringUtil.readLines(scripts, files[15], true);
            this.save.skillScripts = new SkillScript[skillScriptRows.length];

            for(int i = 0; i < this.save.skillScripts.length; ++i) {
                this.save.skillScripts[i] = SkillScript.load(skillScriptRows[i]);
            }

            this.save.skillScripts = (SkillScript[])GameState.indexById(this.save.skillScripts, 7);
            String[] skillDataRows = StringUtil.readLines(scripts, files[16], true);
            this.save.skillData = new SkillData[skillDataRows.length];

            for(int i = 0; i < this.save.skillData.length; ++i) {
                this.save.skillData[i] = SkillData.load(skillDataRows[i]);
            }

            ++this.progressDone;
            String[] stageRows = StringUtil.readLines(scripts, files[17], true);
            this.save.stages = new Stage[stageRows.length];

            for(int i = 0; i < this.save.stages.length; ++i) {
                this.save.stages[i] = new Stage();
                this.save.stages[i].parse(stageRows[i]);
            }

            ++this.progressDone;
            String[] skillRows = StringUtil.readLines(scripts, files[18], true);
            this.save.skills = new Skill[skillRows.length];

            for(int i = 0; i < this.save.skills.length; ++i) {
                this.save.skills[i] = Skill.parse(skillRows[i]);
            }

            ++this.progressDone;
            String[] cityRows = StringUtil.readLines(scripts, files[19], true);
            this.save.cities = new City[cityRows.length];

            for(int i = 0; i < this.save.cities.length; ++i) {
                this.save.cities[i] = City.parse(cityRows[i]);
            }

            this.save.cities = (City[])GameState.indexById(this.save.cities, 9);
            ++this.progressDone;
            String[] badgeRows = StringUtil.readLines(scripts, files[20], true);
            this.save.badges = new Badge[badgeRows.length];

            for(int i = 0; i < this.save.badges.length; ++i) {
                this.save.badges[i] = Badge.parse(badgeRows[i]);
            }

            ++this.progressDone;
            String[] unit2Rows = StringUtil.readLines(scripts, files[21], true);
            this.save.unit2s = new Unit2[unit2Rows.length];

            for(int i = 0; i < this.save.unit2s.length; ++i) {
                this.save.unit2s[i] = Unit2.parse(unit2Rows[i]);
            }

            ++this.progressDone;
            String[] animationSetRows = StringUtil.readLines(scripts, files[22], true);
            this.save.animationSets = new AnimationSet[animationSetRows.length];

            for(int i = 0; i < this.save.animationSets.length; ++i) {
                this.save.animationSets[i] = AnimationSet.load(animationSetRows[i]);
            }

            ++this.progressDone;
            String[] categoryRows = StringUtil.readLines(scripts, files[23], true);

            // Semicolons are turned into commas before the split, so both act as separators; only
            // the first row is used. For example "a;b\tc" becomes "a" and "b\nc".
            for(int i = 0; i < categoryRows.length; ++i) {
                categoryRows[i] = categoryRows[i].replace('\t', '\n');
                categoryRows[i] = categoryRows[i].replace(';', ',');
            }

            this.save.categories = StringUtil.split(categoryRows[0], ",", false, true);
            this.save.strings = StringUtil.readLines(scripts, files[24], true);
            String[] trigger2Rows = StringUtil.readLines(scripts, files[25], true);
            this.save.triggers2 = new Trigger2[trigger2Rows.length];

            for(int i = 0; i < this.save.triggers2.length; ++i) {
                this.save.triggers2[i] = Trigger2.parse(trigger2Rows[i]);
            }

            String[] tileRows = StringUtil.readLines(scripts, files[26], true);
            this.save.tiles = new Tile[tileRows.length];

            for(int i = 0; i < this.save.tiles.length; ++i) {
                this.save.tiles[i] = Tile.load(tileRows[i]);
            }

            String[] conditionRows = StringUtil.readLines(scripts, files[27], true);
            this.save.conditions = new Condition[conditionRows.length];

            for(int i = 0; i < this.save.conditions.length; ++i) {
                this.save.conditions[i] = Condition.parse(conditionRows[i]);
            }

            String[] dialogueRows = StringUtil.readLines(scripts, files[28], true);
            this.save.dialogues = new Dialogue[dialogueRows.length];

            for(int i = 0; i < this.save.dialogues.length; ++i) {
                this.save.dialogues[i] = Dialogue.parse(dialogueRows[i]);
            }

            String[] lineRows = StringUtil.readLines(scripts, files[29], true);

            // The same conversion as for categories; only the first row feeds save.lines.
            for(int i = 0; i < lineRows.length; ++i) {
                lineRows[i] = lineRows[i].replace('\t', '\n');
                lineRows[i] = lineRows[i].replace(';', ',');
            }

            this.save.lines = StringUtil.split(lineRows[0], ",", false, true);
            // Missions are read from a fixed file name rather than from the scr.inf list.
            String[] missionRows = StringUtil.readLines(scripts, "install.txt", true);
            this.save.missions = new Mission[missionRows.length];

            for(int i = 0; i < this.save.missions.length; ++i) {
                this.save.missions[i] = new Mission();
                this.save.missions[i].loadFrom(new TabSeparatedReader(missionRows[i]));
            }
        } finally {
            // The archive is released even when a parse throws, and the exception still reaches
            // run.
            if(scripts != null) {
                scripts.release();
            }

        }

        Thread.sleep(100L);
        System.gc();
        Thread.sleep(100L);

        // Link encounters to their city and cities to their town.
        for(int i = 0; i < this.save.cities.length; ++i) {
            City city = this.save.cities[i];
            if(city != null) {
                // Each city lists encounter indexes; the encounter stores the city's position, so
                // an encounter named by two cities keeps the later one.
                for(int j = 0; j < city.itemIds.length; ++j) {
                    this.save.encounters[city.itemIds[j]].targetIndex = i;
                }
            }
        }

        // Each town lists city indexes, and each such city records the town's position as its icon
        // index.
        for(int i = 0; i < this.save.towns.length; ++i) {
            int[] townCities = this.save.towns[i].items;

            for(int j = 0; j < townCities.length; ++j) {
                this.save.cities[townCities[j]].iconIndex = i;
            }
        }

    }

    /**
     * Draws the offer panel centered on the screen over a translucent white wash; the caller draws
     * the loading scene first.
     */
    private void drawMenu(RenderCanvas canvas) {
        canvas.setBlend(1, 128, 127);
        canvas.translate(0, 0);
        canvas.setColor(255, 255, 255);
        canvas.fillRect(0.0F, 0.0F, (float)this.keyHandler.getScaledWidth(), (float)this.keyHandler.getScaledHeight());
        canvas.resetTransform();
        // The panel is about 192 by 104 px, so shifting by half of that from the screen center
        // centers it.
        canvas.translate(this.keyHandler.getScaledWidth() / 2 - 96, this.keyHandler.getScaledHeight() / 2 - 53);

        try {
            canvas.setColor(76, 91, 162);
            canvas.drawRect(0.0F, 0.0F, 191.0F, 61.0F);
            // The two gradient ends come from packColor, so both carry blue 0xef and the blue
            // channel stays constant.
            int topColor = packColor(136, 169);
            int bottomColor = packColor(71, 130);
            int topRed = (topColor & 16711680) >> 16;
            int topGreen = (topColor & '\uff00') >> 8;
            int topBlue = topColor >> 0 & 255;
            int bottomRed = (bottomColor & 16711680) >> 16;
            int bottomGreen = (bottomColor & '\uff00') >> 8;
            int bottomBlue = bottomColor >> 0 & 255;
            int red = 0;
            int green = 0;
            int blue = 0;
            canvas.drawRect(1.0F, 1.0F, 189.0F, 59.0F);

            // Vertical gradient from the top color to the bottom color, in steps of 4 pixels.
            for(int row = 0; row < 14; ++row) {
                // ratio is in thousandths over 58 px; the last band, row 13, gets 896, giving red
                // 136 + (-65 * 896) / 1000 = 78.
                int ratio = row * 4 * 1000 / 58;
                red = topRed + (bottomRed - topRed) * ratio / 1000;
                green = topGreen + (bottomGreen - topGreen) * ratio / 1000;
                blue = topBlue + (bottomBlue - topBlue) * ratio / 1000;
                canvas.setColor(red, green, blue);
                canvas.fillRect(2.0F, (float)(row * 4 + 2), 188.0F, 4.0F);
            }

            // The last band color fills the 2 px strip that the 14 bands of 4 px leave at y 58.
            canvas.setColor(red, green, blue);
            canvas.fillRect(2.0F, 58.0F, 188.0F, 2.0F);
            canvas.setColor(255, 255, 255);
            // The three text lines of the offer, centered at x 96.
            canvas.drawText(promoEntry[2], 96.0F, 10.0F, 2);
            canvas.drawText(promoEntry[3], 96.0F, 26.0F, 2);
            canvas.drawText(promoEntry[4], 96.0F, 42.0F, 2);
            canvas.setColor(9, 26, 66);
            canvas.drawRect(0.0F, 62.0F, 191.0F, 42.0F);
            canvas.drawRect(1.0F, 62.0F, 189.0F, 41.0F);
            canvas.setColor(0, 66, 135);
            canvas.fillRect(2.0F, 63.0F, 188.0F, 40.0F);
            String[] options = new String[]{"さっそくﾀﾞｳﾝﾛｰﾄﾞ", "サバ島をあそぶ"};
            canvas.setColor(GameState.highlightColor);
            // The highlight bar and cursor follow menuIndex in 18 px steps, matching the button
            // rows drawn below.
            canvas.fillRect(40.0F, (float)(65 + this.menuIndex * 18), 111.0F, 17.0F);
            // Resetting set 5 before drawing restarts its animation each frame.
            this.save.menuSprites.sets[5].reset();
            this.save.menuSprites.draw(canvas, 155.0F, (float)(65 + this.menuIndex * 18 + 9), 5);

            for(int i = 0; i < options.length; ++i) {
                // The button id combines group 1310720 with the option index; getSettingValue and
                // setSettingValue map that group to menuIndex.
                GameHud.drawButtonWithOffset(canvas, 3, 40, 65 + i * 18, 111, 17, 1310720 | i);
                // The selected option gets an extra color in the text call; the others use plain
                // white.
                if(i == this.menuIndex) {
                    canvas.setColor(255, 255, 255);
                    canvas.drawText(options[i], 96.0F, (float)(68 + i * 18), RenderCanvas.rgb(74, 131, 239), 2);
                } else {
                    canvas.setColor(255, 255, 255);
                    canvas.drawText(options[i], 96.0F, (float)(68 + i * 18), 2);
                }
            }
        } finally {
            // The translation is undone even when drawing throws.
            canvas.translate(0, 0);
        }

    }

    @Override
    public final void execute(RenderCanvas canvas) {
        // The first dot appears only once frame passes 4.
        int dots = 4;
        super.execute(canvas);
        canvas.setColor(RenderCanvas.rgb(0, 20, 66));
        canvas.fillRect(0.0F, 0.0F, 240.0F, (float)this.keyHandler.getScaledHeight());
        // Centers the fixed 240x240 loading scene on screens of any size.
        canvas.translate((this.keyHandler.getScaledWidth() - 240) / 2, (this.keyHandler.getScaledHeight() - 240) / 2);
        // Phases 0, 4, 5 and 6 draw only the dark background.
        if(this.phase != 0) {
            String label;
            if(this.phase == 1) {
                // With frame cycling 0 to 15, frames 5 to 8 add one dot, 9 to 12 add two, and 13
                // to 15 add three.
                for(label = "初回起動中"; dots < this.frame; dots += 4) {
                    label = label + ".";
                }

                this.drawLoading(canvas, label, this.progressDone, this.progressTotal, 0);
            } else if(this.phase == 2) {
                // Dots are added only while no countdown runs.
                for(label = "ｱﾌﾟﾘ起動中"; dots < this.frame && this.countdown == 0; dots += 4) {
                    label = label + ".";
                }

                this.drawLoading(canvas, label, this.progressDone, this.progressTotal, 0);
            } else if(this.phase == 3) {
                for(label = "ﾊﾞｰｼﾞｮﾝﾁｪｯｸ中"; dots < this.frame && this.countdown == 0; dots += 4) {
                    label = label + ".";
                }

                // No bar is drawn here, and the label moves 8 px left.
                this.drawLoading(canvas, label, 0, 0, -8);
            } else if(this.phase == 7) {
                // The menu is drawn over the loading scene with an empty label.
                this.drawLoading(canvas, "", 0, 0, -8);
                this.drawMenu(canvas);
            }
        }

    }

    /**
     * Prepares the screen and starts the worker; the order matters because the worker reads save,
     * gameScreen, stepper and phase.
     */
    @Override
    public final boolean canExecute() {
        super.canExecute();
        this.save = GameState.getInstance();
        this.gameScreen = GameScreen.getInstance();
        this.stepper = FrameTimer.acquireLock();
        this.gameScreen.clearInput();
        // Without save data the store is initialized, five records of storage 0 are skipped, and a
        // fresh record is saved before the rest of the startup.
        if(!this.save.hasSaveData()) {
            RecordStorage.initialize();
            RecordStorage loader = null;

            try {
                loader = RecordStorage.open(0);
                loader.skipRecord();
                loader.skipRecord();
                loader.skipRecord();
                loader.skipRecord();
                loader.skipRecord();
            } finally {
                if(loader != null) {
                    RecordStorage.close();
                }

            }

            this.save.initRecord();
            this.save.saveGame();
        }

        // Stored purchases are restored before any scene runs.
        PurchaseStore.getInstance();
        PurchaseStore.restore();
        // The kept volume levels and orientation take effect, as the levels do at a battle's start.
        SoundPlayer player = SoundPlayer.getInstance();
        // A stored level is scaled by 51, so level 3 gives 153; level 0 gives 0 and mutes.
        player.setVolumeAndMute(0, this.save.record.ints[3] * 51, this.save.record.ints[3] == 0);
        player.setVolumeAndMute(1, this.save.record.ints[4] * 51, this.save.record.ints[4] == 0);
        IApplication app = IApplication.getInstance();
        // A stored -1 forces orientation -1; any other value reapplies the current orientation.
        app.setOrientation(this.save.record.ints[20] == -1 ? -1 : app.getOrientation());
        BackupManager backup = BackupManager.syncTime();
        String primaryHost = "portal.example";
        String secondaryHost = "api.example";
        byte[] code = this.save.record.blobs[12];
        // Setup uses blob 12 of the saved record.
        backup.init(primaryHost, secondaryHost, code);
        GameUtils.setCallback(this.save);
        GameUtils.connectServer("api.example");
        this.gameScreen.setup();
        this.gameScreen.start();
        // The sheet must exist before perform runs, since perform reads sprites.sets[0] each
        // frame.
        this.sprites = new SpriteSheet();
        this.sprites.load(ApiGateway.lookup("load.dat"));
        this.tick = 0;
        this.countdown = 0;
        // Phase 0 must be set before the worker starts, because run begins by checking for phase
        // 0.
        this.enterPhase(0);
        this.errorMessage = null;
        this.latestVersionData = null;
        this.worker = new Thread(this);
        this.worker.start();
        this.spriteFrame = 0;
        this.tickCount = 0;
        return true;
    }

    @Override
    public final int getSettingValue(int key, int value) {
        // Only the bits above the low 16 select the group; for example key 1310721, the second
        // menu button, maps to 1310720 and reads menuIndex.
        int group = ~0xffff & key;
        int result;
        switch(group) {
            case 1310720:
                result = this.menuIndex;
                break;
            default:
                // Other groups are passed on with the low 16 bits already cleared.
                result = super.getSettingValue(group, value);
        }

        return result;
    }

    @Override
    public final void setSettingValue(int key, int value) {
        int group = ~0xffff & key;
        switch(group) {
            case 1310720:
                this.menuIndex = value;
                break;
            default:
                super.setSettingValue(group, value);
        }

    }

    /**
     * Called each frame on the screen thread; the result is the value of whichever stepper call
     * the phase makes, and true otherwise.
     */
    @Override
    public final boolean perform() throws Exception {
        boolean result = true;
        super.perform();
        // Pressing key 2 flips ServerApi.debugMode on any frame.
        if(this.gameScreen.isPressed(2)) {
            ServerApi.debugMode = !ServerApi.debugMode;
        }

        this.frame = (this.frame + 1) % 16;
        this.tickCount = (this.tickCount + 1) % Integer.MAX_VALUE;
        // Set 0 advances one frame every 4 ticks and wraps at its frame count.
        this.spriteFrame = this.tickCount / 4 % this.sprites.sets[0].frameCount();

        for(int i = 0; i < this.iconLayout.length; ++i) {
            // All icons share the offset, which switches between 0 and 1 every 18 ticks.
            this.iconLayout[i][3] = this.tickCount / 18 % 2;
        }

        // Phase 4 first builds a dialog; once request is set, later frames act on its code.
        if(this.phase == 4) {
            if(this.request != null) {
                // Code 76 is the retry dialog, which continues to save.nextScene; any other dialog
                // ends all tasks.
                if(this.request.code == 76) {
                    result = this.stepper.removeTask(this.save.nextScene);
                } else {
                    // Holding key bit 2048 reports the stored failure before closing.
                    if((this.gameScreen.readKeys() & 2048) != 0) {
                        GameState state = this.save;
                        String report = "ERR[" + this.failure + "]";
                        Exception cause = this.failure;
                        GameState.reportError(cause);
                    }

                    result = this.stepper.endAllTasks();
                }
            } else if(this.retryRequested) {
                this.request = new Dialog(76);
                result = this.stepper.insertTaskAfter(null, this.request);
            } else if(this.save.menuSprites != null) {
                if(HttpRequest.getErrorCode() == -1) {
                    this.request = Dialog.fromErrorMessage(this.errorMessage);
                } else {
                    this.request = Dialog.create(this.errorMessage);
                }

                result = this.stepper.insertTaskAfter(null, this.request);
            } else {
                MessageDialog dialog;
                if(HttpRequest.getErrorCode() == -1) {
                    dialog = new MessageDialog(3, "ｴﾗｰ");
                    dialog.setMessage(this.errorMessage);
                    // With error code -1 a dialog type 3 is shown, and a result of 4 opens
                    // ServerApi.gameUrl.
                    if(dialog.show() == 4) {
                        GameScreen.openUrl(ServerApi.gameUrl);
                    }
                } else {
                    dialog = new MessageDialog(0, "ｴﾗｰ");
                    dialog.setMessage(this.errorMessage);
                    dialog.show();
                    if((this.gameScreen.readKeys() & 2048) != 0) {
                        GameState state = this.save;
                        String report = "ERR[" + this.failure + "]";
                        Exception cause = this.failure;
                        GameState.reportError(cause);
                    }
                }

                result = this.stepper.endAllTasks();
            }
        } else if(this.phase == 6) {
            String versionInfo = ServerApi.versionInfo;
            GameScreen.clearScreen();
            result = this.stepper.endAllTasks();
        } else {
            if(this.phase == 5) {
                if(this.latestVersionData == null) {
                    this.stepper.removeTask(this.save.nextScene);
                } else if(Integer.parseInt(StringUtil.split(new String(this.latestVersionData), "\n")[0]) > 118) {
                    this.stepper.insertTaskAfter(null, Dialog.create("ｱﾌﾟﾘのﾊﾞｰｼﾞｮﾝｱｯﾌﾟを行います"));
                    this.enterPhase(6);
                } else {
                    this.stepper.removeTask(this.save.nextScene);
                }
            } else if(this.phase == 7) {
                // Either of the two key bits moves the cursor; with two options, moving always
                // toggles it.
                if(this.gameScreen.isPressed(131072) || this.gameScreen.isPressed(524288)) {
                    this.menuIndex = (this.menuIndex + 1) % 2;
                }

                if(this.gameScreen.isPressed(1048576)) {
                    boolean opened = false;
                    // Only the first option contacts the server and opens the offer link; failures
                    // of either call are ignored.
                    if(this.menuIndex == 0) {
                        try {
                            ServerApi.countPlay(promoEntry[0]);
                        } catch (Exception ignored) {
                        }

                        try {
                            GameScreen.openUrl(promoEntry[1]);
                            opened = true;
                        } catch (Throwable ignored) {
                        }
                    }

                    // Stay on the menu when the store page was opened.
                    if(!opened) {
                        this.enterPhase(5);
                    }
                }
            }

            // Pauses 50 ms per frame in every phase except 4 and 6.
            Thread.sleep(50L);
        }

        return result;
    }

    /**
     * Releases the loading sheet; perform must not run afterwards, since it reads sprites.
     */
    @Override
    public final boolean isCancelable() {
        super.isCancelable();
        if(this.sprites != null) {
            this.sprites.release();
        }

        this.sprites = null;
        return true;
    }

    @Override
    public final boolean isRetryable() {
        return true;
    }

    /**
     * Worker thread body started by canExecute; each phase block runs only when the previous one
     * set the phase it checks, so a failure stops the chain.
     */
    @Override
    public final void run() {
        this.progressTotal = 0;
        this.progressDone = 0;
        // Instantiates every data and battle class once before loading.
        if(dataTables == null) {
            dataTables = new Vector();
            dataTables.addElement(new City());
            dataTables.addElement(new GameObject());
            dataTables.addElement(new Effect());
            dataTables.addElement(new Card());
            dataTables.addElement(new Badge());
            dataTables.addElement(new Skill());
            dataTables.addElement(new Encounter());
            dataTables.addElement(new Unit());
            dataTables.addElement(new Unit2());
            dataTables.addElement(new EventScript());
            dataTables.addElement(new Trigger());
            dataTables.addElement(new Tile());
            dataTables.addElement(new Resource());
            dataTables.addElement(new Dialogue());
            dataTables.addElement(new Span());
            dataTables.addElement(new Label());
            dataTables.addElement(new Trigger2());
            dataTables.addElement(new Stage());
            dataTables.addElement(new SkillScript());
            dataTables.addElement(new SkillData());
            dataTables.addElement(new Animation());
            dataTables.addElement(new AnimationSet());
            dataTables.addElement(new Terrain());
            dataTables.addElement(new Facility());
            dataTables.addElement(new TextEntry());
            dataTables.addElement(new Condition());
            dataTables.addElement(new Structure());
            dataTables.addElement(new Item());
            dataTables.addElement(new BattleCommand());
            dataTables.addElement(new UnitState());
            dataTables.addElement(new DamageInfo());
            dataTables.addElement(new Fighter());
            dataTables.addElement(new battle.Unit());
            dataTables.addElement(new TileMap());
            dataTables.addElement(new MapCell());
            dataTables.addElement(new VillageState());
            dataTables.addElement(new PathNode());
            dataTables.addElement(new BattleUnit());
            dataTables.addElement(new Equipment());
            dataTables.addElement(new TileMap2());
            dataTables.addElement(new battle.Unit2());
            // The list ends with the Dialog class used by phase 4.
            dataTables.addElement(new Dialog());
        }

        try {
            if(this.phase == 0) {
                try {
                    // Raises the stored version field to at least 118 and saves only when it
                    // changed.
                    if(this.save.record.ints[0] < 118) {
                        this.save.record.ints[0] = 118;
                        this.save.saveGame();
                    }

                    this.enterPhase(2);
                } catch (Exception e) {
                    this.failure = e;
                    this.errorMessage = "読み込みに失敗しました。";
                    this.enterPhase(4);
                    return;
                }
            }

            if(this.phase == 2) {
                try {
                    // The brief pause after loading leaves the full bar on screen before phase 3.
                    this.loadData();
                    Thread.sleep(100L);
                    this.enterPhase(3);
                } catch (Exception e) {
                    this.failure = e;
                    System.out.println("" + this.failure);
                    this.errorMessage = "読み込みに失敗しました。";
                    this.enterPhase(4);
                    return;
                }
            }

            if(this.phase == 3) {
                int status;
                try {
                    BackupManager backup = BackupManager.syncTime();
                    // When isRooted reports true, the game is saved and the error phase shows a
                    // fixed message with a synthetic failure.
                    if(BackupManager.isRooted()) {
                        this.save.saveGame();
                        this.errorMessage = "起動できません \n Root端末の場合は解除して下さい";
                        this.failure = new Exception("root check");
                        this.enterPhase(4);
                        return;
                    }

                    backup.start();
                    // A status of 0 ends the worker here, leaving the screen in phase 3.
                    status = this.stepper.checkStatus();
                } catch (Exception e) {
                    this.failure = e;
                    this.errorMessage = HttpRequest.getErrorMessage();
                    this.enterPhase(4);
                    return;
                }

                if(status == 0) {
                    return;
                }

                // Everything in this block is optional; any exception is ignored and the boot
                // continues.
                try {
                    this.retryRequested = false;
                    // Field 19 marks that a first boot was counted, and field 23 counts boots from
                    // 1, wrapping before overflow.
                    if(this.save.record.ints[19] == 0) {
                        this.save.record.ints[19] = 1;
                        this.save.record.ints[23] = 1;
                        this.save.saveGame();
                        ServerApi.countPlay("first_boot_118");
                    } else {
                        int[] counters = this.save.record.ints;
                        this.save.record.ints[23] = (this.save.record.ints[23] + 1) % Integer.MAX_VALUE;
                        this.save.saveGame();
                        ServerApi.countPlay("boot_118");
                    }

                    long playerId = this.save.record.longs[0];
                    this.save.lastPlayTimes = null;
                    // Ranks are fetched only for ids strictly between 0 and 1500000.
                    if(0L < playerId && playerId < 1500000L) {
                        String rank = ServerApi.fetchWeeklyRank(playerId);
                        if(rank != null) {
                            // The reply's first three comma-separated fields become lastPlayTimes;
                            // a shorter reply throws into the ignored catch after the array
                            // exists, leaving zeros in it.
                            String[] fields = StringUtil.split(new String(rank), ",");
                            this.save.lastPlayTimes = new long[3];
                            this.save.lastPlayTimes[0] = Long.parseLong(fields[0]);
                            this.save.lastPlayTimes[1] = Long.parseLong(fields[1]);
                            this.save.lastPlayTimes[2] = Long.parseLong(fields[2]);
                        }

                        ServerApi.fetchTotalRank(playerId);
                    }

                    PurchaseStore.refreshConfig();
                } catch (Exception ignored) {
                }
            }

            try {
                this.countdown = 5;
                // Five 50 ms steps give roughly a quarter second of pause, skipped when a newer
                // version is reported or the data cannot be parsed.
                if(this.latestVersionData != null && Integer.parseInt(StringUtil.split(new String(this.latestVersionData), "\n")[0]) > 118) {
                    this.countdown = 0;
                }
            } catch (Exception e) {
                this.countdown = 0;
            }

            while(this.countdown > 0) {
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException ignored) {
                }

                --this.countdown;
                // Pressing key bit 1048576 ends the pause early.
                if(this.gameScreen.isPressed(1048576)) {
                    this.countdown = 0;
                }
            }

            // Phase 5 hands control to perform, which moves to the next scene or the update
            // notice.
            this.enterPhase(5);
        } finally {
            // Cleared on every exit, including the early returns.
            this.worker = null;
        }

    }

    @Override
    public final String toString() {
        // For example, "BootForm:3" during the server check.
        return "BootForm:" + this.phase;
    }
}
