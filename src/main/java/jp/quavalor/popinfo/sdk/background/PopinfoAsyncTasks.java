/*
 * Wraps blocking message and segment-form queries in anonymous AsyncCallbackTask subclasses, each
 * built with the caller's callback and started with execute(), so the work in doInBackground runs
 * off the calling thread. Only countMessagesAsync can answer on the calling thread, passing -1
 * straight to the callback when push is disabled or no registration exists.
 */
package jp.quavalor.popinfo.sdk.background;

import android.content.Context;

import java.io.IOException;

import jp.quavalor.popinfo.sdk.api.UsersSegmentFormApiRequest;
import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;

/**
 * AsyncTask のまとめ
 *
 */
public final class PopinfoAsyncTasks {

    /**
     * 情報リストを取得できたかどうかを返す
     *
     * @param context
     * @param callback 取得できた場合、true
     */
    public static void fetchInfoListAsync(final Context context, PopinfoAsyncCallback<Boolean> callback) {
        new AsyncCallbackTask<Boolean>(callback) {
            @Override
            protected Boolean doInBackground(Object... params) {
                // The Boolean reports only whether getInfoList returned non-null; the list itself
                // is discarded.
                if (MessageQueries.getInfoList(context) == null) {
                    return false;
                } else {
                    return true;
                }
            }
        }.execute();
    }

    /**
     * セグメントフォームを取得する
     *
     * @param context
     * @param callback 取得結果。通信に失敗した場合は null
     */
    public static void fetchSegmentFormAsync(final Context context, PopinfoAsyncCallback<String> callback) {
        new AsyncCallbackTask<String>(callback) {
            @Override
            protected String doInBackground(Object... params) {
                return fetchSegmentForm();
            }

            private String fetchSegmentForm() {
                try {
                    // An IOException from the request becomes a null result instead of an
                    // exception.
                    return (String) new UsersSegmentFormApiRequest(context).execute();
                } catch (IOException e) {
                    return null;
                }
            }
        }.execute();
    }

    /**
     * メッセージの URL を返す
     * <p>
     * 情報リストを取得できない場合 null
     *
     * @param context
     * @param callback
     */
    public static void fetchMessageAsync(final Context context, final long messageId, PopinfoAsyncCallback<String> callback) {
        new AsyncCallbackTask<String>(callback) {
            @Override
            protected String doInBackground(Object... params) {
                // The URL is looked up only after the info list fetch succeeds; a null list gives
                // null without a lookup.
                if (MessageQueries.getInfoList(context) == null) {
                    return null;
                } else {
                    return MessageQueries.getMessageUrl(context, messageId);
                }
            }
        }.execute();
    }

    /**
     * 未読メッセージ数を返す
     * <p>
     * SDKが無効もしくは未登録の場合 -1
     *
     * @param context
     * @param callback
     */
    public static void countMessagesAsync(final Context context, PopinfoAsyncCallback<Integer> callback) {

        // This check runs on the calling thread before any task is created, so the -1 callback
        // fires synchronously.
        boolean popinfoIsEnabled = PopinfoPrefs.getBool(context, "popinfo_enabled") &&
                PopinfoPrefs.isRegistered(context);

        // SDKが無効の状態もしくは登録されていない場合
        if (!popinfoIsEnabled) {
            callback.onResponse(-1);
            return;
        }

        new AsyncCallbackTask<Integer>(callback) {
            @Override
            protected Integer doInBackground(Object... params) {
                boolean messagesReceived = PopinfoPrefs.getBool(context, "popinfo_messages_received");

                // The list is fetched first only while "popinfo_messages_received" is false; its
                // result is ignored and the unread count is read either way.
                if (!messagesReceived) {
                    MessageQueries.getInfoList(context);
                }

                return MessageQueries.getUnreadCount(context);
            }
        }.execute();
    }

}
