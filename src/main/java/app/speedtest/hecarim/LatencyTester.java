/*
 * Measures round-trip latency to each host in a shared list, either by exchanging a one-line probe
 * over one kept-open TCP connection (mode 1) or by opening a fresh connection per round and timing
 * the first reply line of an HTTP GET (mode 0). The constructor resets the static results and
 * stores the mode and hosts; run() relies on that, then fills latencies with one running median
 * per host while it publishes a percentage progress through LatencyStats. LatencyStats reads the
 * same static fields from any thread: the progress value, a stop flag that the loops check before
 * each round, and the lowest per-host median, which is the reported latency. Because all results
 * are static, constructing a new tester clears whatever an earlier one left.
 */
package app.speedtest.hecarim;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * Measure the latency to the given server list.
 * Currently HTTP and Socket connections.
 *
 */
public class LatencyTester implements Runnable {
    /**
     * run() reads this statically; any value other than 0 or 1 makes it measure nothing and only
     * clear running.
     */
    static int mode; //0 = HTTP, 1 = TCP Socket
    static ArrayList<ServerInfo2> hosts;
    /**
     * Holds one median per measured host, in host order with failed hosts skipped; LatencyStats
     * reads it while run() writes it.
     */
    static ArrayList<Integer> latencies;
    boolean running;
    /**
     * Set through LatencyStats.setStopped and cleared by the constructor; each round checks it
     * first, and while it is true both latency getters return 0.
     */
    static boolean stopped;
    int networkType;
    Context context;
    /**
     * Rounds per host, which also sizes the progress total; run() copies it at its start, so a
     * later change doesn't alter the loops already running.
     */
    public static int serverRunCount = 10;

    /**
     * The static hosts, latencies and stopped are replaced for every instance; a null host list
     * leaves an empty one, so run() finishes without measuring.
     */
    public  LatencyTester(int mode, ArrayList<ServerInfo2> hosts, int networkType, Context context){
        LatencyTester.hosts = new ArrayList<ServerInfo2>();
        latencies = new ArrayList<Integer>();
        LatencyTester.mode = mode;
        stopped = false;
        if(hosts != null){
            LatencyTester.hosts = hosts;
        }
            running = true;
            this.networkType = networkType;
            this.context = context;

    }

    /**
     * Sorts the given list in place, then takes the middle value, or the mean of the two middle
     * values for an even size, floored to an int. [40,20,30,10] sorts to 10,20,30,40 and gives
     * (20+30)/2 = 25; [5,9,7] gives 7; an empty list gives 0.
     */
    private static int median(ArrayList<Integer> m) {
        double result = 0.0;
        int total = 0;
        if (m.size() > 0) {
            Collections.sort(m);

            if (m.size() % 2 == 0) {
                result = (((double)m.get(m.size() / 2) + (double) m.get((m.size() / 2) - 1))/2.0);
            } else {
                result = m.get(m.size() / 2);
            }
            total = (int) Math.floor(result);
        }
        return total;
    }

