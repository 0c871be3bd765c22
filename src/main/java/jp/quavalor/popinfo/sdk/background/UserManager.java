/*
 * Obtains and activates the device ID with the server and reports user status changes. initialize
 * returns at once when an ID is stored; otherwise it migrates a previously server-registered ID,
 * or requests a new ID and activates it. Each failed step schedules a retry alarm five minutes
 * later with the same ID-request action, and success ends in AppStatusChecker.checkStatus.
 * checkUpdateStatus compares the last sent status JSON, or a baseline built from preferences, with
 * the current push, location, wifi and bluetooth flags, queues a change event, re-arms the
 * matching alarms and then pushes the full status.
 */
package jp.quavalor.popinfo.sdk.background;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.quavalor.popinfo.sdk.api.FetchIdRequest;
import jp.quavalor.popinfo.sdk.api.UsersIdActivateApiRequest;
import jp.quavalor.popinfo.sdk.api.UsersMigrateApiRequest;
import jp.quavalor.popinfo.sdk.api.UsersUpdateApiRequest;
import jp.quavalor.popinfo.sdk.bluetooth.BluetoothManager;
import jp.quavalor.popinfo.sdk.bluetooth.LocationChecker;
import jp.quavalor.popinfo.sdk.bluetooth.WifiScanner;
import jp.quavalor.popinfo.sdk.common.AlarmUtils;
import jp.quavalor.popinfo.sdk.common.AppMetaData;
import jp.quavalor.popinfo.sdk.common.AppUtils;
import jp.quavalor.popinfo.sdk.common.DialogFactory;
import jp.quavalor.popinfo.sdk.common.NameValuePair;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PopinfoCallbackDispatcher;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.data.PopinfoEventItem;
import jp.quavalor.popinfo.sdk.event.EventTracker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザー情報に関する設定を取り扱う
 *
 */
public final class UserManager {

    /**
     * PopinfoIDが設定済みか判定する.
     *
     * @return true：設定済み false:未設定
     */
    public static boolean hasPopinfoId(Context context) {
        // Only the presence of a stored string is checked; its value is not validated.
        return (PopinfoPrefs.getString(context, "popinfo_id") != null);
    }

    /**
     * セグメント設定画面
     */
    public static void showSegmentSettingsIfNeeded(Context context) {
        // 自動で開く設定の場合のみ
        if (AppMetaData.getMetaBoolean(context, "POPINFO_SHOW_SEGMENT_SETTINGS")) {
            // まだ初期化していない場合
            if (!PopinfoPrefs.getBool(context, "popinfo_segment_initialized")) {
                // IDがすでに設定済みの場合
                if (UserManager.hasPopinfoId(context)) {
                    // The DialogFactory dialog with id 3 needs every condition: metadata enabled,
                    // not yet initialized, an ID stored, the initial agreement given, and a call
                    // from an Activity on the main thread.
                    if (PopinfoPrefs.hasInitAgreement(context)) {
                        // ダイアログを生成してみる
                        if (context instanceof Activity &&
                                Thread.currentThread().equals(context.getMainLooper().getThread())) {
                            DialogFactory.createDialog((Activity) context, 3);
                        }
                    }
                }
            }
        }
    }

