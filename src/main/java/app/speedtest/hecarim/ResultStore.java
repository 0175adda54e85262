/*
 * Keeps speed test results in one SQLite table through a helper that creates the table on first
 * use and recreates it on a version change. open must be called before the other methods, since
 * queryTests and countTests use the handle directly; close releases it. Most fields get their own
 * text column, but eleven extra fields are packed into the ip column by insertTest. readResult
 * unpacks them when it turns a cursor row back into a SpeedTestResult.
 */
package app.speedtest.hecarim;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

public class ResultStore {

    /**
     * open falls back to getReadableDatabase if the writable open fails. A read-only handle makes
     * insertTest return -1 and deleteTest return false.
     */
    private SQLiteDatabase db;
    private DbHelper dbHelper;
    private Context context;

    public ResultStore(Context ctx)
    {
        context = ctx;

    }

    /**
     * Measurements arrive as strings and are stored as given. Returns the new row id, or -1 when
     * no writable database is open or the insert fails.
     */
    public long insertTest(String id_server, String download, String upload, String latency, String dt, String dc, String ut, String uc, String lt, String time, String type, String network, String ip, String isp, String org, double ip_latitude, double ip_longitude, boolean socket_mode, boolean total_traffic, String server_name, long download_bytes, long upload_bytes, String test_id_pl) {

        ContentValues cv = new ContentValues();
        cv.put("id_server", id_server);
        cv.put("download", download);
        cv.put("upload", upload);
        cv.put("latency", latency);
        cv.put("dt", dt);
        cv.put("dc", dc);
        cv.put("ut", ut);
        cv.put("uc", uc);
        cv.put("lt", lt);
        cv.put("time", time);
        cv.put("type", type);
        cv.put("network", network);
        // Packs eleven fields into one ";"-separated column in the order readResult splits them,
        // so none of them may contain ";". socket_mode is written as "0" when true while
        // total_traffic is written as "1" when true; readResult decodes each by the same rule.
        cv.put("ip", ip + ";" + ip_latitude + ";" + ip_longitude + ";" + isp + ";" + org + ";" + ((socket_mode) ? "0" : "1") + ";" + ((total_traffic) ? "1" : "0") + ";" + server_name + ";" + download_bytes + ";" + upload_bytes + ";" + test_id_pl);
        // hash is declared NOT NULL, so it receives an empty string instead of being left out.
        cv.put("hash", "");

        if(db != null && db.isOpen() && !db.isReadOnly()) {
            return db.insert("tests", null, cv);
        }

        return -1;
    }

    /**
     * orderBy and sort are joined as raw text, so "time" and "DESC" give "time DESC". The column
     * order here fixes the indexes readResult reads by.
     */
    public Cursor queryTests(String orderBy, String sort) {
        return db.query("tests", new String[] {"id", "id_server", "download", "upload", "latency", "dt", "dc", "ut", "uc", "lt", "time", "type", "network", "ip", "hash"}, null, null, null, null, orderBy + " " + sort, null);
    }

    public ResultStore open() {
        // Version 1; raising it makes onUpgrade drop every stored test.
        dbHelper = new DbHelper(context, "speedtest.db", null, 1);
        // Closing a handle left by an earlier open lets open be called more than once.
        if (db != null && db.isOpen())
            db.close();

        try {
            db = dbHelper.getWritableDatabase();
        }
        catch (SQLException e) {
            db = dbHelper.getReadableDatabase();
        }

        return this;
    }

