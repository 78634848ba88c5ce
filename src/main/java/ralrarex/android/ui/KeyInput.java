package ralrarex.android.ui;

/**
 * Reads the game's keypad, the key state GameScreen keeps for each frame. Keys are bits
 * 1 << key, as GameScreen has them.
 */
public final class KeyInput {

    private static KeyInput instance;

    private KeyInput() {
    }

    public static KeyInput getInstance() {
        if (instance == null) {
            instance = new KeyInput();
        }
        return instance;
    }

    /** Whether one of the keys went down since the frame before. */
    public boolean isPressed(int keys) {
        return GameScreen.getInstance().isPressed(keys);
    }

    /** Whether one of the keys is held. */
    public boolean isHeld(int keys) {
        return GameScreen.getInstance().isDown(keys);
    }

    /** Forgets every key state. */
    public void resetInput() {
        GameScreen.getInstance().clearInput();
    }

    /** Forgets the keys pressed so far: a key still held counts again once pressed anew. */
    public void clearPressed() {
        GameScreen.getInstance().clearInput();
    }

    /** Forgets the keys held so far. */
    public void clearHeld() {
        GameScreen.getInstance().clearInput();
    }
}
