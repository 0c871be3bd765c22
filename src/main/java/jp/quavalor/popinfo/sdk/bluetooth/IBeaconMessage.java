/*
 * Parses an iBeacon advertisement from a raw LE scan record into uuid, major, minor and signal
 * strength, and lets it act as a Bluetooth trigger. It provides JSON and query-string forms for
 * the server and a lookup of untriggered messages in the local ibeacon table. Only parse creates
 * instances, and it returns null for records without the expected header.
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

import jp.quavalor.popinfo.sdk.common.PLog;

import org.json.JSONException;
import org.json.JSONObject;

public final class IBeaconMessage extends BluetoothMessage {

    public String uuid;

    public int major;

    public int minor;

    public int rssi;

    private IBeaconMessage() {
    }

    public static IBeaconMessage parse(int rssi, byte[] scanRecord) {
        // The record must be at least 30 bytes so that indices 9 to 28 exist. The bytes at indices
        // 0 and 3 to 8 must also equal fixed header values; any other record gives null.
        if (scanRecord.length >= 30 &&
            (scanRecord[0] == 2
             && scanRecord[3] == 26
             && scanRecord[4] == -1
             && scanRecord[5] == 76
             && scanRecord[6] == 0
             && scanRecord[7] == 2
             && scanRecord[8] == 21)) {
            StringBuilder uuidBuilder = new StringBuilder();
            for (int i = 9; i <= 24; i++) {
                // Each of the 16 bytes at indices 9 to 24 becomes two hex digits. Masking with
                // 0xff first makes a negative byte such as -1 give ff rather than a negative
                // value.
                int j = scanRecord[i] & 0xff;
                uuidBuilder.append(Character.forDigit(j >> 4 & 0x0f, 16));
                uuidBuilder.append(Character.forDigit(j & 0x0f, 16));
                // Dashes after bytes 12, 14, 16 and 18 produce the 8-4-4-4-12 grouping of a UUID
                // string.
                if (i == 12 || i == 14 || i == 16 || i == 18) {
                    uuidBuilder.append('-');
                }
            }

            IBeaconMessage beaconInfo = new IBeaconMessage();
            beaconInfo.uuid = uuidBuilder.toString().toLowerCase();
            // Major and minor are big-endian 16-bit values: bytes 0x01 and 0x02 give 256 + 2 =
            // 258, and 0xff 0xff gives 65535.
            beaconInfo.major = ((scanRecord[25] & 0xff) << 8) + (scanRecord[26] & 0xff);
            beaconInfo.minor = ((scanRecord[27] & 0xff) << 8) + (scanRecord[28] & 0xff);
            beaconInfo.rssi = rssi;
            return beaconInfo;
        }
        else {
            return null;
        }
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject params = new JSONObject();
        params.put("type", "iBeacon");
        params.put("uuid", uuid);
        params.put("major", major);
        params.put("minor", minor);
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
            // Only the uuid is URL-encoded, because major and minor are plain integers.
            return "minor=" + minor + "&major=" + major +
                   "&uuid=" + URLEncoder.encode(uuid, "UTF-8") +
                   "&type=iBeacon";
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
        return String.format("name_type = %s AND rssi <= %d",
                             DatabaseUtils.sqlEscapeString(uuid + "_iBeacon"),
                             rssi);
    }

    @Override
    public HashMap<Integer, BluetoothMessage> findMessages(Context context) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = TriggerDatabase.openReadable(context);
            long now = System.currentTimeMillis();
            String[] whereArgs = {uuid,
                                  String.valueOf(rssi),
                                  uuid,
                                  String.valueOf(major),
                                  String.valueOf(rssi),
                                  uuid,
                                  String.valueOf(major),
                                  String.valueOf(minor),
                                  String.valueOf(rssi),
                                  String.valueOf(now)};
            // Rows match at three levels of detail: uuid alone with no major or minor, uuid and
            // major with no minor, or all three. In each case the stored rssi must be at or below
            // the reading, the message must have no row in sent, and now must lie outside any
            // do_not_retry window.
            cursor = db.rawQuery("SELECT * FROM ibeacon" +
                                 " LEFT JOIN sent USING (info_id)" +
                                 " LEFT JOIN do_not_retry USING (info_id)" +
                                 " WHERE (uuid = ? AND major IS NULL AND minor IS NULL AND rssi <= ? OR uuid = ? AND major = ? AND minor IS NULL AND rssi <= ? OR uuid = ? AND major = ? AND minor = ? AND rssi <= ?)" +
                                 " AND sent.info_id IS NULL" +
                                 " AND (do_not_retry.info_id IS NULL OR ? NOT BETWEEN start AND end)", whereArgs);
            HashMap<Integer, BluetoothMessage> messages = new HashMap<Integer,
                    BluetoothMessage>();
            while (cursor.moveToNext()) {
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
