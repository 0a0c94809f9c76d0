/*
 * Answers connectivity questions from a statically held application Context. init must run before
 * isNetworkAvailable or isWifi, which both dereference it.
 */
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
		// Holding the application context rather than the given one keeps no activity alive.
		NetworkChecker.context = context.getApplicationContext();
	}


	static boolean isNetworkAvailable() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected();
	}


	static boolean isWifi() {
		NetworkInfo info = getActiveNetworkInfo();
		// Only a connected network of TYPE_WIFI counts; a mobile connection gives false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}


	private static NetworkInfo getActiveNetworkInfo() {
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}
}
