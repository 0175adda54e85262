/*
 * Tests the client network code against local stub servers: session parsing and storage, the three
 * login outcomes, latency, download and upload runs in both modes, and that probes and the latency
 * test end when a host refuses or never answers. exchange is the shared path for the measurement
 * tests, and silentServer supplies a listener that never replies. The task classes keep their
 * counters and time limits in static fields shared across tests, so each run resets the counters
 * and restores the limits afterwards.
 */
package app.speedtest.hecarim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;

import stubs.servers.StubServers;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void startServers() throws Exception {
		StubServers.start();
	}

	@Test
	public void sessionAnswerIsParsedAndKept() throws Exception {
		// The raw session answer is also stored as init data, unchanged, which the next line
		// checks.
		String info = SpeedTestApi.initSession(SpeedTestApi.androidApiUrl, "pl", "1");
		assertEquals(info, PrefsStore.getInitData(app));
		assertEquals("127.0.0.1", SpeedTestApi.parseIp(info));
		assertEquals("Loopback Networks", SpeedTestApi.parseIsp(info));
		assertEquals("Stub Organisation", SpeedTestApi.parseOrg(info));
		ArrayList<ServerLatency> servers = new ArrayList<ServerLatency>();
		SpeedTestApi.parseUserServers(app, info, servers);
		assertEquals(2, servers.size());
		assertEquals("Local test server", servers.get(0).getName());
		assertEquals(1, SpeedTestApi.countDownloadServers(info));
		assertEquals(3, SpeedTestApi.countServerTypes(info, SpeedTestApi.parseServerId("-1")));
		assertEquals(3, SpeedTestApi.countServerTypes(info, SpeedTestApi.parseServerId("1")));
		assertEquals("http://127.0.0.1/simple.download.test", SpeedTestApi.parseDownloadServer(info, 0, 1).getHost());
		assertEquals(18081, SpeedTestApi.parseUploadServer(info, 0, 1).getPort());
		// An index with no matching latency server yields a host of "error" instead of throwing.
		assertEquals("error", SpeedTestApi.parseLatencyServer(info, 99).getHost());

		// A copy of the answer with the first server's upload entry removed, to check how the
		// count and the upload parser treat a missing role.
		JSONObject partial = new JSONObject(info);
		partial.getJSONArray("servers").getJSONObject(0).remove("upload");
		assertEquals(2, SpeedTestApi.countServerTypes(partial.toString(), 1));
		assertEquals("-", SpeedTestApi.parseUploadServer(partial.toString(), 0, 1).getHost());
		// No stub listens on port 1, so the session call fails and returns the string "error".
		assertEquals("error", SpeedTestApi.initSession("http://127.0.0.1:1", "pl", "1"));
	}

	@Test
	public void loginHasThreeOutcomes() {
		// Three results: an id string for good credentials, "-1" for a wrong password, and "error"
		// when the API can't be reached.
		assertEquals("4711", SpeedTestApi.loginMobile("tester@example.com", "secret"));
		assertEquals("-1", SpeedTestApi.loginMobile("tester@example.com", "wrong"));
		String api = SpeedTestApi.androidApiUrl;
		// androidApiUrl is a shared static, so it is put back in finally for the tests that
		// follow.
		SpeedTestApi.androidApiUrl = "http://127.0.0.1:1";
		try {
			assertEquals("error", SpeedTestApi.loginMobile("tester@example.com", "secret"));
		} finally {
			SpeedTestApi.androidApiUrl = api;
		}
	}

	@Test
	public void socketModeMeasuresAndCountsWhatItSends() throws Exception {
		long uploaded = exchange(1);
		// Gives the stub time to count packets that were still arriving when the task returned.
		Thread.sleep(500);
		// Packets still in flight when the task closes its socket are lost, but every packet the
		// server got is as long as the size the task counted for it: all sizes are whole KiB.
		long lost = UploadTask.getBytesSent() - (StubServers.speedTest.uploadedBytes.get() - uploaded);
		// 8 * 1048576 is 8 MiB, room for four of the largest 2 MiB packets lost in flight.
		assertTrue(lost >= 0 && lost < 8 * 1048576);
		assertEquals(0, lost % 1024);
	}

	@Test
	public void httpModeMeasures() throws Exception {
		long uploaded = exchange(0);
		// HTTP mode checks only that the server got more bytes during the upload; nothing is
		// compared with the task's own count.
		assertTrue(StubServers.speedTest.uploadedBytes.get() > uploaded);
	}

	/**
	 * One latency, download and upload run in the mode against the stub server; returns the bytes
	 * the server had received before the upload.
	 */
	private long exchange(int mode) {
		String info = SpeedTestApi.initSession(SpeedTestApi.androidApiUrl, "pl", "1");
		ArrayList<ServerInfo2> latencyServers = new ArrayList<ServerInfo2>();
		latencyServers.add(new ServerInfo2(SpeedTestApi.parseLatencyServer(info, 1), ServerInfo2.ROLE_LATENCY, false));
		// run() is called on this thread, so the whole latency run finishes before the checks.
		new LatencyTester(mode, latencyServers, 1, app).run();
		assertEquals(1, LatencyTester.latencies.size());
		// Anything from 3001 ms up is not accepted as a measured latency here.
		assertTrue(LatencyTester.latencies.get(0) < 3001);

		// Limits cut to 1.5 s to keep the runs short; finally sets both back to 9000.
		DownloadTask.timeLimit = 1500;
		UploadTask.timeLimit = 1500;
		try {
			// The counters are static and add up across runs, so they are zeroed before each task.
			DownloadTask.bytesRead = 0;
			DownloadTask.firstByteTime = 0;
			new DownloadTask(mode, new ServerInfo2(SpeedTestApi.parseDownloadServer(info, 0, 1), ServerInfo2.ROLE_DOWNLOAD, false), 1, 1, app, false).run();
			// More than 1,000,000 bytes must arrive within the 1.5 s limit.
			assertTrue(DownloadTask.getBytesRead() > 1000000);
			assertTrue(DownloadTask.SpeedMeter.computeSpeed() > 0);

			// Packets are empty strings until built, so they are built before UploadTask runs.
			SpeedTestApp.buildPackets();
			UploadTask.bytesSent = 0;
			UploadTask.firstReplyTime = 0;
			// The server's byte count before the upload, returned so callers can compare it with
			// what arrived afterwards.
			long uploaded = StubServers.speedTest.uploadedBytes.get();
			new UploadTask(mode, new ServerInfo2(SpeedTestApi.parseUploadServer(info, 0, 1), ServerInfo2.ROLE_UPLOAD, false), 0, 1, app, 0, false).run();
			assertTrue(UploadTask.getBytesSent() > 0);
			assertTrue(UploadTask.UploadMeter.currentSpeed() > 0);
			return uploaded;
		} finally {
			DownloadTask.timeLimit = 9000;
			UploadTask.timeLimit = 9000;
		}
	}

	/**
	 * Port 80 on 127.0.0.2, which takes connections and never answers; nothing listens on
	 * 127.0.0.3. The stored socket timeout drops to 0.5, so connects and replies wait 1,500 ms.
	 */
	private ServerSocket silentServer() throws Exception {
		PrefsStore.setSocketTimeout(app, 0.5f);
		// Backlog of 50; the operating system completes incoming connections into the backlog even
		// though nothing ever calls accept or reads.
		return new ServerSocket(80, 50, InetAddress.getByName("127.0.0.2"));
	}

	private static void assertEnds(Thread... threads) throws Exception {
		for (Thread thread : threads)
			thread.start();
		for (Thread thread : threads) {
			// Waits up to 10 s for each thread; a thread still alive fails the test, so a hang
			// shows as a failure instead of a stuck run.
			thread.join(10000);
			assertFalse(thread.isAlive());
		}
	}

	@Test
	public void serverProbesEndWhenTheServerNeverAnswers() throws Exception {
		try (ServerSocket silent = silentServer()) {
			ServerLatency[] pinged = new ServerLatency[2];
			ServerTestTask[] probes = new ServerTestTask[2];
			for (int mode = 0; mode < 2; mode++) {
				pinged[mode] = new ServerLatency(1, "Silent", new ServerAddress("http://127.0.0.2/", 80), true);
				probes[mode] = new ServerTestTask(mode == 1, new ServerInfo2("http://127.0.0.2/", 80, ServerInfo2.ROLE_LATENCY), app);
			}
			// All four run at once on their own threads, so the wait is bounded by the joins in
			// assertEnds.
			assertEnds(new Thread(new ServerPinger(false, pinged[0], app)), new Thread(new ServerPinger(true, pinged[1], app)),
					new Thread(probes[0]), new Thread(probes[1]));
			for (int mode = 0; mode < 2; mode++) {
				assertEquals(-2, pinged[mode].getLatency());
				assertFalse(probes[mode].running);
			}
		}
	}

	@Test
	public void theLatencyTestMeasuresTheHostsAfterOneThatRefusesOrNeverAnswers() throws Exception {
		String info = SpeedTestApi.initSession(SpeedTestApi.androidApiUrl, "pl", "1");
		try (ServerSocket silent = silentServer()) {
			for (int mode = 0; mode < 2; mode++) {
				ArrayList<ServerInfo2> hosts = new ArrayList<ServerInfo2>();
				// The refusing host, then the silent one, then the stub's real latency server;
				// only the last gives a measurement, so latencies ends with one entry.
				hosts.add(new ServerInfo2("http://127.0.0.3/", 80, ServerInfo2.ROLE_LATENCY));
				hosts.add(new ServerInfo2("http://127.0.0.2/", 80, ServerInfo2.ROLE_LATENCY));
				hosts.add(new ServerInfo2(SpeedTestApi.parseLatencyServer(info, 1), ServerInfo2.ROLE_LATENCY, false));
				assertEnds(new Thread(new LatencyTester(mode, hosts, 1, app)));
				assertEquals(1, LatencyTester.latencies.size());
				long latency = LatencyTester.LatencyStats.getReportedLatency();
				assertTrue(latency >= 20 && latency < 3001);
				assertEquals(100.0, LatencyTester.LatencyStats.getAverage(), 0.0);
			}
		}
		// polling while a test runs leaves each host's median in its slot
		LatencyTester.latencies = new ArrayList<Integer>(Arrays.asList(50, 20));
		// With medians 50 and 20 the reported latency is the smaller one, 20, and the list keeps
		// its order, so reporting doesn't sort it in place.
		assertEquals(20, LatencyTester.LatencyStats.getReportedLatency());
		assertEquals(Arrays.asList(50, 20), LatencyTester.latencies);
	}
}
