/*
 * Models a game unit. A template is built by parse from a token string, and playable copies come
 * from copyAtLevel or spawnAtLevel, which interpolate each stat pair between its level-0 base and
 * its level-99 target. Experience raises the level along the curve in expForLevel, after which
 * recalcStats and applySkills refresh the stats and the skill records learned by level. Equipped
 * Unit2 items live in skillIds under the cap budget and add bonuses and skill records of their
 * own. The static gameData, fetched from GameState in parse, supplies the lookup tables, so parse
 * must have run before other members use it; two binary layouts persist the battle fields and the
 * full unit.
 */
package game.data;

import game.GameState;
import battle.Fighter;
import battle.VillageState;
import game.storage.GameUtils;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import game.data.AnimationSet;
import ralrarex.android.ui.RenderImage;
import ralrarex.android.ui.RenderCanvas;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.util.DataStreams;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.Tokenizer;

/**
 * Instances play two roles: entries in gameData.units act as templates, since recalcStats and
 * applySkills read growth ranges and modelId from them by index, and copies made from a template
 * carry level, exp, equipment and records.
 */
public final class Unit extends GameObject {
    /**
     * Switches drawSprite to its scaled branch, where part sizes and offsets are doubled.
     */
    public static boolean enabled = false;
    /**
     * Assigned only in parse; the methods that read gameData dereference it without a null check,
     * so a parse call has to come first.
     */
    private static GameState gameData = null;
    public static String[] elementNames = {"無", "火", "水", "風", "土", "雷"};
    public static int maxLevel = 14;
    /**
     * Built lazily on the first drawSprite call as a copy of part 0 of every frame in frameBank
     * set 0, then shared by all units; drawSprite reads entry tier + 1 as the shadow part, so tier
     * 0 uses frame 1.
     */
    private static int[][] frameCache = null;
    /**
     * Indexed by elementType in getRank, giving elementType + 1 for element values 0 to 5.
     */
    private static final int[] typeRanks = {1, 2, 3, 4, 5, 6};
    public static final String[] statusNames = {"なし", "良い", "悪い", "無属性ダメージ", "無属性攻撃"};
    /**
     * Parallel to elementNames: drawElement picks both by elementType, so both need one entry per
     * element value 0 to 5.
     */
    private static final int[] elementColors = {RenderCanvas.rgb(134, 92, 72), RenderCanvas.rgb(255, 30, 30), RenderCanvas.rgb(30, 20, 255), RenderCanvas.rgb(30, 255, 30), RenderCanvas.rgb(128, 64, 0), RenderCanvas.rgb(224, 224, 0)};
    /**
     * One row per getTier argument: row 0 for exp, rows 1 to 6 for the level-99 entries stats[1],
     * stats[3] up to stats[11]; each row holds four ascending cut-offs.
     */
    private static final int[][] statThresholds = {{8, 15, 20, 30}, {350, 620, 820, 1160}, {50, 90, 120, 170}, {90, 160, 210, 300}, {30, 50, 70, 100}, {60, 110, 140, 200}, {50, 90, 120, 170}};
    /**
     * Indexed by statusType, which copyAtLevel rolls from 0 to 6, so its seven entries cover every
     * rolled value.
     */
    public static String[] personalityNames = {"へいぼん", "てきぱき", "働き者", "がんこ", "かしこい", "怒りんぼ", "すなお"};
    /**
     * Turn order key: -1 means none set; sortByPriority orders fighters by it ascending, and
     * isFresh treats 0 to 2 as fresh.
     */
    private byte action;
    public byte actionFlag;
    public int actionId;
    public int attack;
    public int battleA;
    public int battleB;
    public int battleC;
    public int battleD;
    public byte battleE;
    public byte battleF;
    /**
     * Skill capacity: checkEquipAt rejects an item when the summed getDeficit of equipped items
     * plus the new one exceeds it; spawnAtLevel rolls it and caps it at 5.
     */
    public int cap;
    /**
     * Draws left with the blend effect: startCooldown sets 2 and each drawSprite call lowers it by
     * one, floored at 0.
     */
    public int cooldown;
    /** 0 while the unit is one of a group of three (VillageState.tryFormGroup), 1 otherwise. */
    public byte hidden;
    public byte flagS;
    public int growthEnd;
    public int growthStart;
    public int hp;
    public int lastExp;
    public int level;
    public short link;
    public int linkA;
    public int linkB;
    public int mode;
    public int modeFrame;
    public String name;
    public String description;
    public String note;
    public int pendingExp;
    public int rankBonus;
    public int reserved;
    public int spriteId;
    public int statusType;
    public byte typeFlag;
    /**
     * Copy of the template's stats taken in copyAtLevel; recalcStats reads its even entries as the
     * level-0 origin of each pair, so it must be non-null before recalcStats runs.
     */
    private int[] baseValues;
    private int baseExp;
    public int exp;
    private int extraStat;
    /**
     * Stat pairs: each odd entry is the level-99 value and the even entry before it the current
     * value interpolated for the level, so kinds 0, 2, 4 and so on address current values.
     */
    private int[] stats;
    /**
     * Per-entry bonus added by getStat; null until copyAtLevel or readFrom2 fills it, so getStat
     * with a kind other than -1 on a parsed template throws a NullPointerException.
     */
    private int[] statBonus;
    /**
     * Indices into gameData.unit2s of equipped items, boxed as Integer; slot order matters because
     * cost and fit checks skip a slot by its index.
     */
    private Vector skillIds;
    /**
     * Entries are int[]{skillData index, source}, where source is the Unit2 index that granted it
     * or -1 for skills learned by level; skill indices stay unique because tryAddRecord rejects
     * repeats.
     */
    private Vector skillRecords;
    public byte kind;
    public int tier;
    public int elementType;
    public int growth;
    public int[][] skillTable;
    public String memo;
    public int modelId;
    public int[] baseStats;
    /** Role in the party; the leader of a new game gets 3. */
    public int role;
    public boolean active;

