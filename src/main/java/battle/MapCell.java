/*
 * Models one grid cell whose x and y are packed into a short. The cell keeps its own stage, level
 * and defense. Once a UnitState is attached, getStageIndex, getLevel and getDefenseValue read from
 * that unit instead. loadFrom, placeUnit and rebuild all end in assignUnit, which may build a unit
 * from a card unless the card is of kind 20 or 34. The remaining methods derive drawing, naming,
 * attach rules and position-scaled numbers from card lookups in the shared GameState.
 */
package battle;

import java.lang.reflect.Array;

import game.GameState;
import game.data.Card;
import game.data.City;
import ralrarex.android.ui.RenderCanvas;
import ralrarex.android.util.Tokenizer;

public final class MapCell {
    private static GameState data;
    public int defense;
    /**
     * Card index read by loadFrom. It is used whenever no unit sits on the cell, and it also gates
     * assignUnit, which does nothing while it is negative.
     */
    private int baseStage;
    public int cardIndex = -1;
    public byte layer = (byte) 1;
    public byte level;
    /**
     * When non-null, stage, level and defense are read from here rather than from the cell's own
     * fields.
     */
    public UnitState unit = null;
    // x in the low byte, y in the high byte
    private short position;
    public short[][] costs;
    public byte[] passable;
    public byte terrainType = (byte) 1;

    public MapCell(int x, int y) {
        if (data == null) {
            data = GameState.getInstance();
        }
        // For x = 5 and y = 3 the packed value is 0x0305, or 773. Coordinates above 255 lose their
        // high bits.
        this.position = (short) ((x & 255) | (65280 & (y << 8)));
        this.level = (byte) 0;
        // Builds a 2 by 4 short table, the same shape as new short[2][4], and every entry starts
        // at -1.
        this.costs = (short[][]) Array.newInstance(Short.TYPE, new int[]{2, 4});
        for (int i = 0; i < this.costs.length; i++) {
            for (int j = 0; j < this.costs[i].length; j++) {
                this.costs[i][j] = (short) -1;
            }
        }
        // Four direction flags, each starting at 1.
        this.passable = new byte[4];
        for (int i = 0; i < this.passable.length; i++) {
            this.passable[i] = (byte) 1;
        }
    }

    /**
     * Leaves position, costs and passable unset and does not fetch the shared GameState.
     */
    public MapCell() {  }

    public Card getStage() {
        return this.unit != null ? data.cards[this.unit.stageId] : data.cards[this.baseStage];
    }

    public void placeUnit(int stageIndex) {
        // Sets the card's status flag before a unit in state 0 is built from that card.
        data.cards[stageIndex].statusFlag = 1;
        assignUnit(true, stageIndex, (byte) 0);
    }

    public void rebuild(TileMap map, int stageIndex, boolean force) {
        int x = getPosX();
        int y = getPosY();
        // reset the units on the eight surrounding cells
        for (int row = y - 1; row < y + 2; row++) {
            for (int col = x - 1; col < x + 2; col++) {
                // Skips the centre cell and any neighbour outside the grid, so a corner cell
                // touches three neighbours and an edge cell touches five.
                if ((x != col || y != row) && row >= 0 && row < map.tiles.length && col >= 0 && col < map.tiles[row].length) {
                    MapCell neighbour = map.tiles[row][col];
                    if (neighbour.unit != null) {
                        neighbour.unit.fireRate = 1;
                        neighbour.unit.moveMode = 1;
                    }
                }
            }
        }
        // Unless force is set, a base card of kind 19 keeps the base stage over stageIndex. The
        // rebuilt unit starts in state 1.
        assignUnit(true, !force && data.cards[this.baseStage].matchesKind(19) ? this.baseStage : stageIndex, (byte) 1);
    }

    public void loadFrom(String args, boolean createUnit) {
        Tokenizer tokenizer = new Tokenizer(args);
        this.baseStage = tokenizer.nextInt();
        this.level = tokenizer.nextByte();
        this.cardIndex = tokenizer.nextInt();
        this.layer = tokenizer.nextByte();
        // With createUnit false, any existing unit is kept as it is, even though baseStage may
        // have changed.
        assignUnit(createUnit, this.baseStage, (byte) 1);
    }

    public void draw(RenderCanvas canvas, int offsetY, byte layerType) {
        if (getLevel() != 0) {
            // A nonzero level replaces the caller's offset with 65 minus that level's threshold,
            // so the passed offsetY only matters at level 0.
            offsetY = 65 - Card.levelThresholds[getLevel()];
        }
        // Layer 0 draws from panelBank. Any other layer draws the fixed map frames 15 and 14 from
        // mapBank.
        if (layerType == 0) {
            if (getLevel() != 0) {
                data.panelBank.draw(canvas, 15.0F, offsetY, data.cards[data.cards[getStageIndex()].baseIndex].power, getLevel());
            }
            // Kind 21 first draws the card at Card.selectedIndex with frame 0 as a base, then
            // draws the cell's own card on top of it.
            if (data.cards[getStageIndex()].matchesKind(21)) {
                Card ground = data.cards[Card.selectedIndex];
                data.panelBank.draw(canvas, 15.0F, offsetY, ground.power, 0);
                data.panelBank.draw(canvas, 15.0F, offsetY, data.cards[getStageIndex()].power, getDefenseValue());
            } else {
                data.panelBank.draw(canvas, 15.0F, offsetY, data.cards[getStageIndex()].power, getDefenseValue());
            }
        } else {
            if (getLevel() != 0) {
                data.mapBank.draw(canvas, 15.0F, offsetY, 15, getLevel());
            }
            data.mapBank.draw(canvas, 15.0F, offsetY, 14, 0);
        }
    }

