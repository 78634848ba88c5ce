package battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.battle.Dialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A visitor that an event sends: it crosses the world map, lands on the home island and its passengers come ashore. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VisitorTest {
    @Test
    public void theNextIslandsBoatSailsOverTheWorldMapOntoTheIslandAndItsPassengersComeAshore() throws Exception {
        Island.newGame();
        // event 5, once the cave is open (script 1): the next island (town 1) sends its boat
        for (int i = 0; i < 100 && !Island.game.scripts[5].hasRun(); i++) {
            Island.frame();
        }
        assertTrue(Island.game.scripts[5].hasRun());
        VillageState village = Island.game.village;
        assertEquals(1, village.messages.size());
        Unit2 boat = (Unit2) village.messages.elementAt(0);
        assertEquals(1, boat.ownerId);
        assertEquals("on the world map", 0, boat.mode);

        for (int i = 0; i < 600 && boat.mode == 0; i++) {
            Island.frame();
        }
        assertEquals("landed", 1, boat.mode);
        // beside the home island on the world map, on the island's cell by the sea on its map
        int[] at = TileMap2.pixelToTile((int) boat.targetX, (int) boat.targetY);
        Equipment home = Island.game.tileMap.findByObjectId(village.getActiveMap().index);
        assertEquals(1, Math.abs(at[0] - home.getLevel()) + Math.abs(at[1] - home.getTier()));
        MapCell[][] cells = village.getMap().tiles;
        MapCell landing = cells[cells.length - 2][cells[0].length - 2];
        assertEquals(landing.getDelta() + 30, boat.posX, 0f);
        assertEquals(landing.getRange() + 15, boat.posY, 0f);

        // moored beside the port (card 6), it puts the next island's passengers ashore there, by the shop
        for (int i = 0; i < 600 && Island.game.unitLists[1].isEmpty(); i++) {
            if (Island.loop.getTopTask() instanceof Dialog && i % 2 == 0) {
                Island.tap(Island.SELECT);
            }
            Island.frame();
        }
        assertTrue(Island.game.unitLists[1].size() > 0);
        Unit passenger = (Unit) Island.game.unitLists[1].elementAt(0);
        assertEquals(1, passenger.team);
        assertEquals("one of the next island's", 1, Island.game.effects[passenger.index].frame);
        assertEquals(6, village.getMap().getTile(passenger.destX, passenger.destY, true).getStageIndex());
        assertEquals(Island.game.unitLists[1].size(), Island.game.countUnitsAt(passenger.destX, passenger.destY));
        assertTrue("the first is pointed out", Island.game.scripts[137].hasRun());
    }
}
