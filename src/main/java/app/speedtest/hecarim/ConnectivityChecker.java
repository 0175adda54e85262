/*
 * Answers questions about the device's active connection from ConnectivityManager's NetworkInfo,
 * which activeNetwork looks up again on every call, so nothing is cached between calls. The
 * boolean checks differ only in which NetworkInfo state they test, and all give false when there
 * is no active network. getNetworkType reduces the connection to the app's 0 to 3 code that the
 * test screens use. getNetworkCode and getNetworkTypeName give the raw mobile subtype and its
 * label.
 */
package app.speedtest.hecarim;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Reads the state of the active connection. The app's network code is 1 for WLAN, 2 for a 2G and
 * 3 for a faster mobile network, and 0 with no connection.
 */
public class ConnectivityChecker {

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager is treated like having no network, so every check below
		// falls back to false, 0 or "none".
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isOnline(Context context) {
		NetworkInfo info = activeNetwork(context);
		// Counts a connection still being set up as online, unlike isConnected.
		return info != null && info.isConnectedOrConnecting();
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isAvailable();
	}

	public static boolean isConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	public static int getNetworkType(Context context) {
		NetworkInfo info = activeNetwork(context);
		// A network that is only connecting gives 0, the same as no network.
		if (info == null || !info.isConnected())
			return 0;
		// Every non-mobile type gives 1, not only Wi-Fi.
		if (info.getType() != ConnectivityManager.TYPE_MOBILE)
			return 1;
		// Only the listed slow subtypes give 2; UMTS, HSPA, LTE, NR and any subtype not listed,
		// including unknown, give 3.
		switch (info.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return 2;
			default:
				return 3;
		}
	}

	/**
	 * The mobile network's type, such as "LTE" or "EDGE".
	 */
	public static String getNetworkTypeName(Context context) {
		// With no active network, getNetworkCode gives NETWORK_TYPE_UNKNOWN, which falls through
		// to "unknown".
		switch (getNetworkCode(context)) {
			case TelephonyManager.NETWORK_TYPE_GPRS: return "GPRS";
			case TelephonyManager.NETWORK_TYPE_EDGE: return "EDGE";
			case TelephonyManager.NETWORK_TYPE_UMTS: return "UMTS";
			case TelephonyManager.NETWORK_TYPE_CDMA: return "CDMA";
			case TelephonyManager.NETWORK_TYPE_EVDO_0: return "EVDO rev. 0";
			case TelephonyManager.NETWORK_TYPE_EVDO_A: return "EVDO rev. A";
			case TelephonyManager.NETWORK_TYPE_EVDO_B: return "EVDO rev. B";
			case TelephonyManager.NETWORK_TYPE_1xRTT: return "1xRTT";
			case TelephonyManager.NETWORK_TYPE_HSDPA: return "HSDPA";
			case TelephonyManager.NETWORK_TYPE_HSUPA: return "HSUPA";
			case TelephonyManager.NETWORK_TYPE_HSPA: return "HSPA";
			case TelephonyManager.NETWORK_TYPE_HSPAP: return "HSPA+";
			case TelephonyManager.NETWORK_TYPE_IDEN: return "iDen";
			case TelephonyManager.NETWORK_TYPE_EHRPD: return "eHRPD";
			case TelephonyManager.NETWORK_TYPE_LTE: return "LTE";
			case TelephonyManager.NETWORK_TYPE_NR: return "NR";
			default: return "unknown";
		}
	}

	/**
	 * The connection's subtype, a TelephonyManager.NETWORK_TYPE_* value for a mobile network.
	 */
	public static int getNetworkCode(Context context) {
		NetworkInfo info = activeNetwork(context);
		// The connection type is not checked, so whatever subtype NetworkInfo reports is returned
		// for a non-mobile network too.
		return info == null ? TelephonyManager.NETWORK_TYPE_UNKNOWN : info.getSubtype();
	}

	/**
	 * "WIFI", "MOBILE" and so on, or "none" with no connection.
	 */
	public static String getConnectionType(Context context) {
		NetworkInfo info = activeNetwork(context);
		// Gives "none" only when there is no active network at all; a network that is not
		// connected still gives its type name.
		return info == null ? "none" : info.getTypeName();
	}
}
