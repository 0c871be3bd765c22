package jp.quavalor.popinfo.sdk;

import android.content.Context;
import android.database.Cursor;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.quavalor.popinfo.sdk.background.LinkSegmentUtil;
import jp.quavalor.popinfo.sdk.background.MessageQueries;
import jp.quavalor.popinfo.sdk.common.AppUtils;
import jp.quavalor.popinfo.sdk.data.PopinfoMessage;

/**
 * Utility methods.
 */
public final class PopinfoUtils {

    /**
     * Private constructor: the class holds only static methods and is never instantiated.
     */
    private PopinfoUtils() {
    }

    /**
     * Set the icon image on the view.
     *
     * @param context context
     * @param url     icon image
     */
    public static void setIcon(Context context, ImageView imageView, String url) {
        AppUtils.loadIcon(context, imageView, url);
    }


    /**
     * Get receipted message list cursor
     *
     * @param context context
     * @return Cursor
     */
    public static Cursor getPopinfoMessageCursor(Context context) {
        // Runs synchronously on the calling thread and passes true, the same flag
        // getPopinfoMessages uses.
        return MessageQueries.queryMessagesCursor(context, true);
    }

    /**
     * Get messages list.
     *
     * @param context context
     * @return List of PopinfoMessage
     */
    public static List<PopinfoMessage> getPopinfoMessages(Context context) {
        // Passes true. getPopinfoAllMessages differs only by passing false.
        return MessageQueries.getMessageList(context, true);
    }

    /**
     * Get all messages list.
     *
     * @param context context
     * @return List of PopinfoMessage
     */
    public static List<PopinfoMessage> getPopinfoAllMessages(Context context) {
        // Passes false. This flag is the only difference from getPopinfoMessages.
        return MessageQueries.getMessageList(context, false);
    }

    /**
     * Get message.
     *
     * @param context context
     * @param id      Message Id
     * @return PopinfoMessage
     */
    public static PopinfoMessage getPopinfoMessage(Context context, long id) {
        return MessageQueries.getMessage(context, id);
    }

    /**
     * set segments
     *
     * @param context  context
     * @param formName segment form name
     * @param params   segment values
     */
    public static boolean setSegments(Context context, String formName, String[] params) {
        // Runs synchronously on the caller's thread and returns sendSegmentList's result
        // unchanged.
        return jp.quavalor.popinfo.sdk.background.LinkSegmentUtil.sendSegmentList(context, formName,
                                                                                params);
    }

    /**
     * get segments
     *
     * @param context context
     * @return List of segments HashMap(String,String)...
     */
    public static ArrayList<HashMap<String, String>> getSegments(Context context) {
        // The flags here are the reverse of the message methods: getSegments passes false and
        // getSegmentsAll passes true.
        return LinkSegmentUtil.getSegmentList(context, false);
    }

    /**
     * get all segments
     *
     * @param context context
     * @return List of segments HashMap(String,String)...
     */
    public static ArrayList<HashMap<String, String>> getSegmentsAll(Context context) {
        return LinkSegmentUtil.getSegmentList(context, true);
    }

    /**
     * get the unread messages count.
     *
     * @param context context
     * @return unread messages count
     */
    public static int getUnreadMessagesCount(Context context) {
        // Synchronous count. PopinfoUtilsAsync.getUnreadMessagesCount delivers the same count
        // through a callback.
        return MessageQueries.getUnreadCount(context);
    }
}
