/*
 * Measures download speed using Runnable tasks. Each task opens a plain socket to the server and
 * reads until it is stopped, the time limit passes, or the byte cap is reached. All tasks add to
 * static counters shared by every instance, so the threads of one test pool their bytes into a
 * single total. SpeedMeter turns these counters, or the platform's received-traffic counters, into
 * kilobits per second and a dial angle. Mode 1 sends a one-line command and counts the reply. Mode
 * 0 sends an HTTP GET on port 80, skips the headers, and reconnects when a body is nearly read.
 */
package app.speedtest.hecarim;

import android.content.Context;
import android.net.TrafficStats;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Locale;
import java.util.Random;

public class DownloadTask implements Runnable {
	
	ServerInfo2 server;
	int threadId;
	Context context;
	boolean running;
	/**
	 * Static, so the type passed to the most recently built task decides the mode for every task's
	 * download().
	 */
	static int mode;
	/**
	 * Reset by each SpeedMeter constructor; getElapsedTime, and through it shouldContinue and
	 * adjustLimits, measure from here.
	 */
	static long startTime;
	/**
	 * Set under the class lock by whichever task records the first chunk while bytesRead is 0, so
	 * speeds leave out connect and request time.
	 */
	static long firstByteTime;
	/**
	 * Traffic counter snapshot taken when a SpeedMeter is built; the total-traffic speed is
	 * measured as the rise above it.
	 */
	static long baseBytes;
	/**
	 * Volatile so other threads see fresh values; increments happen only inside
	 * synchronized(DownloadTask.class), because += is not atomic.
	 */
	static volatile long bytesRead;
	static volatile boolean stopped;
	static double currentSpeed;
	static int networkType;
	
	/**
	 * When true and getTrafficBytes reads above 0, speed comes from the platform counters, so any
	 * other traffic on that interface counts too.
	 */
	static boolean useTotalTraffic;
	private static double bitsFactor = 1.0;
	
	public static int threadCount = 5;
	public static int timeLimit = 9000; // 9 seconds
	public static int limitFactor = 9;
	public static long maxBytes = 120 * 1048576; // 125829120;
	/**
	 * Raised by each constructor and lowered in finalize; reaching 0 resets the shared counters.
	 */
	static int instanceCount = 0;
	
	/**
	 * Has no fields of its own; every method reads and writes the outer class's static counters.
	 */
	public static class SpeedMeter {
		
		/**
		 * Each download() builds one, so every task that starts moves startTime and baseBytes for
		 * all tasks.
		 */
		public SpeedMeter() {
			startTime = System.currentTimeMillis();
			baseBytes = getTrafficBytes();
			currentSpeed = 0.0;
		}
		
		public static double getSpeed() {
			return currentSpeed;
		}
		
		public static void setStopped(boolean isStopped) {
			stopped = isStopped;
		}
		
		/**
		 * Example for the bytesRead branch: 2,500,000 bytes over 2,000 ms gives 2,500,000 × 8 / 2
		 * / 1000 = 10,000 kbit/s. That branch returns 0 for the first 200 ms, while the traffic
		 * branch accepts any positive interval. The result is also kept in currentSpeed for
		 * getSpeed.
		 */
		public static double computeSpeed() {
			
			if (!stopped) {
				
				if (useTotalTraffic && getTrafficBytes() > 0) {

					final long bytes = getTrafficBytes() - baseBytes;
					final long elapsedTime = System.currentTimeMillis() - firstByteTime;

					if (elapsedTime > 0 && bytes > 0) {
						currentSpeed  = ((double)bytes * 8 / ((double)elapsedTime / 1000) / 1000) * bitsFactor;
					} else {
						currentSpeed = 0.0;
					}
				} else {
					
					final long elapsedTime = System.currentTimeMillis() - firstByteTime;
					if (elapsedTime > 200 && bytesRead > 0) {
						currentSpeed = (((double)bytesRead * 8) * bitsFactor / ((double)elapsedTime / 1000) / 1000);
					} else {
						currentSpeed = 0.0;
					}
				}
			} else {
				currentSpeed = 0.0;
			}
			
			return currentSpeed;
		}
		
