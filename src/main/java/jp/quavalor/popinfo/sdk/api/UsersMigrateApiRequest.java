/*
 * Moves a registration from an old push token to a new one. The constructor fixes the body (app
 * ID, old token and new token), fetch posts it through migrate, and handleResult adopts the
 * popinfo_id the server returns. If the server answers with error E27021 or E27022, migrate clears
 * the stored registration and asks the SDK service for a new ID before rethrowing.
 */
package jp.quavalor.popinfo.sdk.api;

import android.content.Context;

import java.io.IOException;

import jp.quavalor.popinfo.sdk.common.AppMetaData;
import jp.quavalor.popinfo.sdk.common.AppUtils;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.exception.ApiException;
import jp.quavalor.popinfo.sdk.exception.SdkException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザー情報 マイグレートAPI
 */
public final class UsersMigrateApiRequest extends ApiRequest {

	private JSONObject params;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 * @param token
	 * @param newToken
	 * @throws JSONException
	 */
	public UsersMigrateApiRequest(Context context, String token, String newToken)
			throws JSONException {
		super(context);
		params = new JSONObject();
		params.put("appli_id", AppMetaData.getMetaString(context, "POPINFO_APP_ID"));
		params.put("token", token);
		params.put("new_token", newToken);
	}

	/**
	 * レスポンスを待受けて、APIを実行
	 */
	@Override
	protected Object fetch(Context context) throws IOException {
		return migrate(context);
	}

	/**
	 * マイグレートAPI実行後の処理
	 */
	@Override
	protected void handleResult(Context context, Object result) throws SdkException {
		final JSONObject response = (JSONObject) result;

		// API実行成功時の処理
		try {
			// ついでにインストールIDを変更してしまう
			PopinfoPrefs.setId(context, response.getString("popinfo_id"));
		} catch (JSONException e) {
			// A response without popinfo_id is only logged, and the current ID is kept.
			PLog.e(e);
		}
	}

	/**
	 * マイグレートAPIを実行し、失敗時は登録をリセットする
	 */
	private JSONObject migrate(Context context) throws IOException {
		try {
			return postJsonChecked(ApiUrlResolver.resolve(context,
					"https://users.sdk-api.example/api/3.0/users/migrate/android/"),
					params);
		} catch (IOException e) {
			if (e instanceof ApiException) {
				final String errorCode = ((ApiException) e).getErrorCode();
				// Clearing both IDs, the messages-received flag and the segment, message-time and
				// location keys puts the app back in an unregistered state. The GET_POPINFO_ID
				// action then requests a fresh ID.
				if ("E27021".equals(errorCode) || "E27022".equals(errorCode)) {
					PLog.i("Migrate failed. Resetting registration.");
					PopinfoPrefs.setId(context, null);
					PopinfoPrefs.setRegistrationId(context, null);
					PopinfoPrefs.setServerRegisteredId(context, null);
					PopinfoPrefs.setMessagesReceived(context, false);
					PopinfoPrefs.removeKey(context, "popinfo_segment_initialized");
					PopinfoPrefs.removeKey(context, "popinfo_last_message_time");
					PopinfoPrefs.removeKey(context, "popinfo_last_location");
					AppUtils.startPopinfoService(context, "jp.quavalor.popinfo.sdk.action.GET_POPINFO_ID");
				}
			}
			// The original exception is always rethrown, so callers still see the failure after
			// the reset.
			throw e;
		}
	}

}
