package ralrarex.android.ui;

/**
 * One animation of a sprite sheet: frames, each a list of parts. A part is an int record:
 * [0] unused, [1] index into the sheet's images (a negative value draws nothing and marks a cue,
 * such as -99 for a sound), [2] [3] source x and y, [4] [5] width and height, [6] [7] offset from
 * the drawing point, [8] 1 to flip horizontally, [9] 1 to flip vertically.
 * <p>
 * A set also keeps a current frame for animations that step once per tick (advance).
 */
public class SpriteSet {

    /** Draws parts at twice their size and offsets. */
    public static boolean doubleScale;
    /** Draws every frame mirrored about the drawing point. */
    public static boolean mirrored;

    private final int[][][] frames;
    private SpriteSheet sheet;
    private int current;

    public SpriteSet(SpriteSheet sheet, int[][][] frames) {
        this.sheet = sheet;
        this.frames = frames;
    }

    public SpriteSheet getSheet() {
        return sheet;
    }

    public int frameCount() {
        return frames.length;
    }

    public int[][] getParts(int frame) {
        return frames[frame];
    }

    public int[] getPart(int frame, int part) {
        return frames[frame][part];
    }

    /**
     * @return {minX, minY, maxX, maxY} over the drawn parts of all frames, the maxima exclusive.
     */
    public int[] getBounds() {
        int[] b = { Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE };
        for (int f = 0; f < frames.length; f++) {
            include(b, frames[f]);
        }
        return b[0] > b[2] ? new int[4] : b;
    }

    /**
     * @return {x, y, w, h} around the drawn parts of the frame.
     */
    public short[] getRect(int frame) {
        int[] b = { Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE };
        include(b, frames[frame]);
        if (b[0] > b[2]) {
            return new short[4];
        }
        return new short[] { (short) b[0], (short) b[1], (short) (b[2] - b[0]), (short) (b[3] - b[1]) };
    }

    private static void include(int[] b, int[][] parts) {
        for (int i = 0; i < parts.length; i++) {
            int[] p = parts[i];
            if (p[1] < 0) {
                continue;
            }
            b[0] = Math.min(b[0], p[6]);
            b[1] = Math.min(b[1], p[7]);
            b[2] = Math.max(b[2], p[6] + p[4]);
            b[3] = Math.max(b[3], p[7] + p[5]);
        }
    }

    public int getCurrentFrame() {
        return current;
    }

    public void setFrame(int frame) {
        current = frame;
    }

    /**
     * Steps the current frame, back to 0 after the last.
     */
    public void advance() {
        current = frames.length == 0 ? 0 : (current + 1) % frames.length;
    }

    public void reset() {
        current = 0;
    }

    /**
     * Draws the current frame.
     */
    public void draw(RenderCanvas g, float x, float y, RenderImage[] images) {
        draw(g, x, y, images, current);
    }

    /**
     * Draws a frame with the sheet's images.
     */
    public void draw(RenderCanvas g, float x, float y, int frame) {
        draw(g, x, y, sheet.images, frame);
    }

    /**
     * Draws a frame: each part with an image, at the drawing point plus its offset, flipped as
     * the part says, doubled while doubleScale is set and mirrored while mirrored is set.
     */
    public void draw(RenderCanvas g, float x, float y, RenderImage[] images, int frame) {
        if (frame < 0 || frame >= frames.length) {
            return;
        }
        int[][] parts = frames[frame];
        int k = doubleScale ? 2 : 1;
        for (int i = 0; i < parts.length; i++) {
            int[] p = parts[i];
            if (p[1] < 0 || p[1] >= images.length || images[p[1]] == null) {
                continue;
            }
            int flip = p[8] + p[9] * 2;
            int dx = p[6] * k;
            if (mirrored) {
                flip ^= 1;
                dx = -dx - p[4] * k;
            }
            if (flip != 0) {
                g.setFlip(flip);
            }
            g.drawScaledRegion(images[p[1]], (int) x + dx, (int) y + p[7] * k, p[4] * k, p[5] * k, p[2], p[3], p[4], p[5]);
            if (flip != 0) {
                g.setFlip(0);
            }
        }
    }
}
