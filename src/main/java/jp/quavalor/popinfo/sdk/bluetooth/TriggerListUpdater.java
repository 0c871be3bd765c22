/*
 * Starts the trigger-list service action only when Wi-Fi or Bluetooth scanning is available and
 * the popinfo_enabled preference is on; otherwise it does nothing.
 */
package jp.quavalor.popinfo.sdk.bluetooth;

import android.content.Context;

import jp.quavalor.popinfo.sdk.common.AppUtils;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;

public final class TriggerListUpdater {
    /**
     * スキャンが利用可能な場合、トリガーリスト更新のサービスを起動します。
     */
    public static void updateTriggerList(Context context) {
        PLog.d("updateTriggerList()");

        // The preference check below overrides scan availability, because
        // WifiScanner.isScanAllowed also passes when only analytics is enabled.
        boolean available = (WifiScanner.isScanAllowed(context) || BluetoothManager.isScanAvailable(context));
        if (!PopinfoPrefs.getBool(context, "popinfo_enabled")) {
            available = false;
        }

        if (available) {
            AppUtils.startPopinfoService(context, "jp.quavalor.popinfo.sdk.action.TRIGGER_LIST");
        }
    }
}
