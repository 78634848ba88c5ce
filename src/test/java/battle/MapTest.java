package battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import app.battle.Dialog;
import app.effects.GameHud;
import game.data.Resource;
import java.util.Vector;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import ralrarex.android.ui.RenderCanvas;

/** Routes over the home island, and investment flights chosen on the world map with the field screen's keys. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {
    @Test
    public void aMarkerStandsWhereTheIslandDrawsItsPoint() throws Exception {
        Island.newGame();
        // the camera's point, which the island screen draws in the screen's middle
        int[] camera = Island.game.village.getSelectedPosition().clone();
        Dialog marker = Dialog.create(camera[0], camera[1]);
        Island.loop.addTask(marker);
        Island.frame();
        Bitmap screen = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        marker.execute(new RenderCanvas(screen));
        int x = GameHud.getInstance().getScaledWidth() / 2;
        int y = GameHud.getInstance().getScaledHeight() / 2;
        assertEquals(Color.rgb(255, 64, 64), screen.getPixel(x, y - 9));
    }

    /** The cells of a route between two cells of the island, as a visitor asks for it. */
    private static Vector<int[]> route(int mode, int fromCol, int fromRow, int toCol, int toRow) {
        int[] from = TileMap.tileToScreen(fromCol, fromRow).clone();
        int[] to = TileMap.tileToScreen(toCol, toRow).clone();
        Vector<int[]> cells = new Vector<>();
        for (Object point : Unit.computeRouteOnMap(Island.game.village.getMap(), false, mode, from[0], from[1], to[0], to[1], -1, 0)) {
            cells.add(TileMap.screenToTileIndex(((int[]) point)[0], ((int[]) point)[1]).clone());
        }
        return cells;
    }

    /** Each key tapped, and two frames for it. */
    private static void press(int... keys) throws Exception {
        for (int key : keys) {
            Island.tap(key);
            Island.frame();
            Island.frame();
        }
    }

    /** Checks a route's steps: one side at a time from the start, on cells of the sea (card 5) or off it. */
    private static int[] walk(Vector<int[]> cells, int[] start, boolean onSea) {
        TileMap map = Island.game.village.getMap();
        int[] last = start;
        for (int[] cell : cells) {
            assertEquals("one side step at a time", 1, Math.abs(cell[0] - last[0]) + Math.abs(cell[1] - last[1]));
            assertEquals(onSea ? "on the sea" : "not into the sea", onSea, map.getTile(cell[0], cell[1], true).getStageIndex() == 5);
            last = cell;
        }
        return last;
    }

    @Test
    public void routesKeepBoatsToTheSeaAndWalkersOnLand() throws Exception {
        Island.newGame();
        TileMap map = Island.game.village.getMap();
        assertEquals("a tree stands between the two cells", 1, map.getTile(2, 2, true).getStageIndex());

        // mode 4, a boat's: only onto cells that a walker may not enter, down the sea along the west coast
        Vector<int[]> cells = route(4, 0, 1, 0, 6);
        assertFalse(cells.isEmpty());
        int[] last = walk(cells, new int[]{0, 1}, true);
        assertTrue("ends at the goal or beside it", Math.abs(last[0]) + Math.abs(last[1] - 6) <= 1);

        // mode 2 ignores what stands on the cells: the straight way through the tree
        assertEquals(2, route(2, 1, 2, 3, 2).get(0)[0]);
        // mode 1, a walker's, crosses the island and never steps into the sea
        cells = route(1, 1, 1, 6, 6);
        assertFalse(cells.isEmpty());
        last = walk(cells, new int[]{1, 1}, false);
        assertTrue("ends at the goal or beside it", Math.abs(last[0] - 6) + Math.abs(last[1] - 6) <= 1);
    }

    /** Frames until the flight is home again, each window answered; returns the arrival windows (dialogue 47) seen. */
    private static int flyHome(VillageState village) throws Exception {
        Vector<Object> arrivals = new Vector<>();
        for (int i = 0; i < 3000 && (village.phase != 0 || Island.loop.getTopTask() instanceof Dialog); i++) {
            Object top = Island.loop.getTopTask();
            if (top instanceof Dialog && ((Dialog) top).code == 47 && !arrivals.contains(top)) {
                arrivals.add(top);
            }
            if (top instanceof Dialog && i % 2 == 0) {
                Island.tap(Island.SELECT);
            }
            Island.frame();
        }
        return arrivals.size();
    }

    /** From the island's menu (世界地図) to the next island's investment menu, and the category chosen there. */
    private static void investIn(int category) throws Exception {
        Island.tap(21);
        Island.frame();
        Island.choose(3);
        press(Island.SELECT);
        Island.choose(category);
    }

    @Test
    public void aFlightToTheNextIslandPaysItsInvestmentRaisesTheTownAndComesHomeOnce() throws Exception {
        Island.newGame();
        VillageState village = Island.game.village;
        TileMap2 world = Island.game.tileMap;
        Resource town = Island.game.towns[1];
        int revivals = Island.game.skills[3].getCounter();
        // the next island's first category, 人口, for 20 of the 50 there are
        investIn(0);
        assertEquals(1, village.phase);
        assertEquals(town.index, village.phaseTarget);
        assertEquals("paid on setting out", 30, village.getMoney());
        assertEquals(0, town.levels[0]);

        assertEquals("one arrival window", 1, flyHome(village));
        assertEquals("home", (world.focusTile.getDefenseValue() + 5) * 4096, village.destY);
        assertEquals(1, town.levels[0]);
        assertEquals(50, town.getProgressPercent());
        // 50%: the town's first threshold opens its forest, which makes all its places open: its reward, an item
        assertEquals(0, Island.game.cities[2].locked);
        assertEquals(revivals + 1, Island.game.skills[3].getCounter());
        assertFalse("the 100% threshold waits", Island.game.scripts[41].hasRun());

        // 交通 costs 40, more than the 30 left: refused, and nobody flies
        investIn(3);
        assertEquals(0, village.phase);
        assertEquals(30, village.getMoney());
        // 貿易 for 20 more: at 100% the second threshold pays 100
        investIn(1);
        assertEquals(10, village.getMoney());
        assertEquals(1, flyHome(village));
        assertEquals(1, town.levels[1]);
        assertEquals(110, village.getMoney());
    }
}
