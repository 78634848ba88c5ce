package app.effects;

import android.widget.Toast;

import ralrarex.android.ui.IApplication;

/**
 * Posted to the UI thread after a capture. Shows the text GameHud left in lastSavedPath:
 * that the capture failed, and why.
 */
public final class CaptureFailedTask implements Runnable {

    private final GameHud hud;

    public CaptureFailedTask(GameHud hud) {
        this.hud = hud;
    }

    @Override
    public void run() {
        Toast.makeText(IApplication.getInstance(), hud.lastSavedPath, Toast.LENGTH_LONG).show();
    }
}
