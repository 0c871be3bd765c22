/*
 * Drives Wi-Fi based triggers and analytics. An alarm calls onWifiScanAlarm to request a scan, and
 * scanAndCollect later reads the results and wraps each access point as a WifiTriggerInfo. It then
 * sends matching trigger ids to the server and feeds stay-list analytics. Both entry points
 * re-check isScanAllowed first, and onWifiScanAlarm cancels its own alarm when scanning is no
 * longer allowed. The scan-only Wi-Fi lock is created once under a class-level monitor and held
 * only around the startScan call.
 */
package jp.quavalor.popinfo.sdk.bluetooth;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.quavalor.popinfo.sdk.api.TriggerSendApiRequest;
import jp.quavalor.popinfo.sdk.background.UserManager;
import jp.quavalor.popinfo.sdk.common.AlarmUtils;
import jp.quavalor.popinfo.sdk.common.AppMetaData;
import jp.quavalor.popinfo.sdk.common.AppUtils;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.event.StayListManager;

import org.json.JSONException;

/**
 * WIFI関連の機能を提供するクラスです。
 */
public final class WifiScanner {
    /**
     * Monitor guarding creation and release of the shared wifiLock; being the class object, it is
     * the same monitor a static synchronized method of this class would use.
     */
    private static final Object    lock        = WifiScanner.class;
    private static WifiManager.WifiLock        wifiLock = null;

    private WifiScanner() { }

    /**
     * Requires SDK or analytics to be on, a user id, Wi-Fi location allowed by
     * isWifiLocationAllowed, Wi-Fi turned on, location permission and system location enabled; the
     * first failing condition returns false.
     */
    public static boolean isScanAllowed(Context context) {
        if (!(PopinfoPrefs.getBool(context, "popinfo_enabled") || AppMetaData.usesAnalytics(context))) {
            return false;
        }

        WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (!UserManager.hasPopinfoId(context))
            return false;

        if (!WifiScanner.isWifiLocationAllowed(context))
            return false;

        if (wifimanager == null)
            return false;

        if (!(wifimanager.isWifiEnabled()))
            return false;
        if (!AppUtils.hasLocationPermission(context))
            return false;
        if (!AppUtils.isLocationEnabled(context))
            return false;

        return true;
    }

    /**
     * Differs from isScanAllowed in two ways: it checks only the Wi-Fi source metadata instead of
     * the location preference and mode, and it returns false whenever unifyTrigger is false.
     */
    public static boolean isWifiSendAllowed(Context context, boolean unifyTrigger) {
        if (!(PopinfoPrefs.getBool(context, "popinfo_enabled") || AppMetaData.usesAnalytics(context))) {
            return false;
        }

        WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (!UserManager.hasPopinfoId(context))
            return false;

        if (!AppMetaData.usesWifiSource(context))
            return false;

        if (!unifyTrigger)
            return false;

        if (wifimanager == null)
            return false;

        if (!(wifimanager.isWifiEnabled()))
            return false;

        if (!AppUtils.hasLocationPermission(context))
            return false;

        if (!AppUtils.isLocationEnabled(context))
            return false;

        return true;
    }

    /**
     * WIFIによる位置情報取得が許可されているかを確認します。
     *
     * <ul>
     *   <li>WIFIソースを利用する設定になっている</li>
     *   <li>popinfo_location_enabled 有効</li>
     *   <li>ロケーションモードでwifiが許可されている</li>
     * </ul>
     * @param context アプリケーションコンテキスト
     * @return 利用可能であればtrue
     */
    public static boolean isWifiLocationAllowed(Context context) {
        if (!AppMetaData.usesWifiSource(context))
            return false;
        if (!PopinfoPrefs.getBool(context, "popinfo_location_enabled"))
            return false;
        if (!LocationChecker.isLocationModeAllowed(context, "wifi"))
            return false;

        return true;
    }

    /**
     * WIFIスキャンを発行する間隔
     * @return ミリ秒
     */
    public static long getScanIntervalMillis(){
        // 1000 ms times 30 gives 30,000 ms, i.e. 30 seconds.
        return 1000L * 30;
    }

    /**
     * WIFIのスキャン要求を出します。
     *
     * @param context アプリケーションコンテキスト
     */
    public static void onWifiScanAlarm(Context context) {
        PLog.d("PWifiManager.onWifiScanAlarm()");
        if (!isScanAllowed(context)) {
            PLog.d("WifiScanAlarm Cancelled");
            AlarmUtils.cancelAlarm(context, "jp.quavalor.popinfo.sdk.action.WIFI_SCAN");
            return;
        }

        WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        synchronized (lock) {
            if (wifiLock == null)
                wifiLock = wifimanager.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY, "popinfo");
        }
        // The lock is acquired before the scan request and released in finally, so a throwing
        // startScan does not leave it held.
        wifiLock.acquire();
        try {
            wifimanager.startScan();
        } finally {
            synchronized (lock) {
                if (wifiLock != null)
                    wifiLock.release();
            }
        }
    }

    /**
     * スキャンされたWIFIリストを収集し、発見したトリガーを送信します。
     * @param context アプリケーションコンテキスト
     */
    public static void scanAndCollect(Context context) {
        if (!isScanAllowed(context))
            return;

        WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Reads the results of the most recent completed scan rather than starting one; a null
        // list ends processing.
        List<ScanResult> results = wifimanager.getScanResults();
        if (results == null)
            return;

        List<WifiTriggerInfo> resultInfo = new ArrayList<>();
        for (ScanResult r : results) {
            resultInfo.add(new WifiTriggerInfo(r));
            // デバッグ用メッセージ（出力はしない）
            String debugMessage = "<WIFI_DBG> scan result: ESSID=" + r.SSID + " BSSID=" + r.BSSID + " rssi=" + r.level;
        }

        // Server sends need the SDK enabled and registered, while analytics recording below is
        // checked independently, so one scan can feed either, both or neither.
        if (PopinfoPrefs.getBool(context, "popinfo_enabled") && PopinfoPrefs.isRegistered(context)) {
            sendWifiTriggers(context, resultInfo);
        }

        if (AppMetaData.usesAnalytics(context)) {
            recordWifiEvents(context, resultInfo);
        }
    }

    private static void sendWifiTriggers(Context context, List<WifiTriggerInfo> dv) {
        // Merging every access point's matches into one map keyed by info_id means an id matched
        // by several access points is sent once, paired with the last matching WifiTriggerInfo.
        HashMap<Integer, BluetoothMessage> info_ids = new HashMap<>();
        for (WifiTriggerInfo v : dv) {
            info_ids.putAll(v.findMessages(context));
        }
        // No request is made when nothing matched; send failures are only logged, and nothing here
        // marks ids as sent.
        if (info_ids.size() > 0) {
            try {
                TriggerSendApiRequest api = new TriggerSendApiRequest(context, info_ids);
                api.execute();
            } catch (IOException e) {
                PLog.e(e);
            } catch (JSONException e) {
                PLog.e(e);
            }
        }
    }

    private static void recordWifiEvents(Context context, List<WifiTriggerInfo> resultInfo) {
        for (WifiTriggerInfo v : resultInfo) {
            StayListManager.handleEvent(context, v);
        }

        // 15秒を基準にWIFIの古いエントリを整理
        StayListManager.purgeStale(context, "wifi", 15 * 1000L);
    }
}
