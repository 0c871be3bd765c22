package jp.quavalor.popinfo.sdk.callback;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import jp.quavalor.popinfo.sdk.common.AppUtils;

/**
 * SDKのコールバック基底クラス
 */
public class PopinfoBaseCallback {

	/**
	 * POPinfo SDKのオプトインが開始された時に呼び出されます。
	 * @param context アプリケーションContext
	 */
	public void onOptInStarted(Context context) {
	}

	/**
	 * POPinfo SDKのオプトインが終了した時に呼び出されます。
	 * 
	 * @param context アプリケーションContext
	 * @param pushEnabled プッシュ利用の有効/無効
	 * @param locationEnabled 位置情報利用の有効/無効
	 */
	public void onOptInEnded(Context context, boolean pushEnabled, boolean locationEnabled) {
		
	}
	/**
	 * デバイストークンが登録された時に呼び出されます。
	 * 
	 * @param context アプリケーションContext
	 * @param popinfoId このアプリでの端末を識別するためのPOPinfoIDです。
	 */
	public void onTokenRegistered(Context context, String popinfoId) {
	}

	/**
	 * POPinfoIDを取得した時にコールされます。
	 * 
	 * @param context アプリケーションContext
	 * @param popinfoId このアプリでの端末を識別するためのPOPinfoIDです。
	 */
	public void onGotPopinfoId(Context context, String popinfoId) {
	}
	
	/**
	 * メッセージ一覧画面のActivityを返します。
	 * デフォルトではリソース popinfo_class_messageview で指定されたクラスを返します。
	 * 
	 * @param context メッセージ一覧画面起動Context
	 * @return 一覧画面のActivity（クラスが見つからない場合はnull）
	 */
	public Class<?> updateMessageActivity(Context context) {
		// Resolves the activity class named in a string resource. A name that does not load yields
		// null instead of an exception, so callers must handle null.
		final String className = AppUtils.getStringResource(context, "popinfo_class_messageview");
		Class<?> ret = null;
		try {
			// Only ClassNotFoundException is absorbed; linkage or initializer errors from loading
			// still propagate.
			ret = Class.forName(className);
		} catch (ClassNotFoundException e) {
		}
		return ret;
	}

	/**
	 * メッセージがタップされた時に呼び出されます。
	 * 
	 * @param context 画面起動Context
	 * @param infoId メッセージID
	 * @param source メッセージのソース名
	 * @return デフォルトの詳細表示画面を表示する場合はtrue、表示しない場合はfalse
	 */
	public boolean onInfoTapAction(Context context, long infoId, String source) {
		// By default the SDK goes on to show its own detail screen. Override and return false to
		// handle the tap yourself.
		return true;
	}

	/**
	 * ポップアップ画面のActivityを返します。
	 * デフォルトではリソース popinfo_class_popup で指定されたクラスを返します。
	 * 
	 * @param context 画面起動Context
	 * @return ポップアップ画面のActivityクラス（クラスが見つからない場合はnull）
	 */
	public Class<?> updatePopupActivity(Context context) {
		// Same lookup as updateMessageActivity, using the popup resource; null when the class
		// cannot be found.
		final String className = AppUtils.getStringResource(context, "popinfo_class_popup");
		Class<?> ret = null;
		try {
			ret = Class.forName(className);
		} catch (ClassNotFoundException e) {
		}
		return ret;
	}
	
	/**
	 * プッシュメッセージを受信した時に呼び出されるコールバックです。
	 * 
	 * @param context コールバック呼び出しContext
	 * @param intent 受信時のIntent
	 */
	public void onReceivedPushMessage(Context context, Intent intent) {
		
	}

	/**
	 * ポップアップが表示される時に呼び出されます。
	 * 
	 * @param context コールバック呼び出しContext
	 * @param source ポップアップ表示されるメッセージ
	 * @return ポップアップ表示可否フラグ
	 */
	public boolean onPopupViewAppeared(Context context, String source){
		// The default allows every popup; returning false suppresses it.
		return true;
	}
	/**
	 * 位置情報が更新された時に呼び出されます。
	 * 
	 * @param context コールバック呼び出しContext
	 * @param loc 現在位置
	 */
	public void onUpdateLocation(Context context, Location loc) {
		
	}

	/**
	 * iBeaconデバイスが検知されたときに呼び出されます。
	 * 
	 * @param context コールバック呼び出しContext
	 * @param uuid デバイスのUUID
	 * @param rssi 受信強度
	 * @param major デバイスファミリを表すID
	 * @param minor デバイス本体を表すID
	 */
	public void onFindIBeaconDeviceIn(Context context, String uuid, int rssi, int major, int minor) {
		
	}
}