    /**
     * 初期化処理
     */
    public static void initialize(Context context) {
        if (PopinfoPrefs.getString(context, "popinfo_id") != null) {
            PLog.d("<INIT_DBG> popinfo ID is already activated (popinfo is available)");
            return;
        }

        // 直前にIDを移行し忘れている場合
        if (PopinfoPrefs.getString(context, "popinfo_server_registered_id") != null) {
            PLog.d("<INIT_DBG> popinfo ID migrate Start.");
            try {
                String before = PopinfoPrefs.getString(context, "popinfo_server_registered_id");
                // データ転送実行APIを実行
                new UsersMigrateApiRequest(context, before, "").execute();

                // ID移行成功（引継ぎ完了）
                PopinfoCallbackDispatcher.dispatchGotPopinfoId(context, PopinfoPrefs.getString(context, "popinfo_id"));

                // ホワイトリスト
                AppUtils.startPopinfoService(context, "jp.quavalor.popinfo.sdk.action.WHITELIST");

                // APPアクティベート ステータスチェック
                AppStatusChecker.markActive(context);

                // registrationIDにnullをセットし直し
                PopinfoPrefs.setRegistrationId(context, null);

                // Because the catch takes any Exception, a failure in any step of this block,
                // including checkStatus, schedules an ID retry and returns.
                AppStatusChecker.checkStatus(context);
            } catch (Exception e) {
                scheduleIdRetry(context);

                PLog.e(e);
                PLog.d("<INIT_DBG> popinfo ID migrate Failed.");
                PLog.toast(context, "popinfo ID migrate Failed.");
                return;
            }
            // After a successful migration, initialize returns without requesting or activating a
            // new ID.
            return;
        }

        // requestPopinfoId and activatePopinfoId schedule their own retries on failure, so a plain
        // return is enough here.
        String idStr = requestPopinfoId(context);
        if (idStr == null) {
            return;
        }

        if (!activatePopinfoId(context, idStr)) {
            return;
        }

        // Storing 3 makes AppStatusChecker.isApiVersionOutdated return false, so checkStatus does
        // not start the version-changed action.
        PopinfoPrefs.putInt(context, "popinfo_updated_api_version", 3);
        // ホワイトリスト
        AppUtils.startPopinfoService(context, "jp.quavalor.popinfo.sdk.action.WHITELIST");

        // The flag is set directly; unlike markActive, no timestamp or status action is started
        // here.
        PopinfoPrefs.putBool(context, "popinfo_active", true);

        PLog.d("<INIT_DBG> Finish.");

        // checkStatus now finds the stored ID, so it moves on to the agreement checks instead of
        // requesting another ID.
        AppStatusChecker.checkStatus(context);
    }

    /**
     * Update用のステータスのチェック
     */
    public static void checkUpdateStatus(Context context) {

        PLog.d("<DAILY_DBG> PUserManager.onCheckUpdateStatus()");

        // ユーザーステータスが変更されていてたらAPI送信
        if (hasUserStatusChanged(context)) {
            PLog.d("<DAILY_DBG> UserStatus changed.");
            pushUserStatus(context);
        }
    }

    /**
     * ユーザステータスをサーバに送信します
     */
    public static void reportUserStatus(Context context) {

        PLog.d("<SEND_USERSTATUS_DBG> PUserManager.onSendUserStatus()");

        // Unlike checkUpdateStatus, this pushes without checking for changes; a failure is only
        // logged.
        if (!pushUserStatus(context)) {
            PLog.d("<SEND_USERSTATUS_DBG> sendUserStatus Failed.");
            return;
        }
    }

