package ralrarex.android.asset;

/**
 * Marker for the game state parts that the asset layer hands on (app.data.PurchaseBridge); it
 * declares no members.
 */
public interface GameState {
}
