package ralrarex.android.h;

/**
 * A one-line edit field of a MenuScreen. text holds what the user typed once a button has been
 * pressed; cursor is where the caret starts, columns the width of the field in characters.
 */
public class InputItem extends MenuItem {

    public int cursor;
    public int columns;

    public InputItem(String text) {
        super(text);
    }
}
