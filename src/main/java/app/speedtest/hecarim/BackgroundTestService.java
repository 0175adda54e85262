/*
 * Runs a full network speed test as an Android IntentService, so all work happens on the service's
 * worker thread as one chain: onHandleIntent collects device data and calls runTests, which loads
 * the server list and selects servers, then startTest, runPingTest, runDownloadTests,
 * runUploadTests and finishTests each call the next. A later stage runs only while the static
 * running flag is true and the previous stage's static stop flag is false. The per-role status
 * fields set in selectServers (1 connected, 0 only tested, -1 neither) decide which serverTasks
 * entries each stage may use, and whether a stage with no data records 0 or -1. Each stage reports
 * its own figure, and the run ends by rebuilding the device JSON, waiting for a location and
 * posting the combined result.
 */
package app.speedtest.hecarim;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundTestService extends IntentService {
    /**
     * Set true in startTest and false in finishTests. Each stage checks it before starting the
     * next, so clearing it during a run stops the chain after the current stage. Being static, it
     * is shared by all code in the process.
     */
    static boolean running = false;
    public SignalListener signalListener;
    /**
     * Each status is 1 when a server of that role connected, 0 when one was only tested, and -1
     * when neither; selectServers sets them, and pickServer and pickPingServers filter on them.
     * errorFlag becomes 1 when the server data did not describe the selected server and cached
     * servers were loaded instead.
     */
    private int pingStatus = -1, downloadStatus = -1, uploadStatus = -1, errorFlag = 0;
    /**
     * Set only when all three statuses were -1: 1 when the fallback picked the lowest-latency user
     * server, 0 when no user server answered.
     */
    private int serverSelection = -1;
    /**
     * All three start at -1 in startTest. A stage leaves -1 when its status was -1 and nothing
     * moved, sets 0 when it had servers but got no data, and otherwise stores the measured figure.
     */
    private int downloadResult, uploadResult, latencyResult;
    private int networkType, networkCode, uploadServerCount, downloadServerCount;
    /**
     * cpuStart and cpuEnd are CPU readings scaled by 100, taken at the start of the run and at the
     * final snapshot; pingSum and pingCount give the average stored in the device JSON and are
     * reset in startTest.
     */
    private int cpuStart, cpuEnd, pingSum, pingCount;
    private int spareCounter = 0;
    /**
     * fixType holds the location fix type and is 0 when there is no fix; cellIndex and
     * cellSubIndex restart at 0 in collectDeviceInfo.
     */
    private int fixType = 0, cellIndex = 0, cellSubIndex = 0;
    /**
     * startSeconds is taken once per run in startTest and sent with every stage report; the byte
     * totals start at -1 and take the task counters after each stage.
     */
    private long startSeconds, downloadBytes, uploadBytes;
    private String connectionType, networkInfo, ispName, ip, org;
    /**
     * "-1" means no server chosen; onHandleIntent loads the saved value, and the fallback in
     * selectServers can overwrite it.
     */
    private String selectedServerId = "-1";
    /**
     * User-selectable servers filled by loadServerList; selectServers pings them as a fallback,
     * and collectDeviceInfo looks up the selected server's name in it.
     */
    private ArrayList<ServerLatency> serverList = new ArrayList<ServerLatency>();
    /**
     * Candidate servers for the current run, one entry per role and address; created in onCreate
     * and cleared and refilled by selectServers.
     */
    private ArrayList<ServerInfo2> serverTasks;
    /**
     * Device snapshot sent with every report; collectDeviceInfo replaces it with a fresh object
     * each time it runs.
     */
    private JSONObject resultJson = new JSONObject();
    /**
     * Defaults lie outside the valid ranges of ±180 longitude and ±90 latitude, so they mark that
     * no fix is known. Every stage report sends these values until runMeasurement stores a fix.
     */
    private double longitude = 181.0;
    private double latitude = 91.0;
    private double precision = 0.0;
    private double locationAge = 0.0;
    /**
     * elapsedTime holds how long the location lookup in runMeasurement took, in milliseconds;
     * startTime is set to the moment that lookup ended.
     */
    private long elapsedTime = 0L;
    private long startTime = 0L;

    /**
     * The name given to super names the IntentService worker thread.
     */
    public BackgroundTestService() {
        super("background-test");
    }

    /**
     * Picks a server among the entries in role for thread number threadIndex.
     */
    private ServerInfo2 pickServer(int role, int threadIndex, int networkEval) {
        ServerInfo2 serverInfoObj;
        // Only entries of the requested role pass, and only those whose state matches the status:
        // connected when it is 1, tested when it is 0. A status of -1 admits nothing.
        ArrayList<ServerInfo2> eligibleServers = new ArrayList<ServerInfo2>();
        for (int i = 0; i < serverTasks.size(); i++) {
            ServerInfo2 serverTask = serverTasks.get(i);
            if (serverTask.getRole() == role) {
                if ((serverTask.isConnected() && networkEval == 1) || (serverTask.isTested() && networkEval == 0)) {
                    eligibleServers.add(serverTask);
                }
            }
        }

        // When nothing is eligible, an empty ServerInfo2 from the no-arg constructor is returned
        // instead of null, and callers skip it through their empty-URL check.
        serverInfoObj = new ServerInfo2();
        if (eligibleServers.size() > 0) {
            // Thread slots map one to one onto eligible servers while they last, and later slots
            // reuse a random one. With two eligible servers and five threads, slots 0 and 1 get
            // their own server and slots 2 to 4 each get a random pick of the two.
            if (threadIndex < eligibleServers.size()) {
                serverInfoObj = eligibleServers.get(threadIndex);
            } else {
                serverInfoObj = eligibleServers.get((new Random()).nextInt(eligibleServers.size()));
            }
        }

        return serverInfoObj;
    }

    /**
     * Sends a start event, then, only when online, loads the server list, selects servers and
     * starts the chained tests if selection returns 1. When offline nothing is loaded and no
     * report is sent.
     */
    private void runTests() {
        ((SpeedTestApp) this.getApplication()).getTracker(SpeedTestApp.TrackerType.APP_TRACKER)
                .send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("bg_i_start").build());
        if (ConnectivityChecker.isOnline(this)) {
            loadServerList();
            selectServers();
            // Selection returns 0 only when every status was -1 and no user server answered a
            // ping; in that case startTest is skipped.
            int selectServers = selectServers();
            if (selectServers == 1) {
                startTest();
            }

        }
    }

    /**
     * Posts the final combined result. Nothing is sent when offline or when the user has turned
     * off sending statistics.
     */
    private void reportSpeed(double longitude, double latitude, double precision, int fixType, int latencyResult, int downloadResult, int uploadResult, String deviceJson, String countryCode, boolean success) {
        if (ConnectivityChecker.isOnline(this) && PrefsStore.getSentStatisticsEnabled(this)) {
            SpeedTestApi.sendTestResults(longitude, latitude, precision, fixType, 1, latencyResult, downloadResult, uploadResult, deviceJson, countryCode, success);
        }

    }

    /**
     * Used by all three stages to send one stage's figure, with the same online and
     * statistics-preference guard as reportSpeed. value is the measured figure, 0 or -1, and bytes
     * is the stage's transfer total, or 0 for latency.
     */
    private void reportToServer(Context context, String method, String countryCode, double longitude, double latitude, double precision, int fixType, long startSeconds, int count, int value, long bytes, boolean success, int serverCount, String android_version, int version_code_from_app, String resultJson, int errorflag) {

        if (ConnectivityChecker.isOnline(context) && PrefsStore.getSentStatisticsEnabled(context)) {
            SpeedTestApi.sendTestReport(method, countryCode, longitude, latitude, precision, fixType, startSeconds, count, value, bytes, success, serverCount, android_version, version_code_from_app, resultJson, errorflag);
        }

    }

    /**
     * Second stage: builds one DownloadTask per usable slot, starts every thread, polls them every
     * 100 ms, then turns the shared meter's speed into downloadResult, reports it and hands over
     * to runUploadTests. The networkInfo argument is only passed on down the chain.
     */
    private void runDownloadTests(String networkInfo) {

        // DownloadTask.threadCount sets how many slots are tried. A slot whose server has no URL
        // gets no thread.
        int threadCount = DownloadTask.threadCount;

        // Tasks and threads are kept in matching lists so downloadsFinished can read each task's
        // running flag after its thread starts.
        final List<DownloadTask> downloadTaskList = new ArrayList<DownloadTask>();
        final List<Thread> downloadThreadList = new ArrayList<Thread>();

        Thread thread;
        DownloadTask downloadTask;
        ServerInfo2 downloadServerInfo;

        for (int i = 0; i < threadCount; i++) {
            // The download status passed in decides whether connected or only tested download
            // servers qualify.
            downloadServerInfo = pickServer(ServerInfo2.ROLE_DOWNLOAD, i, this.downloadStatus);
            if (downloadServerInfo != null && !TextUtils.isEmpty(downloadServerInfo.getUrl())) {
                // pickServer returns the entry held in serverTasks, which several threads can
                // share, so each thread gets a copy with its suffix. The 1-based counter makes each
                // thread's URL distinct, e.g. "?nocache=3" for the third thread.
                downloadServerInfo = new ServerInfo2(downloadServerInfo.getUrl() + "?nocache=" + String.valueOf(i + 1), downloadServerInfo.getPort(), ServerInfo2.ROLE_DOWNLOAD);
                // Counts only slots that got a server, so it can be smaller than threadCount; it
                // goes into the report and the final result.
                this.downloadServerCount += 1;

                // Threads are numbered from 1 here, matching the nocache suffix. The last argument
                // is true when the test-method preference is "1".
                downloadTask = new DownloadTask(this.downloadStatus, downloadServerInfo, i + 1, this.networkType, this.getApplicationContext(), PrefsStore.getTestMethod(this).equals("1"));
                downloadTaskList.add(downloadTask);
                thread = new Thread(downloadTask);
                downloadThreadList.add(thread);
            }
        }

        // Every thread is created before any starts, so all downloads begin close together.
        for (int i = 0; i < downloadThreadList.size(); i++) {
            if (downloadThreadList.get(i) != null) {
                (downloadThreadList.get(i)).start();
            }
        }


        // The loop ends when every task has stopped running or DownloadTask.shouldContinue returns
        // false, whichever comes first. An empty task list ends it at once.
        while (!downloadsFinished(downloadTaskList) && DownloadTask.shouldContinue()) {
            try {
                if (PrefsStore.getOptimizeData(this)) {
                    // Only with the data-saving preference on are the shared limits adjusted, once
                    // per 100 ms tick while the threads run.
                    DownloadTask.adjustLimits();
                }

                // Speed is recomputed on each tick so the value read after the loop reflects the
                // latest samples.
                DownloadTask.SpeedMeter.computeSpeed();
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // When the download stage was stopped, no result is stored, nothing is reported and the
        // upload stage never starts.
        if (!DownloadTask.stopped) {
            double speed = DownloadTask.SpeedMeter.getSpeed();
            // A nonzero byte count means data moved, so the meter's speed is truncated to an int;
            // for example, 23.8 becomes 23.
            if (DownloadTask.getBytesRead() > 0L) {
                this.downloadResult = (int) speed;

                ((SpeedTestApp) this.getApplication()).getTracker(SpeedTestApp.TrackerType.APP_TRACKER)
                        .send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("bg_t_download").setValue(this.downloadStatus).build());

                this.downloadBytes = DownloadTask.getBytesRead();
                this.reportToServer(this, "download", DeviceInfo.getCountryCode(this.getApplicationContext()), this.longitude, this.latitude, this.precision, this.fixType, this.startSeconds, 1, (int) speed, DownloadTask.getBytesRead(), this.downloadStatus == 0, this.downloadServerCount, Build.VERSION.RELEASE, DeviceInfo.getVersionCode(this.getApplicationContext()), resultJson.toString(), errorFlag);

            } else {
                ((SpeedTestApp) this.getApplication()).getTracker(SpeedTestApp.TrackerType.APP_TRACKER)
                        .send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("bg_t_download_err").setValue(this.downloadStatus).build());
                // With no bytes, a status of 0 or 1 means servers were there but gave no data, so
                // 0 is recorded. A status of -1 means no server was usable, so -1 is recorded.
                // Both cases still send a report.
                if (this.downloadStatus != -1) {
                    this.downloadResult = 0;
                    this.downloadBytes = DownloadTask.getBytesRead();
                    this.reportToServer(this, "download", DeviceInfo.getCountryCode(this.getApplicationContext()), this.longitude, this.latitude, this.precision, this.fixType, this.startSeconds, 1, 0, DownloadTask.getBytesRead(), this.downloadStatus == 0, this.downloadServerCount, Build.VERSION.RELEASE, DeviceInfo.getVersionCode(this.getApplicationContext()), resultJson.toString(), errorFlag);

                } else {
                    this.downloadResult = -1;
                    this.downloadBytes = DownloadTask.getBytesRead();
                    this.reportToServer(this, "download", DeviceInfo.getCountryCode(this.getApplicationContext()), this.longitude, this.latitude, this.precision, this.fixType, this.startSeconds, 1, -1, DownloadTask.getBytesRead(), this.downloadStatus == 0, this.downloadServerCount, Build.VERSION.RELEASE, DeviceInfo.getVersionCode(this.getApplicationContext()), resultJson.toString(), errorFlag);

                }
            }

            // Stops the shared meter before moving on, so later ticks cannot change the download
            // figure.
            DownloadTask.SpeedMeter.setStopped(true);

            Log.e("background test", "background test download: " + downloadResult);

            // The running flag is checked again so a run cleared during the download does not go
            // on to upload.
            if (BackgroundTestService.running) {
                this.runUploadTests(networkInfo);
            }

        }

    }

    /**
     * Final step: rebuilds the device JSON and asks LocationFinder for a fix. Either callback
     * stores the location, records how long the lookup took, and posts the combined result through
     * reportSpeed, with the success flag true only when all three statuses are 1.
     */
    private void runMeasurement(final String ip, final String ispName, final String org, final int latencyResult, final int downloadResult, final int uploadResult, final int networkType, final String connectionType) {
        this.collectDeviceInfo();

        // Taken before the lookup so each callback can measure its wait; a callback 1,250 ms later
        // stores 1250.
        final long startTimeMillis = System.currentTimeMillis();

        LocationFinder locationFinder = new LocationFinder();
        locationFinder.findLocation(this, new LocationFinder.LocationCallback() {
            @Override
            public void onLocationUnavailable() {
                // Resets to the out-of-range defaults so a fix from an earlier run is not sent as
                // current.
                BackgroundTestService.this.latitude = 91.0;
                BackgroundTestService.this.longitude = 181.0;
                BackgroundTestService.this.precision = 0.0;
                BackgroundTestService.this.locationAge = 0.0;
                BackgroundTestService.this.fixType = 0;

                long endTimeMillis = System.currentTimeMillis();
                startTime = endTimeMillis;

                elapsedTime = endTimeMillis - startTimeMillis;
                // Both callbacks add the wait time and the location age under keys "36" and "37"
                // before the JSON is serialised into the report.
                if (resultJson != null) {
                    try {
                        resultJson.put("36", elapsedTime);
                        resultJson.put("37", locationAge);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                reportSpeed(longitude, latitude, precision, fixType, latencyResult, downloadResult, uploadResult, resultJson.toString(), DeviceInfo.getCountryCode(getApplicationContext()), pingStatus == 1 && downloadStatus == 1 && uploadStatus == 1);
            }

            @Override
            public void onLocationFound(double latitude, double longitude, float precision, long locationAge, int fixType) {
                // Fix values replace the fields so the report carries them; precision arrives as a
                // float and locationAge as a long, and both are widened to double.
                BackgroundTestService.this.latitude = latitude;
                BackgroundTestService.this.longitude = longitude;
                BackgroundTestService.this.precision = precision;
                BackgroundTestService.this.locationAge = locationAge;
                BackgroundTestService.this.fixType = fixType;

                long endTimeMillis = System.currentTimeMillis();
                startTime = endTimeMillis;

                elapsedTime = endTimeMillis - startTimeMillis;
                if (resultJson != null) {
                    try {
                        resultJson.put("36", elapsedTime);
                        resultJson.put("37", BackgroundTestService.this.locationAge);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                
                // The callback parameters shadow the fields here, so the values just found are
                // sent. The latency, download and upload figures come from the method's final
                // parameters.
                reportSpeed(longitude, latitude, precision, fixType, latencyResult, downloadResult, uploadResult, resultJson.toString(), DeviceInfo.getCountryCode(getApplicationContext()), pingStatus == 1 && downloadStatus == 1 && uploadStatus == 1);
            }
        });

    }

    /**
     * Matches on host, port and role, and is used to flag repeats of the same server in one role.
     */
    private boolean containsServer(ServerAddress address, int role) {
        // The entry's URL string is compared with the address host, so both must be in the same
        // form to match. An empty serverTasks gives false.
        boolean isSameServer = false;
        for (int i = 0; i < serverTasks.size(); i++) {
            if (serverTasks.get(i).getUrl().equals(address.getHost()) && serverTasks.get(i).getPort() == address.getPort() && serverTasks.get(i).getRole() == role) {
                isSameServer = true;
                break;
            }
        }

        return isSameServer;
    }

    /**
     * Matches on test URL and port only and ignores role, so one server is not pinged twice for
     * different roles.
     */
    private boolean containsTask(ArrayList<ServerInfo2> servers, ServerInfo2 newServer) {
        // An empty list gives false, so the first candidate in pickPingServers passes this check.
        boolean containsServer = false;

        for (int i = 0; i < servers.size(); i++) {
            if (servers.get(i).getTestUrl().equals(newServer.getTestUrl()) && servers.get(i).getPort() == newServer.getPort()) {
                containsServer = true;
                break;
            }
        }

        return containsServer;
    }

    /**
     * True once no ServerPinger reports running, and true at once for an empty list, which ends
     * the fallback wait without sleeping.
     */
    private boolean serversFinished(List<ServerPinger> pingers) {
        boolean isFinished = true;
        for (int i = 0; i < pingers.size(); i++) {
            if (pingers.get(i).running) {
                isFinished = false;
                break;
            }
        }

        return isFinished;
    }

    /**
     * Fetches session data when online. On success it keeps the raw response as networkInfo and
     * parses ISP, organisation, IP and the user server list from it. On failure or when offline,
     * the stored init data from preferences fills the server list, the three identity fields
     * become "-", and networkInfo keeps its previous value, which is null on a fresh service.
     */
    private void loadServerList() {
        String serverResponse = null;
        if (ConnectivityChecker.isOnline(this)) {
            serverResponse = SpeedTestApi.initSession(SpeedTestApi.androidApiUrl, DeviceInfo.getCountryCode(this), DeviceInfo.getVersionCodeString(this));
        }

        // Both null, which covers the offline case, and the literal "error" count as failure.
        if (serverResponse != null && !serverResponse.equals("error")) {
            networkInfo = serverResponse;
            ispName = SpeedTestApi.parseIsp(serverResponse);
            org = SpeedTestApi.parseOrg(serverResponse);
            ip = SpeedTestApi.parseIp(serverResponse);
            if (serverList != null) {
                SpeedTestApi.parseUserServers(this, serverResponse, serverList);
            }

        } else {
            ispName = "-";
            org = "-";
            ip = "-";
            if (serverList != null) {
                SpeedTestApi.parseUserServers(this, PrefsStore.getInitData(this), serverList);
            }

        }
    }

    /**
     * Third stage, built like the download stage but with UploadTask: one task per usable slot,
     * 100 ms polling, then a result taken from the upload meter, a report, and finishTests.
     */
    private void runUploadTests(String serverInfo) {
        int threadCount = UploadTask.threadCount;
        ServerInfo2 uploadServerTask;
        Thread uploadThread;

        final List<UploadTask> uploadTasks = new ArrayList<UploadTask>();
        final List<Thread> uploadThreads = new ArrayList<Thread>();
        for (int i = 0; i < threadCount; i++) {
            // Upload servers are the ROLE_UPLOAD entries, download servers the ROLE_DOWNLOAD ones,
            // and latency servers the ROLE_LATENCY ones, as set up in selectServers.
            uploadServerTask = pickServer(ServerInfo2.ROLE_UPLOAD, i, this.uploadStatus);

            if (uploadServerTask != null && !TextUtils.isEmpty(uploadServerTask.getUrl())) {
                this.uploadServerCount += 1;

                // Unlike the download stage, the slot index passed here starts at 0, and the entry
                // from serverTasks is used as is, without a suffix.
                UploadTask uploadExecutor = new UploadTask(this.uploadStatus, uploadServerTask, i, this.networkType, this.getApplicationContext(), 0, PrefsStore.getTestMethod(this).equals("1"));
                uploadTasks.add(uploadExecutor);
                uploadThread = new Thread(uploadExecutor);
                uploadThreads.add(uploadThread);
            }
        }

        // Threads start only after all of them are built.
        for (int i = 0; i < uploadThreads.size(); i++) {
            if (uploadThreads.get(i) != null) {
                (uploadThreads.get(i)).start();
            }
        }

        // No speed is computed inside this loop; the meter is read once after it ends. An empty
        // task list ends the loop at once.
        while (!uploadsFinished(uploadTasks) && UploadTask.shouldContinue()) {
            try {
                if (PrefsStore.getOptimizeData(this)) {
                    UploadTask.adjustLimits();
                }

                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (!UploadTask.cancelled) {
            // Scale the speed down when the upload ran for less than a tenth of the time limit
            double testDuration = 0.1 * (UploadTask.timeLimit * 1l);
            long elapsedTime = UploadTask.UploadMeter.elapsedTime();
            double currentSpeed;
            // With the timeLimit of 9000 from startTest, the threshold is 900. An elapsed value of
            // 450 gives half the meter's speed, while 900 or more uses the speed unchanged.
            if (elapsedTime < testDuration) {
                currentSpeed = (elapsedTime * 1.0 / (testDuration * 1.0)) * UploadTask.UploadMeter.currentSpeed();
            } else {
                currentSpeed = UploadTask.UploadMeter.currentSpeed();
            }

            // uploadResult is set from the scaled speed before the byte check, and the zero-byte
            // branches below overwrite it with 0 or -1.
            this.uploadResult = (int) currentSpeed;

            if (UploadTask.getBytesSent() > 0L) {
                ((SpeedTestApp) this.getApplication()).getTracker(SpeedTestApp.TrackerType.APP_TRACKER)
                        .send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("bg_t_upload").setValue(this.uploadStatus).build());

                this.uploadBytes = UploadTask.getBytesSent();
                this.reportToServer(this, "upload", DeviceInfo.getCountryCode(this.getApplicationContext()), this.longitude, this.latitude, this.precision, this.fixType, this.startSeconds, 1, (int) currentSpeed, UploadTask.getBytesSent(), this.uploadStatus == 0, this.uploadServerCount, Build.VERSION.RELEASE, DeviceInfo.getVersionCode(this.getApplicationContext()), resultJson.toString(), errorFlag);

            } else {
                ((SpeedTestApp) this.getApplication()).getTracker(SpeedTestApp.TrackerType.APP_TRACKER)
                        .send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("bg_t_upload_err").setValue(this.uploadStatus).build());
                // Same rule as the download stage: 0 when servers existed but no bytes went out,
                // -1 when the upload status was -1.
                if (this.uploadStatus != -1) {
                    this.uploadResult = 0;
                    this.uploadBytes = UploadTask.getBytesSent();
                    this.reportToServer(this, "upload", DeviceInfo.getCountryCode(this.getApplicationContext()), this.longitude, this.latitude, this.precision, this.fixType, this.startSeconds, 1, 0, UploadTask.getBytesSent(), this.uploadStatus == 0, this.uploadServerCount, Build.VERSION.RELEASE, DeviceInfo.getVersionCode(this.getApplicationContext()), resultJson.toString(), errorFlag);

                } else {
                    this.uploadResult = -1;
                    this.uploadBytes = UploadTask.getBytesSent();
                    this.reportToServer(this, "upload", DeviceInfo.getCountryCode(this.getApplicationContext()), this.longitude, this.latitude, this.precision, this.fixType, this.startSeconds, 1, -1, UploadTask.getBytesSent(), this.uploadStatus == 0, this.uploadServerCount, Build.VERSION.RELEASE, DeviceInfo.getVersionCode(this.getApplicationContext()), resultJson.toString(), errorFlag);

                }

            }

            // Freezes the upload meter before the final step.
            UploadTask.UploadMeter.setCancelled(true);

            Log.e("background test", "background test upload: " + uploadResult);

            // Checked again so a cleared running flag ends the run without the final result and
            // location step.
            if (BackgroundTestService.running) {
                this.finishTests(serverInfo);
            }
        }
    }

    /**
     * True when no ServerTestTask is still running, and true for an empty list.
     */
    private boolean pingsFinished(List<ServerTestTask> serverTestTaskList) {
        boolean tasksComplete = true;
        for (int runningTaskIndex = 0; runningTaskIndex < serverTestTaskList.size(); runningTaskIndex++) {
            if (serverTestTaskList.get(runningTaskIndex).running) {
                tasksComplete = false;
                break;
            }
        }

        return tasksComplete;
    }

    /**
     * Builds serverTasks, probes each non-secure entry with ServerTestTask threads for up to 3 s,
     * and sets each role's status from which entries were tested or connected. When nothing was
     * reached, it pings the user servers instead and, if one answers, rebuilds serverTasks around
     * the fastest. Returns 0 only when no server at all could be used, otherwise 1.
     */
    private int selectServers() {
        this.pingStatus = -1;
        this.downloadStatus = -1;
        this.uploadStatus = -1;
        this.errorFlag = 0;

        // Entries from an earlier run are dropped, so the duplicate checks below see only this
        // run's servers.
        serverTasks.clear();
        // Test method "0" adds a second probe per server and sets the fallback statuses to 1
        // instead of 0.
        boolean isTestMethodSpecific = PrefsStore.getTestMethod(this).equals("0");
        int downloadServerCount = SpeedTestApi.countDownloadServers(networkInfo);
        int uploadServerCount = SpeedTestApi.countUploadServers(networkInfo);
        ServerInfo2 latencyServer, downloadServer, uploadServer;

        boolean hasUserSelectedServer;
        // The server data is used directly only when it describes all three server types for the
        // selected id; otherwise the cached path below runs.
        if (!TextUtils.isEmpty(networkInfo) && SpeedTestApi.countServerTypes(networkInfo, SpeedTestApi.parseServerId(selectedServerId)) == 3) {
            hasUserSelectedServer = true;
        } else {
            hasUserSelectedServer = false;
        }

        int t;
        if (hasUserSelectedServer) {
            // A numeric selected id limits download and upload to the first server listed for
            // each.
            if (selectedServerId != null && !TextUtils.isEmpty(selectedServerId) && SpeedTestApi.isNumeric(selectedServerId)) {
                downloadServerCount = 1;
                uploadServerCount = 1;
            }

            ServerAddress latencyAddress = SpeedTestApi.parseLatencyServer(networkInfo, SpeedTestApi.parseServerId(selectedServerId));
            // Hosts that are empty, "error" or "-" are skipped, so those placeholders never reach
            // serverTasks; the same check guards the download and upload entries.
            if (latencyAddress != null && !TextUtils.isEmpty(latencyAddress.getHost()) && !latencyAddress.getHost().equals("error") && !latencyAddress.getHost().equals("-")) {
                latencyServer = new ServerInfo2(latencyAddress, ServerInfo2.ROLE_LATENCY, false);
                serverTasks.add(latencyServer);
            }

            for (t = 0; t < downloadServerCount; t++) {
                ServerAddress downloadAddress = SpeedTestApi.parseDownloadServer(networkInfo, t, SpeedTestApi.parseServerId(selectedServerId));
                if (downloadAddress != null && !TextUtils.isEmpty(downloadAddress.getHost()) && !downloadAddress.getHost().equals("error") && !downloadAddress.getHost().equals("-")) {
                    // A repeat of the same host, port and role is still added, with the last
                    // argument true to mark it.
                    if (!containsServer(downloadAddress, ServerInfo2.ROLE_DOWNLOAD)) {
                        downloadServer = new ServerInfo2(downloadAddress, ServerInfo2.ROLE_DOWNLOAD, false);
                        serverTasks.add(downloadServer);
                    } else {
                        downloadServer = new ServerInfo2(downloadAddress, ServerInfo2.ROLE_DOWNLOAD, true);
                        serverTasks.add(downloadServer);
                    }
                }
            }

            for (t = 0; t < uploadServerCount; t++) {
                ServerAddress uploadAddress = SpeedTestApi.parseUploadServer(networkInfo, t, SpeedTestApi.parseServerId(selectedServerId));
                if (uploadAddress != null && !TextUtils.isEmpty(uploadAddress.getHost()) && !uploadAddress.getHost().equals("error") && !uploadAddress.getHost().equals("-")) {
                    if (!containsServer(uploadAddress, ServerInfo2.ROLE_UPLOAD)) {
                        uploadServer = new ServerInfo2(uploadAddress, ServerInfo2.ROLE_UPLOAD, false);
                        serverTasks.add(uploadServer);
                    } else {
                        uploadServer = new ServerInfo2(uploadAddress, ServerInfo2.ROLE_UPLOAD, true);
                        serverTasks.add(uploadServer);
                    }
                }
            }

        } else {
            // Marks the run as using cached servers; the flag goes into every stage report.
            errorFlag = 1;
            loadCachedServers();
        }

        int serverTasksSize = serverTasks.size();

        final List<ServerTestTask> pingTasks = new ArrayList<ServerTestTask>();
        final List<Thread> pingThreads = new ArrayList<Thread>();

        int testCount;
        ServerTestTask pingTask;
        Thread currentPingThread;
        ServerInfo2 serverInfo;

        // Secure entries get no probe. Each other entry gets one probe, or two under method "0";
        // for example, 4 non-secure entries under method "0" start 8 threads.
        for (testCount = 0; testCount < serverTasksSize; testCount++) {
            if (isTestMethodSpecific && !serverTasks.get(testCount).isSecure()) {
                pingTask = new ServerTestTask(true, serverTasks.get(testCount), this);
                pingTasks.add(pingTask);
                currentPingThread = new Thread(pingTask);
                pingThreads.add(currentPingThread);
            }

            if (!serverTasks.get(testCount).isSecure()) {
                pingTask = new ServerTestTask(false, serverTasks.get(testCount), this);
                pingTasks.add(pingTask);
                currentPingThread = new Thread(pingTask);
                pingThreads.add(currentPingThread);
            }
        }

        for (testCount = 0; testCount < pingThreads.size(); testCount++) {
            if (pingThreads.get(testCount) != null) {
                pingThreads.get(testCount).start();
            }
        }

        boolean pingsFinished;
        // The wait is capped at 3000 ms and checked every 100 ms, so probes still running after
        // that are not waited for, and their entries count by whatever state they had reached.
        long startTimestamp = System.currentTimeMillis();
        do {
            pingsFinished = this.pingsFinished(pingTasks);
            if (pingsFinished || System.currentTimeMillis() - startTimestamp >= 3000L) {
                break;
            }

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (true);

        int pingTestCount = 0;
        int downloadTestCount = 0;
        int uploadTestCount = 0;
        int pingConnectCount = 0;
        int downloadConnectCount = 0;
        int uploadConnectCount = 0;
        int pingTestedCount = 0;
        int downloadTestedCount = 0;
        int uploadTestedCount = 0;

        // Counts, per role, the non-secure entries and how many of them were tested or connected,
        // read from the entries the probes updated.
        for (testCount = 0; testCount < serverTasksSize; testCount++) {
            if (!serverTasks.get(testCount).isSecure()) {
                serverInfo = serverTasks.get(testCount);

                if (serverInfo.getRole() == ServerInfo2.ROLE_LATENCY) {
                    ++pingTestCount;
                    if (serverInfo.isTested()) {
                        ++pingTestedCount;
                    }

                    if (serverInfo.isConnected()) {
                        ++pingConnectCount;
                    }
                } else if (serverInfo.getRole() == ServerInfo2.ROLE_DOWNLOAD) {
                    ++downloadTestCount;
                    if (serverInfo.isTested()) {
                        ++downloadTestedCount;
                    }

                    if (serverInfo.isConnected()) {
                        ++downloadConnectCount;
                    }
                } else if (serverInfo.getRole() == ServerInfo2.ROLE_UPLOAD) {
                    ++uploadTestCount;
                    if (serverInfo.isTested()) {
                        ++uploadTestedCount;
                    }

                    if (serverInfo.isConnected()) {
                        ++uploadConnectCount;
                    }
                }
            }
        }


        // Ping status looks across all roles: 1 if any entry connected, 0 if any was only tested,
        // -1 if none. Download and upload look only at their own role.
        if (pingConnectCount < 1 && downloadConnectCount < 1 && uploadConnectCount < 1) {
            if (pingTestedCount < 1 && downloadTestedCount < 1 && uploadTestedCount < 1) {
                this.pingStatus = -1;
            } else {
                this.pingStatus = 0;
            }
        } else {
            this.pingStatus = 1;
        }

        if (downloadConnectCount >= 1) {
            this.downloadStatus = 1;
        } else if (downloadTestedCount >= 1) {
            this.downloadStatus = 0;
        } else {
            this.downloadStatus = -1;
        }

        if (uploadConnectCount >= 1) {
            this.uploadStatus = 1;
        } else if (uploadTestedCount >= 1) {
            this.uploadStatus = 0;
        } else {
            this.uploadStatus = -1;
        }

        // The packet buffers are built here when slot 10 is empty, before any stage needs them;
        // finishTests clears them after the run.
        if (SpeedTestApp.packetBuffers[10].length() == 0) {
            SpeedTestApp.buildPackets();
        }

        int returnStatus = 1;
        // The fallback runs only when no role has any usable server.
        if (this.pingStatus == -1 && this.downloadStatus == -1 && this.uploadStatus == -1) {
            this.serverSelection = -1;

            final List<ServerPinger> serverPingerList = new ArrayList<ServerPinger>();
            final List<Thread> serverPingerThreadList = new ArrayList<Thread>();

            Thread pingThread;
            ServerPinger serverPinger;
            // One ServerPinger thread per user server; all start together and are waited on for at
            // most 3 s, like the probes above.
            for (int i = 0; i < serverList.size(); i++) {
                serverPinger = new ServerPinger(isTestMethodSpecific, serverList.get(i), this);
                serverPingerList.add(serverPinger);
                pingThread = new Thread(serverPinger);
                serverPingerThreadList.add(pingThread);
            }

            for (int i = 0; i < serverPingerThreadList.size(); i++) {
                if (serverPingerThreadList.get(i) != null) {
                    (serverPingerThreadList.get(i)).start();
                }
            }

            startTimestamp = System.currentTimeMillis();
            do {
                pingsFinished = this.serversFinished(serverPingerList);
                if (pingsFinished || System.currentTimeMillis() - startTimestamp >= 3000L) {
                    break;
                }

                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (true);

            int serversWorking = 0;
            int lowestLatencyId = -1;
            long lowestLatency = -1;
            int lowestLatencyServerIndex = -1;

            // Picks the lowest non-negative latency. The lowestLatencyId test accepts the first
            // working server, because lowestLatency starts at -1. For latencies -1, 40 and 25,
            // serversWorking is 2 and index 2 wins.
            for (int i = 0; i < serverList.size(); i++) {
                if (serverList.get(i).getLatency() >= 0L) {
                    ++serversWorking;

                    if (serverList.get(i).getLatency() < lowestLatency || lowestLatencyId == -1) {
                        lowestLatencyId = serverList.get(i).getId();
                        lowestLatency = serverList.get(i).getLatency();
                        lowestLatencyServerIndex = i;
                    }
                }
            }

            Log.e("background test", "background test user servers working: " + serversWorking);

            if (serversWorking > 0 && lowestLatencyServerIndex != -1) {
                // The winning id is saved in preferences and becomes selectedServerId, so the name
                // lookup in collectDeviceInfo finds it.
                PrefsStore.setTestsServer(this, String.valueOf(lowestLatencyId));
                selectedServerId = String.valueOf(lowestLatencyId);

                serverTasks.clear();
                // serverTasks is cleared first so that pickServer and pickPingServers see only
                // this one server, in its latency, download and upload roles.
                serverTasks.add(new ServerInfo2(serverList.get(lowestLatencyServerIndex).getServer().getHost(), serverList.get(lowestLatencyServerIndex).getServer().getPort(), ServerInfo2.ROLE_LATENCY, isTestMethodSpecific, !isTestMethodSpecific, serverList.get(lowestLatencyServerIndex).getLatency(), false));
                // The download entry uses the same URL with "speedtest.php" replaced by
                // "simple.download.test"; the latency and upload entries keep the original URL.
                serverTasks.add(new ServerInfo2(serverList.get(lowestLatencyServerIndex).getServer().getHost().replace("speedtest.php", "simple.download.test"), serverList.get(lowestLatencyServerIndex).getServer().getPort(), ServerInfo2.ROLE_DOWNLOAD, isTestMethodSpecific, !isTestMethodSpecific, serverList.get(lowestLatencyServerIndex).getLatency(), false));
                serverTasks.add(new ServerInfo2(serverList.get(lowestLatencyServerIndex).getServer().getHost(), serverList.get(lowestLatencyServerIndex).getServer().getPort(), ServerInfo2.ROLE_UPLOAD, isTestMethodSpecific, !isTestMethodSpecific, serverList.get(lowestLatencyServerIndex).getLatency(), false));

                // Statuses are set to match the fallback entries: 1 under method "0", otherwise 0.
                if (isTestMethodSpecific) {
                    this.pingStatus = 1;
                    this.downloadStatus = 1;
                    this.uploadStatus = 1;
                } else {
                    this.pingStatus = 0;
                    this.downloadStatus = 0;
                    this.uploadStatus = 0;
                }
                this.serverSelection = 1;
            } else {
                // No user server answered, so the tests are not started.
                returnStatus = 0;
                this.serverSelection = 0;
            }
        }

        return returnStatus;
    }

    /**
     * Sends the combined result when statistics are enabled and no figure is -1. It then runs the
     * location and device step, clears running, frees the packet buffers and sends the end event.
     */
    private void finishTests(String networkInfo) {
        if (PrefsStore.getSentStatisticsEnabled(this.getApplicationContext()) && this.downloadResult != -1 && this.uploadResult != -1 && this.latencyResult != -1) {
            SpeedTestApi.sendResult(String.valueOf(this.downloadResult), String.valueOf(this.uploadResult), String.valueOf(this.latencyResult), String.valueOf(DownloadTask.limitFactor), String.valueOf(this.downloadServerCount), String.valueOf(UploadTask.sampleCount), String.valueOf(this.uploadServerCount), String.valueOf(LatencyTester.serverRunCount), String.valueOf(this.networkType), this.connectionType, String.valueOf(this.networkCode), String.valueOf(DeviceInfo.getScaledVersionCode(this.getApplicationContext())), this.pingStatus == 1 && this.downloadStatus == 1 && this.uploadStatus == 1);
        }

        // runMeasurement is called before running is cleared; its report goes out from the
        // location callback.
        this.runMeasurement(ip, ispName, org, this.latencyResult, this.downloadResult, this.uploadResult, this.networkType, this.connectionType);

        running = false;
        SpeedTestApp.clearPackets();

        ((SpeedTestApp) this.getApplication()).getTracker(SpeedTestApp.TrackerType.APP_TRACKER)
                .send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("bg_t_end").build());
    }

    /**
     * True when no DownloadTask is running. An empty list gives true, so a run with no usable
     * download server skips the wait.
     */
    private boolean downloadsFinished(List<DownloadTask> downloadTaskList) {
        boolean downloadsFinished = true;

        for (int i = 0; i < downloadTaskList.size(); i++) {
            if (downloadTaskList.get(i).running) {
                downloadsFinished = false;
                break;
            }
        }

        return downloadsFinished;
    }

    /**
     * Fills serverTasks when the server data did not cover the selected server. It loads by the
     * selected id when the default list loads and an id is set, and by the device country
     * otherwise.
     */
    private void loadCachedServers() {
        ArrayList<ServerInfo2> latencyServers = new ArrayList<ServerInfo2>();
        ArrayList<ServerInfo2> downloadServers = new ArrayList<ServerInfo2>();
        ArrayList<ServerInfo2> uploadServers = new ArrayList<ServerInfo2>();

        // "-1" is the unset id and leads to the country lookup. loadDefaultServers runs only when
        // serverList is not null, and a false result from it also chooses the country path.
        if (serverList != null && SpeedTestApi.loadDefaultServers(serverList) && !selectedServerId.equals("-1")) {
            latencyServers = ServerRepository.loadServersById(selectedServerId, ServerRepository.LATENCY);
            downloadServers = ServerRepository.loadServersById(selectedServerId, ServerRepository.DOWNLOAD);
            uploadServers = ServerRepository.loadServersById(selectedServerId, ServerRepository.UPLOAD);

        } else {
            latencyServers = ServerRepository.loadServersByCountry(DeviceInfo.getCountryCode(this), ServerRepository.LATENCY);
            downloadServers = ServerRepository.loadServersByCountry(DeviceInfo.getCountryCode(this), ServerRepository.DOWNLOAD);
            uploadServers = ServerRepository.loadServersByCountry(DeviceInfo.getCountryCode(this), ServerRepository.UPLOAD);

        }

        // Latency entries are added as returned, with no duplicate check. Download and upload
        // entries are rebuilt from URL and port so that repeats get the duplicate mark.
        for (int i = 0; i < latencyServers.size(); i++) {
            this.serverTasks.add(latencyServers.get(i));
        }

        ServerAddress address;
        for (int i = 0; i < downloadServers.size(); i++) {
            address = new ServerAddress(downloadServers.get(i).getUrl(), downloadServers.get(i).getPort());
            if (!containsServer(address, ServerInfo2.ROLE_DOWNLOAD)) {
                this.serverTasks.add(new ServerInfo2(address, ServerInfo2.ROLE_DOWNLOAD, false));
            } else {
                this.serverTasks.add(new ServerInfo2(address, ServerInfo2.ROLE_DOWNLOAD, true));
            }

        }

        for (int i = 0; i < uploadServers.size(); i++) {
            address = new ServerAddress(uploadServers.get(i).getUrl(), uploadServers.get(i).getPort());
            if (!containsServer(address, ServerInfo2.ROLE_UPLOAD)) {
                this.serverTasks.add(new ServerInfo2(address, ServerInfo2.ROLE_UPLOAD, false));
            } else {
                this.serverTasks.add(new ServerInfo2(address, ServerInfo2.ROLE_UPLOAD, true));
            }
        }

    }

    /**
     * True when no UploadTask is running, and true at once for an empty list.
     */
    private boolean uploadsFinished(List<UploadTask> uploadTaskList) {
        boolean uploadsFinished = true;

        for (int i = 0; i < uploadTaskList.size(); i++) {
            if (uploadTaskList.get(i).running) {
                uploadsFinished = false;
                break;
            }
        }

        return uploadsFinished;
    }

    /**
     * Returns the servers the latency stage pings, taken in serverTasks order, so earlier entries
     * win when more than three qualify.
     */
    private ArrayList<ServerInfo2> pickPingServers() {
        ArrayList<ServerInfo2> pingEligibleServers = new ArrayList<ServerInfo2>();
        for (int i = 0; i < serverTasks.size(); i++) {
            ServerInfo2 serverTask = serverTasks.get(i);
            // Allows at most 3 ping servers, each with a distinct test URL and port. Secure entries
            // and entries without a role are skipped, and the same connected/tested rule as
            // pickServer applies, using pingStatus.
            if (pingEligibleServers.size() < 3 && !containsTask(pingEligibleServers, serverTask) && !serverTask.isSecure() && serverTask.getRole() != ServerInfo2.ROLE_NONE) {
                if ((serverTask.isConnected() && pingStatus == 1) || (serverTask.isTested() && pingStatus == 0)) {
                    pingEligibleServers.add(serverTask);
                }
            }
        }

        return pingEligibleServers;
    }

    /**
     * Resets every shared counter, limit and stop flag before a run, since the task classes keep
     * them in static fields. It then records the network details and starts the chain with
     * runPingTest.
     */
    private void startTest() {
        running = true;
        // The CPU reading is scaled by 100 and rounded, so 0.237 becomes 24; collectDeviceInfo
        // takes the matching end reading.
        this.cpuStart = Math.round(DeviceInfo.getCpuUsage() * 100.0F);
        this.cpuEnd = 0;
        this.pingSum = 0;
        this.pingCount = 0;

        // Both stages get a limit of 9000; the upload scaling uses a tenth of it.
        DownloadTask.timeLimit = 9000;
        DownloadTask.limitFactor = 9;

        UploadTask.timeLimit = 9000;
        UploadTask.sampleCount = 9;

        // -1 marks each result as not yet measured, and finishTests checks for it before sending.
        this.downloadResult = -1;
        this.uploadResult = -1;
        this.latencyResult = -1;
        this.downloadBytes = -1L;
        this.uploadBytes = -1L;
        // Integer division drops the milliseconds, leaving whole seconds.
        this.startSeconds = System.currentTimeMillis() / 1000L;
        this.uploadServerCount = 0;
        this.downloadServerCount = 0;

        // The stop flags are static, so one left true from an earlier run would stop this run's
        // stages; they are cleared here.
        DownloadTask.stopped = false;
        UploadTask.cancelled = false;
        LatencyTester.stopped = false;
        // The shared byte counters and first-byte clocks start from 0, as MainActivity sets them.
        DownloadTask.bytesRead = 0;
        DownloadTask.firstByteTime = 0;
        UploadTask.bytesSent = 0;
        UploadTask.firstReplyTime = 0;

        // Network type, code and connection type are read once per run and used by the tasks and
        // the final result.
        this.networkType = ConnectivityChecker.getNetworkType(this.getApplicationContext());
        this.networkCode = ConnectivityChecker.getNetworkCode(this.getApplicationContext());
        this.connectionType = ConnectivityChecker.getConnectionType(this.getApplicationContext());

        ((SpeedTestApp) this.getApplication()).getTracker(SpeedTestApp.TrackerType.APP_TRACKER)
                .send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("bg_t_begin").build());

        this.runPingTest();
    }

    /**
     * First stage: measures latency on the servers from pickPingServers, reports it and starts the
     * download stage.
     */
    private void runPingTest() {
        LatencyTester latencyTester = new LatencyTester(this.pingStatus, this.pickPingServers(), this.networkType, this.getApplicationContext());
        // run() is called directly, not in a new thread, so it executes on this worker thread
        // before the wait loop, which then waits while the tester's running flag stays set.
        latencyTester.run();

        while (latencyTester.running) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // A stopped latency stage stores and reports nothing, and the chain ends here.
        if (!LatencyTester.stopped) {
            // A positive latency is truncated to an int and reported with 0 bytes and 0 servers.
            if (LatencyTester.LatencyStats.getReportedLatency() > 0L) {
                ((SpeedTestApp) this.getApplication()).getTracker(SpeedTestApp.TrackerType.APP_TRACKER)
                        .send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("bg_t_ping").setValue(this.pingStatus).build());

                this.latencyResult = (int) LatencyTester.LatencyStats.getReportedLatency();
                this.reportToServer(this, "latency", DeviceInfo.getCountryCode(this.getApplicationContext()), this.longitude, this.latitude, this.precision, this.fixType, this.startSeconds, 1, (int) LatencyTester.LatencyStats.getReportedLatency(), 0L, this.pingStatus == 0, 0, Build.VERSION.RELEASE, DeviceInfo.getVersionCode(this.getApplicationContext()), resultJson.toString(), errorFlag);

            } else {
                ((SpeedTestApp) this.getApplication()).getTracker(SpeedTestApp.TrackerType.APP_TRACKER)
                        .send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("bg_t_ping_err").setValue(this.pingStatus).build());
                // Same rule as the other stages: 0 when servers existed but no latency came back,
                // -1 when the ping status was -1.
                if (this.pingStatus != -1) {
                    this.latencyResult = 0;
                    this.reportToServer(this, "latency", DeviceInfo.getCountryCode(this.getApplicationContext()), this.longitude, this.latitude, this.precision, this.fixType, this.startSeconds, 1, 0, 0L, this.pingStatus == 0, 0, Build.VERSION.RELEASE, DeviceInfo.getVersionCode(this.getApplicationContext()), resultJson.toString(), errorFlag);
                } else {
                    this.latencyResult = -1;
                    this.reportToServer(this, "latency", DeviceInfo.getCountryCode(this.getApplicationContext()), this.longitude, this.latitude, this.precision, this.fixType, this.startSeconds, 1, -1, 0L, this.pingStatus == 0, 0, Build.VERSION.RELEASE, DeviceInfo.getVersionCode(this.getApplicationContext()), resultJson.toString(), errorFlag);
                }
            }

            // Freezes the latency stats before the download stage starts.
            LatencyTester.LatencyStats.setStopped(true);

            Log.e("background test", "background test latency: " + latencyResult);

            if (BackgroundTestService.running) {
                this.runDownloadTests(networkInfo);
            }

        }
    }

    /**
     * Builds a new resultJson snapshot of device and SIM identifiers, operator, Wi-Fi, cell,
     * signal, traffic, memory and run data. It runs at the start of the service and again in
     * runMeasurement, so the stage reports carry the first snapshot and the final report carries
     * the second.
     */
    private void collectDeviceInfo() {
        // Cell indexes restart at 0 for each snapshot and are passed to the cell methods.
        this.cellIndex = 0;
        this.cellSubIndex = 0;
        this.cpuEnd = Math.round(DeviceInfo.getCpuUsage() * 100.0F);
        // A fresh object, so values from the previous snapshot do not remain.
        this.resultJson = new JSONObject();
        DeviceInfo.getDeviceId(this, this.resultJson);
        DeviceInfo.getSubscriberId(this, this.resultJson);
        DeviceInfo.getSimOperatorName(this, this.resultJson);
        DeviceInfo.getSimOperatorCode(this, this.resultJson);
        DeviceInfo.getSimCountryIso(this, this.resultJson);
        DeviceInfo.getNetworkOperatorName(this, this.resultJson);
        DeviceInfo.getNetworkOperator(this, this.resultJson);
        DeviceInfo.getNetworkCountryIso(this, this.resultJson);
        WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Wi-Fi signal is added only when Wi-Fi is enabled and connection info exists; the three
        // calls pass indexes 0, 1 and 2.
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                DeviceInfo.getWifiRssi(this, wifiInfo, 0, this.resultJson);
                DeviceInfo.getWifiRssi(this, wifiInfo, 1, this.resultJson);
                DeviceInfo.getWifiRssi(this, wifiInfo, 2, this.resultJson);
            }
        }

        DeviceInfo.putNonEmptyString(Build.MANUFACTURER, this.resultJson, "22");
        DeviceInfo.putNonEmptyString(Build.MODEL, this.resultJson, "23");
        DeviceInfo.putTrafficStats(this.resultJson);
        DeviceInfo.getCellLocationDetails(this, this.resultJson, this.cellIndex, this.cellSubIndex);
        DeviceInfo.getNeighboringCellsInfo(this, this.resultJson, this.cellIndex, this.cellSubIndex);
        DeviceInfo.getAllCellInfoText(this, this.resultJson, this.cellIndex, this.cellSubIndex);
        // Signal values come from the listener registered in onHandleIntent; until its first
        // callback they are its defaults of 99.
        if (this.signalListener != null) {
            DeviceInfo.putSignalDbm(this.resultJson, this.signalListener.signalDbm);
            DeviceInfo.putSignalAsu(this.resultJson, this.signalListener.signalAsu);
        }

        DeviceInfo.putNetworkType(this, this.resultJson);
        DeviceInfo.getLocalIpAddress(this.resultJson);
        DeviceInfo.putOsVersion(this.resultJson);
        DeviceInfo.getAppTrafficReport(this, this.resultJson);
        DeviceInfo.putMemoryInfo(this, this.resultJson);

        String serverName;
        try {
            if (this.resultJson != null) {
                this.resultJson.put("42", this.cpuStart);
                this.resultJson.put("43", this.cpuEnd);
                // Integer average of the ping samples: a pingSum of 250 over 3 gives 83. It is 0
                // when there is no sample, which also avoids dividing by zero.
                if (this.pingCount != 0) {
                    this.resultJson.put("44", this.pingSum / this.pingCount);
                } else {
                    this.resultJson.put("44", 0);
                }

                this.resultJson.put("48", DeviceInfo.getVersionName(this.getApplicationContext()));

                // The name is found by matching each server's id as a string. "Auto" stays when no
                // id is set, no server matches, or serverList is null.
                if (this.selectedServerId != null && this.serverList != null && !TextUtils.isEmpty(this.selectedServerId)) {
                    String selectedId = this.selectedServerId;
                    serverName = "Auto";
                    for (int i = 0; i < this.serverList.size(); i++) {
                        String idStr = String.valueOf(this.serverList.get(i).getId());
                        if (idStr.equals(selectedId)) {
                            serverName = this.serverList.get(i).getName();
                            break;
                        }
                    }
                } else {
                    serverName = "Auto";
                }

                // Stores whether the test-method preference is "1".
                this.resultJson.put("49", PrefsStore.getTestMethod(this).equals("1"));
                this.resultJson.put("50", serverName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * serverTasks is created here rather than at its declaration. The service lifecycle runs
     * onCreate before onHandleIntent, so selectServers can clear it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        serverTasks = new ArrayList<ServerInfo2>();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, and unregisters the signal
     * listener once runTests returns.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.e("background test", "background test started");

        // The listener is registered before the first snapshot so that later signal updates can
        // reach collectDeviceInfo.
        this.signalListener = new SignalListener();
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        telephonyManager.listen(this.signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

        // The saved server id is read before selection, which may replace it with the fastest user
        // server.
        this.selectedServerId = PrefsStore.getTestsServer(this);
        this.collectDeviceInfo();
        this.runTests();
        // The whole test chain has run, so the listener is released.
        telephonyManager.listen(this.signalListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Keeps the latest signal level, dBm and ASU readings in public fields that collectDeviceInfo
     * reads; the value 99 stays until the first callback.
     */
    public static class SignalListener extends PhoneStateListener {
        public int signalLevel = 0;
        public int signalDbm = 99;
        public int signalAsu = 99;

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            // Each callback overwrites all three values from the new SignalStrength.
            this.signalLevel = DeviceInfo.getSignalLevel(signalStrength);
            this.signalDbm = DeviceInfo.getSignalDbm(signalStrength);
            this.signalAsu = DeviceInfo.getSignalAsu(signalStrength);
        }
    }
}
