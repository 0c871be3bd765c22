/*
 * Base activity for a segment form page. loadData renders HTML in a WebView with a base URL built
 * from the resolved API template and the stored popinfo_id, so relative links in the HTML resolve
 * against it. showSegmentErrorDialog shows dialog 13.
 */
package jp.quavalor.popinfo.sdk.baseui;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import jp.quavalor.popinfo.sdk.api.ApiUrlResolver;
import jp.quavalor.popinfo.sdk.common.DialogFactory;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;

public class PopinfoBaseSegment extends PopinfoActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    protected final void loadData(Context context, WebView wv, String data) {
        // The URL template is passed through ApiUrlResolver first, then %s is replaced by the
        // stored popinfo_id.
        wv.loadDataWithBaseURL(String.format(ApiUrlResolver.resolve(context, "https://users.sdk-api.example/api/3.0/users/segment_form/android/%s/"), PopinfoPrefs.getString(context, "popinfo_id")), data, "text/html", "UTF-8", null);
    }

    protected final void showSegmentErrorDialog() {
        DialogFactory.createDialog(this, 13);
    }
}
