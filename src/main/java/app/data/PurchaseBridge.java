/*
 * Empty final class implementing GameState, with no members of its own.
 */
package app.data;

import ralrarex.android.asset.GameState;

public final class PurchaseBridge implements GameState {}
