/*
 * Holds one damage record with an amount, priority, label, kind and a value field that defaults to
 * -99. Both filling constructors go through setAll.
 */
package battle;

public final class DamageInfo {
    public int amount;
    public int bonus;
    public int extra;
    public String label = "";
    public byte kind = (byte) 0;
    public int priority = 0;
    public int value = -99;

    public DamageInfo() {
    }

    public DamageInfo(int damageAmount) {
        // Passes -99, so value keeps its default, priority stays 0 and the label stays empty.
        setAll(damageAmount, -99, 0, "");
    }

    public DamageInfo(int newAmount, int newExtra, int priorityLevel, String dmgString) {
        setAll(newAmount, newExtra, priorityLevel, dmgString);
    }

    /**
     * The second argument is stored in value, not extra. bonus, extra and kind keep whatever they
     * held.
     */
    private void setAll(int newAmount, int newExtra, int priorityLevel, String dmgString) {
        this.amount = newAmount;
        this.value = newExtra;
        this.priority = priorityLevel;
        this.label = dmgString;
    }
}
