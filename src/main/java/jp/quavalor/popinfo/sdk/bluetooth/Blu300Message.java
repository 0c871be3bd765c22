/*
 * Represents one BLU300 advertisement as a Bluetooth trigger. The constructor takes the decryption
 * key from application meta-data, and the device id and signal strength from fixed positions of
 * the scanner's string array. The other methods render those values as JSON, a query string or SQL
 * conditions, and findMessages looks up in the local trigger database the messages this reading
 * should fire.
 */
package jp.quavalor.popinfo.sdk.bluetooth;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import jp.quavalor.popinfo.sdk.common.AppMetaData;
import jp.quavalor.popinfo.sdk.common.PLog;

import org.json.JSONException;
import org.json.JSONObject;

public final class Blu300Message extends BluetoothMessage {

    public String decryptKey;

    public String deviceId;

    public int rssi;

    public Blu300Message(Context context, String[] array) {
        decryptKey = AppMetaData.getMetaString(context, "POPINFO_BLU300_DECRYPT_KEY");
        // Index 11 holds the device id and index 3 the signal strength, so the array must have at
        // least 12 entries.
        deviceId = array[11];
        try {
            rssi = Integer.parseInt(array[3]);
        }
        catch (NumberFormatException e) {
            PLog.e(e);
            // An unparsable strength falls back to 0, so in findMessages any stored threshold of 0
            // or below satisfies rssi <= 0.
            rssi = 0;
        }
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject params = new JSONObject();
        params.put("type", "BLU300");
        params.put("decrypt_key", decryptKey);
        params.put("device_id", deviceId);
        params.put("rssi", rssi);
        return params;
    }

    @Override
    public String getType() {
        return "bluetooth";
    }

    @Override
    public String toQueryString() {
        try {
            return "device_id=" + URLEncoder.encode(deviceId, "UTF-8") +
                   "&decrypt_key=" + URLEncoder.encode(decryptKey, "UTF-8") +
                   "&type=BLU300";
        }
        catch (UnsupportedEncodingException e) {
            PLog.e(e);
            return null;
        }
    }

    @Override
    public int getRssi() {
        return rssi;
    }

    @Override
    public String buildWhereClause() {
        // sqlEscapeString quotes the key-plus-suffix string as an SQL literal, and the strength is
        // inserted with %d as a plain integer.
        return String.format("name_type = %s AND rssi <= %d",
                             DatabaseUtils.sqlEscapeString(decryptKey + "_BLU300"),
                             rssi);
    }

    @Override
    public HashMap<Integer, BluetoothMessage> findMessages(Context context) {
        Cursor cursor = null;
        try {
            long now = System.currentTimeMillis();
            String[] whereArgs = {decryptKey,
                                  String.valueOf(rssi),
                                  decryptKey,
                                  deviceId,
                                  String.valueOf(rssi),
                                  String.valueOf(now)};
            SQLiteDatabase db = TriggerDatabase.openReadable(context);
            // A row matches when its key equals decryptKey and it either has no device id (any
            // device with that key) or names this device. Its stored rssi must be at or below the
            // reading: a row at -70 matches a reading of -60, and one at -50 does not. It must
            // also have no row in sent, and now must fall outside any do_not_retry window.
            cursor = db.rawQuery(
            "SELECT * FROM blu300" +
            " LEFT JOIN sent USING (info_id)" +
            " LEFT JOIN do_not_retry USING (info_id)" +
            " WHERE (decrypt_key = ? AND device_id IS NULL AND rssi <= ? OR decrypt_key = ? AND device_id = ? AND rssi <= ?)" +
            " AND sent.info_id IS NULL" +
            " AND (do_not_retry.info_id IS NULL OR ? NOT BETWEEN start AND end)",
            whereArgs);
            HashMap<Integer, BluetoothMessage> messages = new HashMap<Integer,
                    BluetoothMessage>();
            while (cursor.moveToNext()) {
                // Every matched info_id maps to this same message object, and repeated ids
                // collapse into one key.
                messages.put(cursor.getInt(cursor.getColumnIndex("info_id")), this);
            }
            return messages;
        }
        catch (SQLException e) {
            PLog.e(e);
            return new HashMap<Integer, BluetoothMessage>();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
