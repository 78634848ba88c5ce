/*
 * Holds the live state of one unit on a MapCell. It is built either from a cell and a card or by
 * readFrom, and writeTo saves it in the same field order. Stats combine the card's skillIds with
 * optional per-unit offsets in extraStats, and getTierBonus and getPercent grade them against the
 * static threshold rows. addProgress turns progress into a level from 0 to 3 for boss kinds.
 * findEntry looks up the matching Unit in the shared unit lists by cell position and groupId.
 */
package battle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import game.GameState;
import game.data.Card;
import ralrarex.android.util.DataStreams;

public final class UnitState {
    private static GameState data = null;
    // per-stat thresholds for the bonus tiers
    private static int[][] thresholds = new int[][]{new int[]{1, 15, 25, 75, 250}, new int[]{10, 30, 50, 80, 150}, new int[]{1, 5, 25, 125, 500}, new int[]{1, 15, 25, 75, 250}};
    /**
     * Set only by the three-argument constructor, and findEntry needs it whenever groupId is not
     * -1.
     */
    public MapCell cell = null;
    public byte flag = (byte) 0;
    /**
     * Null means stats come straight from the card. Otherwise the four offsets are added to the
     * card's values.
     */
    public short[] extraStats;
    public byte fireRate;
    public int groupId;
    /**
     * Each element is a one-element short array. writeTo stores the count in a single byte.
     */
    public Vector items;
    /**
     * Each element is a one-element short array holding a card index. The first one overrides the
     * stage in getEffectiveStage.
     */
    public Vector linkedUnits;
    public int level;
    public byte mode;
    public byte moveMode;
    public int progress;
    public byte slot;
    public byte state = (byte) 1;
    public int stageId;
    public byte phase = (byte) 1;
    public int shots;

    public byte attackMode;

    public UnitState() {
        mode = (byte) -1;
        slot = (byte) -1;
        extraStats = null;
        fireRate = 1;
        moveMode = (byte) 1;
        attackMode = (byte) 0;
        weaponKind = (byte) 0;
        linkedUnits = new Vector();
        items = new Vector();
        phase = (byte) 1;
        groupId = -1;
        if (data == null) {
            data = GameState.getInstance();
        }
    }

    public byte weaponKind;
    public void addProgress(int i) {
        this.progress += i;
        if (data.cards[this.stageId].isBossKind()) {
            // Only boss kinds change level here. With progress 50 and a card attack of 100: 5000 /
            // 100 = 50, then 50 / 20 - 1 = 1, and the result is clamped to 0 through 3.
            this.level = ((this.progress * 100) / getDefaultDivisor()) / 20 - 1;
            if (3 < this.level) {
                this.level = 3;
            }
            if (this.level < 0) {
                this.level = 0;
            }
        }
    }

    public UnitState(MapCell mapCell, Card card, byte projectileState) {
        mode = (byte) -1;
        slot = (byte) -1;
        extraStats = null;
        fireRate = 1;
        moveMode = (byte) 1;
        attackMode = (byte) 0;
        weaponKind = (byte) 0;
        linkedUnits = new Vector();
        items = new Vector();
        phase = (byte) 1;
        groupId = -1;
        if (data == null) {
            data = GameState.getInstance();
        }
        this.cell = mapCell;
        this.stageId = card.index;
        this.state = projectileState;
        this.shots = 0;
        this.phase = (byte) 1;
        this.groupId = -1;
        this.progress = 0;
        this.mode = (byte) -1;
        this.slot = (byte) -1;
        this.fireRate = 1;
        this.moveMode = (byte) 1;
        this.attackMode = (byte) 0;
        // Starts from the cell's level and defense, so setOwnDefense values carry into a new unit.
        this.weaponKind = mapCell.level;
        this.level = mapCell.defense;
        // Kind 32 takes priority and gives 2. Kind 6 gives 1.
        if (card.matchesKind(32)) {
            this.weaponKind = (byte) 2;
        } else if (card.matchesKind(6)) {
            this.weaponKind = (byte) 1;
        } else if (mapCell.isSpecial() && !card.matchesKind(19)) {
            this.weaponKind = (byte) 1;
        }
        this.linkedUnits = new Vector();
        this.extraStats = null;
        // A card luck of 0 gives four zero offsets that getStat adds to the card values.
        if (card.luck == 0) {
            this.extraStats = new short[4];
        }
    }

