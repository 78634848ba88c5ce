package game;

import java.io.IOException;

import ralrarex.android.io.RecordStorage;

/**
 * Adds record-store failures to the error log of the system record (strings[10]), the log that
 * goes with a save-data upload. It is kept in memory only: the next save of the system record
 * stores it.
 */
public final class StorageListener implements RecordStorage.Listener {

    @Override
    public void onError(int store, int id, IOException e) {
        GameState state = GameState.getInstance();
        if (state.record == null) {
            return;
        }
        String[] log = state.record.strings;
        log[10] = log[10] + "rs(" + store + "," + id + ":" + e + ")";
        if (log[10].length() > 1024) {
            log[10] = log[10].substring(log[10].length() - 1024);
        }
    }
}
