/*
 * Immutable title and value pair; both fields are set once in the constructor and returned
 * unchanged by the getters.
 */
package app.speedtest.hecarim;

/**
 * One row of the system information list. The value may hold <br> markup and is kept as given.
 */
public class SystemInfoItem {
	private final String title;
	private final String value;

	public SystemInfoItem(String title, String value) {
		this.title = title;
		this.value = value;
	}

	public String getTitle() {
		return title;
	}

	public String getValue() {
		return value;
	}
}
