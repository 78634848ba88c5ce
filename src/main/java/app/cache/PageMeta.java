package app.cache;

import game.GameState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

import ralrarex.android.util.ClockTime;
import ralrarex.android.util.DataStreams;
import ralrarex.android.util.StringUtil;

/**
 * A lot of purchased medals: the medals of a pack bought after the cut-off date. They count and are
 * spent (before the others) until six months after the purchase, and not after that.
 */
public final class PageMeta {
    /* The pack the lot came from */
    public PageEntry entry;
    /* Medals left */
    protected int count;
    /* The pack has been credited */
    protected boolean used;

    /** Constructs a lot to be read */
    public PageMeta() {
    }

    /** Constructs an empty lot of a pack; markUsed credits it */
    public PageMeta(PageEntry entry) {
        this.entry = entry;
    }

    /** Credits the pack's medals; a lot is credited once, however often a delivery calls this */
    public final void markUsed() {
        if (used) return;
        used = true;
        count += entry.getScale();
    }

    /** Takes up to n medals from the lot (a negative n gives medals back) and returns what is still owed */
    public final int apply(int n) {
        int taken = Math.min(n, count);
        count -= taken;
        return n - taken;
    }

    public final int getCount() {
        return count;
    }

    /** Counts and can be spent: medals left and not expired */
    public final boolean isActive() {
        return count > 0 && !isExpired();
    }

    /** End of the lot in ms since the epoch, six months after the purchase; 0 if the purchase time is unknown */
    private long getExpiry() {
        PurchaseRecord record = entry != null ? entry.getRecord() : null;
        if (record == null) return 0L;
        Calendar end = GameState.getInstance().calendarAt(record.getTime());
        end.add(Calendar.MONTH, 6);
        return end.getTimeInMillis();
    }

    /** True from six months after the purchase on, and when the purchase time is unknown */
    public final boolean isExpired() {
        return ClockTime.now() >= getExpiry();
    }

    /** The pack has been credited */
    public final boolean isTimed() {
        return used || count > 0;
    }

    /** Lots that end sooner are spent first */
    public final long getPriority() {
        return getExpiry();
    }

    public final int remainingCount() {
        return count;
    }

    /** Days left before the lot ends, 0 once it has */
    public final int remainingDays() {
        long left = getExpiry() - ClockTime.now();
        return left <= 0L ? 0 : (int) ((left + 86399999L) / 86400000L);
    }

    /** The end date, as "2015/01/15まで", or with "期限切れ" once passed */
    public final String getLabel() {
        long expiry = getExpiry();
        if (expiry == 0L) return "期限切れ";
        Calendar end = GameState.getInstance().calendarAt(expiry);
        String date = end.get(Calendar.YEAR) + "/" + StringUtil.padLeft("" + (end.get(Calendar.MONTH) + 1), 2, '0')
                + "/" + StringUtil.padLeft("" + end.get(Calendar.DAY_OF_MONTH), 2, '0');
        return isExpired() ? date + " 期限切れ" : date + "まで";
    }

    /** Reads the lot in the order write writes it */
    public final void read(InputStream in) {
        count = DataStreams.readInt(in);
        used = DataStreams.readBoolean(in);
    }

    public final void write(OutputStream out) throws IOException {
        DataStreams.writeInt(out, count);
        DataStreams.writeBoolean(out, used);
    }
}
