/*
 * Robolectric tests of the background crowd test. Launching Main with the crowd_testing flag and a
 * stored last-run time decides whether BackgroundTestService starts. One started run is then
 * driven by hand against local stub servers, and the reports those servers received are checked. A
 * third test checks that DeviceInfo.getCpuUsage reports high usage while every core spins.
 */
package app.speedtest.hecarim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.servers.StubServers;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTestTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// The stub API and speed servers must be up before any test here reaches the network.
		StubServers.start();
		MainTabsTest.network(ConnectivityManager.TYPE_WIFI);
	}

	/**
	 * Stores the last-run time and the crowd switch, launches Main from the package's launcher
	 * intent, and returns the first service that Main started, or null when it started none.
	 */
	private Intent launchWith(boolean crowdTesting, long lastRun) {
		PrefsStore.setTesterServiceLastRun(app, lastRun);
		app.getSharedPreferences("myPrefs", 0).edit().putBoolean("crowd_testing", crowdTesting).commit();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Robolectric.buildActivity(Main.class, launcher).create();
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void aDueCrowdTestRunsOnceAndReportsItsMeasuredValues() {
		long before = System.currentTimeMillis();
		// 1441 minutes ago is one minute past a full day, which the test treats as due.
		Intent service = launchWith(true, before - 1441 * 60000L);
		assertEquals(BackgroundTestService.class.getName(), service.getComponent().getClassName());
		// Exactly one service start is expected; a second one would be a duplicate run.
		assertNull(shadowOf(app).getNextStartedService());
		// The launch itself must record the new run time, not only start the service.
		assertTrue(PrefsStore.getTesterServiceLastRun(app) >= before);

		int reports = StubServers.api.received("/report").size();
		int results = StubServers.api.received("/results").size();
		// counters left by an earlier test in this process
		long earlier = 1L << 40;
		DownloadTask.bytesRead = earlier;
		DownloadTask.firstByteTime = 1;
		UploadTask.bytesSent = earlier;
		UploadTask.firstReplyTime = 1;
		// The bytes < earlier checks below prove that the service resets these static counters
		// itself rather than adding to what a previous run left.
		BackgroundTestService test = Robolectric.buildIntentService(BackgroundTestService.class, service).create().get();
		test.onHandleIntent(service);
		// Lets the work the run posted to the main looper go on for up to 16 seconds of looper
		// time, so all phases can report.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));

		// Only reports added by this run count: the three after the count taken before it, in
		// latency, download, upload order.
		List<Map<String, String>> phases = StubServers.api.received("/report").subList(reports, reports + 3);
		assertEquals("latency", phases.get(0).get("method"));
		assertTrue(Integer.parseInt(phases.get(0).get("value")) > 0);
		assertEquals("download", phases.get(1).get("method"));
		assertTrue(Integer.parseInt(phases.get(1).get("value")) > 0);
		long downloaded = Long.parseLong(phases.get(1).get("bytes"));
		assertTrue(downloaded > 0 && downloaded < earlier);
		assertEquals("upload", phases.get(2).get("method"));
		assertTrue(Integer.parseInt(phases.get(2).get("value")) > 0);
		assertTrue(Long.parseLong(phases.get(2).get("bytes")) < earlier);
		Map<String, String> result = StubServers.api.received("/results").get(results);
		// The download value sent to /results must equal the value in the download phase report.
		assertEquals(phases.get(1).get("value"), result.get("download"));
		assertEquals("true", result.get("success"));
	}

	@Test
	public void noCrowdTestWhenSwitchedOffOrRecent() {
		// With the switch off there is no service even when the last run was at 0; with it on but
		// run a minute ago there is none either.
		assertNull(launchWith(false, 0));
		assertNull(launchWith(true, System.currentTimeMillis() - 60000L));
	}

	@Test
	public void cpuUsageCountsBusyUserTime() throws Exception {
		final AtomicBoolean stop = new AtomicBoolean();
		// One spinning thread per available core, so the process keeps all of them busy.
		Thread[] busy = new Thread[Runtime.getRuntime().availableProcessors()];
		for (int i = 0; i < busy.length; i++) {
			busy[i] = new Thread(new Runnable() {
				@Override
				public void run() {
					long spin = 0;
					while (!stop.get())
						spin++;
				}
			});
			busy[i].start();
		}
		try {
			// Gives the threads 200 ms to load the CPU before the sample is taken.
			Thread.sleep(200);
			assertTrue(DeviceInfo.getCpuUsage() > 0.5f);
		} finally {
			// In finally so the threads stop even when the assertion fails; they are not joined.
			stop.set(true);
		}
	}
}
