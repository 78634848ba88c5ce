/*
 * Holds an animation effect parsed from one text record, whose spriteIndices map local sprite
 * slots onto the shared animation image bank. drawSprites walks the parts of one frame of a chosen
 * animation set and draws each part as an image region. drawDefault and drawFrame are entry points
 * into it. Only mode is persisted, as a single byte, and reset takes it from the parsed kind.
 * totalDuration adds equipment durability to the parsed base.
 */
package game.data;

import game.GameState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.ui.RenderCanvas;
import ralrarex.android.ui.RenderImage;
import ralrarex.android.util.DataStreams;
import ralrarex.android.util.Tokenizer;

public final class Effect extends GameObject {
    /**
     * Within this class, this field hides GameObject.game. parse fills it.
     */
    private static GameState game;
    public int frame;
    public byte kind;
    public int spriteCount;
    public int[] spriteIndices;
    public int offsetX;
    public int offsetY;
    /**
     * Base duration, to which totalDuration adds equipment bonuses.
     */
    private int totalDuration;
    public int delay;
    public byte mode;
    public String label;

    public Effect() {
        this.spriteIndices = null;
        this.offsetX = 0;
        this.offsetY = 0;
        this.totalDuration = 0;
        this.delay = 0;
        this.mode = 1;
        this.label = "";
    }

    public static Effect parse(final String source) {
        if (Effect.game == null) {
            Effect.game = GameState.getInstance();
        }
        final Effect effect = new Effect();
        final Tokenizer tokenizer = new Tokenizer(source);
        effect.index = tokenizer.nextInt();
        effect.label = tokenizer.next();
        effect.frame = tokenizer.nextInt();
        effect.kind = (byte)tokenizer.nextByte();
        effect.spriteCount = tokenizer.nextInt();
        effect.spriteIndices = tokenizer.nextIntArray();
        effect.offsetX = tokenizer.nextInt();
        effect.offsetY = tokenizer.nextInt();
        effect.totalDuration = tokenizer.nextInt();
        effect.delay = tokenizer.nextInt();

        return effect;
    }

    @Override
    public final void reset() {
        // The persisted mode starts from the parsed kind.
        this.mode = (byte)this.kind;
    }

    @Override
    public final void readFrom(final InputStream in) {
        this.mode = DataStreams.readFully(in, 1)[0];
    }

    @Override
    public final void writeTo(final OutputStream out) throws IOException {
        out.write(this.mode);
    }

    public final void drawDefault(final RenderCanvas canvas, final int originX, final int originY) {
        // Advances set 31 on every call before drawing its current frame, so two calls per tick
        // double the animation speed.
        Effect.game.animationBank.sets[31].advance();
        this.drawSprites(canvas, originX, originY, 31, Effect.game.animationBank.sets[31].getCurrentFrame(), false);
    }

    public final void drawFrame(final RenderCanvas canvas, final int originX, final int originY, final int effectId, final int frameIndex) {
        this.drawSprites(canvas, originX, originY, effectId, frameIndex, false);
    }

    /**
     * Each part row gives a source in f[1], the source x, y, width and height in f[2] to f[5], and
     * a position relative to the origin in f[6] and f[7]. Negative sources are markers, 0 to 99
     * index spriteIndices, and 100 or more index the image bank directly.
     */
    public final void drawSprites(final RenderCanvas canvas, final int originX, int originY, final int effectId, final int frameIndex, final boolean suppressSprites) {
        boolean lightMode = false;
        // The listed ids draw with canvas mode 1. The finally block restores mode 0, even when
        // drawing throws.
        if (effectId == 33 || effectId == 34 || effectId == 32 || effectId == 35 || effectId == 36 || effectId == 39 || effectId == 41 || effectId == 42 || effectId == 44 || effectId == 45 || effectId == 47 || effectId == 50) {
            lightMode = true;
        }
        if (lightMode) {
            canvas.setMode(1);
        }
        try {
            if (effectId == 26) {
                originY += 7;
            }
            final int[][] frames = Effect.game.animationBank.sets[effectId].getParts(frameIndex);
            for (int i = 0; i < frames.length; ++i) {
                final int[] f = frames[i];
                if (f[1] < 0) {
                    // Markers apply only to effects 38, 39, 46 and 47, and only when sprites are
                    // not suppressed.
                    if (!suppressSprites && (effectId == 39 || effectId == 38 || effectId == 47 || effectId == 46)) {
                        if (f[1] == -99) {
                            canvas.drawRegion(Effect.game.iconBank.images[Effect.game.iconBank.sets[44].getPart(0, 0)[1]], f[6] + originX, f[7] + originY, f[2], f[3], f[4], f[5]);
                        }
                        if (f[1] == -100 && GameState.currentTimeSlot() != 1) {
                            // The overlay's last argument alternates between 0 and 2 every 8
                            // frames: frames 0 to 7 give 0, and frames 8 to 15 give 2. The overlay
                            // is skipped in time slot 1.
                            GameState.drawOverlay(canvas, f[6] + originX + 2, f[7] + originY + 4, f[2] / 2, frameIndex / 8 % 2 * 2);
                        }
                    }
                }
                else if (f[1] < 100) {
                    if (suppressSprites) {
                        continue;
                    }
                    RenderImage[] bank = Effect.game.animationBank.images;
                    final int localIndex = this.spriteIndices[f[1]];
                    // A negative mapping in spriteIndices hides that part.
                    if (localIndex < 0) {
                        continue;
                    }
                    if (f[1] == 0) {
                        bank = Effect.game.animationBank.images;
                    }
                    canvas.drawRegion(bank[localIndex], f[6] + originX, f[7] + originY, f[2], f[3], f[4], f[5]);
                }
                else {
                    final RenderImage[] bank = Effect.game.animationBank.images;
                    int nudge = 0;
                    if (f[1] == 105 && lightMode) {
                        // Image 105 shifts one pixel left in light mode.
                        nudge = -1;
                    }
                    canvas.drawRegion(bank[f[1]], f[6] + originX + nudge, f[7] + originY, f[2], f[3], f[4], f[5]);
                }
            }
        }
        catch (Exception ignored) {}
        finally {
            if (lightMode) {
                canvas.setMode(0);
            }
        }
    }

    public final int totalDuration() {
        // Adds the durability of every non-null equipment entry in state 0.
        int total = this.totalDuration;
        for (int i = 0; i < Effect.game.equipment.length; ++i) {
            final Facility item = Effect.game.equipment[i];
            if (item != null && item.state == 0) {
                total += item.getDurability();
            }
        }
        return total;
    }
}
