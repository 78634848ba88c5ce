/*
 * Lets the player upload one save slot or the whole record store to a server, or download a save
 * from it, moving data in 51200-byte chunks over HTTP on a background thread. canExecute builds
 * the row list and a timestamp, perform reads input and confirmation answers and starts the
 * worker, run does the network work, and perform applies the result once the worker has cleared
 * itself. State shared between the UI thread and the worker is mode, the pending queue,
 * totalChunks, received, succeeded and worker; perform polls worker until run sets it to null.
 * execute draws either the row list or a progress line based on how much of the queue is left.
 */
package app.battle;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import battle.VillageState;
import game.GameState;
import app.effects.GameHud;
import ralrarex.android.asset.HttpException;
import ralrarex.android.asset.HttpRequest;
import ralrarex.android.io.RecordStorage;
import ralrarex.android.asset.SaveWriter;
import ralrarex.android.touch.HudLayout;
import ralrarex.android.ui.MessageDialog;
import ralrarex.android.ui.RenderCanvas;
import ralrarex.android.ui.SlotInfo;
import ralrarex.android.ui.GameFont;
import ralrarex.android.ui.FontSpec;
import ralrarex.android.util.DataStreams;
import ralrarex.android.util.LocaleStrings;
import ralrarex.android.util.SerialRecord;
import ralrarex.android.util.StringUtil;
import ralrarex.game.server.ServerApi;
import app.purchase.store.PurchaseStore;

public final class SaveDataForm extends BaseScreen implements Runnable {

    /**
     * One pair per mode (0 list, 1 sending, 2 receiving), indexing GameState.emptyStrings for the
     * two texts setMode passes to showMessage; a mode above 2 would index past the end.
     */
    private static final int[][] SLOT_PAIRS = {
        { 0, 3 },
        { 0, 0 },
        { 0, 0 },
    };

    /**
     * Equals the slot code -2, which buildPayload labels "all" and fills with two empty blocks.
     */
    private static final int SSI_ERROR = -2;
    /**
     * Frame counter bumped once per perform; execute uses it only to animate the trailing dots.
     */
    private int tick;
    /**
     * Upload entries are Object[]{bytes, file name, chunk index}; download entries are
     * int[]{offset, length}. run removes the head only after its request succeeds, so a retry
     * resumes at the chunk that failed.
     */
    private Vector<Object> pending;
    private int mode;
    private int cursor;
    private String stamp;
    /**
     * Each row is a String array whose first element is the slot code and second the label; rows
     * backed by storage carry extra fields, and perform ignores rows with only two elements.
     */
    private Vector<String[]> entries;
    /**
     * Download buffer, sized from the byte count the server reports; each chunk is copied in at
     * its own offset.
     */
    private byte[] received;
    /**
     * Queue length when the queue was built; together with the current queue length it gives the
     * progress percentage.
     */
    private int totalChunks;
    /**
     * Volatile because run sets it to null on the worker thread while perform reads it on the UI
     * thread.
     */
    private volatile Thread worker;
    private String report;
    /**
     * Row index captured when a transfer starts, so buildPayload still sees the chosen row if the
     * cursor moves during the upload.
     */
    private int selected;
    private volatile boolean succeeded;

    public SaveDataForm() {
        super(4);
    }

    /**
     * Builds the error report that the list offers to share. Example: a last URL ending in
     * "/load.cgi" gives "load,<error code>" on the first line, and an exception whose toString is
     * "java.io.IOException: timeout" gives "IOException: timeout", with extra detail added for
     * HttpException and SlotInfo.
     */
    public SaveDataForm(Throwable e) {
        super(4);
        report = null;
        if (e != null) {
            report = "";
            // The URL line is added only when a request has been recorded; without one the report
            // holds just the exception text.
            if (HttpRequest.getLastUrl() != null) {
                String lastUrl = HttpRequest.getLastUrl();
                int pos = lastUrl.lastIndexOf('/');
                if (pos != -1) {
                    lastUrl = lastUrl.substring(pos + 1);
                }
                int pos2 = lastUrl.lastIndexOf('.');
                if (pos2 != -1) {
                    lastUrl = lastUrl.substring(0, pos2);
                }
                report = report + lastUrl + "," + HttpRequest.getErrorCode() + "\n";
            }
            String text = "" + e;
            String className = e.getClass().getName();
            int pos3 = className.lastIndexOf('.');
            if (pos3 != -1) {
                className = className.substring(pos3 + 1);
            }
            // Drops any prefix before the simple class name, such as a package path, so the report
            // starts at the class name.
            int pos4 = text.indexOf(className);
            if (pos4 != -1) {
                text = text.substring(pos4);
            }
            if (e instanceof HttpException) {
                text = text + "," + HttpException.describe();
            }
            report = report + (e instanceof SlotInfo ? text + "," + SlotInfo.describe() : text);
        }
    }

