/*
 * Obtains one location from the GPS and network providers, preferring a recent cached location,
 * and reports it through LocationCallback. A timeout delivers either the best provisional location
 * or onTimeout. create checks that a LocationManager exists, and the setters take effect at the
 * next start. start chooses between cached and live locations, registers listeners and posts the
 * timeout, while stopListening removes all of them. A static partial wake lock, shared by every
 * instance, keeps the CPU awake while a location is awaited.
 */
package jp.quavalor.popinfo.sdk.bluetooth;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;

public final class LocationFinder {

    /**
     * The class object serves as the lock guarding creation and release of the static wake lock.
     */
    private static final Object lock = LocationFinder.class;

    /**
     * Shared by all instances. Because it is not reference-counted, one release frees it however
     * many times it was acquired.
     */
    private static PowerManager.WakeLock wakeLock;

    private Context context;

    private LocationManager locationManager;

    private LocationCallback callback;

    private int maxAgeMillis = 2 * 60 * 1000;

    private int fixTimeoutMillis = 15 * 1000;

    /**
     * Network locations whose accuracy radius exceeds 100 meters are treated as provisional while
     * GPS is also in use.
     */
    private int accuracyThreshold = 100;

    private boolean useGps = true;

    private boolean useNetwork = true;

    private boolean singleShot = false;

    private LocationListener gpsListener;

    private LocationListener networkListener;

    private Handler handler;

    /**
     * Holds a provisional network location, kept as the fallback result for when the timeout
     * fires.
     */
    private Location lastLocation;

    private Runnable timeoutRunnable;

    private LocationFinder(Context context, LocationManager locationManager,
                           LocationCallback callback) {
        this.context = context;
        this.locationManager = locationManager;
        this.callback = callback;
    }

