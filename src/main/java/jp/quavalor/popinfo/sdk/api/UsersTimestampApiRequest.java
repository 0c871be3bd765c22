/*
 * Fetches the server time for this app and popinfo_id and stores it as the latest wakeup time.
 * UsersIdActivateApiRequest writes the same preference key, and UsersUpdateApiRequest reads it
 * into every update body.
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
 * ユーザー情報 タイムスタンプ取得API
 */
public final class UsersTimestampApiRequest extends ApiRequest {

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 * @throws JSONException
	 */
	public UsersTimestampApiRequest(final Context context) throws JSONException {
		super(context);
	}

	/**
	 * レスポンスを待受けて、APIを実行
	 */
	@Override
	protected Object fetch(final Context context) throws IOException {
		final String id = PopinfoPrefs.getString(context, "popinfo_id");
		final String appId = AppMetaData.getMetaString(context, "POPINFO_APP_ID");
		final String url = String.format(ApiUrlResolver.resolve(context,
						"https://users.sdk-api.example/api/3.0/users/timestamp/android/%s/%s/"), appId, id);
		return getJson(url);
	}

	/**
	 * タイムスタンプ取得APIの実行後の処理
	 */
	@Override
	protected void handleResult(final Context context, final Object result) throws SdkException {
		final JSONObject jsonObject = (JSONObject) result;
		try {
			// 最新受信メッセージタイムスタンプを書き込む
			PopinfoPrefs.putString(context, "popinfo_latest_wakeup_time", jsonObject.getString("time"));
		} catch (JSONException e) {
			// A missing "time" key becomes an SdkException and leaves the stored value unchanged.
			throw new SdkException(e);
		}
	}
}
