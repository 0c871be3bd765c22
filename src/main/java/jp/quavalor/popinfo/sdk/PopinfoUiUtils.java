/*
 * Static helpers that move the user between the app's screens and the SDK's default screens: the
 * main activity, settings, message list, message detail and link-segment settings. Most screens
 * take their Activity class from a string resource, and each overload that takes a Class falls
 * back to that resource when given null. The message-detail helpers that take a long id also
 * record a push-open event when the caller is a popup. Notification clearing and URL opening are
 * delegated to helpers.
 */
package jp.quavalor.popinfo.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import jp.quavalor.popinfo.sdk.background.LinkSegmentUtil;
import jp.quavalor.popinfo.sdk.background.NotificationHelper;
import jp.quavalor.popinfo.sdk.background.UserManager;
import jp.quavalor.popinfo.sdk.baseui.PopinfoBasePopup;
import jp.quavalor.popinfo.sdk.common.AppMetaData;
import jp.quavalor.popinfo.sdk.common.AppUtils;
import jp.quavalor.popinfo.sdk.data.PopinfoEventItem;
import jp.quavalor.popinfo.sdk.data.PopinfoMessage;
import jp.quavalor.popinfo.sdk.event.EventTracker;
import jp.quavalor.popinfo.sdk.exception.InvalidArgumentException;

/**
 * ポップインフォのデフォルトUIに対するコントロールをまとめたクラスです。
 * 
 */
public final class PopinfoUiUtils {

	/** コンストラクタ */
	private PopinfoUiUtils() {
	}

	/**
	 * Activityからアプリメイン画面への遷移を実行します。
	 * @param obj Activity
	 */
	public static void goToMainActivity(Activity activity) {
		String mainActivityName = AppMetaData.getMetaString(activity, "POPINFO_MAIN_ACTIVITY_CLASS");
		// In "auto" mode the activity closes. If it is the only activity left in its task, the
		// package's launch intent is started first so the user lands in the app; if the package
		// has no launch intent, it simply finishes.
		if ("auto".equals(mainActivityName)) {
			if(activity.isTaskRoot()) {
				Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
				if(launchIntent != null) {
					activity.startActivity(launchIntent);
				}
			}
			activity.finish();
		} else {
			// When the metadata name cannot be resolved to a class, nothing is started and the
			// activity stays open.
			String className = AppUtils.findClassName(activity, mainActivityName);
			if (className != null) {
				Intent intent = new Intent();
				intent.setClassName(activity, className);
				// CLEAR_TOP brings back an existing instance of the main activity and closes the
				// activities above it, rather than stacking a new copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
				activity.finish();
			}
		}
	}
	
	/**
	 * 通知されている未読状態のポップインフォ通知を削除します。
	 * @param context Context
	 */
	public static void clearNotification(Context context) {
		NotificationHelper.cancelAllNotifications(context);
	}
	
	/**
	 * ポップインフォ設定画面へ遷移します。
	 * @param context Context
	 */
	public static void showPopinfoSettings(Context context) {
		Intent intent = new Intent();
		intent.setClassName(context, AppUtils.getStringResource(context, "popinfo_class_settings"));
		context.startActivity(intent);
	}
	
	/**
	 * ポップインフォ設定画面へ任意のクラス指定で遷移します。
	 * @param context Context
	 * @param classname 遷移するActivityのクラス名
	 */
	public static void showPopinfoSettings(Context context, Class<?> classname) {
		Intent intent = null;
		// With a null class, this overload behaves the same as the one-argument version.
		if (classname == null) {
			intent = new Intent();
			intent.setClassName(context, AppUtils.getStringResource(context, "popinfo_class_settings"));
		}
		else {
			intent = new Intent(context, classname);
		}
		context.startActivity(intent);
	}
	
