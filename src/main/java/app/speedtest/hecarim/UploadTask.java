/*
 * Runs one stream of a multi-threaded upload speed test and keeps, in static fields, the counters
 * every stream shares: start time, summed setup time, first reply time, bytes sent and a
 * TrafficStats baseline. Each task's run calls upload on its own thread, and the task with index 0
 * creates an UploadMeter that stamps the start and resets setup time and the baseline. Streams
 * then send packets in socket mode (1) or HTTP mode (0) until the time or byte limit is reached or
 * the test is cancelled, resizing packets by how long each one takes. UploadMeter's static methods
 * read the shared counters to report elapsed time, current speed and a rating.
 */
package app.speedtest.hecarim;

import android.content.Context;
import android.net.TrafficStats;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Random;

import org.apache.http.client.ClientProtocolException;

public class UploadTask implements Runnable
{
    /**
     * Milliseconds of elapsedTime after which shouldContinue stops every stream; adjustLimits can
     * lower it to 5000.
     */
    public static int timeLimit = 9000;
    /**
     * Set to 5 together with timeLimit by adjustLimits.
     */
    public static int sampleCount = 9;
    /**
     * 120 MiB, that is 125,829,120 bytes; it caps bytesSent only while Main.optimizeData is set.
     */
    public static long byteLimit = 120 * 1024 * 1024;

    /**
     * 0 marks the stream that creates the UploadMeter.
     */
    int index;
    /**
     * Index into SpeedTestApp.packetBuffers and sizeForIndex; each stream adapts its own copy from
     * the constructor value.
     */
    int sizeIndex;
    ServerInfo2 server;
    /**
     * Static like mode and useTrafficStats, so the values of the last constructed task apply to
     * every stream and to UploadMeter.
     */
    static int networkType;
    Context context;
    static long startTime;          //set when the meter starts
    static long setupTime;          //summed over instances, averaged by instanceCount
    static boolean useTrafficStats;
    static int mode;
    static long firstReplyTime;     //set at the first reply
    static long baseTxBytes;        //set when the meter starts
    /**
     * Added to under the class lock; volatile so UploadMeter's readers see updates without taking
     * the lock.
     */
    static volatile long bytesSent;
    /**
     * Multiplies every computed speed; nothing in this class assigns it, so it stays 1.0.
     */
    private static double speedFactor = 1.0;
    /**
     * Raised by each constructor and lowered in finalize; elapsedTime divides the summed setup
     * time by it.
     */
    static int instanceCount = 0;
    public static int threadCount = 5;

    boolean running;
    static volatile boolean cancelled;      //set through UploadMeter.setCancelled

    /**
     * Each constructor overwrites the shared mode, network type and traffic-stats flag and clears
     * the shared cancelled flag; a null server becomes a default ServerInfo2.
     */
    public UploadTask(int pMode, ServerInfo2 pServer, int pIndex, int pNetworkType, Context pContext, int sizeIndex, boolean pUseTrafficStats)
    {
        mode = pMode;
        this.running = true;
        cancelled = false;

        this.index = pIndex;

        if (pServer != null)
            this.server = pServer;
        else
            this.server = new ServerInfo2();

        networkType = pNetworkType;
        useTrafficStats = pUseTrafficStats;
        UploadTask.instanceCount++;

        context = pContext;
        this.sizeIndex = sizeIndex;
    }

    /**
     * True while elapsedTime is under timeLimit and, when Main.optimizeData is on, bytesSent has
     * not passed byteLimit; every stream checks it before each packet.
     */
    public static boolean shouldContinue()
    {
        if ((UploadTask.UploadMeter.elapsedTime() < timeLimit) && (!Main.optimizeData || bytesSent <= byteLimit))
            return true;
        else
            return false;
    }

    /**
     * With the defaults, if more than 60 MiB (62,914,560 bytes) went out within the first 3000 ms,
     * the test is cut to 5000 ms; the limits are only ever lowered, so a repeat call changes
     * nothing more.
     */
    public static void adjustLimits()
    {
        if( (UploadTask.UploadMeter.elapsedTime() < timeLimit / 3) && (bytesSent > byteLimit / 2))
        {
            timeLimit = 5000;
            sampleCount = 5;
        }
    }

    public static long getBytesSent()
    {
        return bytesSent;
    }

