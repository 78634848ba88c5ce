/*
 * Represents a goal parsed from one text record, whose params hold a check type and a threshold.
 * isSatisfied compares the threshold against live counts read from the shared GameState. setResult
 * records the first completion, after which isSatisfied stays false until reset. describe fills
 * the text placeholder with a label built from the same params, and draw picks an icon cell
 * depending on whether a result is set. Only state, flag and result are saved and restored.
 */
package game.data;

import game.GameState;
import battle.MapCell;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.ui.RenderCanvas;
import ralrarex.android.ui.RenderImage;
import ralrarex.android.util.DataStreams;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.Tokenizer;

public final class Condition extends GameObject {
    /**
     * Within this class, this field hides the inherited GameObject.game. Only parse fills it.
     */
    private static GameState game = null;

    public String tooltip;
    public int offsetX;
    public int offsetY;
    public int[] params;
    public String text;
    public int target;
    public int amount;
    public byte state;
    public byte flag;
    /**
     * -1 means no result yet. Otherwise the value is count * 100 + index.
     */
    private int result;
    public byte initialState;
    public byte extra;

    public Condition() {
        this.tooltip = "";
        this.state = 1;
        this.flag = 0;
        this.result = -1;
    }

    /**
     * Tokens are read in a fixed order. Semicolons in the tooltip become commas.
     */
    public static Condition parse(final String source) {
        if (Condition.game == null) {
            Condition.game = GameState.getInstance();
        }
        final Tokenizer tokenizer = new Tokenizer(source);
        final Condition condition = new Condition();
        condition.index = tokenizer.nextInt();
        condition.tooltip = tokenizer.next().replace(';', ',');
        condition.offsetX = tokenizer.nextInt();
        condition.offsetY = tokenizer.nextInt();
        condition.params = tokenizer.nextIntArray();
        condition.text = tokenizer.next();
        condition.target = tokenizer.nextInt();
        condition.amount = tokenizer.nextInt();
        condition.initialState = tokenizer.nextByte();
        return condition;
    }

    @Override
    public final void reset() {
        // Restores the parsed starting state and clears any recorded result, so isSet becomes
        // false again.
        this.state = (byte)this.initialState;
        this.flag = 0;
        this.result = -1;
    }

    // Stores count and index packed into one value; only the first result is kept.
    public final void setResult(final int count, final int index) {
        // Recording a result also sets state to 0. For example, count 3 and index 7 store 307.
        // index must stay within 0 to 99, or getCount and getIndex decode it wrongly.
        if (this.result == -1) {
            this.state = 0;
            this.result = count * 100 + index;
        }
    }

    /**
     * Reads two bytes and then one int, mirroring writeTo.
     */
    @Override
    public final void readFrom(final InputStream in) {
        this.state = DataStreams.readFully(in, 1)[0];
        this.flag = DataStreams.readFully(in, 1)[0];
        this.result = DataStreams.readInt(in);
    }

    @Override
    public final void writeTo(final OutputStream out) throws IOException {
        out.write(this.state);
        out.write(this.flag);
        DataStreams.writeInt(out, this.result);
    }

    public final void drawAt(final RenderCanvas canvas, final int y) {
        // Draws at the fixed x of 23, with the offset cell honored once a result is set.
        this.draw(canvas, 23, y, false);
    }

    /**
     * Takes the cell size from part 0 of icon set 65: box[1] picks the image, and box[4] and
     * box[5] give the width and height. An unset condition shows the top-left cell unless
     * ignoreOffset is true. Otherwise it shows the cell at column offsetX and row offsetY, so
     * offsetX 2 with width 30 reads from x 60.
     */
    public final void draw(final RenderCanvas canvas, final int x, final int y, final boolean ignoreOffset) {
        final int[] box = Condition.game.iconBank.sets[65].getPart(0, 0);
        final RenderImage background = Condition.game.iconBank.images[box[1]];
        if (!this.isSet() && !ignoreOffset) {
            canvas.drawRegion(background, x, y, 0, 0, box[4], box[5]);
        }
        else {
            canvas.drawRegion(background, x, y, this.offsetX * box[4], this.offsetY * box[5], box[4], box[5]);
        }
    }

    public final boolean isSet() {
        return this.result != -1;
    }

    public final int getCount() {
        // On an unset result of -1, integer division gives 0 here, while getIndex gives -1.
        return this.result / 100;
    }

    public final int getIndex() {
        return this.result % 100;
    }

