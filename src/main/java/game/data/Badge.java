/*
 * Parses a badge from a tokenized record (index, label, then a column and row) and draws it by
 * copying that cell of icon set 32.
 */
package game.data;

import game.GameState;
import ralrarex.android.ui.RenderCanvas;

public final class Badge extends GameObject {

	public String label = "";
	public int offsetX;
	public int offsetY;

	public Badge() {
	}

	public static Badge parse(String s) {
		if (game == null) game = GameState.getInstance();
		ralrarex.android.util.Tokenizer st = new ralrarex.android.util.Tokenizer(s);

		Badge giftBox = new Badge();
		giftBox.index = st.nextInt();
		giftBox.label = st.next();

		giftBox.offsetX = st.nextInt();
		giftBox.offsetY = st.nextInt();

		return giftBox;
	}

	public final void draw(RenderCanvas g,int x,int y) {
		// The cell is t_i[4] by t_i[5] pixels, and t_i[6] and t_i[7] shift where it lands. With
		// offsetX 2 and a width of 16, the source column starts at 32.
		int[] t_i = game.iconBank.sets[32].getPart(0, 0);
		g.drawRegion(game.iconBank.images[t_i[1]], x + t_i[6], y + t_i[7],
				offsetX * t_i[4], offsetY * t_i[5], t_i[4], t_i[5]);
	}
}
