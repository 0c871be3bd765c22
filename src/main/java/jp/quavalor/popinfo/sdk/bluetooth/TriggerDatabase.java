/*
 * Owns the local SQLite file of trigger rules: match tables for Wi-Fi, blu300 and iBeacon keyed by
 * info_id, a sent table of info ids already delivered, and do_not_retry time windows. Callers get
 * connections through the shared helper's open methods.
 */
package jp.quavalor.popinfo.sdk.bluetooth;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class TriggerDatabase extends SQLiteOpenHelper {
    private static TriggerDatabase  instance = null;

    private TriggerDatabase(Context context) {
        super(context, "popinfo_trigger.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE wifi (info_id INTEGER, essid TEXT, bssid TEXT, rssi INTEGER);");
        db.execSQL("CREATE TABLE blu300 (info_id INTEGER, decrypt_key TEXT, device_id TEXT, rssi INTEGER);");
        db.execSQL("CREATE TABLE ibeacon (info_id INTEGER, uuid TEXT, major INTEGER, minor INTEGER, rssi INTEGER);");
        db.execSQL("CREATE TABLE sent (info_id INTEGER PRIMARY KEY);");
        // start and end bound a window that WifiTriggerInfo compares against
        // System.currentTimeMillis, so they hold epoch milliseconds.
        db.execSQL("CREATE TABLE do_not_retry (info_id INTEGER PRIMARY KEY, start INTEGER, end INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Synchronized lazy creation keeps one helper per process, so all callers share the database
     * object that helper caches.
     */
    private static synchronized TriggerDatabase getInstance(Context context) {
        if (instance == null)
            instance = new TriggerDatabase(context);
        return instance;
    }

    public static SQLiteDatabase openReadable(Context context) {
        return getInstance(context).getReadableDatabase();
    }

    public static SQLiteDatabase openWritable(Context context) {
        return getInstance(context).getWritableDatabase();
    }
}
