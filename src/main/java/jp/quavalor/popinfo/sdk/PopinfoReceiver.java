/*
 * Receives SDK alarms and system broadcasts, and sends each one on to the popinfo service or the
 * event tracker according to its action. Nothing is done while the "popinfo_active" preference is
 * false; a missing value counts as active. After a boot, it zeroes the stored alarm and request
 * times, starts two service actions and schedules every alarm again.
 */
package jp.quavalor.popinfo.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import jp.quavalor.popinfo.sdk.background.AlarmScheduler;
import jp.quavalor.popinfo.sdk.common.AppUtils;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.event.EventTracker;

/**
 * ポップインフォSDKが登録する{@link BroadcastReceiver}の実体です。
 * 
 */
public final class PopinfoReceiver extends BroadcastReceiver {

	/** コンストラクタ */
	public PopinfoReceiver() {
	}

	/** {@inheritDoc} */
	@Override
	public final void onReceive(Context context, Intent intent) {
		PLog.i("Broadcast: " + intent.getAction());

		// getBoolOrTrue treats a missing key as true, so only an explicit false turns the receiver
		// off.
		if(!PopinfoPrefs.getBoolOrTrue(context, "popinfo_active")) {
			return;
		}

		if (intent.getAction().equals("jp.quavalor.popinfo.sdk.intent.SYNCHRONIZE")) {
			// 定期更新のアラームイベントを受け取った場合
			// サービスに処理を渡す
			intent.setClass(context, PopinfoService.class);
			// The same intent is reused with its class set to the service, so its action and
			// extras reach PopinfoService unchanged.
			context.startService(intent);
		} else if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
			// 端末再起動が完了した場合の処理
			// 各時刻を初期化する
			PopinfoPrefs.setLocationAlarmTime(context, 0);
			PopinfoPrefs.setLocationRequestTime(context, 0);
			PopinfoPrefs.setGetInfoAlarmTime(context, 0);
			// サービスの起動
			AppUtils.startPopinfoService(context, "jp.quavalor.popinfo.sdk.action.DAILY_ALARM");
			AppUtils.startPopinfoService(context, "jp.quavalor.popinfo.sdk.action.ACTION_CHECK_APP_ALIVE");
			// アラームの再セット
			AlarmScheduler.setDailyAlarm(context);
			AlarmScheduler.setTriggerListAlarm(context);
			AlarmScheduler.setWhitelistAlarm(context);
			AlarmScheduler.setEventSendAlarm(context);
			AlarmScheduler.setCheckUpdateStatusAlarm(context);
			jp.quavalor.popinfo.sdk.common.AlarmUtils.setAlarm(context, SystemClock.elapsedRealtime() + 60 * 1000, "jp.quavalor.popinfo.sdk.intent.COMPLETE_CHECK");	// 端末起動1分後に未処理確認
			AlarmScheduler.setCheckUserStatusAlarm(context);
		} else if(intent.getAction().equals("android.net.wifi.SCAN_RESULTS")) {
			// Wifi Scanが完了した場合の処理
			AppUtils.startPopinfoService(context, "jp.quavalor.popinfo.sdk.action.WIFI_SCAN_RESULTS");
		} else if(intent.getAction().equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
			PLog.i("Device Bluetooth State Changed");
			intent.setClass(context, PopinfoService.class);
			// The system intent is reused so its adapter-state extras travel to the service under
			// the SDK's own action.
			intent.setAction("jp.quavalor.popinfo.sdk.action.ACTION_BLUETOOTH_STATE_CHANGED");
			context.startService(intent);
		} else if(intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
			// リファラ情報を受信した場合
			// トラッキングへ変換
			EventTracker.addEvent(context, "_install.referrer", EventTracker.makeEventValue("referrer", intent.getStringExtra("referrer")));
		}
	}

}
