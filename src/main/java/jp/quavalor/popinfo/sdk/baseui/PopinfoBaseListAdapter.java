/*
 * Base CursorAdapter whose bindView and newView do nothing, so subclasses supply the rows. It
 * provides column-name constants, a relative-time label for a sent timestamp, and read or unread
 * row colours looked up by resource name.
 */
package jp.quavalor.popinfo.sdk.baseui;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.quavalor.popinfo.sdk.common.AppUtils;
import jp.quavalor.popinfo.sdk.common.PLog;

public class PopinfoBaseListAdapter extends CursorAdapter {
    protected static final String CONTENT = "content";
    protected static final String CONTENT_TYPE = "content_type";
    protected static final String ICON = "icon";
    protected static final String READ = "read";
    protected static final String SENT_TIME = "sent";
    protected static final String SHOP = "shop";
    protected static final String TITLE = "title";
    protected static final String URL = "url";

    public PopinfoBaseListAdapter(Context context, Cursor cursor) {
        // autoRequery is false, so the adapter does not requery the cursor by itself when content
        // changes.
        super(context, cursor, false);
    }

    public void bindView(View view, Context context, Cursor cursor) {
    }

    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return null;
    }

    /**
     * Picks a label by age, with flooring division. A diff of 150000 ms gives 2 minutes. A diff of
     * 7200000 gives 2 hours. From 12 hours on it compares calendar days. A sent time in the future
     * gives a negative diff, which falls into the minutes branch.
     */
    protected final String getFriendlyTime(Context context, long sent) {
        long now = System.currentTimeMillis();
        long diff = now - sent;
        if (diff < 3600000) {
            return String.format(AppUtils.getStringResource(context, "popinfo_mins_ago"), diff / 60000);
        }
        if (diff < 43200000) {
            return String.format(AppUtils.getStringResource(context, "popinfo_hrs_ago"), diff / 3600000);
        }
        Calendar nowCal = Calendar.getInstance();
        nowCal.setTime(new Date(now));
        int nowYear = nowCal.get(Calendar.YEAR);
        int nowMonth = nowCal.get(Calendar.MONTH);
        int nowDay = nowCal.get(Calendar.DAY_OF_MONTH);
        // Reuses the same Calendar, now holding the sent time, to compare against today's year,
        // month and day.
        nowCal.setTime(new Date(sent));
        if (nowCal.get(Calendar.YEAR) == nowYear && nowCal.get(Calendar.MONTH) == nowMonth && nowCal.get(Calendar.DAY_OF_MONTH) == nowDay) {
            return AppUtils.getStringResource(context, "popinfo_today");
        }
        // Moves the sent date forward one day; if that equals today, the message was sent
        // yesterday. Calendar handles month and year rollover.
        nowCal.add(Calendar.DAY_OF_MONTH, 1);
        if (nowCal.get(Calendar.YEAR) == nowYear && nowCal.get(Calendar.MONTH) == nowMonth && nowCal.get(Calendar.DAY_OF_MONTH) == nowDay) {
            return AppUtils.getStringResource(context, "popinfo_yesterday");
        }
        // Older messages use the date pattern from the popinfo_date resource, formatted in the
        // default locale and time zone.
        return new SimpleDateFormat(AppUtils.getStringResource(context, "popinfo_date")).format(Long.valueOf(sent));
    }

    protected final void setPopinfoListStyle(Context context, View view, TextView textView, Long read) {
        try {
            // Only 0 counts as unread; any other value gets the read colours.
            if (read.longValue() == 0) {
                view.setBackgroundColor(ContextCompat.getColor(context, AppUtils.getResourceId(context, "popinfo_list_row_unread", "color")));
                textView.setTextColor(ContextCompat.getColor(context, AppUtils.getResourceId(context, "popinfo_list_text_unread_title", "color")));
                return;
            }
            view.setBackgroundColor(ContextCompat.getColor(context, AppUtils.getResourceId(context, "popinfo_list_row_read", "color")));
            textView.setTextColor(ContextCompat.getColor(context, AppUtils.getResourceId(context, "popinfo_list_text_read_title", "color")));
        } catch (Resources.NotFoundException e) {
            PLog.e(e);
        }
    }
}
