/*
 * Logging helpers for the SDK. The v, d, i, w and e methods and the debug checks do nothing, so
 * only ee and toast write to the Android log. The class also requests the storage-write permission
 * for an Activity.
 */
package jp.quavalor.popinfo.sdk.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.PermissionChecker;
import android.util.Log;

import jp.quavalor.popinfo.sdk.PopinfoService;

public final class PLog {
	private PLog() {
	}

	/**
	 * verboseログ（出力なし）
	 *
	 * @param msg verboseメッセージ
	 */
	public static void v(String msg) {
	}

	/**
	 * debugログ（出力なし）
	 *
	 * @param msg debugメッセージ
	 */
	public static void d(String msg) {
	}

	/**
	 * infoログ（出力なし）
	 *
	 * @param msg infoメッセージ
	 */
	public static void i(String msg) {
	}

	/**
	 * warnログ（出力なし）
	 *
	 * @param msg warnメッセージ
	 */
	public static void w(String msg) {
	}

	/**
	 * errorログ（出力なし）
	 *
	 * @param msg errorメッセージ
	 */
	public static void e(String msg) {
	}

	/**
	 * Exceptionのログ（出力なし）
	 *
	 * @param e 対象Exception
	 */
	public static void e(Exception e) {
	}

	/**
	 * エラーメッセージ出力
	 *
	 * @param message エラーメッセージ
	 */
	public static void ee(String message) {
		// ee is the one unconditional log call, always under the popinfo tag.
		final String tag = "popinfo";
		Log.e(tag, message);
	}

	/**
	 * SDKデバッグ判定（常にfalse）
	 *
	 * @return mode
	 */
	public static boolean isDebugSdk(Context context) {
		return false;
	}

	/**
	 * デバッグ出力判定（常にfalse）
	 *
	 * @return mode
	 */
	public static boolean isDebugOut(Context context) {
		return false;
	}

	public static void toast(Context context, String msg) {
		// Messages go out only when the app's POPINFO_DEBUG meta-data flag is true. Display is
		// handed to PopinfoService through a TOAST action intent that carries the text as the msg
		// extra.
		boolean isDebug = AppMetaData.getMetaBoolean(context, "POPINFO_DEBUG");
		if (isDebug) {
			Intent intent = new Intent(context, PopinfoService.class);
			intent.setAction("jp.quavalor.popinfo.sdk.intent.TOAST");
			intent.putExtra("msg", msg);
			context.startService(intent);
			Log.i("popinfo", msg);
		}
	}

	/**
	 * Before Marshmallow nothing is asked, since the permission comes with installation. From
	 * Marshmallow on, a request is made only when WRITE_EXTERNAL_STORAGE is not yet granted. The
	 * answer arrives later through the Activity's permission-result callback with request code 99,
	 * not through this method.
	 */
	public static void requestWritePermission(Activity activity) {
		// M未満ならチェックせずにOK
		boolean ret = !AppUtils.isAtLeastMarshmallow();
		// 権限付与済みなら、OK
		if (!ret) {
			ret = (PermissionChecker.checkSelfPermission(activity,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PermissionChecker.PERMISSION_GRANTED);
		}
		// まだ、権限がないようならリクエスト
		if (!ret) {
			// 許可ダイアログ出す
			activity.requestPermissions(
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					99);
			try {
				// After the request, the calling thread sleeps for two seconds; on the main
				// thread, that blocks the UI for the same time.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
