/*
 * Reports fired triggers to the server and records how the server handled each one. The
 * constructor turns the map of info IDs to messages into a JSON body with a Tokyo-time timestamp,
 * and fetch posts it through send. handleResult writes each returned info_id either into the
 * "sent" table or, for "do_not_retry", into a table that holds a blocking time window.
 */
package jp.quavalor.popinfo.sdk.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.format.DateFormat;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import jp.quavalor.popinfo.sdk.bluetooth.BluetoothMessage;
import jp.quavalor.popinfo.sdk.bluetooth.TriggerDatabase;
import jp.quavalor.popinfo.sdk.common.AppMetaData;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.exception.SdkException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * トリガー送信API
 */
public final class TriggerSendApiRequest extends ApiRequest {

	/**
	 * Built once in the constructor and reused by every call to send.
	 */
	private JSONObject params;
	
	/**
	 * コンストラクタ
	 */
	public TriggerSendApiRequest(final Context context, final HashMap<Integer, BluetoothMessage> triggers) throws JSONException {
		super(context);
		params = new JSONObject();
		
		final JSONArray jsonArray = new JSONArray();
		for(final Map.Entry<Integer, BluetoothMessage> colum : triggers.entrySet()){
			final JSONObject jsonObject = new JSONObject();
			jsonObject.put("info_id", colum.getKey());
			jsonObject.put("event", colum.getValue().getEvent());
			jsonArray.put(jsonObject);
		}
		params.put("triggers", jsonArray);
		// The timestamp is always formatted in the Asia/Tokyo zone, whatever the device's zone is.
		params.put("timestamp", DateFormat.format("yyyy/MM/dd kk:mm:ss", Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"))).toString());
	}

	/**
	 * レスポンスを待受けて、APIを実行
	 */
	@Override
	protected Object fetch(final Context context) throws IOException {
		return send(context);
	}

	/**
	 * トリガー送信後の処理
	 */
	@Override
	protected void handleResult(final Context context, final Object result) throws SdkException {
		final JSONObject jsonObject = (JSONObject) result;
		SQLiteDatabase db = null;
		try {
			db = TriggerDatabase.openWritable(context);
			db.beginTransaction();

			final JSONArray array = jsonObject.getJSONArray("processed");
			for (int i = 0, length = array.length(); i < length; i++) {
				final JSONObject object = array.getJSONObject(i);
				final ContentValues values = new ContentValues();
				values.put("info_id", object.getInt("info_id"));
				final String status = object.getString("status");
				// Statuses other than "sent" and "do_not_retry" are ignored. replaceOrThrow throws
				// SQLException on failure, which is caught below as SQLiteException only if it is
				// that subtype.
				if ("sent".equals(status)) {
					db.replaceOrThrow("sent", null, values);
				} else if ("do_not_retry".equals(status)) {
					final long curMillis = System.currentTimeMillis();
					values.put("start", curMillis);
					// interval is in seconds. Multiplying by 1000L widens to long before the
					// product is formed, so a large interval cannot overflow int; for example,
					// interval 3600 gives end = start + 3,600,000 ms.
					values.put("end", curMillis + (object.getInt("interval") * 1000L));
					db.replaceOrThrow("do_not_retry", null, values);
				}
			}
			db.setTransactionSuccessful();
		} catch (SQLiteException e) {
			PLog.e(e);
		} catch (JSONException e) {
			// A malformed entry stops the loop. Because setTransactionSuccessful was not reached,
			// endTransaction rolls back the rows already written for earlier entries.
			throw new SdkException(e);
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}
	}
	
	/**
	 * トリガー送信APIを実行する
	 * 
	 * @param context
	 * @return
	 * @throws IOException
	 */
	private synchronized JSONObject send(final Context context) throws IOException {
		// The stored popinfo_id fills the second placeholder. send is synchronized on this request
		// object.
		final String appId = AppMetaData.getMetaString(context, "POPINFO_APP_ID");
		final String popinfoId = PopinfoPrefs.getString(context, "popinfo_id");
		final String url = String.format(ApiUrlResolver.resolve(context, "https://users.sdk-api.example/api/3.0/trigger/send/android/%s/%s/"), appId, popinfoId);
		return postJson(url, params);
	}
}
