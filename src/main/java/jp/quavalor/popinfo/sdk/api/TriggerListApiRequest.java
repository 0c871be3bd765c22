/*
 * Downloads the app's trigger list and rebuilds the local WiFi, BLU300 and iBeacon condition
 * tables from it. fetch builds the URL from the app ID through ApiUrlResolver. handleResult
 * compares the response hash with the stored one, turns each watch condition into a row, replaces
 * all three tables in one transaction and then records the new hash. The hash is stored only after
 * the write succeeds, so a failed write keeps the old hash and the next run processes the list
 * again.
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

import jp.quavalor.popinfo.sdk.bluetooth.TriggerDatabase;
import jp.quavalor.popinfo.sdk.common.AppMetaData;
import jp.quavalor.popinfo.sdk.common.DbWriter;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.exception.SdkException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * トリガーデータリスト取得API
 */
public final class TriggerListApiRequest extends ApiRequest {

	/**
	 * コンストラクタ
	 */
	public TriggerListApiRequest(final Context context) {
		super(context);
	}

	/**
	 * レスポンスを待受けて、APIを実行
	 */
	@Override
	protected Object fetch(final Context context) throws IOException {
		final String appId = AppMetaData.getMetaString(context, "POPINFO_APP_ID");
		final String url = String.format(ApiUrlResolver.resolve(context,
				"https://static.sdk-api.example/api/3.0/trigger/list/android/%s.json"), appId);
		return getJson(url);
	}
	
	/**
	 * トリガー受信後の処理
	 */
	@Override
	protected void handleResult(final Context context, final Object result) throws SdkException {
		final JSONObject response = (JSONObject) result;
		
		final List<ContentValues> wifiEntries = new ArrayList<ContentValues>();
		final List<ContentValues> bluEntries = new ArrayList<ContentValues>();
		final List<ContentValues> ibeaconEntries = new ArrayList<ContentValues>();
		final String newHash;
		
		try {
			// A missing "hash" or "infos" key throws JSONException, which is rethrown as
			// SdkException before the database is touched.
			newHash = response.getString("hash");
			// ハッシュ値が一致した場合、データの確認・反映をスキップ
			if (TextUtils.equals(newHash, PopinfoPrefs.getString(context, "popinfo_last_trigger_list_hash"))) {
				return;
			}
			
			// リスト形式のトリガーデータをDB可能な形式に変換
			final JSONArray infos = response.getJSONArray("infos");
			final int infoCount = infos.length();
			// An info can carry several watch conditions. Each condition becomes its own row that
			// repeats the info_id, so one info can appear in several tables.
			for (int i = 0; i < infoCount; i++) {
				final JSONObject info = infos.getJSONObject(i);
				final int infoId = info.getInt("info_id");
				final JSONArray watch = info.getJSONArray("watch");
				final int watchCount = watch.length();
				for (int j = 0; j < watchCount; j++) {
					final JSONObject conditions = watch.getJSONObject(j);
					final String type = conditions.getString("type");
					final ContentValues map = new ContentValues();
					map.put("info_id", infoId);
					// WiFiの場合
					if (type.equals("WiFi")) {
						if (conditions.has("essid")) {
							map.put("essid", conditions.getString("essid"));
						}
						if (conditions.has("bssid")) {
							// BSSIDs, and iBeacon UUIDs below, are lower-cased so the stored
							// values use one case whatever the server sends.
							map.put("bssid", conditions.getString("bssid").toLowerCase());
						}
						if (conditions.has("rssi")) {
							map.put("rssi", conditions.getInt("rssi"));
						} else {
							// -1000 is stored in place of rssi whenever the condition gives none.
							// The same default is used for all three types.
							map.put("rssi", -1000);
						}
						wifiEntries.add(map);
					}
					// BLU300の場合
					if (type.equals("BLU300")) {
						// decrypt_key, and uuid for iBeacon, are required, and their absence
						// aborts the whole list. The other keys are optional. Conditions of any
						// other type are skipped.
						map.put("decrypt_key", conditions.getString("decrypt_key"));
						if (conditions.has("device_id")) {
							map.put("device_id", conditions.getString("device_id"));
						}
						if (conditions.has("rssi")) {
							map.put("rssi", conditions.getInt("rssi"));
						} else {
							map.put("rssi", -1000);
						}
						bluEntries.add(map);
					}
					// iBeaconの場合
					else if (type.equals("iBeacon")) {
						map.put("uuid", conditions.getString("uuid").toLowerCase());
						if (conditions.has("major")) {
							map.put("major", conditions.getString("major"));
						}
						if (conditions.has("minor")) {
							map.put("minor", conditions.getString("minor"));
						}
						if (conditions.has("rssi")) {
							map.put("rssi", conditions.getInt("rssi"));
						} else {
							map.put("rssi", -1000);
						}
						ibeaconEntries.add(map);
					}
				}
			}
		} catch (JSONException e) {
			throw new SdkException(e);
		}
		
		// トリガーデータ内のinfoをDBに正規化して格納
		SQLiteDatabase db = null;
		try {
			db = TriggerDatabase.openWritable(context);
			db.beginTransaction();
			// Deleting and inserting inside one transaction means the tables are never left
			// half-replaced. An SQLiteException is only logged; endTransaction then rolls back and
			// the hash stays old.
			db.delete("wifi", null, null);
			db.delete("blu300", null, null);
			db.delete("ibeacon", null, null);
			DbWriter.insertAll(db, "wifi", wifiEntries);
			DbWriter.insertAll(db, "blu300", bluEntries);
			DbWriter.insertAll(db, "ibeacon", ibeaconEntries);
			db.setTransactionSuccessful();
			// トランザクションの処理が終了したところで、ハッシュ値の更新
			PopinfoPrefs.putString(context, "popinfo_last_trigger_list_hash", newHash);
		} catch (SQLiteException e) {
			PLog.e(e);
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}
	}
}
