/*
 * Tracks how long beacons stay in range, using the stay_list table keyed by each message's query
 * string. An incoming message either refreshes its open stay or ends it through recordExit, which
 * logs an out event and deletes the row. A whitelisted beacon without a stay gets a device-in
 * callback, and for messages other than Blu300Message an in event and a new row. purgeStale ends a
 * category's stays that were not refreshed recently, inside one transaction.
 */
package jp.quavalor.popinfo.sdk.event;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import jp.quavalor.popinfo.sdk.bluetooth.Blu300Message;
import jp.quavalor.popinfo.sdk.bluetooth.BluetoothMessage;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PopinfoCallbackDispatcher;

public final class StayListManager {
    // Updates a running stay, ends it when the signal drops below its exit threshold,
    // or starts a new stay when the beacon is whitelisted.
    public static void handleEvent(Context context, BluetoothMessage msg) {
        StayEntry stay = findStay(context, msg);
        if (stay != null) {
            // Strictly below the exit threshold ends the stay. With rssiOut -80, a reading of -85
            // exits, while -80 or -75 only updates.
            if (msg.getRssi() < stay.rssiOut) {
                recordExit(context, stay);
                return;
            }
            try {
                SQLiteDatabase db = EventDatabase.openWritable(context);
                long now = System.currentTimeMillis();
                ContentValues values = new ContentValues();
                // Keeps the strongest reading seen; -60 against a stored -70 stores -60.
                values.put("max_rssi", Math.max(msg.getRssi(), stay.maxRssi));
                values.put("updated", now);
                // Uses the same event_value key that findStay matched.
                db.update("stay_list", values, "event_value = ?", new String[]{stay.eventValue});
            } catch (SQLException e) {
                PLog.e(e);
            }
            return;
        }
        WhitelistEntry wl = findWhitelist(context, msg);
        if (wl != null) {
            // The callback fires even for Blu300Message. Those messages never get a stay row, so
            // each of their messages reaches this branch again while the beacon is whitelisted.
            PopinfoCallbackDispatcher.dispatchIBeaconDeviceIn(context, msg);
            if (!(msg instanceof Blu300Message)) {
                String eventValue = msg.toQueryString();
                String eventCategory = msg.getType();
                int rssi = msg.getRssi();
                // The in event is logged before the insert, so a failed insert still leaves the
                // event recorded.
                EventTracker.addEvent(context, "_" + eventCategory + ".in", eventValue + "&rssi=" + rssi);
                try {
                    SQLiteDatabase db = EventDatabase.openWritable(context);
                    long now = System.currentTimeMillis();
                    ContentValues values = new ContentValues();
                    values.put("event_value", eventValue);
                    values.put("event_category", eventCategory);
                    // The exit threshold is copied from the whitelist row at entry, so later
                    // whitelist changes do not affect an open stay.
                    values.put("rssi_out", wl.rssiOut);
                    values.put("max_rssi", rssi);
                    values.put("updated", now);
                    db.insertOrThrow("stay_list", null, values);
                } catch (SQLException e2) {
                    PLog.e(e2);
                }
            }
        }
    }

    private static WhitelistEntry findWhitelist(Context context, BluetoothMessage msg) {
        Cursor c = null;
        try {
            // The where clause comes whole from the message, with no bound arguments; the limit
            // "1" takes the first match.
            c = EventDatabase.openReadable(context).query("whitelist", null, msg.buildWhereClause(), null, null, null, null, "1");
            if (c.moveToFirst()) {
                return new WhitelistEntry(c);
            }
            return null;
        } catch (SQLiteException e) {
            PLog.e(e);
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private static StayEntry findStay(Context context, BluetoothMessage msg) {
        Cursor c = null;
        try {
            c = EventDatabase.openReadable(context).query("stay_list", null, "event_value = ?", new String[]{msg.toQueryString()}, null, null, null, "1");
            if (c.moveToFirst()) {
                return new StayEntry(c);
            }
            return null;
        } catch (SQLiteException e) {
            PLog.e(e);
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private static void recordExit(Context context, StayEntry stay) {
        // The out event reports the strongest RSSI seen during the stay, not the last one.
        EventTracker.addEvent(context, "_" + stay.eventCategory + ".out", stay.eventValue + "&maxRssi=" + stay.maxRssi);
        try {
            EventDatabase.openWritable(context).delete("stay_list", "event_value = ?", new String[]{stay.eventValue});
        } catch (SQLException e) {
            PLog.e(e);
        }
    }

    // Ends every stay of the category that was not updated within the given period.
    public static void purgeStale(Context context, String category, long olderThanMs) {
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = EventDatabase.openWritable(context);
            db.beginTransaction();
            long now = System.currentTimeMillis();
            // NOT BETWEEN selects rows updated before now - olderThanMs, or after now. With now at
            // 1000000 and olderThanMs at 60000, rows updated before 940000 or after 1000000 are
            // ended.
            String where = "event_category = ? AND updated NOT BETWEEN ? AND ?";
            String[] args = {category, String.valueOf(now - olderThanMs), String.valueOf(now)};
            c = db.query("stay_list", null, where, args, null, null, null);
            while (c.moveToNext()) {
                // Each exit logs an out event and deletes its own row; the bulk delete below uses
                // the same condition and arguments.
                recordExit(context, new StayEntry(c));
            }
            db.delete("stay_list", where, args);
            // Without this call, endTransaction rolls back the deletes; any exception skips it.
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            PLog.e(e);
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                // Commits or rolls back the transaction begun above, depending on whether it was
                // marked successful.
                db.endTransaction();
            }
        }
    }

    /** A row of stay_list. */
    private static final class StayEntry {
        final String eventValue;
        final String eventCategory;
        final int rssiOut;
        final int maxRssi;

        /**
         * Columns are looked up by name; getColumnIndexOrThrow throws IllegalArgumentException if
         * one is missing.
         */
        StayEntry(Cursor c) {
            eventValue = c.getString(c.getColumnIndexOrThrow("event_value"));
            eventCategory = c.getString(c.getColumnIndexOrThrow("event_category"));
            rssiOut = c.getInt(c.getColumnIndexOrThrow("rssi_out"));
            maxRssi = c.getInt(c.getColumnIndexOrThrow("max_rssi"));
        }
    }

    /** A row of whitelist. */
    private static final class WhitelistEntry {
        final int rssiOut;

        WhitelistEntry(Cursor c) {
            rssiOut = c.getInt(c.getColumnIndexOrThrow("rssi_out"));
        }
    }
}
