/*
 * Parses a structure record and draws it by entityType through two paths, drawScaled and
 * drawFaded. draw and paint are shortcuts that pass a rootBonus of 0 and a rootColor of -1. Types
 * 1 and 2 draw identically in both paths, and types 3, 4 and 5 are lifted by elevation.
 */
package game.data;

import ralrarex.android.ui.RenderCanvas;
import ralrarex.android.util.Tokenizer;

public final class Structure extends GameObject {
    public String name;
    public int price;
    public int size;
    public int entityType;
    public int kind;
    public int level;
    /** Set while a unit of this slot is out. */
    public byte occupied;
    public int spriteId;
    private int progress;

    public Structure() {
        this.progress = 0;
    }

    public static Structure parse(final String text) {
        final Tokenizer tokenizer = new Tokenizer(text);
        final Structure structure = new Structure();
        structure.index = tokenizer.nextInt();
        structure.name = tokenizer.next();
        structure.price = tokenizer.nextInt();
        structure.size = tokenizer.nextInt();
        structure.entityType = tokenizer.nextInt();
        structure.spriteId = tokenizer.nextInt();
        structure.kind = tokenizer.nextInt();
        structure.level = tokenizer.nextInt();
        return structure;
    }

    public final void draw(final RenderCanvas canvas, final int x, final int y, final int elevation, final int color, final int direction) {
        this.drawScaled(canvas, x, y, elevation, color, direction, 0);
    }

    public final void drawScaled(final RenderCanvas canvas, int x, final int y, final int elevation, final int color, final int direction, final int rootBonus) {
        if (this.entityType == 0) {
            // Icon 47 takes variant 1 for directions 0 and 1, and variant 0 otherwise.
            Structure.game.iconBank.draw(canvas, x, y, 47, (direction == 0 || direction == 1) ? 1 : 0);
        }
        else if (this.entityType == 1) {
            // Directions 0 and 3 use frame 0 or 1, and other directions use 2 or 3, chosen by
            // color parity. For example, color 3 with direction 2 gives frame 3.
            if (direction == 0 || direction == 3) {
                Structure.game.spriteDrawer.draw(canvas, x, y, this.spriteId, 0 + color % 2);
            } else {
                Structure.game.spriteDrawer.draw(canvas, x, y, this.spriteId, 2 + color % 2);
            }
        }
        else if (this.entityType == 2) {
            if (direction == 0 || direction == 3) {
                Structure.game.spriteDrawer.draw(canvas, x, y, this.spriteId, 0 + color % 2);
            } else {
                Structure.game.spriteDrawer.draw(canvas, x, y, this.spriteId, 2 + color % 2);
            }
        }
        else if (this.entityType == 4) {
            Structure.game.iconBank.draw(canvas, x, y - elevation, 48, 0, rootBonus);
        }
        else if (this.entityType == 3) {
            // Directions 1 and 2 use icon frame 37 and the others use 38, with color as the
            // variant.
            final int frame = (direction == 2 || direction == 1) ? 37 : 38;
            Structure.game.iconBank.draw(canvas, x, y - elevation, frame, color, rootBonus);
        }
        else if (this.entityType == 5) {
            // Directions 1 and 2 use the frame one after the base frame.
            if (direction == 2 || direction == 1) {
                Structure.game.iconBank.draw(canvas, x, y - elevation, 59, 1 + color);
            } else {
                Structure.game.iconBank.draw(canvas, x, y - elevation, 59, 0 + color);
            }
        }
    }

    public final void paint(final RenderCanvas canvas, final int x, final int y, final int elevation, final int color, final int direction) {
        // A rootColor of -1 turns off the type 4 root sprite and the type 5 blend.
        this.drawFaded(canvas, x, y, elevation, color, direction, -1);
    }

    public final void drawFaded(final RenderCanvas canvas, int x, final int y, final int elevation, final int color, final int direction, final int rootColor) {
        if (this.entityType == 0) {
            Structure.game.spriteDrawer.draw(canvas, x, y, this.spriteId, direction);
        }
        else if (this.entityType == 1) {
            if (direction == 0 || direction == 3) {
                Structure.game.spriteDrawer.draw(canvas, x, y, this.spriteId, 0 + color % 2);
            } else {
                Structure.game.spriteDrawer.draw(canvas, x, y, this.spriteId, 2 + color % 2);
            }
        }
        else if (this.entityType == 2) {
            if (direction == 0 || direction == 3) {
                Structure.game.spriteDrawer.draw(canvas, x, y, this.spriteId, 0 + color % 2);
            } else {
                Structure.game.spriteDrawer.draw(canvas, x, y, this.spriteId, 2 + color % 2);
            }
        }
        else if (this.entityType == 4) {
            // Draws variant 0 at ground level, then variant 1 raised by elevation.
            Structure.game.spriteDrawer.draw(canvas, x, y, this.spriteId, 0, 0);
            Structure.game.spriteDrawer.draw(canvas, x, y - elevation, this.spriteId, 0, 1);
            if (rootColor != -1) {
                // The unit sprite is clipped to a 24 by 20 box, centered on x, whose top is 28
                // pixels above the raised point. The clip is reset afterwards so later draws are
                // unaffected. A rootColor of 0 still draws unitSprites[0].
                canvas.clipRect(x - 12, y - 20 - elevation - 8, 24.0f, 20.0f);
                Structure.game.unitSprites[rootColor].draw(canvas, x, y - elevation, 1, 0);
                canvas.resetClip();
            }
        }
        else if (this.entityType == 3) {
            Structure.game.spriteDrawer.draw(canvas, x, y - elevation, this.spriteId, color % 2);
        }
        else if (this.entityType == 5) {
            if (rootColor > 0) {
                // The blend weights sum to 255, so a rootColor of 64 gives 64 and 191. A zero or
                // negative rootColor draws unblended.
                canvas.setBlend(1, rootColor, 255 - rootColor);
            }
            Structure.game.spriteDrawer.draw(canvas, x, y - elevation, this.spriteId, direction);
            if (rootColor > 0) {
                canvas.resetBlend();
            }
        }
    }
}
