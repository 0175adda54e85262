/*
 * Holds process-wide state for the speed test: the application context captured in onCreate, one
 * lazily built analytics tracker per TrackerType, and static fields that the test classes share.
 * Upload packets start as empty strings; buildPackets fills one string for each entry of
 * PACKET_SIZES, and clearPackets turns them back into empty strings, so an upload run needs
 * buildPackets first.
 */
package app.speedtest.hecarim;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.Tracker;

import java.util.Arrays;
import java.util.EnumMap;

/**
 * The application. It hands out the app context and one analytics tracker per type, and keeps the
 * state that the test classes share: the debug switch, the server list state and the upload
 * packets.
 */
public class SpeedTestApp extends Application {
	public enum TrackerType {
		APP_TRACKER
	}

	public static boolean debugLogging = false;

	/**
	 * -1 while PreferencesActivity tests the server list, then 1 when some server answered and 0
	 * when none did.
	 */
	public static int selectedIndex = 0;

	/**
	 * Upload packet sizes in bytes, from 1 KiB doubling to 2 MiB. UploadTask grows and shrinks its
	 * index within them.
	 */
	private static final int[] PACKET_SIZES = {1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152};

	/**
	 * Empty strings until buildPackets() runs, then one packet of each size.
	 */
	public static String[] packetBuffers = new String[PACKET_SIZES.length];

	/**
	 * Null until onCreate runs, so getAppContext returns null before then.
	 */
	private static Context appContext;

	private final EnumMap<TrackerType, Tracker> trackers = new EnumMap<TrackerType, Tracker>(TrackerType.class);

	static {
		// Runs after the packetBuffers initializer, so every slot holds an empty string rather
		// than null even before buildPackets.
		clearPackets();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
	}

	public static Context getAppContext() {
		return appContext;
	}

	/**
	 * Synchronized so two callers asking for the same type at once can't create two trackers; each
	 * type is created once and then reused.
	 */
	public synchronized Tracker getTracker(TrackerType type) {
		if (!trackers.containsKey(type))
			trackers.put(type, new Tracker());
		return trackers.get(type);
	}

	/**
	 * Each packet is filler ending in a line feed, so a socket server can tell the packets apart.
	 * Its length in bytes is exactly sizeForIndex of its index.
	 */
	public static void buildPackets() {
		for (int i = 0; i < PACKET_SIZES.length; i++) {
			char[] packet = new char[PACKET_SIZES[i]];
			Arrays.fill(packet, 'a');
			packet[packet.length - 1] = '\n';
			packetBuffers[i] = new String(packet);
		}
	}

	public static void clearPackets() {
		Arrays.fill(packetBuffers, "");
	}

	/**
	 * Valid indexes are 0 to 11; index 3, for example, gives 8192, and any other index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int sizeForIndex(int index) {
		return PACKET_SIZES[index];
	}
}