    /**
     * Battle fields get the same values that reset restores; stats, statBonus and baseValues stay
     * null, so a bare instance needs parse, copyAtLevel or readFrom2 before the stat methods.
     */
    public Unit() {
        this.exp = 0;
        this.name = "";
        this.battleA = -1;
        this.battleB = -1;
        this.battleC = 1;
        this.battleD = 0;
        this.battleE = (byte) 1;
        this.battleF = (byte) 1;
        this.link = (short) -1;
        this.level = 0;
        this.rankBonus = 0;
        this.cap = 1;
        this.skillIds = new Vector();
        this.skillRecords = new Vector();
        this.action = -1;
        this.actionFlag = (byte) 1;
        this.actionId = -1;
        this.description = "";
        this.memo = "";
        this.note = "";
        this.linkA = -1;
        this.linkB = -1;
        this.baseValues = null;
        this.mode = 0;
        this.modeFrame = 0;
        this.cooldown = 0;
        this.pendingExp = 0;
        this.hidden = (byte) 1;
        this.flagS = (byte) 0;
    }

    /**
     * Reads fields in fixed token order, so the data string must list them exactly this way; the
     * result is a template at level 0 with no statBonus or baseValues. The first call also caches
     * the GameState instance in gameData.
     */
    public static Unit parse(String data) {
        if (gameData == null) {
            gameData = GameState.getInstance();
        }
        Unit unit = new Unit();
        Tokenizer st = new Tokenizer(data);
        unit.index = st.nextInt();
        unit.name = st.next();
        unit.kind = st.nextByte();
        unit.spriteId = st.nextInt();
        unit.tier = st.nextInt();
        unit.elementType = st.nextInt();
        unit.growth = st.nextInt();
        unit.exp = st.nextInt();
        unit.baseExp = st.nextInt();
        unit.stats = st.nextIntArray();
        unit.description = st.next();
        unit.memo = st.next();
        unit.note = st.next();
        unit.skillTable = st.nextIntMatrix();
        unit.modelId = st.nextInt();
        unit.typeFlag = st.nextByte();
        unit.baseStats = st.nextIntArray();
        unit.growthStart = st.nextInt();
        unit.growthEnd = st.nextInt();
        return unit;
    }

    /**
     * Short label for stat slots 0 to 6, with 7 as the level; any other value yields an empty
     * string.
     */
    public static String statName(int i) {
        if (7 == i) {
            return "LV";
        }
        if (i == 0) {
            return "HP";
        }
        if (1 == i) {
            return "MP";
        }
        if (2 == i) {
            return "攻";
        }
        if (3 == i) {
            return "防";
        }
        if (4 == i) {
            return "早";
        }
        if (5 == i) {
            return "賢";
        }
        return 6 == i ? "労" : "";
    }

    /**
     * Same slots, with a second spelling chosen by detailed for slots 2, 3, 4 and 6; slots 0, 1, 5
     * and 7 read the same either way.
     */
    public static String statName(int i, boolean detailed) {
        if (7 == i) {
            return "LV";
        }
        if (i == 0) {
            return "HP";
        }
        if (1 == i) {
            return "MP";
        }
        if (2 == i) {
            return detailed ? "攻撃" : "攻撃力";
        } else if (3 == i) {
            return detailed ? "防御" : "防御力";
        } else if (4 == i) {
            return detailed ? "早さ" : "素早さ";
        } else if (5 == i) {
            return "賢さ";
        } else {
            return 6 == i ? detailed ? "労働" : "労働力" : "";
        }
    }

    /**
     * Exchange sort in place: each position i is compared with every later j, walking back from
     * the end, and swapped when i's action is larger, so the vector ends ascending by unit.action
     * and fighters with no action (-1) come first. Every element must be a Fighter.
     */
    public static void sortByPriority(Vector v) {
        for (int i = 0; i < v.size() - 1; i++) {
            int j = v.size() - 1;
            while (j > i) {
                Fighter f1 = (Fighter) v.elementAt(i);
                Fighter f2 = (Fighter) v.elementAt(j);
                if (f1.unit.action > f2.unit.action) {
                    v.setElementAt(f2, i);
                    v.setElementAt(f1, j);
                }
                j--;
            }
        }
    }

