/*
 * Holds one server's id, host, coordinates, distance and secure flag, set once by a constructor
 * and read through getters.
 */
package app.speedtest.hecarim;

public class ServerInfo {

	private long id;
	private String host;
	private double latitude;
	private double longitude;
	private int distance;
	private boolean secure;

	/**
	 * With no arguments, the coordinates are 91 and 181, just outside the valid latitude and
	 * longitude ranges.
	 */
	public ServerInfo() {
		this.id = 0;
		this.host = "";
		this.latitude = 91.0;
		this.longitude = 181.0;
		this.distance = 0;
		this.secure = false;
	}

	public ServerInfo(long id, String host, double latitude, double longitude, int distance, boolean secure) {
		this.id = id;
		this.host = host;
		this.latitude = latitude;
		this.longitude = longitude;
		this.distance = distance;
		this.secure = secure;
	}

	public long getId() { return this.id; }

	public String getHost() { return this.host; }

	public double getLatitude() { return this.latitude; }

	public double getLongitude() { return this.longitude; }

	public int getDistance() { return this.distance; }

	/**
	 * The flag is returned as the string "1" or "0", not as a boolean.
	 */
	public String getSecureFlag() { return this.secure ? "1" : "0"; }

}
