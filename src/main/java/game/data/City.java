/*
 * Describes a city parsed from one text record, with mutable progress state that reset sets up and
 * that readFrom and writeTo save and restore in a fixed byte order. Level follows accumulated
 * cost. costForLevels turns a level into its total cost, and grow adds cost, caps it at the
 * level-99 cost and raises level through maxAffordableLevel. draw renders one row of the parsed
 * layout through the shared GameState sprite banks. The query methods combine this state with
 * GameState lists of encounters, towns and the home town.
 */
package game.data;

import game.GameState;
import battle.BattleUnit;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.ui.RenderCanvas;
import ralrarex.android.util.DataStreams;
import ralrarex.android.util.Tokenizer;

public final class City extends GameObject {
    public String name;
    public byte kind;
    public byte flags;
    public int count;
    public int maxLevel;
    public int[] itemIds;
    public String description;
    public int price;
    public String notes;
    public int cost;
    public int time;
    public int[][] layout;
    public int totalCost;
    public byte level;
    public byte locked;
    public int iconIndex;
    public byte progress;
    public byte active;
    public byte pending;
    public byte ready;
    public byte done;
    /** 1 while the city has a notice to show. */
    public byte notice;

    public City() {
        this.name = "";
        this.level = 0;
        this.locked = 1;
        this.iconIndex = -1;
        this.progress = 0;
        this.active = 1;
        this.pending = 1;
        this.ready = 1;
        this.done = 1;
    }

    /**
     * Returns 3 times the triangular number of levels, which is the total cost needed to reach
     * that level. For example, 3 gives 3 + 6 + 9 = 18, and 99 gives 14850. Zero or negative input
     * returns 0.
     */
    public static int costForLevels(final int levels) {
        int total = 0;
        for (int i = 0; i < levels; ++i) {
            total += (i + 1) * 3;
        }
        return total;
    }

    /**
     * Reads the fields in a fixed token order, so the source line must list them in exactly this
     * order. Tabs in description and notes become line breaks.
     */
    public static City parse(final String text) {
        if (City.game == null) {
            City.game = GameState.getInstance();
        }
        final Tokenizer tokenizer = new Tokenizer(text);
        final City city = new City();
        city.index = tokenizer.nextInt();
        city.name = tokenizer.next();
        city.kind = (byte)tokenizer.nextByte();
        city.flags = (byte)tokenizer.nextByte();
        city.count = tokenizer.nextInt();
        city.maxLevel = tokenizer.nextInt();
        city.itemIds = tokenizer.nextIntArray();
        city.description = tokenizer.next().replace('\t', '\n');
        city.price = tokenizer.nextInt();
        city.notes = tokenizer.next().replace('\t', '\n');
        city.cost = tokenizer.nextInt();
        city.time = tokenizer.nextInt();
        city.layout = tokenizer.nextIntMatrix();
        return city;
    }

    /**
     * Finds the highest level whose cumulative cost fits within totalCost, and never returns less
     * than 1. With totalCost 20, level 2 costs 9 and level 3 costs 18, while level 4 costs 30, so
     * it returns 3.
     */
    private int maxAffordableLevel() {
        int level = 1;
        int best = 1;
        while (true) {
            ++level;
            if (costForLevels(level) > this.totalCost) {
                break;
            }
            best = level;
        }
        return best;
    }

    /**
     * Starts at maxLevel and sets totalCost to that level's exact cost, so that later growth and
     * maxAffordableLevel agree with the level. pending takes the parsed kind.
     */
    @Override
    public final void reset() {
        this.level = (byte)this.maxLevel;
        this.locked = 1;
        this.progress = 0;
        this.totalCost = costForLevels(this.level);
        this.pending = this.kind;
        this.active = 1;
        this.ready = 1;
        this.done = 1;
    }

    /**
     * Reads eight single bytes and one int in the same order that writeTo writes them. Changing
     * one order without the other misreads every later field.
     */
    @Override
    public final void readFrom(final InputStream in) {
        this.pending = DataStreams.readFully(in, 1)[0];
        this.flags = DataStreams.readFully(in, 1)[0];
        this.level = DataStreams.readFully(in, 1)[0];
        this.locked = DataStreams.readFully(in, 1)[0];
        this.progress = DataStreams.readFully(in, 1)[0];
        this.totalCost = DataStreams.readInt(in);
        this.active = DataStreams.readFully(in, 1)[0];
        this.ready = DataStreams.readFully(in, 1)[0];
        this.done = DataStreams.readFully(in, 1)[0];
    }

    @Override
    public final void writeTo(final OutputStream out) throws IOException {
        out.write(this.pending);
        out.write(this.flags);
        out.write(this.level);
        out.write(this.locked);
        out.write(this.progress);
        DataStreams.writeInt(out, this.totalCost);
        out.write(this.active);
        out.write(this.ready);
        out.write(this.done);
    }

