// Starts the stand-ins for the vendor's servers on loopback, with ports and config by setting:
// stub.api.port (18080), stub.speedtest.port (18081), stub.http.port (80), stub.config
// (stubs/stub-config.json). The app finds the API server through speedtest.api.url.
package stubs.servers;

public class StubServers {
    public static ApiServer api;
    public static SpeedTestServer speedTest;

    /** Starts both once; later calls return at once. */
    public static synchronized void start() throws Exception {
        if (api != null)
            return;
        int speedTestPort = Integer.getInteger("stub.speedtest.port", 18081);
        speedTest = new SpeedTestServer(speedTestPort, Integer.getInteger("stub.http.port", 80));
        api = new ApiServer(Integer.getInteger("stub.api.port", 18080), System.getProperty("stub.config", "stubs/stub-config.json"), speedTestPort);
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub servers running; stop with Ctrl-C");
        Thread.currentThread().join();
    }
}