    /**
     * Returns null for a null or closed cursor, no rows, or a position past the end. position is
     * an offset from the first row, so 0 reads the first row and 2 the third.
     */
    public SpeedTestResult readResult(Cursor cursor, int position) {
        SpeedTestResult res = null;

        if(cursor == null || cursor.isClosed() || !cursor.moveToFirst() || !cursor.move(position))
            return res;

        int id = cursor.getInt(0);
        int id_server = cursor.getInt(1);
        double download = cursor.getDouble(2);
        double upload = cursor.getDouble(3);
        long latency = cursor.getLong(4);
        int dt = cursor.getInt(5);
        int dc = cursor.getInt(6);
        int ut = cursor.getInt(7);
        int uc = cursor.getInt(8);
        int lt = cursor.getInt(9);
        // Column 11 is type and 10 is time, matching the order queryTests requests.
        int type = cursor.getInt(11);
        String time = cursor.getString(10);
        String network = cursor.getString(12);
        String ip = cursor.getString(13);
        String hash = cursor.getString(14);

        double ip_latitude;
        double ip_longitude;
        String result_isp = "";
        String result_org = "";
        String ip_address = "";
        String s_ip_latitude = "";
        String s_ip_longitude = "";
        boolean socket_mode = false;
        boolean total_traffic = false;
        String s_total_traffic = "";
        String s_socket_mode = "";
        String server_name = "";
        String s_download_bytes = "";
        String s_upload_bytes = "";
        String s_test_id_pl = "";
        long download_bytes;
        long upload_bytes;
        int test_id_pl;

        // A packed value with fewer fields, including one whose trailing fields were empty and
        // dropped by split, leaves the remaining fields at the defaults above.
        String[] arr = ip.split(";");
        if (arr.length > 0) {
            ip_address = arr[0];
        }
        if (arr.length > 1) {
            s_ip_latitude = arr[1];
        }
        if (arr.length > 2) {
            s_ip_longitude = arr[2];
        }
        if (arr.length > 3) {
            result_isp = arr[3];
        }
        if (arr.length > 4) {
            result_org = arr[4];
        }
        if (arr.length > 5) {
            s_socket_mode = arr[5];
        }
        if (arr.length > 6) {
            s_total_traffic = arr[6];
        }
        if (arr.length > 7) {
            server_name = arr[7];
        }
        if (arr.length > 8) {
            s_download_bytes = arr[8];
        }
        if (arr.length > 9) {
            s_upload_bytes = arr[9];
        }
        if (arr.length > 10) {
            s_test_id_pl = arr[10];
        }

        // Missing coordinates become 91 and 181, just outside valid latitude and longitude, the
        // same placeholder ServerInfo uses. A present but non-numeric coordinate or byte count
        // throws NumberFormatException.
        ip_latitude = (!TextUtils.isEmpty(s_ip_latitude)) ? Double.parseDouble(s_ip_latitude) : 91.0;
        ip_longitude = (!TextUtils.isEmpty(s_ip_longitude)) ? Double.parseDouble(s_ip_longitude) : 181.0;
        socket_mode = (!TextUtils.isEmpty(s_socket_mode)) ? s_socket_mode.equals("0") : false;
        total_traffic = (!TextUtils.isEmpty(s_total_traffic)) ? s_total_traffic.equals("1") : false;
        // -1 marks a missing byte count.
        download_bytes = (!TextUtils.isEmpty(s_download_bytes)) ? Long.parseLong(s_download_bytes) : -1;
        upload_bytes = (!TextUtils.isEmpty(s_upload_bytes)) ? Long.parseLong(s_upload_bytes) : -1;
        // A missing or non-numeric Polish test id reads as 0.
        test_id_pl = (!TextUtils.isEmpty(s_test_id_pl) && IdChecker.isNumeric(s_test_id_pl)) ? Integer.parseInt(s_test_id_pl) : 0;

        res = new SpeedTestResult(id, id_server, download, upload, latency, dt, dc, ut, uc, lt, time, type, network, ip_address, result_isp, result_org, hash, ip_latitude, ip_longitude, socket_mode, total_traffic, server_name, download_bytes, upload_bytes, test_id_pl);

        return res;
    }

    /**
     * The WHERE clause is built from the numeric id. Returns true only when at least one row was
     * removed.
     */
    public boolean deleteTest(long id) {
        String where = "id=" + id;
        if(db != null && db.isOpen() && !db.isReadOnly()) {
            if(db.delete("tests", where, null) > 0)
                return true;
            else
                return false;
        } else
            return false;
    }

    /**
     * After close, open must run again before any query.
     */
    public void close() {
        if (dbHelper != null)
            dbHelper.close();
        if (db != null && db.isOpen())
            db.close();
    }

    /**
     * COUNT(*) always yields one row, so moveToFirst succeeds even on an empty table and gives 0.
     */
    public int countTests() {
        Cursor cursor = db.rawQuery("SELECT Count(*) FROM tests", null);
        int count = 0;

        if(cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
        }

        return count;
    }

    private static class DbHelper extends SQLiteOpenHelper {
        public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        // Method is called during creation of the database
        @Override
        public void onCreate(SQLiteDatabase database) {
            if(database != null && database.isOpen()) {
                // Every result column except id_server, which defaults to 0, is declared STRING
                // NOT NULL, so insertTest must supply each one.
                database.execSQL("CREATE TABLE tests( id INTEGER PRIMARY KEY AUTOINCREMENT, id_server INTEGER DEFAULT 0, download STRING NOT NULL, upload STRING NOT NULL, latency STRING NOT NULL, dt STRING NOT NULL, dc STRING NOT NULL, ut STRING NOT NULL, uc STRING NOT NULL, lt STRING NOT NULL, time STRING NOT NULL, type STRING NOT NULL, network STRING NOT NULL, ip STRING NOT NULL, hash STRING NOT NULL);");
            }
        }

        // Method is called during an upgrade of the database
        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion){
            if(database != null && database.isOpen()) {
                // Any version change discards all stored results before the table is recreated.
                database.execSQL("DROP TABLE IF EXISTS tests");
                onCreate(database);
            }
        }
    }
}
