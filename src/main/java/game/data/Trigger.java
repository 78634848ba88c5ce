/*
 * Defines a trigger read from a token row in the order index, kind, level, rewards, count,
 * requirements, effects. EventScript.step matches getCount against town counters by kind. Only
 * formatVersion is saved, as one byte, and reset sets it back to 1.
 */
package game.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.DataStreams;
import ralrarex.android.util.Tokenizer;

/**
 * Trigger definition loaded from a resource row.
 */
public final class Trigger extends GameObject {

    public byte level;
    public byte kind;
    public byte formatVersion = 1;
    public int[][] rewards;
    public int[][] requirements;
    public int[][] effects;
    /** Count parsed from the resource row. -1 means "use {@code rewards[0][0]}". */
    private int count;

    @Override public void reset() { formatVersion = 1; }
    @Override public void readFrom(InputStream in) { formatVersion = DataStreams.readFully(in, 1)[0]; }
    @Override public void writeTo(OutputStream out) throws IOException { out.write(formatVersion); }

    public static Trigger load(String source) {
        Tokenizer t = new Tokenizer(source);
        Trigger tr = new Trigger();
        tr.index = t.nextInt();
        tr.kind  = t.nextByte();
        tr.level = t.nextByte();
        tr.rewards = t.nextIntMatrix();
        tr.count = t.nextInt();
        tr.requirements = t.nextIntMatrix();
        tr.effects = t.nextIntMatrix();
        return tr;
    }

    public int getCount() {
        // A count of -1 falls back to the first cell of rewards, e.g. rewards {{12, 3}} gives 12;
        // any other count, including 0, is returned as is.
        return count == -1 ? rewards[0][0] : count;
    }
}
