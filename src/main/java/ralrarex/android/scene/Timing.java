package ralrarex.android.scene;

/**
 * Something with a running time, handed to a particle when it is spawned.
 */
public interface Timing {

    /**
     * @return the time in milliseconds that this has been running so far.
     */
    long getDuration();
}