    /**
     * Draws one frame of a sprite set part by part. In each part row, entry 1 is an image index or
     * negative marker, entries 6 and 7 are added to the position, entries 2 to 5 feed the
     * remaining drawRegion arguments, and entry 8 is a flip flag.
     */
    private void drawSprite(RenderCanvas g, int dx, int dy, int offsetY, int frameSet, int frame, boolean highlighted, boolean drawShadow, boolean isSelected, boolean hideNegatives) {
        boolean modeChanged = false;
        // Read before the decrement below: after startCooldown sets 2, the next two draws blend
        // and the third does not.
        boolean blend = highlighted || this.cooldown > 0;
        this.cooldown--;
        if (this.cooldown < 0) {
            this.cooldown = 0;
        }
        // Filled once, so frameBank set 0 must already be loaded on the first draw of any unit.
        if (frameCache == null) {
            SpriteSet tmp = gameData.frameBank.sets[0];
            frameCache = new int[tmp.frameCount()][];
            for (int i = 0; i < frameCache.length; i++) {
                int[] part = tmp.getPart(i, 0);
                frameCache[i] = new int[part.length];
                System.arraycopy(part, 0, frameCache[i], 0, part.length);
            }
        }
        try {
            SpriteSet sprite = gameData.frameBank.sets[frameSet];
            RenderImage[] mEffectImages = gameData.frameBank.images;
            int[][] frames = sprite.getParts(frame);
            int partIndex = 0;
            while (partIndex < frames.length) {
                modeChanged = false;
                // Negative image indices draw nothing except the -99 marker in frame set 37, which
                // places an icon from iconBank set 44 shifted by a tier offset; hideNegatives
                // suppresses it.
                if (frames[partIndex][1] < 0) {
                    if (frameSet == 37 && !hideNegatives && frames[partIndex][1] == -99) {
                        int ox = 0;
                        int oy = 0;
                        if (this.tier == 1) {
                            ox = -4;
                            oy = -8;
                        }
                        if (this.tier == 2) {
                            ox = -12;
                            oy = -16;
                        }
                        RenderImage icon = gameData.iconBank.images[gameData.iconBank.sets[44].getPart(0, 0)[1]];
                        // source y values of 120 and above switch the draw mode
                        int sourceY = frames[partIndex][3];
                        // Example: a sourceY of 120 reads from source y 60 and one of 130 from
                        // source y 0, both flipped; below 120 the flip follows entry 8 instead.
                        if (sourceY >= 120) {
                            modeChanged = true;
                            if (sourceY == 120) {
                                sourceY = 60;
                            } else {
                                sourceY = 0;
                            }
                        } else if (frames[partIndex][8] != 0) {
                            modeChanged = true;
                        }
                        if (modeChanged) {
                            g.setFlip(1);
                        }
                        g.drawRegion(icon, (frames[partIndex][6] + dx) + ox, (frames[partIndex][7] + dy) + oy, frames[partIndex][2], sourceY, frames[partIndex][4], frames[partIndex][5]);
                        if (modeChanged) {
                            g.setFlip(0);
                        }
                    }
                } else if (300 <= frames[partIndex][1]) {
                    int gx = 0;
                    int gy = 0;
                    if (this.tier == 1) {
                        gx = -4;
                        gy = -8;
                    }
                    if (this.tier == 2) {
                        gx = -12;
                        gy = -28;
                    }
                    g.drawRegion(mEffectImages[frames[partIndex][1]], (frames[partIndex][6] + dx) + gx, ((frames[partIndex][7] + dy) + offsetY) + 1, frames[partIndex][2], frames[partIndex][3], frames[partIndex][4], frames[partIndex][5]);
                } else if (!hideNegatives) {
                    if (enabled) {
                        if (drawShadow) {
                            // The shadow from frameCache is drawn at double size and centred on
                            // the part's x offset plus 40, doubled, at dy.
                            int[] part = frameCache[this.tier + 1];
                            g.drawScaledRegion(gameData.frameBank.images[part[1]], ((frames[partIndex][6] + 40) * 2) + dx - part[4], dy + 0, part[4] * 2, part[5] * 2, part[2], part[3], part[4], part[5]);
                        }
                        if (blend) {
                            g.setBlend(1, 255, 255);
                        }
                        int sourceY = frames[partIndex][3];
                        if (sourceY >= 120) {
                            modeChanged = true;
                            if (sourceY == 120) {
                                sourceY = 60;
                            } else {
                                sourceY = 0;
                            }
                        } else if (frames[partIndex][8] != 0) {
                            modeChanged = true;
                        }
                        if (modeChanged) {
                            g.setFlip(1);
                        }
                        g.drawScaledRegion(mEffectImages[this.spriteId], frames[partIndex][6] * 2 + dx, (frames[partIndex][7] * 2) + dy + offsetY + 2, frames[partIndex][4] * 2, frames[partIndex][5] * 2, frames[partIndex][2], sourceY, frames[partIndex][4], frames[partIndex][5]);
                        if (modeChanged) {
                            g.setFlip(0);
                        }
                        if (blend) {
                            g.resetBlend();
                        }
                    } else {
                        if (drawShadow) {
                            int[] part = frameCache[this.tier + 1];
                            // Unscaled shadow centred on the part's x offset plus 40; it sits at
                            // the part's y offset plus 60 only when isSelected, otherwise at dy.
                            int ix = frames[partIndex][6] + 40;
                            int iy = isSelected ? frames[partIndex][7] + 60 : 0;
                            g.drawRegion(gameData.frameBank.images[part[1]], (dx + ix) - (part[4] / 2), iy + dy, part[2], part[3], part[4], part[5]);
                        }
                        if (blend) {
                            g.setBlend(1, 255, 255);
                        }
                        int sourceY = frames[partIndex][3];
                        if (sourceY >= 120) {
                            modeChanged = true;
                            if (sourceY == 120) {
                                sourceY = 60;
                            } else {
                                sourceY = 0;
                            }
                        } else if (frames[partIndex][8] != 0) {
                            modeChanged = true;
                        }
                        if (modeChanged) {
                            g.setFlip(1);
                        }
                        g.drawRegion(mEffectImages[this.spriteId], frames[partIndex][6] + dx, (frames[partIndex][7] + dy) + offsetY + 1, frames[partIndex][2], sourceY, frames[partIndex][4], frames[partIndex][5]);
                        if (modeChanged) {
                            g.setFlip(0);
                        }
                        if (blend) {
                            g.resetBlend();
                        }
                    }
                }
                partIndex++;
            }
            if (modeChanged) {
                g.setFlip(0);
            }
        } catch (Exception e) {
            if (modeChanged) {
                g.setFlip(0);
            }
        } catch (Throwable th) {
            if (modeChanged) {
                g.setFlip(0);
            }
            throw th;
        }
    }

    /**
     * Appends {skill index, from} unless s is null or that skill index is already recorded, and
     * returns whether it added; with useLinks it first clears flagA on s itself.
     */
    private boolean tryAddRecord(SkillData s, boolean useLinks, int from) {
        if (s == null) {
            return false;
        }
        int i = 0;
        while (i < this.skillRecords.size()) {
            if (s.index == ((int[]) this.skillRecords.elementAt(i))[0]) {
                return false;
            }
            i++;
        }
        if (useLinks) {
            s.flagA = 0;
        }
        this.skillRecords.addElement(new int[]{s.index, from});
        return true;
    }