    /**
     * ユーザー情報をサーバに送信する
     *
     * @param context
     * @return 送信に成功時、true
     */
    public static boolean pushUserStatus(Context context) {
        String token = PopinfoPrefs.getString(context, "popinfo_registration_id");
        boolean isPush = PopinfoPrefs.getBool(context, "popinfo_enabled");
        boolean isLocation = LocationChecker.isLocationAvailable(context);
        boolean isWifi = WifiScanner.isScanAllowed(context);
        boolean isBluetooth = BluetoothManager.isScanAvailable(context);
        List<NameValuePair> statusList = new ArrayList<NameValuePair>();
        // The token is included only when one is stored; the four capability flags are always
        // sent.
        if (token != null) {
            statusList.add(new NameValuePair("token", token));
        }
        statusList.add(new NameValuePair("push_enabled", isPush));
        statusList.add(new NameValuePair("location_enabled", isLocation));
        statusList.add(new NameValuePair("wifi_enabled", isWifi));
        statusList.add(new NameValuePair("bluetooth_enabled", isBluetooth));

        // On success the token, possibly null, is recorded with setServerRegisteredId; IOException
        // or JSONException leaves it unrecorded and returns false.
        try {
            // API送信実行
            new UsersUpdateApiRequest(context, statusList).execute();
            // 送信完了
            PopinfoPrefs.setServerRegisteredId(context, token);
            return true;
        } catch (IOException e) {
            PLog.e(e);
        } catch (JSONException e) {
            PLog.e(e);
        }
        return false;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////// 初期化処理

    /**
     * popinfoIDを取得する
     */
    private static String requestPopinfoId(Context context) {
        PLog.d("<INIT_DBG> popinfo ID Request Start.");
        String idStr = null;
        try {
            // ID取得
            idStr = (String) new FetchIdRequest(context).execute();
        } catch (IOException e) {
            PLog.e(e);
        } catch (JSONException e) {
            PLog.e(e);
        }

        // A null ID, from either a caught exception or a null response, schedules the retry and
        // returns null.
        if (idStr == null) {
            scheduleIdRetry(context);

            PLog.d("<INIT_DBG> popinfo ID Request Failed.");
            PLog.toast(context, "popinfo ID Request Failed.");
            return null;
        }

        PLog.i("<INIT_DBG> popinfo ID: " + idStr);
        PLog.toast(context, "popinfo ID: " + idStr);
        return idStr;
    }

    /**
     * popinfo IDの有効化を行う
     */
    private static boolean activatePopinfoId(Context context, String idStr) {
        PLog.d("<INIT_DBG> popinfo ID Activate Start.");
        boolean result = false;
        try {
            // popinfo ID 有効化
            result = (Boolean) new UsersIdActivateApiRequest(context, idStr).execute();
        } catch (IOException e) {
            PLog.e(e);
        } catch (JSONException e) {
            PLog.e(e);
        }

        // A failure from an exception or a false response schedules the retry and returns before
        // the ID is stored, so hasPopinfoId stays false.
        if (!result) {
            scheduleIdRetry(context);

            PLog.d("<INIT_DBG> popinfo ID Activate Failed.");
            PLog.toast(context, "popinfo ID Activate Failed.");
            return false;
        }

        // The ID is stored only after activation succeeds; from here on, hasPopinfoId returns
        // true.
        PopinfoPrefs.setId(context, idStr);

        // ID取得完了通知
        PopinfoCallbackDispatcher.dispatchGotPopinfoId(context, idStr);

        // イベント送信開始
        AppUtils.startPopinfoService(context, "jp.quavalor.popinfo.sdk.action.EVENT_SEND");

        return true;
    }

    private static void scheduleIdRetry(Context context) {
        // 5分後にID取得・登録を再実行
        PLog.d("<INIT_DBG> retry popinfo ID request.");
        // The deadline is elapsed realtime plus 1000 * 60 * 5 = 300000 ms; the alarm carries the
        // same GET_POPINFO_ID action that checkStatus starts when no ID is stored.
        long retryDate = SystemClock.elapsedRealtime() + 1000 * 60 * 5; // 5分後
        AlarmUtils.setAlarm(context, retryDate, "jp.quavalor.popinfo.sdk.action.GET_POPINFO_ID");
    }

    private static boolean hasUserStatusChanged(Context context) {
        List<PopinfoEventItem> eventItemList = new ArrayList<PopinfoEventItem>();

        // "popinfo_old_send_value" holds the previous status as JSON; when it is absent,
        // buildStatusJson derives a baseline from current preferences and checks.
        String before = PopinfoPrefs.getString(context, "popinfo_old_send_value");

        boolean is_push = PopinfoPrefs.getBool(context, "popinfo_enabled");
        boolean is_location = LocationChecker.isLocationAvailable(context);
        boolean is_wifi = WifiScanner.isScanAllowed(context);
        boolean is_bluetooth = BluetoothManager.isScanAvailable(context);

        try {
            JSONObject before_value_json = buildStatusJson(context, before);

            // ステータスがかわった項目を設定
            if (isStatusChanged(before_value_json, "push_enabled", is_push)) {
                // Event keys are formed by replacing "_enabled"; for example, "push_enabled"
                // becomes "pushEnabled".
                String key = "push_enabled".replace("_enabled", "Enabled");
                String value = String.valueOf(is_push);
                PopinfoEventItem eventItem = new PopinfoEventItem(key, value);
                eventItemList.add(eventItem);
            }
            if (isStatusChanged(before_value_json, "location_enabled", is_location)) {
                String key = "location_enabled".replace("_enabled", "Enabled");
                String value = String.valueOf(is_location);
                PopinfoEventItem eventItem = new PopinfoEventItem(key, value);
                eventItemList.add(eventItem);

                // 位置情報更新タイマーセット
                long alarm = PopinfoPrefs.getLong(context, "popinfo_location_alarm_time");
                AlarmScheduler.setLocationAlarm(context, alarm);
            }
            if (isStatusChanged(before_value_json, "wifi_enabled", is_wifi)) {
                String key = "wifi_enabled".replace("_enabled", "Enabled");
                String value = String.valueOf(is_wifi);
                PopinfoEventItem eventItem = new PopinfoEventItem(key, value);
                eventItemList.add(eventItem);

                // WiFi Scan 更新タイマーセット
                AlarmScheduler.setWifiScanAlarm(context);
            }
            if (isStatusChanged(before_value_json, "bluetooth_enabled", is_bluetooth)) {
                String key = "bluetooth_enabled".replace("_enabled", "Enabled");
                String value = String.valueOf(is_bluetooth);
                PopinfoEventItem eventItem = new PopinfoEventItem(key, value);
                eventItemList.add(eventItem);

                // Bluetooth Scan 更新タイマーセット
                AlarmScheduler.setBluetoothScanAlarm(context);
            }

            // ステータス がかわった場合
            if (eventItemList.size() > 0) {
                String eventValues = EventTracker.makeEventValues(eventItemList);
                // イベント値作成
                // イベント送信
                EventTracker.addEvent(context, "_update.status", eventValues);

                return true;
            }

            // ステータスが変わらなかった場合
            return false;
        } catch (JSONException e) {
            // A stored value that is not valid JSON, or that holds a non-boolean flag, counts as
            // changed so the caller still pushes; no event is queued then, because addEvent is
            // never reached.
            PLog.e(e);
            // ステータスの計算に失敗した場合、APIを呼んでみる
            return true;
        }
    }

    /**
     * 前回送信値があればそれを、なければ現在の設定から作ったステータスを返す
     */
    public static JSONObject buildStatusJson(Context context, String before)
            throws JSONException {
        JSONObject before_value_json;
        if (before != null) {
            before_value_json = new JSONObject(before);
        } else {
            before_value_json = new JSONObject();
            before_value_json.put("push_enabled", PopinfoPrefs.getBool(context, "popinfo_enabled"));
            // The location baseline is true only when the app uses the GPS source,
            // "popinfo_location_enabled" is set, and either the GPS or the network provider is
            // allowed.
            before_value_json.put("location_enabled",
                    AppMetaData.usesGpsSource(context) &&
                            PopinfoPrefs.getBool(context, "popinfo_location_enabled") &&
                            (LocationChecker.isLocationModeAllowed(context, LocationManager.GPS_PROVIDER) ||
                                    LocationChecker.isLocationModeAllowed(context, LocationManager.NETWORK_PROVIDER)));
            before_value_json.put("wifi_enabled", WifiScanner.isWifiLocationAllowed(context));
            before_value_json.put("bluetooth_enabled", BluetoothManager.isLocationScanEnabled(context));
        }
        return before_value_json;
    }

    public static boolean isStatusChanged(JSONObject statusJson, String key, boolean statusValue) throws JSONException {
        // A key missing from the stored JSON counts as unchanged, so that flag triggers no event
        // or alarm reset until it is present.
        if (!statusJson.has(key)) {
            return false;
        }
        Boolean before_flg = statusJson.getBoolean(key);
        // Boolean.compareTo is non-zero exactly when the stored and current values differ.
        return before_flg.compareTo(statusValue) != 0;
    }
}
