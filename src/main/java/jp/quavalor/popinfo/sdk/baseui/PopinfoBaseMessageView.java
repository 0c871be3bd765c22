/*
 * Base activity for one message's detail. initialize reads the message id from the intent and
 * looks the message up locally. If it is absent and messages were never received, it shows a
 * progress dialog, fetches the list in the background and tries once more. A successful lookup
 * copies the fields into intent extras, marks the message read and calls the onInitialized hook.
 * Appear and disappear events carry the id and are skipped across configuration changes. There is
 * also a WebView setup helper with a geolocation prompt, and a WebViewClient that sizes the view
 * to its content on zoom and logs link taps.
 */
package jp.quavalor.popinfo.sdk.baseui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import jp.quavalor.popinfo.sdk.PopinfoMessageProvider;
import jp.quavalor.popinfo.sdk.PopinfoUtils;
import jp.quavalor.popinfo.sdk.background.MessageQueries;
import jp.quavalor.popinfo.sdk.background.NotificationHelper;
import jp.quavalor.popinfo.sdk.common.AppUtils;
import jp.quavalor.popinfo.sdk.common.DialogFactory;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.data.PopinfoEventItem;
import jp.quavalor.popinfo.sdk.data.PopinfoMessage;
import jp.quavalor.popinfo.sdk.event.EventTracker;

public class PopinfoBaseMessageView extends PopinfoActivity {
    private static int changingConfigs = 0;
    /**
     * Holds -1 until initialize parses the intent; onCreate runs before onResume, so events see
     * the parsed id.
     */
    private long messageId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opening a detail clears every notification this app posted.
        NotificationHelper.cancelAllNotifications(this);
        initialize();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (changingConfigs == 0) {
            EventTracker.addEvent(this, "_S.detail.appear", EventTracker.makeEventValue("id", String.valueOf(messageId)));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        changingConfigs = getChangingConfigurations();
        if (changingConfigs == 0) {
            EventTracker.addEvent(this, "_S.detail.disappear", EventTracker.makeEventValue("id", String.valueOf(messageId)));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    protected void onInitialized(PopinfoMessage message) {
    }

    protected void initialize() {
        // The id extra must be a decimal string; a missing or non-numeric value makes parseLong
        // throw NumberFormatException.
        messageId = Long.parseLong(getIntent().getStringExtra("id"));
        if (!loadCachedMessage()) {
            // If messages were received before, a missing id is not fetched again; dialog 8 is
            // shown at once.
            if (PopinfoPrefs.getBool(this, "popinfo_messages_received")) {
                DialogFactory.createDialog(this, 8);
            } else {
                // The progress dialog is kept through setDialog so that onPostExecute can dismiss
                // it.
                setDialog(DialogFactory.createDialog(this, 4));
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        // Runs off the UI thread; a non-null list counts as received.
                        return Boolean.valueOf(MessageQueries.getInfoList(PopinfoBaseMessageView.this) != null);
                    }

                    @Override
                    protected void onPostExecute(Boolean messageReceived) {
                        // onPostExecute runs on the UI thread, so the dialog is dismissed before
                        // the result dialogs are shown.
                        PopinfoBaseMessageView.this.dismissDialog();
                        if (messageReceived.booleanValue()) {
                            // Retries the local lookup after the fetch; dialog 8 still appears if
                            // the id is not among the fetched messages.
                            if (!PopinfoBaseMessageView.this.loadCachedMessage()) {
                                DialogFactory.createDialog(PopinfoBaseMessageView.this, 8);
                            }
                        } else {
                            DialogFactory.createDialog(PopinfoBaseMessageView.this, 7);
                        }
                    }
                }.execute();
            }
        }
    }

    private boolean loadCachedMessage() {
        PopinfoMessage message = PopinfoUtils.getPopinfoMessage(this, messageId);
        if (message == null) {
            return false;
        }
        // Writes into the activity's own intent so subclasses can read the fields with getIntent.
        // The key here is "content-type", not the adapter's "content_type".
        Intent intent = getIntent();
        intent.putExtra("icon", message.icon);
        intent.putExtra("shop", message.shop);
        intent.putExtra("title", message.title);
        intent.putExtra("content-type", message.contentType);
        intent.putExtra("content", message.content);
        intent.putExtra("url", message.url);
        intent.putExtra("time", message.sentTime);
        // The read flag is set to 1 before the hook runs, so subclasses see an already-read
        // message.
        PopinfoMessageProvider.updateReadFlag(this, String.valueOf(message.id), 1);
        onInitialized(message);
        return true;
    }

    /**
     * Loads the HTML with a null base URL, then enables JavaScript, overview and wide-viewport
     * layout, and geolocation. It also installs a chrome client that shows a dialog for each
     * geolocation request.
     */
    protected WebView setPopinfoMessageWebViewSettings(WebView wv, String data) {
        wv.setVisibility(View.VISIBLE);
        wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        wv.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
        WebSettings settings = wv.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setGeolocationEnabled(true);
        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                super.onGeolocationPermissionsShowPrompt(origin, callback);
                // Asks the user for each request and origin; retain is false, so nothing is
                // remembered.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK grants access and the other button denies it.
                        callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
                    }
                };
                new AlertDialog.Builder(PopinfoBaseMessageView.this)
                        .setTitle(AppUtils.getResourceId(PopinfoBaseMessageView.this, "popinfo_init_location_title", "string"))
                        .setMessage(AppUtils.getFormattedString(PopinfoBaseMessageView.this, "popinfo_init_location_message", origin))
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(AppUtils.getStringResource(PopinfoBaseMessageView.this, "popinfo_init_dont_allow"), listener)
                        .show();
            }
        });
        return wv;
    }

    protected class PopinfoMessageWebViewClient extends WebViewClient {
        /**
         * -1 means the content height has not been captured yet.
         */
        private int contentHeight = -1;

        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            // Captures the content height once, the first time the old scale equals the display
            // density. Later calls scale that height: 500 at a new scale of 2.0 gives a height of
            // 1000.
            if (this.contentHeight < 0 && PopinfoBaseMessageView.this.getResources().getDisplayMetrics().density == oldScale) {
                this.contentHeight = view.getContentHeight();
            }
            if (this.contentHeight >= 0) {
                // Uses FrameLayout params, so the WebView's parent is expected to be a
                // FrameLayout.
                view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (((float) this.contentHeight) * newScale)));
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Logs the message id, src=link and the target url for every navigation before the
            // default handling.
            List<PopinfoEventItem> eventList = new ArrayList<>();
            eventList.add(new PopinfoEventItem("id", String.valueOf(PopinfoBaseMessageView.this.messageId)));
            eventList.add(new PopinfoEventItem("src", "link"));
            eventList.add(new PopinfoEventItem("url", url));
            EventTracker.addEvent(PopinfoBaseMessageView.this, "_S.detail.openUrl", EventTracker.makeEventValues(eventList));
            // Returns the default decision, so the WebView still loads the URL itself.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
