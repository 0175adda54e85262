package app.speedtest.hecarim;

import android.text.TextUtils;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * One finished test run. Values are fixed at construction because the class has no setters.
 */
public class SpeedTestResult implements Serializable {

    private double downloadSpeed;
    private double uploadSpeed;

    private long ping;

    private String date;
    private String sponsor;
    private String city;
    private String country;

    private int networkType;

    private String ip;

    private int serverId;
    private int sponsorId;

    private boolean enabled;
    private boolean visible;
    private String ispName;

    private String unusedLabel;

    private long downloadBytes;
    private long uploadBytes;

    private double latitude;
    private double longitude;

    private int threads;

    private int retries;
    private int rank;
    private int minLatency;
    private int maxLatency;
    private int sampleSize;

    /**
     * Callers must match this parameter order exactly. Several neighbouring parameters share a
     * type (runs of ints, Strings and doubles), so a swap still compiles.
     */
    public SpeedTestResult(int serverId, int sponsorId, double downloadSpeed, double uploadSpeed, long ping,
                           int retries, int rank, int minLatency, int maxLatency, int sampleSize,
                           String date, int networkType, String ip, String sponsor, String city,
                           String country, String unusedLabel, double latitude,
                           double longitude, boolean enabled, boolean visible, String ispName,
                           long downloadBytes, long uploadBytes, int threads) {

        this.serverId = serverId;
        this.sponsorId = sponsorId;
        this.downloadSpeed = downloadSpeed;
        this.uploadSpeed = uploadSpeed;
        this.ping = ping;

        this.retries = retries;
        this.rank = rank;
        this.minLatency = minLatency;
        this.maxLatency = maxLatency;
        this.sampleSize = sampleSize;

        this.date = date;
        this.networkType = networkType;

        this.ip = ip;

        this.sponsor = sponsor;
        this.city = city;
        this.country = country;

        this.unusedLabel = unusedLabel;

        this.latitude = latitude;
        this.longitude = longitude;

        this.enabled = enabled;
        this.visible = visible;
        this.ispName = ispName;

        this.downloadBytes = downloadBytes;
        this.uploadBytes = uploadBytes;

        this.threads = threads;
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

    public String getIp() {
        return ip;
    }

    public int getServerId() {
        return serverId;
    }

    public int getSponsorId() {
        return sponsorId;
    }

    public String getSponsor() {
        return sponsor;
    }

    public String getCity() {
        if(TextUtils.isEmpty(city)) {
            return "-";
        }
        return city;
    }

    public String getCountry() {
        // A null or empty country yields "-".
        if(TextUtils.isEmpty(country)) {
            return "-";
        }
        return country;
    }

    public int getNetworkType() {
        return networkType;
    }

    public String formatPing(){
        // 3001 is the stored value for a ping above 3000 and is shown as "> 3000". Any other value
        // is printed as it is.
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
        // 91 marks an unknown latitude, outside the valid -90..90 range, and prints "-". The
        // comparison is exact.
        if(latitude != 91) {
            return String.valueOf(latitude);
        }
        return "-";
    }

    public String formatLongitude(){
        // 181 marks an unknown longitude, outside -180..180, and prints "-".
        if(longitude != 181) {
            return String.valueOf(longitude);
        }
        return "-";
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getIspName() {
        // A null or empty ISP name is shown as "Auto".
        if(TextUtils.isEmpty(ispName)) {
            return "Auto";
        }
        return ispName;
    }

    public String formatDownloadMb(){
        String downloadMb = "-";
        // -1 marks an unknown byte count and prints "-". Otherwise the count is divided by 1048576
        // (2^20), e.g. 5242880 bytes gives "5.00".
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
        // Same rule as the download count: -1 gives "-", anything else is shown in units of 2^20
        // bytes.
        if(uploadBytes != -1) {
            DecimalFormat df = new DecimalFormat("0.00");
            DecimalFormatSymbols dfs = new DecimalFormatSymbols();
            dfs.setDecimalSeparator('.');
            df.setDecimalFormatSymbols(dfs);
            uploadMb = df.format(((float) uploadBytes) / 1048576);
        }

        return uploadMb;
    }

    public int getThreads() {
        return threads;
    }
}
