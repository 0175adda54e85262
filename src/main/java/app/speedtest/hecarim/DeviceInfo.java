/*
 * Static helpers that read device, telephony, Wi-Fi, network, CPU, memory and app details from
 * Android services and from /proc and /sys files. Most of them take an optional JSONObject and
 * store what they read in it under fixed numeric-string keys. They skip the store when the object
 * is null and return a display string or number as well. The class keeps no fields, so the only
 * state shared between calls is the JSON object the caller passes in. JSON errors are printed and
 * otherwise ignored, so a failed put never stops the caller.
 */
package app.speedtest.hecarim;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.NeighboringCellInfo;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONException;
import org.json.JSONObject;

import pt.speedtest.ezreals.R;

/**
 * Holds only static methods and one nested file filter. Several methods write to the same key
 * ("15", "16", "45", "18"–"20", "47"), so the last call made for a given JSON object decides what
 * that key holds.
 */
public class DeviceInfo {

    /**
     * On API 17 and later the count comes from the runtime's available processors. Older versions
     * count cpuN directories under /sys, which can include cores that are currently offline. The
     * result starts at 1, so the directory path keeps that floor only when the listing fails.
     */
    public static int getCpuCount() {
        int mCoreCount = 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mCoreCount = Runtime.getRuntime().availableProcessors();
        } else {
            mCoreCount = countCpuDirectories();
        }
        return mCoreCount;
    }

    /**
     * Turns a 0–31 signal level into a percentage by scaling against 31. For example, level 15
     * gives round(1500 / 31.0) = 48 and level 31 gives 100. A level of 99 or more returns -1 as
     * "no reading". When the current network type reported by ConnectivityChecker is LTE, the
     * level is not scaled but only offset by 3.
     */
    public static int toSignalPercent(int level, Context mContext) {
        if (level >= 99) {
            return -1;
        } else {
            if (ConnectivityChecker.getNetworkType(mContext) == TelephonyManager.NETWORK_TYPE_LTE) {
                return level + 3;
            } else {
                return (int) Math.round((level * 100.0) / 31.0);
            }
        }
    }

    /**
     * visualizerStrength picks the unit. 0 gives raw dBm, 1 gives the 0–100 linear mapping of
     * rssiToPercent, and 2 splits the RSSI into 21 levels (0–20) and multiplies by 5, giving 0–100
     * in steps of 5. Any other value returns 0. Only the raw dBm value is also stored in the JSON
     * object, under key "21".
     */
    public static int getWifiRssi(Context mContext, WifiInfo connectionInfo, int visualizerStrength, JSONObject jsonExtraTests) {
        int wifiRssi = 0;
        switch (visualizerStrength) {
            case 0: // RSSI DBM.
                wifiRssi = connectionInfo.getRssi();
                break;
            case 1: // PERCENTAGE.
                wifiRssi = rssiToPercent(connectionInfo.getRssi());
                break;
            case 2: // CALCULATED LEVEL.
                wifiRssi = WifiManager.calculateSignalLevel(connectionInfo.getRssi(), 21) * 5;
                break;
        }
        if (visualizerStrength == 0) {
            if (jsonExtraTests != null) {
                try {
                    jsonExtraTests.put("21", wifiRssi);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return wifiRssi;
    }

    /**
     * Finds SignalStrength's public getLevel by reflection and invokes it with no arguments. If
     * several public methods share that name, the last one in the array that succeeds wins. Any
     * failure, including no such method, leaves -1.
     */
    public static int getSignalLevel(SignalStrength mSignalStrength) {
        int level = -1;
        try {
            Method[] methods = SignalStrength.class.getMethods();
            for (Method mthd : methods) {
                if (mthd.getName().equals("getLevel")) {
                    level = (Integer) mthd.invoke(mSignalStrength);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return level;
    }

    /**
     * The packed int holds the address with its first octet in the low byte, so the bytes are read
     * from lowest to highest. For example, 0x0101A8C0 gives 192.168.1.1. Masking each shifted
     * value with 0xff keeps negative ints, from a last octet of 128 up, from producing negative
     * octets.
     */
    public static String formatIpAddress(int ipAddress) {
        return String.format("%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
    }

    /**
     * Sums the per-UID byte counters for every running process, plus separate totals for YouTube,
     * the two Facebook package names and the listed browsers. A counter below zero, such as
     * TrafficStats.UNSUPPORTED, drops that process from every total. The report text is built only
     * when a JSON object is given; without one the method stores nothing and returns "".
     */
    public static String getAppTrafficReport(Context mActivityCurrent, JSONObject jsonExtraTests) {
        String txtStats = "";
        long totalRecYoutube = 0, totalSenYoutube = 0;
        long totalRecFacebook = 0, totalSenFacebook = 0;
        long totalProcessesRec = 0, totalProcessesSend = 0;
        long totalBrowsersRec = 0, totalBrowsersSend = 0;
        ActivityManager activityManager = (ActivityManager) mActivityCurrent.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        // Matched case-insensitively against whole process names, so a process whose name adds a
        // suffix to one of these packages does not count as a browser.
        String[] browsersPackages = new String[]{"com.android.browser", "com.dolphin.browser.engine", "com.android.chrome", "mobi.mgeek.TunnyBrowser", "com.dolphin.browser.zero", "org.mozilla.firefox", "com.opera.mini.native", "com.opera.browser", "com.opera.mini.native.beta", "com.tencent.ibibo.mtt", "com.uc.browser.en", "com.yandex.browser", "com.ksmobile.cb", "org.mozilla.firefox_beta", "com.apusapps.browser", "com.baidu.browser.inter", "com.cloudmosa.puffinFree", "com.mx.browser", "com.ilegendsoft.mercury", "com.sec.android.app.sbrowser"};
        for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
            // Counters are per UID, so every process that runs under the same UID reports the same
            // pair of numbers here.
            long mReceived = TrafficStats.getUidRxBytes(procInfo.uid);
            long mSent = TrafficStats.getUidTxBytes(procInfo.uid);
            if ((mReceived >= 0) && (mSent >= 0)) {
                totalProcessesRec += mReceived;
                totalProcessesSend += mSent;
            }
            if (procInfo.processName.toLowerCase(Locale.getDefault()).equals("com.google.android.youtube")) {
                if ((mReceived >= 0) && (mSent >= 0)) {
                    // YouTube's totals are assigned rather than added, so they hold the counters
                    // of the last matching process seen. The Facebook and browser totals below
                    // accumulate.
                    totalRecYoutube = mReceived;
                    totalSenYoutube = mSent;
                }
            }
            if (procInfo.processName.toLowerCase(Locale.getDefault()).equals("com.facebook.katana")) {
                if ((mReceived >= 0) && (mSent >= 0)) {
                    totalRecFacebook += mReceived;
                    totalSenFacebook += mSent;
                }
            }
            if (procInfo.processName.toLowerCase(Locale.getDefault()).equals("com.facebook.lite")) {
                if ((mReceived >= 0) && (mSent >= 0)) {
                    totalRecFacebook += mReceived;
                    totalSenFacebook += mSent;
                }
            }
            for (String browsersPackage : browsersPackages) {
                if (procInfo.processName.toLowerCase(Locale.getDefault()).equals(browsersPackage.toLowerCase(Locale.getDefault()))) {
                    if ((mReceived >= 0) && (mSent >= 0)) {
                        totalBrowsersRec += mReceived;
                        totalBrowsersSend += mSent;
                    }
                }
            }
        }
        if (jsonExtraTests != null) {
            try {
                // Keys "28" to "35" are stored in pairs, received then sent, in the same order as
                // the report lines that follow.
                jsonExtraTests.put("28", totalRecYoutube);
                jsonExtraTests.put("29", totalSenYoutube);
                jsonExtraTests.put("30", totalRecFacebook);
                jsonExtraTests.put("31", totalSenFacebook);
                jsonExtraTests.put("32", totalBrowsersRec);
                jsonExtraTests.put("33", totalBrowsersSend);
                jsonExtraTests.put("34", totalProcessesRec);
                jsonExtraTests.put("35", totalProcessesSend);
                // Each line ends in "\n". If a put fails partway through, the text gathered so far
                // is still returned.
                txtStats += "TOTAL YOUTUBE RECEIVED: " + totalRecYoutube + "\n";
                txtStats += "TOTAL YOUTUBE SEND: " + totalSenYoutube + "\n";
                txtStats += "TOTAL FACEBOOK RECEIVED: " + totalRecFacebook + "\n";
                txtStats += "TOTAL FACEBOOK SEND: " + totalSenFacebook + "\n";
                txtStats += "TOTAL BROWSERS RECEIVED: " + totalBrowsersRec + "\n";
                txtStats += "TOTAL BROWSERS SEND: " + totalBrowsersSend + "\n";
                txtStats += "TOTAL PROCESSES RECEIVED: " + totalProcessesRec + "\n";
                txtStats += "TOTAL PROCESSES SEND: " + totalProcessesSend + "\n";
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            txtStats = "";
        }
        return txtStats;
    }

    public static String getPhoneNumber(Context mContextTop) {
        String sPhoneNumberPut = "";
        TelephonyManager telephonyManager = (TelephonyManager) mContextTop.getSystemService(Context.TELEPHONY_SERVICE);
        if (!TextUtils.isEmpty(telephonyManager.getLine1Number())) {
            sPhoneNumberPut = telephonyManager.getLine1Number();
        }
        return sPhoneNumberPut;
    }

    /**
     * For GSM phones this returns the location area code as a decimal string. For CDMA phones it
     * returns the base station latitude and longitude as the raw ints joined by a space. Any other
     * phone type, or a missing location, gives "".
     */
    public static String getCellLocationInfo(Context mContextTop, int netLAC, int netPSC) {
        String cellLocation = "";
        TelephonyManager telephonyManager = (TelephonyManager) mContextTop.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
            GsmCellLocation location = (GsmCellLocation) telephonyManager.getCellLocation();
            if (location != null) {
                cellLocation = Integer.toString(location.getLac());
                int cellid = location.getCid();
                int psc = location.getPsc();
            } else {
                cellLocation = "";
            }
        } else {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                CdmaCellLocation location = (CdmaCellLocation) telephonyManager
                        .getCellLocation();
                if (location != null) {
                    cellLocation = location.getBaseStationLatitude() + " " + location.getBaseStationLongitude();
                    int bs = location.getBaseStationId();
                }
            }
        }
        return cellLocation;
    }

    /**
     * infoType selects the output: 0 is dBm, 1 is ASU level, 2 is the radio type name, and any
     * other value gives "". A cell matches when its id equals netLAC: the base station id for
     * CDMA, the CID for WCDMA and GSM, and the CI for LTE. Every matching cell overwrites the
     * result, so the last match in the list wins. Before API 17, or with no cells, the result is
     * "".
     */
    @SuppressLint("NewApi")
    public static String getCellSignalInfo(Context mContextTop, int netLAC, int netPSC, int infoType) { // 0: DBM // 1: ASU // 2: TYPE
        String cellLocationSignal = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            TelephonyManager tel = (TelephonyManager) mContextTop.getSystemService(Context.TELEPHONY_SERVICE);
            List<CellInfo> cellInfoList = tel.getAllCellInfo();
            if ((cellInfoList != null) && (!cellInfoList.isEmpty())) {
                for (final CellInfo info : cellInfoList) {
                    if (info instanceof CellInfoCdma) {
                        CellInfoCdma cdma = (CellInfoCdma) info;
                        if (netLAC == (cdma.getCellIdentity().getBasestationId())) {
                            switch (infoType) {
                                case 0:
                                    cellLocationSignal = String.valueOf(cdma.getCellSignalStrength().getDbm());
                                    break;
                                case 1:
                                    cellLocationSignal = String.valueOf(cdma.getCellSignalStrength().getAsuLevel());
                                    break;
                                case 2:
                                    cellLocationSignal = "cdma";
                                    break;
                                default:
                                    cellLocationSignal = "";
                                    break;
                            }
                        }
                    } else {
                        // CellInfoWcdma exists only from API 18, so the version is tested before
                        // instanceof. On API 17 a WCDMA cell falls through to the GSM and LTE
                        // checks and matches neither.
                        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) && (info instanceof CellInfoWcdma)) {
                            CellInfoWcdma wcdma = (CellInfoWcdma) info;
                            if (netLAC == (wcdma.getCellIdentity().getCid())) {
                                switch (infoType) {
                                    case 0:
                                        cellLocationSignal = String.valueOf(wcdma.getCellSignalStrength().getDbm());
                                        break;
                                    case 1:
                                        cellLocationSignal = String.valueOf(wcdma.getCellSignalStrength().getAsuLevel());
                                        break;
                                    case 2:
                                        cellLocationSignal = "wcdma";
                                        break;
                                    default:
                                        cellLocationSignal = "";
                                        break;
                                }
                            }
                        } else {
                            if (info instanceof CellInfoGsm) {
                                CellInfoGsm gsm = (CellInfoGsm) info;
                                if (netLAC == (gsm.getCellIdentity().getCid())) {
                                    switch (infoType) {
                                        case 0:
                                            cellLocationSignal = String.valueOf(gsm.getCellSignalStrength().getDbm());
                                            break;
                                        case 1:
                                            cellLocationSignal = String.valueOf(gsm.getCellSignalStrength().getAsuLevel());
                                            break;
                                        case 2:
                                            cellLocationSignal = "gsm";
                                            break;
                                        default:
                                            cellLocationSignal = "";
                                            break;
                                    }
                                }
                            } else {
                                if (info instanceof CellInfoLte) {
                                    CellInfoLte lte = (CellInfoLte) info;
                                    if (netLAC == (lte.getCellIdentity().getCi())) {
                                        switch (infoType) {
                                            case 0:
                                                cellLocationSignal = String.valueOf(lte.getCellSignalStrength().getDbm());
                                                break;
                                            case 1:
                                                cellLocationSignal = String.valueOf(lte.getCellSignalStrength().getAsuLevel());
                                                break;
                                            case 2:
                                                cellLocationSignal = "lte";
                                                break;
                                            default:
                                                cellLocationSignal = "";
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return cellLocationSignal;
    }

    /**
     * Null DhcpInfo is not handled here, because only java.lang.Error is caught and not
     * exceptions.
     */
    public static String getDns1(Context mContext, DhcpInfo wifiInfoDhcp) {
        String dns = "";
        try {
            // A packed address is negative from a last octet of 128 up. Only -1
            // (255.255.255.255) is no address.
            if (wifiInfoDhcp.dns1 != -1) {
                dns = formatIpAddress(wifiInfoDhcp.dns1);
            } else {
                dns = "";
            }
        } catch (java.lang.Error e) {

        }
        return dns;
    }

    /**
     * Returns the BSSID as reported. A null or empty value becomes "".
     */
    public static String getBssid(Context mContext, WifiInfo wifiinfo) {
        String netBssid = "";
        if (!TextUtils.isEmpty(wifiinfo.getBSSID())) {
            netBssid = wifiinfo.getBSSID();
        }
        return netBssid;
    }

    /**
     * Builds HTML-style text in which every field starts with "<br>". For GSM it stores LAC, CID
     * and PSC under keys "15", "16" and "45". For CDMA, key "15" instead gets the base station
     * latitude and longitude as a space-joined string, "16" the base station id and "45" a fixed
     * 0. Other phone types, or a null location, store nothing and return "".
     */
    public static String getCellLocationDetails(Context mContext, JSONObject jsonExtraTests, int netLAC, int netPSC) {
        String cellLocation = "";
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
            GsmCellLocation location = (GsmCellLocation) telephonyManager.getCellLocation();
            if (location != null) {
                cellLocation += "<br>LAC: " + Integer.toString(location.getLac());
                cellLocation += "<br>CID: " + Integer.toString(location.getCid());
                cellLocation += "<br>PSC: " + Integer.toString(location.getPsc());
                int cellid = location.getCid();
                int psc = location.getPsc();
                if ((jsonExtraTests != null)) {
                    try {
                        jsonExtraTests.put("15", location.getLac());
                        jsonExtraTests.put("16", location.getCid());
                        jsonExtraTests.put("45", psc);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                CdmaCellLocation location = (CdmaCellLocation) telephonyManager
                        .getCellLocation();
                if (location != null) {
                    cellLocation += "<br>BS ID: " + Integer.toString(location.getBaseStationId());
                    cellLocation += "<br>NET ID: " + Integer.toString(location.getNetworkId());
                    cellLocation += "<br>SYS ID: " + Integer.toString(location.getSystemId());
                    int bs = location.getBaseStationId();
                    if ((jsonExtraTests != null)) {
                        try {
                            jsonExtraTests.put("15", location.getBaseStationLatitude() + " " + location.getBaseStationLongitude());
                            jsonExtraTests.put("16", location.getBaseStationId());
                            jsonExtraTests.put("45", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return cellLocation;
    }

    /**
     * Unlike getSimOperatorName below, the key comes from the caller. Something is always stored
     * when the JSON object is non-null: the SIM operator name, or "" when there is none.
     */
    public static String putSimOperatorName(Context mContext, JSONObject jsonExtraTests, String key) {
        String simOperatorName = "";
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (!TextUtils.isEmpty(tm.getSimOperatorName())) {
            simOperatorName = tm.getSimOperatorName();
            if (jsonExtraTests != null) {
                try {
                    jsonExtraTests.put(key, simOperatorName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            simOperatorName = "";
            if (jsonExtraTests != null) {
                try {
                    jsonExtraTests.put(key, simOperatorName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return simOperatorName;
    }

    /**
     * Same as putOsVersion but under a key chosen by the caller. The value is the release string,
     * not the API level number.
     */
    public static void putOsVersionAs(JSONObject jsonExtraTests, String sAs) {
        if (jsonExtraTests != null) {
            try {
                jsonExtraTests.put(sAs, android.os.Build.VERSION.RELEASE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the caller's value unchanged under key "26", with no range check.
     */
    public static void putSignalDbm(JSONObject jsonExtraTests, int dbm) {
        if (jsonExtraTests != null) {
            try {
                jsonExtraTests.put("26", dbm);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Normalises null or empty input to "" and stores the result. The store is skipped entirely
     * when the JSON object is null or the key is null or empty, but the normalised value is still
     * returned.
     */
    public static String putNonEmptyString(String sInput, JSONObject jsonExtraTests, String key) {
        String value = "";
        if (!TextUtils.isEmpty(sInput)) {
            value = sInput;
            if ((jsonExtraTests != null) && (!TextUtils.isEmpty(key))) {
                try {
                    jsonExtraTests.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            value = "";
            if ((jsonExtraTests != null) && (!TextUtils.isEmpty(key))) {
                try {
                    jsonExtraTests.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return value;
    }

    /**
     * Stores roaming as the strings "1" and "0", not as a boolean. Nothing is written if the
     * telephony service is unavailable.
     */
    public static void putRoamingState(Context mContext, JSONObject jsonExtraTests) {
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if ((jsonExtraTests != null) && (telephonyManager != null)) {
            try {
                if (telephonyManager.isNetworkRoaming()) {
                    jsonExtraTests.put("39", "1");
                } else {
                    jsonExtraTests.put("39", "0");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the release string, for example "8.1.0", under key "38".
     */
    public static void putOsVersion(JSONObject jsonExtraTests) {
        if (jsonExtraTests != null) {
            try {
                jsonExtraTests.put("38", android.os.Build.VERSION.RELEASE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Any exception, including one from a null manager, is swallowed and reported as disabled.
     */
    public static boolean isWifiEnabled(Context mContext, WifiManager wifiManager) {
        boolean isEnabled = false;
        try {
            isEnabled = wifiManager.isWifiEnabled();
        } catch (Exception e) {
        }
        return isEnabled;
    }

    /**
     * File.listFiles returns null when the directory cannot be read. The resulting
     * NullPointerException is caught and the count falls back to 1.
     */
    public static int countCpuDirectories() {
        int ncores = 1;
        try {
            ncores = new File("/sys/devices/system/cpu/").listFiles(new CpuCoreFilter()).length;
        } catch (Exception e) {
            ncores = 1;
        }
        return ncores;
    }

    /**
     * Pattern.matches requires the whole name to match, so "cpu0" and "cpu12" pass while "cpufreq"
     * and "cpuidle" do not.
     */
    static class CpuCoreFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
                return true;
            }
            return false;
        }
    }

    /**
     * Maps RSSI linearly from -100 dBm (0%) to -50 dBm (100%), clamping outside that range. For
     * example, -75 gives (−75 + 100) × 2 = 50.
     */
    public static int rssiToPercent(int rssi) {
        if (rssi <= -100) {
            return 0;
        } else if (rssi >= -50) {
            return 100;
        } else {
            return (rssi + 100) * 2;
        }
    }

    /**
     * Reflective call to a public getDbm, like getSignalLevel. The default of 99 is returned when
     * no such method exists or the call fails.
     */
    public static int getSignalDbm(SignalStrength mSignalStrength) {
        int dbmSignal = 99;
        try {
            Method[] methods = SignalStrength.class.getMethods();
            for (Method mthd : methods) {
                if (mthd.getName().equals("getDbm")) {
                    dbmSignal = (Integer) mthd.invoke(mSignalStrength);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dbmSignal;
    }

    /**
     * For GSM phones this returns the cell id. For CDMA phones it returns the base station id.
     * Other phone types or a null location give "".
     */
    public static String getCellId(Context mContextTop, int netLAC, int netPSC) {
        String cellLocation = "";
        TelephonyManager telephonyManager = (TelephonyManager) mContextTop.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
            GsmCellLocation location = (GsmCellLocation) telephonyManager.getCellLocation();
            if (location != null) {
                cellLocation = Integer.toString(location.getCid());
                int cellid = location.getCid();
                int psc = location.getPsc();
            } else {
                cellLocation = "";
            }
        } else {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                CdmaCellLocation location = (CdmaCellLocation) telephonyManager
                        .getCellLocation();
                if (location != null) {
                    cellLocation = Integer.toString(location.getBaseStationId());
                    int bs = location.getBaseStationId();
                }
            }
        }
        return cellLocation;
    }

    /**
     * Same packing and formatting as getDns1, but for the second DNS server.
     */
    public static String getDns2(Context mContext, DhcpInfo wifiInfoDhcp) {
        String dns = "";
        try {
            // As in getDns1, only -1 is no address.
            if (wifiInfoDhcp.dns2 != -1) {
                dns = formatIpAddress(wifiInfoDhcp.dns2);
            } else {

                dns = "";
            }
        } catch (java.lang.Error e) {

        }
        return dns;
    }


    /**
     * The SSID is returned exactly as WifiInfo gives it, including any surrounding quotes. Null or
     * empty becomes "".
     */
    public static String getSsid(Context mContext, WifiInfo wifiinfo) {
        String networkName = "";
        if (!TextUtils.isEmpty(wifiinfo.getSSID())) {
            networkName = wifiinfo.getSSID();
        }
        return networkName;
    }

    /**
     * Lists every neighbouring cell as a numbered line starting at 1. A cell whose CID equals
     * netLAC or whose PSC equals netPSC stores its RSSI under "17" and its PSC under "46". Several
     * matches overwrite each other, so the last one wins. With no neighbours the result is "" and
     * nothing is stored.
     */
    public static String getNeighboringCellsInfo(Context mContext, JSONObject jsonExtraTests, int netLAC, int netPSC) {
        String cellList = "";
        int cellNumber = 1;
        TelephonyManager tel = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        List<NeighboringCellInfo> neighboringCellInfo = tel.getNeighboringCellInfo();
        if ((neighboringCellInfo != null) && (!neighboringCellInfo.isEmpty())) {
            for (NeighboringCellInfo cell : neighboringCellInfo) {
                cellList += "" + (cellNumber++) + ") CID: " + cell.getCid();
                cellList += " | LAC: " + cell.getLac();
                cellList += " | NET_TYPE: " + cell.getNetworkType();
                cellList += " | PSC: " + cell.getPsc();
                cellList += " | RSSI: " + cell.getRssi();
                cellList += "\n";
                if (jsonExtraTests != null) {
                    if ((netLAC == cell.getCid()) || (netPSC == cell.getPsc())) {
                        try {
                            jsonExtraTests.put("17", cell.getRssi());
                            jsonExtraTests.put("46", cell.getPsc());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return cellList;
    }

    /**
     * Same lookup as getNetworkOperatorName(Context, JSONObject), but the JSON key is chosen by
     * the caller instead of "6".
     */
    public static String getNetworkOperatorName(Context mContextTop, JSONObject jsonExtraTests, String key) {
        String operatorName = "";
        TelephonyManager tm = (TelephonyManager) mContextTop.getSystemService(Context.TELEPHONY_SERVICE);
        if (!TextUtils.isEmpty(tm.getNetworkOperatorName())) {
            operatorName = tm.getNetworkOperatorName();
            if (jsonExtraTests != null) {
                try {
                    jsonExtraTests.put(key, operatorName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            operatorName = "";
            if (jsonExtraTests != null) {
                try {
                    jsonExtraTests.put(key, operatorName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return operatorName;
    }

    /**
     * Reports used and total RAM in whole megabytes under keys "40" and "41". Each figure is
     * truncated separately before subtracting. For example, totalMem 3,000,000,000 and availMem
     * 1,000,000,000 give 2861 and 953, so used is 1908. Before API 16 both stay -1 and are still
     * stored.
     */
    @SuppressLint("NewApi")
    public static void putMemoryInfo(Context mContext, JSONObject jsonExtraTests) {
        long memNow = -1, memTotal = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            long availableMegs = mi.availMem / 1048576L;
            long maxMegs = mi.totalMem / 1048576L;
            memNow = maxMegs - availableMegs;
            memTotal = maxMegs;
        }
        if (jsonExtraTests != null) {
            try {
                jsonExtraTests.put("40", memNow);
                jsonExtraTests.put("41", memTotal);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keys "9" to "14" receive total, Wi-Fi and mobile bytes, received before sent. The mobile
     * values are stored raw and may be UNSUPPORTED even when the derived Wi-Fi values are not.
     */
    public static void putTrafficStats(JSONObject jsonExtraTests) {
        long mobileTxBytes = TrafficStats.getMobileTxBytes();
        long mobileRxBytes = TrafficStats.getMobileRxBytes();
        long totalTxBytes = TrafficStats.getTotalTxBytes();
        long totalRxBytes = TrafficStats.getTotalRxBytes();
        if ((mobileTxBytes == TrafficStats.UNSUPPORTED) && (mobileRxBytes == TrafficStats.UNSUPPORTED) && (totalTxBytes == TrafficStats.UNSUPPORTED) && (totalRxBytes == TrafficStats.UNSUPPORTED)) {
        } else {
            // All non-mobile traffic is counted as Wi-Fi. For example, a total of 1000 received
            // bytes with 300 on mobile gives 700 for Wi-Fi. Unsupported mobile counters count as
            // no mobile traffic.
            long wifiRxBytes = totalRxBytes - Math.max(mobileRxBytes, 0);
            long wifiTxBytes = totalTxBytes - Math.max(mobileTxBytes, 0);
            if (jsonExtraTests != null) {
                try {
                    jsonExtraTests.put("9", totalRxBytes);
                    jsonExtraTests.put("10", totalTxBytes);
                    jsonExtraTests.put("11", wifiRxBytes);
                    jsonExtraTests.put("12", wifiTxBytes);
                    jsonExtraTests.put("13", mobileRxBytes);
                    jsonExtraTests.put("14", mobileTxBytes);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stores the caller's ASU value unchanged under key "27".
     */
    public static void putSignalAsu(JSONObject jsonExtraTests, int asu) {
        if (jsonExtraTests != null) {
            try {
                jsonExtraTests.put("27", asu);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isNetworkRoaming(Context mContext) {
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.isNetworkRoaming();
    }

    /**
     * Turns a 2.4 GHz frequency in MHz into its list position, which is the channel number. For
     * example, 2412 gives 1, 2472 gives 13 and 2484 gives 14. Index 0 belongs to frequency 0, and
     * any unlisted frequency, including every 5 GHz one, gives -1.
     */
    public static int getWifiChannel(int channelKey) {
        ArrayList<Integer> channelsCollection = new ArrayList<Integer>(Arrays.asList(0, 2412, 2417, 2422, 2427, 2432, 2437, 2442, 2447, 2452, 2457, 2462, 2467, 2472, 2484));
        return channelsCollection.indexOf(channelKey);
    }

    /**
     * Reflective call to a public getAsuLevel, like getSignalLevel. The default of 99 is returned
     * when the method is absent or the call fails.
     */
    public static int getSignalAsu(SignalStrength mSignalStrength) {
        int asuSignal = 99;
        try {
            Method[] methods = SignalStrength.class.getMethods();
            for (Method mthd : methods) {
                if (mthd.getName().equals("getAsuLevel")) {
                    asuSignal = (Integer) mthd
                            .invoke(mSignalStrength);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return asuSignal;
    }

    /**
     * Runs cat on cpu0's minimum-frequency file and reads its output in 1024-byte chunks. Every
     * character that is not a digit is then removed, so the trailing newline and the zero bytes
     * that fill the buffer disappear. Output that is still empty after the read, such as when the
     * process cannot start, gives "?".
     */
    public static String readMinCpuFreq() {
        ProcessBuilder cmd;
        String result = "";
        try {
            String[] args = {"/system/bin/cat",
                    "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq"};
            cmd = new ProcessBuilder(args);
            Process process = cmd.start();
            InputStream in = process.getInputStream();
            byte[] re = new byte[1024];
            while (in.read(re) != -1) {
                result = result + new String(re);
            }
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        if (!TextUtils.isEmpty(result)) {
            result = result.replaceAll("[^\\d]", "");
        } else {
            result = "?";
        }
        return result;
    }

    /**
     * Maps each data connection state to a localized resource string from the app's resources.
     */
    public static String getDataStateText(Context mContextTop) {
        String sCell = "";
        final TelephonyManager telephonyManager = (TelephonyManager) mContextTop.getSystemService(Context.TELEPHONY_SERVICE);
        // Any other state gives an empty string.
        switch (telephonyManager.getDataState()) {
            case TelephonyManager.DATA_DISCONNECTED:
                sCell = mContextTop.getResources().getString(R.string.disconnectedTxt);
                break;
            case TelephonyManager.DATA_CONNECTING:
                sCell = mContextTop.getResources().getString(R.string.connectingTxt);
                break;
            case TelephonyManager.DATA_CONNECTED:
                sCell = mContextTop.getResources().getString(R.string.connectedTxt);
                break;
            case TelephonyManager.DATA_SUSPENDED:
                sCell = mContextTop.getResources().getString(R.string.suspendedTxt);
                break;
            default:
                sCell = "";
        }
        return sCell;
    }

    /**
     * Returns the RSSI of the neighbouring cell whose CID equals netLAC or whose PSC equals
     * netPSC. The last match wins, and no match gives "".
     */
    public static String getNeighborRssi(Context mContextTop, int netLAC, int netPSC) {
        String cNeighborRssi = "";
        TelephonyManager tel = (TelephonyManager) mContextTop.getSystemService(Context.TELEPHONY_SERVICE);
        List<NeighboringCellInfo> neighboringCellInfo = tel.getNeighboringCellInfo();
        if ((neighboringCellInfo != null) && (!neighboringCellInfo.isEmpty())) {
            for (NeighboringCellInfo cell : neighboringCellInfo) {
                if ((netLAC == cell.getCid()) || (netPSC == cell.getPsc())) {
                    cNeighborRssi = String.valueOf(cell.getRssi());
                }
            }
        }
        return cNeighborRssi;
    }

    /**
     * Formats the DHCP gateway the same way as the DNS servers.
     */
    public static String getGateway(Context mContext, DhcpInfo dhcpInfo) {
        String gatewayIp = "";
        try {
            // As in getDns1, only -1 is no address.
            if (dhcpInfo.gateway != -1) {
                gatewayIp = formatIpAddress(dhcpInfo.gateway);
            } else {
                gatewayIp = "";
            }
        } catch (java.lang.Error e) {

        }
        return gatewayIp;
    }

    /**
     * Returns the MAC address as WifiInfo reports it. Null or empty becomes "".
     */
    public static String getMacAddress(Context mContext, WifiInfo wifiinfo) {
        String macAddress = "";
        if (!TextUtils.isEmpty(wifiinfo.getMacAddress())) {
            macAddress = wifiinfo.getMacAddress();
        }
        return macAddress;
    }

    /**
     * Stores the device id under key "1" whenever a JSON object is given, writing "" when the
     * service returns null or empty.
     */
    public static String getDeviceId(Context mContextTop, JSONObject jsonExtraTests) {
        String sDeviceId = "";
        TelephonyManager telephonyManager = (TelephonyManager) mContextTop.getSystemService(Context.TELEPHONY_SERVICE);
        if (!TextUtils.isEmpty(telephonyManager.getDeviceId())) {
            sDeviceId = telephonyManager.getDeviceId();
            if (jsonExtraTests != null) {
                try {
                    jsonExtraTests.put("1", sDeviceId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            sDeviceId = "";
            if (jsonExtraTests != null) {
                try {
                    jsonExtraTests.put("1", sDeviceId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return sDeviceId;
    }


    /**
     * Produces one text entry per CDMA, WCDMA, GSM or LTE cell, each followed by a blank line,
     * with "*" marking registered cells. The cell matching netLAC stores its dBm, ASU, type name
     * and scrambling code under keys "18", "19", "20" and "47". CDMA and LTE store the string "0"
     * for "47", while WCDMA and GSM store the int PSC. Before API 17, or with no cells, the result
     * is "".
     */
    @SuppressLint("NewApi")
    public static String getAllCellInfoText(Context mContextTop, JSONObject jsonExtraTests, int netLAC, int netPSC) {
        String cellLocationSignal = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            TelephonyManager tel = (TelephonyManager) mContextTop.getSystemService(Context.TELEPHONY_SERVICE);
            List<CellInfo> cellInfoList = tel.getAllCellInfo();
            if ((cellInfoList != null) && (!cellInfoList.isEmpty())) {
                int cellNumber = 1;
                for (final CellInfo info : cellInfoList) {
                    if (info instanceof CellInfoCdma) {
                        CellInfoCdma cdma = (CellInfoCdma) info;
                        if (cdma.isRegistered()) {
                            cellLocationSignal += "*";
                        }
                        cellLocationSignal += "" + cellNumber + ") TIMESTAMP: " + cdma.getTimeStamp();
                        cellLocationSignal += " | BASE STATION ID: " + cdma.getCellIdentity().getBasestationId();
                        cellLocationSignal += " | LATITUDE: " + cdma.getCellIdentity().getLatitude();
                        cellLocationSignal += " | LONGITUDE: " + cdma.getCellIdentity().getLongitude();
                        cellLocationSignal += " | NETWORK ID: " + cdma.getCellIdentity().getNetworkId();
                        cellLocationSignal += " | SYSTEM ID: " + cdma.getCellIdentity().getSystemId();
                        cellLocationSignal += " | SIGNAL: " + cdma.getCellSignalStrength().getDbm() + " dBm (ASU " + cdma.getCellSignalStrength().getAsuLevel() + ")";
                        cellLocationSignal += "\n\n";
                        if (jsonExtraTests != null) {
                            if (netLAC == (cdma.getCellIdentity().getBasestationId())) {
                                try {
                                    jsonExtraTests.put("18", cdma.getCellSignalStrength().getDbm());
                                    jsonExtraTests.put("19", cdma.getCellSignalStrength().getAsuLevel());
                                    jsonExtraTests.put("20", "cdma");
                                    jsonExtraTests.put("47", "0");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        // The version test is needed because CellInfoWcdma is missing before API
                        // 18.
                        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) && (info instanceof CellInfoWcdma)) {
                            CellInfoWcdma wcdma = (CellInfoWcdma) info;
                            if (wcdma.isRegistered()) {
                                cellLocationSignal += "*";
                            }
                            cellLocationSignal += "" + cellNumber + ") TIMESTAMP: " + wcdma.getTimeStamp();
                            cellLocationSignal += " | CID: " + wcdma.getCellIdentity().getCid();
                            cellLocationSignal += " | LAC: " + wcdma.getCellIdentity().getLac();
                            cellLocationSignal += " | MCC: " + wcdma.getCellIdentity().getMcc();
                            cellLocationSignal += " | MNC: " + wcdma.getCellIdentity().getMnc();
                            cellLocationSignal += " | PSC: " + wcdma.getCellIdentity().getPsc();
                            cellLocationSignal += " | SIGNAL: " + wcdma.getCellSignalStrength().getDbm() + " dBm (ASU " + wcdma.getCellSignalStrength().getAsuLevel() + ")";
                            cellLocationSignal += "\n\n";
                            if (jsonExtraTests != null) {
                                if (netLAC == (wcdma.getCellIdentity().getCid())) {
                                    try {
                                        jsonExtraTests.put("18", wcdma.getCellSignalStrength().getDbm());
                                        jsonExtraTests.put("19", wcdma.getCellSignalStrength().getAsuLevel());
                                        jsonExtraTests.put("20", "wcdma");
                                        jsonExtraTests.put("47", wcdma.getCellIdentity().getPsc());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } else {
                            if (info instanceof CellInfoGsm) {
                                CellInfoGsm gsm = (CellInfoGsm) info;
                                if (gsm.isRegistered()) {
                                    cellLocationSignal += "*";
                                }
                                cellLocationSignal += "" + cellNumber + ") TIMESTAMP: " + gsm.getTimeStamp();
                                cellLocationSignal += " | CID: " + gsm.getCellIdentity().getCid();
                                cellLocationSignal += " | LAC: " + gsm.getCellIdentity().getLac();
                                cellLocationSignal += " | MCC: " + gsm.getCellIdentity().getMcc();
                                cellLocationSignal += " | MNC: " + gsm.getCellIdentity().getMnc();
                                cellLocationSignal += " | PSC: " + gsm.getCellIdentity().getPsc();
                                cellLocationSignal += " | SIGNAL: " + gsm.getCellSignalStrength().getDbm() + " dBm (ASU " + gsm.getCellSignalStrength().getAsuLevel() + ")";
                                cellLocationSignal += "\n\n";
                                if (jsonExtraTests != null) {
                                    if (netLAC == (gsm.getCellIdentity().getCid())) {
                                        try {
                                            jsonExtraTests.put("18", gsm.getCellSignalStrength().getDbm());
                                            jsonExtraTests.put("19", gsm.getCellSignalStrength().getAsuLevel());
                                            jsonExtraTests.put("20", "gsm");
                                            jsonExtraTests.put("47", gsm.getCellIdentity().getPsc());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } else {
                                if (info instanceof CellInfoLte) {
                                    CellInfoLte lte = (CellInfoLte) info;
                                    if (lte.isRegistered()) {
                                        cellLocationSignal += "*";
                                    }
                                    cellLocationSignal += "" + cellNumber + ") TIMESTAMP: " + lte.getTimeStamp();
                                    cellLocationSignal += " | CI: " + lte.getCellIdentity().getCi();
                                    cellLocationSignal += " | TAC: " + lte.getCellIdentity().getTac();
                                    cellLocationSignal += " | MCC: " + lte.getCellIdentity().getMcc();
                                    cellLocationSignal += " | MNC: " + lte.getCellIdentity().getMnc();
                                    cellLocationSignal += " | PCI: " + lte.getCellIdentity().getPci();
                                    cellLocationSignal += " | SIGNAL: " + lte.getCellSignalStrength().getDbm() + " dBm (ASU " + lte.getCellSignalStrength().getAsuLevel() + ")";
                                    cellLocationSignal += "\n\n";
                                    if (jsonExtraTests != null) {
                                        if (netLAC == (lte.getCellIdentity().getCi())) {
                                            try {
                                                jsonExtraTests.put("18", lte.getCellSignalStrength().getDbm());
                                                jsonExtraTests.put("19", lte.getCellSignalStrength().getAsuLevel());
                                                jsonExtraTests.put("20", "lte");
                                                jsonExtraTests.put("47", "0");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Every cell counts toward the numbering, also those of unlisted types.
                    cellNumber++;
                }
            }
        }
        return cellLocationSignal;
    }

    /**
     * Walks every address of every network interface and keeps the last one that is IPv4 and not
     * loopback. Any exception stops the walk but keeps what was found so far. Key "24" is always
     * written when a JSON object is given, even with "".
     */
    public static String getLocalIpAddress(JSONObject jsonExtraTests) {
        String sAddr = "";
        try {
            for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = (NetworkInterface) en.nextElement();
                for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
                        sAddr = inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (Exception e) {
        }
        if (jsonExtraTests != null) {
            try {
                jsonExtraTests.put("24", sAddr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return sAddr;
    }

    /**
     * Same cat-and-strip steps as readMinCpuFreq, applied to cpu0's current scaling frequency.
     */
    public static String readCurrentCpuFreq() {
        ProcessBuilder cmd;
        String result = "";
        try {
            String[] args = {"/system/bin/cat",
                    "/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq"};
            cmd = new ProcessBuilder(args);
            Process process = cmd.start();
            InputStream in = process.getInputStream();
            byte[] re = new byte[1024];
            while (in.read(re) != -1) {
                result = result + new String(re);
            }
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        if (!TextUtils.isEmpty(result)) {
            result = result.replaceAll("[^\\d]", "");
        } else {
            result = "?";
        }
        return result;
    }

    /**
     * The advertising id lookup throws when called on the main thread or when Play services is
     * unavailable. Every exception is swallowed and "" is returned.
     */
    public static String getAdvertisingId(Context mContextTop) {
        String AdId = "";
        try {
            AdId = AdvertisingIdClient.getAdvertisingIdInfo(mContextTop).getId();
        } catch (Exception e) {
        }
        return AdId;
    }


    /**
     * A negative link speed, meaning unknown, gives "". Otherwise the float product is appended
     * with " Mbps".
     */
    public static String getLinkSpeedText(Context mContext, WifiInfo wifiInfo) {
        String linkSpeed = "";
        if (wifiInfo.getLinkSpeed() >= 0) {
            linkSpeed = (wifiInfo.getLinkSpeed() * 0.6F) + " Mbps";
        } else {
            linkSpeed = "";
        }
        return linkSpeed;
    }

    /**
     * Stores the subscriber id under key "2", or "" when the service returns null or empty.
     */
    public static String getSubscriberId(Context mContext, JSONObject jsonExtraTests) {
        String sSubscriberId = "";
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (!TextUtils.isEmpty(tm.getSubscriberId())) {
            sSubscriberId = tm.getSubscriberId();
            if (jsonExtraTests != null) {
                try {
                    jsonExtraTests.put("2", sSubscriberId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            sSubscriberId = "";
            if (jsonExtraTests != null) {
                try {
                    jsonExtraTests.put("2", sSubscriberId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return sSubscriberId;
    }

    /**
     * WifiInfo reports link speed in Mbps, so multiplying by 1000 gives kbps, for example 72
     * becomes 72000. A negative speed gives -1.
     */
    public static int getLinkSpeedKbps(Context mContext, WifiInfo wifiInfo) {
        int linkSpeed = -1;
        if (wifiInfo.getLinkSpeed() >= 0) {
            linkSpeed = wifiInfo.getLinkSpeed() * 1000;
        } else {
            linkSpeed = -1;
        }
        return linkSpeed;
    }

    public static String readMaxCpuFreq() {
        ProcessBuilder cmd;
        String result = "";
        try {
            String[] args = {"/system/bin/cat",
                    "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"};
            cmd = new ProcessBuilder(args);
            Process process = cmd.start();
            InputStream in = process.getInputStream();
            byte[] re = new byte[1024];
            while (in.read(re) != -1) {
                result = result + new String(re);
            }
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        if (!TextUtils.isEmpty(result)) {
            result = result.replaceAll("[^\\d]", "");
        } else {
            result = "?";
        }
        return result;
    }

    /**
     * Joins the package names of installed packages that lack FLAG_SYSTEM with commas. Any
     * exception during the scan returns "".
     */
    public static String getInstalledAppPackages(Context mContext) {
        String str = "";
        try {
            str = "";
            PackageManager mPackageManager = mContext.getPackageManager();
            if (mPackageManager != null) {
                List<PackageInfo> mPackages = mPackageManager.getInstalledPackages(0);
                for (int i = 0; i < mPackages.size(); i++) {
                    PackageInfo mPackageInfo = mPackages.get(i);

                    if ((mPackageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                        String appname = mPackageInfo.applicationInfo.packageName;
                        str += appname + ",";
                    }
                }
            }
        } catch (Exception e) {
            str = "";
        }
        // Drops the comma left after the last name, so "a.b,c.d," becomes "a.b,c.d". An empty list
        // leaves "".
        if (!TextUtils.isEmpty(str)) {
            if (str.length() >= 2) {
                str = str.substring(0, str.length() - 1);
            }
        }
        return str;
    }

    /**
     * Fixed-key variant of putSimOperatorName that always stores under "3".
     */
    public static String getSimOperatorName(Context mContext, JSONObject jsonExtraTests) {
        String sIdentity = "";
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (!TextUtils.isEmpty(tm.getSimOperatorName())) {
            sIdentity = tm.getSimOperatorName();
            if (jsonExtraTests != null) {
                try {
                    jsonExtraTests.put("3", sIdentity);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            sIdentity = "";
            if (jsonExtraTests != null) {
                try {
                    jsonExtraTests.put("3", sIdentity);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return sIdentity;
    }

    /**
     * Reads the first line of /proc/stat twice, 360 ms apart. Splitting on runs of spaces puts
     * "cpu" at index 0 and the idle time at index 4. All other counters up to index 8 are summed
     * as busy time. Usage is the busy delta divided by the busy-plus-idle delta. For example, busy
     * 1000 to 1100 and idle 3000 to 3300 give 100 / 400 = 0.25. Equal readings make the division
     * 0/0, which yields NaN.
     */
    public static float getCpuUsage() {
        float mUsage = 0;
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
            String load = reader.readLine();
            String[] toks = load.split(" +");
            long idle1 = Long.parseLong(toks[4]);
            long cpu1 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3])
                    + Long.parseLong(toks[5]) + Long.parseLong(toks[6])
                    + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
            try {
                Thread.sleep(360);
            } catch (Exception e) {
            }
            // Rewinds to the start so the second read gets a fresh first line without reopening
            // the file.
            reader.seek(0);
            load = reader.readLine();
            reader.close();
            toks = load.split(" +");
            long idle2 = Long.parseLong(toks[4]);
            long cpu2 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3])
                    + Long.parseLong(toks[5]) + Long.parseLong(toks[6])
                    + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
            mUsage = (float) (cpu2 - cpu1) / ((cpu2 + idle2) - (cpu1 + idle1));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return mUsage;
    }

    /**
     * Multiplies the version code by 10 and adds 1, so code 12 becomes 121. An unknown package
     * counts as code 0 and gives 1.
     */
    public static int getScaledVersionCode(Context context) {
        int verCode = 0;
        try {
            verCode = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        verCode = verCode * 10 + 1;
        return verCode;
    }

    /**
     * Stores the SIM operator code, the numeric MCC+MNC string, under key "4", or "" when there is
     * none.
     */
    public static String getSimOperatorCode(Context mContext, JSONObject jsonExtraTests) {
        String sIdentity = "";
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (!TextUtils.isEmpty(tm.getSimOperator())) {
            sIdentity = tm.getSimOperator();
            if (jsonExtraTests != null) {
                try {
                    jsonExtraTests.put("4", sIdentity);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            sIdentity = "";
            if (jsonExtraTests != null) {
                try {
                    jsonExtraTests.put("4", sIdentity);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return sIdentity;
    }

    /**
     * Returns the version code as a string, or "0" when the package lookup fails.
     */
    public static String getVersionCodeString(Context context) {
        int verCode = 0;
        String verCodeS = "0";
        try {
            verCode = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode;
            verCodeS = String.valueOf(verCode);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return verCodeS;
    }

    /**
     * Stores the SIM's country ISO code under key "5", or "" when there is none.
     */
    public static String getSimCountryIso(Context mContext, JSONObject jsonExtraTests) {
        String sIdentity = "";
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (!TextUtils.isEmpty(tm.getSimCountryIso())) {
            sIdentity = tm.getSimCountryIso();
            if (jsonExtraTests != null) {
                try {
                    jsonExtraTests.put("5", sIdentity);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            sIdentity = "";
            if (jsonExtraTests != null) {
                try {
                    jsonExtraTests.put("5", sIdentity);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return sIdentity;
    }

    /**
     * Returns the raw version code, or 0 when the package lookup fails.
     */
    public static int getVersionCode(Context context) {
        int verCode = 0;
        try {
            verCode = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return verCode;
    }

    /**
     * Stores the registered network's operator name under key "6", or "" when there is none.
     */
    public static String getNetworkOperatorName(Context mContext, JSONObject jsonExtraTests) {
        String sIdentity = "";
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (!TextUtils.isEmpty(tm.getNetworkOperatorName())) {
            sIdentity = tm.getNetworkOperatorName();
            if (jsonExtraTests != null) {
                try {
                    jsonExtraTests.put("6", sIdentity);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            sIdentity = "";
            if (jsonExtraTests != null) {
                try {
                    jsonExtraTests.put("6", sIdentity);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return sIdentity;
    }

    /**
     * Returns "-" when the package lookup fails. Otherwise the version name is returned as the
     * package manager gives it.
     */
    public static String getVersionName(Context context) {
        String verName = "-";
        try {
            verName = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return verName;
    }

    /**
     * Stores the registered network's numeric operator code under key "7", or "" when there is
     * none.
     */
    public static String getNetworkOperator(Context mContext, JSONObject jsonExtraTests) {
        String sIdentity = "";
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (!TextUtils.isEmpty(tm.getNetworkOperator())) {
            sIdentity = tm.getNetworkOperator();
            if (jsonExtraTests != null) {
                try {
                    jsonExtraTests.put("7", sIdentity);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            sIdentity = "";
            if (jsonExtraTests != null) {
                try {
                    jsonExtraTests.put("7", sIdentity);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return sIdentity;
    }

    /**
     * Falls back from the network country ISO to the default locale's language code, then to
     * "unknown". The middle fallback is a language code, not a country code.
     */
    public static String getCountryCode(Context mContext) {
        String sIdentity = "";
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (!TextUtils.isEmpty(tm.getNetworkCountryIso())) {
            sIdentity = tm.getNetworkCountryIso();
        } else {
            if (!TextUtils.isEmpty(Locale.getDefault().getLanguage())) {
                sIdentity = Locale.getDefault().getLanguage();
            } else {
                sIdentity = "unknown";
            }
        }
        return sIdentity;
    }

    /**
     * Stores the network country ISO code under key "8", or "" when there is none.
     */
    public static String getNetworkCountryIso(Context mContext, JSONObject jsonExtraTests) {
        String sIdentity = "";
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (!TextUtils.isEmpty(tm.getNetworkCountryIso())) {
            sIdentity = tm.getNetworkCountryIso();
            if (jsonExtraTests != null) {
                try {
                    jsonExtraTests.put("8", sIdentity);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            sIdentity = "";
            if (jsonExtraTests != null) {
                try {
                    jsonExtraTests.put("8", sIdentity);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return sIdentity;
    }

    /**
     * Stores whatever network type value ConnectivityChecker returns, under key "25".
     */
    public static void putNetworkType(Context mContext, JSONObject jsonExtraTests) {
        if (jsonExtraTests != null) {
            try {
                jsonExtraTests.put("25", ConnectivityChecker.getNetworkType(mContext));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