    @Override
    public final String toString() {
        return "SpForm:" + mode;
    }

    /**
     * mode must be set before the lookup because SLOT_PAIRS is indexed by it.
     */
    private void setMode(int newMode) {
        mode = newMode;
        int[] statusPair = SLOT_PAIRS[mode];
        if (statusPair != null) {
            showMessage(GameState.emptyStrings[statusPair[0]], GameState.emptyStrings[statusPair[1]]);
        }
    }

    /**
     * Slot codes 0-9 are manual slots and 10-19 auto slots (slot/10 == 1); -1 means all records,
     * and other negatives are action rows. Example: slot 11 is an auto slot with index 1, so it
     * reads title strings[7], money strings[9], the packed time ints[9] and storage record 4.
     */
    private void addRow(int slot, String text) {
        if (slot >= 0) {
            boolean auto = (slot / 10) == 1;
            int slotIdx = slot % 10;
            String title = gameState.record.strings[(auto ? 6 : 2) + slotIdx];
            String money = gameState.record.strings[(auto ? 8 : 4) + slotIdx];
            // Holds a timestamp written by GameState.packTimestamp on download and read back by
            // GameState.decodeDate in execute.
            int level = gameState.record.ints[(auto ? 8 : 6) + slotIdx];
            // A -1 value gives a two-element row, which execute draws greyed with no size, title
            // or date, and which perform will not act on.
            if (level == -1) {
                String[] strArr2 = new String[2];
                strArr2[0] = String.valueOf(slot);
                strArr2[1] = text;
                entries.addElement(strArr2);
                return;
            }
            int size;
            RecordStorage saveStore = null;
            // If the record cannot be read, the size shown falls back to 0.
            try {
                saveStore = RecordStorage.open(0);
                int idx = (auto ? 3 : 1) + slotIdx;
                size = saveStore.readRecord(idx).length;
            } catch (Exception e) {
                size = 0;
            } finally {
                // The store is opened by instance but closed through the static call, and only
                // when the open succeeded.
                if (saveStore != null) {
                    try {
                        RecordStorage.close();
                    } catch (Exception e) {
                    }
                }
            }
            String[] strArr = new String[6];
            strArr[0] = String.valueOf(slot);
            strArr[1] = text;
            strArr[2] = String.valueOf(size);
            strArr[3] = title;
            strArr[4] = String.valueOf(level);
            strArr[5] = money;
            entries.addElement(strArr);
        } else if (slot == -1) {
            int size2 = 0;
            RecordStorage saveStore2 = null;
            try {
                saveStore2 = RecordStorage.open(0);
                int cnt = saveStore2.size();
                for (int i = 0; i < cnt; i++) {
                    size2 += saveStore2.readRecord(i).length;
                }
            } catch (Exception e) {
            } finally {
                if (saveStore2 != null) {
                    try {
                        RecordStorage.close();
                    } catch (Exception e) {
                    }
                }
            }
            entries.addElement(new String[]{String.valueOf(slot), text, String.valueOf(size2)});
        } else if (slot == -2) {
            entries.addElement(new String[]{String.valueOf(slot), text, String.valueOf(0)});
        } else {
            // The -1 size stops execute from drawing a size for action rows.
            entries.addElement(new String[]{String.valueOf(slot), text, String.valueOf(-1)});
        }
    }

