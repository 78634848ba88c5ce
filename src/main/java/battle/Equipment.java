/*
 * Describes one equipped item. A short packs its level and tier, and the two-argument constructor
 * derives attack and defense from them. loadFrom fills the weapon index, kind, armor index and
 * stage from a token string. getWeapon and getArmor turn those indexes into entries of the shared
 * GameState items and towns arrays, where -1 means none. isEquippable combines both lookups.
 */
package battle;

import game.GameState;
import game.data.Item;
import game.data.Resource;
import ralrarex.android.util.Tokenizer;

public final class Equipment {
    /**
     * Shared by every instance and filled from GameState.getInstance() by whichever constructor
     * runs first.
     */
    private static GameState data = null;
    public int attack;
    public int defense;
    public byte kind;
    public byte stage;
    public int[] bonuses = null;
    // level in the low byte, tier in the high byte
    private short flags;
    public int shipIndex;
    public int weaponIndex;

    public Equipment() {
        if (data == null) {
            data = GameState.getInstance();
        }
    }

    public Equipment(int level, int tier) {
        if (data == null) {
            data = GameState.getInstance();
        }
        // Only the low 8 bits of each argument survive. For example, level 3 and tier 1 pack to
        // 0x0103.
        this.flags = (short) (((tier << 8) & 65280) | 0 | (level & 255));
        // With level 3 and tier 1, attack is 30 - 10 = 20 and defense is 5 + 15 = 20. A tier above
        // the level gives a negative attack.
        this.attack = (getLevel() * 10) - (getTier() * 10);
        this.defense = (getTier() * 5) + (getLevel() * 5);
    }

    public int getLevel() {
        return this.flags & 255;
    }

    public void loadFrom(String args) {
        Tokenizer tokenizer = new Tokenizer(args);
        // Tokens are read in a fixed order: weapon index, kind, armor index, stage. Level, tier,
        // attack and defense are left unchanged.
        this.weaponIndex = tokenizer.nextInt();
        this.kind = tokenizer.nextByte();
        this.shipIndex = tokenizer.nextInt();
        this.stage = tokenizer.nextByte();
    }

    /**
     * Needs armor with both phases nonzero. When weaponKindNeeded is true, the weapon's kind must
     * also be nonzero.
     */
    public boolean isEquippable(boolean weaponKindNeeded) {
        boolean equippable = false;
        Resource armor = getArmor();
        if (armor != null) {
            // A weaponIndex of -1 makes getWeapon return null, which fails this check only when a
            // weapon kind is required.
            if ((!weaponKindNeeded || (getWeapon() != null && getWeapon().kind != (byte) 0)) && armor.phaseA != (byte) 0 && armor.phaseB != (byte) 0) {
                equippable = true;
            }
            return equippable;
        } else if (armor != null) {
            return true;
        } else {
            return false;
        }
    }

    public int getTier() {
        // The mask removes the sign extension that a negative short picks up on promotion, so
        // tiers 128 to 255 read back correctly.
        return (this.flags & 65280) >> 8;
    }

    public int getAttackValue() {
        return this.attack;
    }

    public int getDefenseValue() {
        return this.defense;
    }

    public Item getWeapon() {
        // -1 means no weapon. Any other value must be a valid index into the shared items array.
        if (this.weaponIndex == -1) {
            return null;
        }
        return data.items[this.weaponIndex];
    }

    public Resource getArmor() {
        // -1 means no armor. Any other value must be a valid index into the shared towns array.
        if (this.shipIndex == -1) {
            return null;
        }
        return data.towns[this.shipIndex];
    }
}
