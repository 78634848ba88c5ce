package ralrarex.android.task;

/**
 * A task of the game loop, as the loop's clients see it: its per-task settings.
 *
 * <p>A setting is addressed by a key whose upper 16 bits select it (for example 0x000B0000, the
 * screen orientation); the lower 16 bits carry an index or option that the task may use.</p>
 */
public interface Task {

    /**
     * Returns the value of a setting; unknown keys give 0.
     *
     * @param key the setting key.
     * @param sub an index or option for the setting.
     */
    int getSettingValue(int key, int sub);

    /**
     * Changes a setting.
     *
     * @param key   the setting key.
     * @param value the new value.
     */
    void setSettingValue(int key, int value);
}
