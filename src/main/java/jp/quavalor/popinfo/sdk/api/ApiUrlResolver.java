/*
 * Rewrites the host of a built-in API URL template to a host read from a string resource, so the
 * SDK's requests can be sent to another server. Each request class passes its template through
 * resolve before filling in the placeholders. Templates that match no known family, or whose
 * override resource is empty, come back unchanged.
 */
package jp.quavalor.popinfo.sdk.api;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import jp.quavalor.popinfo.sdk.common.AppUtils;

/**
 * APIサーバのドメインが設定されている場合は、それを適用するメソッドを提供するクラス
 * 
 */
public final class ApiUrlResolver {
	
	/**
	 * 設定で決められたAPIサーバURLを返すメソッド
	 * 
	 * @param context
	 * @param baseUrl
	 * @return
	 */
	public static String resolve(Context context, String baseUrl) {

		// URLからドメイン部分を抜き出す
		Uri uri = Uri.parse(baseUrl);
		// The authority is read from the template itself. replace then swaps every occurrence of
		// that text, while the path and its format placeholders stay as they are.
		String domainName = uri.getAuthority();

		// APIの種類ごとに、設定されたドメインへ置き換える
		if (baseUrl.contains("https://users.sdk-api.example/api/3.0/") && !TextUtils.isEmpty(AppUtils.getStringResource(context, "popinfo_domain_users"))) {
			baseUrl = baseUrl.replace(domainName, AppUtils.getStringResource(context, "popinfo_domain_users"));
			return baseUrl;
		} else if ((baseUrl.contains("http://static.sdk-api.example/api/3.0/") || baseUrl.contains("https://static.sdk-api.example/api/3.0/"))&& !TextUtils.isEmpty(AppUtils.getStringResource(context, "popinfo_domain_static"))) {
			baseUrl = baseUrl.replace(domainName, AppUtils.getStringResource(context, "popinfo_domain_static"));
			return baseUrl;
		} else if (baseUrl.contains("https://gpskeeper.sdk-api.example/api/2.0/")&& !TextUtils.isEmpty(AppUtils.getStringResource(context, "popinfo_domain_gps"))) {
			baseUrl = baseUrl.replace(domainName, AppUtils.getStringResource(context, "popinfo_domain_gps"));
			return baseUrl;
		} else if (baseUrl.contains("https://events.sdk-api.example/api/3.0/")&& !TextUtils.isEmpty(AppUtils.getStringResource(context, "popinfo_domain_event"))) {
			baseUrl = baseUrl.replace(domainName, AppUtils.getStringResource(context, "popinfo_domain_event"));
			return baseUrl;
		}

		// どれにも当てはまらなかった場合はそのままのURLを返す
		return baseUrl;
	}
}
