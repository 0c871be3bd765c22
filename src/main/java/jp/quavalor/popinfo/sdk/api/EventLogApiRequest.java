package jp.quavalor.popinfo.sdk.api;

import android.content.Context;

import java.io.IOException;

import jp.quavalor.popinfo.sdk.common.AppMetaData;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;

import org.json.JSONException;
import org.json.JSONObject;

/** REST API to post event logs. */
public final class EventLogApiRequest extends ApiRequest {

    /** Parameters of the API. */
    private JSONObject params;

    /** Constructor. */
    public EventLogApiRequest(Context context, final JSONObject params) throws JSONException {
        super(context);
        PLog.d("<ET> EventLogApiRequest()");
        // The object is stored as given, so later changes by the caller show up in the posted
        // body.
        this.params = params;
    }

    /** {@inheritDoc} */
    @Override
    protected final Object fetch(final Context context) throws IOException {
        String uid = PopinfoPrefs.getString(context, "popinfo_id");
        String app = AppMetaData.getMetaString(context, "POPINFO_APP_ID");
        // resolve is applied to the template before formatting. App id fills the first %s and
        // user id the second. A response without "result" throws.
        return postJsonChecked(String.format(ApiUrlResolver.resolve(context,
                "https://events.sdk-api.example/api/3.0/event/log/android/%s/%s/"), app, uid),
                params);
    }
}
