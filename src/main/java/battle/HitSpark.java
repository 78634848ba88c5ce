package battle;

import ralrarex.android.ui.RenderCanvas;

/**
 * Hit spark: a short burst of rays drawn where something was hit. GameState keeps one as a draw
 * queue entry of type 2 and draws frames 0 to 20 of it, one per frame.
 */
public final class HitSpark {
   private static final int LAST_FRAME = 20;
   /**
    * Ray colours by kind. A kind past the end uses the last colour.
    */
   private static final int[][] COLORS = new int[][]{{255, 255, 255}, {255, 224, 64}, {255, 96, 48}, {112, 200, 255}};
   /**
    * Eight ray directions, in hundredths.
    */
   private static final int[][] DIRECTIONS = new int[][]{{100, 0}, {71, 71}, {0, 100}, {-71, 71}, {-100, 0}, {-71, -71}, {0, -100}, {71, -71}};

   private HitSpark() {
   }

   /**
    * Draws one frame of a spark centred on x, y. The rays grow for the first 7 frames, then their
    * inner ends move out until they meet the outer ends at the last frame. size scales the rays;
    * the centre flashes for the first 4 frames.
    */
   public static void draw(RenderCanvas canvas, int x, int y, int size, int kind, int frame) {
      if (frame < 0 || frame > LAST_FRAME) {
         return;
      }

      int scale = size <= 0 ? 1 : size;
      int[] color = COLORS[Math.max(0, Math.min(kind, COLORS.length - 1))];
      int outer = (frame < 7 ? 4 + frame * 2 : 18) * scale;
      int inner = (frame < 7 ? 0 : (frame - 7) * 18 / (LAST_FRAME - 7)) * scale;
      canvas.setColor(color[0], color[1], color[2]);

      for(int i = 0; i < DIRECTIONS.length; ++i) {
         int[] d = DIRECTIONS[i];
         canvas.drawLine(x + d[0] * inner / 100, y + d[1] * inner / 100, x + d[0] * outer / 100, y + d[1] * outer / 100);
      }

      if (frame < 4) {
         canvas.fillRect(x - 2 * scale, y - 2 * scale, 4 * scale, 4 * scale);
      }
   }
}
