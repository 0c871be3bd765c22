/*
 * Records app-defined events locally and uploads them in batches. trackEvent validates a name and
 * its items and encodes them as a query string, and addEvent stores the row with device
 * information appended. sendTrackedEvents calls buildEventJson, which prunes rows older than 40
 * days and groups the rest, in timestamp order, into loose events and into sessions bracketed by
 * start and background events. buildEventJson leaves the ids of an unfinished trailing session in
 * the static trackedEventIds. sendTrackedEvents passes them to PopinfoDatabase.clearEventTracking
 * once the request completes without an exception.
 */
package jp.quavalor.popinfo.sdk.event;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.quavalor.popinfo.sdk.Popinfo;
import jp.quavalor.popinfo.sdk.api.EventLogApiRequest;
import jp.quavalor.popinfo.sdk.background.UserManager;
import jp.quavalor.popinfo.sdk.common.AppMetaData;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PopinfoDatabase;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.data.PopinfoEventItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任意のアプリ固有イベントをPopinfoサーバに送信します。
 */
public final class EventTracker {

    /**
     * Without an SDK user id nothing is sent, but buildEventJson still runs for its side effects,
     * such as pruning old rows, and its result is dropped.
     */
    public static void sendTrackedEvents(Context context) {
        if (!isTrackingEnabled(context)) {
            PLog.d("<ET> EventTracking is disabled");
            return;
        }

        if (UserManager.hasPopinfoId(context)) {
            PLog.i("<ET> onEventSendAlarm sendTrackedEvents");
            PLog.d("<ET> sendTrackedEvents()");

            JSONObject eventsarray = buildEventJson(context);
            if (eventsarray != null) {
                PLog.i("<ET> jsondata:" + eventsarray.toString());
                try {
                    EventLogApiRequest api = new EventLogApiRequest(context, eventsarray);
                    api.execute();
                    // trackedEventIds was just set by buildEventJson above, so this call depends
                    // on that order.
                    PopinfoDatabase.clearEventTracking(context, trackedEventIds);
                } catch (IOException e) {
                    PLog.e(e);
                } catch (JSONException e) {
                    PLog.e(e);
                }
            }
        }
        else {
            buildEventJson(context);
        }
    }

    /**
     * Needs the event-tracking metadata flag; the preference defaults to true when never set.
     */
    public static boolean isTrackingEnabled(Context context) {
        if (!AppMetaData.usesEventTracking(context))
            return false;
        return PopinfoPrefs.getBoolOrTrue(context, "popinfo_event_tracking_enabled");
    }

    /**
     * イベントを指定します。
     * 
     * それぞれの文字数制限は10,000文字です。
     *
     * Add Event
     */
    public static boolean trackEvent(Context context, String eventName, List<PopinfoEventItem> eventItems) {
        if (eventName == null)
            return false;

        // A null item list leaves an empty value string.
        String value = "";
        if (eventItems != null)
        {
            value = makeEventValues(eventItems);
        }

        // 記号チェック
        Pattern p = Pattern.compile("^[0-9a-zA-Z\\-\\.][0-9a-zA-Z\\-\\_\\.]*$");
        // The first character may be a letter, digit, hyphen or dot, and later ones may also be
        // underscores. Names starting with an underscore, like the internal _S and _event names,
        // therefore cannot come through trackEvent: "buy_item" passes, "_buy" fails.
        Matcher m = p.matcher(eventName);

        // value is null when any item had an empty name. Both limits apply before device
        // information is appended, so the stored value can be longer.
        if (value != null && eventName.length() <= 10000 && value.length() <= 10000 && m.matches()) {
            return EventTracker.addEvent(context, eventName, value);
        }
        else {
            return false;
        }


    }

    public static boolean addEvent(Context context, String name, String value) {
        // Disabled tracking drops the event but still reports success.
        if (!EventTracker.isTrackingEnabled(context))
            return true;

        PLog.d("<ET> addEventTracking()");

        Calendar calendar = null;
        calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        // getTimeInMillis is epoch milliseconds, so the Tokyo time zone does not change the stored
        // number.
        long timestamp = calendar.getTimeInMillis() ;
        boolean ret = PopinfoDatabase.addEventTracking(context, name, appendDeviceInfo(value), timestamp);

        // Device information is rebuilt here only for logging; the stored value came from the call
        // above.
        PLog.i("<ET> addEventTracking: eventKey=" + name + " eventValue=" + appendDeviceInfo(value));

        return ret;
    }