    //mobile bytes for network types 2 and 3, otherwise total minus mobile
    public static long getTxBytes()
    {
        long retval = 0;

        long mobileTxBytes = TrafficStats.getMobileTxBytes();
        long totalTxBytes = TrafficStats.getTotalTxBytes();

        if (mobileTxBytes != TrafficStats.UNSUPPORTED || totalTxBytes != TrafficStats.UNSUPPORTED)
        {
            // Other traffic is total minus mobile; when the count for the selected type is not
            // positive the method returns 0.
            long otherTxBytes = totalTxBytes - mobileTxBytes;

            if(networkType == 2 || networkType == 3)
            {
                if(mobileTxBytes > 0)
                    retval = mobileTxBytes;
            }
            else
            {
                if(otherTxBytes > 0)
                    retval = otherTxBytes;
            }
        }

        return retval;
    }

    /**
     * Mode 1 streams packets over one persistent socket; mode 0 sends each packet as its own HTTP
     * POST on a new port-80 connection; any other mode does nothing.
     */
    public void upload()
    {
        float socketTimeout = PrefsStore.getSocketTimeout(SpeedTestApp.getAppContext());

        try
        {
            if (UploadTask.mode == 1) //SOCKET
            {
                if(SpeedTestApp.debugLogging)
                    Log.e("socket upload", "socket upload host: " + this.server);

                int packetCounter = 0;

                // Only the stream with index 0 starts the meter, which stamps startTime and resets
                // setupTime and baseTxBytes for all streams.
                if (this.index == 0)
                    new UploadTask.UploadMeter();

                // In socket mode setup spans URL parsing, connecting and stream creation;
                // elapsedTime later subtracts its per-stream average.
                long setupStart = System.currentTimeMillis();
                URL url = new URL(this.server.getUrl());

                Socket socket = new Socket();
                // The send buffer is matched to the current packet size here and again whenever
                // sizeIndex changes below.
                socket.setSendBufferSize(SpeedTestApp.sizeForIndex(sizeIndex));

                InetSocketAddress isa;
                isa = new InetSocketAddress(url.getHost(), this.server.getPort());

                if(SpeedTestApp.debugLogging)
                    Log.e("socket upload", "socket upload connecting...");

                // The connect timeout in milliseconds is the stored socket timeout times 3000, so
                // a stored 1.5 gives 4500 ms. Each reply is waited for as long.
                socket.connect(isa, (int)(socketTimeout * 3000));
                socket.setSoTimeout((int)(socketTimeout * 3000));

                if (socket.isConnected())
                {
                    if (SpeedTestApp.debugLogging)
                        Log.e("socket upload", "socket upload connected");

                    BufferedWriter bwSocketWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
                    BufferedReader brSocketReader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));

                    if (SpeedTestApp.debugLogging)
                        Log.e("socket upload", "socket upload streams created");

                    long diff = System.currentTimeMillis() - setupStart;

                    // The tasks' threads share the counters below, so they add to them one at
                    // a time.
                    synchronized (UploadTask.class)
                    {
                        UploadTask.setupTime += diff;
                    }

                    if(SpeedTestApp.debugLogging)
                        Log.e("socket upload", "socket upload time diff: " + UploadTask.UploadMeter.elapsedTime());

                    if (SpeedTestApp.debugLogging)
                        Log.e("socket upload", "socket upload stop flag: " + UploadTask.cancelled);

                    // cancelled is read before each packet, so a cancel takes effect only after
                    // the current write and reply.
                    while (shouldContinue() && !cancelled)
                    {
                        long pktStartTime = System.nanoTime();

                        if (SpeedTestApp.debugLogging)
                            Log.e("socket upload", "socket upload write length: " + SpeedTestApp.packetBuffers[sizeIndex].getBytes("UTF-8").length);

                        bwSocketWriter.write(SpeedTestApp.packetBuffers[sizeIndex]);
                        bwSocketWriter.flush();

                        synchronized (UploadTask.class)
                        {
                            // Counts the nominal size for this index, not the UTF-8 byte length
                            // logged above.
                            bytesSent += SpeedTestApp.sizeForIndex(sizeIndex);
                        }

                        long packetTime = 0;

                        // A reply is awaited only while the size index is below 10 or within the
                        // first 10 packets; after that, packets are sent back to back, so
                        // packetTime covers just the write and flush.
                        if ((sizeIndex < 10) || (packetCounter < 10))
                        {
                            if (SpeedTestApp.debugLogging)
                                Log.e("socket upload", "socket upload read");

                            brSocketReader.readLine();
                            // The first reply on any stream fixes the start of the window
                            // UploadMeter divides by.
                            if (UploadTask.firstReplyTime == 0)
                                UploadTask.firstReplyTime = System.currentTimeMillis();
                        }

                        // Nanoseconds; the limits below are 500,000,000 (0.5 s) and twice that.
                        packetTime = System.nanoTime() - pktStartTime;

                        if (SpeedTestApp.debugLogging)
                            Log.e("socket upload", "socket upload packet time: " + packetTime / 1000 / 1000 + " size: " + SpeedTestApp.sizeForIndex(sizeIndex));

                        // grow the packet below 500 ms, shrink it above 1 s
                        if ((sizeIndex < SpeedTestApp.packetBuffers.length - 1) && packetTime < 500000000L)
                        {
                            // Between 0.5 s and 1 s the size stays; a 300 ms packet at index 3
                            // moves to index 4, a 1.2 s packet moves to index 2.
                            sizeIndex++;
                            socket.setSendBufferSize(SpeedTestApp.sizeForIndex(sizeIndex));
                        }
                        else if ((sizeIndex > 0) && packetTime > 500000000L * 2)
                        {
                            sizeIndex--;
                            socket.setSendBufferSize(SpeedTestApp.sizeForIndex(sizeIndex));
                        }

                        packetCounter++;
                    }

                    // Ends this stream's connection; the shared counters keep their values for the
                    // meter.
                    bwSocketWriter.close();
                    brSocketReader.close();

                    if (socket != null && socket.isConnected())
                        socket.close();

                    if (SpeedTestApp.debugLogging)
                        Log.e("socket upload", "socket upload ended");

                } //socket is connected
            } //if socket upload
            else if (UploadTask.mode == 0) //HTTP
            {
                if (SpeedTestApp.debugLogging)
                    Log.e("http upload", "http upload host: " + this.server);

                int packetCounter = 0;
                String header = "";
                String finalRequest = "";

                if (this.index == 0)
                    new UploadTask.UploadMeter();

                long setupStart = System.currentTimeMillis();
                URL url = new URL(this.server.getUrl());

                // Request line and headers are built once; each packet adds its own Content-Length
                // and body.
                header = "POST " + url.getPath() + " HTTP/1.1" + "\r\n";
                header += "Host: " + url.getHost() + "\r\n";
                header += "User-Agent: Mozilla/5.0 (Windows NT 6.1; WOW64; rv:45.0) Gecko/20100101 Firefox/45.0\r\n";
                header += "Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8\r\n";
                header += "Accept-Language: en-us,en;q=0.5\r\n";
                header += "Accept-Encoding: gzip,deflate\r\n";
                header += "Accept-Charset: ISO-8859-1,utf-8;q=0.7,*;q=0.7\r\n";
                header += "Keep-Alive: 300\r\n";
                header += "Connection: keep-alive\r\n";

                synchronized (UploadTask.class)
                {
                    // In HTTP mode setup covers only URL parsing and header building, since
                    // connecting happens per packet inside the timed loop.
                    setupTime += System.currentTimeMillis() - setupStart;
                }

                if (SpeedTestApp.debugLogging)
                    Log.e("http upload", "http upload header created");

                while (shouldContinue() && !cancelled)
                {
                    // 11 is the length of the uploadTest= prefix, so Content-Length equals the
                    // body length: packet size plus 11.
                    finalRequest = header + "Content-Length: " + (SpeedTestApp.sizeForIndex(sizeIndex) + 11) + "\r\n\r\nuploadTest=" + SpeedTestApp.packetBuffers[sizeIndex];
                    // Counts the whole request including headers in UTF-8; this, unlike socket
                    // mode's nominal size, is what goes into bytesSent.
                    int packetSize = finalRequest.getBytes("UTF-8").length;

                    if (SpeedTestApp.debugLogging)
                        Log.e("http upload", "http upload full header created");

                    // Timing starts before the connect, so each packet's time includes a new TCP
                    // handshake.
                    long pktStartTime = System.nanoTime();
                    Socket socket;

                    socket = new Socket();
                    socket.setSendBufferSize(packetSize);
                    // Always port 80, whatever port the server entry holds.
                    InetSocketAddress isa = new InetSocketAddress(url.getHost(), 80);

                    if (SpeedTestApp.debugLogging)
                        Log.e("http upload", "http upload connecting...");

                    socket.connect(isa, (int)(socketTimeout * 3000));
                    socket.setSoTimeout((int)(socketTimeout * 3000));

                    if (socket.isConnected())
                    {
                        if (SpeedTestApp.debugLogging)
                            Log.e("http upload", "http upload connected");

                        BufferedWriter bwSocketWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
                        BufferedReader brSocketReader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));

                        if (SpeedTestApp.debugLogging)
                            Log.e("http upload", "http upload streams created");

                        if (SpeedTestApp.debugLogging)
                            Log.e("http upload", "http upload write");

                        bwSocketWriter.write(finalRequest);
                        bwSocketWriter.flush();

                        synchronized (UploadTask.class)
                        {
                            bytesSent += packetSize;
                        }

                        long packetTime = 0;

                        // Same reply rule as socket mode: after 10 packets at index 10 or above,
                        // no response line is read before closing.
                        if ((sizeIndex < 10) || (packetCounter < 10))
                        {
                            if (SpeedTestApp.debugLogging)
                                Log.e("http upload", "http upload read");

                            brSocketReader.readLine();
                            if (UploadTask.firstReplyTime == 0)
                                UploadTask.firstReplyTime = System.currentTimeMillis();
                        }

                        long tempPacketTime = System.nanoTime();
                        packetTime = tempPacketTime - pktStartTime;

                        if (SpeedTestApp.debugLogging)
                            Log.e("http upload", "http upload packet time: " + packetTime / 1000 / 1000 + " size: " + packetSize);

                        // grow the packet below 500 ms, shrink it above 1 s
                        if ((sizeIndex < SpeedTestApp.packetBuffers.length - 1) && packetTime < 500000000L)
                            sizeIndex++;
                        else if ((sizeIndex > 0) && packetTime > 500000000L * 2)
                            sizeIndex--;

                        packetCounter++;

                        // The connection is closed after each packet, since the loop opens a new
                        // one for the next.
                        bwSocketWriter.close();
                        brSocketReader.close();

                        if (socket != null && socket.isConnected())
                            socket.close();

                        if (SpeedTestApp.debugLogging)
                            Log.e("http upload", "http upload packet ended");

                    } //socket is connected
                }

                if (SpeedTestApp.debugLogging)
                    Log.e("http upload", "http upload ended");
            } //if HTTP upload
        }
        catch (ClientProtocolException ex)
        {
            if(SpeedTestApp.debugLogging)
                Log.e("upload exception", "upload exception: " + ex.getLocalizedMessage());
        }
        catch (IOException ex)
        {
            // Any I/O failure ends only this stream; the shared counters and the other streams
            // carry on.
            if(SpeedTestApp.debugLogging)
                Log.e("upload exception", "upload exception: " + ex.getLocalizedMessage());
        } //try...catch
    } //upload()

    /**
     * Runs when the garbage collector reclaims a task, not when run ends; the last one reclaimed
     * resets the shared start, first reply, baseline and byte counters.
     */
    @Override
    protected void finalize()
    {
        UploadTask.instanceCount--;

        if (UploadTask.instanceCount == 0)
        {
            UploadTask.startTime = 0;
            UploadTask.firstReplyTime = 0;
            baseTxBytes = 0;
            bytesSent = 0;
        }
    }

    @Override
    public void run()
    {
        if (SpeedTestApp.debugLogging)
            Log.e("upload", "upload start run thread: " + this.index);

        this.running = true;
        upload();
        // Resets the timing fields only if every task has already been finalized; bytesSent is
        // reset only in finalize.
        if (UploadTask.instanceCount == 0)
        {
            UploadTask.startTime = 0;
            UploadTask.firstReplyTime = 0;
            baseTxBytes = 0;
        }

        this.running = false;

        if (SpeedTestApp.debugLogging)
            Log.e("upload", "upload end run thread: " + this.index);
    }

    /**
     * Static readers of the shared counters; an instance exists only to stamp the start of a test.
     */
    public static class UploadMeter
    {
        //started by the first task (index 0)
        public UploadMeter()
        {
            UploadTask.startTime = System.currentTimeMillis();
            // Baseline for the TrafficStats speed, taken with the current shared network type.
            baseTxBytes = getTxBytes();
            UploadTask.setupTime = 0;
        }

        public static double currentSpeed()
        {
            double retval = 0.0;

            // Once cancelled the speed reads 0.
            if (!cancelled)
            {
                // Uses system byte counts when enabled and non-zero, otherwise the bytes the
                // streams counted themselves.
                if (useTrafficStats && getTxBytes() > 0)
                {
                    long bytesUpload = getTxBytes() - baseTxBytes;
                    // Time runs from the first reply, not the meter start; before any reply
                    // firstReplyTime is 0, so the divisor is the whole clock value and the speed
                    // is near 0. Example: 2,500,000 bytes over 2000 ms give 2,500,000 × 8 / 2 /
                    // 1000 = 10,000 kilobits per second.
                    long timeUpload = System.currentTimeMillis() - UploadTask.firstReplyTime;

                    if (timeUpload > 0 && bytesUpload > 0)
                        retval = (double) bytesUpload * 8.0d / ((double) timeUpload / 1000.0d) / 1000.0d * speedFactor;
                }
                else
                {
                    long bytesUpload = UploadTask.bytesSent;
                    long timeUpload = System.currentTimeMillis() - UploadTask.firstReplyTime;

                    // The counted path reports nothing until elapsedTime passes 200 ms.
                    if (elapsedTime() > 200)
                    {
                        if (timeUpload > 0 && bytesUpload > 0)
                            retval = (double) bytesUpload * 8.0d / ((double) timeUpload / 1000.0d) / 1000.0d * speedFactor;
                    }
                }
            }

            return retval;
        }

        public static void setCancelled(boolean pCancelled)
        {
            UploadTask.cancelled = pCancelled;
        }

        /**
         * Computes the same speed as currentSpeed, but without the cancelled check, and maps it
         * onto a scale from 0 to 238.
         */
        public static double speedRating()
        {
            double retval = 0;
            double speed = 0;

            if (useTrafficStats && getTxBytes() > 0)
            {
                long bytesUpload = getTxBytes() - baseTxBytes;
                long timeUpload = System.currentTimeMillis() - UploadTask.firstReplyTime;

                if (timeUpload > 0 && bytesUpload > 0)
                    speed = (double) bytesUpload * 8.0d / ((double) timeUpload / 1000.0d) / 1000.0d * speedFactor;
            }
            else
            {
                long bytesUpload = UploadTask.bytesSent;
                long timeUpload = System.currentTimeMillis() - UploadTask.firstReplyTime;

                if (elapsedTime() > 200)
                {
                    if (timeUpload > 0 && bytesUpload > 0)
                        speed = (double) bytesUpload * 8.0d / ((double) timeUpload / 1000.0d) / 1000.0d * speedFactor;
                }
            }

            // Band edges; each band between neighbours spans 30 rating points.
            double[] values = new double[]{0.0D, 2000.0D, 4000.0D, 8000.0D, 16000.0D, 24000.0D, 32000.0D, 48000.0D, 64000.0D};
            int i = 0;

            // i counts how many edges the speed exceeds, from 0 to 9.
            for (int j = 0; j < values.length; ++j)
            {
                if (speed > values[j])
                    ++i;
            }

            if (i == 0)
            {
                retval = 0.0D;
            }
            else if (i == 9)
            {
                retval = 238.0D;
            }
            else
            {
                // Linear within the band: 3000 gives i = 2 and (3000 − 2000) / 2000 + 1 = 1.5,
                // times 30 = 45; 50000 gives i = 8 and 7.125 × 30 = 213.75.
                retval = (speed - values[i - 1]) / (values[i] - values[i - 1]) + (double) (i - 1);
                retval *= 30.0D;
            }

            if (retval < 0.0D)
                retval = 0.0D;

            // Exactly 64000 gives i = 8 and 8 × 30 = 240, which this brings down to 238.
            if (retval > 238.0D)
                retval = 238.0D;

            Random random = new Random();
            double min = -4;
            double max = 4;
            // Uniform jitter in [-4, 4) is added after clamping, only to ratings above 2, so the
            // result can lie up to 4 outside 0 to 238.
            double randomDouble = min + (max - min) * random.nextDouble();

            if (retval > 2.0D)
                retval += randomDouble;

            return retval;
        }

        /**
         * Milliseconds since startTime minus the average setup time per instance, never below 1.
         * Example: 5000 ms since start and 600 ms summed setup over 3 instances give 5000 − 200 =
         * 4800. While startTime is 0 the result is 1.
         */
        public static long elapsedTime()
        {
            long retval = 1;

            // Falls back to 1 when no instance is counted, so the division never uses 0.
            int count = instanceCount;

            if(count == 0)
                count = 1;

            if (UploadTask.startTime > 0)
                retval = System.currentTimeMillis() - UploadTask.startTime - UploadTask.setupTime / count;

            if (retval <= 0)
                retval = 1;

            return retval;
        }
    }
}
