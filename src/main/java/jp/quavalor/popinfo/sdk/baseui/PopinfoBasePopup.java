/*
 * Base activity for a popup message. It switches to the lock-screen theme when required, reads the
 * id, the Base64-decoded message and the icon from the intent, and passes them to the
 * onInitialized hook.
 */
package jp.quavalor.popinfo.sdk.baseui;

import android.content.Intent;
import android.os.Bundle;

import jp.quavalor.popinfo.sdk.common.AppUtils;

public class PopinfoBasePopup extends PopinfoActivity {
    private String message;

    private long messageId;

    private String icon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme must come before super.onCreate so the theme applies to the window created
        // there.
        if (AppUtils.shouldShowOnLockscreen(this)) {
            setTheme(AppUtils.getResourceId(this, "PopinfoLockScreen", "style"));
        }
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The id extra must be a decimal string or parseLong throws.
        this.messageId = Long.parseLong(intent.getStringExtra("id"));
        this.message = AppUtils.decodeBase64(intent.getStringExtra("message"));
        this.icon = intent.getStringExtra("icon");
        // Asks shouldShowOnLockscreen again rather than reusing the first answer.
        onInitialized(AppUtils.shouldShowOnLockscreen(this), this.messageId, this.message, this.icon);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    protected void onInitialized(boolean onLockScreen, long id, String message, String icon) {
    }
}
