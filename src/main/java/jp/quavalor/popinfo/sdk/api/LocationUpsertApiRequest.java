/*
 * Sends one device location to the location upsert endpoint and returns the server's next
 * reporting interval. The constructor copies the Location's values into a JSON body right away, so
 * later changes to the Location are not seen. fetch posts that body under the stored popinfo id
 * and returns the "interval" value as a Long.
 */
package jp.quavalor.popinfo.sdk.api;

import android.content.Context;
import android.location.Location;

import java.io.IOException;

import jp.quavalor.popinfo.sdk.common.AppMetaData;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.exception.SdkException;

import org.json.JSONException;
import org.json.JSONObject;

/** REST API to upsert the device location. */
public final class LocationUpsertApiRequest extends ApiRequest {

    /** Parameters of the API. */
    private JSONObject params;

    /** Constructor. */
    public LocationUpsertApiRequest(final Context context, final Location location)
            throws JSONException {
        super(context);
        PLog.d("<GPS_DBG> LocationUpsertApiRequest()");
        params = new JSONObject();
        params.put("appli_id", AppMetaData.getMetaString(context, "POPINFO_APP_ID"));
        params.put("latitude", location.getLatitude());
        params.put("longitude", location.getLongitude());
        params.put("provider", location.getProvider());
        params.put("accuracy", location.getAccuracy());
        // The millisecond time is formatted in the default time zone as year/month/day followed by
        // HH:MM:SS.
        params.put("timestamp", String.format("%1$tY/%1$tm/%1$td %1$tT", location.getTime()));
        // analytics is true only when the app's metadata enables analytics and the user has agreed
        // in preferences.
        params.put(
                "analytics",
                (AppMetaData.getMetaBoolean(context, "POPINFO_USES_ANALYTICS")
                && PopinfoPrefs.getBool(context, "popinfo_agreement_analytics")));

        // Debug description of the request; it is built but not logged
        final String debugDescription = "<GPS_DBG> sendLocation(): APP_ID="
                + AppMetaData.getMetaString(context, "POPINFO_APP_ID")
                + " LAT=" + location.getLatitude()
                + " LNG=" + location.getLongitude()
                + " PROVIDER=" + location.getProvider()
                + " ACCURACY=" + location.getAccuracy()
                + " ALTITUDE=" + location.getAltitude();
    }

    /** 位置情報を POST し、レスポンスの interval を返す。 */
    private Long fetchInterval(Context context) throws IOException {
        String popinfoId = PopinfoPrefs.getString(context, "popinfo_id");
        // The URL template is resolved first and then formatted, so the resolved template must
        // keep its single %s for the popinfo id.
        final String url = String.format(
                ApiUrlResolver.resolve(context,
                        "https://gpskeeper.sdk-api.example/api/2.0/location/upsert/android/%s/"),
                popinfoId);
        try {
            // A missing "result" throws from postJsonChecked; a missing or non-numeric "interval"
            // throws JSONException, which becomes SdkException.
            return postJsonChecked(url, params).getLong("interval");
        } catch (final JSONException e) {
            throw new SdkException(e);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected final Object fetch(Context context) throws IOException {
        return fetchInterval(context);
    }
}
