// Stand-in for the vendor's speed-test servers, which can't be had here. It speaks the protocol of
// ServerTestTask, ServerPinger, LatencyTester, DownloadTask and UploadTask. On its socket port: a
// line with "A" for each line with "Z", a byte stream after "MOBILEDOWN" until the client closes,
// and one reply line for each other line (an upload packet). On its HTTP port (80, which the
// HTTP modes always dial): a GET of a path with "simple.download.test" answers with a large
// Content-Length body, any other GET with a short one, and a POST reads its body and answers.
// Each connection goes at the speed of a 100 Mbit/s link both ways (the setting stub.rate.mbit),
// and each latency answer, an "A" line or the short HTTP reply, comes after a link's delay of
// 20 ms (the setting stub.latency.ms), as does the answer to a POST.
package stubs.servers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;

public class SpeedTestServer {
    /** The size of the HTTP download file. */
    static final int DOWNLOAD_SIZE = 25000000;
    /** The answer to a POST and to a GET of anything but the download file. */
    private static final String SHORT_REPLY = "HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nOK";

    /** Upload bytes received: packet lines on the socket port, POST bodies on the HTTP port. */
    public final AtomicLong uploadedBytes = new AtomicLong();
    private final ServerSocket socketPort;
    private final ServerSocket httpPort;

    public SpeedTestServer(int socketPortNumber, int httpPortNumber) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        socketPort = new ServerSocket(socketPortNumber, 50, loopback);
        httpPort = new ServerSocket();
        httpPort.setReuseAddress(true);
        httpPort.bind(new InetSocketAddress(loopback, httpPortNumber), 50);
        accept(socketPort, false);
        accept(httpPort, true);
    }

    public void close() throws IOException {
        socketPort.close();
        httpPort.close();
    }

    private void accept(final ServerSocket server, final boolean http) {
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket client = server.accept();
                        Thread handler = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (http)
                                        serveHttp(client);
                                    else
                                        serveSocket(client);
                                } catch (IOException e) {
                                    // the client went away
                                } finally {
                                    try {
                                        client.close();
                                    } catch (IOException e) {
                                    }
                                }
                            }
                        });
                        handler.setDaemon(true);
                        handler.start();
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void serveSocket(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
        OutputStream out = client.getOutputStream();
        String line;
        long start = System.currentTimeMillis();
        long received = 0;
        while ((line = in.readLine()) != null && pace(start, received += line.length() + 1)) {
            if (line.contains("Z")) {
                delay();
                out.write("A\n".getBytes("UTF-8"));
            } else if (line.equals("MOBILEDOWN")) {
                stream(out, Long.MAX_VALUE);
                return;
            } else {
                uploadedBytes.addAndGet(line.getBytes("UTF-8").length + 1);
                out.write("OK\n".getBytes("UTF-8"));
            }
            out.flush();
        }
    }

    private void serveHttp(Socket client) throws IOException {
        InputStream in = client.getInputStream();
        OutputStream out = client.getOutputStream();
        String requestLine = readLine(in);
        if (requestLine == null)
            return;
        long contentLength = 0;
        String header;
        while ((header = readLine(in)) != null && header.length() > 0) {
            if (header.toLowerCase().startsWith("content-length:"))
                contentLength = Long.parseLong(header.substring(15).trim());
        }
        if (requestLine.startsWith("POST")) {
            long read = 0;
            byte[] buffer = new byte[65536];
            int count;
            long start = System.currentTimeMillis();
            while (read < contentLength && (count = in.read(buffer, 0, (int) Math.min(buffer.length, contentLength - read))) > 0 && pace(start, read += count))
                ;
            uploadedBytes.addAndGet(read);
            delay();
            out.write(SHORT_REPLY.getBytes("UTF-8"));
        } else if (requestLine.contains("simple.download.test")) {
            out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + DOWNLOAD_SIZE + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
            stream(out, DOWNLOAD_SIZE);
        } else {
            delay();
            out.write(SHORT_REPLY.getBytes("UTF-8"));
        }
        out.flush();
    }

    private static void stream(OutputStream out, long size) throws IOException {
        long start = System.currentTimeMillis();
        byte[] block = new byte[65536];
        for (long sent = 0; sent < size; sent += block.length) {
            out.write(block, 0, (int) Math.min(block.length, size - sent));
            if (!pace(start, sent))
                return;
        }
    }

    /**
     * Holds each connection to stub.rate.mbit megabits a second (100) both ways, as a real link
     * would: loopback is so fast that a test would end before its speed could be read. False when
     * interrupted.
     */
    private static boolean pace(long start, long bytes) {
        double bytesPerMilli = Integer.getInteger("stub.rate.mbit", 100) * 125.0;
        long ahead = (long) (bytes / bytesPerMilli) - (System.currentTimeMillis() - start);
        if (ahead > 0) {
            try {
                Thread.sleep(ahead);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /** Waits stub.latency.ms milliseconds (20), a link's delay, before a latency or POST answer. */
    private static void delay() {
        try {
            Thread.sleep(Integer.getInteger("stub.latency.ms", 20));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n')
            if (c != '\r')
                line.append((char) c);
        return c == -1 && line.length() == 0 ? null : line.toString();
    }
}
