package app.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ralrarex.android.util.DataStreams;
import ralrarex.android.util.ObfuscatedInt;
import ralrarex.android.util.ObfuscatedString;
import ralrarex.android.util.StringUtil;

/** Location referring either to a page entry or to a name */
public final class Location {
    /* Page */
    public PageEntry page;
    public ObfuscatedInt state = new ObfuscatedInt();
    public ObfuscatedString folder, file, base, suffix;
    /* Resource */
    public ObfuscatedString name;
    public int level;
    public boolean strict;
    /* Index */
    public boolean dirty;
    public int index;
    public ObfuscatedString value;

    /** Constructs a location from no parameters */
    public Location() {
    }

    /** Constructs a location from a page and level */
    public Location(PageEntry page, int flags, boolean strict) {
        // The name is empty, so every field comes from the page; the flags value is kept as the
        // level.
        setup(page, "", flags, strict);
    }

    /** Constructs a location from a string of format Label,Folder or Label, or a tab-separated index pair */
    public Location(String name) {
        // With no page, the fields are parsed from the name, and strict is always true.
        setup(null, name, 0, true);
    }

    /** Initialize location */
    private void setup(PageEntry page, String name, int level, boolean strict) {
        PageEntry scaled = null;
        /* Initialize fields */
        this.page = page;
        // After setup the name is never null; a null name becomes an empty one.
        this.name = new ObfuscatedString(name == null ? "" : name);
        this.level = level;
        this.strict = strict;
        dirty = false;
        index = 0;
        value = null;
        folder = new ObfuscatedString("");
        file = new ObfuscatedString("");
        base = new ObfuscatedString("");
        suffix = new ObfuscatedString("");
        // These reset values let read call setup again without keeping parts from an earlier
        // parse.
        state = new ObfuscatedInt(0);
        /* Take fields from the page, or parse them from the name */
        if (page != null) {
            folder = new ObfuscatedString(page.getGroup());
            file = new ObfuscatedString(page.getLabel());
            base = new ObfuscatedString(page.getCategory());
            suffix = new ObfuscatedString(page.getVariant());
            state = new ObfuscatedInt(page.getScale());
        } else if (this.name.length() > 0) {
            /* Determine if name field is an index pair */
            if (this.name.indexOfTab() != -1) {
                // A tab marks an index pair: "3\tabc" gives index 3 and value "abc". A non-numeric
                // first part throws from parseInt.
                String[] index = StringUtil.split(this.name.toString(), "\t", true, false);
                this.index = Integer.parseInt(index[0]);
                value = new ObfuscatedString(index[1]);
            }
            /* Determine if name field contains a resource location */
            else {
                // For "lamp_on,room": file "lamp_on", folder "room", base "lamp", suffix "on",
                // state 1. Without a comma the folder stays empty and is looked up below.
                String[] loc = StringUtil.split(this.name.toString(), ",", true, false);
                file = new ObfuscatedString(loc[0]);
                if (1 < loc.length)
                    folder = new ObfuscatedString(loc[1]);
                String[] parts = StringUtil.split(file.getText(), "_", true, false);
                if (parts.length > 0)
                    base = new ObfuscatedString(parts[0]);
                if (1 < parts.length)
                    suffix = new ObfuscatedString(parts[1]);
                // A suffix that is empty or not "on", "off" or a number leaves state at 0, since
                // the parse error is swallowed.
                try {
                    if (suffix.equalsText("on"))
                        state = new ObfuscatedInt(1);
                    else if (suffix.equalsText("off"))
                        state = new ObfuscatedInt(0);
                    else
                        state = new ObfuscatedInt(Integer.parseInt(suffix.getText()));
                } catch (Exception e) {
                }
                /* Without a folder, take the group of the best matching page entry */
                if (folder.length() == 0) {
                    // Null items and items of another category are skipped. The loop never breaks,
                    // so in each kind of match the last item in the array wins.
                    PageEntry[] items = PurchaseManager.getInstance().getItems();
                    PageEntry exact = null, fallback = null;
                    for (int j = 0; j < items.length; j++)
                        if (items[j] == null || !items[j].getCategory().equals(ObfuscatedString.toText(base)))
                            continue;
                        else if (items[j].getVariant().equals(ObfuscatedString.toText(suffix)))
                            exact = items[j];
                        else if (items[j].getScale() > 1 && state.getIntValue() > 1)
                            scaled = items[j];
                        else
                            fallback = items[j];
                    // The order of preference is an exact variant match, then a match where both
                    // scales exceed 1, then any item of the same category.
                    if (null != exact)
                        folder = new ObfuscatedString(exact.getGroup());
                    else if (null != scaled)
                        folder = new ObfuscatedString(scaled.getGroup());
                    else if (null != fallback)
                        folder = new ObfuscatedString(fallback.getGroup());
                }
            }
        }
    }

    /** Reads location data from an input stream */
    public final void read(InputStream in) {
        /* Read fields */
        PageEntry[] items = PurchaseManager.getInstance().getItems();
        page = null;
        // A key out of range, including the -1 written for no page, leaves the page null.
        int key = DataStreams.readInt(in);
        if ((key >= 0) && (key < items.length))
            page = items[key];
        name = new ObfuscatedString(DataStreams.readString(in));
        // The level is one signed byte, so it only round-trips within -128..127.
        level = DataStreams.readFully(in, 1)[0];
        strict = DataStreams.readBoolean(in);
        /* Initialize state */
        setup(page, ObfuscatedString.toText(name), level, strict);
    }

    /** Writes location data to an output stream */
    public final void write(OutputStream out) throws IOException {
        /* Write fields */
        DataStreams.writeInt(out, (page != null) ? page.key : -1);
        // A null name is written as empty and reads back as a location with no name.
        DataStreams.writeString(out, (name != null) ? name.getText() : "");
        // The field order here must match read: int key, string name, level byte, boolean strict.
        out.write((byte) level);
        DataStreams.writeBoolean(out, strict);
    }

    /** Indicates whether or not this location has length or a reference to a page */
    public final boolean isUsable() {
        return hasPage() || hasName();
    }

    /** Indicates whether this location points to the same location as another */
    public final boolean matches(Location location) {
        // Two locations with neither a page nor a name match each other.
        boolean equals = true;
        if (this.hasPage() && location.hasPage()) {
            // Pages match only when they are the same object and the levels are equal.
            equals = (this.page == location.page) && (this.level == location.level);
        } else if (this.hasName() && location.hasName()) {
            equals = name.equalsOther(location.name);
        } else if (hasName() || hasPage() || location.hasName() || location.hasPage()) {
            // When only one side has a page or a name, the locations never match.
            equals = false;
        }
        return equals;
    }

    /* Accessors */

    /** Indicates whether this location contains a page object */
    public final boolean hasPage() {
        return page != null;
    }

    /** Indicates whether this location contains length */
    public final boolean hasName() {
        return (name != null) && (name.length() > 0);
    }

    /** Indicates whether or not this location is available for use */
    public final boolean isAvailable() {
        // A location with only a page is available only when the page has flag 2.
        return hasName() || (hasPage() && page.hasFlag(2));
    }
}
