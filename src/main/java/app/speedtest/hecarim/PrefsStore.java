/*
 * Wraps SharedPreferences access for the app behind static getter and setter pairs, each opening
 * the named file and writing with a synchronous commit whose boolean result is returned. Values
 * are spread over the files "arbor_prefs" and "myPrefs" and the default preferences.
 * saveSpeedResult and saveDetailedResult read a JSON array string, append one validated object,
 * and write the whole string back. getDetailedResult reads the last element of the mesh array. A
 * getter and its setter must use the same file and key to see each other's values.
 */
package app.speedtest.hecarim;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrefsStore {

    /**
     * Key names inside the two named files; the default-preferences getters further down use
     * inline key literals instead.
     */
    private static final String KEY_GPS_ITEMS_JSON = "gps_items_json";
    private static final String KEY_MESH_JSON = "mesh_json";
    private static final String KEY_LOGIN_PREFERENCE = "login_preference";
    private static final String KEY_CONFIG_VERSION = "config_version";
    private static final String KEY_USER_SERVERS_DATA = "user_servers_data";
    private static final String KEY_INIT_DATA = "init_data";
    private static final String KEY_BHV_GPS = "bhv_gps";
    private static final String KEY_BHV_SEND = "bhv_send";
    private static final String KEY_TESTER_SERVICE_LAST_RUN = "tester_service_last_run";
    private static final String KEY_LAST_SEND_TIMESTAMP = "last_send_timestamp";
    private static final String KEY_LAST_SEND_MESH_TIMESTAMP = "last_send_mesh_timestamp";
    private static final String KEY_VOTE_INTERVAL = "voteinterval";
    private static final String KEY_SOCKET_TIMEOUT = "sockettimeout";
    private static final String KEY_LAST_IP = "last_ip";
    private static final String KEY_TESTS_COUNTER = "testsCounter";
    private static final String KEY_TESTS_SERVER = "tests_server";
    private static final String KEY_SMART_ADS_FIRST = "smart_ads_first";
    private static final String KEY_SMART_ADS_REMOVE = "smart_ads_remove";
    private static final String KEY_VOTE_AND_REMOVE_CLICKED = "vote_and_remove_clicked";

    /**
     * Appends one record to the array stored under mesh_json. Any exception, for example
     * unparseable stored JSON, is swallowed and nothing is written.
     */
    public static void saveDetailedResult(Context context, SpeedRecord record) {
        String json = getMeshJson(context);
        try {
            JSONArray array = TextUtils.isEmpty(json) ? new JSONArray() : new JSONArray(json);
            if (array == null) return;
            // 91.0 and 181.0 lie just outside the valid latitude and longitude ranges and act as
            // "unset" markers, matching the defaults getDetailedResult uses. Records with an empty
            // host, an unset coordinate or an id of 0 or less are dropped.
            if (TextUtils.isEmpty(record.getHost()) || record.getLatitude() == 91.0 || record.getLongitude() == 181.0 ||
                    record.getId() <= 0)
                return;
            JSONObject item = new JSONObject();
            // Numeric string keys form the stored format: 100–104 hold id, host, latitude,
            // longitude and distance, and the rest copy the record's numbered fields under the
            // same number.
            item.put("100", record.getId());
            item.put("101", record.getHost());
            item.put("102", record.getLatitude());
            item.put("103", record.getLongitude());
            item.put("104", record.getDistance());
            item.put("6", record.getField6());
            item.put("7", record.getField7());
            item.put("8", record.getField8());
            item.put("15", record.getField15());
            item.put("16", record.getField16());
            item.put("17", record.getField17());
            item.put("18", record.getField18());
            item.put("19", record.getField19());
            item.put("20", record.getField20());
            item.put("25", record.getField25());
            item.put("26", record.getField26());
            item.put("27", record.getField27());
            array.put(item);
            // Each call adds one element and rewrites the whole array; only setMeshJson replaces
            // it outright.
            setMeshJson(context, array.toString());
        } catch (Exception ex) {
        }
    }

    /**
     * Replaces the entire mesh array string; passing "" makes the next save start from an empty
     * array.
     */
    public static boolean setMeshJson(Context context, String meshJson) {
        SharedPreferences.Editor editor = context.getSharedPreferences("arbor_prefs", Context.MODE_MULTI_PROCESS).edit();
        editor.putString(KEY_MESH_JSON, meshJson);
        return editor.commit();
    }

    /**
     * Same append-and-rewrite scheme as saveDetailedResult, but into gps_items_json with keys
     * "0"–"5", and with the same rules for skipping records.
     */
    public static void saveSpeedResult(Context context, ServerInfo info) {
        String json = getGpsItemsJson(context);
        try {
            JSONArray array = TextUtils.isEmpty(json) ? new JSONArray() : new JSONArray(json);
            if (array == null) return;
            // Same rejection rule as for detailed results: empty host, 91.0 or 181.0 as an unset
            // coordinate, or an id of 0 or less.
            if (TextUtils.isEmpty(info.getHost()) || info.getLatitude() == 91.0 || info.getLongitude() == 181.0 ||
                    info.getId() <= 0)
                return;
            JSONObject item = new JSONObject();
            // Keys 0–5 hold id, host, latitude, longitude, distance and the secure flag.
            item.put("0", info.getId());
            item.put("1", info.getHost());
            item.put("2", info.getLatitude());
            item.put("3", info.getLongitude());
            item.put("4", info.getDistance());
            item.put("5", info.getSecureFlag());
            array.put(item);
            setGpsItemsJson(context, array.toString());
        } catch (Exception ex) {
        }
    }

    /**
     * Overwrites the whole stored array of speed results.
     */
    public static boolean setGpsItemsJson(Context context, String gpsItemsJson) {
        SharedPreferences.Editor editor = context.getSharedPreferences("arbor_prefs", Context.MODE_MULTI_PROCESS).edit();
        editor.putString(KEY_GPS_ITEMS_JSON, gpsItemsJson);
        return editor.commit();
    }

    /**
     * Rebuilds only id, host, latitude, longitude and distance from the most recently appended
     * mesh item; fields 6–27 are not restored.
     */
    public static SpeedRecord getDetailedResult(Context context) {
        SpeedRecord record = new SpeedRecord();
        String json = getMeshJson(context);
        try {
            JSONArray array = TextUtils.isEmpty(json) ? new JSONArray() : new JSONArray(json);
            if (array == null || array.length() <= 0)
                return record;
            // The last element is the newest. Stored [{"100":5},{"100":7}] yields id 7, host "",
            // latitude 91.0, longitude 181.0 and distance 0.
            JSONObject item = array.optJSONObject(array.length() - 1);
            if (item != null) {
                record.setId(item.optLong("100", 0));
                record.setHost(item.optString("101", ""));
                record.setLatitude(item.optDouble("102", 91.0));
                record.setLongitude(item.optDouble("103", 181.0));
                record.setDistance(item.optInt("104", 0));
            }
        } catch (Exception ignored) {

        }
        // On empty or unparseable storage the record keeps whatever its no-argument constructor
        // set.
        return record;
    }

    /**
     * Returns "" when nothing is stored, which the save methods treat as an empty array.
     */
    public static String getMeshJson(Context context) {
        return context.getSharedPreferences("arbor_prefs", Context.MODE_MULTI_PROCESS).getString(
                KEY_MESH_JSON, "");
    }

    public static String getGpsItemsJson(Context context) {
        return context.getSharedPreferences("arbor_prefs", Context.MODE_MULTI_PROCESS).getString(
                KEY_GPS_ITEMS_JSON, "");
    }

    /**
     * Login preference, servers data, init data, tests counter, tests server and the
     * vote-and-remove flag open "myPrefs" with MODE_PRIVATE; the other myPrefs values use
     * MODE_MULTI_PROCESS on the same file.
     */
    public static boolean setLoginPreference(Context context, String loginPreference) {
        SharedPreferences.Editor editor = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit();
        editor.putString(KEY_LOGIN_PREFERENCE, loginPreference);
        return editor.commit();
    }

    public static String getLoginPreference(Context context) {
        return context.getSharedPreferences("myPrefs",
                Context.MODE_PRIVATE).getString(KEY_LOGIN_PREFERENCE, "");
    }

    public static boolean setConfigVersion(Context context, int configVersion) {
        SharedPreferences.Editor editor = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS).edit();
        editor.putInt(KEY_CONFIG_VERSION, configVersion);
        return editor.commit();
    }

    /**
     * Returns 1 when setConfigVersion has never been called.
     */
    public static int getConfigVersion(Context context) {
        return context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS).getInt(
                KEY_CONFIG_VERSION, 1);
    }

    public static boolean setUserServersData(Context context, String userServersData) {
        SharedPreferences.Editor editor = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit();
        editor.putString(KEY_USER_SERVERS_DATA, userServersData);
        return editor.commit();
    }

    public static String getUserServersData(Context context) {
        return context.getSharedPreferences("myPrefs",
                Context.MODE_PRIVATE).getString(KEY_USER_SERVERS_DATA, "");
    }

    /**
     * The value is stored under init_data despite the parameter name.
     */
    public static boolean setInitData(Context context, String usersData) {
        SharedPreferences.Editor editor = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit();
        editor.putString(KEY_INIT_DATA, usersData);
        return editor.commit();
    }

    public static String getInitData(Context context) {
        return context.getSharedPreferences("myPrefs",
                Context.MODE_PRIVATE).getString(KEY_INIT_DATA, "");
    }

    public static boolean setBhvGps(Context context, int bhvGps) {
        SharedPreferences.Editor editor = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS).edit();
        editor.putInt(KEY_BHV_GPS, bhvGps);
        return editor.commit();
    }

    /**
     * Returns 10 until setBhvGps stores another value.
     */
    public static int getBhvGps(Context context) {
        return context.getSharedPreferences("myPrefs",
                Context.MODE_MULTI_PROCESS).getInt(KEY_BHV_GPS, 10);
    }

    public static boolean setBhvSend(Context context, int bhvSend) {
        SharedPreferences.Editor editor = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS).edit();
        editor.putInt(KEY_BHV_SEND, bhvSend);
        return editor.commit();
    }

    /**
     * Returns 1440 until setBhvSend stores another value.
     */
    public static int getBhvSend(Context context) {
        return context.getSharedPreferences("myPrefs",
                Context.MODE_MULTI_PROCESS).getInt(KEY_BHV_SEND, 1440);
    }

    /**
     * Stored in "arbor_prefs", like the send timestamps and last IP, not in "myPrefs".
     */
    public static boolean setTesterServiceLastRun(Context context, long lastRun) {
        SharedPreferences.Editor editor = context.getSharedPreferences("arbor_prefs", Context.MODE_MULTI_PROCESS).edit();
        editor.putLong(KEY_TESTER_SERVICE_LAST_RUN, lastRun);
        return editor.commit();
    }

    /**
     * Returns 0 when no run was recorded.
     */
    public static long getTesterServiceLastRun(Context context) {
        return context.getSharedPreferences("arbor_prefs", Context.MODE_MULTI_PROCESS).getLong(
                KEY_TESTER_SERVICE_LAST_RUN, 0);
    }

    public static boolean setLastSendTimestamp(Context context, long lastSend) {
        SharedPreferences.Editor editor = context.getSharedPreferences("arbor_prefs", Context.MODE_MULTI_PROCESS).edit();
        editor.putLong(KEY_LAST_SEND_TIMESTAMP, lastSend);
        return editor.commit();
    }

    /**
     * Returns 0 when nothing was sent yet.
     */
    public static long getLastSendTimestamp(Context context) {
        return context.getSharedPreferences("arbor_prefs", Context.MODE_MULTI_PROCESS).getLong(
                KEY_LAST_SEND_TIMESTAMP, 0);
    }

    /**
     * Kept apart from the plain send timestamp, so the two can advance independently.
     */
    public static boolean setLastSendMeshTimestamp(Context context, long lastSendMesh) {
        SharedPreferences.Editor editor = context.getSharedPreferences("arbor_prefs", Context.MODE_MULTI_PROCESS).edit();
        editor.putLong(KEY_LAST_SEND_MESH_TIMESTAMP, lastSendMesh);
        return editor.commit();
    }

    public static long getLastSendMeshTimestamp(Context context) {
        return context.getSharedPreferences("arbor_prefs", Context.MODE_MULTI_PROCESS).getLong(
                KEY_LAST_SEND_MESH_TIMESTAMP, 0);
    }

    public static boolean setVoteInterval(Context context, int voteinterval) {
        SharedPreferences.Editor editor = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS).edit();
        editor.putInt(KEY_VOTE_INTERVAL, voteinterval);
        return editor.commit();
    }

    /**
     * Returns 3 when unset.
     */
    public static int getVoteInterval(Context context) {
        return context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS).getInt(
                KEY_VOTE_INTERVAL, 3);
    }

    public static boolean setSocketTimeout(Context context, float socketTimeout) {
        SharedPreferences.Editor editor = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS).edit();
        editor.putFloat(KEY_SOCKET_TIMEOUT, socketTimeout);
        return editor.commit();
    }

    /**
     * Returns 1f when unset; the value is stored as a float, so reading it with getInt would fail.
     */
    public static float getSocketTimeout(Context context) {
        return context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS).getFloat(
                KEY_SOCKET_TIMEOUT, 1f);
    }

    /**
     * Stored in "arbor_prefs"; getLastIp reads the same file and key.
     */
    public static boolean setLastIp(Context context, String lastIp) {
        SharedPreferences.Editor editor = context.getSharedPreferences("arbor_prefs", Context.MODE_MULTI_PROCESS).edit();
        editor.putString(KEY_LAST_IP, lastIp);
        return editor.commit();
    }

    public static boolean setTestsCounter(Context context, int testsCount) {
        SharedPreferences.Editor editor = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit();
        editor.putInt(KEY_TESTS_COUNTER, testsCount);
        return editor.commit();
    }

    /**
     * Returns 0 before the first setTestsCounter call.
     */
    public static int getTestsCounter(Context context) {
        return context.getSharedPreferences("myPrefs",
                Context.MODE_PRIVATE).getInt(KEY_TESTS_COUNTER, 0);
    }

    public static boolean setTestsServer(Context context, String testsServer) {
        SharedPreferences.Editor editor = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit();
        editor.putString(KEY_TESTS_SERVER, testsServer);
        return editor.commit();
    }

    /**
     * Returns the string "-1" when no server was stored.
     */
    public static String getTestsServer(Context context) {
        return context.getSharedPreferences("myPrefs",
                Context.MODE_PRIVATE).getString(KEY_TESTS_SERVER, "-1");
    }

    public static String getLastIp(Context context) {
        return context.getSharedPreferences("arbor_prefs", Context.MODE_MULTI_PROCESS).getString(KEY_LAST_IP, "");
    }

    /**
     * Reads the default preferences file; the value is a string, "0" when unset.
     */
    public static String getTestMethod(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("test_method", "0");
    }

    /**
     * Statistics sending counts as enabled unless the user cleared the option.
     */
    public static boolean getSentStatisticsEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sentStatisticsCbx",
                true);
    }

    public static boolean getOptimizeData(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("optimize_data",
                true);
    }

    /**
     * The checkbox defaults to true, giving 100; when unchecked the result is 500.
     */
    public static int getAnimationDuration(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("animationCbx",
                true) ? 100 : 500;
    }

    public static boolean setSmartAdsFirst(Context context, int smartAdsFirst) {
        SharedPreferences.Editor editor = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS).edit();
        editor.putInt(KEY_SMART_ADS_FIRST, smartAdsFirst);
        return editor.commit();
    }

    /**
     * Returns 0 when unset.
     */
    public static int getSmartAdsFirst(Context context) {
        return context.getSharedPreferences("myPrefs",
                Context.MODE_MULTI_PROCESS).getInt(KEY_SMART_ADS_FIRST, 0);
    }

    public static boolean setSmartAdsRemove(Context context, int smartAdsRemove) {
        SharedPreferences.Editor editor = context.getSharedPreferences("myPrefs", Context.MODE_MULTI_PROCESS).edit();
        editor.putInt(KEY_SMART_ADS_REMOVE, smartAdsRemove);
        return editor.commit();
    }

    /**
     * Returns 0 when unset; kept apart from the smart_ads_first value.
     */
    public static int getSmartAdsRemove(Context context) {
        return context.getSharedPreferences("myPrefs",
                Context.MODE_MULTI_PROCESS).getInt(KEY_SMART_ADS_REMOVE, 0);
    }

    public static boolean setVoteAndRemoveClicked(Context context, boolean clicked) {
        SharedPreferences.Editor editor = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_VOTE_AND_REMOVE_CLICKED, clicked);
        return editor.commit();
    }

    /**
     * Returns false until setVoteAndRemoveClicked stores true.
     */
    public static boolean getVoteAndRemoveClicked(Context context) {
        return context.getSharedPreferences("myPrefs",
                Context.MODE_PRIVATE).getBoolean(KEY_VOTE_AND_REMOVE_CLICKED, false);
    }
}
