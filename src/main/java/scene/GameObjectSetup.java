package scene;

/**
 * The battle settings object that GameState builds at start-up and keeps as battleSettings.
 * Nothing in the game reads a setting from it.
 */
public final class GameObjectSetup {
}
