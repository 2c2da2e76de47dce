/*
 * Returns the app's versionName via PokerGame.pokerGame, which PokerGame.onCreate must have set
 * first; a failed package lookup gives an empty string.
 */
package com.velterel.game.poker;

import android.content.pm.PackageManager;

import com.velterel.game.poker.lenovo.PokerGame;

public class PlatformManager {
	//应用版本号，取自AndroidManifest的versionName
	public static String getVersion() {
		try {
			return PokerGame.pokerGame.getPackageManager()
					.getPackageInfo(PokerGame.pokerGame.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}
}
