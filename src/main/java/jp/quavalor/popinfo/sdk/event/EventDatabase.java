/*
 * Owns the local SQLite file for analytics events: a whitelist of name_type keys with entry and
 * exit rssi thresholds, and a stay_list of observed values with their peak rssi and last update
 * time. One lazily created helper instance is shared through openReadable and openWritable.
 */
package jp.quavalor.popinfo.sdk.event;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class EventDatabase extends SQLiteOpenHelper {
    private static EventDatabase  instance = null;

    private EventDatabase(Context context) {
        super(context, "popinfo_event.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // name_type keys are suffixed forms such as an ESSID followed by _ESSID, matching what
        // WifiTriggerInfo.buildWhereClause queries.
        db.execSQL("CREATE TABLE whitelist (name_type TEXT PRIMARY KEY, rssi INTEGER, rssi_out INTEGER);");
        db.execSQL("CREATE TABLE stay_list (event_value TEXT PRIMARY KEY, event_category TEXT, rssi_out INTEGER, max_rssi INTEGER, updated INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static synchronized EventDatabase getInstance(Context context) {
        if (instance == null)
            instance = new EventDatabase(context);
        return instance;
    }

    public static SQLiteDatabase openReadable(Context context) {
        return getInstance(context).getReadableDatabase();
    }

    public static SQLiteDatabase openWritable(Context context) {
        return getInstance(context).getWritableDatabase();
    }
}
