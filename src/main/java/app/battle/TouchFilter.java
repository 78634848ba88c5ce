package app.battle;

import ralrarex.android.touch.HudEvent;

/**
 * A task that sees each touch event on the HUD before the HUD acts on it.
 */
public interface TouchFilter {

    /**
     * @return true to let the HUD act on the event, false when the task has consumed it.
     */
    boolean acceptEvent(HudEvent event);
}
