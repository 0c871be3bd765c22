/*
 * Keeps a local copy of the app's event whitelist in step with a static JSON file on the server.
 * fetch GETs that file by app id. handleResult does nothing when the file's "hash" matches the
 * stored one; otherwise it builds one row per recognized entry and replaces the whole table inside
 * a transaction. The new hash is stored only after the transaction is marked successful, so after
 * a failed write the next call rewrites the table.
 */
package jp.quavalor.popinfo.sdk.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.quavalor.popinfo.sdk.common.AppMetaData;
import jp.quavalor.popinfo.sdk.common.DbWriter;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.event.EventDatabase;
import jp.quavalor.popinfo.sdk.exception.SdkException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Event whitelist api request. */
public final class WhitelistApiRequest extends ApiRequest {

    public WhitelistApiRequest(Context context) {
        super(context);
    }

    /** {@inheritDoc} */
    @Override
    protected final void handleResult(final Context context, final Object result) throws SdkException {
        JSONObject json = (JSONObject) result;
        final List<ContentValues> list = new ArrayList<ContentValues>();

        // Build the whitelist rows, unless the whitelist hash is unchanged
        try {
            String hash = json.getString("hash");
            String prevHash = PopinfoPrefs.getString(context,
                    "popinfo_last_whitelist_hash");

            if (TextUtils.equals(hash, prevHash)) {
                return;
            }

            // Every entry is parsed before the database is opened, so a malformed entry throws
            // SdkException and leaves the table untouched.
            JSONArray whitelist = json.getJSONArray("whitelist");

            for (int index = 0, max = whitelist.length(); index < max; ++index) {
                JSONObject whiteJs = whitelist.getJSONObject(index);
                String type = whiteJs.getString("type");
                ContentValues whiteValues = new ContentValues();
                // BSSID and iBeacon names are lowercased before the type is appended, so "Ab12"
                // with type BSSID becomes "ab12_BSSID"; ESSID and BLU300 names keep their case, as
                // in "Cafe_ESSID".
                if (type.equals("BSSID") || type.equals("iBeacon")) {
                    whiteValues.put(
                            "name_type",
                            whiteJs.getString("name").toLowerCase() + "_" + type);
                } else if (type.equals("ESSID") || type.equals("BLU300")) {
                    whiteValues.put(
                            "name_type",
                            whiteJs.getString("name") + "_" + type);
                } else {
                    // Entries of other types are skipped
                    continue;
                }
                // rssi and rssi_out are required integers for every kept entry; a missing one
                // throws JSONException.
                whiteValues.put("rssi", whiteJs.getInt("rssi"));
                whiteValues.put("rssi_out", whiteJs.getInt("rssi_out"));
                list.add(whiteValues);
            }

            SQLiteDatabase database = null;
            try {
                database = EventDatabase.openWritable(context);
                database.beginTransaction();
                // Because the delete and the inserts share one transaction, endTransaction rolls
                // the delete back unless setTransactionSuccessful was reached.
                database.delete("whitelist", null, null);
                DbWriter.insertAll(database, "whitelist", list);
                database.setTransactionSuccessful();
                PopinfoPrefs.putString(context, "popinfo_last_whitelist_hash", hash);
            } catch (final SQLiteException e) {
                // An SQLite error here is only logged; the stored hash stays the old one and the
                // method returns normally.
                PLog.e(e);
            } finally {
                if (database != null) {
                    database.endTransaction();
                }
            }
        } catch (final JSONException e) {
            throw new SdkException(e);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected final Object fetch(Context context) throws IOException {
        String app = AppMetaData.getMetaString(context, "POPINFO_APP_ID");
        return getJson(String.format(ApiUrlResolver.resolve(context,
                "http://static.sdk-api.example/api/3.0/event/whitelist/android/%s.json"), app));
    }
}
