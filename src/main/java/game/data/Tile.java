package game.data;

import game.GameState;
import java.util.Vector;
import ralrarex.android.ui.RenderCanvas;
import ralrarex.android.util.Tokenizer;

/**
 * Tile definition: a label, its cell in the sprite sheet and option rows
 * from which {@link #getOptions(int)} builds resource choices.
 */
public final class Tile extends GameObject {

    /** Label strings for the three resource types. */
    private static String[] resourceNames = { "食料", "木材", "鉱物" };
    /** Bit flags matching {@link #resourceNames}. */
    private static int[] resourceFlags = { 1, 2, 4 };

    private static GameState game = null;

    /** Display label. */
    public String label = "";
    /** Column of the tile's cell in the sprite sheet. */
    public int    gridX;
    /** Row of the tile's cell in the sprite sheet. */
    public int    gridY;
    /** Option rows: a resource bit mask at [0] and an amount range at [2] and [3]. */
    public int[][] frames;
    public int    spriteIndex;
    public int    kind;

    /**
     * Returns {resource type, random amount} pairs for the given option row,
     * or {{0, 1}} when the row is missing or selects nothing.
     */
    public int[][] getOptions(int charNo) {
        try {
            int[] frames2 = this.frames[charNo];
            final Vector opts = new Vector();
            final int[] masks = new int[]{1, 2, 4};
            for (int i = 0; i < masks.length; ++i) {
                boolean bit = (frames2[0] & masks[i]) != 0;
                if (bit)
                    opts.addElement(new int[]{i, GameState.randomBetween(frames2[2], frames2[3])});
            }
            final int count3 = opts.size();
            int[][] out3 = new int[count3][];
            for (int i = 0; i < out3.length; ++i) {
                out3[i] = (int[]) opts.elementAt(i);
            }
            if (out3.length == 0) throw new Exception();
            return out3;
        } catch (Exception e) {
            int[][] opts = new int[][] { { 0, 1 } };
            return opts;
        }
    }

    /** Parses a tile definition from a resource row. */
    public static Tile load(String source) {
        if (game == null) game = GameState.getInstance();
        Tokenizer t = new Tokenizer(source);
        Tile tile = new Tile();
        tile.index = t.nextInt();
        tile.label = t.next();
        tile.gridX = t.nextInt();
        tile.gridY = t.nextInt();
        tile.frames = t.nextIntMatrix();
        tile.spriteIndex = t.nextInt();
        tile.kind = t.nextInt();
        return tile;
    }

    /** Draws the tile with its top-left corner at the given position. */
    public void drawAt(RenderCanvas g, int dx, int dy) {
        int[] fid = game.iconBank.sets[29].getPart(0, 0);
        g.drawRegion(game.iconBank.images[fid[1]], dx, dy, fid[4] * this.gridX, fid[5] * this.gridY, fid[4], fid[5]);
    }

    /** Draws the tile centered horizontally on {@code dx} and bottom-aligned on {@code dy}. */
    public void drawCentered(RenderCanvas g, int dx, int dy) {
        int[] fid = game.iconBank.sets[29].getPart(0, 0);
        g.drawRegion(game.iconBank.images[fid[1]],
                dx - fid[4] / 2, dy - fid[5],
                fid[4] * this.gridX, fid[5] * this.gridY,
                fid[4], fid[5]);
    }
}
