/*
 * Wraps every call to the API server and the parsing of its session answer. All network calls go
 * through request, which sends a GET or a form POST and turns any failure into the string "error",
 * so callers test for that string instead of catching exceptions. Parsing goes through json, which
 * turns unparseable text into an empty object, and through findServer, which picks either the
 * session or one user-selectable server. address then turns an entry into a ServerAddress.
 * initSession and parseUserServers also store answers in PrefsStore so later offline runs can read
 * them back.
 */
package app.speedtest.hecarim;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Talks to the results/API server. The session answer is a JSON object: the client's "ip", "isp"
 * and "org", "lat" and "lon", "country", the servers picked for this client ("latency": one
 * {"url", "port"}, "download" and "upload": lists of them) and the user-selectable "servers", each
 * with "id", "name", "url", "port", "country" and the same three kinds of addresses.
 */
public class SpeedTestApi {
	/**
	 * The API server. The system property speedtest.api.url points it at another one.
	 */
	public static String androidApiUrl = System.getProperty("speedtest.api.url", "https://api.speedtest.example");

	/**
	 * Returns the server's answer, or "error". A good answer is kept with PrefsStore.setInitData.
	 */
	public static String initSession(String url, String countryCode, String versionCode) {
		// The base URL gets "/session" with the country and version URL-encoded, so a null value
		// becomes an empty parameter.
		String answer = request(url + "/session?country=" + encode(countryCode) + "&version=" + encode(versionCode), null);
		try {
			// Any answer that is not a JSON object, including "error", is rejected before anything
			// is stored, so a failure never overwrites the kept session.
			new JSONObject(answer);
		} catch (Exception e) {
			return "error";
		}
		PrefsStore.setInitData(SpeedTestApp.getAppContext(), answer);
		return answer;
	}

	/**
	 * A numeric session id, "-1" for a wrong e-mail or password, "error" when the server fails.
	 */
	public static String loginMobile(String email, String password) {
		// trim removes surrounding whitespace, such as a trailing newline, so the numeric id
		// compares cleanly.
		return request(androidApiUrl + "/login", form("email", email, "password", password)).trim();
	}

	/**
	 * Answers with the new test's "id" and the country's average "avg_download" and "avg_upload"
	 * for this network type, and the "country" name, as JSON; "error" when it fails.
	 */
	public static String sendResult(String download, String upload, String latency, String downloadTime, String downloadServers, String uploadTime, String uploadServers, String latencyCount, String networkType, String connectionType, String networkCode, String versionCode, boolean success) {
		// Values are sent exactly as given, each under its own form name; success is sent as
		// "true" or "false".
		return request(androidApiUrl + "/result", form("download", download, "upload", upload, "latency", latency,
				"download_time", downloadTime, "download_servers", downloadServers, "upload_time", uploadTime,
				"upload_servers", uploadServers, "latency_count", latencyCount, "network_type", networkType,
				"connection_type", connectionType, "network_code", networkCode, "version", versionCode, "success", String.valueOf(success)));
	}

	public static String sendTestResults(double longitude, double latitude, double precision, int fixType, int one, int latency, int download, int upload, String deviceJson, String countryCode, boolean success) {
		// The method takes longitude before latitude, while the form names them "lat" and "lon";
		// callers must pass the arguments in the method's order.
		return request(androidApiUrl + "/results", form("lat", String.valueOf(latitude), "lon", String.valueOf(longitude),
				"precision", String.valueOf(precision), "fix_type", String.valueOf(fixType), "count", String.valueOf(one),
				"latency", String.valueOf(latency), "download", String.valueOf(download), "upload", String.valueOf(upload),
				"device", deviceJson, "country", countryCode, "success", String.valueOf(success)));
	}

	public static String sendTestReport(String method, String countryCode, double longitude, double latitude, double precision, int fixType, long startSeconds, int one, int value, long bytes, boolean http, int serverCount, String androidVersion, int versionCode, String deviceJson, int errorFlag) {
		return request(androidApiUrl + "/report", form("method", method, "country", countryCode, "lat", String.valueOf(latitude),
				"lon", String.valueOf(longitude), "precision", String.valueOf(precision), "fix_type", String.valueOf(fixType),
				"start", String.valueOf(startSeconds), "count", String.valueOf(one), "value", String.valueOf(value),
				"bytes", String.valueOf(bytes), "http", String.valueOf(http), "servers", String.valueOf(serverCount),
				"android", androidVersion, "version", String.valueOf(versionCode), "device", deviceJson, "error", String.valueOf(errorFlag)));
	}

	/**
	 * This client's public IP as the server sees it, or "error".
	 */
	public static String fetchPublicIp(String url) {
		// Trimmed as in loginMobile, so a trailing newline does not end up in the address.
		return request(url + "/ip", null).trim();
	}

	public static String parseIp(String info) {
		// An unparseable session yields an empty object, so each of these parsers gives "-".
		return json(info).optString("ip", "-");
	}

	public static String parseIsp(String info) {
		return json(info).optString("isp", "-");
	}

	public static String parseOrg(String info) {
		return json(info).optString("org", "-");
	}

	/**
	 * Fills the list with the user-selectable servers and keeps them for loadDefaultServers.
	 */
	public static void parseUserServers(Context context, String data, ArrayList<ServerLatency> list) {
		// Stored only when the answer has a "servers" array; otherwise both the stored copy and
		// the list stay as they were.
		JSONArray servers = json(data).optJSONArray("servers");
		if (servers != null) {
			PrefsStore.setUserServersData(context, servers.toString());
			fillServers(servers, list);
		}
	}

