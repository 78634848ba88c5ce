package game.data;

import game.GameState;
import game.storage.IntCounter;
import game.storage.LongCounter;
import game.storage.TabSeparatedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.ui.UiView;
import ralrarex.android.util.DataStreams;
import ralrarex.android.util.LocaleStrings;
import ralrarex.android.util.StringUtil;

/**
 * Mission entry with localized names and descriptions and a saved progress value.
 */
public final class Mission extends GameObject {

    public IntCounter meta = new IntCounter();
    /** Saved progress value. */
    public LongCounter stats = new LongCounter();
    /** {@code {jp_name, en_name}} - index 0 is used for Japanese, 1 otherwise. */
    private String[] names;
    /** {@code {jp_desc, en_desc}} - index 0 is used for Japanese, 1 otherwise. */
    private String[] descriptions;
    public int       index2;
    public byte      flag;
    /** Completion flag; forced to 1 on load when progress is non-zero. */
    public byte      unlocked = 0;
    public byte      enabled = 1;
    public byte      visible = 1;
    public UiView panel = null;

    @Override public void reset() {
        stats = new LongCounter();
        unlocked = 0;
    }

    /** Parses a tab-separated row; "|" characters are removed from names and descriptions. */
    public void loadFrom(TabSeparatedReader t) {
        index = t.nextInt();
        meta = new IntCounter(t.nextInt());
        index2 = t.nextInt();
        flag = t.nextByte();
        names = t.nextStringArray();
        descriptions = t.nextStringArray();

        for (int i = 0; i < names.length; ++i) {
            names[i] = StringUtil.replace(names[i], "|", "");
            descriptions[i] = StringUtil.replace(descriptions[i], "|", "");
        }
    }

    @Override public void readFrom(InputStream in) {
        stats.setValue(DataStreams.readLong(in));
        unlocked = DataStreams.readFully(in, 1)[0];
        if (hasProgress()) {
            unlocked = 1;
        }
    }
    @Override public void writeTo(OutputStream out) throws IOException {
        DataStreams.writeLong(out, stats.getValue());
        out.write(unlocked);
    }

    /** True when a non-empty name + description exist for the current locale. */
    public boolean hasText() {
        int locale = LocaleStrings.isJapanese() ? 0 : 1;
        return !(names[locale].length() <= 0 || descriptions[locale].length() <= 0);
    }
    public String getDescription() {
        return this.descriptions[LocaleStrings.isJapanese() ? 0 : 1];
    }
    public String getName() {
        return this.names[LocaleStrings.isJapanese() ? 0 : 1];
    }
    public boolean hasProgress() {
        return 0L < stats.getValue();
    }
    public boolean isNextUp() {
        GameState game = GameState.getInstance();
        return flag == 1 && index + 1 == game.dayOfMonth();
    }
}