    public static String makeEventValue(String name, String value) {
        PLog.d("<ET> makeEventTrackingValue()");
        String ret = null;

        PLog.i("<ET> makeEventTrackingValue: name=" + name +  " value=" + value);
        // Null when name is null; ("num", "3") gives num=3.
        ret = encodePair(name, value);

        return ret;
    }

    public static String makeEventValues(List<PopinfoEventItem> eventValues) {
        PLog.d("<ET> makeEventTrackingValue()");
        StringBuilder sb = new StringBuilder();

        if (eventValues != null)
        {
            for (int i=0; i<eventValues.size(); i++)
            {
                String name = eventValues.get(i).getName();
                String value = eventValues.get(i).getValue();

                // One empty name discards the whole list by returning null, which makes trackEvent
                // fail.
                if (TextUtils.isEmpty(name)) {
                    PLog.e("<ET> makeEventTrackingValue: EventValue's name is Empty.");
                    return null;
                }
                else {
                    // Skipped because appendDeviceInfo adds these keys when the event is stored,
                    // which prevents duplicates.
                    if (name.equals("pModel") || name.equals("pOsVer") || name.equals("pPopinfoVer")) {
                        continue;
                    }
                    else {
                        if (sb.length() > 0) {
                            sb.append("&");
                        }
                        PLog.i("<ET> makeEventTrackingValue: name=" + name +  " value=" + value);
                        // Pairs are joined with &. Items a=1, pModel=x and b="x y" give a=1&b=x+y,
                        // and an empty list gives an empty string.
                        sb.append(encodePair(name, value));
                    }
                }
            }
        }
        return sb.toString();
    }




    /**
     * トラッキング対象のイベントIDリスト
     */
    static List<String>    trackedEventIds = new ArrayList<>();

