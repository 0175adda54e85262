// Stand-in for the vendor's results/API server, which can't be had here. Its answers come from
// the requests, what it has stored and a small config file (stubs/stub-config.json): the session
// (the caller's address as its IP; ISP, organisation, location and test servers from the config,
// the test servers being SpeedTestServer), login against the config's accounts, every report it
// gets, a new id and the country's averages per network type for each result, and the public IP.
package stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
    private final HttpServer server;
    private final JSONObject config;
    private final int speedTestPort;
    /** Every form received, by path. */
    private final Map<String, List<Map<String, String>>> received = new HashMap<String, List<Map<String, String>>>();

    public ApiServer(int port, String configFile, int speedTestPort) throws IOException, JSONException {
        this.config = new JSONObject(new String(Files.readAllBytes(Paths.get(configFile)), StandardCharsets.UTF_8));
        this.speedTestPort = speedTestPort;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String answer;
                int status = 200;
                try {
                    answer = answer(exchange);
                } catch (Exception e) {
                    answer = e.toString();
                    status = 400;
                }
                byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(status, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    public void close() {
        server.stop(0);
    }

    public synchronized List<Map<String, String>> received(String path) {
        List<Map<String, String>> forms = received.get(path);
        return forms == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(forms);
    }

    private synchronized String answer(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        String callerIp = exchange.getRemoteAddress().getAddress().getHostAddress();
        Map<String, String> form = parseForm(exchange.getRequestURI().getRawQuery());
        form.putAll(parseForm(readBody(exchange.getRequestBody())));
        if (!received.containsKey(path))
            received.put(path, new ArrayList<Map<String, String>>());
        received.get(path).add(form);
        if (path.equals("/session"))
            return session(callerIp).toString();
        if (path.equals("/login"))
            return login(form);
        if (path.equals("/result"))
            return result(form).toString();
        if (path.equals("/ip"))
            return callerIp;
        if (path.equals("/results") || path.equals("/report"))
            return "OK";
        throw new IllegalArgumentException("unknown path " + path);
    }

    private JSONObject session(String callerIp) throws JSONException {
        JSONObject session = new JSONObject();
        session.put("ip", callerIp);
        for (String key : new String[] {"isp", "org", "lat", "lon", "country"})
            session.put(key, config.get(key));
        JSONArray servers = new JSONArray();
        JSONArray configured = config.getJSONArray("servers");
        for (int i = 0; i < configured.length(); i++) {
            JSONObject entry = configured.getJSONObject(i);
            String host = "http://" + entry.getString("host");
            int port = entry.optInt("port", speedTestPort);
            JSONObject server = new JSONObject();
            server.put("id", entry.getInt("id"));
            server.put("name", entry.getString("name"));
            server.put("country", entry.getString("country"));
            server.put("url", host + "/speedtest.php");
            server.put("port", port);
            server.put("latency", address(host + "/speedtest.php", port));
            server.put("download", new JSONArray().put(address(host + "/simple.download.test", port)));
            server.put("upload", new JSONArray().put(address(host + "/upload.php", port)));
            servers.put(server);
        }
        session.put("servers", servers);
        // The servers picked for this client are the first one configured.
        JSONObject picked = servers.getJSONObject(0);
        for (String key : new String[] {"latency", "download", "upload"})
            session.put(key, picked.get(key));
        return session;
    }

    private static JSONObject address(String url, int port) throws JSONException {
        return new JSONObject().put("url", url).put("port", port);
    }

    /** The account's id, or -1 for a wrong e-mail or password. */
    private String login(Map<String, String> form) throws JSONException {
        if (!form.containsKey("email") || !form.containsKey("password"))
            throw new IllegalArgumentException("email and password are needed");
        JSONArray accounts = config.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("email").equals(form.get("email")) && account.getString("password").equals(form.get("password")))
                return String.valueOf(account.getLong("id"));
        }
        return "-1";
    }

    /**
     * The result's id is its number among the results received; the averages are over the
     * results of the same kind of network (mobile for types 2 and 3, WLAN otherwise) so far.
     */
    private JSONObject result(Map<String, String> form) throws JSONException {
        List<Map<String, String>> results = received.get("/result");
        boolean mobile = isMobile(form.get("network_type"));
        long download = 0, upload = 0, count = 0;
        for (Map<String, String> earlier : results) {
            if (isMobile(earlier.get("network_type")) == mobile) {
                download += Long.parseLong(earlier.get("download"));
                upload += Long.parseLong(earlier.get("upload"));
                count++;
            }
        }
        return new JSONObject().put("id", results.size()).put("avg_download", download / count)
                .put("avg_upload", upload / count).put("country", config.getString("country_name"));
    }

    private static boolean isMobile(String networkType) {
        return "2".equals(networkType) || "3".equals(networkType);
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) > 0)
            body.write(buffer, 0, count);
        return body.toString("UTF-8");
    }

    private static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        if (text == null || text.isEmpty())
            return form;
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0)
                form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        return form;
    }
}
