/*
 * Wraps a BluReceive built with the decrypt key and turns its callbacks into handler messages, so
 * discoveries and the end of a search are handled on the handler's thread.
 */
package jp.quavalor.popinfo.sdk.bluetooth;

import android.content.Context;
import android.os.Handler;

import jp.co.erii.bluetus.library.BluReceive;

/**
 * Wrapper of BluReceive that forwards discovered messages (what = 1) and
 * the end of the search (what = 2) to the handler.
 */
public final class BluetoothScanner {

    private BluReceive receiver;

    private Handler handler;

    public BluetoothScanner(Context context, String decryptKey) {
        receiver = new BluReceive(context, decryptKey) {
            @Override
            public void discoveredMsg(String[] adv) {
                // The raw advertisement array goes in obj, and Blu300Message reads fields from it
                // by index.
                handler.obtainMessage(1, 0, -1, adv).sendToTarget();
            }

            @Override
            public void searchStop() {
                handler.obtainMessage(2, 0, -1, 0).sendToTarget();
            }
        };
    }

    public final void setHandler(Handler handler) {
        this.handler = handler;
    }

    public final void startScan() {
        receiver.searchStart(5, 5);
    }

    public final void stopScan() {
        receiver.releaseBluReceive();
    }

}
