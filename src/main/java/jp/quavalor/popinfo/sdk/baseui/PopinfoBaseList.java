/*
 * Base activity for a message list. On create it refreshes messages asynchronously and passes the
 * Boolean result to the onInitialized hook. While resumed it listens for the UPDATE_LIST
 * broadcast; each broadcast refreshes messages again and then calls onMessageUpdated. Appear and
 * disappear events are logged only when the pause or resume is not caused by a configuration
 * change, which a static field carries from one instance to the next.
 */
package jp.quavalor.popinfo.sdk.baseui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import jp.quavalor.popinfo.sdk.PopinfoUtilsAsync;
import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;
import jp.quavalor.popinfo.sdk.event.EventTracker;

public class PopinfoBaseList extends PopinfoActivity { public static final String UPDATE = "jp.quavalor.popinfo.sdk.intent.UPDATE_LIST";
    private BroadcastReceiver updateReceiver;
    /**
     * Static so it survives activity recreation: onPause of the old instance stores
     * getChangingConfigurations and onResume of the recreated one reads it. Starting at 0 makes
     * the first resume log an appear event.
     */
    private static int changingConfigs = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PopinfoUtilsAsync.updateMessages(this, new PopinfoAsyncCallback<Boolean>() {
            @Override
            public void onResponse(Boolean newMessage) {
                PopinfoBaseList.this.onInitialized(newMessage.booleanValue());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (changingConfigs == 0) {
            EventTracker.addEvent(this, "_S.list.appear", null);
        }
        // A fresh receiver is made on every resume and dropped in onPause, so list updates arrive
        // only while the activity is in the foreground.
        this.updateReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                PopinfoUtilsAsync.updateMessages(PopinfoBaseList.this, new PopinfoAsyncCallback<Boolean>() {
                    @Override
                    public void onResponse(Boolean newMessage) {
                        PopinfoBaseList.this.onMessageUpdated();
                    }
                });
            }
        };
        // The action string equals UPDATE, and only senders holding the package-specific
        // C2D_MESSAGE permission are delivered.
        registerReceiver(this.updateReceiver, new IntentFilter("jp.quavalor.popinfo.sdk.intent.UPDATE_LIST"), getPackageName() + ".permission.C2D_MESSAGE", null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Nonzero during a rotation or similar change, which suppresses both the disappear event
        // here and the next appear event.
        changingConfigs = getChangingConfigurations();
        if (changingConfigs == 0) {
            EventTracker.addEvent(this, "_S.list.disappear", null);
        }
        // The null check and reset keep unregisterReceiver from being called twice for one
        // registration, which would throw IllegalArgumentException.
        if (this.updateReceiver != null) {
            unregisterReceiver(this.updateReceiver);
            this.updateReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected void onInitialized(boolean newMessage) {
    }

    protected void onMessageUpdated() {
    }
}