    /**
     * Reads the fields in exactly the order writeTo writes them, so any change to one must be
     * mirrored in the other. The cell field stays null.
     */
    public void readFrom(InputStream inputStream) {
        this.stageId = DataStreams.readInt(inputStream);
        this.state = DataStreams.readFully(inputStream, 1)[0];
        this.shots = DataStreams.readInt(inputStream);
        this.phase = DataStreams.readFully(inputStream, 1)[0];
        this.groupId = DataStreams.readInt(inputStream);
        this.progress = DataStreams.readInt(inputStream);
        this.mode = DataStreams.readFully(inputStream, 1)[0];
        this.slot = DataStreams.readFully(inputStream, 1)[0];
        // A marker byte of 0 means four shorts follow.
        if (DataStreams.readFully(inputStream, 1)[0] == (byte) 0) {
            this.extraStats = new short[4];
            for (int i = 0; i < this.extraStats.length; i++) {
                this.extraStats[i] = DataStreams.readShort(inputStream);
            }
        } else {
            this.extraStats = null;
        }
        this.fireRate = DataStreams.readFully(inputStream, 1)[0];
        this.moveMode = DataStreams.readFully(inputStream, 1)[0];
        this.attackMode = DataStreams.readFully(inputStream, 1)[0];
        this.weaponKind = DataStreams.readFully(inputStream, 1)[0];
        this.level = DataStreams.readInt(inputStream);
        this.linkedUnits = new Vector();
        // A marker of 0 means an int count and that many shorts follow. Otherwise the list stays
        // empty.
        if (DataStreams.readByte(inputStream) == (byte) 0) {
            int linkCount = DataStreams.readInt(inputStream);
            for (int n = 0; n < linkCount; n++) {
                this.linkedUnits.addElement(new short[]{DataStreams.readShort(inputStream)});
            }
        }
        // A single byte, matching the byte cast in writeTo.
        byte itemCount = DataStreams.readByte(inputStream);
        this.items = new Vector();
        for (int n = 0; n < itemCount; n++) {
            short item = DataStreams.readShort(inputStream);
            this.items.addElement(new short[]{item});
        }
    }

    public void writeTo(OutputStream outputStream) throws IOException {
        int i;
        DataStreams.writeInt(outputStream, this.stageId);
        outputStream.write(this.state);
        DataStreams.writeInt(outputStream, this.shots);
        outputStream.write(this.phase);
        DataStreams.writeInt(outputStream, this.groupId);
        DataStreams.writeInt(outputStream, this.progress);
        outputStream.write(this.mode);
        outputStream.write(this.slot);
        // Writes marker 0 followed by four shorts, or marker 1 when there are no offsets.
        if (this.extraStats != null) {
            outputStream.write((byte) 0);
            for (i = 0; i < 4; i++) {
                DataStreams.writeShort(outputStream, this.extraStats[i]);
            }
        } else {
            outputStream.write(1);
        }
        outputStream.write(this.fireRate);
        outputStream.write(this.moveMode);
        outputStream.write(this.attackMode);
        outputStream.write(this.weaponKind);
        DataStreams.writeInt(outputStream, this.level);
        // An empty list is written as marker 1 with no count.
        if (this.linkedUnits.size() > 0) {
            outputStream.write(0);
            DataStreams.writeInt(outputStream, this.linkedUnits.size());
            for (i = 0; i < this.linkedUnits.size(); i++) {
                DataStreams.writeShort(outputStream, ((short[]) this.linkedUnits.elementAt(i))[0]);
            }
        } else {
            outputStream.write(1);
        }
        // The count is cast to one byte. canAddItem only reports room while there are fewer than 5
        // items.
        outputStream.write((byte) this.items.size());
        for (i = 0; i < this.items.size(); i++) {
            DataStreams.writeShort(outputStream, ((short[]) this.items.elementAt(i))[0]);
        }
    }


    public boolean isAlive() {
        return this.state == (byte) 0;
    }

    public int getRankTier() {
        // With a count of 40: 30 shots give 75 percent and tier 2, 20 shots give 50 percent and
        // tier 1, and 10 shots give tier 0.
        int i = (this.shots * 100) / getDivisor();
        if (75 <= i) {
            return 2;
        }
        return 40 <= i ? 1 : 0;
    }

