/*
 * Probes one server's reachability and latency on the calling thread and writes the outcome back
 * into the shared ServerInfo2. In socket mode it connects to the test URL's host on the server's
 * own port, sends one line and expects a reply line containing "A". In HTTP mode it sends a
 * hand-built GET to port 80 and accepts any first reply line. A success stores the elapsed
 * milliseconds and any failure stores -2. Socket mode records the outcome in the connected flag,
 * and HTTP mode records it in the tested flag.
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

public class ServerTestTask implements Runnable {

    /**
     * Set true by the constructor and again at the start of run(); set false only as the last step
     * of run().
     */
    boolean running;
    boolean socketMode;
    ServerInfo2 server;
    Context context;

    public ServerTestTask(boolean socketMode, ServerInfo2 server, Context context) {
        super();

        this.socketMode = socketMode;
        this.server = server;
        this.context = context;
        this.running = true;
    }

    @Override
    public void run() {
        this.running = true;
        // This multiplier scales the 3000 ms connect timeout and the same wait for the reply.
        float socketTimeoutMultiplier = PrefsStore.getSocketTimeout(SpeedTestApp.getAppContext());

        if(SpeedTestApp.debugLogging) Log.e("server test" + (socketMode ? " SOCKET" : " HTTP"), "server test: " + server);
        if(socketMode) {
            try {

                // Only the host is taken from the test URL, and the port comes from the server
                // record. A malformed URL throws MalformedURLException, which is an IOException,
                // so it lands in the catch below.
                URL url = new URL(server.getTestUrl());

                Socket socket = new Socket();
                if(SpeedTestApp.debugLogging) Log.e("server test SOCKET", "server test connecting to host: " + server);
                // The multiplier scales the timeout and the int cast truncates it: 1.5 gives 4500
                // ms and 1.25 gives 3750 ms, for both the connect and each read.
                socket.connect(new InetSocketAddress(url.getHost(), server.getPort()), (int) (3000 * socketTimeoutMultiplier));
                socket.setSoTimeout((int) (3000 * socketTimeoutMultiplier));
                if(socket.isConnected()) {
                    if(SpeedTestApp.debugLogging) Log.e("server test SOCKET", "server test connected to host: " + server);
                    BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));

                    // The timer starts just before the write, so the latency covers sending the
                    // line and receiving the first reply line.
                    long time = System.currentTimeMillis();
                    out.write("Z" + '\n');
                    out.flush();

                    // readLine blocks up to the socket timeout; a timeout throws
                    // SocketTimeoutException, which the catch treats as a failure.
                    String msg = in.readLine();
                    // The reply only has to contain "A" somewhere in the line; null (a closed
                    // stream) or any other text counts as a failure.
                    if (msg != null && (msg.indexOf("A") != -1)) {
                        long currentLatency = System.currentTimeMillis() - time;
                        if (SpeedTestApp.debugLogging)
                            Log.e("server test SOCKET", "server test latency: " + currentLatency + " [ms]" + " host: " + server);
                        server.setLatency(currentLatency);
                        server.setConnected(true);
                    } else {
                        if (SpeedTestApp.debugLogging)
                            Log.e("server test SOCKET", "server test ERROR host: " + server);
                        server.setLatency(-2);
                        server.setConnected(false);
                    }

                    // The streams close after the result is stored, so an IOException from close
                    // reaches the catch and overwrites a success with -2 and connected false.
                    out.close();
                    in.close();

                    if(socket != null && socket.isConnected()) {
                        socket.close();
                    }
                }
                else {
                    if(SpeedTestApp.debugLogging) Log.e("server test SOCKET", "server test ERROR host: " + server);
                    server.setLatency(-2);
                    server.setConnected(false);
                }
            }
            catch(IOException e) {
                if(SpeedTestApp.debugLogging) Log.e("server test SOCKET", "server test ERROR host: " + server);
                server.setLatency(-2);
                server.setConnected(false);
            }
        }
        else {
            try {

                URL url = new URL(server.getTestUrl());

                // The request path comes from the test URL, and the Host header carries the URL's
                // host.
                String get = "GET " + url.getPath() + " HTTP/1.1\r\n";
                String host = "Host: " + url.getHost() + "\r\n";
                String content = get + host + "User-Agent: Mozilla/5.0 (Windows NT 6.1; WOW64; rv:45.0) Gecko/20100101 Firefox/45.0\r\n" +
                        "Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8\r\n" +
                        "Accept-Language: en-us,en;q=0.5\r\n" +
                        "Accept-Encoding: gzip,deflate\r\n" +
                        "Accept-Charset: ISO-8859-1,utf-8;q=0.7,*;q=0.7\r\n" +
                        "Keep-Alive: 300\r\n" +
                        "Connection: keep-alive\r\n" +
                        "Pragma: no-cache\r\n" +
                        "Cache-Control: no-cache\r\n" +
                        "\r\n";


                // The HTTP probe always connects to port 80, ignoring both server.getPort() and
                // any port in the URL.
                int pingTestPort = 80;
                Socket socket = new Socket();
                if(SpeedTestApp.debugLogging) Log.e("server test HTTP", "server test connecting to host: " + server);
                socket.connect(new InetSocketAddress(url.getHost(), pingTestPort), (int) (3000 * socketTimeoutMultiplier));
                socket.setSoTimeout((int) (3000 * socketTimeoutMultiplier));
                if(socket.isConnected()) {
                    if(SpeedTestApp.debugLogging) Log.e("server test HTTP", "server test connected to host: " + server);
                    BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));

                    long time = System.currentTimeMillis();
                    out.write(content);
                    out.flush();

                    // Only the status line is read and its content is not checked, so any reply,
                    // even an error status, counts as a success.
                    String msg = in.readLine();
                    if (msg != null) {
                        long currentLatency = System.currentTimeMillis() - time;
                        if (SpeedTestApp.debugLogging)
                            Log.e("server test HTTP", "server test latency: " + currentLatency + " [ms]" + " host: " + server);
                        server.setLatency(currentLatency);
                        // HTTP mode records the outcome in tested and leaves connected unchanged.
                        server.setTested(true);
                    } else {
                        if (SpeedTestApp.debugLogging)
                            Log.e("server test HTTP", "server test ERROR host: " + server);
                        server.setLatency(-2);
                        server.setTested(false);
                    }

                    out.close();
                    in.close();

                    if(socket != null && socket.isConnected()) {
                        socket.close();
                    }
                }
                else {
                    if(SpeedTestApp.debugLogging) Log.e("server test HTTP", "server test ERROR host: " + server);
                    server.setLatency(-2);
                    server.setTested(false);
                }
            }
            catch(IOException e) {
                if(SpeedTestApp.debugLogging) Log.e("server test HTTP", "server test ERROR host: " + server);
                server.setLatency(-2);
                server.setTested(false);
            }
        }
        // Reached after either branch, because both catch their IOExceptions above.
        this.running = false;
    }

}
