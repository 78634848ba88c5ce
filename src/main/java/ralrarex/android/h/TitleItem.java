package ralrarex.android.h;

/**
 * Text shown at the head of a MenuScreen.
 */
public class TitleItem extends MenuItem {

    public TitleItem(String text) {
        super(text);
    }
}
