/*
 * Base activity for the SDK's screens that holds at most one dialog: subclasses register it with
 * setDialog and close it with dismissDialog.
 */
package jp.quavalor.popinfo.sdk.baseui;

import android.app.Activity;
import android.app.Dialog;

/**
 * The base activity of the SDK's screens. It keeps the dialog shown while the screen waits.
 */
public class PopinfoActivity extends Activity {
    private Dialog dialog;

    protected void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Does nothing when no dialog was set or it is already hidden, so calling it twice is
     * harmless.
     */
    protected void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