	/**
	 * ポップインフォ受信一覧画面へ遷移します。
	 * @param context Context
	 */
	public static void showPopinfoList(Context context) {
		Intent intent = new Intent();
		intent.setClassName(context, AppUtils.getStringResource(context, "popinfo_class_list"));
		// CLEAR_TOP keeps the list screen from stacking up when it is opened again from a detail
		// or popup screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}
	
	/**
	 * 任意のクラス指定でポップインフォ受信一覧画面へ遷移します。
	 * @param context Context
	 * @param classname 遷移するActivityのクラス名
	 */
	public static void showPopinfoList(Context context, Class<?> classname) {
		Intent intent = null;
		if (classname == null) {
			intent = new Intent();
			intent.setClassName(context, AppUtils.getStringResource(context, "popinfo_class_list"));
		}
		else {
			intent = new Intent(context, classname);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}
	
	/**
	 * 指定したポップインフォ通知の詳細画面へ遷移します。
	 * @param context Context
	 * @param message 対象の通知内容が格納されたPopinfoMessageオブジェクト
	 */
	public static void showMessageView(Context context, PopinfoMessage message) {
		Intent intent = new Intent();
		intent.setClassName(context, AppUtils.getStringResource(context, "popinfo_class_messageview"));
		// The id is put as a String, as the long-id overloads do and the message view reads it.
		intent.putExtra("id", String.valueOf(message.id));
		context.startActivity(intent);
	}
	
	/**
	 * 指定したポップインフォ通知の詳細画面へ任意のクラス指定で遷移します。
	 * @param context Context
	 * @param message 対象の通知内容が格納されたPopinfoMessageオブジェクト
	 * @param classname 遷移するActivityのクラス名
	 */
	public static void showMessageView(Context context, PopinfoMessage message, Class<?> classname) {
		Intent intent = null;
		if (classname == null) {
			intent = new Intent();
			intent.setClassName(context, AppUtils.getStringResource(context, "popinfo_class_messageview"));
		}
		else {
			intent = new Intent(context, classname);
		}
		intent.putExtra("id", String.valueOf(message.id));
		context.startActivity(intent);
	}
	
	/**
	 * 指定したポップインフォ通知の詳細画面へ遷移します。
	 * @param context Context
	 * @param id 表示対象の通知内容のID
	 */
	public static void showMessageView(Context context, long id) {
		Intent intent = new Intent();
		intent.setClassName(context, AppUtils.getStringResource(context, "popinfo_class_messageview"));
		// Only when opened from a popup is an "_S.push.open" event recorded, with the id and src
		// "popup". The detail screen is then started with CLEAR_TOP and an extra "src" of
		// "_popup"; from any other context, only the id is sent.
		if (context instanceof PopinfoBasePopup) {
			List<PopinfoEventItem> values = new ArrayList<PopinfoEventItem>();
			values.add(new PopinfoEventItem("id", String.valueOf(id)));
			values.add(new PopinfoEventItem("src", "popup"));
			EventTracker.addEvent(context, "_S.push.open", EventTracker.makeEventValues(values));
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("src", "_popup");
		}
		intent.putExtra("id", String.valueOf(id));
		context.startActivity(intent);
	}
	
	/**
	 * 指定したポップインフォ通知の詳細画面へ任意のクラス指定で遷移します。
	 * @param context Context
	 * @param id 表示対象の通知内容のID
	 * @param classname 遷移するActivityのクラス名
	 */
	public static void showMessageView(Context context, long id, Class<?> classname) {
		Intent intent = null;
		if (classname == null) {
			intent = new Intent();
			intent.setClassName(context, AppUtils.getStringResource(context, "popinfo_class_messageview"));
		}
		else {
			intent = new Intent(context, classname);
		}
		// The same popup-only tracking and flags as in the class-less overload apply, whichever
		// activity class is chosen.
		if (context instanceof PopinfoBasePopup) {
			List<PopinfoEventItem> values = new ArrayList<PopinfoEventItem>();
			values.add(new PopinfoEventItem("id", String.valueOf(id)));
			values.add(new PopinfoEventItem("src", "popup"));
			EventTracker.addEvent(context, "_S.push.open", EventTracker.makeEventValues(values));
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("src", "_popup");
		}
		intent.putExtra("id", String.valueOf(id));
		context.startActivity(intent);
	}
	
	/**
	 * メッセージのURLを開きます。
	 * @param context Context
	 * @param url URL
	 * @param id メッセージID
	 * @throws InvalidArgumentException 引数が不正な場合
	 */
	public static void openUrl(Context context, String url, long id) throws InvalidArgumentException {
		// All URL handling and argument checks happen in LinkSegmentUtil; this only forwards its
		// InvalidArgumentException.
		LinkSegmentUtil.openMessageUrl(context, url, id);
	}

	/**
	 * リンクセグメント設定画面へ遷移します。
	 * @param context Context
	 * @return 表示の成否
	 */
	public static boolean showSegmentSettings(Context context) {
		// Without a popinfo ID the screen is not opened, and false tells the caller so.
		if(!UserManager.hasPopinfoId(context)) {
			return false;
		}
		
		Intent intent = new Intent();
		intent.setClassName(context, AppUtils.getStringResource(context, "popinfo_class_segment"));
		context.startActivity(intent);
		
		return true;
	}
	
	/**
	 * リンクセグメント設定画面へ任意のクラス指定で遷移します。
	 * @param context Context
	 * @param classname 表示するActivityのクラス名
	 * @return 表示の成否
	 */
	public static boolean showSegmentSettings(Context context, Class<?> classname) {
		// The ID check comes before the null-class fallback, so a missing ID returns false
		// whichever class was passed.
		if(!UserManager.hasPopinfoId(context)) {
			return false;
		}
		
		Intent intent = null;
		if (classname == null) {
			intent = new Intent();
			intent.setClassName(context, AppUtils.getStringResource(context, "popinfo_class_segment"));
		}
		else {
			intent = new Intent(context, classname);
		}
		context.startActivity(intent);
		
		return true;
	}
	
}
