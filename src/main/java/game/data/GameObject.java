/*
 * Serves as the base for saveable game records: reset, readFrom, writeTo and isSatisfied default
 * to doing nothing or returning false, and each construction stores the GameState singleton in the
 * shared static.
 */
package game.data;

import game.GameState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GameObject {
    protected static GameState game = null;

    public int index;
    public int version;

    public GameObject() {
        GameObject.game = GameState.getInstance();
        this.index = -1;
        this.version = 0;
    }

    public void reset() {
    }

    public void readFrom(InputStream is) {
    }

    public void writeTo(final OutputStream os) throws IOException {
    }

    public boolean isSatisfied() {
        return false;
    }
}
