/*
 * Measures the latency to one server on its own thread and writes the outcome into the
 * ServerLatency it was given. Socket mode opens a TCP connection to the entry's host and port and
 * times two one-line probe exchanges. HTTP mode connects to port 80 of the host and times one GET
 * request up to the first response line. Both modes first reset the result to -1 and store -2 on
 * any failure, and the running flag is cleared only after the result holds its final value.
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

public class ServerPinger implements Runnable
{
    /**
     * Shared with the caller; run overwrites its latency field rather than returning a value.
     */
    ServerLatency result;
    Context context;

    /**
     * True selects the Z/A line exchange on the entry's own port; false selects an HTTP GET on
     * port 80.
     */
    boolean useSocket;
    /**
     * True from construction and again at the start of run, false once either branch has finished.
     */
    boolean running;

    public ServerPinger(boolean pUseSocket, ServerLatency pResult, Context pContext)
    {
        this.useSocket = pUseSocket;
        this.result = pResult;
        this.context = pContext;
        running = true;
    }

    @Override
    public void run()
    {
        running = true;

        // Clears any earlier value so the socket rounds start from the -1 that addLatency treats
        // as empty.
        result.setLatency(-1L);
        float socketTimeout = PrefsStore.getSocketTimeout(SpeedTestApp.getAppContext());

        if(SpeedTestApp.debugLogging)
            Log.e("user server test" + (this.useSocket ? " SOCKET" : " HTTP"), "user server test: " + this.result);

        // use SOCKET latency test
        if (this.useSocket)
        {
            try
            {
                // The host field is parsed as a full URL, so it needs a scheme; a malformed value
                // throws MalformedURLException, an IOException, and ends in the catch with -2.
                URL url = new URL(this.result.getServer().getHost());
                InetSocketAddress isa = null;
                Socket socket = new Socket();

                if(SpeedTestApp.debugLogging)
                    Log.e("user server test SOCKET", "user server test connecting to server: " + this.result);

                // Only the host name is taken from the URL; the port comes from the server entry.
                isa = new InetSocketAddress(url.getHost(), this.result.getServer().getPort());
                // The connect timeout is the stored socket timeout times 3000 ms, as in
                // UploadTask, and so is the wait for each reply. Connect time is not part of the
                // measured latency.
                socket.connect(isa, (int)(socketTimeout * 3000));
                socket.setSoTimeout((int)(socketTimeout * 3000));

                // connect returns only after success and throws otherwise, so this else is a
                // fallback with the same -2 outcome.
                if (socket.isConnected())
                {
                    if(SpeedTestApp.debugLogging)
                        Log.e("user server test SOCKET", "user server test connected to server: " + this.result);

                    BufferedWriter bwSocketWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
                    BufferedReader brSocketReader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));

                    String resultString = "";
                    long start = 0L;
                    long end = 0L;
                    long diff = 0L;

                    // Two probe rounds on one connection; each sends Z followed by a newline and
                    // waits for one reply line.
                    for (int i = 0; i < 2; ++i)
                    {
                        start = System.currentTimeMillis();
                        bwSocketWriter.write("Z\n");
                        bwSocketWriter.flush();

                        resultString = brSocketReader.readLine();

                        // A reply counts only if it contains A; end of stream (null) or any other
                        // line marks the server as failed.
                        if (resultString != null && resultString.indexOf("A") != -1)
                        {
                            end = System.currentTimeMillis();
                            diff = end - start;

                            if(SpeedTestApp.debugLogging)
                                Log.e("user server test SOCKET", "user server test latency " + i + ": " + diff + " [ms] server: " + this.result);

                            // Half of each round trip is added, so two successful rounds sum to
                            // their average: 40 ms and 60 ms give 20 + 30 = 50. The remainder is
                            // dropped before rounding, so 45 ms counts as 22. After a failed round
                            // the result stays -2.
                            if (this.result.getLatency() != -2L)
                                this.result.addLatency(Math.round(diff / 2L));
                        }
                        else
                        {
                            if(SpeedTestApp.debugLogging)
                                Log.e("user server test SOCKET", "user server test ERROR server: " + this.result);

                            // This also discards a first round that succeeded, so a measured value
                            // needs both replies.
                            this.result.setLatency(-2L);
                        }
                    }

                    // Closing a socket stream closes the socket itself under the Socket contract.
                    bwSocketWriter.close();
                    brSocketReader.close();

                    if (socket != null && socket.isConnected())
                        socket.close();
                }
                else
                {
                    if(SpeedTestApp.debugLogging)
                        Log.e("user server test SOCKET", ("user server test ERROR server: " + this.result));

                    this.result.setLatency(-2L);
                }
            }
            catch (IOException ioex)
            {
                if(SpeedTestApp.debugLogging)
                    Log.e("user server test SOCKET", ("user server test ERROR server: " + this.result));

                // Covers a bad URL, a refused or timed-out connect and a reply that does not
                // arrive within the read timeout; each leaves -2.
                this.result.setLatency(-2L);
            } //try...catch
        }

        // do a HTTP test
        else
        {
            try
            {
                URL url = new URL(this.result.getServer().getHost());
                String header = "";
                String finalRequest = "";

                // Request line and headers for a plain GET of the URL's path, ended by the empty
                // line below; no body is sent.
                header = "GET " + url.getPath() + " HTTP/1.1" + "\r\n";
                header += "Host: " + url.getHost() + "\r\n";
                header += "User-Agent: Mozilla/5.0 (Windows NT 6.1; WOW64; rv:45.0) Gecko/20100101 Firefox/45.0\r\n";
                header += "Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8\r\n";
                header += "Accept-Language: en-us,en;q=0.5\r\n";
                header += "Accept-Encoding: gzip,deflate\r\n";
                header += "Accept-Charset: ISO-8859-1,utf-8;q=0.7,*;q=0.7\r\n";
                header += "Keep-Alive: 300\r\n";
                header += "Connection: keep-alive\r\n";
                header += "Pragma: no-cache\r\n";
                header += "Cache-Control: no-cache\r\n";
                header += "\r\n";

                finalRequest = header;

                Socket socket = new Socket();
                InetSocketAddress isa = null;
                if(SpeedTestApp.debugLogging)
                    Log.e("user server test HTTP", "user server test connecting to server: " + this.result);

                // Fixed port 80, whatever port the server entry holds.
                isa = new InetSocketAddress(url.getHost(), 80);
                socket.connect(isa, (int)(socketTimeout * 3000));
                socket.setSoTimeout((int)(socketTimeout * 3000));

                if (socket.isConnected())
                {
                    if(SpeedTestApp.debugLogging)
                        Log.e("user server test HTTP", "user server test connected to server: " + this.result);

                    BufferedWriter bwSocketWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(),"UTF-8"));
                    BufferedReader brSocketReader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));

                    String resultString = "";

                    // The clock starts after connecting, so only the request write and the wait
                    // for the first response line are timed.
                    long start = System.currentTimeMillis();

                    bwSocketWriter.write(finalRequest);
                    bwSocketWriter.flush();

                    // Only the status line is read and any non-null line is accepted; the rest of
                    // the response is left unread.
                    resultString = brSocketReader.readLine();

                    if (resultString != null)
                    {
                        long endTime = System.currentTimeMillis();
                        long diff = endTime - start;

                        if(SpeedTestApp.debugLogging)
                            Log.e("user server test HTTP", "user server test latency: " + diff + " [ms] server: " + this.result);

                        // Stored as the full round trip, unlike the socket test, which halves each
                        // round.
                        this.result.setLatency(diff);
                    }
                    else
                    {
                        if(SpeedTestApp.debugLogging)
                            Log.e("user server test HTTP", "user server test ERROR server: " + this.result);

                        this.result.setLatency(-2L);
                    }

                    bwSocketWriter.close();
                    brSocketReader.close();

                    if (socket != null && socket.isConnected())
                        socket.close();
                }
                else
                {
                    if(SpeedTestApp.debugLogging)
                        Log.e("user server test HTTP", ("user server test ERROR server: " + this.result));

                    this.result.setLatency(-2L);
                }
            }
            catch (IOException ioex)
            {
                if(SpeedTestApp.debugLogging)
                    Log.e("user server test HTTP", ("user server test ERROR server: " + this.result));

                this.result.setLatency(-2L);
            }
        }

        // Reached after either branch completes normally or catches its IOException.
        running = false;
    }
}
