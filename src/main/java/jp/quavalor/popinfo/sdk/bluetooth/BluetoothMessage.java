/*
 * Abstract scanned trigger. Subclasses supply its JSON values, scan type, query string, signal
 * strength, whitelist where clause and the lookup of the trigger info ids it matches. getEvent
 * returns toJson by default, so the posted event is the scanned values unless a subclass overrides
 * it.
 */
package jp.quavalor.popinfo.sdk.bluetooth;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A scanned trigger (BLU300, iBeacon or Wi-Fi) that is matched against the trigger tables.
 */
public abstract class BluetoothMessage {

    /** The scanned values as JSON. */
    public abstract JSONObject toJson() throws JSONException;

    /** The kind of scan: "bluetooth" or "wifi". */
    public abstract String getType();

    public abstract String toQueryString();

    public abstract int getRssi();

    /** The where clause that finds this message in the whitelist. */
    public abstract String buildWhereClause();

    /** The trigger info ids that this message matches, each mapped to this message. */
    public abstract HashMap<Integer, BluetoothMessage> findMessages(Context context);

    /** The event posted with a trigger: the scanned values. */
    public JSONObject getEvent() throws JSONException {
        return toJson();
    }
}
