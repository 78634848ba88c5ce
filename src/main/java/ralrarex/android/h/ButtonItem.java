package ralrarex.android.h;

/**
 * A button of a MenuScreen; pressing it calls onItemAction with action 1.
 */
public class ButtonItem extends MenuItem {

    public ButtonItem(String label) {
        super(label);
    }
}