    public int getStat(int i) {
        // Without offsets, a valid index returns the card's skill value as it is.
        if (this.extraStats == null && GameState.isValidIndex(data.cards[this.stageId].skillIds, i)) {
            return data.cards[this.stageId].skillIds[i];
        }
        // With offsets, an index outside them gives 0. Otherwise the result is the offset plus the
        // card's base value.
        if (!GameState.isValidIndex(this.extraStats, i)) {
            return 0;
        }
        return this.extraStats[i] + data.cards[this.stageId].skillIds[i];
    }

    public int getTierBonus(int i) {
        int stat = getStat(i);
        boolean negative = stat < 0;
        stat = Math.abs(stat);
        if (stat == 0) {
            return 0;
        }
        int bonus = 0;
        // The rows rise, so the last threshold passed wins. For stat 0 with value 30, thresholds
        // 1, 15 and 25 pass and the bonus is 30. A value of -30 gives -30.
        for (int t = 0; t < thresholds[i].length; t++) {
            if (thresholds[i][t] <= stat) {
                bonus = (t + 1) * 10;
            }
        }
        return negative ? -bonus : bonus;
    }

    public boolean isUnassigned() {
        return this.groupId == -1;
    }

    public int getPercent(int i) {
        int stat = getStat(i);
        if (stat <= 0) {
            return 0;
        }
        // Below the first step the result scales to it. For row 1 and a value of 5, that is 500 /
        // 10 = 50.
        if (stat < thresholds[i][0]) {
            return (stat * 100) / thresholds[i][0];
        }
        // Inside a step the value is divided by the upper bound. For row 1 and a value of 40, that
        // is 4000 / 50 = 80. Values at or above the last threshold give 100.
        for (int t = 1; t < thresholds[i].length; t++) {
            int lower = thresholds[i][t - 1];
            int upper = thresholds[i][t];
            if (lower <= stat && stat < upper) {
                return (stat * 100) / upper;
            }
        }
        return 100;
    }

    public boolean isStageCleared() {
        return data.cards[this.stageId].hasEnemies();
    }

    public int getDivisor() {
        // A count of zero or less becomes 1, so getRankTier never divides by zero.
        return data.cards[this.stageId].count <= 0 ? 1 : data.cards[this.stageId].count;
    }

    public int getDefaultDivisor() {
        // An attack of zero or less becomes 1 for addProgress and getProgressPercent.
        return data.cards[this.stageId].attack <= 0 ? 1 : data.cards[this.stageId].attack;
    }

    public int getProgressPercent() {
        return (this.progress * 100) / getDefaultDivisor();
    }

    public Unit findEntry() {
        if (this.groupId == -1) {
            return null;
        }
        // Scans every list for a Unit whose destination equals this cell's position and whose
        // serial equals groupId. Negative destinations never match.
        for (int i = 0; i < data.unitLists.length; i++) {
            Vector vector = data.unitLists[i];
            for (int i2 = 0; i2 < vector.size(); i2++) {
                Unit unit = (Unit) vector.elementAt(i2);
                if (unit.destX >= 0 && unit.destY >= 0 && unit.destX == this.cell.getPosX() && unit.destY == this.cell.getPosY() && unit.serial == this.groupId) {
                    return unit;
                }
            }
        }
        return null;
    }

    public int getIncome() {
        int i = 0;
        Card card = data.cards[this.stageId];
        if (card.gold <= 0) {
            return 0;
        }
        // Negative stats count as 0. For example, gold 10, stat 0 of 30 and stat 3 of -5 give 10 +
        // 30 / 20 = 11.
        int stat = getStat(0);
        if (stat < 0) {
            stat = 0;
        }
        int stat2 = getStat(3);
        if (stat2 >= 0) {
            i = stat2;
        }
        return card.gold + ((stat + i) / 20);
    }

    public int getBonus() {
        Card card = data.cards[this.stageId];
        return card.exp;
    }

    public Card getStage() {
        return data.cards[this.stageId];
    }

    public Card getEffectiveStage() {
        // Uses the first linked card index in place of the unit's own stage.
        if (this.linkedUnits.size() <= 0) {
            return getStage();
        }
        return data.cards[((short[]) this.linkedUnits.firstElement())[0]];
    }

    public boolean hasLinkedUnits() {
        return this.linkedUnits.size() > 0;
    }

    public boolean hasIncome() {
        return getStage().gold > 0;
    }

    public boolean canAddItem() {
        return this.items.size() < 5;
    }
}
