/*
 * Builds ServerInfo2 lists from the session answer kept in preferences, either for one server id
 * or for every server of a country. Both paths pick server JSON objects and hand them to
 * addServers. addServers takes the latency, download or upload addresses for the requested kind.
 */
package app.speedtest.hecarim;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Test servers from the session answer that SpeedTestApi kept, for when no new session can be
 * had. The kinds match the ServerInfo2 states that BackgroundTestService gives each role.
 */
public class ServerRepository {
	public static final int LATENCY = 1;
	public static final int DOWNLOAD = 2;
	public static final int UPLOAD = 3;

	public static ArrayList<ServerInfo2> loadServersById(String id, int type) {
		ArrayList<ServerInfo2> list = new ArrayList<ServerInfo2>();
		// A non-numeric id becomes -1, so findServer returns the session itself with the servers
		// picked for this client.
		addServers(SpeedTestApi.findServer(cachedSession(), SpeedTestApi.parseServerId(id)), type, list);
		return list;
	}

	public static ArrayList<ServerInfo2> loadServersByCountry(String countryCode, int type) {
		ArrayList<ServerInfo2> list = new ArrayList<ServerInfo2>();
		JSONArray servers = null;
		try {
			// An unparseable kept session leaves servers null, and the result is empty.
			servers = new JSONObject(cachedSession()).optJSONArray("servers");
		} catch (Exception e) {
		}
		for (int i = 0; servers != null && i < servers.length(); i++) {
			JSONObject server = servers.optJSONObject(i);
			// Country codes match ignoring case; a server without "country" never matches a
			// non-empty code.
			if (server != null && server.optString("country").equalsIgnoreCase(countryCode))
				addServers(server, type, list);
		}
		return list;
	}

	private static String cachedSession() {
		return PrefsStore.getInitData(SpeedTestApp.getAppContext());
	}

	private static void addServers(JSONObject server, int type, ArrayList<ServerInfo2> list) {
		if (server == null)
			return;
		// Stays empty when the kind is unknown or its key is missing, so nothing is added.
		JSONArray addresses = new JSONArray();
		if (type == LATENCY && server.optJSONObject("latency") != null)
			addresses.put(server.optJSONObject("latency"));
		else if (type == DOWNLOAD && server.optJSONArray("download") != null)
			addresses = server.optJSONArray("download");
		else if (type == UPLOAD && server.optJSONArray("upload") != null)
			addresses = server.optJSONArray("upload");
		for (int i = 0; i < addresses.length(); i++) {
			// A null entry still yields an address with host "-", and that address is added too.
			ServerAddress address = SpeedTestApi.address(addresses.optJSONObject(i));
			list.add(new ServerInfo2(address.getHost(), address.getPort(), type));
		}
	}
}
