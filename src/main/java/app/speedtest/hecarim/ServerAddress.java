/*
 * Holds a host string and a port and renders them as "host:port". The no-argument form starts with
 * an empty host and port 8080.
 */
package app.speedtest.hecarim;

public class ServerAddress {

    private String host;
    private int port;

    public ServerAddress() {
        this.host = "";
        this.port = 8080;
    }

    public ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        // Example: host "srv" with port 8080 gives "srv:8080".
        return host + ":" + port;
    }
}
