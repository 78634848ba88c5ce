package ralrarex.android.ui;

/**
 * A failure of a save slot, with the detail of the last one for error reports.
 */
public final class SlotInfo extends Exception {

    private static final long serialVersionUID = 1L;

    private static String lastDetail = "";

    public SlotInfo(String detail) {
        super(detail);
        lastDetail = detail;
    }

    /** @return the detail of the last failure. */
    public static String describe() {
        return lastDetail;
    }
}
