/*
 * Activates a user ID on the server and saves the latest wakeup time the server returns. fetch
 * posts with no body through postJsonChecked and keeps the response in a field. storeWakeupTime
 * then copies "latest_wakeup_time" from that response into preferences, and fetch returns true.
 */
package jp.quavalor.popinfo.sdk.api;

import android.content.Context;

import java.io.IOException;

import jp.quavalor.popinfo.sdk.common.AppMetaData;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.exception.SdkException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザー ID アクティベートAPI
 */
public final class UsersIdActivateApiRequest extends ApiRequest {

	private JSONObject response;
	private String popinfoId;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 * @param id
	 * @throws JSONException
	 */
	public UsersIdActivateApiRequest(Context context, String id)
			throws JSONException {
		super(context);
		this.popinfoId = id;
	}

	/**
	 * レスポンスを待受けて、APIを実行
	 */
	@Override
	protected Object fetch(Context context) throws IOException {
		final String appId = AppMetaData.getMetaString(context, "POPINFO_APP_ID");
		final String url = String.format(ApiUrlResolver.resolve(context,
						"https://users.sdk-api.example/api/3.0/users/id_activate/android/%s/%s/"), appId, popinfoId);
		// The response must be assigned before storeWakeupTime runs, because storeWakeupTime reads
		// it from this field.
		response = postJsonChecked(url, null);
		return storeWakeupTime(context);
	}

	/**
	 * アクティベート後に最新ウェイクアップ時刻を保存する
	 */
	private boolean storeWakeupTime(Context context) throws SdkException {
		try {
			PopinfoPrefs.putString(context, "popinfo_latest_wakeup_time",
					response.getString("latest_wakeup_time"));
		} catch (JSONException e) {
			// A response without latest_wakeup_time becomes an SdkException, so fetch fails even
			// though the server call itself succeeded.
			throw new SdkException(e);
		}
		return true;
	}
}
