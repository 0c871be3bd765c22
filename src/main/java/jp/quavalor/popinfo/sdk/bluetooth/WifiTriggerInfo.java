/*
 * Represents one scanned access point as a trigger source. It serializes itself to JSON and to a
 * query string for the server, and builds a whitelist WHERE clause on name_type and rssi. It also
 * looks up unsent Wi-Fi trigger rules in the trigger database that this access point satisfies.
 */
package jp.quavalor.popinfo.sdk.bluetooth;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.ScanResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import jp.quavalor.popinfo.sdk.common.PLog;

import org.json.JSONException;
import org.json.JSONObject;

public final class WifiTriggerInfo extends BluetoothMessage {
    public String        essid;
    public String        bssid;
    public int            rssi;

    public WifiTriggerInfo() { }

    public WifiTriggerInfo(ScanResult result) {
        essid = result.SSID;
        // Lowercased because SQLite text equality is case-sensitive by default, so lookups only
        // hit rules whose stored BSSID uses the lowercase form.
        bssid = result.BSSID.toLowerCase();
        rssi = result.level;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("type", "WiFi");
        obj.put("essid", essid);
        obj.put("bssid", bssid);
        obj.put("rssi", rssi);
        return obj;
    }

    @Override
    public String buildWhereClause() {
        // Escaped literals are inlined; for essid "Shop" and rssi -60 this yields name_type =
        // 'Shop_ESSID' or the BSSID key, AND rssi <= -60.
        return String.format("(name_type = %s OR name_type = %s) AND rssi <= %d",
                DatabaseUtils.sqlEscapeString(essid + "_ESSID"),
                DatabaseUtils.sqlEscapeString(bssid + "_BSSID"),
                rssi
        );
    }

    @Override
    public String getType() {
        return "wifi";
    }

    @Override
    public String toQueryString() {
        try {
            return "bssid=" + URLEncoder.encode(bssid, "UTF-8") + "&" + "essid=" + URLEncoder.encode(essid, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            PLog.e(e);
            return null;
        }
    }

    @Override
    public int getRssi() {
        return rssi;
    }

    @Override
    public HashMap<Integer, BluetoothMessage> findMessages(Context context) {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            long now = System.currentTimeMillis();
            // AND binds tighter than OR, so the parenthesised block has three alternatives: an
            // ESSID-only rule, a BSSID-only rule, or a rule naming both. Each needs its rssi
            // threshold at or below the scanned level, so a threshold of -70 matches a reading of
            // -60. Rules already in sent, or whose do_not_retry window contains the current time,
            // are excluded.
            String query =
                "SELECT * FROM wifi LEFT JOIN sent USING (info_id) LEFT JOIN do_not_retry USING (info_id) " +
                "WHERE (essid = ? AND bssid IS NULL AND rssi <= ? OR essid IS NULL AND bssid = ? AND rssi <= ? OR essid = ? AND bssid = ? AND rssi <= ?) " +
                "AND sent.info_id IS NULL AND (do_not_retry.info_id IS NULL OR ? NOT BETWEEN start AND end)";
            String args[] = {
                    essid, String.valueOf(rssi),
                    bssid, String.valueOf(rssi),
                    essid, bssid, String.valueOf(rssi),
                    String.valueOf(now)
            };
            db = TriggerDatabase.openReadable(context);
            cursor = db.rawQuery(query, args);
            HashMap<Integer, BluetoothMessage> info_ids = new HashMap<>();
            while (cursor.moveToNext()) {
                // Every matched id maps to this same object, so the caller knows which access
                // point triggered it.
                info_ids.put(cursor.getInt(cursor.getColumnIndex("info_id")), this);
            }
            return info_ids;
        } catch (SQLException e) {
            PLog.e(e);
            return new HashMap<>();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }
}
