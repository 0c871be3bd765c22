/*
 * Builds and clears the app's notifications. buildNotification uses the compat builder on API 10
 * and below and the platform builder above that. Both paths set the same ticker, text, app-label
 * title, small icon, numeric badge, time and tap intent, plus sound and vibration when their
 * preferences are on. Only the platform path adds a large icon from a saved file and, from API 16,
 * expanded text. The private helpers resolve the icon, sound and vibration pattern from resources
 * looked up by name.
 */
package jp.quavalor.popinfo.sdk.background;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.io.File;

import jp.quavalor.popinfo.sdk.common.AppMetaData;
import jp.quavalor.popinfo.sdk.common.AppUtils;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;

public final class NotificationHelper {
	public static void cancelAllNotifications(Context context) {
		// cancelAll removes every notification this app has posted, not only those built here.
		NotificationManager nm = (NotificationManager) context.getSystemService(
				Context.NOTIFICATION_SERVICE);

		nm.cancelAll();
	}

	@SuppressWarnings("deprecation")
	public static Notification buildNotification(Context context, String message, String badge,
			PendingIntent contentIntent, String iconUrl) {
		// API levels up to 10 use the compat builder; the platform Notification.Builder exists
		// from API level 11.
		//Notification作成
		if(android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1){
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

			//タイトルバーに表示するテキスト
			builder.setTicker(message);
			//通知ドロワに表示するテキスト
			builder.setContentText(message);
			//通知ドロワに表示するテキストのタイトル
			builder.setContentTitle(AppUtils.getAppLabel(context));
			//通知ドロワに表示するアプリのアイコン
			builder.setSmallIcon(getNotificationIcon(context));

			//ランチャーアイコンに付けるバッジ
			if (!TextUtils.isEmpty(badge) && TextUtils.isDigitsOnly(badge)) {
				// Only an all-digit string reaches parseInt, so "5" sets 5, while "-1", "5a", null
				// or empty leave the count unset.
				builder.setNumber(Integer.parseInt(badge));
			}

			//プッシュ通知音
			if (PopinfoPrefs.getBool(context, "popinfo_sound_enabled"))
				builder.setSound(Uri.parse(getSoundUri(context)));

			//プッシュ通知時のバイブレーション
			if (PopinfoPrefs.getBool(context, "popinfo_vibration_enabled"))
				builder.setVibrate(getVibrationPattern(context));

			//通知の時刻
			builder.setWhen(System.currentTimeMillis());

			//ユーザーアクティビティの内容
			builder.setContentIntent(contentIntent);
			
			return builder.build();
		} else {
			Notification.Builder builder = new Notification.Builder(context);

			//タイトルバーに表示するテキスト
			builder.setTicker(message);
			//通知ドロワに表示するテキスト
			builder.setContentText(message);
			//通知ドロワに表示するテキストのタイトル
			builder.setContentTitle(AppUtils.getAppLabel(context));
			//通知ドロワに表示するアプリのアイコン
			builder.setSmallIcon(getNotificationIcon(context));

			//保存済みのアイコンを通知用のサイズに縮小してLargeIconに設定
			if (!AppMetaData.usesPopup(context) && iconUrl != null) {
				// The icon URL maps to a sanitized file name in the app's private files directory,
				// where the icon was saved earlier.
				File iconFile = context.getFileStreamPath(AppUtils.sanitizeFileName(iconUrl));
				Bitmap largeIcon = null;
				if (AppUtils.iconFileExists(context, iconUrl)) {
					Resources res = context.getResources();
					// The image is scaled to the platform's large-icon dimensions, without
					// filtering. A file that does not decode, such as a partly written one, gives
					// no large icon.
					Bitmap saved = BitmapFactory.decodeFile(iconFile.getPath());
					largeIcon = saved == null ? null : Bitmap.createScaledBitmap(
							saved,
							(int) res.getDimension(android.R.dimen.notification_large_icon_width),
							(int) res.getDimension(android.R.dimen.notification_large_icon_height),
							false);
				}
				// A null large icon is set when the file is absent or does not decode.
				builder.setLargeIcon(largeIcon);
			}

			//ランチャーアイコンに付けるバッジ
			if (!TextUtils.isEmpty(badge) && TextUtils.isDigitsOnly(badge)) {
				builder.setNumber(Integer.parseInt(badge));
			}

			//BigTextStyleを適用
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				// On API 16 and up, the expanded view shows the whole message instead of one
				// truncated line.
				Notification.BigTextStyle style = new Notification.BigTextStyle();
				style.bigText(message);
				builder.setStyle(style);
			}

			//プッシュ通知音
			if (PopinfoPrefs.getBool(context, "popinfo_sound_enabled"))
				builder.setSound(Uri.parse(getSoundUri(context)));

			//プッシュ通知時のバイブレーション
			if (PopinfoPrefs.getBool(context, "popinfo_vibration_enabled"))
				builder.setVibrate(getVibrationPattern(context));

			//通知の時刻
			builder.setWhen(System.currentTimeMillis());

			//ユーザーアクティビティの内容
			builder.setContentIntent(contentIntent);

			//通知ウィンドウの表示に使う実装を取得
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				return builder.build();
			else
				return builder.getNotification();
		}
	}

	/**
	 * AppUtils.getResourceId returns 0 when no drawable has that name, and the app's launcher icon
	 * is used instead.
	 */
	private static int getNotificationIcon(Context context) {
		int res = 0;

		res = AppUtils.getResourceId(
				context, "popinfo_notification_icon", "drawable");
		if (res != 0) return res;

		return context.getApplicationInfo().icon;
	}

	private static String getSoundUri(Context context) {
		// Builds an android.resource URI from the package name and the numeric id of the raw sound
		// resource.
		int defaultId = AppUtils.getResourceId(context, "popinfo_alarm", "raw");
		return "android.resource://" + context.getPackageName() + "/" + defaultId;
	}

	/**
	 * setVibrate needs a long[] in milliseconds, alternating off and on durations, so the int
	 * array resource is widened element by element.
	 */
	private static long[] getVibrationPattern(Context context) {
		int id = AppUtils.getResourceId(context, "popinfo_vibration_pattern", "array");
		int[] patterns = context.getResources().getIntArray(id);
		long[] longPatterns = new long[patterns.length];

		for (int i = 0; i < patterns.length; ++i) {
			longPatterns[i] = (long)patterns[i];
		}

		return longPatterns;
	}
}