		/**
		 * Recomputes the speed as computeSpeed does, but ignores stopped and does not store the
		 * result. It then maps the speed onto a dial where each span between consecutive
		 * speedPoints covers 30 degrees.
		 */
		public static double getGaugeAngle() {
			double speed;
			final double[] speedPoints = new double[] {0.0, 2000.0, 4000.0, 8000.0, 16000.0, 24000.0, 32000.0, 48000.0, 64000.0};
			double gaugeAngle;
			double gaugeSpeed;
			
			if (useTotalTraffic && getTrafficBytes() > 0) {

				final long bytes = getTrafficBytes() - baseBytes;
				final long elapsedTime = System.currentTimeMillis() - firstByteTime;

				if (elapsedTime > 0 && bytes > 0) {
					gaugeSpeed  = ((double)bytes * 8 / ((double)elapsedTime / 1000) / 1000) * bitsFactor;
				} else {
					gaugeSpeed = 0.0;
				}
			} else {
				
				final long elapsedTime = System.currentTimeMillis() - firstByteTime;
				if (elapsedTime > 200 && bytesRead > 0) {
					gaugeSpeed = (((double)bytesRead * 8) * bitsFactor / ((double)elapsedTime / 1000) / 1000);
				} else {
					gaugeSpeed = 0.0;
				}
			}
			
			speed = gaugeSpeed;
			int gaugeCell = 0;
			// Because the points ascend, gaugeCell ends as the index of the first point the speed
			// does not exceed, or 9 if it exceeds them all.
			for (int point = 0; point < speedPoints.length; point++) {
				if (speed > speedPoints[point]) { 
					gaugeCell++; 
				}
			}
			
			if (gaugeCell == 0) {
				gaugeAngle = 0.0;
			} else if (gaugeCell == 9) {
				gaugeAngle = 238.0;
			} else {
				// For 6,000 kbit/s, gaugeCell is 3, so the angle is (2 + (6000 − 4000) / (8000 −
				// 4000)) × 30 = 75 degrees.
				gaugeAngle = (gaugeCell - 1) + ((speed - speedPoints[gaugeCell - 1]) / (speedPoints[gaugeCell] - speedPoints[gaugeCell - 1]));
				gaugeAngle *= 30;
			}
			
			if (gaugeAngle < 0.0) {
				gaugeAngle = 0.0;
			}
			
			// Exactly 64,000 kbit/s gives gaugeCell 8 and 8 × 30 = 240, which this cap brings back
			// to 238, the same as any faster speed.
			if (gaugeAngle > 238.0) {
				gaugeAngle = 238.0;
			}
			
			// random jitter in the range [-4, 4)
			double randomNumber = (4.0 - -4.0) * new Random().nextDouble() + -4.0;
			
			// Jitter is added only above 2 degrees, so a needle at rest stays still; after it, the
			// angle can stray past 0 or 238 by up to 4 degrees.
			if (gaugeAngle > 2) {
				gaugeAngle += randomNumber;
			}
			
			return gaugeAngle;
		}
		
		/**
		 * Also returns 1 while startTime is 0, that is, before any SpeedMeter exists or after the
		 * counters were reset.
		 */
		public static long getElapsedTime() {
			
			final long e = System.currentTimeMillis() - startTime;
			// prevent "divide by zero" error possibility
			if ((e > 0) && (startTime > 0)) {
				return e;
			} else {
				return 1;
			}
		}
	}
	
	/**
	 * The byte cap applies only when Main.optimizeData is set; otherwise only the time since
	 * startTime limits reading.
	 */
	public static boolean shouldContinue() {
		return (SpeedMeter.getElapsedTime() < timeLimit) && (!Main.optimizeData || bytesRead <= maxBytes);
	}
	
	/**
	 * If more than half of maxBytes (60 MiB) arrives within the first third of timeLimit (3,000 ms
	 * at the default), the test is cut to 5,000 ms. Later calls then compare against 5000 / 3 =
	 * 1,666 ms.
	 */
	public static void adjustLimits() {
		if ((SpeedMeter.getElapsedTime() < (timeLimit / 3)) && (bytesRead > (maxBytes / 2))) {
			timeLimit = 5000;
			limitFactor = 5;
		}
	}

	public static long getBytesRead() {
		return bytesRead;
	}
	
	/**
	 * Network types 2 and 3 use the mobile receive counter; all others use total minus mobile. A
	 * value of 0 or below becomes 0. When both counters are UNSUPPORTED the result is 0, which
	 * sends SpeedMeter back to bytesRead.
	 */
	public static long getTrafficBytes() {
		long result = 0;
		final long mobileBytes = TrafficStats.getMobileRxBytes();
		final long totalBytes = TrafficStats.getTotalRxBytes();
		
		if ((mobileBytes != TrafficStats.UNSUPPORTED) || (totalBytes != TrafficStats.UNSUPPORTED)) {
			final long wifiBytes = totalBytes - mobileBytes;

			if (networkType == 2 || networkType == 3) {
				if (mobileBytes > 0) { result = mobileBytes; } else { result = 0; }
			} else if (wifiBytes > 0) {
				result = wifiBytes;
			} else {
				result = 0;
			}
		}
		
		return result;
	}
	
