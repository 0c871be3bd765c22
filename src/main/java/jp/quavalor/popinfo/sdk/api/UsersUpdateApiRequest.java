/*
 * Sends changed user settings to the server. Each constructor fills params with the given fields,
 * adds latest_wakeup_time and computes oldSendValue by merging four enabled flags into the
 * previously saved JSON. fetch posts the body and saves oldSendValue only if the post succeeds, so
 * the next request merges onto it. An ApiException with E22049 either starts the GET_TIME_STAMP
 * action or deactivates the SDK and cancels its alarms, depending on the timestamp flag.
 */
package jp.quavalor.popinfo.sdk.api;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.List;

import jp.quavalor.popinfo.sdk.background.AlarmScheduler;
import jp.quavalor.popinfo.sdk.common.AppUtils;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.NameValuePair;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.exception.ApiException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザ情報更新API
 */
public final class UsersUpdateApiRequest extends ApiRequest {

	/**
	 * The JSON body is built entirely in the constructor and sent unchanged by fetch.
	 */
	private JSONObject params;
	/**
	 * Merged record of the enabled flags, held until the post succeeds.
	 */
	private String oldSendValue;
	/**
	 * Chooses the E22049 handling in update: true starts the timestamp action, false deactivates
	 * the SDK.
	 */
	private boolean timestamp = false;
	
	/**
	 * コンストラクタ
	 * 
	 * @param context
	 * @param key
	 * @param value
	 * @throws JSONException
	 */
	public UsersUpdateApiRequest(final Context context, final String key,
			final Object value) throws JSONException {
		super(context);
		// パラメータをJSON形式でJSONObjectに格納
		params = new JSONObject();
		// JSONObjectに値を追加
		putField(context, key, value);
		// latest_wakeup_timeもセットする
		putLatestWakeupTime(context);
		// 送信する設定値の保存
		storeOldSendValue(context, params);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            コンテキスト
	 * @param fields
	 *            フィールド
	 * @throws JSONException
	 *             　エラー
	 */
	public UsersUpdateApiRequest(final Context context, final List<NameValuePair> fields)
			throws JSONException {
		this(context, fields, false);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            コンテキスト
	 * @param fields
	 *            フィールド
	 * @param timestamp
	 *            タイムスタンプ
	 * @throws JSONException
	 *             エラー
	 */
	public UsersUpdateApiRequest(final Context context, final List<NameValuePair> fields,
			final boolean timestamp) throws JSONException {
		super(context);
		this.timestamp = timestamp;
		// パラメータをJSON形式でJSONObjectに格納
		params = new JSONObject();
		// A null field list is allowed and gives a body that holds only latest_wakeup_time.
		if (null != fields) {
			for (final NameValuePair field : fields) {
				putField(context, field.first, field.second);
			}
		}
		// latest_wakeup_timeもセットする
		putLatestWakeupTime(context);
		// 送信する設定値の保存
		storeOldSendValue(context, params);
	}

	/**
	 * 各種フィールドをparamに追加する
	 * 
	 * @param context
	 * @param key
	 * @param value
	 * @throws JSONException
	 */
	private void putField(Context context, String key, Object value)
			throws JSONException {
		params.put(key, value);
		// トークンがキーの場合、c2dm_availableの値も格納する
		if (key.equals("token")) {
			params.put("c2dm",
					PopinfoPrefs.getBool(context, "popinfo_c2dm_available"));
		}
	}

	/**
	 * 最新ウェイクアップ時刻も設定する nullの場合は0をsetする
	 * 
	 * @param context
	 * @throws JSONException
	 */
	private void putLatestWakeupTime(Context context) throws JSONException {
		String latestWakeupTime = PopinfoPrefs.getString(context,
				"popinfo_latest_wakeup_time");
		// "0" is sent when no wakeup time has been stored yet.
		if (latestWakeupTime == null) {
			latestWakeupTime = "0";
		}
		params.put("latest_wakeup_time", latestWakeupTime);
	}

	/**
	 * レスポンスを待受けて、APIを実行
	 */
	@Override
	protected Object fetch(Context context) throws IOException {
		return update(context);
	}

	private JSONObject update(final Context context) throws IOException {
		final String popinfoId = PopinfoPrefs.getString(context, "popinfo_id");
		final String url = String.format(
				ApiUrlResolver
						.resolve(context,
								"https://users.sdk-api.example/api/3.0/users/update/android/%s/"),
				popinfoId);
		try {
			postJson(url, params);
			// Saving only after postJson means a failed post keeps the previous record, so the
			// next request merges onto the values the server last accepted.
			if (!TextUtils.isEmpty(oldSendValue)) {
				PopinfoPrefs.putString(context, "popinfo_old_send_value", oldSendValue);
			}
		} catch (IOException e) {
			if (e instanceof ApiException) {
				// <INACTIVATE_DBG>
				final String errorCode = ((ApiException) e).getErrorCode();
				PLog.e("UsersUpdateApiRequest errorCode: " + errorCode);
				// 現在active=trueのユーザーがこのエラーを受け取った場合に停止する
				if ("E22049".equals(errorCode)) {
					if (timestamp) {
						AppUtils.startPopinfoService(context, "jp.quavalor.popinfo.sdk.action.GET_TIME_STAMP");
					} else {
						PopinfoPrefs.putBool(context, "popinfo_active", false);
						AlarmScheduler.cancelAllAlarms(context);
						PLog.d("<INACTIVATE_DBG> popinfo inactivate!");
					}
				}
				// </INACTIVATE_DBG>
			}
			// The exception is always rethrown after the handling above. Any other failure passes
			// through with no change to stored state.
			throw e;
		}
		// A successful update returns null.
		return null;
	}

	private void storeOldSendValue(Context context, JSONObject p)
			throws JSONException {
		// 古い設定値をサーバーへ送信した時に保存する
		if (p == null) {
			return;
		}

		final String oldSendValueJson = PopinfoPrefs.getString(context,
				"popinfo_old_send_value");
		// 前回送信した設定値を保存しておくJSONObject
		final JSONObject sentBeforeValue;
		// Merge example: a saved {"push_enabled":true} plus params holding wifi_enabled false
		// gives {"push_enabled":true,"wifi_enabled":false}. Keys absent from params keep their
		// saved values. Saved text that cannot be parsed throws JSONException out of the
		// constructor.
		if (!TextUtils.isEmpty(oldSendValueJson)) {
			sentBeforeValue = new JSONObject(oldSendValueJson);
		} else {
			sentBeforeValue = new JSONObject();
		}
		if (p.has("push_enabled")) {
			sentBeforeValue.put("push_enabled", p.get("push_enabled"));
		}
		if (p.has("location_enabled")) {
			sentBeforeValue.put("location_enabled", p.get("location_enabled"));
		}
		if (p.has("wifi_enabled")) {
			sentBeforeValue.put("wifi_enabled", p.get("wifi_enabled"));
		}
		if (p.has("bluetooth_enabled")) {
			sentBeforeValue.put("bluetooth_enabled", p.get("bluetooth_enabled"));
		}
		oldSendValue = sentBeforeValue.toString();
	}
}
