package jp.quavalor.popinfo.sdk.background;

import android.content.Context;

import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.exception.InvalidArgumentException;

/**
 * Receives the resolved redirect target. A null target is rejected by openUrlInBrowser and only
 * logged.
 */
final class LinkSegmentUtil$1 extends PopinfoAsyncCallback {
    private final Context context;
    private final long messageId;

    LinkSegmentUtil$1(Context context, long messageId) {
        super();
        this.context = context;
        this.messageId = messageId;
    }

    @Override
    public final void onResponse(Object obj) {
        String redirectedLink = (String) obj;
        try {
            LinkSegmentUtil.openUrlInBrowser(context, redirectedLink, messageId);
        } catch (InvalidArgumentException e) {
            PLog.e(e);
        }
    }
}
