/*
 * Fetches the segment form for the stored popinfo_id as plain text through getText, without
 * parsing it. The ID is inserted after ApiUrlResolver has chosen the host.
 */
package jp.quavalor.popinfo.sdk.api;

import android.content.Context;

import java.io.IOException;

import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;

/**
 * セグメントフォーム取得API
 */
public final class UsersSegmentFormApiRequest extends ApiRequest {

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 */
	public UsersSegmentFormApiRequest(Context context) {
		super(context);
	}

	/**
	 * セグメントフォームを取得する
	 */
	@Override
	protected Object fetch(Context context) throws IOException {
		String id = PopinfoPrefs.getString(context, "popinfo_id");
		String url = String.format(ApiUrlResolver.resolve(context,
				"https://users.sdk-api.example/api/3.0/users/segment_form/android/%s/"), id);
		return getText(url);
	}

}