    /**
     * LocationManagerを使用して位置情報の取得を行うインスタンスを作成する
     *
     * @return LocationManagerが取得できた場合はインスタンス、取得できない場合はnull
     */
    public static LocationFinder create(Context context, LocationCallback callback) {
        LocationManager locationManager = (LocationManager) context
        .getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return null;
        }
        return new LocationFinder(context, locationManager, callback);
    }

    /**
     * 最後に取得された位置情報を有効とみなす期間をセットする。
     * 0以下の場合は最後に取得された位置情報を使用しない
     *
     * @param maxAgeMillis 有効期間（ミリ秒）
     */
    public final void setMaxAgeMillis(int maxAgeMillis) {
        this.maxAgeMillis = maxAgeMillis;
    }

    /**
     * GPSプロバイダを使用するかを設定する
     *
     * @param useGps 使用するかどうか
     */
    public final void setUseGps(boolean useGps) {
        this.useGps = useGps;
    }

    /**
     * Networkプロバイダを使用するかを設定する
     *
     * @param useNetwork 使用するかどうか
     */
    public final void setUseNetwork(boolean useNetwork) {
        this.useNetwork = useNetwork;
    }

    /**
     * 最後に取得された位置情報のみを使用するかを設定する。
     *
     * @param singleShot trueの場合、最後に取得された位置情報のみを使用し、新たな位置情報の取得は行わない。
     */
    public final void setSingleShot(boolean singleShot) {
        this.singleShot = singleShot;
    }

    public final void acquireWakeLock() {
        synchronized (lock) {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LocationRequest");
                wakeLock.setReferenceCounted(false);
            }
        }
        // 取得のタイムアウトに30秒の余裕を加える
        wakeLock.acquire(30000 + fixTimeoutMillis);
    }

    public static void releaseWakeLock() {
        synchronized (lock) {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    /**
     * 位置情報の取得を開始する。
     * 位置情報が取得された時はLocationCallback#onReceiveLocation()が、 タイムアウトした場合はLocationCallback#onTimeout()がそれぞれ呼び出される。
     *
     * @return 位置情報の取得を開始した場合、または最後に取得された位置情報を通知した場合はtrue、それ以外はfalse
     */
    public final boolean start() {
        // Cleared first so that a provisional location from an earlier run cannot be delivered by
        // this run's timeout.
        lastLocation = null;

        final boolean gps = useGps && locationManager.getProvider(LocationManager.GPS_PROVIDER) != null
                      && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = useNetwork && locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null
                          && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // With neither provider usable, nothing is reported and false is returned.
        if (!gps && !network) {
            return false;
        }

        if (maxAgeMillis > 0) {
            long now = System.currentTimeMillis();
            Location location;

            // A cached GPS location is used if it is younger than maxAgeMillis and not more than 5
            // minutes ahead of the device clock. With the default 120000 ms, a location 60 s old
            // is used and one 3 minutes old is not.
            if (gps && (location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)) != null &&
                now - location.getTime() < maxAgeMillis && now - location.getTime() > -5 * 60 * 1000) {
                // 端末時刻より5分以上未来の位置情報は使用しない
                callback.onReceiveLocation(this, location, true);
                return true;
            }

            // A cached network location needs only the age check plus accuracy within the
            // threshold; in single-shot mode any accuracy is accepted.
            if (network &&
                (location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)) != null &&
                now - location.getTime() < maxAgeMillis && (singleShot || location.getAccuracy() <= accuracyThreshold)) {
                callback.onReceiveLocation(this, location, true);
                return true;
            }
        }

        // 1回取得のみに制限する場合は以降の位置情報取得処理を行わない
        if (singleShot) {
            // Single-shot mode never starts provider updates, so false here means no usable cached
            // location existed.
            return false;
        }

        if (gps) {
            // Listeners are created once and then reused by later start calls.
            if (gpsListener == null) {
                gpsListener = new LocationListener() {
                    @Override
                    public final void onLocationChanged(Location location) {
                        // The first GPS location is final, so all updates and the timeout are
                        // removed before reporting it.
                        stopListening();
                        callback.onReceiveLocation(LocationFinder.this, location, true);
                    }

                    @Override
                    public final void onProviderDisabled(String provider) {
                    }

                    @Override
                    public final void onProviderEnabled(String provider) {
                    }

                    @Override
                    public final void onStatusChanged(String provider, int status, Bundle extras) {
                    }
                };
            }
            // Zero minimum time and distance ask the provider for every update.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
        }

        if (network) {
            if (networkListener == null) {
                networkListener = new LocationListener() {
                    @Override
                    public final void onLocationChanged(Location location) {
                        // gps here is the value captured when this listener was created, so later
                        // start calls that reuse the listener keep that first value.
                        if (gps && location.getAccuracy() > accuracyThreshold) {
                            // 精度が低いためGPSの結果を待ち、この位置情報はタイムアウト時の候補とする
                            lastLocation = location;
                            // Only network updates stop here. GPS keeps running, the timeout stays
                            // pending, and the callback receives this location with isFinal false.
                            locationManager.removeUpdates(networkListener);
                            callback.onReceiveLocation(LocationFinder.this,
                                                       location, false);
                        }
                        else {
                            stopListening();
                            callback.onReceiveLocation(LocationFinder.this,
                                                       location, true);
                        }
                    }

                    @Override
                    public final void onProviderDisabled(String provider) {
                    }

                    @Override
                    public final void onProviderEnabled(String provider) {
                    }

                    @Override
                    public final void onStatusChanged(String provider, int status, Bundle extras) {
                    }
                };
            }
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
        }

        if (handler == null) {
            // The handler binds to the looper of the thread that first calls start, so that thread
            // must have a looper, and the timeout runs on it.
            handler = new Handler();
            timeoutRunnable = new Runnable() {
                @Override
                public final void run() {
                    stopListening();
                    // On timeout, a provisional network location is promoted to final; without
                    // one, the caller receives onTimeout.
                    if (lastLocation != null) {
                        callback.onReceiveLocation(LocationFinder.this,
                                                   lastLocation, true);
                    }
                    else {
                        callback.onTimeout(LocationFinder.this);
                    }
                }
            };
        }
        // With the default 15000 ms, a GPS location arriving after 15 s is never reported, because
        // the timeout removes both listeners.
        handler.postDelayed(timeoutRunnable, fixTimeoutMillis);
        return true;
    }

    final void stopListening() {
        if (gpsListener != null) {
            locationManager.removeUpdates(gpsListener);
        }
        if (networkListener != null) {
            locationManager.removeUpdates(networkListener);
        }
        if (handler != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
    }

    /**
     * isFinal false marks a low-accuracy network location delivered while the search for a GPS
     * location continues. A final location or onTimeout ends the search.
     */
    public interface LocationCallback {
        public abstract void onReceiveLocation(LocationFinder source, Location location,
                                               boolean isFinal);

        public abstract void onTimeout(LocationFinder source);
    }

}
