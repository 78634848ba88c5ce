package app.battle;

/**
 * Layout figures shared by the field screens, in virtual pixels.
 */
public final class ScreenLayout {
    /**
     * Height of the header bar over the field view. Placing the hero moves the camera up by it;
     * it is 0 until a screen with a header sets it.
     */
    public static int headerHeight;
}