    /**
     * Builds the upload queue: a text "info" chunk of device, version, stored error text, a slot
     * label and purchase history, then the binary payload split into "save" chunks. Example label:
     * slot 11 gives "auto2" and slot 1 gives "save2".
     */
    private void buildPayload() throws IOException {
        int slot = Integer.parseInt(entries.elementAt(selected)[0]);
        String header = "dev=" + gameState.platformName + "\nver118\nerr=" + gameState.record.strings[10] + "\n";
        if (slot == -1) {
            header = header + "system";
        } else if (slot == -2) {
            header = header + "all";
        } else if ((slot / 10) == 1) {
            header = header + "auto" + (1 + (slot % 10));
        } else {
            header = header + "save" + (1 + (slot % 10));
        }
        // "save" magic, format version and layout byte
        SaveWriter writer = new SaveWriter();
        writer.write(115);
        writer.write(97);
        writer.write(118);
        writer.write(101);
        writer.write(48);
        writer.write(2);
        // A single slot is written as its slot byte followed by that record's bytes, using the
        // same record index mapping as addRow.
        if (slot >= 0) {
            int idx = ((slot / 10) == 1 ? 3 : 1) + (slot % 10);
            try {
                byte[] readAt = RecordStorage.read(0, idx);
                writer.write((byte) slot);
                DataStreams.writeBytes(writer, readAt, true);
            } catch (Exception e) {
                // If the slot record cannot be read, the error is noted in the header and the slot
                // code becomes -1, so the whole store is sent by the next block.
                header = header + "\n" + "failed-read[" + e.toString() + "]";
                slot = -1;
            }
        }
        // No record count is written; the receiving side reads one block for each record in its
        // own local store.
        if (slot == -1) {
            writer.write((byte) slot);
            RecordStorage open = null;
            try {
                open = RecordStorage.open(0);
                int cnt = open.size();
                for (int i = 0; i < cnt; i++) {
                    byte[] readAt2 = open.readRecord(i);
                    DataStreams.writeBytes(writer, readAt2, true);
                }
            } finally {
                if (open != null) {
                    RecordStorage.close();
                }
            }
        }
        // This layout holds two empty blocks, which the download path reads and discards.
        if (slot == -2) {
            writer.write((byte) slot);
            DataStreams.writeBytes(writer, null, true);
            DataStreams.writeBytes(writer, null, true);
        }
        String str = header + "\n" + PurchaseStore.getInstance().getPurchaseHistory();
        pending = new Vector<>();
        // The info chunk always goes first, with index 0, separate from the save chunk numbering.
        pending.add(new Object[]{str.getBytes(), "info", "0"});
        int offset = 0;
        int idx2 = 0;
        // Example: a 120000-byte payload gives save chunks of 51200, 51200 and 17600 bytes with
        // indices 0, 1 and 2; adding the info chunk makes totalChunks 4.
        while (offset < writer.size()) {
            int currentChunkSize = writer.size() - offset;
            if (currentChunkSize > 51200) {
                currentChunkSize = 51200;
            }
            pending.add(new Object[]{writer.slice(offset, currentChunkSize), "save", String.valueOf(idx2)});
            offset += 51200;
            idx2++;
        }
        totalChunks = pending.size();
    }

    /**
     * When an icon bank exists, the choice goes through selectAndStart; otherwise a blocking
     * dialog is shown and, for yes/no prompts, the answer is stored in lastResult for the next
     * perform to handle.
     */
    private void showPrompt(String message, String options) {
        if (gameState.iconBank != null) {
            selectAndStart(message, options);
            return;
        }
        // a tab in the options means a yes/no choice
        int style = options.indexOf('\t') != -1 ? 3 : 0;
        MessageDialog dialog = new MessageDialog(style, "メッセージ");
        dialog.setMessage(message);
        int result = dialog.show();
        if (style == 3) {
            lastResult = new Dialog(1);
            // A dialog result of 4 maps to index 0, the first option ("はい"); any other result maps
            // to index 1.
            lastResult.selectedIndex = (result == 4) ? 0 : 1;
        }
    }

