/*
 * Runs the interactive speed test of the start tab. onCreate fetches the session on a background
 * thread and wires the start button, the shake sensor and the info buttons. askAndStartTest and
 * startTest hand off to runTest on a worker thread, which measures ping, then download, then
 * upload, polling every 100 ms and updating the dial through runOnUiThread. finishTest may report
 * the result, then saves it in ResultStore and opens AfterTestActivity. The static active flag
 * blocks a second test until that screen opens, and the button stays disabled until it returns
 * RESULT_OK.
 */
package app.speedtest.hecarim;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pt.speedtest.ezreals.R;

/**
 * The start tab. It fetches the session, runs a speed test (ping, download, upload) with the same
 * classes and rules as BackgroundTestService, stores the result and opens AfterTestActivity.
 */
public class MainActivity extends Activity implements SensorEventListener {
	/**
	 * True while a test runs.
	 */
	public static volatile boolean active = false;

	/**
	 * Null until loadSession sets it once, then reused by every later test.
	 */
	private volatile String sessionInfo;
	private TextView phaseTxt;
	private TextView valueTxt;
	private ImageView needleImg;
	private SensorManager sensorManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout and the dial and needle images below all follow the same Main.modernSkin
		// flag.
		setContentView(Main.modernSkin ? R.layout.start_tab : R.layout.start_tab_classic);
		phaseTxt = (TextView) findViewById(R.id.test_phase_txt);
		valueTxt = (TextView) findViewById(R.id.test_value_txt);
		needleImg = (ImageView) findViewById(R.id.test_needle_img);
		try {
			ImageLoader.loadImageInto(this, Main.modernSkin ? "system_info_tarcza_system.png" : "system_info_tarcza_system_classic.png", false, (ImageView) findViewById(R.id.test_dial_img));
			ImageLoader.loadImageInto(this, Main.modernSkin ? "system_info_wskazowka.png" : "system_info_wskazowka_classic.png", false, needleImg);
		} catch (IOException e) {
			e.printStackTrace();
		}
		findViewById(R.id.start_test_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				askAndStartTest();
			}
		});
		int[] systemInfoButtons = {R.id.mobile_info_btn, R.id.wlan_info_btn, R.id.system_info_btn};
		for (int i = 0; i < systemInfoButtons.length; i++) {
			final int tab = i;
			findViewById(systemInfoButtons[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(MainActivity.this, SystemInfoActivity.class).putExtra("actTab", tab));
				}
			});
		}
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Fetching at start lets a test find the session ready; loadSession is synchronized, so a
		// test started earlier waits for this same single fetch or does it itself.
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadSession();
			}
		}).start();
		// A test started through the begin_test extra skips the mobile data warning of
		// askAndStartTest.
		if (getIntent().getBooleanExtra("begin_test", false))
			startTest();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Main.markTab(this, 0);
		// Shake detection is registered only when enabled and an accelerometer exists; onPause
		// unregisters it, so no events arrive while the tab is hidden.
		if (Main.shakeEnabled && sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null)
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onPause() {
		if (sensorManager != null)
			sensorManager.unregisterListener(this);
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		Main.backTab(this);
	}

	/**
	 * A shake of more than two and a half times gravity starts a test.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		// This is the length of the acceleration vector including gravity. At rest it is about
		// 9.81 m/s², and the threshold is about 24.5 m/s².
		double force = Math.sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1] + event.values[2] * event.values[2]);
		if (Main.shakeEnabled && !active && force > 2.5 * SensorManager.GRAVITY_EARTH)
			askAndStartTest();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * On mobile data, with the warning setting on, the user confirms first.
	 */
	private void askAndStartTest() {
		int networkType = ConnectivityChecker.getNetworkType(this);
		// Codes 2 and 3 are mobile networks; WLAN (1) and no network (0) start the test without
		// asking.
		if (Main.showWifiWarning && (networkType == 2 || networkType == 3)) {
			new AlertDialog.Builder(this).setMessage(R.string.mobile_warning_txt)
					.setPositiveButton(R.string.takTxt, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startTest();
						}
					})
					.setNegativeButton(R.string.nieTxt, null).show();
		} else {
			startTest();
		}
	}

	private void startTest() {
		// Guards against a second start, for example a shake together with a tap. The flag is set
		// on the UI thread before the worker starts.
		if (active)
			return;
		active = true;
		findViewById(R.id.start_test_btn).setEnabled(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				runTest();
			}
		}).start();
	}

	/**
	 * Fetches the session, or falls back to the last one kept, and fills Main.history from it.
	 */
	private synchronized String loadSession() {
		// Only the first call fetches. When offline or on "error", the answer last kept by
		// PrefsStore is used instead, and Main.history is filled from whichever answer was chosen.
		if (sessionInfo == null) {
			String answer = "error";
			if (ConnectivityChecker.isOnline(this))
				answer = SpeedTestApi.initSession(SpeedTestApi.androidApiUrl, DeviceInfo.getCountryCode(this), DeviceInfo.getVersionCodeString(this));
			sessionInfo = answer.equals("error") ? PrefsStore.getInitData(this) : answer;
			SpeedTestApi.parseUserServers(this, sessionInfo, Main.history);
		}
		return sessionInfo;
	}

	private void runTest() {
		// Blocks until the fetch started in onCreate has finished, if it is still running.
		String info = loadSession();
		int serverId = SpeedTestApi.parseServerId(Main.testsServer);
		// Test method "0" selects mode 1; any other value selects mode 0, and the result is stored
		// later as mode == 1.
		int mode = Main.testMethod.equals("0") ? 1 : 0;
		boolean useTotalTraffic = Main.measurementMethod.equals("1");
		int networkType = ConnectivityChecker.getNetworkType(this);
		// With Auto (-1), every address the session lists is a candidate; with a chosen server,
		// only index 0 of its list is. For example, three download addresses under Auto give three
		// candidates.
		int downloadCount = serverId == -1 ? SpeedTestApi.countDownloadServers(info) : 1;
		int uploadCount = serverId == -1 ? SpeedTestApi.countUploadServers(info) : 1;
		ArrayList<ServerInfo2> latencyServers = new ArrayList<ServerInfo2>();
		ArrayList<ServerAddress> downloadServers = new ArrayList<ServerAddress>();
		ArrayList<ServerAddress> uploadServers = new ArrayList<ServerAddress>();
		// Invalid addresses are dropped, so a list may end up empty; in that case no thread is
		// started for that phase and its result becomes -1.
		if (isValid(SpeedTestApi.parseLatencyServer(info, serverId)))
			latencyServers.add(new ServerInfo2(SpeedTestApi.parseLatencyServer(info, serverId), ServerInfo2.ROLE_LATENCY, false));
		for (int i = 0; i < downloadCount; i++)
			if (isValid(SpeedTestApi.parseDownloadServer(info, i, serverId)))
				downloadServers.add(SpeedTestApi.parseDownloadServer(info, i, serverId));
		for (int i = 0; i < uploadCount; i++)
			if (isValid(SpeedTestApi.parseUploadServer(info, i, serverId)))
				uploadServers.add(SpeedTestApi.parseUploadServer(info, i, serverId));
		// These static limits are set before each test; limitFactor and sampleCount are read again
		// in finishTest, where they are reported and stored with the result.
		DownloadTask.timeLimit = 9000;
		DownloadTask.limitFactor = 9;
		UploadTask.timeLimit = 9000;
		UploadTask.sampleCount = 9;
		long startMillis = System.currentTimeMillis();

		// ping
		showPhase(R.string.pingTxt);
		LatencyTester latencyTester = new LatencyTester(mode, latencyServers, networkType, this);
		Thread latencyThread = new Thread(latencyTester);
		latencyThread.start();
		// Polls every 100 ms while the latency thread runs; the angle stays 0, so the needle rests
		// during ping.
		while (latencyThread.isAlive()) {
			showValue(LatencyTester.LatencyStats.getJitteredLatency() + " " + getString(R.string.msTxt), 0);
			pause();
		}
		// As in BackgroundTestService: 0 when the server answered too fast to time, -1 when none did.
		int latencyResult = LatencyTester.LatencyStats.getReportedLatency() > 0 ? (int) LatencyTester.LatencyStats.getReportedLatency() : (LatencyTester.latencies.isEmpty() ? -1 : 0);
		// Stopped only after the reported latency has been read.
		LatencyTester.LatencyStats.setStopped(true);

		// download
		showPhase(R.string.downloadTxt);
		// The static counters are reset before any thread starts, so the figures include only this
		// test's bytes.
		DownloadTask.bytesRead = 0;
		DownloadTask.firstByteTime = 0;
		DownloadTask.stopped = false;
		new DownloadTask.SpeedMeter();
		List<Thread> threads = new ArrayList<Thread>();
		// Threads take servers round-robin. With four threads and two servers, threads 1 to 4 use
		// servers 0, 1, 0, 1 with nocache=1 to 4.
		for (int i = 0; i < DownloadTask.threadCount && downloadServers.size() > 0; i++) {
			ServerAddress address = downloadServers.get(i % downloadServers.size());
			ServerInfo2 server = new ServerInfo2(address.getHost() + "?nocache=" + (i + 1), address.getPort(), ServerInfo2.ROLE_DOWNLOAD);
			threads.add(new Thread(new DownloadTask(mode, server, i + 1, networkType, getApplicationContext(), useTotalTraffic)));
		}
		runAll(threads, true);
		// No bytes read, because there was no server or every thread failed, gives -1 rather than
		// a speed.
		int downloadResult = DownloadTask.getBytesRead() > 0 ? (int) DownloadTask.SpeedMeter.getSpeed() : -1;
		long downloadBytes = DownloadTask.getBytesRead();
		DownloadTask.SpeedMeter.setStopped(true);

		// upload
		showPhase(R.string.uploadTxt);
		// An empty buffer at index 10 is taken to mean the upload packets are not built yet.
		if (SpeedTestApp.packetBuffers[10].length() == 0)
			SpeedTestApp.buildPackets();
		UploadTask.bytesSent = 0;
		UploadTask.firstReplyTime = 0;
		threads.clear();
		for (int i = 0; i < UploadTask.threadCount && uploadServers.size() > 0; i++) {
			ServerAddress address = uploadServers.get(i % uploadServers.size());
			threads.add(new Thread(new UploadTask(mode, new ServerInfo2(address, ServerInfo2.ROLE_UPLOAD, false), i, networkType, getApplicationContext(), 0, useTotalTraffic)));
		}
		runAll(threads, false);
		// Tests shorter than 900 ms (0.1 × 9000) scale the speed down. For example, 450 ms at 2000
		// gives 450 / 900 × 2000 = 1000.
		double testDuration = 0.1 * UploadTask.timeLimit;
		long elapsed = UploadTask.UploadMeter.elapsedTime();
		double uploadSpeed = elapsed < testDuration ? elapsed / testDuration * UploadTask.UploadMeter.currentSpeed() : UploadTask.UploadMeter.currentSpeed();
		int uploadResult = UploadTask.getBytesSent() > 0 ? (int) uploadSpeed : -1;
		long uploadBytes = UploadTask.getBytesSent();
		UploadTask.UploadMeter.setCancelled(true);
		SpeedTestApp.clearPackets();

		// The server counts passed on are the numbers of valid addresses, not the number of
		// threads.
		finishTest(info, serverId, mode, useTotalTraffic, networkType, latencyResult, downloadResult, uploadResult, downloadBytes, uploadBytes, downloadServers.size(), uploadServers.size(), startMillis);
	}

	/**
	 * The same check as BackgroundTestService.selectServers: "error" and "-" mark no address.
	 */
	private static boolean isValid(ServerAddress address) {
		// "error" comes from an unknown server and "-" from a missing entry in SpeedTestApi.
		return address != null && !TextUtils.isEmpty(address.getHost()) && !address.getHost().equals("error") && !address.getHost().equals("-");
	}

	/**
	 * Starts the tasks and shows the live speed and the needle until they end or run out of time.
	 */
	private void runAll(List<Thread> threads, boolean download) {
		for (Thread thread : threads)
			thread.start();
		// Stops polling when every thread has ended or the task's shouldContinue says so. The
		// joins below still wait for every thread, so a phase ends only when all its threads have
		// returned.
		while (anyAlive(threads) && (download ? DownloadTask.shouldContinue() : UploadTask.shouldContinue())) {
			if (Main.optimizeData) {
				if (download)
					DownloadTask.adjustLimits();
				else
					UploadTask.adjustLimits();
			}
			double speed = download ? DownloadTask.SpeedMeter.computeSpeed() : UploadTask.UploadMeter.currentSpeed();
			// The download needle uses the meter's gauge angle and the upload needle uses
			// speedRating.
			showValue(formatSpeed(speed), download ? DownloadTask.SpeedMeter.getGaugeAngle() : UploadTask.UploadMeter.speedRating());
			pause();
		}
		if (download)
			DownloadTask.SpeedMeter.computeSpeed();
		for (Thread thread : threads) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private static boolean anyAlive(List<Thread> threads) {
		for (Thread thread : threads)
			if (thread.isAlive())
				return true;
		return false;
	}

	private String formatSpeed(double kbps) {
		// Speeds arrive in kbps. With unit 1, 12345 shows as "12.35" in Mbps; otherwise it shows
		// as "12345" in kbps. Locale.US keeps a dot as the decimal sign.
		if (Main.unit == 1)
			return String.format(Locale.US, "%.2f %s", kbps / 1000, getString(R.string.mbpsTxt));
		return String.format(Locale.US, "%.0f %s", kbps, getString(R.string.kbpsTxt));
	}

	private void finishTest(String info, int serverId, int mode, boolean useTotalTraffic, int networkType, int latencyResult, int downloadResult, int uploadResult, long downloadBytes, long uploadBytes, int downloadServers, int uploadServers, long startMillis) {
		String testId = "";
		String testIdPl = "";
		String countryName = "";
		int avgDownload = -1;
		int avgUpload = -1;
		// Reported only when statistics are on and all three phases succeeded; otherwise the ids
		// stay empty and the averages stay -1.
		if (Main.sentStatistics && downloadResult != -1 && uploadResult != -1 && latencyResult != -1) {
			String answer = SpeedTestApi.sendResult(String.valueOf(downloadResult), String.valueOf(uploadResult), String.valueOf(latencyResult),
					String.valueOf(DownloadTask.limitFactor), String.valueOf(downloadServers), String.valueOf(UploadTask.sampleCount),
					String.valueOf(uploadServers), String.valueOf(LatencyTester.serverRunCount), String.valueOf(networkType),
					ConnectivityChecker.getConnectionType(this), String.valueOf(ConnectivityChecker.getNetworkCode(this)),
					String.valueOf(DeviceInfo.getScaledVersionCode(this)), true);
			// An "error" answer or bad JSON is ignored, and the defaults above remain.
			try {
				JSONObject result = new JSONObject(answer);
				testId = result.optString("id", "");
				testIdPl = result.optString("id_pl", "");
				countryName = result.optString("country", "");
				avgDownload = result.optInt("avg_download", -1);
				avgUpload = result.optInt("avg_upload", -1);
			} catch (Exception e) {
			}
		}
		int signalLevel = signalLevel(networkType);
		String serverName = "";
		// Iterates a copy of the shared list. Ids come from "id", so Auto (-1) matches only an
		// entry whose id is -1.
		for (ServerLatency server : new ArrayList<ServerLatency>(Main.history))
			if (server.getId() == serverId)
				serverName = server.getName();
		// Server id -1 gives the session itself, whose lat and lon are the client's; 91 and 181
		// mark an unknown position, as in SpeedRecord.
		JSONObject session = SpeedTestApi.findServer(info, -1);
		double latitude = session == null ? 91.0 : session.optDouble("lat", 91.0);
		double longitude = session == null ? 181.0 : session.optDouble("lon", 181.0);
		ResultStore store = new ResultStore(this).open();
		// A missing or invalid id is stored as "0". The signal field packs the level into the tens
		// digit, so level 3 on WLAN (1) gives 31.
		store.insertTest(IdChecker.isValid(testId) ? testId : "0", String.valueOf(downloadResult), String.valueOf(uploadResult), String.valueOf(latencyResult),
				String.valueOf(DownloadTask.limitFactor), String.valueOf(downloadServers), String.valueOf(UploadTask.sampleCount),
				String.valueOf(uploadServers), String.valueOf(LatencyTester.serverRunCount),
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(startMillis)), String.valueOf(signalLevel * 10 + networkType),
				networkType == 1 ? "WLAN" : ConnectivityChecker.getNetworkTypeName(this), SpeedTestApi.parseIp(info), SpeedTestApi.parseIsp(info),
				SpeedTestApi.parseOrg(info), latitude, longitude, mode == 1, useTotalTraffic, serverName, downloadBytes, uploadBytes,
				IdChecker.isValid(testIdPl) ? testIdPl : "0");
		store.close();
		PrefsStore.setTestsCounter(this, PrefsStore.getTestsCounter(this) + 1);
		final Intent intent = new Intent(this, AfterTestActivity.class);
		intent.putExtra("result_download", downloadResult);
		intent.putExtra("result_upload", uploadResult);
		intent.putExtra("result_latency", latencyResult);
		intent.putExtra("avg_download", avgDownload);
		intent.putExtra("avg_upload", avgUpload);
		intent.putExtra("country_name", countryName);
		intent.putExtra("test_type", networkType);
		// The CPU load is scaled by 100 and rounded, so 0.374 becomes 37.
		intent.putExtra("cpu_load", Math.round(DeviceInfo.getCpuUsage() * 100.0F));
		intent.putExtra("signal_level", signalLevel);
		intent.putExtra("test_id", testId);
		intent.putExtra("test_id_pl", testIdPl);
		// active is cleared on the UI thread, just as AfterTestActivity is started.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				active = false;
				startActivityForResult(intent, 1);
			}
		});
	}

	/**
	 * WLAN levels run 0 to 3 and mobile levels 0 to 5, as AfterTestActivity's icons do.
	 */
	private int signalLevel(int networkType) {
		if (networkType == 1) {
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// calculateSignalLevel with 4 levels gives 0 to 3; a missing WifiManager gives 0.
			return wifiManager == null ? 0 : WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 4);
		}
		// Mobile levels are clamped, so gsmSignal 7 gives 5 and -1 gives 0; no listener gives 0.
		return Main.signalListener == null ? 0 : Math.max(0, Math.min(5, Main.signalListener.gsmSignal));
	}

	/**
	 * AfterTestActivity's Continue returns RESULT_OK: the tab is ready for the next test.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result code leaves the start button disabled and the last values on screen.
		if (resultCode == RESULT_OK) {
			findViewById(R.id.start_test_btn).setEnabled(true);
			phaseTxt.setText(R.string.start_txt);
			valueTxt.setText("");
			needleImg.setRotation(0);
		}
	}

	private void showPhase(final int phase) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				phaseTxt.setText(phase);
			}
		});
	}

	/**
	 * The needle turns to the angle, animated when animations are on.
	 */
	private void showValue(final String value, final double angle) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				valueTxt.setText(value);
				if (Main.animationEnabled)
					needleImg.animate().rotation((float) angle).setDuration(PrefsStore.getAnimationDuration(MainActivity.this));
				else
					needleImg.setRotation((float) angle);
			}
		});
	}

	/**
	 * This 100 ms sleep sets the polling period of every progress loop in runTest and runAll.
	 */
	private static void pause() {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
