package app.cache;

import app.billing2.PageOwner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ralrarex.android.util.ClockTime;
import ralrarex.android.util.DataStreams;

/** One line of the purchase history: the item, its purchase token, the state reached and the purchase time */
public final class PurchaseRecord {
    String productId = "";
    String token = "";
    /* 0 bought, 1 consumed, 2 delivered */
    int state;
    /* Purchase time in ms since the epoch */
    long time;
    /* Counted on the server already */
    boolean reported;

    PurchaseRecord() {
    }

    PurchaseRecord(String productId, String token) {
        this.productId = productId;
        this.token = token;
    }

    /** Records the state reached; the time is the store's purchase time, or now if it gives none */
    final void setState(int level, PageOwner owner) {
        state = level;
        if (owner != null && owner.getPurchaseTime() != 0L)
            time = owner.getPurchaseTime();
        else if (time == 0L)
            time = ClockTime.now();
    }

    /** Reads a record in the order write writes it */
    final void read(InputStream in) {
        productId = DataStreams.readString(in);
        token = DataStreams.readString(in);
        state = DataStreams.readByte(in);
        time = DataStreams.readLong(in);
        reported = DataStreams.readBoolean(in);
    }

    final void write(OutputStream out) throws IOException {
        DataStreams.writeString(out, productId);
        DataStreams.writeString(out, token);
        out.write((byte) state);
        DataStreams.writeLong(out, time);
        DataStreams.writeBoolean(out, reported);
    }

    public final String getItemId() {
        return productId;
    }

    /** Purchase time in seconds since the epoch */
    public final int getTimestamp() {
        return (int) (time / 1000L);
    }

    /** Purchase time in ms since the epoch */
    public final long getTime() {
        return time;
    }
}