    /**
     * Draws the list in mode 0 and a progress line in modes 1 and 2, only while this task is
     * active.
     */
    @Override
    public final void execute(RenderCanvas renderCanvas) {
        int[] metrics;
        super.execute(renderCanvas);
        renderCanvas.translate(0, 0);
        try {
            if (GameState.isTaskActive(this)) {
                // Box height is 48 plus 35 per slot row and 19 per other row. Example: the four
                // slot rows plus two action rows give 48 + 140 + 38 = 226.
                int height = 48;
                for (int i = 0; i < entries.size(); i++) {
                    height += Integer.parseInt(entries.elementAt(i)[0]) >= 0 ? 35 : 19;
                }
                try {
                    metrics = drawBox(renderCanvas, 220, height, "セーブデータの送信", 6, 6, 21);
                } catch (Exception e) {
                    // Fallback layout filling the indices read below: a box 220 wide starting at x
                    // 10, vertically centred around 120, with inner edges inset by 6 and the
                    // footer area 21 above the bottom.
                    metrics = new int[12];
                    metrics[0] = (120 - (height / 2)) + 15;
                    metrics[3] = 10;
                    metrics[1] = metrics[3] + 220;
                    metrics[2] = (metrics[0] + height) - 15;
                    metrics[9] = metrics[3] + 6;
                    metrics[7] = metrics[1] - 6;
                    metrics[6] = metrics[0] + 6;
                    metrics[8] = metrics[2] - 21;
                }
                int ly = metrics[9] + 10;
                int dy1 = metrics[6] + 6;
                if (mode == 0) {
                    for (int row = 0; row < entries.size(); row++) {
                        String[] entry = entries.elementAt(row);
                        boolean ov = entry.length > 2;
                        int entrySlot = Integer.parseInt(entry[0]);
                        String name = entry[1];
                        int x2 = metrics[9] + 10;
                        int w2 = (metrics[7] - metrics[9]) - 20;
                        // Slot rows are 16 pixels taller, to fit the date and money line under the
                        // title.
                        int dh = entrySlot >= 0 ? 16 : 0;
                        if (cursor == row) {
                            renderCanvas.setColor(200, 200, 255);
                            renderCanvas.fillRect(x2 - 6, dy1 - 2, w2 + 12, dh + 16);
                        }
                        // The button id carries 131072 in its high bits, the same key
                        // getSettingValue and setSettingValue map to cursor; the row index rides
                        // in the low bits.
                        GameHud.drawButtonEx(renderCanvas, 3, x2 - 6, dy1 - 2, w2 + 12, 16, 131072 | row, new HudLayout().margin(0, 0, 10, dh + 10));
                        if (ov) {
                            renderCanvas.setColor(30, 30, 30);
                        } else {
                            renderCanvas.setColor(128, 128, 128);
                        }
                        if (entrySlot >= 0) {
                            renderCanvas.drawText(name, ly + 20, (ov ? 0 : 10) + dy1);
                        } else {
                            renderCanvas.drawText(name, ly, dy1);
                        }
                        if (ov && Integer.parseInt(entry[2]) != -1) {
                            // Rounds the byte count up to whole kilobytes. Example: 1025 bytes
                            // shows "2k" and 0 shows "0k".
                            int kb = (Integer.parseInt(entry[2]) + 1023) / 1024;
                            renderCanvas.drawText(kb + "k", metrics[7] - 10, dy1, 4);
                        }
                        if (entrySlot >= 0) {
                            int left = x2 + 20 + 60;
                            int right = (metrics[7] - 10) - 24;
                            renderCanvas.drawText(ov ? entry[3] : "", left + (right - left) / 2, dy1, 2);
                        }
                        int infoY = dy1 - 2;
                        if (entrySlot >= 0) {
                            infoY += 8;
                        }
                        if (entrySlot >= 0) {
                            dy1 += 16;
                            try {
                                gameState.iconBank.draw(renderCanvas, ly - 1, dy1 - 8, 85, entrySlot / 10);
                            } catch (Exception e) {
                            }
                            if (ov) {
                                // The third decoded value packs hours and minutes as hours*100 +
                                // minutes. Example: 1435 is shown as 14:35.
                                int[] decodeDate = GameState.decodeDate(Integer.parseInt(entry[4]));
                                int year = decodeDate[0];
                                int month = decodeDate[1];
                                int time = decodeDate[2];
                                renderCanvas.setColor(RenderCanvas.rgb(30, 30, 30));
                                renderCanvas.drawText(FontSpec.parse("10,,+2"), formatUnitLabel("<0>年<1>月<2>:<3>", StringUtil.padRight(String.valueOf(year), 2, ' ') + "\t" + StringUtil.padLeft(String.valueOf(month), 2, ' ') + "\t" + StringUtil.padLeft(String.valueOf(time / 100), 2, '0') + "\t" + StringUtil.padLeft(String.valueOf(time % 100), 2, '0')), ly + 24 + 66 - 72, dy1);
                                renderCanvas.drawText(formatCurrency("Ｇ", Long.parseLong(entry[5])), metrics[7] - 10, dy1, 4);
                            }
                        }
                        // The cursor icon is drawn and animated only while this screen is current;
                        // errors from a missing icon bank are ignored.
                        if (cursor == row) {
                            if (isCurrentScreen()) {
                                try {
                                    gameState.iconBank.sets[6].draw(renderCanvas, x2 - 8, infoY + 9, gameState.iconBank.sets[6].getCurrentFrame());
                                } catch (Exception e) {
                                }
                                try {
                                    gameState.iconBank.sets[6].advance();
                                } catch (Exception e) {
                                }
                            }
                        }
                        // Every row except the last gets a separator line plus 3 pixels of
                        // spacing.
                        if (row < entries.size() - 1) {
                            renderCanvas.setColor(RenderCanvas.rgb(206, 187, 153));
                            renderCanvas.drawLine(metrics[9] + 2, dy1 + 15, metrics[7] - 3, dy1 + 15);
                            dy1 += 3;
                        }
                        dy1 += 16;
                    }
                    int dy2 = metrics[8] + 4;
                    renderCanvas.setColor(60, 100, 200);
                    renderCanvas.drawText("送る内容を選んでください", 120.0f, dy2, 2);
                } else if (mode == 1) {
                    int top = metrics[6] + (metrics[8] - metrics[6] - 28) / 2;
                    GameFont fontMetrics = renderCanvas.getFont();
                    renderCanvas.setColor(30, 30, 30);
                    String label = LocaleStrings.translate("データの送信中");
                    String dots = "";
                    // tick % 16 ranges over 0-15, and the loop adds a dot for each of 4, 8 and 12
                    // below it. Example: 9 gives two dots.
                    for (int step = 4; step < tick % 16; step += 4) {
                        dots = dots + ".";
                    }
                    int percent = 0;
                    if (totalChunks != 0) {
                        int remaining = 0;
                        if (pending != null) {
                            remaining = pending.size();
                        }
                        // Progress counts finished chunks against the planned total. Example: 4
                        // planned with 1 left gives 75%.
                        percent = ((totalChunks - remaining) * 100) / totalChunks;
                    }
                    renderCanvas.drawText(label + dots, 105.0f - (fontMetrics.stringWidth(label) / 2.0f), top);
                    renderCanvas.drawText(percent + "%", 105.0f + (fontMetrics.stringWidth(label) / 2.0f) + 19.0f, top);
                    top += 16;
                    renderCanvas.drawText("電源キーを押さないでください。", 120.0f, top, 2);
                } else if (mode == 2) {
                    int top = metrics[6] + (metrics[8] - metrics[6] - 28) / 2;
                    GameFont fontMetrics = renderCanvas.getFont();
                    renderCanvas.setColor(30, 30, 30);
                    String dots = "";
                    for (int step = 4; step < tick % 16; step += 4) {
                        dots = dots + ".";
                    }
                    int percent = 0;
                    if (totalChunks != 0) {
                        int remaining = 0;
                        if (pending != null) {
                            remaining = pending.size();
                        }
                        percent = ((totalChunks - remaining) * 100) / totalChunks;
                    }
                    renderCanvas.drawText("データの受信中" + dots, 105.0f - (fontMetrics.stringWidth("データの受信中") / 2.0f), top);
                    renderCanvas.drawText(percent + "%", 105.0f + (fontMetrics.stringWidth("データの受信中") / 2.0f) + 19.0f, top);
                    top += 16;
                    renderCanvas.drawText("電源キーを押さないでください。", 120.0f, top, 2);
                }
            }
        } finally {
            renderCanvas.translate(0, 0);
        }
    }

