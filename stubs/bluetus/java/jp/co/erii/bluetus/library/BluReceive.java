/*
 * Stand-in for the BLU300 beacon vendor's receiver library, which no registry serves and whose
 * device we don't have. It holds only the members the SDK calls. Its plain work: a Bluetooth LE
 * scan through BluetoothAdapter, each device found handed on as an advert array (index 3 the
 * RSSI, index 11 the device id), ended by searchStop after the given seconds or at release.
 * It decrypts nothing.
 */
package jp.co.erii.bluetus.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class BluReceive {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter adapter;
    private boolean searching;

    private final BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String[] adv = new String[12];
            adv[3] = String.valueOf(rssi);
            adv[11] = device.getAddress();
            discoveredMsg(adv);
        }
    };

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            stop();
        }
    };

    /** The device's decrypt key is not used: the stand-in decrypts nothing. */
    public BluReceive(Context context, String decryptKey) {
    }

    /** A device was found: index 3 is the RSSI, index 11 the device id. */
    public abstract void discoveredMsg(String[] adv);

    /** The search ended. */
    public abstract void searchStop();

    /** Searches for seconds; the second argument, the vendor's report interval, is not used. */
    public void searchStart(int seconds, int interval) {
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.startLeScan(callback)) {
            searchStop();
            return;
        }
        searching = true;
        handler.postDelayed(timeout, seconds * 1000L);
    }

    public void releaseBluReceive() {
        stop();
    }

    private void stop() {
        handler.removeCallbacks(timeout);
        if (searching) {
            searching = false;
            adapter.stopLeScan(callback);
            searchStop();
        }
    }
}
