package jp.quavalor.popinfo.sdk;

import android.content.Context;

import jp.quavalor.popinfo.sdk.background.PopinfoSettings;
import jp.quavalor.popinfo.sdk.bluetooth.BluetoothManager;
import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;
import jp.quavalor.popinfo.sdk.common.AppMetaData;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;

/**
 * ポップインフォの設定状態を制御するAPIをまとめたクラスです。
 *
 */
public final class PopinfoSettingUtils {

	/**
	 * コンストラクタ
	 */
	private PopinfoSettingUtils() {
	}

	/**
	 * 自動取得間隔（分）を取得します。
	 * @param context Context
	 * @return 取得間隔（分）
	 */
	public static int getGetInfoInterval(Context context) {
		return PopinfoSettings.getInfoInterval(context);
	}

	/**
	 * 自動取得間隔（分）を設定します。
	 * @param context Context
	 * @param interval 取得間隔（分）
	 * @return 設定の成否
	 */
	public static boolean setGetInfoInterval(Context context, int interval) {
		// Zero and negative minutes are rejected and leave the stored value unchanged. Valid
		// values are stored as a string.
		if (interval > 0) {
			PopinfoPrefs.putString(context, "popinfo_getinfo_interval", String.valueOf(interval));
			return true;
		}
		return false;
	}

	/**
	 * プッシュに対応するポップアップの表示有無を取得します。<br/>
	 * @param context Context
	 * @return プッシュのポップアップ表示の有無設定値
	 */
	public static boolean isPopupEnabled(Context context) {
		return PopinfoPrefs.getBool(context, "popinfo_popup_enabled");
	}

	/**
	 * プッシュに対応するポップアップの表示有無を指定します。<br/>
	 * @param context Context
	 * @param bEnabled ポップアップの表示有無
	 */
	public static void setPopupEnabled(Context context, boolean bEnabled) {
		PopinfoPrefs.putBool(context, "popinfo_popup_enabled", bEnabled);
	}

	/**
	 * ロック画面にポップアップを表示するか否かを取得します。<br/>
	 * @param context Context
	 * @return ロック画面ポップアップ表示の有無設定値
	 */
	public static boolean isShowOnLockScreenEnabled(Context context) {
		return PopinfoPrefs.getBool(context, "popinfo_show_on_lockscreen_enabled");
	}

	/**
	 * ロック画面にポップアップを表示するか否かを指定します。<br/>
	 * @param context Context
	 * @param bEnabled ロック画面でのポップアップの表示有無
	 */
	public static void setShowOnLockScreenEnabled(Context context, boolean bEnabled) {
		PopinfoPrefs.putBool(context, "popinfo_show_on_lockscreen_enabled", bEnabled);
	}

	/**
	 * ポップインフォでポップアップが表示されたときに音を鳴らすか否かを取得します。<br/>
	 * @param context Context
	 * @return 音を鳴らすか否かの設定値
	 */
	public static boolean isSoundEnabled(Context context) {
		return PopinfoPrefs.getBool(context, "popinfo_sound_enabled");
	}

	/**
	 * ポップアップ表示時の音設定を指定します。<br/>
	 * @param context Context
	 * @param bEnabled 音を鳴らすかの設定値
	 */
	public static void setSoundEnabled(Context context, boolean bEnabled) {
		PopinfoPrefs.putBool(context, "popinfo_sound_enabled", bEnabled);
	}

	/**
	 * ポップインフォでポップアップが表示されたときにバイブするか否かを取得します。<br/>
	 * @param context Context
	 * @return バイブするか否かの設定値
	 */
	public static boolean isVibrationEnabled(Context context) {
		return PopinfoPrefs.getBool(context, "popinfo_vibration_enabled");
	}

	/**
	 * ポップアップ表示時のバイブ設定を指定します。
	 * @param context Context
	 * @param bEnabled バイブをさせるかを設定するフラグ
	 */
	public static void setVibrationEnabled(Context context, boolean bEnabled) {
		PopinfoPrefs.putBool(context, "popinfo_vibration_enabled", bEnabled);
	}

	/**
	 * イベントトラッキングのON/OFF状態を取得します。<br/>
	 * @param context Context
	 * @return イベントトラッキングの状態
	 */
	public static boolean isEventTrackingEnabled(Context context) {
		// メタデータでイベントトラッキングの設定利用が指定されている場合のみ設定値を参照する
		if (AppMetaData.getMetaBoolean(context, "POPINFO_USES_EVENT_TRACKING_METHOD")) {
			return PopinfoPrefs.getBoolOrTrue(context, "popinfo_event_tracking_enabled");
		} else {
			// イベントトラッキングは可能な状態にしておく
			return true;
		}
	}

