/*
 * Requests a new ID from the users API. The constructor builds the JSON body once from the app's
 * POPINFO_APP_ID meta-data, and fetch posts it to the URL given by ApiUrlResolver and returns the
 * popinfo_id string from the response.
 */
package jp.quavalor.popinfo.sdk.api;

import android.content.Context;

import java.io.IOException;

import jp.quavalor.popinfo.sdk.common.AppMetaData;
import jp.quavalor.popinfo.sdk.exception.SdkException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * popinfo ID 取得API
 */
public final class FetchIdRequest extends ApiRequest {

	private JSONObject params;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 * @throws JSONException
	 */
	public FetchIdRequest(Context context) throws JSONException {
		super(context);
		params = new JSONObject();
		params.put("appli_id", AppMetaData.getMetaString(context, "POPINFO_APP_ID"));
	}

	/**
	 * 新しい popinfo ID を取得する
	 */
	@Override
	protected Object fetch(Context context) throws IOException {
		final JSONObject response = postJsonChecked(ApiUrlResolver.resolve(context,
				"https://users.sdk-api.example/api/3.0/users/id/android/"), params);
		try {
			// A response without popinfo_id becomes an SdkException, which is an IOException, so
			// callers of fetch see it like a failed request.
			return response.getString("popinfo_id");
		} catch (JSONException e) {
			throw new SdkException(e);
		}
	}
}
