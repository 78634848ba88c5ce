/*
 * Gets the app's single lineup loader, shared with the base manager. On reload, when interstitial
 * services are available and randomPercent() returns below 66, it loads an interstitial ad;
 * otherwise it refreshes the house-ad lineup.
 */
package app.lineup;

import app.lineup.data.LineupManager;

import game.storage.GameUtils;

import ralrarex.android.ads.InterstitialManager;

public final class LineupLoader extends LineupManager {
	protected LineupLoader() {
	}

	public static LineupLoader getInstance() {
		if (instance == null) {
			instance = new LineupLoader();
		}
		return (LineupLoader) instance;
	}

	public final void reload() {
		final InterstitialManager interstitialManager = InterstitialManager.getInstance();
		if (interstitialManager.isServicesAvailable() && GameUtils.randomPercent() < 66) {
			interstitialManager.loadAd();
		} else {
			refresh();
		}
	}
}
