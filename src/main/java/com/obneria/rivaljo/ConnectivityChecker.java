package com.obneria.rivaljo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the system whether the device has a connected network. AudioCacheService hands it the
 * application context in onCreate.
 */
public final class ConnectivityChecker {
	private static Context context;

	static void setContext(Context context) {
		ConnectivityChecker.context = context;
	}

	public static boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
