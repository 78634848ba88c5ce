package battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.battle.Dialog;
import java.util.Vector;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Routes over the home island, and a flight chosen on the world map with the field screen's keys. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {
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

    @Test
    public void aBoatsRouteGoesRoundTheTreeToTheGoal() throws Exception {
        Island.newGame();
        TileMap map = Island.game.village.getMap();
        assertEquals("a tree stands between the two cells", 1, map.getTile(2, 2, true).getStageIndex());

        // mode 4, a boat's (Unit2.getTerrainCost for a vehicle of kind 0): open ground and sea only
        Vector<int[]> cells = route(4, 1, 2, 3, 2);
        assertFalse(cells.isEmpty());
        int[] last = {1, 2};
        for (int[] cell : cells) {
            assertEquals("one side step at a time", 1, Math.abs(cell[0] - last[0]) + Math.abs(cell[1] - last[1]));
            assertFalse("not through the tree", cell[0] == 2 && cell[1] == 2);
            last = cell;
        }
        assertTrue("ends at the goal or beside it", Math.abs(last[0] - 3) + Math.abs(last[1] - 2) <= 1);

        // mode 2 ignores what stands on the cells: the straight way
        assertEquals(2, route(2, 1, 2, 3, 2).get(0)[0]);
        // mode 1, a walker's, takes no step onto open ground, and the island has no road
        assertTrue(route(1, 1, 1, 6, 6).isEmpty());
    }

    @Test
    public void aTownChosenOnTheWorldMapIsFlownToAndBackFrom() throws Exception {
        Island.newGame();
        VillageState village = Island.game.village;
        TileMap2 world = Island.game.tileMap;
        press(Island.SOFT2, Island.SELECT, Island.SELECT);
        assertEquals(1, village.phase);
        assertTrue(village.phaseTarget != world.focusTile.getArmor().index);
        assertTrue(village.startY != village.destY);

        for (int i = 0; i < 1000 && !(Island.loop.getTopTask() instanceof Dialog); i++) {
            Island.frame();
        }
        assertEquals("arrived", 4, village.phaseStep);
        assertTrue(Math.abs(village.destY - village.startY) <= 2048 && Math.abs(village.destX - village.startX) <= 2048);

        for (int i = 0; i < 10 && Island.loop.getTopTask() instanceof Dialog; i++) {
            Island.tap(Island.SELECT);
            Island.frame();
        }
        press(Island.SELECT, Island.SELECT);
        assertEquals("flying home", 2, village.phase);
        for (int i = 0; i < 1000 && village.phase != 0; i++) {
            Island.frame();
        }
        assertEquals(0, village.phase);
        assertEquals((world.focusTile.getDefenseValue() + 5) * 4096, village.destY);
    }
}
