package jp.quavalor.popinfo.sdk;

import android.content.Context;

import jp.quavalor.popinfo.sdk.background.PopinfoAsyncTasks;
import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;

/**
 * Utility methods whose results are returned through a PopinfoAsyncCallback.
 */
public final class PopinfoUtilsAsync {

    /**
     * Private constructor: the class holds only static methods.
     */
    private PopinfoUtilsAsync() {
    }


    /**
     * Update messages. When no update is needed, the callback receives true.
     *
     * @param context context
     */
    public static void updateMessages(Context context, PopinfoAsyncCallback<Boolean> callback) {
        // The asynchronous check runs only when the app is registered, enabled and
        // "popinfo_messages_received" is not yet set. Any other state counts as "no update
        // needed".
        if (PopinfoPrefs.isRegistered(context) && PopinfoPrefs.getBool(context,
                                                                       "popinfo_enabled") &&
            !PopinfoPrefs.getBool(context, "popinfo_messages_received")) {
            PopinfoAsyncTasks.fetchInfoListAsync(context, callback);
        }
        else {
            // Invoked synchronously, so the callback can run before updateMessages returns and on
            // the caller's thread.
            callback.onResponse(true);
        }
    }

    /**
     * get the URL for a message id.
     *
     * @param context context
     * @param id      inquiry message id.
     */
    public static void getUrlFromId(Context context, long id,
                                    PopinfoAsyncCallback<String> callback) {
        PopinfoAsyncTasks.fetchMessageAsync(context, id, callback);
    }

    /**
     * get the segment form.
     *
     * @param context context
     */
    public static void getSegmentForm(Context context, PopinfoAsyncCallback<String> callback) {
        // Delegates to fetchSegmentFormAsync and passes the callback through unchanged.
        PopinfoAsyncTasks.fetchSegmentFormAsync(context, callback);
    }

    /**
     * get the unread messages count asynchronously.
     *
     * @param context context
     */
    public static void getUnreadMessagesCount(Context context,
                                              PopinfoAsyncCallback<Integer> callback) {
        PopinfoAsyncTasks.countMessagesAsync(context, callback);
    }

}