	/**
	 * A null host becomes an empty ServerInfo2. Mode, network type and traffic flag are static, so
	 * this call overrides them for tasks already built. Clearing stopped lets a previously stopped
	 * test run again.
	 */
	public DownloadTask(int type, ServerInfo2 host, int id, int networkType, Context ctx, boolean useTotalTraffic) {
		mode = type;
		stopped = false;
		running = true;
		threadId = id;
		if (host != null) {
			server = host;
		} else {
			server = new ServerInfo2();
		}
		DownloadTask.networkType = networkType;
		DownloadTask.useTotalTraffic = useTotalTraffic;
		context = ctx;
		instanceCount++;
	}

	/**
	 * Each mode catches IOException and simply returns, so a failed connect or a read timeout ends
	 * only this thread's share of the count.
	 */
	public void download() {

		float socket_timeout_coeff = PrefsStore.getSocketTimeout(SpeedTestApp.getAppContext());

		switch (mode) {
			case 1: { // socket
				try {

					if(SpeedTestApp.debugLogging)
						Log.e("socket download", "socket download host: " + server);

					// Only the URL's host is used here; the port comes from the server record.
					URL url = new URL(server.getUrl());
					// Built for its side effect of restarting startTime and snapshotting
					// baseBytes.
					SpeedMeter meter = new SpeedMeter();
					Socket download = new Socket();
					BufferedWriter out;
					DataInputStream in;

					if(SpeedTestApp.debugLogging)
						Log.e("socket download", "socket download connecting...");

					// The connect timeout scales with the stored coefficient: 1.5 gives 4,500 ms. Each
					// read waits as long.
					download.connect(new InetSocketAddress(url.getHost(), server.getPort()), (int)(3000 * socket_timeout_coeff));
					download.setSoTimeout((int)(3000 * socket_timeout_coeff));
					if (download.isConnected()) {

						if(SpeedTestApp.debugLogging)
							Log.e("socket download", "socket download connected");

						out = new BufferedWriter (new OutputStreamWriter(download.getOutputStream(), "UTF-8"));
						if(SpeedTestApp.debugLogging)
								Log.e("socket download", "socket download streams created");
						// After this command the task only reads, so every byte the server sends
						// back is counted.
						out.write("MOBILEDOWN" + "\n");
						out.flush();
						if(SpeedTestApp.debugLogging)
							Log.e("socket download", "socket download after first write");
						int temp = 0;
						in = new DataInputStream(download.getInputStream());
						byte[] data = new byte[8192];
						// read runs before the stop checks, so a chunk fetched after a stop is not
						// counted. The first chunk from any task sets firstByteTime. The tasks'
						// threads share the counter, so they add to it one at a time.
						while ((temp = in.read(data)) > 0 && !stopped && shouldContinue()) {
							synchronized (DownloadTask.class) {
								if (bytesRead == 0) {
									firstByteTime = System.currentTimeMillis();
								}
								bytesRead += temp;
							}
						}

						if(SpeedTestApp.debugLogging)
							Log.e("socket download", "socket download finished reading");

						out.close();
						in.close();

						if (download != null && download.isConnected()) {
							download.close();
						}

						if(SpeedTestApp.debugLogging)
							Log.e("socket download", "socket download ended");
					}
				} catch (IOException ioe) {
					if(SpeedTestApp.debugLogging)
						Log.e("download exception", "download exception: " + ioe.getLocalizedMessage());
				}
				break;
			}
			case 0: { // http
				try {
					URL url = new URL(server.getUrl());

					if(SpeedTestApp.debugLogging)
						Log.e("http download", "http download host: " + server);

					String request = "GET " + url.getPath() + " HTTP/1.1" + "\r\n";
					request += "Host: " + url.getHost() + "\r\n";
					request += "User-Agent: Mozilla/5.0 (Windows NT 6.1; WOW64; rv:45.0) Gecko/20100101 Firefox/45.0" + "\r\n";
					request += "Accept: text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8" + "\r\n";
					request += "Accept-Language: en-us,en;q=0.5" + "\r\n";
					request += "Accept-Encoding: gzip,deflate" + "\r\n";
					request += "Accept-Charset: ISO-8859-1,utf-8;q=0.7,*;q=0.7" + "\r\n";
					request += "Keep-Alive: 300" + "\r\n";
					request += "Connection: keep-alive" + "\r\n";
					request += "Pragma: no-cache" + "\r\n";
					request += "Cache-Control: no-cache" + "\r\n";
					request += "\r\n";

					if(SpeedTestApp.debugLogging)
						Log.e("http download", "http download header created");

					// Each pass fetches the same path again. The loop ends on a stop, when
					// shouldContinue fails, or when a pass ends without nearing the end of the
					// body.
					boolean reconnect = true;
					SpeedMeter meter = new SpeedMeter();
					while (reconnect && !stopped && shouldContinue()) {
						reconnect = false;
						Socket download = new Socket();
						BufferedWriter out;
						DataInputStream in;

						if(SpeedTestApp.debugLogging)
							Log.e("http download", "http download connecting...");

						// The port is fixed at 80 here, unlike socket mode.
						download.connect(new InetSocketAddress(url.getHost(), 80), (int)(3000 * socket_timeout_coeff));
						download.setSoTimeout((int)(3000 * socket_timeout_coeff));

						if (download.isConnected()) {

							if(SpeedTestApp.debugLogging)
								Log.e("http download", "http download connected");

							out = new BufferedWriter(new OutputStreamWriter(download.getOutputStream(), "UTF-8"));

							if(SpeedTestApp.debugLogging)
								Log.e("http download", "http download streams created");

							out.write(request);
							out.flush();

							if(SpeedTestApp.debugLogging)
								Log.e("http download", "http download after first write");

							int temp = 0;
							BufferedReader readBuffer = new BufferedReader(new InputStreamReader(download.getInputStream(), "UTF-8"));
							String tempData = "";
							// 100 MiB (104,857,600 bytes) is used when no numeric Content-Length
							// header arrives.
							int contentLength = 100 * 1048576;
							int modContentLength = contentLength;

							// stop at the first Content-Length header in any letter case, keeping the
							// default if it is not numeric; the blank line ending the headers also stops
							while ((tempData = readBuffer.readLine()) != null && tempData.length() > 0) {
								if (!tempData.toLowerCase(Locale.US).startsWith("content-length: ")) {
									continue;
								}

								// The value after the prefix must pass IdChecker.isNumeric before
								// Integer.valueOf parses it.
								final String data = tempData.substring("Content-Length: ".length());
								if (IdChecker.isNumeric(data)) {
									contentLength = Integer.valueOf(data);
									modContentLength = contentLength;
								}
								break;
							}

							if(SpeedTestApp.debugLogging)
								Log.e("http download", "http download contentLength: " + contentLength);

							in = new DataInputStream(download.getInputStream());
							byte[] data = new byte[8192];
							int totalBytesRead = 0;

							if(SpeedTestApp.debugLogging)
								Log.e("http download", "http download downloading...");

							// Reading halts 1,000,000 bytes short of the declared length: for a
							// 10,000,000-byte body it ends once 9,000,000 bytes are counted. A
							// Content-Length of 0 prevents any read.
							while ((temp = in.read(data)) > 0 && !stopped && shouldContinue() && totalBytesRead < modContentLength-1000000 && contentLength > 0) {
								synchronized (DownloadTask.class) {
									if (bytesRead == 0) {
										firstByteTime = System.currentTimeMillis();
									}
									bytesRead += temp;
								}
								totalBytesRead += temp;
							}

							out.close();
							readBuffer.close();
							in.close();

							if (download != null && download.isConnected()) {
								download.close();
							}

							if(SpeedTestApp.debugLogging)
								Log.e("http download", "http download ended");

							// Reaching that mark sets reconnect, so the outer loop opens a fresh
							// connection if stopped and shouldContinue still allow it.
							if(totalBytesRead >= modContentLength-1000000 && contentLength > 0) {
								reconnect = true;
								if(SpeedTestApp.debugLogging)
									Log.e("http download", "http download reconnect");
							}
						}
					}

				} catch (IOException ioe) {
					if(SpeedTestApp.debugLogging)
						Log.e("download exception", "download exception: " + ioe.getLocalizedMessage());
				}
				break;
			}
		}
	}

	/**
	 * Runs only when the garbage collector reclaims a task, so the reset after the last instance
	 * goes happens at no fixed moment; unlike run, it also clears bytesRead and currentSpeed.
	 */
	@Override
	protected void finalize() {
	    instanceCount--;
	    if (instanceCount == 0) {
	    	startTime = 0;
	    	firstByteTime = 0;
	    	baseBytes = 0;
			currentSpeed = 0;
			bytesRead = 0;
	    }
	}

	@Override
	public void run() {

		if(SpeedTestApp.debugLogging)
			Log.e("download", "download start run thread: " + threadId);

		running = true;
		download();
		// Only the timing and baseline fields are cleared here, and only if instanceCount has
		// already dropped to 0.
		if (instanceCount == 0) {
	    	startTime = 0;
	    	firstByteTime = 0;
	    	baseBytes = 0;
	    }
		running = false;

		if(SpeedTestApp.debugLogging)
			Log.e("download", "download end run thread: " + threadId);
	}

}
