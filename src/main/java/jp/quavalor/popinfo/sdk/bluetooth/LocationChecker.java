/*
 * Decides whether location-based triggering may run. isLocationAvailable requires, in order: an
 * SDK user id, GPS-source app metadata, the location-enabled preference, a location service, and
 * location permission. It then needs at least one provider that is both enabled on the device and
 * listed in the stored location-mode preference, as checked by isLocationModeAllowed.
 */
package jp.quavalor.popinfo.sdk.bluetooth;

import android.content.Context;
import android.location.LocationManager;

import jp.quavalor.popinfo.sdk.background.UserManager;
import jp.quavalor.popinfo.sdk.common.AppMetaData;
import jp.quavalor.popinfo.sdk.common.AppUtils;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;

/**
 * ロケーションサービスの状態確認
 */
public final class LocationChecker {
    /**
     * The stored mode string is either "all" or a pipe-delimited list, and type must appear
     * between pipes: "|gps|network|" allows "gps", but a bare "gps" allows nothing. A missing
     * preference denies every type.
     */
    public static boolean isLocationModeAllowed(Context context, String type) {
        String locationModes = PopinfoPrefs.getString(context, "popinfo_location_mode");
        if (locationModes == null)
            return false;

        if (locationModes.equals("all") || locationModes.contains("|" + type + "|"))
            return true;

        return false;
    }

    /**
     * 現在のロケーションサービスの状態を取得します。
     * @param context アプリケーションコンテキスト
     * @return 利用可能であればtrue
     */
    public static boolean isLocationAvailable(Context context) {
        LocationManager locationmanager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (!UserManager.hasPopinfoId(context))
            return false;
        if (!AppMetaData.usesGpsSource(context))
            return false;
        if (!PopinfoPrefs.getBool(context, "popinfo_location_enabled"))
            return false;
        if (locationmanager == null)
            return false;
        if (!AppUtils.hasLocationPermission(context))
            return false;

        // ロケーションモードの判定
        boolean allow_gps = isLocationModeAllowed(context, "gps") && locationmanager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean allow_network = isLocationModeAllowed(context, "network") && locationmanager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        return allow_gps || allow_network;
    }
}