    /**
     * Runs each time the screen starts: resets to the list mode, rebuilds every row in the order
     * auto 1, save 1, auto 2, save 2, send all, receive and, when a report exists, the error
     * report, then fixes the timestamp sent with every upload chunk.
     */
    @Override
    public final boolean canExecute() {
        super.canExecute();
        setMode(0);
        entries = new Vector<>();
        addRow(10, formatUnitLabel("中断ﾃﾞｰﾀ<0>", "1"));
        addRow(0, formatUnitLabel("ｾｰﾌﾞﾃﾞｰﾀ<0>", "1"));
        addRow(11, formatUnitLabel("中断ﾃﾞｰﾀ<0>", "2"));
        addRow(1, formatUnitLabel("ｾｰﾌﾞﾃﾞｰﾀ<0>", "2"));
        addRow(-1, "全てのﾃﾞｰﾀを送信");
        addRow(-4, "ﾃﾞｰﾀを受信");
        if (report != null) {
            addRow(-3, "エラー内容を表示する");
        }
        Calendar now = Calendar.getInstance();
        now.setTime(new Date(System.currentTimeMillis()));
        String year = "" + now.get(Calendar.YEAR);
        String month = "" + (now.get(Calendar.MONTH) + 1);
        if (month.length() == 1) {
            month = "0" + month;
        }
        String day = "" + now.get(Calendar.DAY_OF_MONTH);
        if (day.length() == 1) {
            day = "0" + day;
        }
        String hour = "" + now.get(Calendar.HOUR_OF_DAY);
        if (hour.length() == 1) {
            hour = "0" + hour;
        }
        String minute = "" + now.get(Calendar.MINUTE);
        if (minute.length() == 1) {
            minute = "0" + minute;
        }
        String second = "" + now.get(Calendar.SECOND);
        if (second.length() == 1) {
            second = "0" + second;
        }
        // Format is year.MM.dd_HH.mm.ss with zero-padded fields, taken from the device's local
        // calendar.
        stamp = year + "." + month + "." + day + "_" + hour + "." + minute + "." + second;
        return true;
    }