    /**
     * SQLデータベースからイベントトラッキングデータを取得し、送信用のJSONを作成します。
     * 40日より古いイベントデータは削除します。
     * @param context アプリケーションコンテキスト
     * @return 送信用のJSON。送信するデータがない場合はnull
     */
    private static JSONObject buildEventJson(Context context) {
        PLog.d("<ET> makeEventTrackingJson()");
        JSONObject jsondata  = new JSONObject();
        Date date = new Date();
        // The Z pattern renders the offset, e.g. +0900, and the same formatter converts each row's
        // stored millisecond timestamp.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        fmt.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        String timestamp = fmt.format(date);

        SQLiteDatabase db = null;
        Cursor cursor = null;
        int deleted = 0;

        db = PopinfoDatabase.getInstance(context).getReadableDatabase();

        try {
            // 40日より古いイベントを削除する
            long goodbyeTimestamp = new Date().getTime() - (40 * 24 * 60 * 60 * 1000L);

            // 40*24*60*60*1000 = 3,456,000,000 ms, and the long final factor keeps the product out
            // of int range. The number of deleted rows is itself recorded as an _event.delete
            // event with value num=N.
            deleted = db.delete("events", "timestamp < " + goodbyeTimestamp, null);
            if (deleted > 0) {
                EventTracker.addEvent(context, "_event.delete", makeEventValue("num", String.valueOf(deleted)));
            }
            PLog.i("<ET> makeEventTrackingJson delete rows: " + Integer.toString(deleted) );
            // 古い順にソートする
            String query = String.format("SELECT id,name,value,timestamp FROM %s " +
                            "ORDER BY timestamp ASC", "events");
            // Ascending timestamp order is what lets the loop below pair session start and
            // background events.
            cursor = db.rawQuery(query, null);

            // トラッキング対象がない場合
            if (cursor.getCount() == 0)
                return null;


            jsondata.put("timestamp", timestamp);
            JSONArray eventsarray = new JSONArray();
            JSONArray sessionsarray = new JSONArray();
            JSONArray nowsession = new JSONArray();
            // Reset on each build, so the ids reflect only this pass.
            trackedEventIds = new ArrayList<>();

            boolean is_session_started = false;
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex("name"));

                String value = cursor.getString(cursor.getColumnIndex("value"));
                if (value == null)
                    value = "";

                String timestamp2 = fmt.format(new Date(cursor.getLong(cursor.getColumnIndex("timestamp"))));

                if (name.equals("") || timestamp2.equals(""))
                    throw new IllegalArgumentException("Event name or timestamp is empty");

                JSONObject jsontmp = new JSONObject();
                jsontmp.put("name", name);
                jsontmp.put("timestamp", timestamp2);
                jsontmp.put("value", value);
                // Only _S-prefixed rows take part in sessions, and only on API 14 or later; every
                // other row is a loose event, even while a session is open.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && name.startsWith("_S")) {
                    if (!is_session_started) {
                        // A session opens only on _S.app.active or _S.push.open; other _S rows
                        // seen outside a session become loose events.
                        if (name.equals("_S.app.active") || name.equals("_S.push.open")) {
                            is_session_started = true;
                            nowsession.put(jsontmp);
                            String trackedId = cursor.getString(cursor.getColumnIndex("id"));
                            trackedEventIds.add(trackedId);
                        }
                        else {
                            eventsarray.put(jsontmp);
                        }
                    }
                    else {
                        // _S.app.background closes the session and moves it to sessions. Any other
                        // _S row while a session is open, including a second start event, is
                        // appended to that session.
                        if (name.equals("_S.app.background")) {
                            is_session_started = false;
                            nowsession.put(jsontmp);
                            sessionsarray.put(nowsession);
                            nowsession = new JSONArray();
                            // セッションが完結したのでtrackedIdsをクリアします
                            trackedEventIds.clear();
                        }
                        else {
                            nowsession.put(jsontmp);
                            String trackedId = cursor.getString(cursor.getColumnIndex("id"));
                            trackedEventIds.add(trackedId);
                        }
                    }
                }
                else {
                    eventsarray.put(jsontmp);
                }
            }

            // 送信するデータない場合は null で返す
            if (eventsarray.length() == 0 && sessionsarray.length() == 0) {
                return null;
            }

            // A session still open when the rows run out is left out of the JSON, and its ids stay
            // in trackedEventIds. For example, rows active, custom, background, push.open, _S.x
            // give events [custom], sessions [[active, background]], and ids for push.open and
            // _S.x.
            jsondata.put("events", eventsarray);
            jsondata.put("sessions", sessionsarray);
            return jsondata;

        } catch (Exception e) {
            PLog.e(e);

            // Any exception, including the empty-name check, calls clearEventTracking with null
            // and returns null.
            PopinfoDatabase.clearEventTracking(context, null);
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
            PLog.i("<ET> makeEventTrackingJson result: " + jsondata.toString()) ;

        }

    }

    private static String encodePair(String key, String value) {
        // A null key yields null. UTF-8 is a charset every Java platform must support, so the
        // catch branch is not expected to run.
        if (key == null)
            return null;
        if (value == null)
            value = "";
        try {
            StringBuilder builder = new StringBuilder();
            builder.append(URLEncoder.encode(key, "UTF-8"));
            builder.append("=");
            builder.append(URLEncoder.encode(value, "UTF-8"));
            return builder.toString();
        } catch (UnsupportedEncodingException e) {
            PLog.e(e);
            return null;
        }
    }

    private static String appendDeviceInfo(String value) {
        String pModel = encodePair("pModel", Build.MODEL);
        String pOsVer = encodePair("pOsVer", Build.VERSION.RELEASE);
        String pPopinfoVer = encodePair("pPopinfoVer", String.valueOf(Popinfo.getVersionCode()));

        // Produces pModel=..&pOsVer=..&pPopinfoVer=.., which is appended after value with & or
        // used alone when value is null or empty.
        String plusEventValue = String.format("%s&%s&%s", pModel, pOsVer, pPopinfoVer);

        if (TextUtils.isEmpty(value))
            return plusEventValue;

        StringBuilder sb = new StringBuilder(value);
        sb.append("&");
        sb.append(plusEventValue);
        return sb.toString();
    }
}
