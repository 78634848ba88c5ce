package app.effects;

import android.widget.Toast;

import ralrarex.android.ui.IApplication;

/**
 * Posted to the UI thread after a capture. Shows the text GameHud left in lastSavedPath:
 * that there is no external storage for captures.
 */
public final class NoStorageTask implements Runnable {

    private final GameHud hud;

    public NoStorageTask(GameHud hud) {
        this.hud = hud;
    }

    @Override
    public void run() {
        Toast.makeText(IApplication.getInstance(), hud.lastSavedPath, Toast.LENGTH_LONG).show();
    }
}
