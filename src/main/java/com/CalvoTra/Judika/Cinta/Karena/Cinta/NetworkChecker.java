package com.CalvoTra.Judika.Cinta.Karena.Cinta;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for callers that have no Context at hand. init gives it the application context;
 * AudioCacheService calls it when it is created, before anything asks.
 */
public class NetworkChecker {

	private static volatile Context context;


	static void init(Context context) {
		NetworkChecker.context = context.getApplicationContext();
	}


	// True while some network is connected
	static boolean isNetworkAvailable() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected();
	}


	// True while the connected network is Wi-Fi
	static boolean isWifi() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}


	private static NetworkInfo getActiveNetworkInfo() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager != null ? manager.getActiveNetworkInfo() : null;
	}
}