    public final String describe() {
        // Needs at least two params and returns an empty string otherwise. Types 7 and 8 show a
        // town name, type 2 adds digit grouping, and type 15 and any unknown type give an empty
        // label. All other types show the plain number.
        if (!GameState.isValidIndex(this.params, 1)) {
            return "";
        }
        final int type = this.params[0];
        final int value = this.params[1];
        String label = "";
        if (type == 0) {
            label = "" + value;
        }
        if (type == 1) {
            label = "" + value;
        }
        if (type == 2) {
            label = GameState.formatWithCommas(value);
        }
        if (type == 3) {
            label = "" + value;
        }
        if (type == 4) {
            label = "" + value;
        }
        if (type == 5) {
            label = "" + value;
        }
        if (type == 6) {
            label = "" + value;
        }
        if (type == 7) {
            label = Condition.game.towns[value].getName();
        }
        if (type == 8) {
            label = Condition.game.towns[value].getName();
        }
        if (type == 9) {
            label = "" + value;
        }
        if (type == 10) {
            label = "" + value;
        }
        if (type == 11) {
            label = "" + value;
        }
        if (type == 12) {
            label = "" + value;
        }
        if (type == 13) {
            label = "" + value;
        }
        if (type == 14) {
            label = "" + value;
        }
        if (type == 15) {
            label = "";
        }
        if (type == 16) {
            label = "" + value;
        }
        return StringUtil.fillPlaceholder(this.text, label);
    }

    @Override
    public final boolean isSatisfied() {
        // Returns false once a result is recorded, so a condition completes only once, and also
        // when params has fewer than two entries. params[0] selects the check, and params[1] is
        // the threshold that the live count must reach or exceed. A failing check falls through to
        // the final false.
        if (this.isSet() || !GameState.isValidIndex(this.params, 1)) {
            return false;
        }
        final int type = this.params[0];
        final int value = this.params[1];
        if (type == 0 && value <= Condition.game.village.getHomeTown().state) {
            return true;
        }
        // One entry of unitLists[0] is left out of the count. With 5 entries, a value of 4 passes.
        if (type == 1 && value <= Condition.game.unitLists[0].size() - 1) {
            return true;
        }
        if (type == 2 && value <= Condition.game.village.getHomeTown().getProgressPercent()) {
            return true;
        }
        if (type == 3 && value <= Condition.game.village.getHomeTown().countByFlag(2)) {
            return true;
        }
        if (type == 4 && value <= Condition.game.village.getPrimaryVillage().getOpenCells().size()) {
            return true;
        }
        if (type == 5) {
            int active = 0;
            for (int i = 0; i < Condition.game.missions.length; ++i) {
                if (Condition.game.missions[i].hasText()) {
                    ++active;
                }
            }
            if (value <= active) {
                return true;
            }
        }
        if (type == 6) {
            // Types 6, 15 and 16 return their check directly. Here value indexes an array, so it
            // must be in range.
            return Condition.game.cities[value].isComplete();
        }
        if (type == 7 && 100 <= Condition.game.towns[value].getOwnedPercent()) {
            return true;
        }
        if (type == 8 && 100 <= Condition.game.towns[value].getProgressPercent()) {
            return true;
        }
        if (type == 9) {
            int idle = 0;
            for (int i = 0; i < Condition.game.units.length; ++i) {
                // Counts units whose battleE is zero.
                if (Condition.game.units[i].battleE == 0) {
                    ++idle;
                }
            }
            if (value <= idle) {
                return true;
            }
        }
        if (type == 10) {
            int active = 0;
            for (int i = 0; i < Condition.game.units.length; ++i) {
                if (Condition.game.units[i].mode == 0) {
                    ++active;
                }
            }
            if (value <= active) {
                return true;
            }
        }
        if (type == 11) {
            // Passes if any open cell's unit has stat 0 at or above value. Type 12 does the same
            // with stat 3.
            final Vector loot = Condition.game.village.getPrimaryVillage().getOpenCells();
            for (int j = 0; j < loot.size(); ++j) {
                if (value <= ((MapCell) loot.elementAt(j)).unit.getStat(0)) {
                    return true;
                }
            }
        }
        if (type == 12) {
            final Vector loot = Condition.game.village.getPrimaryVillage().getOpenCells();
            for (int j = 0; j < loot.size(); ++j) {
                if (value <= ((MapCell) loot.elementAt(j)).unit.getStat(3)) {
                    return true;
                }
            }
        }
        if (type == 13) {
            int cleared = 0;
            for (int k = 0; k < Condition.game.equipment.length; ++k) {
                // Null slots are skipped. Only equipment in state 0 (obtained) is counted.
                if (Condition.game.equipment[k] != null && Condition.game.equipment[k].state == 0) {
                    ++cleared;
                }
            }
            if (value <= cleared) {
                return true;
            }
        }
        if (type == 14) {
            // Passes if any single city, not the sum of all cities, has reached level value.
            for (int l = 0; l < Condition.game.cities.length; ++l) {
                if (value <= Condition.game.cities[l].level) {
                    return true;
                }
            }
        }
        if (type == 15) {
            return Condition.game.terrains[value].isPassable();
        }
        if (type == 16) {
            return value <= Condition.game.village.getHomeTown().progress;
        }
        return false;
    }
}
