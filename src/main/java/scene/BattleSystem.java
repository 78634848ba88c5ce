package scene;

/**
 * Battle system object that GameState creates at start-up and keeps in battleSystem. Nothing
 * reads it yet; the battles themselves run in app.battle.BattleForm.
 */
public final class BattleSystem {
}
