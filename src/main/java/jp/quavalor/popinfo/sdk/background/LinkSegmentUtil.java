/*
 * Opens message links and exchanges user segment data with the server. openMessageUrl sends
 * tracking links through an AsyncCallbackTask that reads the redirect's Location header and hands
 * it to RedirectCallback. That path, like the direct one, ends in openUrlInBrowser, which logs an
 * open-URL event and starts a VIEW intent, with an alert as the fallback. sendSegmentList posts
 * one key's values as a JSON array. getSegmentList fetches the user status, and parseSegments
 * flattens its segment entries into string maps. All methods are static and keep no state between
 * calls.
 */
package jp.quavalor.popinfo.sdk.background;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.quavalor.popinfo.sdk.api.UsersStatusApiRequest;
import jp.quavalor.popinfo.sdk.api.UsersUpdateApiRequest;
import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;
import jp.quavalor.popinfo.sdk.common.AppUtils;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.data.PopinfoEventItem;
import jp.quavalor.popinfo.sdk.event.EventTracker;
import jp.quavalor.popinfo.sdk.exception.InvalidArgumentException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LinkSegmentUtil {
    /**
     * Throws on a null link or a negative messageId.
     */
    public static void openMessageUrl(final Context context, final String link, final long messageId) throws InvalidArgumentException {
        if (link == null || messageId < 0L) {
            throw new InvalidArgumentException("URL or MessageID is invalid.");
        }
        // Links under either tracking prefix, http or https, are not opened directly. Their
        // redirect target is opened instead, and this method returns without waiting for it.
        if (link.startsWith("http://click.push-vendor.example/") || link.startsWith("https://click.push-vendor.example/")) {
            final RedirectCallback redirectCallback = new RedirectCallback(context, messageId);
            // Resolve the tracking link's redirect target, then open it.
            new AsyncCallbackTask<String>(redirectCallback) {
                private String resolveRedirect() {
                    try {
                        final HttpURLConnection httpURLConnection = (HttpURLConnection)new URL(link).openConnection();
                        // Redirects are not followed, so the first response's Location header,
                        // which holds the target, can be read. A response without that header
                        // yields null.
                        httpURLConnection.setInstanceFollowRedirects(false);
                        httpURLConnection.connect();
                        final String location = httpURLConnection.getHeaderField("Location");
                        httpURLConnection.disconnect();
                        return location;
                    }
                    catch (Exception ex) {
                        // Any failure, such as a malformed URL or a network error, yields null, so
                        // nothing gets opened.
                        return null;
                    }
                }

                protected final String doInBackground(Object... array) {
                    return this.resolveRedirect();
                }
            }.execute();
            // Returning here keeps the raw tracking link from also being opened below.
            return;
        }
        openUrlInBrowser(context, link, messageId);
    }

    /**
     * The open is recorded before the launch, so the event is logged even when no app can handle
     * the URL.
     */
    static void openUrlInBrowser(final Context context, final String url, final long messageId) throws InvalidArgumentException {
        if (url == null) {
            throw new InvalidArgumentException("URL is null.");
        }
        final List<PopinfoEventItem> list = new ArrayList<PopinfoEventItem>();
        // The event carries the message id, a fixed src of button and the URL. For example,
        // message 42 gives id "42", src "button" and the link as url.
        list.add(new PopinfoEventItem("id", String.valueOf(messageId)));
        list.add(new PopinfoEventItem("src", "button"));
        list.add(new PopinfoEventItem("url", url));
        EventTracker.addEvent(context, "_S.detail.openUrl", EventTracker.makeEventValues(list));
        final Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        try {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException ex) {
            // When no activity handles the VIEW intent, an alert shows the formatted error string
            // containing the URL, and the exception does not escape.
            final String formattedString = AppUtils.getFormattedString(context, "popinfo_message_error_open_url", url);
            new AlertDialog.Builder(context).setTitle(AppUtils.getResourceId(context, "popinfo_error", "string")).setMessage(formattedString).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.ok, null).show();
        }
    }

    /**
     * Returns false without sending when no popinfo id exists, or when building or sending the
     * request throws an IO or JSON exception. True means the request ran without those exceptions.
     */
    public static boolean sendSegmentList(final Context context, final String key, final String[] values) {
        if (!UserManager.hasPopinfoId(context)) {
            return false;
        }
        try {
            final JSONObject jsonObject = new JSONObject();
            // A null values array sends an empty array under the key. Values {"a","b"} send
            // {key:["a","b"]}.
            if (values != null) {
                final JSONArray jsonArray = new JSONArray();
                for (int length = values.length, i = 0; i < length; ++i) {
                    jsonArray.put(values[i]);
                }
                jsonObject.put(key, jsonArray);
            }
            else {
                jsonObject.put(key, new JSONArray());
            }
            new UsersUpdateApiRequest(context, "segmentlist", jsonObject).execute();
            return true;
        }
        catch (IOException ex) {
            PLog.e(ex);
            return false;
        }
        catch (JSONException ex) {
            PLog.e(ex);
            return false;
        }
    }

    /**
     * On an IO or JSON error the failure is logged and the empty list is returned, so callers
     * cannot tell an error from having no segments.
     */
    public static ArrayList<HashMap<String, String>> getSegmentList(final Context context, final boolean includeUnset) {
        ArrayList<HashMap<String, String>> segments = new ArrayList<HashMap<String, String>>();
        try {
            segments = parseSegments((JSONObject) new UsersStatusApiRequest(context).execute(), includeUnset);
        }
        catch (IOException ex) {
            PLog.e(ex);
            return segments;
        }
        catch (JSONException ex) {
            PLog.e(ex);
        }
        return segments;
    }

    /**
     * Entries with is_set true are kept, and all entries are kept when includeUnset is set. A
     * missing is_set reads as false. Each field is copied as text through optString, so a missing
     * field becomes an empty string and a boolean becomes "true" or "false".
     */
    private static ArrayList<HashMap<String, String>> parseSegments(final JSONObject jsonObject, final boolean includeUnset) {
        final ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        final JSONArray segmentArray = jsonObject.optJSONArray("segmentlist");
        if (segmentArray != null) {
            try {
                for (int i = 0; i < segmentArray.length(); ++i) {
                    final JSONObject item = segmentArray.getJSONObject(i);
                    final boolean isSet = item.optBoolean("is_set");
                    if (includeUnset || isSet) {
                        final HashMap<String, String> hashMap = new HashMap<String, String>();
                        hashMap.put("is_default", item.optString("is_default"));
                        hashMap.put("value_name", item.optString("value_name"));
                        hashMap.put("is_multiple", item.optString("is_multiple"));
                        hashMap.put("value_id", item.optString("value_id"));
                        hashMap.put("key_id", item.optString("key_id"));
                        hashMap.put("key_name", item.optString("key_name"));
                        hashMap.put("is_set", item.optString("is_set"));
                        list.add(hashMap);
                    }
                }
            }
            catch (JSONException ex) {
                PLog.e(ex);
                // A single malformed entry empties the whole result, so callers get either every
                // matching entry or none.
                list.clear();
            }
        }
        return list;
    }

    /**
     * Carries the context and message id from openMessageUrl to the point where the resolved link
     * is known.
     */
    private static final class RedirectCallback extends PopinfoAsyncCallback<String> {
        private final Context context;
        private final long messageId;

        RedirectCallback(Context context, long messageId) {
            this.context = context;
            this.messageId = messageId;
        }

        @Override
        public final void onResponse(String redirectedLink) {
            try {
                // A null redirectedLink makes openUrlInBrowser throw. The exception is only
                // logged, and no browser opens.
                LinkSegmentUtil.openUrlInBrowser(context, redirectedLink, messageId);
            } catch (InvalidArgumentException e) {
                PLog.e(e);
            }
        }
    }
}
