package jp.quavalor.popinfo.sdk;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * JavaScriptから呼び出したポップインフォJS向けURIの中身を取り出すクラスです。<br/>
 * ポップインフォ独自のスキーム<br/>
 * 例：popinfo://user/getUserAttribute/attribute_key
 */
public class PopinfoJsUrlParser {

	/** パースクラス用URI */
	private Uri uri;

	/**
	 * 解析するURIを指定します。
	 * @param uri_str	対象URI文字列
	 */
	public PopinfoJsUrlParser(String uri_str) {
		if( uri_str != null ){
			// The Uri is parsed once here and every getter reads from it, so a null string is
			// refused up front rather than failing later.
			this.uri = Uri.parse(uri_str);
		}else{
			throw new IllegalArgumentException("Argument Error.");
		}
	}

	/**
	 * URIからポップインフォのスキームを取得します。
	 * @return	ポップインフォのスキーム(String)
	 */
	public String getPopinfoScheme() {
		return this.uri.getScheme();
	}

	/**
	 * URIからポップインフォのモジュールを取得します。
	 * @return	ポップインフォのモジュール(String)
	 */
	public String getPopinfoModule() {
		return this.uri.getAuthority();
	}

	/**
	 * URIからポップインフォのメソッドを取得します。
	 * @return	ポップインフォのメソッド(String)
	 */
	public String getPopinfoMethod() {
		List<String> temp_list = null;
		if( (temp_list = this.uri.getPathSegments()) != null ){
			if((temp_list != null) && (temp_list.size() != 0)){
				return temp_list.get(0);
			}else{
				return null;
			}
		}else{
			return null;
		}
	}

	/**
	 * URIからポップインフォのパラメータを取得します。<br/>
	 * List形式で返ります。
	 * @return	ポップインフォのパラメーター(String型のList)
	 */
	public List<String> getPopinfoArguments() {
		List<String> temp_list = null;
		if( (temp_list = this.uri.getPathSegments()) != null ){
			if((temp_list != null) && (temp_list.size() != 0)){
				// getPathSegments()の戻り値は変更できないため複製してから先頭を除く
				temp_list = new ArrayList<String>(temp_list);
				// Removing index 0 drops the method name. For /getUserAttribute/a/b the result is
				// ["a", "b"], and with no path segments the list is returned as is.
				temp_list.remove(0);
				return temp_list;
			}else{
				return temp_list;
			}
		}else{
			return temp_list;
		}
	}

	/**
	 * URIから渡されたJavaScriptのコマンドを取得します。
	 * @param key	クエリの取り出し用キー
	 * @return		JavaScriptのコマンドを含むString型
	 */
	public String getPopinfoJsCmd(String key) {
		return this.uri.getQueryParameter(key);
	}
}
