/*
 * Describes one test server: its URL, a test URL derived from it, its port and role, and the
 * results of probing it (connected, tested, latency, secure). Every constructor except the
 * no-argument one derives testUrl from the URL by text replacement. ServerTestTask later fills in
 * the latency and the connected or tested flag through the setters. Latency starts at -1, and
 * ServerTestTask sets it to -2 when a probe fails.
 */
package app.speedtest.hecarim;

public class ServerInfo2 {

    private String url;
    private String testUrl;
    private int port;
    private int role;
    private boolean connected;
    private boolean tested;
    /**
     * Stays -1 until set; ServerTestTask writes either the measured milliseconds or -2.
     */
    private long latency;
    private boolean secure;

    /**
     * These are the server's roles. Only the constructors set the role, since there is no setter.
     */
    public static int ROLE_NONE = 0;
    public static int ROLE_LATENCY = 1;
    public static int ROLE_DOWNLOAD = 2;
    public static int ROLE_UPLOAD = 3;


    /**
     * Empty URLs, port 8080, no role, flags false and latency -1.
     */
    public ServerInfo2() {
        this.url = "";
        this.testUrl = "";
        this.port = 8080;
        this.role = ROLE_NONE;
        this.connected = false;
        this.tested = false;
        this.latency = -1;
        this.secure = false;
    }

    public ServerInfo2(ServerAddress address, int role, boolean secure) {
        this.url = address.getHost();
        // The checks run in order, so a host containing both markers gets only the first
        // replacement; replace swaps every occurrence, so "h/simple.download.test" becomes
        // "h/speedtest.php".
        if(address.getHost().contains("simple.download.test")) {
            this.testUrl = address.getHost().replace("simple.download.test", "speedtest.php");
        } else if(address.getHost().contains("random4000x4000.jpg")) {
            this.testUrl = address.getHost().replace("random4000x4000.jpg", "upload.php");
        } else {
            this.testUrl = address.getHost();

        }
        this.port = address.getPort();
        this.role = role;
        this.connected = false;
        this.tested = false;
        this.latency = -1;
        this.secure = secure;
    }

    /**
     * Applies the same testUrl rule and leaves secure false.
     */
    public ServerInfo2(String url, int port, int role) {
        this.url = url;
        if(url.contains("simple.download.test")) {
            this.testUrl = url.replace("simple.download.test", "speedtest.php");
        } else if(url.contains("random4000x4000.jpg")) {
            this.testUrl = url.replace("random4000x4000.jpg", "upload.php");
        } else {
            this.testUrl = url;

        }
        this.port = port;
        this.role = role;
        this.connected = false;
        this.tested = false;
        this.latency = -1;
        this.secure = false;
    }

    /**
     * Takes every flag and the latency as given, but still derives testUrl from url.
     */
    public ServerInfo2(String url, int port, int role, boolean connected, boolean tested, long latency, boolean secure) {
        this.url = url;
        if(url.contains("simple.download.test")) {
            this.testUrl = url.replace("simple.download.test", "speedtest.php");
        } else if(url.contains("random4000x4000.jpg")) {
            this.testUrl = url.replace("random4000x4000.jpg", "upload.php");
        } else {
            this.testUrl = url;
        }
        this.port = port;
        this.role = role;
        this.connected = connected;
        this.tested = tested;
        this.latency = latency;
        this.secure = secure;
    }

    public String getUrl() {
        return url;
    }

    public void setLatency(long latency) {
        this.latency = latency;
    }

    /**
     * Changes only url; testUrl keeps the value derived at construction.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String getTestUrl() {
        return testUrl;
    }

    public void setTested(boolean tested) {
        this.tested = tested;
    }

    public int getPort() {
        return port;
    }

    public int getRole() {
        return role;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isTested() {
        return tested;
    }

    public boolean isSecure() {
        return secure;
    }

    @Override
    public String toString() {
        // Uses url, not testUrl.
        return url + ":" + port;
    }

}
