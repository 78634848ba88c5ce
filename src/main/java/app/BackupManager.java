/*
 * Acts as the app's session service: a lazily created singleton that holds the purchase store and
 * lineup loader and writes their data through the base service's read and write hooks. On start it
 * either refreshes purchases and shows the pending dialog and lineup form, waiting on each, or
 * shows a message and opens the store page. On each time sync it may hand pending purchases to a
 * StateRestorer thread, which shares the active2 and worker fields with it.
 */
package app;

import android.content.Intent;

import app.billing.PurchaseManager;
import app.forms.ConnectForm;
import app.forms.LineupForm;
import app.lineup.LineupLoader;
import app.battle.Dialog;
import app.battle.FrameTimer;
import game.GameState;
import ralrarex.android.loop.BaseTask;
import ralrarex.android.session.RalrarexService;
import ralrarex.android.ui.GameScreen;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.DataStreams;
import ralrarex.android.util.LocaleStrings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class BackupManager extends RalrarexService {

    /**
     * Static, set by the private constructor, which runs only when syncTime finds no instance yet.
     */
    private static GameState settings;
    private static PurchaseManager dataStore;
    private static LineupLoader usageCounter;

    // cleared once the background check should not run again
    boolean active2 = true;

    /**
     * Task id seen at the previous sync; starting at -1 makes the first real task count as a
     * change.
     */
    private int lastState = -1;
    /**
     * Non-null while a StateRestorer thread runs; that thread sets it back to null when it ends.
     */
    Thread worker;

    private BackupManager() {
        settings = GameState.getInstance();
        dataStore = PurchaseManager.awaitResult();
        usageCounter = LineupLoader.getInstance();
    }

    /**
     * Creates the instance on first call, then casts the base class's shared instance field back
     * to this type.
     */
    public static BackupManager syncTime() {
        if (instance == null) {
            instance = new BackupManager();
        }
        return (BackupManager) instance;
    }

    @Override
    protected final void readExtra(InputStream in) throws IOException {
        // Order must match writeExtra: purchase state first, then usage data.
        dataStore.readState(DataStreams.readBytes(in));
        usageCounter.readUsage(DataStreams.readBytes(in));
    }

    @Override
    protected final void writeExtra(OutputStream out) throws IOException {
        DataStreams.writeBytes(out, dataStore.writeState(), true);
        DataStreams.writeBytes(out, usageCounter.writeUsage(), true);
    }

    @Override
    public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 10001 goes to the purchase manager; any other result is reported as
        // not handled.
        if (requestCode == 10001) {
            return PurchaseManager.awaitResult().onActivityResult(requestCode, resultCode, data);
        } else {
            return false;
        }
    }

    @Override
    protected final void readState(InputStream in) throws IOException {
        dataStore.readFlags(DataStreams.readBytes(in));
    }

    @Override
    protected final void writeState(OutputStream out) throws IOException {
        DataStreams.writeBytes(out, dataStore.writeFlags(), true);
    }

    @Override
    protected final void onOptionChanged(boolean isTest) {
        dataStore.reset(isTest);
    }

    @Override
    protected final void onInit() {
        dataStore.connectService();
        final LineupLoader loader = usageCounter;
    }

    @Override
    public final void onStart() throws InterruptedException {
        FrameTimer fw = FrameTimer.acquireLock();
        Dialog dialog;

        // The normal start path runs only when appId is at least getId(); otherwise the user is
        // sent to the store.
        if (appId >= getId()) {
            // 最大3回まで試行し、失敗したら1秒待って再試行
            for (int i = 0; i < 3; i++) {
                try {
                    // Refresh and flush are retried together; a failure in either waits one
                    // second, and after three failures start-up goes on without them.
                    dataStore.refreshInventory(false);
                    dataStore.flushRequests(false);
                    break;
                }
                catch (Exception ex) {
                    Thread.sleep(1000);
                }
            }

            // When record value 28 is 1, dialog 84 is shown and this thread polls every 10 ms
            // until it detaches.
            if (settings.record.ints[28] == 1) {
                dialog = new Dialog(84);
                fw.addTask(dialog);
                while (dialog.isAttached()) {
                    try {
                        Thread.sleep(10);
                    }
                    catch (Exception ex) {
                    }
                }
            }

            // Lineup data is reloaded only while the first item (ad-off) is not owned and counter
            // is above 1.
            if (dataStore.getFirstItem().getRank() == 0 && counter > 1) {
                usageCounter.reload();
            }

            // The lineup form blocks start-up until it closes, followed by a further 500 ms pause.
            if (LineupLoader.getInstance().hasSelected()) {
                LineupForm f2 = new LineupForm((byte) 0);
                fw.addTask(f2);
                while (f2.isAttached()) {
                    try {
                        Thread.sleep(10);
                    }
                    catch (Exception ex) {
                    }
                }
                try {
                    Thread.sleep(500);
                }
                catch (Exception ex) {
                }
            }
        } else {
            // 必要なバージョンに満たない場合、ダイアログの終了を待ってストアを開く
            dialog = Dialog.create(LocaleStrings.escapeText("\uff71\uff8c\uff9f\uff98\u306e\uff8a\uff9e\uff70\uff7c\uff9e\uff6e\uff9d\uff71\uff6f\uff8c\uff9f\u3092\u884c\u3044\u307e\u3059"));
            fw.addTask(dialog);
            while (dialog.isAttached()) {
                try {
                    Thread.sleep(10);
                }
                catch (Exception ex) {
                }
            }
            // The store link is built from the app's own package name, and all tasks end once it
            // opens.
            GameScreen.openUrl("market://details?id=" + IApplication.getInstance().getPackageName());
            fw.endAllTasks();
        }
    }

    @Override
    public final void resetStarted() {
        // The purchase service is released before the base reset; the null check covers a reset
        // before any instance exists.
        if (dataStore != null) {
            dataStore.releaseService();
        }
        super.resetStarted();
    }

    @Override
    public final void syncLastTime() {
        super.syncLastTime();
        if (started) {
            FrameTimer fw = FrameTimer.acquireLock();
            BaseTask form = fw.getTask(0);
            // A check runs once per change of top task: the id must differ from the last sync's
            // and not be 0, no worker may be running, and active2 must still be set.
            if (active2
                    && worker == null
                    && form.getTaskId() != lastState
                    && form.getTaskId() != 0) {
                if (dataStore.hasPending()) {
                    // 別スレッドで処理し、まだ終わっていなければ接続画面を出す
                    ConnectForm.connecting = false;
                    // Connecting is cleared before the thread starts; StateRestorer sets it back
                    // to true when it finishes.
                    worker = new Thread(new StateRestorer(this));
                    worker.start();
                    try {
                        // After 20 ms, a worker that has already finished has cleared the field,
                        // so no connect screen is shown.
                        Thread.sleep(20);
                    }
                    catch (Exception ex) {
                    }
                    if (worker != null) {
                        ConnectForm form2 = new ConnectForm();
                        fw.addTask(form2);
                    }
                } else {
                    dataStore.flushRequests(true);
                }
            }
            // Stored on every started sync, whether or not a check ran, so the same task never
            // triggers twice in a row.
            lastState = form.getTaskId();
        }
    }

    @Override
    public final void onReady() {
        settings.saveGame();
    }

    @Override
    public final void onLoad() throws IOException {
        if (settings.record != null) {
            // Both slots are saved only when a record exists; the game is saved in either case.
            settings.saveSlot(true);
            settings.saveSlot(false);
        }
        settings.saveGame();
    }



}
