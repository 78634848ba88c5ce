package ralrarex.android.h;

/**
 * One line of a MenuScreen.
 */
public class MenuItem {

    /** The line's text: a title, the label of a button, the contents of an edit field. */
    public String text;

    public MenuItem(String text) {
        this.text = text == null ? "" : text;
    }
}
