package ralrarex.android.ui;

/**
 * A view panel a game object may own.
 */
public class UiView {
}