    /**
     * Matches by skill index only, ignoring the source, so a skill learned by level and one
     * granted by an item test the same.
     */
    public final boolean hasSkillRecord(SkillData s) {
        if (s != null) {
            for (int i = 0; i < this.skillRecords.size(); i++) {
                if (((int[]) this.skillRecords.elementAt(i))[0] == s.index) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tiers 0, 1 and 2 map to 20, 32 and 54, any other tier to 0; center doubles the value, so
     * tier 1 gives 64.
     */
    public static int typeBase(int n, boolean center) {
        int r = 0;
        if (n == 0) {
            r = 20;
        }
        if (n == 1) {
            r = 32;
        }
        if (n == 2) {
            r = 54;
        }
        if (center) {
            return r * 2;
        }
        return r;
    }

    /**
     * A baseMp of -1 marks an item with no skill; otherwise baseMp indexes gameData.skillData and
     * the record's source is the item's index, which removeSkill later matches.
     */
    private boolean addRecordFor(Unit2 s) {
        if (s == null || s.baseMp == -1) {
            return false;
        }
        return tryAddRecord(gameData.skillData[s.baseMp], true, s.index);
    }

    // picks a weighted grade column for the given level
    public static int randomGrade(int level) {
        // One row per four levels; each column is a grade and its value a weight compared with a
        // draw from randomOrZero(101).
        int[][] weights = {{80, 15, 5, 0, 0}, {40, 40, 5, 0, 0}, {20, 60, 10, 0, 0}, {5, 70, 18, 2, 0}, {0, 60, 25, 10, 0},
                {0, 20, 30, 10, 0}, {0, 10, 40, 15, 5}, {0, 5, 50, 20, 5}, {0, 5, 50, 30, 5}, {0, 0, 50, 40, 10},
                {0, 0, 50, 40, 15}};
        // Example: level 9 uses row 2, {20, 60, 10, 0, 0}; levels 40 and up share the last row.
        int row = level / 4;
        if (weights.length <= row) {
            row = weights.length - 1;
        }
        int pick;
        // Rejection sampling: a picked column is retried when its weight is zero or a second draw
        // exceeds it, so zero-weight grades are never returned; grade 4 can appear only from row
        // 6, level 24.
        do {
            pick = GameState.randomOrZero(weights[row].length);
        } while (weights[row][pick] <= 0 || GameState.randomOrZero(101) > weights[row][pick]);
        return pick;
    }

    // experience needed to reach the given level
    public static int expForLevel(int level) {
        // Integer division applies to level squared first: level 3 gives 9 / 2 = 4, times 12 is
        // 48; level 1 gives 0, and level 99 gives 4900 times 396, 1,940,400.
        return level * level / 2 * (level * 4);
    }

    /**
     * Builds a playable copy of a template: level capped at 99 with exp at that level's threshold,
     * stats interpolated, full hp and attack, empty equipment and records, and a rolled
     * statusType. Level skills are not added here; spawnAtLevel calls applySkills.
     */
    public final Unit copyAtLevel(int newLevel) {
        Unit u = new Unit();
        u.level = newLevel;
        u.index = this.index;
        u.name = this.name;
        if (99 <= u.level) {
            u.exp = expForLevel(99);
            u.level = 99;
        } else {
            u.exp = expForLevel(newLevel);
        }
        u.elementType = this.elementType;
        u.spriteId = this.spriteId;
        u.tier = this.tier;
        u.baseExp = this.baseExp;
        u.modelId = this.modelId;
        u.typeFlag = this.typeFlag;
        u.stats = new int[this.stats.length];
        u.baseValues = new int[this.stats.length];
        // Copies pair by pair; at each odd i the even entry, already copied, becomes base +
        // (level-99 value - base) * level / 99. Example: base 20, target 218, level 50: 198 * 50 /
        // 99 = 100, so 120.
        for (int i = 0; i < u.stats.length; i++) {
            u.stats[i] = this.stats[i];
            u.baseValues[i] = this.stats[i];
            if (i % 2 == 1) {
                u.stats[i - 1] = ((u.stats[i + 0] - u.baseValues[i - 1]) * newLevel / 99) + u.baseValues[i - 1];
            }
        }
        u.hp = u.stats[0];
        u.attack = u.stats[2];
        u.actionId = -1;
        u.actionFlag = 1;
        u.action = -1;
        u.cap = 1;
        u.skillIds = new Vector();
        u.statBonus = new int[this.stats.length];
        u.skillRecords = new Vector();
        u.statusType = -1;
        // Rows of {chance, statusType}: each round walks them in order and takes the first whose
        // draw from randomOrZero(101) is within its chance, so status 0 is tried first and with
        // the highest chance.
        int[][] percentages = {new int[]{60, 0}, new int[]{40, 1}, new int[]{40, 2}, new int[]{40, 3}, new int[]{40, 4}, new int[]{40, 5}, new int[]{40, 6}};
        for (int x = 0; x < 100 && u.statusType == -1; x++) {
            for (int p = 0; p < percentages.length; p++) {
                if (GameState.randomOrZero(101) <= percentages[p][0]) {
                    u.statusType = percentages[p][1];
                    break;
                }
            }
        }
        // After 100 rounds with no hit, statusType falls back to 0.
        if (u.statusType == -1) {
            u.statusType = 0;
        }
        u.linkA = -1;
        u.linkB = -1;
        return u;
    }

    /**
     * Creates a copy at playerLevel scaled by rank, then records the spawn on this template:
     * battleE becomes 0, and battleC and battleD keep the highest level and rankBonus spawned.
     */
    public final Unit spawnAtLevel(int playerLevel, int bonus) {
        Unit u = copyAtLevel(playerLevel);
        u.lastExp = this.exp;
        u.rankBonus = bonus;
        int percent = GameState.randomBetween(10, 15);
        // Scale in percent: rankBonus times randomBetween(10, 15), plus 100, plus
        // randomBetween(-10, 10); e.g. rankBonus 2, percent 12 and shift -3 give 121, so every
        // stat entry, targets included, grows by 21 percent.
        int value = (u.rankBonus * percent) + 100;
        int value2 = GameState.randomBetween(-10, 10) + value;
        int[] s = u.stats;
        for (int i = 0; i < s.length; i++) {
            s[i] = (s[i] * value2) / 100;
        }
        // Recomputes current values from the scaled level-99 entries against the unscaled
        // baseValues, adding the rank-based growth bonus.
        u.recalcStats(playerLevel);
        u.setStat(-1, GameState.randomBetween(1, (u.rankBonus + 1) * 2));
        // Rolled between 1 and rankBonus + 2, then capped at 5.
        u.cap = GameState.randomBetween(1, u.rankBonus + 1 + 1);
        if (5 < u.cap) {
            u.cap = 5;
        }
        this.battleE = 0;
        if (this.battleC < u.level) {
            this.battleC = u.level;
        }
        if (this.battleD < u.rankBonus) {
            this.battleD = u.rankBonus;
        }
        u.applySkills(true);
        return u;
    }

    public final boolean canAdvance() {
        // True while below level 99 but already at the level cap isReady reports.
        return (99 <= this.level ? 1 : 0) == 0 && isReady();
    }

    public final int checkEquip(Unit2 s) {
        return checkEquipAt(s, -1);
    }

    // 0 when the item fits, otherwise a reason code
    public final int checkEquipAt(Unit2 s, int exclude) {
        if (s == null) {
            return 1;
        }
        // Code 2: only one equipped item with job 0 is allowed; the slot named by exclude is
        // skipped so a replacement can be checked against the others.
        if (s.job == 0) {
            for (int i = 0; i < this.skillIds.size(); i++) {
                if (i != exclude && gameData.unit2s[((Integer) this.skillIds.elementAt(i)).intValue()].job == 0) {
                    return 2;
                }
            }
        }
        // Code 3: the cost sum without the excluded slot plus this item's deficit exceeds cap;
        // e.g. cap 3 with equipped costs 1 and 1 rejects a cost of 2.
        if (totalSkillCost(exclude) + s.getDeficit() > this.cap) {
            return 3;
        }
        return 0;
    }

    public final int spriteHeight(boolean doubled) {
        return typeBase(this.tier, doubled);
    }

    /**
     * Restores the battle fields to the constructor's values, after which hasAbnormal is false.
     */
    @Override
    public final void reset() {
        this.battleA = -1;
        this.battleB = -1;
        this.battleC = 1;
        this.battleD = 0;
        this.battleE = (byte) 1;
        this.battleF = (byte) 1;
        this.link = (short) -1;
    }

    /**
     * kind -1 sets extraStat, any other kind the statBonus entry; negative amounts clamp to 0.
     */
    public final void setStat(int kind, int amount) {
        if (kind == -1) {
            this.extraStat = amount;
            if (this.extraStat < 0) {
                this.extraStat = 0;
            }
        } else {
            this.statBonus[kind] = amount;
            if (this.statBonus[kind] < 0) {
                this.statBonus[kind] = 0;
            }
        }
    }

    /**
     * Layout: four ints, two single bytes, one short, in the same order writeTo emits.
     */
    @Override
    public final void readFrom(InputStream in) {
        this.battleA = DataStreams.readInt(in);
        this.battleB = DataStreams.readInt(in);
        this.battleC = DataStreams.readInt(in);
        this.battleD = DataStreams.readInt(in);
        this.battleE = DataStreams.readFully(in, 1)[0];
        this.battleF = DataStreams.readFully(in, 1)[0];
        this.link = DataStreams.readShort(in);
    }

    @Override
    public final void writeTo(OutputStream out) throws IOException {
        DataStreams.writeInt(out, this.battleA);
        DataStreams.writeInt(out, this.battleB);
        DataStreams.writeInt(out, this.battleC);
        DataStreams.writeInt(out, this.battleD);
        out.write(this.battleE);
        out.write(this.battleF);
        DataStreams.writeShort(out, this.link);
    }

    /**
     * Element icon from iconBank set 78, frame elementType, then its name 11 pixels to the right
     * in the element's color.
     */
    public final void drawElement(RenderCanvas g, int x, int y) {
        gameData.iconBank.draw(g, x, y, 78, this.elementType);
        g.setColor(elementColors[this.elementType]);
        g.drawText(elementNames[this.elementType], x + 11, y);
    }

    public final void drawIcon(RenderCanvas g, int cx, int cy) {
        gameData.iconBank.draw(g, cx, cy, 78, this.elementType);
    }

    /**
     * Draws the current animation, set mode at modeFrame, with shadow and all parts.
     */
    public final void draw(RenderCanvas g, int x, int y, int offsetY) {
        drawSprite(g, x, y, offsetY, this.mode, this.modeFrame, 0 < this.cooldown, true, false, false);
    }

    /**
     * Passes hideNegatives, so only parts with image index 300 or more are drawn, and offsetY is
     * 0.
     */
    public final void drawAt(RenderCanvas g, int x, int y, int frameSet, int frame) {
        drawSprite(g, x, y, 0, frameSet, frame, 0 < this.cooldown, true, false, true);
    }

    public final void drawWithFrame(RenderCanvas g, int x, int y, int offsetY, int frameSet, int frame) {
        drawSprite(g, x, y, offsetY, frameSet, frame, 0 < this.cooldown, true, false, false);
    }

    /**
     * highlighted here reaches drawSprite as drawShadow, and isSelected is always true, so the
     * unscaled shadow follows the part's y offset.
     */
    public final void drawGlow(RenderCanvas g, int x, int y, int offsetY, int frameSet, int frame, boolean highlighted) {
        drawSprite(g, x, y, offsetY, frameSet, frame, 0 < this.cooldown, highlighted, true, false);
    }

    /**
     * Returns null for a slot at or past the end.
     */
    public final Unit2 getSkill(int i) {
        return i < this.skillIds.size() ? gameData.unit2s[((Integer) this.skillIds.elementAt(i)).intValue()] : null;
    }

    /**
     * Starts the two-draw blend only when dead is true and no cooldown is running, so repeated
     * calls do not extend it.
     */
    public final void startCooldown(boolean dead) {
        if (dead && this.cooldown <= 0) {
            this.cooldown = 2;
        }
    }

    /**
     * Succeeds only when checkEquip returns 0 and the item still has ap, so a null item returns
     * false; it then records the item's skill, appends it and spends one ap.
     */
    public final boolean tryAddSkill(Unit2 s) {
        if (checkEquip(s) != 0 || s.getAp() <= 0) {
            return false;
        }
        addRecordFor(s);
        this.skillIds.addElement(new Integer(s.index));
        s.addAp(-1);
        return true;
    }

    /**
     * Replaces slot i: removeSkill refunds the old item and drops its records, then the new one is
     * inserted at the same slot. Unlike tryAddSkill it checks neither fit nor ap.
     */
    public final void equipAt(Unit2 s, int i) {
        removeSkill(i);
        s.addAp(-1);
        addRecordFor(s);
        this.skillIds.insertElementAt(new Integer(s.index), i);
    }

    public final void clearAction() {
        this.action = -1;
    }

    public final int getAction() {
        return this.action;
    }

    /**
     * kind -1 yields baseExp + extraStat + any statusType bonus for type 6, capped at 99; other
     * kinds add statBonus to the current stats entry. With applySkills each equipped item adds
     * getBonus(0) to getBonus(6) for kinds 0, 2, 4, 6, 8, 10 and -1, after that cap.
     */
    public final int getStat(int kind, boolean applySkills) {
        int value;
        if (kind != -1) {
            value = this.stats[kind] + this.statBonus[kind];
        } else {
            value = this.baseExp + this.extraStat;
            int rankBonus = bonusFor(6);
            if (rankBonus > 0) {
                value += rankBonus;
            }
            if (99 < value) {
                value = 99;
            }
        }
        if (applySkills) {
            for (int i = 0; i < this.skillIds.size(); i++) {
                Unit2 s = gameData.unit2s[((Integer) this.skillIds.elementAt(i)).intValue()];
                if (kind == 0) {
                    value += s.getBonus(0);
                }
                if (kind == 2) {
                    value += s.getBonus(1);
                }
                if (kind == 4) {
                    value += s.getBonus(2);
                }
                if (kind == 6) {
                    value += s.getBonus(3);
                }
                if (kind == 8) {
                    value += s.getBonus(4);
                }
                if (kind == 10) {
                    value += s.getBonus(5);
                }
                if (kind == -1) {
                    value += s.getBonus(6);
                }
            }
        }
        return value;
    }

    /**
     * Stored as a byte, so values outside -128 to 127 wrap.
     */
    public final void setAction(int action) {
        this.action = (byte) action;
    }

    /**
     * Looks up the table for this unit's template model and rankBonus; each row {level, skillData
     * index} at or below the current level is recorded with source -1, and skills already recorded
     * are skipped. Failures such as an out-of-range rankBonus are printed and swallowed.
     */
    public final void applySkills(boolean reset) {
        try {
            int[][] levelTable = gameData.animationSets[gameData.units[this.index].modelId].frames[this.rankBonus];
            for (int i = 0; i < levelTable.length; i++) {
                if (levelTable[i][0] <= this.level) {
                    tryAddRecord(gameData.skillData[levelTable[i][1]], reset, -1);
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
            System.out.println("add skill err");
        }
    }

    /**
     * The frame restarts only when the mode changes, so repeated calls keep the animation running.
     */
    public final void setMode(int mode) {
        if (this.mode != mode) {
            this.modeFrame = 0;
        }
        this.mode = mode;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final boolean hasLink() {
        return this.link != (short) -1;
    }

    /**
     * Reads the full unit in the exact order writeTo2 writes; both Vectors are count-prefixed,
     * with each skill record stored as an int array.
     */
    public final void readFrom2(InputStream in) {
        int n;
        this.index = DataStreams.readInt(in);
        this.name = StringUtil.fromBytes(DataStreams.readBytes(in));
        this.spriteId = DataStreams.readInt(in);
        this.tier = DataStreams.readInt(in);
        this.elementType = DataStreams.readInt(in);
        this.baseExp = DataStreams.readInt(in);
        this.stats = GameUtils.readIntArray(in);
        this.hp = DataStreams.readInt(in);
        this.attack = DataStreams.readInt(in);
        this.reserved = DataStreams.readInt(in);
        this.actionId = DataStreams.readInt(in);
        this.actionFlag = DataStreams.readFully(in, 1)[0];
        this.action = DataStreams.readFully(in, 1)[0];
        this.level = DataStreams.readInt(in);
        this.exp = DataStreams.readInt(in);
        this.rankBonus = DataStreams.readInt(in);
        this.cap = DataStreams.readInt(in);
        int count = DataStreams.readInt(in);
        this.skillIds = new Vector();
        for (n = 0; n < count; n++) {
            this.skillIds.addElement(new Integer(DataStreams.readInt(in)));
        }
        this.statBonus = GameUtils.readIntArray(in);
        this.statusType = DataStreams.readInt(in);
        count = DataStreams.readInt(in);
        this.skillRecords = new Vector();
        for (n = 0; n < count; n++) {
            this.skillRecords.addElement(GameUtils.readIntArray(in));
        }
        this.linkA = DataStreams.readInt(in);
        this.linkB = DataStreams.readInt(in);
        this.baseValues = GameUtils.readIntArray(in);
        this.extraStat = DataStreams.readInt(in);
        this.lastExp = DataStreams.readInt(in);
        this.flagS = DataStreams.readByte(in);
    }

    /**
     * Field order must stay in step with readFrom2; only the low byte of actionFlag, action and
     * flagS is written.
     */
    public final void writeTo2(OutputStream out) throws IOException {
        int i;
        DataStreams.writeInt(out, this.index);
        DataStreams.writeString(out, this.name);
        DataStreams.writeInt(out, this.spriteId);
        DataStreams.writeInt(out, this.tier);
        DataStreams.writeInt(out, this.elementType);
        DataStreams.writeInt(out, this.baseExp);
        GameUtils.writeIntArray(out, this.stats);
        DataStreams.writeInt(out, this.hp);
        DataStreams.writeInt(out, this.attack);
        DataStreams.writeInt(out, this.reserved);
        DataStreams.writeInt(out, this.actionId);
        out.write(this.actionFlag);
        out.write(this.action);
        DataStreams.writeInt(out, this.level);
        DataStreams.writeInt(out, this.exp);
        DataStreams.writeInt(out, this.rankBonus);
        DataStreams.writeInt(out, this.cap);
        DataStreams.writeInt(out, this.skillIds.size());
        for (i = 0; i < this.skillIds.size(); i++) {
            DataStreams.writeInt(out, ((Integer) this.skillIds.elementAt(i)).intValue());
        }
        GameUtils.writeIntArray(out, this.statBonus);
        DataStreams.writeInt(out, this.statusType);
        DataStreams.writeInt(out, this.skillRecords.size());
        for (i = 0; i < this.skillRecords.size(); i++) {
            GameUtils.writeIntArray(out, (int[]) this.skillRecords.elementAt(i));
        }
        DataStreams.writeInt(out, this.linkA);
        DataStreams.writeInt(out, this.linkB);
        GameUtils.writeIntArray(out, this.baseValues);
        DataStreams.writeInt(out, this.extraStat);
        DataStreams.writeInt(out, this.lastExp);
        out.write(this.flagS);
    }

    public final int getStatBase(int kind) {
        return kind == -1 ? this.extraStat : this.statBonus[kind];
    }

    public final boolean isDead() {
        return this.hp <= 0;
    }

    /**
     * True for an action set to 0, 1 or 2.
     */
    public final boolean isFresh() {
        return this.action != -1 && this.action < 3;
    }

    /**
     * Returns the number of levels gained. At the cap from isReady exp is reset to the current
     * level's threshold; at 99 it is pinned there. Otherwise exp ends up as pendingExp / 100, so
     * pendingExp has to be set first, as gainExpBonus and fillExp do.
     */
    public final int gainExp(int gain) {
        if (isReady()) {
            this.exp = expForLevel(this.level);
            return 0;
        } else if (99 > this.level) {
            this.exp += gain;
            // Whatever gain added, exp is replaced by pendingExp / 100 here, so gain has no
            // lasting effect.
            if (this.exp != this.pendingExp / 100) {
                this.exp = this.pendingExp / 100;
            }
            if (expForLevel(99) < this.exp) {
                this.exp = expForLevel(99);
            }
            // Finds the highest level whose threshold exp meets. Example: exp 50 passes 16 at
            // level 2 and 48 at level 3 but not 128 at 4, so the level becomes 3.
            int i = 1;
            int levels = 1;
            while (true) {
                i++;
                if (expForLevel(i) > this.exp) {
                    break;
                }
                levels = i;
            }
            levels -= this.level;
            if (levels > 0) {
                this.level = levels + this.level;
                recalcStats(this.level);
                applySkills(true);
                return levels;
            }
            return 0;
        } else {
            this.exp = expForLevel(99);
            this.level = 99;
            return 0;
        }
    }

    /**
     * Wraps to 0 after the last frame of the current mode's set.
     */
    public final void nextFrame() {
        this.modeFrame = (this.modeFrame + 1) % gameData.frameBank.sets[this.mode].frameCount();
    }

    public final void resetFrame() {
        this.modeFrame = 0;
    }

    public final Vector getSkills() {
        return this.skillIds;
    }

    /**
     * Rank follows the element unless an equipped job-0 item has a rankOverride other than -1,
     * which wins.
     */
    public final int getRank() {
        int rank = typeRanks[this.elementType];
        for (int i = 0; i < this.skillIds.size(); i++) {
            Unit2 s = gameData.unit2s[((Integer) this.skillIds.elementAt(i)).intValue()];
            if (s.job == 0 && s.rankOverride != -1) {
                return s.rankOverride;
            }
        }
        return rank;
    }

    /**
     * True when hp and attack are at least their full values including item bonuses.
     */
    public final boolean meetsRequirements() {
        return this.hp >= getStat(0, true) && this.attack >= getStat(2, true);
    }

    /**
     * Grades one value into 0 to 5: 0 when the value is 0, otherwise 1 plus the number of cut-offs
     * it reaches, and 5 above all four. Example: nr 1 with stats[1] 700 reaches 350 and 620 but
     * not 820, giving 3.
     */
    public final int getTier(int nr) {
        int tier = 0;
        int value = 0;
        if (nr == 0) {
            value = this.exp;
        }
        if (nr == 1) {
            value = this.stats[1];
        }
        if (nr == 2) {
            value = this.stats[3];
        }
        if (nr == 3) {
            value = this.stats[5];
        }
        if (nr == 4) {
            value = this.stats[7];
        }
        if (nr == 5) {
            value = this.stats[9];
        }
        if (nr == 6) {
            value = this.stats[11];
        }
        if (value == 0) {
            return 0;
        }
        int i = 0;
        while (true) {
            if (i >= statThresholds[nr].length) {
                tier = -1;
                break;
            } else if (value < statThresholds[nr][i]) {
                tier = i + 1;
                break;
            } else {
                i++;
            }
        }
        if (tier == -1) {
            tier = 5;
        }
        return tier;
    }

    public final int getElement() {
        int element = this.elementType;
        for (int i = 0; i < this.skillIds.size(); i++) {
            Unit2 s = gameData.unit2s[((Integer) this.skillIds.elementAt(i)).intValue()];
            if (s.job == 0 && s.elementOverride != -1) {
                return s.elementOverride;
            }
        }
        return element;
    }

    /**
     * Percent multipliers per statusType and stat type, 0 when none applies; recalcStats asks for
     * types 0 to 5 and scales the level-99 value, while getStat adds the type-6 value of 10
     * directly.
     */
    public final int bonusFor(int type) {
        int bonus = 0;
        if (this.statusType != 0) {
            if (this.statusType == 1) {
                if (type == 4) {
                    bonus = 110;
                }
            } else if (this.statusType == 2) {
                if (type == 5) {
                    bonus = 130;
                }
            } else if (this.statusType == 3) {
                if (type == 3) {
                    bonus = 110;
                }
            } else if (this.statusType == 4) {
                if (type == 6) {
                    bonus = 10;
                }
            } else if (this.statusType == 5) {
                if (type == 2) {
                    bonus = 110;
                } else if (type == 8) {
                    bonus = 150;
                }
            } else if (this.statusType == 6 && type == 7) {
                bonus = 120;
            }
        }
        return bonus;
    }

    /**
     * Walks from the last slot so removals keep earlier indices valid; each item gets one ap back,
     * and skill records are left in place.
     */
    public final void clearSkills() {
        for (int i = this.skillIds.size() - 1; i >= 0; i--) {
            gameData.unit2s[((Integer) this.skillIds.elementAt(i)).intValue()].addAp(1);
            this.skillIds.removeElementAt(i);
        }
    }

    public final void clearLinks() {
        this.skillRecords.removeAllElements();
    }

    public final Vector getLinks() {
        return this.skillRecords;
    }

    /**
     * True when battleA, battleB, battleE or battleF differs from its reset value.
     */
    public final boolean hasAbnormal() {
        return this.battleA != -1 || this.battleB != -1 || this.battleF == (byte) 0 || this.battleE == (byte) 0;
    }

    /**
     * Clears flagA on the SkillData of every recorded skill, looked up in gameData.skillData.
     */
    public final void resetLinks() {
        for (int i = 0; i < this.skillRecords.size(); i++) {
            gameData.skillData[((int[]) this.skillRecords.elementAt(i))[0]].flagA = 0;
        }
    }

    /**
     * Out-of-range slots are ignored. Records whose source is the removed item go with it, while
     * level-learned ones (-1) stay; the item gets one ap back.
     */
    public final void removeSkill(int i) {
        if (i >= 0 && i < this.skillIds.size()) {
            int skill_id = ((Integer) this.skillIds.elementAt(i)).intValue();
            for (int j = this.skillRecords.size() - 1; j >= 0; j--) {
                if (skill_id == ((int[]) this.skillRecords.elementAt(j))[1]) {
                    this.skillRecords.removeElementAt(j);
                }
            }
            gameData.unit2s[skill_id].addAp(1);
            this.skillIds.removeElementAt(i);
            // Lost item bonuses can lower the maxima, so hp and attack are clamped to them.
            if (getStat(0, true) < this.hp) {
                this.hp = getStat(0, true);
            }
            if (getStat(2, true) < this.attack) {
                this.attack = getStat(2, true);
            }
        }
    }

    /**
     * Converts exp plus bonus into pendingExp hundredths and lets gainExp apply it; true when at
     * least one level was gained.
     */
    public final boolean gainExpBonus(int bonus) {
        if (99 <= this.level) {
            this.exp = expForLevel(99);
            this.level = 99;
            return false;
        }
        this.pendingExp = this.exp * 100;
        this.pendingExp += bonus * 100;
        if (gainExp(1) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Recomputes each current value from baseValues and the level-99 entry, then refills hp and
     * attack. The level-99 entry is scaled only in a local, so stats keep their stored targets.
     */
    public final void recalcStats(int level) {
        Unit base = gameData.units[this.index];
        for (int i = 0; i < this.stats.length; i++) {
            if (i % 2 == 1) {
                int origin = this.baseValues[i - 1];
                int bases = this.stats[i + 0];
                int rank = -1;
                if (i == 1) {
                    rank = 0;
                }
                if (i == 3) {
                    rank = 1;
                }
                if (i == 5) {
                    rank = 2;
                }
                if (i == 7) {
                    rank = 3;
                }
                if (i == 9) {
                    rank = 4;
                }
                if (i == 11) {
                    rank = 5;
                }
                // rank is (i - 1) / 2 for i from 1 to 11; e.g. statusType 2 at i = 11 asks for
                // type 5 and multiplies the target by 130 percent.
                int rankup = bonusFor(rank);
                if (rank != -1 && rankup > 0) {
                    bases = (bases * rankup) / 100;
                }
                // Pair 10/11 gets no growth bonus; the others get it when level lies within
                // growthStart to growthEnd or has reached growthEnd.
                if (!(i == 10 || i == 11)) {
                    if ((base.growthStart <= level && level <= base.growthEnd) || base.growthEnd <= level) {
                        int growthBonus = (((this.rankBonus + 1) * 3) * bases) / 100;
                        if (growthBonus <= 0) {
                            growthBonus = 1;
                        }
                        int add = 0;
                        // Adds the bonus once per level from growthStart up to growthEnd - 1,
                        // stopping at the current level. Example: rankBonus 0 and target 200 give
                        // 6 per step; growth 10 to 15 at level 12 adds 3 steps, 18.
                        for (int j = base.growthStart; j < base.growthEnd && j <= level; j++) {
                            add += growthBonus;
                        }
                        bases += add;
                    }
                }
                // Same interpolation as copyAtLevel, applied to the scaled target.
                this.stats[i - 1] = ((bases - origin) * level / 99) + origin;
            }
        }
        this.hp = this.stats[0];
        this.attack = this.stats[2];
    }

    /**
     * Reads the range from the template at this unit's index, both bounds inclusive.
     */
    public final boolean isInGrowthRange() {
        Unit base = gameData.units[this.index];
        return base.growthStart <= this.level && this.level <= base.growthEnd;
    }

    /**
     * Sums getDeficit over equipped items, skipping slot exclude; -1 skips none.
     */
    public final int totalSkillCost(int exclude) {
        int num = 0;
        for (int i = 0; i < this.skillIds.size(); i++) {
            if (exclude != i) {
                num += gameData.unit2s[((Integer) this.skillIds.elementAt(i)).intValue()].getDeficit();
            }
        }
        return num;
    }

    public final int[] getStats() {
        return this.stats;
    }

    public final int remainingCapacity(int exclude) {
        return this.cap - totalSkillCost(exclude);
    }

    public final int remainingFree() {
        return remainingCapacity(-1);
    }

    /**
     * Returns 0 when both elements are 0 or no relation holds, 2 for the same element, 3 when only
     * this unit's element is 0, 4 when only affinity is 0, and 1 for the listed pairs; e.g.
     * elementType 3 against 1 gives 1, but 1 against 3 gives 0.
     */
    public final int elementAffinity(int affinity) {
        if (affinity == 0 && this.elementType == 0) {
            return 0;
        }
        if (affinity == 0 || this.elementType == 0) {
            if (this.elementType == 0 && affinity != 0) {
                return 3;
            }
            if (this.elementType != 0 && affinity == 0) {
                return 4;
            }
        }
        if (affinity == this.elementType) {
            return 2;
        }
        if ((this.elementType == 1 && affinity == 2)
                || (this.elementType == 2 && affinity == 5)
                || (this.elementType == 3 && affinity == 1)
                || (this.elementType == 4 && affinity == 3)
                || (this.elementType == 5 && affinity == 4)) {
            return 1;
        }
        return 0;
    }

    /**
     * At 99 it only pins exp and level; otherwise pendingExp starts from the current exp in
     * hundredths.
     */
    public final void fillExp() {
        if (99 <= this.level) {
            this.exp = expForLevel(99);
            this.level = 99;
            return;
        }
        this.pendingExp = this.exp * 100;
        // Adds 5 exp (500 hundredths) per step and stops when gainExp reports at least one
        // level gained, or when isReady reports the level cap.
        do {
            this.pendingExp += 500;
        } while (gainExp(1) == 0 && !isReady());
    }

    public final int totalCost() {
        return totalSkillCost(-1);
    }

    /**
     * Items whose skillIds array starts with kind contribute its second entry; items with an empty
     * array are skipped.
     */
    public final int sumSkillBonus(int kind) {
        int total = 0;
        for (int i = 0; i < this.skillIds.size(); i++) {
            Unit2 s = gameData.unit2s[((Integer) this.skillIds.elementAt(i)).intValue()];
            if (s.skillIds.length > 0 && s.skillIds[0] == kind) {
                total += s.skillIds[1];
            }
        }
        return total;
    }

    public final String getPersonality() {
        return personalityNames[this.statusType];
    }

    /**
     * The cap is stats[0] of the current level of the building findBuildingByType(14) returns, or
     * 20 when it returns null.
     */
    public final boolean isReady() {
        Facility b = VillageState.findBuildingByType(14);
        return b == null ? 20 <= this.level : b.getCurrentLevel().stats[0] <= this.level;
    }

    public final boolean hasAction() {
        return this.action != -1;
    }

    public final int totalStat(int kind) {
        return getStat(kind, true);
    }
}
