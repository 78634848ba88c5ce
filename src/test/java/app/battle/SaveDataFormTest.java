/*
 * Checks that save slot 1 survives a send and a receive through the island menu's data transfer. A
 * new game is begun, and the slot's bytes and island name are kept. The slot is sent, then
 * emptied, then received back. Island.menu and Island.key drive Main's own loop, and Island.answer
 * closes each system dialog with yes and returns its message. The steps share one GameStart, so
 * the receive depends on the send before it.
 */
package app.battle;

import static app.battle.Island.DOWN;
import static app.battle.Island.SELECT;
import static app.battle.Island.UP;
import static app.battle.Island.key;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.GameState;
import net.kairosoft.android.mujin.GameStart;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ralrarex.android.io.RecordStorage;

@RunWith(RobolectricTestRunner.class)
public class SaveDataFormTest {
    @Test
    public void aSaveSentFromTheIslandsMenuIsReceivedBackEqual() throws Exception {
        GameStart game = Island.begin();
        FrameTimer loop = FrameTimer.acquireLock();
        // Record 1 of store 0 is read before the send, so the final comparison shows the receive
        // wrote the same bytes back.
        byte[] saved = RecordStorage.read(0, 1);
        String name = GameState.getInstance().record.strings[2];

        // system, data transfer; the second row is save slot 1
        Island.menu(game, 6, 1);
        assertTrue(loop.getTopTask() instanceof SaveDataForm);
        key(game, DOWN);
        key(game, SELECT);
        key(game, SELECT);
        assertTrue(Island.answer(game, true).startsWith("\u9001\u4fe1\u3092\u5b8c\u4e86"));
        game.runUntil(() -> loop.getTopTask() instanceof GameForm);

        // the slot is lost; the last row receives what was sent
        RecordStorage.open(0).write(1, new byte[0]);
        // The name is blanked as well, so the last assertion shows the received data reached the
        // live record and not only the storage.
        GameState.getInstance().record.strings[2] = "";
        Island.menu(game, 6, 1);
        // UP from the menu's first row moves to its last row, the receive row.
        key(game, UP);
        key(game, SELECT);
        key(game, SELECT);
        assertEquals("\u53d7\u4fe1\u5b8c\u4e86\u3057\u307e\u3057\u305f\u3002", Island.answer(game, true));
        game.runUntil(() -> loop.getTopTask() instanceof GameForm);
        assertArrayEquals(saved, RecordStorage.read(0, 1));
        assertEquals(name, GameState.getInstance().record.strings[2]);
        game.stop();
    }
}