	/**
	 * イベントトラッキングの設定を変更します。<br/>
	 * @param context Context
	 * @param bEnabled 変更するフラグ
	 */
	public static void setEventTrackingEnabled(Context context, boolean bEnabled) {
		// メタデータでイベントトラッキングの設定利用が指定されている場合のみ変更する
		if (AppMetaData.getMetaBoolean(context, "POPINFO_USES_EVENT_TRACKING_METHOD")) {
			// Without the metadata flag this call changes nothing, and isEventTrackingEnabled
			// keeps returning true.
			PopinfoSettings.setEventTrackingEnabled(context, bEnabled);
		}
	}

	/**
	 * ポップインフォでの情報受信が有効になっているか否かを取得します。
	 * @param context Context
	 * @return プレファレンスデータに設定された現在のフラグ状態
	 */
	public static boolean isPushEnabled(Context context) {
		return PopinfoPrefs.getBool(context, "popinfo_enabled");
	}

	/**
	 * ポップインフォでの情報受信の有効/無効を指定します。
	 * @param context Context
	 * @param bEnabled プッシュ有効／無効のフラグ
     * @param callback PopinfoAsyncCallback
	 */
	public static void setPushEnabled(Context context, boolean bEnabled, PopinfoAsyncCallback<Boolean> callback) {
        // Nothing is returned here; any result is left to PopinfoSettings and the callback.
        PopinfoSettings.setPushEnabled(context, bEnabled, callback);
	}

	/**
	 * 位置情報の利用が有効/無効のいずれになっているかを取得します。
	 * @param context Context
	 * @return プレファレンスデータに設定された現在のフラグ状態
	 */
	public static boolean isLocationEnabled(Context context) {
		return PopinfoPrefs.getBool(context, "popinfo_location_enabled");
	}

	/**
	 * 位置情報の利用有効/無効を指定します。
	 * @param context Context
	 * @param bEnabled 位置情報用途のプッシュ有効／無効のフラグ
     * @param callback PopinfoAsyncCallback
     */
	public static void setLocationEnabled(Context context, boolean bEnabled, PopinfoAsyncCallback<Boolean> callback) {
        PopinfoSettings.setLocationEnabled(context, bEnabled, callback);
    }

	/**
	 * 位置情報の取得方法を取得します。
	 * @param context Context
	 * @return 位置情報の取得方法をあらわす値
	 */
	public static String getLocationMode(Context context) {
		return PopinfoPrefs.getString(context, "popinfo_location_mode");
	}

	/**
	 * 位置情報の取得モードを指定します。
     * @param context Context
     * @param mode モード指定値
     * @param callback PopinfoAsyncCallback
     * @see jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback
     */
    public static void setLocationSource(Context context, String mode, PopinfoAsyncCallback<Boolean> callback) {
        // This overload passes a single mode string, while the boolean overload switches each
        // source separately.
        PopinfoSettings.setLocationMode(context, mode, callback);
    }

    /**
     * 位置情報の取得に使う手段を指定します。<br/>
     * 引数がtrueの場合はONに、falseの場合はOFFに指定します。
     * @param context Context
     * @param gps GPSを使用するか
     * @param network 通信回線を使用するか
     * @param wifi Wi-Fiを使用するか
     * @param bluetooth Bluetoothを使用するか
     * @param callback PopinfoAsyncCallback
     * @see jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback
     */
    public static void setLocationSource(Context context, boolean gps, boolean network, boolean wifi, boolean bluetooth, PopinfoAsyncCallback<Boolean> callback) {
        PopinfoSettings.updateProviderStates(context, gps, network, wifi, bluetooth, callback);
    }

	/**
	 * Bluetoothスキャンの間隔を設定します。
	 * @param context Context
	 * @param interval スキャン間隔[秒]
	 * @return 設定の成否
	 */
	public static boolean setBluetoothScanInterval(Context context, int interval) {
		// The interval is given in seconds, and the success flag comes from BluetoothManager.
		return BluetoothManager.setScanIntervalSeconds(context, interval);
	}

	/**
	 * Bluetoothスキャンの間隔を取得します。
	 * @param context Context
	 * @return スキャン間隔[秒]
	 */
	public static int getBluetoothScanInterval(Context context) {
		// The interval is stored in milliseconds and truncated to whole seconds, e.g. 1500 ms
		// gives 1.
		return (int) (BluetoothManager.getScanIntervalMillis(context) / 1000);
	}

}
