/*
 * Holds one skill parsed from a text record by load, plus a two-byte flag pair that is the only
 * part saved and restored through writeTo, readFrom and reset. load reads the fields in a fixed
 * token order and, on first use, caches the GameState instance in a static field that getIcon
 * depends on. getKind and describe both branch on effectType: getKind folds it into a 0 or 1
 * class, and describe builds display text from rangeType and effectType unless customText
 * overrides it. rollValue draws a number using the first two entries of valueRange.
 */
package game.data;

import game.GameState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.DataStreams;
import ralrarex.android.util.Tokenizer;

public final class SkillData extends GameObject {
    /**
     * Shared by every SkillData and null until the first call to load; getIcon dereferences it, so
     * load has to run before any icon is requested.
     */
    private static GameState database = null;

    /**
     * flagA and flagB default to 1 and 0; reset restores these same values, and they are the only
     * fields the stream methods touch.
     */
    public byte flagA = 1;
    public byte flagB = 0;
    public int[] valueRange;

    public int iconIndex, rate, cost;
    public int effectType, rangeType, attribute;
    public String customText;
    public String name = "";

    public final Animation getIcon() {
        // Looks up the shared animation table by iconIndex and returns the result of copy() on
        // that entry rather than the entry itself; iconIndex must be a valid index into the table.
        return database.animations[this.iconIndex].copy();
    }

    @Override
    public final void reset() {
        flagA = 1;
        flagB = 0;
    }

    @Override
    public final void readFrom(InputStream input) {
        // Reads one byte for each flag in the same order writeTo writes them, so a written pair
        // reads back unchanged; write(int) keeps the low eight bits, which covers the whole byte
        // value including negatives.
        flagA = DataStreams.readFully(input, 1)[0];
        flagB = DataStreams.readFully(input, 1)[0];
    }

    @Override
    public final void writeTo(OutputStream output) throws IOException {
        output.write(this.flagA);
        output.write(this.flagB);
    }

    /** Returns 0 for attack, ailment and stat-down effects, 1 for the rest. */
    public final int getKind() {
        // Starts at 0 so effectType 0 stays 0; any value not listed, such as 19 or -1, falls to
        // the final else and yields 1. Example: effectType 15 gives 0, 12 gives 1.
        int x = 0;

        if (this.effectType != 0) {

            if (this.effectType == 1) {
                x = 1;
            } else if (this.effectType == 2) {
                x = 1;
            } else if (this.effectType == 3) {
                x = 1;
            } else if (this.effectType == 4) {
                x = 1;
            } else if (this.effectType == 5) {
                x = 1;
            } else if (this.effectType == 6) {
                x = 1;
            } else if (this.effectType == 7) {
                x = 0;
            } else if (this.effectType == 8) {
                x = 0;
            } else if (this.effectType == 9) {
                x = 0;
            } else if (this.effectType == 10) {
                x = 0;
            } else if (this.effectType == 11) {
                x = 1;
            } else if (this.effectType == 12) {
                x = 1;
            } else if (this.effectType == 13) {
                x = 1;
            } else if (this.effectType == 14) {
                x = 0;
            } else if (this.effectType == 15) {
                x = 0;
            } else if (this.effectType == 16) {
                x = 0;
            } else if (this.effectType == 17) {
                x = 1;
            } else if (this.effectType == 18) {
                x = 1;
            } else {
                x = 1;
            }
        }

        return x;

    }

    public final int rollValue() {
        // valueRange must hold at least two entries; its first two are passed as the bounds to
        // randomBetween.
        return GameState.randomBetween(this.valueRange[0], this.valueRange[1]);
    }

    public final String describe() {
        String s = "";

        // A non-empty customText replaces all generated text; customText must be non-null here.
        if (customText.length() > 0) {
            s = customText;
        } else {

            // rangeType 0 picks the single-target prefix and every other value the all-target
            // prefix; the effect phrase is then appended, and an effectType outside 0 to 18 leaves
            // just the prefix.
            if (this.rangeType == 0) {
                s = "1体";

            } else {
                s = "全体";

            }

            if (this.effectType == 0) {
                // attribute indexes Unit.elementNames, so it must be a valid index there.
                s += "に" + Unit.elementNames[this.attribute] + "属性攻撃";
            }

            if (this.effectType == 1) {
                s += "を回復";
            }

            if (this.effectType == 2) {
                s += "を大ケガから復帰";
            }

            if (this.effectType == 3) {
                s += "の毒をなおします";
            }

            if (this.effectType == 4) {
                s += "の混乱をなおします";
            }

            if (this.effectType == 5) {
                s += "の麻痺をなおします";
            }

            if (this.effectType == 6) {
                s += "を起こします";
            }

            if (this.effectType == 7) {
                s += "を毒にします";
            }

            if (this.effectType == 8) {
                s += "を混乱にします";
            }

            if (this.effectType == 9) {
                s += "を麻痺にします";
            }

            if (this.effectType == 10) {
                s += "を眠らせます";
            }

            if (this.effectType == 11) {
                // Types 11 to 13 and 14 to 16 use the same three stat indexes 2, 3 and 4,
                // differing only in the up or down suffix.
                s += "の" + Unit.statName(2, false) + "をアップ";
            }

            if (this.effectType == 12) {
                s += "の" + Unit.statName(3, false) + "をアップ";
            }

            if (this.effectType == 13) {
                s += "の" + Unit.statName(4, false) + "をアップ";
            }

            if (this.effectType == 14) {
                s += "の" + Unit.statName(2, false) + "をダウン";
            }

            if (this.effectType == 15) {
                s += "の" + Unit.statName(3, false) + "をダウン";
            }

            if (this.effectType == 16) {
                s += "の" + Unit.statName(4, false) + "をダウン";
            }

            if (this.effectType == 17) {
                s += "の状態異常をすべてなおします";
            }

            if (this.effectType == 18) {
                s += "のオーラをアップ";
            }

        }

        return s;
    }

    public static SkillData load(String string) {
        if (database == null) {
            database = GameState.getInstance();
        }
        // Tokens are consumed in a fixed order: index, name, effectType, rangeType, attribute,
        // valueRange, cost, iconIndex, rate and customText; the record text must list them the
        // same way.
        Tokenizer tokenizer = new Tokenizer(string);

        SkillData skill = new SkillData();
        skill.index = tokenizer.nextInt();
        skill.name = tokenizer.next();
        skill.effectType = tokenizer.nextInt();
        skill.rangeType = tokenizer.nextInt();
        skill.attribute = tokenizer.nextInt();
        skill.valueRange = tokenizer.nextIntArray();
        skill.cost = tokenizer.nextInt();
        skill.iconIndex = tokenizer.nextInt();
        skill.rate = tokenizer.nextInt();
        skill.customText = tokenizer.next();
        return skill;
    }
}
