/*
 * Holds the values of one completed speed test; it is serialisable, is set only through the
 * constructor and has no setters. Several getters turn special stored values into display text. An
 * empty ISP, organisation or server name becomes a placeholder, a ping of 3001 becomes "> 3000",
 * coordinates of exactly 91 or 181 become "-", and byte counts of -1 become "-". ResultsAdapter
 * reads the date, ping, speeds and network type to fill a list row.
 */
package app.speedtest.hecarim;

import android.text.TextUtils;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class SpeedTestResult implements Serializable {

    private double downloadSpeed;
    private double uploadSpeed;

    private long ping;

    private String date;
    private String ip;
    private String isp;
    private String org;

    private int networkType;

    private String network;

    private int id;
    private int testId;

    private boolean socketMode;
    private boolean totalTraffic;
    private String serverName;

    private String hash;

    private long downloadBytes;
    private long uploadBytes;

    private double latitude;
    private double longitude;

    private int testIdPl;

    private int downloadTime;
    private int downloadServers;
    private int uploadTime;
    private int uploadServers;
    private int latencyCount;

    /**
     * The parameter order differs from the field order: the time and server counts follow ping,
     * and the byte counts sit near the end. Many adjacent parameters share a type, so passing them
     * in the wrong order still compiles.
     */
    public SpeedTestResult(int id, int testId, double downloadSpeed, double uploadSpeed, long ping,
                           int downloadTime, int downloadServers, int uploadTime, int uploadServers, int latencyCount,
                           String date, int networkType, String network, String ip, String isp,
                           String org, String hash, double latitude,
                           double longitude, boolean socketMode, boolean totalTraffic, String serverName,
                           long downloadBytes, long uploadBytes, int testIdPl) {

        this.id = id;
        this.testId = testId;
        this.downloadSpeed = downloadSpeed;
        this.uploadSpeed = uploadSpeed;
        this.ping = ping;

        this.downloadTime = downloadTime;
        this.downloadServers = downloadServers;
        this.uploadTime = uploadTime;
        this.uploadServers = uploadServers;
        this.latencyCount = latencyCount;

        this.date = date;
        this.networkType = networkType;

        this.network = network;

        this.ip = ip;
        this.isp = isp;
        this.org = org;

        this.hash = hash;

        this.latitude = latitude;
        this.longitude = longitude;

        this.socketMode = socketMode;
        this.totalTraffic = totalTraffic;
        this.serverName = serverName;

        this.downloadBytes = downloadBytes;
        this.uploadBytes = uploadBytes;

        this.testIdPl = testIdPl;
    }

    public double getDownloadSpeed() {
        return downloadSpeed;
    }

    public double getUploadSpeed() {
        return uploadSpeed;
    }

    public long getPing() {
        return ping;
    }

    public String getDate() {
        return date;
    }

    public String getNetwork() {
        return network;
    }

    public int getId() {
        return id;
    }

    public int getTestId() {
        return testId;
    }

    public String getIp() {
        return ip;
    }

    public String getIsp() {
        // TextUtils.isEmpty is true for both null and "", so either case shows "-".
        if(TextUtils.isEmpty(isp)) {
            return "-";
        }
        return isp;
    }

    public String getOrg() {
        // A null or empty organisation yields "-".
        if(TextUtils.isEmpty(org)) {
            return "-";
        }
        return org;
    }

    public int getNetworkType() {
        return networkType;
    }

    public String formatPing(){
        // Only the exact value 3001 shows as "> 3000"; any other value, including 0 or a negative,
        // prints as a plain number.
        if(ping == 3001) {
            return "> 3000";
        }
        else {
            return String.valueOf(ping);
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String formatLatitude(){
        // Only an exact 91 gives "-"; any other value prints as a double, so 45.5 gives "45.5".
        if(latitude != 91) {
            return String.valueOf(latitude);
        }
        return "-";
    }

    public String formatLongitude(){
        // Same rule as latitude, with 181 as the value that prints "-".
        if(longitude != 181) {
            return String.valueOf(longitude);
        }
        return "-";
    }

    public boolean isSocketMode() {
        return socketMode;
    }

    public boolean isTotalTraffic() {
        return totalTraffic;
    }

    public String getServerName() {
        // A null or empty server name is shown as "Auto".
        if(TextUtils.isEmpty(serverName)) {
            return "Auto";
        }
        return serverName;
    }

    public String formatDownloadMb(){
        String downloadMb = "-";
        // Only -1 gives "-" and every other value, 0 included, is formatted. Bytes are divided by
        // 1048576 (2^20) to get mebibytes, so 1572864 becomes 1.5, shown as "1.50".
        if(downloadBytes != -1) {
            DecimalFormat df = new DecimalFormat("0.00");
            DecimalFormatSymbols dfs = new DecimalFormatSymbols();
            dfs.setDecimalSeparator('.');
            df.setDecimalFormatSymbols(dfs);
            downloadMb = df.format(((float) downloadBytes) / 1048576);
        }

        return downloadMb;
    }

    public String formatUploadMb(){
        String uploadMb = "-";
        if(uploadBytes != -1) {
            DecimalFormat df = new DecimalFormat("0.00");
            DecimalFormatSymbols dfs = new DecimalFormatSymbols();
            dfs.setDecimalSeparator('.');
            df.setDecimalFormatSymbols(dfs);
            // Same rule as download: 5242880 bytes gives "5.00".
            uploadMb = df.format(((float) uploadBytes) / 1048576);
        }

        return uploadMb;
    }

    public int getTestIdPl() {
        return testIdPl;
    }
}