    /**
     * Each layout row holds a draw type, x, y and a bank index. A cell outside layout draws
     * nothing, and so does any type other than 0 to 3. Frame numbers are wrapped by the chosen
     * animation set's frame count, so any animFrame value stays in range.
     */
    public final void draw(final RenderCanvas canvas, final int cell, final int offsetX, final int offsetY, final int animFrame) {
        if (!GameState.isValidIndex(this.layout, cell)) {
            return;
        }
        final int[] entry = this.layout[cell];
        if (entry[0] == 0) {
            int anim = 37;
            // Rows longer than four values switch to animation 40 and add icon 50, drawn 18 pixels
            // above the unit.
            if (4 < entry.length) {
                anim = 40;
            }
            City.game.unitSprites[entry[3]].draw(canvas, entry[1] + offsetX, entry[2] + offsetY, anim, animFrame % City.game.animationBank.sets[anim].frameCount());
            if (anim == 40) {
                City.game.iconBank.draw(canvas, entry[1] + offsetX, entry[2] + offsetY - 18, 50);
            }
        } else if (entry[0] == 1) {
            City.game.badges[entry[3]].draw(canvas, entry[1] + offsetX, entry[2] + offsetY);
        } else if (entry[0] == 2) {
            City.game.iconBank.draw(canvas, entry[1] + offsetX, entry[2] + offsetY, 26);
        } else if (entry[0] == 3) {
            City.game.structures[entry[3]].draw(canvas, entry[1] + offsetX, entry[2] + offsetY, 0, 3, animFrame % City.game.animationBank.sets[3].frameCount());
            City.game.iconBank.draw(canvas, entry[1] + offsetX - 12, entry[2] + offsetY, 51);
        }
    }

    public final boolean isOwnedBy(final BattleUnit unit) {
        // A null unit gives false. Otherwise it compares, by identity, against the object linked
        // from the unit's owner.
        return unit != null && this == unit.getOwner().getLinkedAction();
    }

    /** True once the city is unlocked (conquered). */
    public final boolean isBuilt() {
        return this.locked == 0;
    }

    /** True once the city has reached the top level. */
    public final boolean isComplete() {
        return 99 <= this.level;
    }

    public final boolean canBuild() {
        return this.active != 0 && this.pending == 0;
    }

    /**
     * Adds cost to totalCost, capped at costForLevels(99), then lifts level to the highest
     * affordable one, and returns true only when level actually rises. For example, from level 3
     * with totalCost 18, a cost of 12 gives 30 and level 4. A negative cost lowers totalCost but
     * never lowers level. At level 99 or above it only clamps level and totalCost, and returns
     * false.
     */
    public final boolean grow(final int cost) {
        boolean grew = false;
        if (99 <= this.level) {
            this.level = 99;
            this.totalCost = costForLevels(99);
        }
        else {
            this.totalCost += cost;
            if (costForLevels(99) <= this.totalCost) {
                this.totalCost = costForLevels(99);
            }
            if (this.maxAffordableLevel() - this.level > 0) {
                this.level = (byte)this.maxAffordableLevel();
                grew = true;
            }
        }
        return grew;
    }

    public final Resource getItem() {
        // iconIndex must be a valid index into towns, and the constructor's -1 is not one.
        return City.game.towns[this.iconIndex];
    }

    /**
     * Keeps the order of itemIds and includes only encounters whose mode is nonzero. A repeated id
     * appears twice.
     */
    public final Vector getItems() {
        final Vector result = new Vector();
        for (int i = 0; i < this.itemIds.length; ++i) {
            if (City.game.encounters[this.itemIds[i]].mode != 0) {
                result.addElement(City.game.encounters[this.itemIds[i]]);
            }
        }
        return result;
    }

    public final int getTier() {
        // Gives one tier per 8 levels, capped at 4. Level 20 gives 2, level 40 gives 4, and
        // anything below 8 gives 0.
        return 32 <= this.level ? 4 : ((24 <= this.level) ? 3 : ((16 <= this.level) ? 2 : ((8 <= this.level) ? 1 : 0)));
    }

    /**
     * An unlocked city always has outputs. A locked one has them only when some listed encounter
     * shows progress above zero, so an empty itemIds list gives false.
     */
    public final boolean hasOutputs() {
        boolean has = false;
        if (this.locked != 0) {
            for (int i = 0; i < this.itemIds.length; ++i) {
                if (City.game.encounters[this.itemIds[i]].progress > 0) {
                    has = true;
                    break;
                }
            }
        }
        else {
            has = true;
        }
        return has;
    }

    public final int getMaxSlots() {
        // Adds the number of entries the home town lists as owned, plus one, to the parsed count.
        return this.count + City.game.village.getHomeTown().listOwned().size() + 1;
    }
}