    @Override
    public final int getSettingValue(int varIndex, int elemIndex) {
        // Only the high 16 bits choose the setting; 131072 (0x20000) is the cursor, so the row
        // index in the low bits of a button id is ignored here.
        switch (varIndex & 0xFFFF0000) {
            case 131072:
                return cursor;
            default:
                return super.getSettingValue(varIndex & 0xFFFF0000, elemIndex);
        }
    }

    @Override
    public final void setSettingValue(int varIndex, int value) {
        // Same masking as getSettingValue; for key 131072 the value written becomes the cursor.
        switch (varIndex & 0xFFFF0000) {
            case 131072:
                cursor = value;
                return;
            default:
                super.setSettingValue(varIndex & 0xFFFF0000, value);
                return;
        }
    }

    /**
     * Each call first handles any dialog answer, then advances the tick, then handles the current
     * mode. In the list, keys move or select; while transferring, it waits for the worker and then
     * reports or applies the result.
     */
    @Override
    public final boolean perform() throws Exception {
        super.perform();
        if (lastResult != null) {
            // A confirmed choice in the list clears the queue so run builds a fresh one, picks
            // receiving for the -4 row and sending for every other row, and starts the worker.
            if (mode == 0 && lastResult.selectedIndex == 0) {
                int slot = Integer.parseInt(entries.elementAt(cursor)[0]);
                selected = cursor;
                pending = null;
                totalChunks = 0;
                if (slot == -4) {
                    setMode(2);
                } else {
                    setMode(1);
                }
                worker = new Thread(this);
                worker.start();
            } else if (mode == 1 || mode == 2) {
                // On a retry the queue is kept so run resumes with the chunk that failed; a
                // refusal drops it and goes back to the list.
                if (lastResult.selectedIndex == 0) {
                    worker = new Thread(this);
                    worker.start();
                } else {
                    if (pending != null) {
                        pending.removeAllElements();
                    }
                    pending = null;
                    setMode(0);
                }
            }
            lastResult = null;
        }
        // Wraps before reaching Integer.MAX_VALUE so it never turns negative.
        tick = (tick + 1) % Integer.MAX_VALUE;
        if (mode == 0) {
            if (uiManager.isPressed(131072)) {
                // Moves back with wrap-around. Example: 6 rows with cursor 0 gives (0 - 1 + 6) % 6
                // = 5.
                cursor = ((cursor - 1) + entries.size()) % entries.size();
                return true;
            } else if (uiManager.isPressed(524288)) {
                cursor = (cursor + 1) % entries.size();
                return true;
            } else if (uiManager.isPressed(1048576)) {
                String[] strArr = entries.elementAt(cursor);
                // Only rows with extra fields react to the select key; -3 shares the report text
                // and every other code asks for confirmation first.
                if (strArr.length > 2) {
                    int slot = Integer.parseInt(strArr[0]);
                    if (slot == -3) {
                        uiManager.shareText(report);
                        return true;
                    } else if (slot == -4) {
                        showPrompt("セーブデータを受信します", "はい\tいいえ");
                        return true;
                    } else if (slot == -1) {
                        showPrompt("全てのデータを送信します", "はい\tいいえ");
                        return true;
                    } else if (slot == SSI_ERROR) {
                        showPrompt("まるごと送信します", "はい\tいいえ");
                        return true;
                    } else if ((slot / 10) == 1) {
                        showPrompt(formatUnitLabel("中断データ<0> を送信します", String.valueOf(1 + (slot % 10))), "はい\tいいえ");
                        return true;
                    } else {
                        showPrompt(formatUnitLabel("セーブデータ<0> を送信します", String.valueOf(1 + (slot % 10))), "はい\tいいえ");
                        return true;
                    }
                }
            } else if (GameState.isPlayable(3)) {
                return finish();
            }
        } else if (mode == 1) {
            // A non-null worker means run is still going; run writes succeeded before clearing
            // worker, so the result is ready once worker is null.
            if (worker != null) {
                return true;
            } else if (succeeded) {
                // Clears the stored error text that buildPayload put in the header, so a later
                // upload does not send it again.
                gameState.record.strings[10] = "";
                try {
                    gameState.saveGame();
                } catch (Exception e) {
                }
                MessageDialog messageDialog = new MessageDialog(0, "完了");
                messageDialog.setMessage("送信を完了しました。\nご協力ありがとうございます。\n今後もサンプルランドを宜しくお願い致します。");
                messageDialog.show();
                return finish();
            } else {
                showPrompt("エラーが発生しました\nリトライしますか？", "はい\tいいえ");
                return true;
            }
        } else if (mode == 2) {
            if (worker != null) {
                return true;
            } else if (succeeded) {
                try {
                    // data starting with the "save" magic is a packed transfer, anything else a raw save file
                    if (7 <= received.length && received[0] == 115 && received[1] == 97 && received[2] == 118 && received[3] == 101) {
                        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(received);
                        byteArrayInputStream.skip(4L);
                        DataStreams.readByte(byteArrayInputStream);
                        byte readByte = DataStreams.readByte(byteArrayInputStream);
                        int incoming = DataStreams.readByte(byteArrayInputStream);
                        // A single slot is written to storage first; the summary fields shown in
                        // the list are then rebuilt from the parsed record, and a failure there
                        // does not undo the write.
                        if (incoming >= 0) {
                            byte[] readBytes = DataStreams.readBytes(byteArrayInputStream);
                            boolean autoSlot = (incoming / 10) == 1;
                            RecordStorage slotStore = RecordStorage.open(0);
                            try {
                                slotStore.write((autoSlot ? 3 : 1) + incoming % 10, readBytes);
                            } finally {
                                RecordStorage.close();
                            }
                            try {
                                SerialRecord serialRecord = new SerialRecord(GameState.initialRecords, GameState.initialInts, GameState.initialLongs, GameState.initialStrings, GameState.initialBlobs);
                                serialRecord.parseFrom(readBytes);
                                VillageState villageState = new VillageState((byte) 0);
                                villageState.readState(new ByteArrayInputStream(serialRecord.blobs[3]));
                                gameState.record.ints[(autoSlot ? 8 : 6) + incoming % 10] = GameState.packTimestamp(serialRecord.ints[1], serialRecord.ints[2], serialRecord.ints[3]);
                                gameState.record.strings[(autoSlot ? 8 : 4) + incoming % 10] = String.valueOf(villageState.getMoney());
                                gameState.record.strings[(autoSlot ? 6 : 2) + incoming % 10] = villageState.villageName;
                                gameState.saveGame();
                            } catch (Exception e) {
                            }
                        }
                        if (incoming == -1) {
                            // A full dump is accepted only with layout byte 2, the value
                            // buildPayload writes.
                            if (readByte != 2) {
                                MessageDialog dialog = new MessageDialog(2, "エラー");
                                dialog.setMessage("データに互換性がありません");
                                dialog.show();
                                setMode(0);
                                return true;
                            }
                            RecordStorage saveStore = null;
                            try {
                                saveStore = RecordStorage.open(0);
                                int cnt = saveStore.size();
                                // The loop count comes from the local store, so a sender with a
                                // different record count would leave some blocks unread or run out
                                // of data.
                                for (int i = 0; i < cnt; i++) {
                                    byte[] readBytes2 = DataStreams.readBytes(byteArrayInputStream);
                                    saveStore.write(i, readBytes2);
                                    // Record 0 has no list summary. Records 1 and 2 are save slots
                                    // 1 and 2, records 3 and 4 are auto slots 1 and 2, and records
                                    // 2 and 4 are the second slot of each kind.
                                    if (i != 0) {
                                        try {
                                            SerialRecord serialRecord2 = new SerialRecord(GameState.initialRecords, GameState.initialInts, GameState.initialLongs, GameState.initialStrings, GameState.initialBlobs);
                                            serialRecord2.parseFrom(readBytes2);
                                            boolean autoSlot = i == 3 || i == 4;
                                            boolean secondSlot = !(i == 3 || i == 1);
                                            VillageState villageState2 = new VillageState((byte) 0);
                                            villageState2.readState(new ByteArrayInputStream(serialRecord2.blobs[3]));
                                            gameState.record.ints[(autoSlot ? 8 : 6) + (secondSlot ? 1 : 0)] = GameState.packTimestamp(serialRecord2.ints[1], serialRecord2.ints[2], serialRecord2.ints[3]);
                                            gameState.record.strings[(autoSlot ? 8 : 4) + (secondSlot ? 1 : 0)] = String.valueOf(villageState2.getMoney());
                                            gameState.record.strings[(autoSlot ? 6 : 2) + (secondSlot ? 1 : 0)] = villageState2.villageName;
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                            } finally {
                                if (saveStore != null) {
                                    RecordStorage.close();
                                }
                            }
                            try {
                                gameState.saveGame();
                            } catch (Exception e) {
                            }
                        }
                        if (incoming == -2) {
                            DataStreams.readBytes(byteArrayInputStream);
                            DataStreams.readBytes(byteArrayInputStream);
                        }
                        byteArrayInputStream.close();
                    } else if (received.length == 0) {
                        MessageDialog dialog = new MessageDialog(0, "失敗");
                        dialog.setMessage("ファイルが見つかりません。");
                        dialog.show();
                        setMode(0);
                        return true;
                    } else {
                        // Data without the magic is treated as one raw save file, always stored in
                        // record 1 (save slot 1), with its summary read from different fields than
                        // the packed path.
                        RecordStorage rawStore = RecordStorage.open(0);
                        try {
                            rawStore.write(1, received);
                        } finally {
                            RecordStorage.close();
                        }
                        SerialRecord serialRecord3 = new SerialRecord(GameState.initialRecords, GameState.initialInts, GameState.initialLongs, GameState.initialStrings, GameState.initialBlobs);
                        serialRecord3.parseFrom(received);
                        // Example: ints[1] = 3 and ints[2] = 7 give 3*10000 + 7*100 = 30700.
                        gameState.record.ints[6] = (serialRecord3.ints[1] * 100 * 100) + (serialRecord3.ints[2] * 100);
                        gameState.record.strings[4] = String.valueOf(serialRecord3.longs[0]);
                        gameState.record.strings[2] = serialRecord3.strings[0];
                        gameState.saveGame();
                    }
                } catch (Exception e) {
                    MessageDialog dialog = new MessageDialog(2, "エラー");
                    dialog.setMessage("エラーが発生しました");
                    dialog.show();
                    setMode(0);
                    return true;
                }
                MessageDialog dialog = new MessageDialog(0, "完了");
                dialog.setMessage("受信完了しました。");
                dialog.show();
                return finish();
            } else {
                showPrompt("エラーが発生しました\nリトライしますか？", "はい\tいいえ");
                return true;
            }
        }
        return true;
    }

    @Override
    public final boolean isCancelable() {
        super.isCancelable();
        return true;
    }

    @Override
    public final boolean isRetryable() {
        return true;
    }

    /**
     * Runs on the worker thread. It resumes whatever is left in pending, sets succeeded from the
     * outcome, and clears worker last so perform never sees a stale result.
     */
    @Override
    public final void run() {
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
        }
        try {
            if (mode == 1) {
                String baseUrl = ServerApi.saveUrl + "&ver=118";
                if (pending == null) {
                    // The payload is built only on the first attempt; retries reuse the remaining
                    // queue.
                    buildPayload();
                }
                while (pending.size() > 0) {
                    Object[] objects = (Object[]) pending.elementAt(0);
                    HttpRequest.request(baseUrl + "&file=" + objects[1] + "&index=" + objects[2] + "&date=(" + stamp + ")", (byte[]) objects[0], true);
                    // The chunk bytes are released once sent, and the head is removed only after
                    // the request returns, so a failed chunk stays at the front for the retry.
                    objects[0] = null;
                    pending.removeElementAt(0);
                }
            } else if (mode == 2) {
                String loadUrl = ServerApi.saveUrl + "&ver=118&load=save.bin";
                if (pending == null) {
                    // The first request asks for the total size; any reply other than "NG" must be
                    // a decimal number or parseInt throws and the attempt fails.
                    byte[] request = HttpRequest.request(loadUrl + "&size=1", null, false);
                    // an "NG" reply marks a server-side failure
                    if (1 < request.length && request[0] == 78 && request[1] == 71) {
                        throw new IOException();
                    }
                    int size = Integer.parseInt(new String(request));
                    pending = new Vector<>();
                    int offset = 0;
                    while (offset < size) {
                        // Plans 51200-byte ranges, with the last range shortened to what remains.
                        // Example: 60000 bytes gives {0, 51200} and {51200, 8800}.
                        int length = offset + 51200 <= size ? 51200 : size - offset;
                        pending.add(new int[]{offset, length});
                        offset += 51200;
                    }
                    totalChunks = pending.size();
                    received = new byte[size];
                }
                while (pending.size() > 0) {
                    int[] iArr = (int[]) pending.elementAt(0);
                    byte[] request2 = HttpRequest.request(loadUrl + "&pos=" + iArr[0] + "&len=" + iArr[1], null, false);
                    if (1 < request2.length && request2[0] == 78 && request2[1] == 71) {
                        throw new IOException();
                    }
                    // Each reply is copied in at its planned offset; a reply longer than the space
                    // left in received makes arraycopy throw and the attempt fail.
                    System.arraycopy(request2, 0, received, iArr[0], request2.length);
                    pending.removeElementAt(0);
                }
            }
            succeeded = true;
        } catch (Throwable th) {
            succeeded = false;
        }
        worker = null;
    }
}
