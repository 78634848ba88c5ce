package ralrarex.android.ui;

import java.util.Vector;

import ralrarex.android.asset.ApiGateway;
import ralrarex.android.util.ResourceArchive;

/**
 * Images, the animation sets drawn from them, and sounds, loaded from one archive
 * (ResourceArchive bytes).
 * <p>
 * Format. Three text entries of the archive (UTF-8, one item a line; blank lines and lines
 * starting with '#' are skipped) describe the sheet; their names are given to the constructor,
 * or are "img.inf", "seb.inf" and "snd.inf":
 * <ul>
 * <li>img entry: the images, one entry name a line, in index order; each names a PNG entry of
 * the same archive. A line "-" leaves that index empty.</li>
 * <li>seb entry: the sets. A line "set" starts the next set (numbered from 0), a line "frame"
 * the next frame of that set, and every other line is one part of that frame: up to ten integers
 * separated by spaces or commas, in the order of the part record of SpriteSet (unused, image,
 * source x, source y, width, height, offset x, offset y, flip x, flip y); missing ones are 0.</li>
 * <li>snd entry (optional): the sounds, one entry name a line, each an OGG entry of the
 * archive, made as sound effects (slot 1).</li>
 * </ul>
 * Example seb entry: a set with one frame of a 16x16 image drawn 8 pixels left of the point,
 * then a set of two frames from the second image:
 * <pre>
 * set
 * frame
 * 0 0 0 0 16 16 -8 0 0 0
 * set
 * frame
 * 0 1 0 0 8 8 0 0 0 0
 * frame
 * 0 1 8 0 8 8 0 0 0 0
 * </pre>
 */
public class SpriteSheet {

    public RenderImage[] images = new RenderImage[0];
    public SpriteSet[] sets = new SpriteSet[0];
    public SoundChannel[] sounds = new SoundChannel[0];

    private final String imageEntry;
    private final String setEntry;

    public SpriteSheet() {
        this("img.inf", "seb.inf");
    }

    public SpriteSheet(String imageEntry, String setEntry) {
        this.imageEntry = imageEntry;
        this.setEntry = setEntry;
    }

    /**
     * Loads the sheet from the data file of a resource: the asset named name + ".dat".
     */
    public SpriteSheet load(String name) {
        return load(ApiGateway.lookup(name + ".dat"));
    }

    /**
     * Loads the sheet from archive bytes, replacing what it held.
     */
    public SpriteSheet load(byte[] data) {
        ResourceArchive archive = new ResourceArchive(data);
        RenderImage[] img = new RenderImage[0];
        try {
            String[] names = lines(archive, imageEntry);
            img = new RenderImage[names.length];
            for (int i = 0; i < names.length; i++) {
                if (!names[i].equals("-")) {
                    img[i] = RenderImage.decode(archive.readBytes(names[i]));
                }
            }
            Vector<SpriteSet> setList = new Vector<SpriteSet>();
            Vector<int[][]> frameList = null;
            Vector<int[]> partList = null;
            String[] seb = lines(archive, setEntry);
            for (int i = 0; i <= seb.length; i++) {
                // One more round after the last line closes the last frame and set.
                String line = i < seb.length ? seb[i] : "set";
                if (line.equals("set") || line.equals("frame")) {
                    if (partList != null) {
                        frameList.addElement(partList.toArray(new int[partList.size()][]));
                    }
                    partList = line.equals("frame") ? new Vector<int[]>() : null;
                    if (line.equals("set")) {
                        if (frameList != null) {
                            setList.addElement(new SpriteSet(this, frameList.toArray(new int[frameList.size()][][])));
                        }
                        frameList = new Vector<int[][]>();
                    }
                } else {
                    String[] f = line.split("[\\s,]+");
                    int[] part = new int[10];
                    for (int j = 0; j < f.length && j < part.length; j++) {
                        part[j] = Integer.parseInt(f[j]);
                    }
                    partList.addElement(part);
                }
            }
            String[] snd = lines(archive, "snd.inf");
            SoundChannel[] sound = new SoundChannel[snd.length];
            for (int i = 0; i < snd.length; i++) {
                sound[i] = new SoundChannel(i, 1, archive.readBytes(snd[i]));
            }
            release();
            images = img;
            sets = setList.toArray(new SpriteSet[setList.size()]);
            sounds = sound;
        } catch (RuntimeException | Error e) {
            if (img != images) {
                for (int i = 0; i < img.length; i++) {
                    if (img[i] != null) {
                        img[i].recycle();
                    }
                }
            }
            throw e;
        } finally {
            archive.release();
        }
        return this;
    }

    private static String[] lines(ResourceArchive archive, String entry) {
        byte[] b = archive.readBytes(entry);
        Vector<String> out = new Vector<String>();
        if (b != null) {
            for (String line : new String(b, java.nio.charset.StandardCharsets.UTF_8).split("\r?\n")) {
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#")) {
                    out.addElement(line);
                }
            }
        }
        return out.toArray(new String[out.size()]);
    }

    /**
     * Frees the images and the sounds; the sheet is empty afterwards.
     */
    public void release() {
        for (int i = 0; i < images.length; i++) {
            if (images[i] != null) {
                images[i].recycle();
            }
        }
        for (int i = 0; i < sounds.length; i++) {
            if (sounds[i] != null) {
                sounds[i].release();
            }
        }
        images = new RenderImage[0];
        sets = new SpriteSet[0];
        sounds = new SoundChannel[0];
    }

    /**
     * Draws the current frame of a set.
     */
    public void draw(RenderCanvas g, float x, float y, int set) {
        sets[set].draw(g, x, y, images, sets[set].getCurrentFrame());
    }

    public void draw(RenderCanvas g, float x, float y, int set, int frame) {
        sets[set].draw(g, x, y, images, frame);
    }

    /**
     * Draws the current frame of a set at percent of its size, offsets included.
     */
    public void drawScaled(RenderCanvas g, float x, float y, int set, int percent) {
        SpriteSet s = sets[set];
        int[][] parts = s.getParts(s.getCurrentFrame());
        for (int i = 0; i < parts.length; i++) {
            int[] p = parts[i];
            if (p[1] >= 0 && p[1] < images.length && images[p[1]] != null) {
                int flip = p[8] + p[9] * 2;
                if (flip != 0) {
                    g.setFlip(flip);
                }
                g.drawScaledRegion(images[p[1]], x + p[6] * percent / 100f, y + p[7] * percent / 100f,
                        p[4] * percent / 100f, p[5] * percent / 100f, p[2], p[3], p[4], p[5]);
                if (flip != 0) {
                    g.setFlip(0);
                }
            }
        }
    }

    /**
     * Draws one part of a frame.
     */
    public void draw(RenderCanvas g, float x, float y, int set, int frame, int part) {
        int[] p = sets[set].getPart(frame, part);
        if (p[1] >= 0 && p[1] < images.length && images[p[1]] != null) {
            int flip = p[8] + p[9] * 2;
            if (flip != 0) {
                g.setFlip(flip);
            }
            g.drawRegion(images[p[1]], (int) x + p[6], (int) y + p[7], p[2], p[3], p[4], p[5]);
            if (flip != 0) {
                g.setFlip(0);
            }
        }
    }
}
