/*
 * Reads stored messages from the messages content provider and fetches the message list from the
 * server. Each provider query builds its URI through MessagesUris and maps cursor columns onto
 * PopinfoMessage fields or single values. Every method that reads rows closes its cursor before
 * returning. queryMessagesCursor feeds getMessageList and takes its row limit from
 * PopinfoSettings. getInfoList returns null and getUnreadCount returns -1 instead of throwing when
 * the request fails or the feature is off.
 */
package jp.quavalor.popinfo.sdk.background;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.quavalor.popinfo.sdk.api.MessageListApiRequest;
import jp.quavalor.popinfo.sdk.common.MessagesUris;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.data.PopinfoMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageQueries {
    /**
     * Rows come newest first by sent time. When limited is set, the count from getMessagesNum is
     * appended to the sort order, so a stored count of 1000 gives "sent DESC LIMIT 1000".
     */
    public static Cursor queryMessagesCursor(final Context context, final boolean limited) {
        final Uri messagesUri = MessagesUris.messagesUri(context);
        String sortOrder = "sent DESC";
        if (limited) {
            sortOrder = sortOrder + " LIMIT " + PopinfoSettings.getMessagesNum(context);
        }
        return context.getContentResolver().query(messagesUri, null, null, null, sortOrder);
    }

    public static List<PopinfoMessage> getMessageList(final Context context, final boolean limited) {
        final Cursor messagesCursor = queryMessagesCursor(context, limited);
        final ArrayList<PopinfoMessage> list = new ArrayList<PopinfoMessage>();
        // A null cursor gives an empty list rather than null.
        if (messagesCursor == null) {
            return list;
        }
        try {
            while (messagesCursor.moveToNext()) {
                final PopinfoMessage message = new PopinfoMessage();
                message.id = messagesCursor.getLong(messagesCursor.getColumnIndex("_id"));
                message.type = messagesCursor.getString(messagesCursor.getColumnIndex("type"));
                // test is stored as text and is true only for the exact string "true". read is
                // stored as an integer and is true only for 1.
                message.test = "true".equals(messagesCursor.getString(messagesCursor.getColumnIndex("test")));
                message.shop = messagesCursor.getString(messagesCursor.getColumnIndex("shop"));
                message.icon = messagesCursor.getString(messagesCursor.getColumnIndex("icon"));
                message.title = messagesCursor.getString(messagesCursor.getColumnIndex("title"));
                message.contentType = messagesCursor.getString(messagesCursor.getColumnIndex("content_type"));
                message.content = messagesCursor.getString(messagesCursor.getColumnIndex("content"));
                message.url = messagesCursor.getString(messagesCursor.getColumnIndex("url"));
                message.sentTime = messagesCursor.getLong(messagesCursor.getColumnIndex("sent"));
                message.category = messagesCursor.getString(messagesCursor.getColumnIndex("category"));
                message.read = (messagesCursor.getInt(messagesCursor.getColumnIndex("read")) == 1);
                message.created = messagesCursor.getLong(messagesCursor.getColumnIndex("created"));
                list.add(message);
            }
            return list;
        }
        finally {
            if (messagesCursor != null) {
                messagesCursor.close();
            }
        }
    }

    public static PopinfoMessage getMessage(final Context context, final long messageId) {
        // Returns null when the provider gives no cursor or no row matches messageId.
        final Cursor query = context.getContentResolver().query(MessagesUris.messagesUri(context), null, "_id = " + messageId, null, null);
        if (query == null) {
            return null;
        }
        PopinfoMessage message = null;
        try {
            if (query.moveToFirst()) {
                // Only the fields below are filled, and type, test, read and created keep their
                // defaults. id is copied from the argument, not read from the row.
                message = new PopinfoMessage();
                message.id = messageId;
                message.icon = query.getString(query.getColumnIndex("icon"));
                message.shop = query.getString(query.getColumnIndex("shop"));
                message.title = query.getString(query.getColumnIndex("title"));
                message.contentType = query.getString(query.getColumnIndex("content_type"));
                message.content = query.getString(query.getColumnIndex("content"));
                message.url = query.getString(query.getColumnIndex("url"));
                message.category = query.getString(query.getColumnIndex("category"));
                message.sentTime = query.getLong(query.getColumnIndex("sent"));
            }
            return message;
        }
        finally {
            if (query != null) {
                query.close();
            }
        }
    }

    /**
     * Returns null when the provider gives no cursor, when no row matches, or when the url column
     * is null.
     */
    public static String getMessageUrl(final Context context, final long messageId) {
        final Cursor query = context.getContentResolver().query(MessagesUris.messagesUri(context), null, "_id = " + messageId, null, null);
        if (query == null) {
            return null;
        }
        String string = null;
        try {
            if (query.moveToFirst()) {
                string = query.getString(query.getColumnIndex("url"));
            }
            return string;
        }
        finally {
            if (query != null) {
                query.close();
            }
        }
    }

    /**
     * Runs the message-list request and returns its info_list array. An IO error, a JSON error or
     * a missing info_list key all give null.
     */
    public static JSONArray getInfoList(final Context context) {
        try {
            return ((JSONObject)new MessageListApiRequest(context).execute()).getJSONArray("info_list");
        }
        catch (IOException ex) {
            return null;
        }
        catch (JSONException ex) {
            return null;
        }
    }

    /**
     * Returns -1 when push is disabled or the app is not registered, so callers can tell that case
     * apart from zero unread. A null cursor gives 0.
     */
    public static int getUnreadCount(final Context context) {
        int n = 0;
        if (!PopinfoPrefs.getBool(context, "popinfo_enabled") || !PopinfoPrefs.isRegistered(context)) {
            return -1;
        }
        final Cursor query = context.getContentResolver().query(MessagesUris.messagesUri(context), null, "read=0", null, null);
        if (query != null) {
            n = query.getCount();
            query.close();
        }
        return n;
    }
}
