/*
 * Holds one purchasable page described by an underscore-separated label, from which the
 * constructor derives category, variant, numeric scale, tag and order. A mutable part (rank, the
 * flags byte, visible and locked) is saved by write and restored by read in the same order, and
 * read keeps every flag bit except the 8 bit from the constructor. PurchaseManager's singleton
 * supplies the updating state used by isShown and the purchase records searched by getRecord.
 */
package app.cache;

import app.billing2.PageOwner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import ralrarex.android.util.BitOps;
import ralrarex.android.util.DataStreams;
import ralrarex.android.util.ObfuscatedInt;
import ralrarex.android.util.ObfuscatedString;
import ralrarex.android.util.StringUtil;

/** Detailed description of a page and controls for modifying attributes */
public final class PageEntry {
    /* Properties */
    protected int key;
    /**
     * Tested through hasFlag: the 2 bit hides the entry in isShown outside updates, and the 8 bit
     * is the only one read replaces from the stream.
     */
    protected ObfuscatedInt flags = new ObfuscatedInt();
    protected ObfuscatedString label;
    protected String group, subtitle, suffix;
    protected boolean base, visible;
    /* Extended properties */
    protected ObfuscatedString tag;
    protected ObfuscatedInt rank = new ObfuscatedInt();
    protected ObfuscatedInt scale = new ObfuscatedInt(), order = new ObfuscatedInt();
    /* State indicators */
    public PageMeta info;
    protected PageOwner owner;
    protected boolean locked, hidden;
    protected int count;
    /**
     * Both come from the label in the constructor and stay null when the label is null; variant
     * also stays null when fewer than two fields precede the first base or case field.
     */
    protected ObfuscatedString category, variant;

    /** Constructs an entry from key, flags, label, group, subtitle, count and suffix */
    public PageEntry(int key, int flags, String label, String group, String subtitle, int count, String suffix) {
        this.key = key;
        this.flags = new ObfuscatedInt(flags);
        this.label = ObfuscatedString.of(label);
        this.group = group;
        this.count = count;
        this.subtitle = subtitle == null ? "" : subtitle;
        this.suffix = suffix == null ? "" : suffix;
        rank = new ObfuscatedInt(0);
        this.visible = false;
        this.locked = false;
        tag = null;
        order = new ObfuscatedInt(-1);
        /* Initialize fields */
        if (label != null) {
            String[] fields = StringUtil.split(label, "_");

            /* Find the first "base" or "case" part and whether it is "base" */
            int parts = fields.length;
            // parts ends as the index of the first field starting with base or case, or the field
            // count if there is none; for coin_base it is 1, so no variant is set, while coin_5
            // gives 2.
            for (int j = 0; j < fields.length; j++)
                if (fields[j].startsWith("base") || fields[j].startsWith("case")) {
                    base = fields[j].startsWith("base");
                    parts = j;
                    break;
                }

            if (fields.length > 0)
                category = ObfuscatedString.of(fields[0]);
            if (parts >= 2)
                variant = ObfuscatedString.of(fields[1]);

            /* Parse variant scale */
            if (variant != null) {
                // Resetting to 0 first means a variant that is neither on, off nor a number leaves
                // scale at 0; a variant of 5 gives 5 and on gives 1.
                scale = new ObfuscatedInt(0);
                if (variant.equalsText("on"))
                    scale = new ObfuscatedInt(1);
                else if (variant.equalsText("off"))
                    scale = new ObfuscatedInt(0);
                else
                    try {
                        scale = new ObfuscatedInt(Integer.parseInt(ObfuscatedString.toText(variant)));
                    } catch (Exception e) {
                    }
            }

            /* Parse tag and order */
            if (3 < fields.length) {
                // With four or more fields, such as coin_5_pack_2, tag becomes the first three
                // joined (coin_5_pack) and order the fourth (2); with fewer fields, tag stays null
                // and order stays -1.
                tag = ObfuscatedString.of(fields[0] + "_" + fields[1] + "_" + fields[2]);
                order = new ObfuscatedInt(Integer.parseInt(fields[3]));
            }
        }
    }

    public final int getKey() {
        return key;
    }

    protected final void setRank(int rank) {
        this.rank = new ObfuscatedInt(rank);
    }

    public final void setOwner(PageOwner owner) {
        this.owner = owner;
    }

    public final void read(InputStream in) {
        rank = new ObfuscatedInt(DataStreams.readByte(in));
        // Fields arrive in the order write emits them: rank byte, flags byte, visible, then
        // locked.
        byte stored = DataStreams.readFully(in, 1)[0];
        visible = DataStreams.readBoolean(in);
        locked = DataStreams.readBoolean(in);
        /* Bit 8 comes from the stored flags, the other bits stay */
        flags = new ObfuscatedInt(stored & 8 | BitOps.clearBits(flags.getIntValue(), 8));
    }

    public final void write(OutputStream out) throws IOException {
        /* Write basic fields */
        out.write((byte) rank.getIntValue());
        // Only the low byte of the flags goes out, and read takes only its 8 bit back.
        out.write((byte) flags.getIntValue());
        DataStreams.writeBoolean(out, visible);
        DataStreams.writeBoolean(out, locked);
    }

    public final void setVisible(boolean set) {
        visible = set;
    }

    public final String getLabel() {
        return ObfuscatedString.toText(label);
    }

    public final boolean hasFlag(int flag) {
        return (flags.getIntValue() & flag) != 0;
    }

    public final String getGroup() {
        return group;
    }

    public final String getSubtitle() {
        return subtitle;
    }

    public final int getRank() {
        return rank.getIntValue();
    }

    public final String getCategory() {
        return ObfuscatedString.toText(category);
    }

    public final int getScale() {
        return scale.getIntValue();
    }

    public final String getVariant() {
        return ObfuscatedString.toText(variant);
    }

    public final String getTag() {
        return ObfuscatedString.toText(tag);
    }

    public final int getOrder() {
        return order.getIntValue();
    }

    public final boolean isBase() {
        return base;
    }

    public final boolean isShown() {
        PurchaseManager purchase = PurchaseManager.getInstance();
        // An entry with the 2 flag reports hidden unless the purchase manager is updating; every
        // other entry follows visible.
        return hasFlag(2) && !purchase.isUpdating()
                ? false : visible;
    }

    public final PageOwner getOwner() {
        return owner;
    }

    /** The latest history record of this entry's purchases, or null if there is none */
    public final PurchaseRecord getRecord() {
        Vector records = PurchaseManager.getInstance().getRecords();
        // Scanning from the end returns the last record whose productId equals this entry's label.
        for (int i = records.size() - 1; i >= 0; i--) {
            PurchaseRecord r = (PurchaseRecord) records.elementAt(i);
            if (r.productId.equals(getLabel())) return r;
        }
        return null;
    }
}