	/**
	 * Fills the list with the servers kept by the last parseUserServers; false when there are none.
	 */
	public static boolean loadDefaultServers(ArrayList<ServerLatency> list) {
		try {
			// If the stored text does not parse, the exception comes before fillServers, and the
			// list is left unchanged.
			fillServers(new JSONArray(PrefsStore.getUserServersData(SpeedTestApp.getAppContext())), list);
		} catch (Exception e) {
			return false;
		}
		return list.size() > 0;
	}

	private static void fillServers(JSONArray servers, ArrayList<ServerLatency> list) {
		// Clears first, so the list holds only this array's servers. Null entries are skipped, and
		// a missing id becomes 0.
		list.clear();
		for (int i = 0; i < servers.length(); i++) {
			JSONObject server = servers.optJSONObject(i);
			if (server != null)
				list.add(new ServerLatency(server.optInt("id"), server.optString("name"), address(server), true));
		}
	}

	public static int countDownloadServers(String info) {
		JSONArray servers = json(info).optJSONArray("download");
		return servers == null ? 0 : servers.length();
	}

	public static int countUploadServers(String info) {
		JSONArray servers = json(info).optJSONArray("upload");
		return servers == null ? 0 : servers.length();
	}

	/**
	 * How many of the three kinds (latency, download, upload) the server has addresses for.
	 */
	public static int countServerTypes(String info, int serverId) {
		JSONObject server = findServer(info, serverId);
		if (server == null)
			return 0;
		// Latency counts only when it is an object; download and upload count only as non-empty
		// arrays, so the result runs from 0 to 3.
		int types = server.optJSONObject("latency") != null ? 1 : 0;
		if (server.optJSONArray("download") != null && server.optJSONArray("download").length() > 0)
			types++;
		if (server.optJSONArray("upload") != null && server.optJSONArray("upload").length() > 0)
			types++;
		return types;
	}

	/**
	 * A user-selected server id, or -1 (Auto) for anything else.
	 */
	public static int parseServerId(String id) {
		// For example, "12" gives 12, while "Auto", "-3" and null give -1. Digits beyond the int
		// range make parseInt throw NumberFormatException.
		return isNumeric(id) ? Integer.parseInt(id) : -1;
	}

	public static ServerAddress parseLatencyServer(String info, int serverId) {
		JSONObject server = findServer(info, serverId);
		// An unknown server gives host "error"; a known server without latency gives "-". Callers
		// treat both as no address.
		return server == null ? new ServerAddress("error", 0) : address(server.optJSONObject("latency"));
	}

	public static ServerAddress parseDownloadServer(String info, int index, int serverId) {
		return parseServer(info, "download", index, serverId);
	}

	public static ServerAddress parseUploadServer(String info, int index, int serverId) {
		return parseServer(info, "upload", index, serverId);
	}

	private static ServerAddress parseServer(String info, String kind, int index, int serverId) {
		JSONObject server = findServer(info, serverId);
		if (server == null)
			return new ServerAddress("error", 0);
		JSONArray addresses = server.optJSONArray(kind);
		// A missing list, or an index past its end, gives a null entry and so host "-".
		return address(addresses == null ? null : addresses.optJSONObject(index));
	}

	public static boolean isNumeric(String text) {
		return IdChecker.isNumeric(text);
	}

	/**
	 * Server id -1 is the session itself, which holds the servers picked for this client.
	 */
	static JSONObject findServer(String info, int serverId) {
		JSONObject session = json(info);
		if (serverId == -1)
			return session.length() > 0 ? session : null;
		JSONArray servers = session.optJSONArray("servers");
		for (int i = 0; servers != null && i < servers.length(); i++) {
			JSONObject server = servers.optJSONObject(i);
			// A server without "id" reads as -1, which is already handled above, so such a server
			// is never matched here.
			if (server != null && server.optInt("id", -1) == serverId)
				return server;
		}
		return null;
	}

	/**
	 * "-" as the host marks a missing address.
	 */
	static ServerAddress address(JSONObject entry) {
		if (entry == null)
			return new ServerAddress("-", 0);
		// Without "url" the host is "-"; without "port" the port is 8080.
		return new ServerAddress(entry.optString("url", "-"), entry.optInt("port", 8080));
	}

	private static JSONObject json(String text) {
		try {
			// null, "error" and any other text that is not a JSON object all give an empty object.
			return new JSONObject(text);
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	private static String encode(String text) {
		try {
			// URLEncoder writes a space as "+". UTF-8 is always supported, so the catch only
			// satisfies the checked exception.
			return URLEncoder.encode(text == null ? "" : text, "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	private static String form(String... pairs) {
		StringBuilder body = new StringBuilder();
		// Pairs are read two at a time, and an odd trailing key is dropped. For example, form("a",
		// "1", "b", "x y") gives "a=1&b=x+y".
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			if (body.length() > 0)
				body.append('&');
			body.append(encode(pairs[i])).append('=').append(encode(pairs[i + 1]));
		}
		return body.toString();
	}

	/**
	 * GET, or POST of the form when one is given. The answer's body, or "error".
	 */
	private static String request(String url, String form) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Connecting may take up to 5 s and each read up to 15 s; a timeout ends in the catch,
			// which returns "error".
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(15000);
			if (form != null) {
				// Enabling output makes the request a POST.
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			// Any status other than 200 gives "error" without reading a body.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return "error";
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			// Reads until read returns -1 at the end of the stream; with a 4096-byte buffer it
			// never returns 0.
			while ((count = in.read(buffer)) > 0)
				body.write(buffer, 0, count);
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			return "error";
		} finally {
			// disconnect runs on every path, including the early "error" returns.
			if (connection != null)
				connection.disconnect();
		}
	}
}
