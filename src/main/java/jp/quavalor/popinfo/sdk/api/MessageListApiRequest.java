/*
 * Downloads the user's message list and stores new messages through the content provider. fetch
 * asks for messages newer than the stored last-message time. handleResult, run by execute on the
 * same response, first saves the server's "time" for the next fetch, then inserts, marked unread,
 * each message whose id is not yet stored. It then trims the store with limitMessages and records
 * that messages were received.
 */
package jp.quavalor.popinfo.sdk.api;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import jp.quavalor.popinfo.sdk.PopinfoMessageProvider;
import jp.quavalor.popinfo.sdk.common.MessagesUris;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.exception.SdkException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** REST API to fetch the message list. */
public final class MessageListApiRequest extends ApiRequest {

    /** Constructor. */
    public MessageListApiRequest(final Context context) {
        super(context);
    }

    /** {@inheritDoc} */
    @Override
    protected final void handleResult(final Context context, final Object result) throws SdkException {
        JSONObject json = (JSONObject) result;

        try {
            // The time is saved before any row is handled, so an exception later in the loop
            // leaves the new time stored.
            PopinfoPrefs.putString(context, "popinfo_last_message_time",
                json.getString("time"));

            JSONArray infoList = json.getJSONArray("info_list");

            if (infoList == null) {
                return;
            }

            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            // The pattern and the Asia/Tokyo zone are set on this instance, so message times are
            // read as Tokyo time: 09:00:00 on a given day becomes midnight UTC of that day in
            // "sent".
            SimpleDateFormat simpleFormat = (SimpleDateFormat) DateFormat.getDateFormat(
                context);
            simpleFormat.applyPattern("yyyy/MM/dd HH:mm:ss");
            simpleFormat.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));

            // The array is walked from its last element to its first, so rows are inserted in
            // reverse array order.
            for (int index = infoList.length() - 1; index >= 0; --index) {
                JSONObject infoJson = infoList.getJSONObject(index);
                // One ContentValues is reused; the clear at the end of each pass keeps one
                // message's fields from leaking into the next.
                values.put("_id",
                    infoJson.getString("id"));
                values.put("type",
                    infoJson.getString("type"));
                values.put("test",
                    infoJson.getString("test"));
                values.put("shop",
                    infoJson.getString("shop"));
                values.put("icon",
                    infoJson.getString("icon"));
                values.put("title",
                    infoJson.getString("title"));
                values.put("content_type",
                    infoJson.getString("content-type"));
                values.put("content",
                    infoJson.getString("content"));
                values.put("url",
                    infoJson.optString("url"));
                Date sentDate = simpleFormat.parse(infoJson.getString("time"));
                values.put("sent", sentDate.getTime());
                values.put("category",
                    infoJson.optString("category"));

                String selection = "_id = ?";
                String[] selectionArgs = new String[] { infoJson.getString("id") };
                // A lookup by id decides whether to insert; when the query returns a null cursor,
                // the message is skipped.
                Cursor cursor = context.getContentResolver().query(MessagesUris.messagesUri(context),
                    null, selection, selectionArgs, null);
                if (cursor != null) {
                    // Insert only messages that are not stored yet
                    if (!cursor.moveToFirst()) {
                        values.put("read", 0);
                        resolver.insert(MessagesUris.messagesUri(context), values);
                    }
                    cursor.close();
                }
                values.clear();
            }

            PopinfoMessageProvider.limitMessages(context);
            PopinfoPrefs.setMessagesReceived(context, true);

        } catch (final JSONException e) {
            throw new SdkException(e);
        } catch (final ParseException e) {
            throw new SdkException(e);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected final Object fetch(Context context) throws IOException {
        String popinfoID = PopinfoPrefs.getString(context, "popinfo_id");
        String lastTime = PopinfoPrefs.getString(context, "popinfo_last_message_time");
        // The density float is formatted with %s, so 2.0 gives "density=2.0".
        float density = context.getResources().getDisplayMetrics().density;

        String url = String.format(
                ApiUrlResolver.resolve(context,
                        "https://users.sdk-api.example/api/3.0/info/list/android/%s/?density=%s"),
                popinfoID, density);

        // On the first fetch no time is stored and the time_from parameter is left out; otherwise
        // the stored text is appended as is.
        if (lastTime != null) {
            url += "&time_from=" + lastTime;
        }

        return getJson(url);
    }
}
