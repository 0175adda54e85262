/*
 * Holds one detailed measurement: an id, the tested host, its position and distance, plus numbered
 * report fields. Only the fields above the numbered ones have setters. The numbered fields are
 * read through getters and start as empty strings, not null.
 */
package app.speedtest.hecarim;

/**
 * A detailed measurement as PrefsStore.saveDetailedResult keeps it. Latitude 91 and longitude 181
 * mark an unknown position, as in ServerInfo. The numbered fields are the report fields of the
 * same keys, empty until known.
 */
public class SpeedRecord {
	/**
	 * 0 until a stored row's id is set.
	 */
	private long id = 0;
	private String host = "";
	private double latitude = 91.0;
	private double longitude = 181.0;
	private int distance = 0;
	private String field6 = "", field7 = "", field8 = "", field15 = "", field16 = "", field17 = "";
	private String field18 = "", field19 = "", field20 = "", field25 = "", field26 = "", field27 = "";

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public String getHost() { return host; }
	public void setHost(String host) { this.host = host; }
	public double getLatitude() { return latitude; }
	public void setLatitude(double latitude) { this.latitude = latitude; }
	public double getLongitude() { return longitude; }
	public void setLongitude(double longitude) { this.longitude = longitude; }
	public int getDistance() { return distance; }
	public void setDistance(int distance) { this.distance = distance; }
	public String getField6() { return field6; }
	public String getField7() { return field7; }
	public String getField8() { return field8; }
	public String getField15() { return field15; }
	public String getField16() { return field16; }
	public String getField17() { return field17; }
	public String getField18() { return field18; }
	public String getField19() { return field19; }
	public String getField20() { return field20; }
	public String getField25() { return field25; }
	public String getField26() { return field26; }
	public String getField27() { return field27; }
}