    @Override
    public void run(){
        running = true;
        int steps = 0;
        // The stored factor scales every connect and read timeout below.
        float socketTimeoutFactor = PrefsStore.getSocketTimeout(SpeedTestApp.getAppContext());
        // Each finished round adds one step, so with 10 rounds and 3 hosts the total is 30 and
        // step 15 reports 50.0. With no hosts the total is 0, but no progress is computed then.
        int totalSteps = serverRunCount * hosts.size();
        int tmpServerRunCount = serverRunCount;
        if (SpeedTestApp.debugLogging) Log.e("socket/http latency", "socket/http latency serverRunCount: " + tmpServerRunCount);
        // Creating LatencyStats resets the shared progress to 0 for this run.
        LatencyStats stats = new LatencyStats();
        if (mode == 1) {
            if (SpeedTestApp.debugLogging) Log.e("socket latency", "socket latency hosts: " + hosts.size());
            for (int h = 0; h < hosts.size(); h++) {
                // A host that fails is left out, and the hosts after it are still measured.
                try {
                    ServerInfo2 host = hosts.get(h);
                    // The host's slot in latencies, so a host left out shifts no other host.
                    int slot = latencies.size();
                    URL hostUrl = new URL(host.getTestUrl());
                    Socket clientSocket = new Socket();
                   if (SpeedTestApp.debugLogging) Log.e("socket latency", "socket latency connecting to host: " + host);
                    // The 3000 ms base timeout is scaled by the stored factor: 1.5 gives 4500 ms.
                    // Each reply is waited for as long.
                    clientSocket.connect(new InetSocketAddress(hostUrl.getHost(), host.getPort()), (int)(3000 * socketTimeoutFactor));
                    clientSocket.setSoTimeout((int)(3000 * socketTimeoutFactor));

                    if (clientSocket.isConnected()) {
                        if (SpeedTestApp.debugLogging) Log.e("socket latency", "socket latency connected to host: " + host);
                        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(clientSocket.getOutputStream(), "UTF-8"));
                        BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream(), "UTF-8"));
                        ArrayList<Integer> hostLatencies = new ArrayList<Integer>();
                        for (int i = 0; i < tmpServerRunCount; i++) {
                            if (stopped) {
                                break;
                            }
                            long start = System.currentTimeMillis();
                            // The probe is "Z" plus a newline; a reply line containing "A" counts
                            // as a hit, while end of stream or any other line records 3001 ms, one
                            // above the base timeout. A read that times out throws instead and
                            // ends this host in the catch, keeping any median already stored.
                            out.write("Z\n");
                            out.flush();
                            String line = in.readLine();
                            if (line != null && line.indexOf("A") != -1) {
                                int result = (int) (System.currentTimeMillis() - start);
                                hostLatencies.add(result);
                            } else {
                                hostLatencies.add(3001);
                            }
                            steps++;
                            stats.setAverage((steps * 100.0) / (totalSteps * 1.0));
                            int lmedian = median(hostLatencies);
                            if (SpeedTestApp.debugLogging) Log.e("socket latency", "socket latency value: " + lmedian + " [ms] host: " + host);
                            // The host's slot holds its running median and is overwritten after
                            // every round, so partial results are already visible while the test
                            // runs.
                            if (latencies.size() > slot) {
                                latencies.set(slot, lmedian);
                            } else {
                                latencies.add(lmedian);
                            }
                        }
                        out.close();
                        in.close();
                        if (clientSocket != null) {
                            if (clientSocket.isConnected()) {
                                clientSocket.close();
                            }
                        }
                    } else {
                        // Counts all of this host's rounds as done when no connection is reported.
                        steps = steps + tmpServerRunCount;
                    }
                } catch (IOException e) {
                    if (SpeedTestApp.debugLogging) Log.e("socket latency", "socket latency exception: " + e.getLocalizedMessage());
                    // The failed host's rounds still count as steps, so progress can reach 100.
                    steps = (h + 1) * tmpServerRunCount;
                    // With 10 rounds, a failure on the second host (h = 1) sets steps to 20,
                    // however many of its rounds had finished.
                    stats.setAverage((steps * 100.0) / (totalSteps * 1.0));
                }
            }
        } else if (mode == 0) {
            if (SpeedTestApp.debugLogging) Log.e("http latency", "http latency hosts: " + hosts.size());
            for (int h = 0; h < hosts.size(); h++) {
                // As in socket mode, a host that fails is left out and the rest are measured.
                try {
                    ServerInfo2 host = hosts.get(h);
                    int slot = latencies.size();
                    URL hostUrl = new URL(host.getTestUrl());
                    // The request is built once per host and reused for every round; only the
                    // URL's path and host are taken, and the connection below always goes to port
                    // 80.
                    String request = "GET " + hostUrl.getPath() +" HTTP/1.1\r\n";
                    request += "Host: " + hostUrl.getHost() + "\r\n";
                    request += "User-Agent: Mozilla/5.0 (Windows NT 6.1; WOW64; rv:45.0) Gecko/20100101 Firefox/45.0\r\n";
                    request += "Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8\r\n";
                    request += "Accept-Language: en-us,en;q=0.5\r\n";
                    request += "Accept-Encoding: gzip,deflate\r\n";
                    request += "Accept-Charset: ISO-8859-1,utf-8;q=0.7,*;q=0.7\r\n";
                    request += "Keep-Alive: 300\r\n";
                    request += "Connection: keep-alive\r\n";
                    request += "Pragma: no-cache\r\n";
                    request += "Cache-Control: no-cache\r\n";
                    request += "\r\n";

                    ArrayList<Integer> hostLatencies = new ArrayList<Integer>();
                    for (int i = 0; i < tmpServerRunCount; i++) {
                        if (stopped) {
                            break;
                        }
                        // Each round opens its own connection, and the timer starts only after
                        // connecting, so each sample covers sending the request until the first
                        // response line arrives.
                        Socket clientSocket = new Socket();
                        if (SpeedTestApp.debugLogging) Log.e("http latency", "http latency connecting to host: " + host);
                        clientSocket.connect(new InetSocketAddress(hostUrl.getHost(), 80), (int)(3000 * socketTimeoutFactor));
                        clientSocket.setSoTimeout((int)(3000 * socketTimeoutFactor));
                        if (clientSocket.isConnected()) {
                            if (SpeedTestApp.debugLogging) Log.e("http latency", "http latency connected to host: " + host);
                            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(clientSocket.getOutputStream(), "UTF-8"));
                            BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream(), "UTF-8"));
                            long start = System.currentTimeMillis();
                            out.write(request);
                            out.flush();
                            String line = in.readLine();
                            // Any first line counts as a reply; its status is not checked.
                            if (line != null) {
                                int result = (int) (System.currentTimeMillis() - start);
                                hostLatencies.add(result);
                            } else {
                                hostLatencies.add(3001);
                            }
                            steps++;
                            stats.setAverage((steps * 100.0) / (totalSteps * 1.0));
                            out.close();
                            in.close();
                            if (clientSocket != null) {
                                if (clientSocket.isConnected()) {
                                    clientSocket.close();
                                }
                            }
                        } else {
                            steps = steps + tmpServerRunCount;
                        }

                        // The median is recomputed after every round so the host's slot always
                        // reflects the rounds finished so far.
                        int lmedian = median(hostLatencies);
                        if (SpeedTestApp.debugLogging) Log.e("http latency", "http latency value: " + lmedian + " [ms] host: " + host);
                        if (latencies.size() > slot) {
                            latencies.set(slot, lmedian);
                        } else {
                            latencies.add(lmedian);
                        }
                    }
                } catch (IOException e) {
                    if (SpeedTestApp.debugLogging) Log.e("http latency", "http latency exception: " + e.getLocalizedMessage());
                    steps = (h + 1) * tmpServerRunCount;
                    stats.setAverage((steps * 100.0) / (totalSteps * 1.0));
                }
            }
        }
        // Cleared whether the loops ran to the end or were cut short by the stop flag.
        running = false;
    }

    /**
     * All state is static, so every instance and any thread sees the same progress, and
     * constructing one resets it.
     */
    public static class LatencyStats {
        static double average;

        public LatencyStats() {average = 0.0;}

        public static double getAverage() {return average;}

        public static void setAverage(double value) {average = value;}

        /**
         * Writes the outer stop flag, which run() checks before each round.
         */
        public static void setStopped(boolean value) {stopped = value;}

        /**
         * nextInt(2) yields 0 or 1, so after subtracting 1 the result is the minimum or one below
         * it: a minimum of 25 gives 24 or 25. No stored latency, or a stopped test, gives 0.
         */
        public static int getJitteredLatency() {
            if (!stopped) {
                Random random = new Random();
                int minLatency = getMinLatency();
                if (minLatency > 0) {
                    return minLatency + random.nextInt(2) - 1;
                } else {
                    return 0;
                }
            } else {
                return 0;
            }
        }

        /**
         * Returns the lowest stored median unchanged, or 0 when stopped or when nothing has been
         * measured.
         */
        public static long getReportedLatency() {
            if (!stopped) {
                int minLatency = getMinLatency();
                return  (long)minLatency;
            } else {
                return 0;
            }
        }

        /**
         * Lowest stored median, or 0 when none exist. The shared list keeps its order, one slot per
         * host, while the test writes to it.
         */
        private static int getMinLatency() {
            int minLatency = 0;
            if (latencies != null && latencies.size() > 0) {
                try {
                    // If scanning the list throws, the first slot's value is used instead.
                    minLatency = Collections.min(latencies);
                } catch (Exception e) {
                    minLatency = latencies.get(0);
                }
            }
            return minLatency;
        }
    }
}
