/*
 * Entry point that a host app calls to start the SDK, record custom events, hook activity
 * lifecycle callbacks and read the stored ID and version. start() runs its steps in a fixed order.
 * It registers lifecycle callbacks when given an Activity, and marks the app active only if a
 * popinfo ID already exists. It then loads preference defaults, refreshes the trigger list and
 * runs both status checks. The other methods each pass one call to a helper or return a constant.
 */
package jp.quavalor.popinfo.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.List;

import jp.quavalor.popinfo.sdk.background.AppStatusChecker;
import jp.quavalor.popinfo.sdk.background.UserManager;
import jp.quavalor.popinfo.sdk.bluetooth.TriggerListUpdater;
import jp.quavalor.popinfo.sdk.common.AppUtils;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.common.SessionLifecycleCallbacks;
import jp.quavalor.popinfo.sdk.data.PopinfoEventItem;
import jp.quavalor.popinfo.sdk.event.EventTracker;

/**
 * ポップインフォSDKの開始やイベントトラッキングを行うクラスです。
 *
 */
public final class Popinfo {
	
	/** コンストラクタ */
	private Popinfo() {
	}
	
	/**
	 * ポップインフォ を開始します。<br/>
	 * 必要に応じて{@link #registerLifecycleCallbacks(Application)}もあわせて呼び出すことを推奨します。
	 * @param context Context
	 */
	public static void start(Context context) {
		PLog.i("Starting popinfo");
		if (context instanceof Activity) {
			// Only an Activity can supply its Application here, so callers that pass another
			// Context must call registerLifecycleCallbacks themselves.
			registerLifecycleCallbacks(((Activity) context).getApplication());
		}
		if (UserManager.hasPopinfoId(context)) {
			if (context instanceof Activity)
				AppStatusChecker.markActive(context);
		}
		// デフォルト値を設定します
		if (PopinfoPrefs.hasKey(context, "popinfo_enabled")) {
			// The third argument true reads the defaults XML again on every call, and
			// setDefaultValues only fills in keys that are not yet set. This runs only when
			// PopinfoPrefs reports the "popinfo_enabled" key as present.
			PreferenceManager.setDefaultValues(context, AppUtils.getResourceId(context, "popinfo_prefs_default_values", "xml"), true);
		}
		// トリガーリストを更新します
		TriggerListUpdater.updateTriggerList(context);
		// ユーザーステータスをチェック・更新します
		AppStatusChecker.checkAppStatus(context);
		// Both status checks run last, after the ID, preference defaults and trigger list have
		// been handled above.
		AppStatusChecker.checkStatus(context);
	}
	
	/**
	 * カスタムイベントのトラッキングを行います。
	 * @param context Context
	 * @param eventName イベント名
	 * @param values イベント値
	 * @return 成功時true、失敗時false
	 */
	public static boolean trackEvent(Context context, String eventName, List<PopinfoEventItem> values) {
		return EventTracker.trackEvent(context, eventName, values);
	}
	
	/**
	 * ライフサイクルイベントの登録を行います。<br/>
	 * @param app Application
	 */
	public static void registerLifecycleCallbacks(Application app) {
		// Application.registerActivityLifecycleCallbacks only exists from API 14, so on older
		// devices no lifecycle tracking is set up.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			SessionLifecycleCallbacks.register(app);
		}
	}
	
	/**
	 * ポップインフォIDを取得します。
	 */
	public static String getPopinfoId(Context context) {
		return PopinfoPrefs.getString(context, "popinfo_id");
	}
	
	/**
	 * ポップインフォSDKのバージョン番号を取得します。
	 * @return バージョン番号(3桁)
	 */
	public static int getVersionCode() {
		// Kept by hand in step with getVersionName: 358 here pairs with "3.5.8" there, so both
		// must change together.
		return 358;
	}
	
	/**
	 * ポップインフォSDKのバージョン番号を整形済文字列を取得します。
	 * @return バージョン番号(例：*.*.*)
	 */
	public static String getVersionName() {
		return String.format("%d.%d.%d", 3, 5, 8);
	}
	
}