    public void assignUnit(boolean createUnit, int i, byte b) {
        // Replaces the current unit only when baseStage is non-negative and createUnit is true.
        // The byte b becomes the new unit's state.
        if (this.baseStage >= 0 && createUnit) {
            Card stage = data.cards[i];
            // A card with flagB 0 does not displace a unit whose stage is kind 32. The base stage
            // is used instead.
            if (stage.flagB == 0 && this.unit != null && this.unit.getStage().matchesKind(32)) {
                stage = data.cards[this.baseStage];
            }
            this.unit = null;
            // Cards of kind 34 or 20 leave the cell with no unit.
            if (!stage.matchesKind(34) && !stage.matchesKind(20)) {
                this.unit = new UnitState(this, stage, b);
            }
        }
    }

    public boolean canAttach(Card defanceCard) {
        // Refuses when the cell is not empty, already has an active city, or no card is given.
        if (!isEmpty() || getCard() != null || defanceCard == null) {
            return false;
        }
        Card stage = getStage();
        // The checks run in order and the first one that applies decides. A stage that matches
        // none of kind 21, kind 20 or ability 1 refuses.
        if (defanceCard.flagB == 0) {
            return stage.hasAbility(2);
        }
        if (defanceCard.matchesKind(32) && isSpecial()) {
            return defanceCard.hasFlag(1);
        }
        if (stage.matchesKind(21)) {
            return defanceCard.hasFlag(4);
        }
        if (stage.matchesKind(20)) {
            return defanceCard.hasFlag(2);
        }
        if (stage.hasAbility(1)) {
            return defanceCard.hasFlag(8);
        }
        return false;
    }

    public int getStageIndex() {
        return this.unit != null ? this.unit.stageId : this.baseStage;
    }

    /**
     * Writes to exactly one place: the unit's level if a unit exists, otherwise the cell's
     * defense. The cell keeps its old defense while a unit is present.
     */
    public void setDefense(int level) {
        if (this.unit != null) {
            this.unit.level = level;
        } else {
            this.defense = level;
        }
    }

    public int getLevel() {
        if (this.unit != null) {
            // The UnitState constructor may have raised this weaponKind to 1 or 2 from the card
            // kind, so it can differ from the cell's stored level.
            return (int) this.unit.weaponKind;
        }
        return (int) this.level;
    }

    /**
     * Unlike setDefense, this always updates the cell's defense too. A unit built later by
     * assignUnit starts from this value.
     */
    public void setOwnDefense(int level) {
        if (this.unit != null) {
            this.unit.level = level;
        }
        this.defense = level;
    }

    public int getDefenseValue() {
        if (this.unit != null) {
            return this.unit.level;
        }
        return this.defense;
    }

    public City getCard() {
        // Returns null both for a cardIndex of -1 and for a city whose active byte is 0.
        if (this.cardIndex != -1) {
            City city = data.cities[this.cardIndex];
            if (city.active != (byte) 0) {
                return city;
            }
        }
        return null;
    }

    public int getPosX() {
        return this.position & 255;
    }

    public int getPosY() {
        return (this.position & 65280) >> 8;
    }

    public int getDelta() {
        // For x = 4 and y = 2 the result is 120 - 60 = 60.
        return (getPosX() * 30) - (getPosY() * 30);
    }

    public int getRange() {
        // For x = 4 and y = 2 the result is 60 + 30 = 90.
        return (getPosX() * 15) + (getPosY() * 15);
    }

    public int getScore() {
        int i = getPosY() * 15;
        // The same sum as getRange, minus the level threshold unless the stage is kind 20 or 34.
        // For example, x = 4 and y = 2 give 90 minus Card.levelThresholds[level].
        return getPosX() * 15 + i - (!getStage().matchesKind(20) && !getStage().matchesKind(34) ? Card.levelThresholds[getLevel()] : 0);
    }

    public String getName() {
        // Checked in order: special cells, then kind 20, then kind 34 each get a fixed string, and
        // any other cell uses its card's name.
        return isSpecial() ? "\u6ce2\u6253\u3061\u969b" : getStage().matchesKind(20) ? "\u6d77" : getStage().matchesKind(34) ? "\u6c96\u5408\u3044" : data.cards[getStageIndex()].name;
    }

    public boolean isSpecial() {
        // True only for a kind 19 stage whose current defense value is nonzero.
        return data.cards[getStageIndex()].matchesKind(19) && getDefenseValue() != 0;
    }

    public boolean isLocked() {
        // Picks the same stage as getStage, then accepts either flag 8 or ability 1.
        Card stage = this.unit == null ? data.cards[this.baseStage] : data.cards[this.unit.stageId];
        return stage.hasFlag(8) || stage.hasAbility(1);
    }

    public boolean isEmpty() {
        // True when there is no card index, or when the city's locked or active byte is 0.
        return this.cardIndex == -1 || data.cities[this.cardIndex].locked == (byte) 0 || data.cities[this.cardIndex].active == (byte) 0;
    }
}
