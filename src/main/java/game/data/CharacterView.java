package game.data;

import game.GameState;
import ralrarex.android.ui.RenderCanvas;
import ralrarex.android.ui.SpriteSet;

/**
 * The picture of one hero type, drawn into the hero panel.
 */
public final class CharacterView {

    private final SpriteSet set;

    public CharacterView(SpriteSet set) {
        this.set = set;
    }

    /** Draws the first frame stretched to width x height. */
    public final void drawFrame(RenderCanvas canvas, int x, int y, int width, int height) {
        GameState.drawSpriteFrame(canvas, x, y, set, 0, width, height);
    }
}
