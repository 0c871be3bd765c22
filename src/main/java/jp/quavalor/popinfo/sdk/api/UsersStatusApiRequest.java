/*
 * Fetches the user status for the stored popinfo_id as JSON, with an optional suffix added to the
 * URL.
 */
package jp.quavalor.popinfo.sdk.api;

import android.content.Context;

import java.io.IOException;

import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;

import org.json.JSONException;

/**
 * ユーザー端末情報取得API
 */
public final class UsersStatusApiRequest extends ApiRequest {
	
	/**
	 * Appended as-is after the formatted URL. The one-argument constructor passes "", which gives
	 * the plain status URL.
	 */
	private String extra;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 * @throws JSONException
	 */
	public UsersStatusApiRequest(final Context context) throws JSONException {
		this(context, "");
	}

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 * @param extra
	 * @throws JSONException
	 */
	public UsersStatusApiRequest(final Context context, final String extra) throws JSONException {
		super(context);
		PLog.d("UsersStatusApiRequest()");
		this.extra = extra;
	}

	/**
	 * レスポンスを待受けて、APIを実行
	 */
	@Override
	protected Object fetch(final Context context) throws IOException {
		final String id = PopinfoPrefs.getString(context, "popinfo_id");
		final String url = String.format(ApiUrlResolver.resolve(context,
						"https://users.sdk-api.example/api/3.0/users/status/android/%s/"), id);
		// The suffix is added after String.format, so a "%" in it is never read as a format code.
		// For example, extra "abc" gives ".../status/android/<id>/abc".
		return getJson(url + extra);
	}
}
