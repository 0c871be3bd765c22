/*
 * Runs one HTTP call against the SDK's REST endpoints and turns its JSON envelope into a result. A
 * subclass supplies fetch, usually through getJson, postJson or postJsonChecked. execute then
 * passes that value to handleResult before returning it, so any side effects happen inside the
 * same call. Every request goes through openConnection for shared headers and timeouts, then
 * readResponse, which rejects any status but 200 and always disconnects; parseResult then unwraps
 * the "result" object or throws ApiException.
 */
package jp.quavalor.popinfo.sdk.api;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import jp.quavalor.popinfo.sdk.Popinfo;
import jp.quavalor.popinfo.sdk.common.AppUtils;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PopinfoPrefs;
import jp.quavalor.popinfo.sdk.exception.ApiException;
import jp.quavalor.popinfo.sdk.exception.SdkException;

import org.json.JSONException;
import org.json.JSONObject;

/** A REST API Request. */
public abstract class ApiRequest<T> {

    /** Context. */
    private Context context;

    /** Constructor. */
    public ApiRequest(final Context context) {
        // The context is kept for execute and for openConnection, which reads the package name and
        // preferences from it.
        this.context = context;
    }

    /** Fetch the REST API. */
    protected abstract T fetch(final Context context) throws IOException;

    /** Perform a special behavior after fetching the API. */
    protected void handleResult(final Context context, final T result) throws SdkException {
        // Do nothing
    }

    /** Execute the API request. */
    public final T execute() throws IOException {
        // fetch runs first and handleResult sees the same value; if handleResult throws, nothing
        // is returned.
        final T result = fetch(context);
        handleResult(context, result);
        return result;
    }

    /** 指定の URL に対し GET リクエストを発行し、JSON として解析する。 */
    public final JSONObject getJson(final String urlString) throws IOException {
        PLog.d("GET: " + urlString);
        // getText already rejects a null body, so this check covers a success envelope without a
        // "result" object, for which parseResult returns null.
        final JSONObject json = parseResult(getText(urlString));
        if (json == null) {
            throw new SdkException("Api response does not contain result");
        }
        return json;
    }

    /** 指定の URL に対し GET リクエストを発行し、プレーンテキストとして読む。 */
    public final String getText(final String urlString) throws IOException {
        PLog.d("GET: " + urlString);

        final HttpURLConnection connection = openConnection(urlString);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Content-Type", "application/json");
        // With output disabled, connect sends the request without a body; readResponse then reads
        // the status and the text.
        connection.setDoOutput(false);
        connection.connect();

        final String result = readResponse(connection);
        if (result == null) {
            throw new SdkException("Api response does not contain result");
        }

        return result;
    }

    /** 指定の URL に対し POST リクエストを発行し、JSON として解析する。 */
    public final JSONObject postJson(final String urlString, final JSONObject params) throws IOException {
        PLog.d("POST: " + urlString);
        final HttpURLConnection connection = openConnection(urlString);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);

        // Getting the output stream connects, so the method and request properties must be set
        // before this point.
        BufferedOutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
        // A null params sends an empty body.
        if (params != null) {
            PLog.v("params: " + params.toString());
            writer.write(params.toString());
        }
        writer.close();
        outputStream.close();

        // A success envelope without "result" gives null here; postJsonChecked turns that null
        // into SdkException.
        return parseResult(readResponse(connection));
    }

    /**
     * 指定の URL に対し POST リクエストを発行し、JSON として解析する。
     * 
     * @throws SdkException
     *             the response does not contain a result.
     */
    public final JSONObject postJsonChecked(String urlString, JSONObject params) throws IOException {
        final JSONObject json = postJson(urlString, params);
        if (json == null) {
            throw new SdkException("Api response does not contain result");
        }
        return json;
    }

    /** レスポンス文字列を解析する。 */
    private static JSONObject parseResult(final String result) throws IOException {
        try {
            final JSONObject jso = new JSONObject(result);
            // The body must be one JSON object with a "status" string; any status other than "OK"
            // is treated as an error.
            if (!jso.getString("status").equals("OK")) {
                final JSONObject rslt = jso.getJSONObject("result");
                final String code = rslt.getString("ecode");
                final String lang = Locale.getDefault().getLanguage();
                // The message is chosen by the default locale's language code, for example
                // error.ja. An empty or absent entry falls back to error.en, which must exist or
                // the JSONException ends as SdkException. The thrown text is the ecode, a space,
                // then the message.
                String message = rslt.getJSONObject("error").optString(lang);
                if (message.length() == 0) {
                    message = rslt.getJSONObject("error").getString("en");
                }
                throw new ApiException(code, code + " " + message);
            }
            // optJSONObject returns null when "result" is missing or is not an object.
            return jso.optJSONObject("result");
        } catch (final JSONException e) {
            throw new SdkException(e);
        }
    }

    /** REST APIのレスポンスを取得する。 */
    private static String readResponse(final HttpURLConnection connection) throws IOException {
        final StringBuilder sb = new StringBuilder();
        try {
            final int responseCode = connection.getResponseCode();

            // Any status other than 200, including other 2xx codes, throws before the body is
            // read; the finally block still disconnects.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new SdkException("Error StatusCode:" + responseCode);
            }

            final InputStream inputStream = new BufferedInputStream(connection.getInputStream());
            final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            String line = null;
            // readLine drops line terminators, so lines are joined with no separator between them.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            // "\\r\\n"を "\\n"に統一
            String response = sb.toString().replace("\\r\\n", "\\n");
            // This copy is cut to at most 256 characters and is only used for the verbose log; the
            // full text is rebuilt for the return value.
            int lenResponse = response.length();
            int maxResponse = 256;
            if (lenResponse > maxResponse) {
                response = response.substring(0, maxResponse);
            }
            PLog.v("response" + response);

            // The replace acts on literal backslash sequences in the text, not on raw line breaks,
            // which readLine has already removed.
            return sb.toString().replace("\\r\\n", "\\n");

        } finally {
            connection.disconnect();
        }
    }

    /** 指定のURLに対し接続を行う。 */
    private HttpURLConnection openConnection(final String url) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        String userAgent = context.getPackageName();
        // The package name is cut to its first 32 characters; a 40-character name keeps characters
        // 0 to 31.
        if (userAgent.length() > 32) {
            userAgent = userAgent.substring(0, 32);
        }

        // The header has the form name/versionName (popinfo SDK Android/sdkVersion)
        // model;Android/osVersion, with model and OS version read from stored preferences.
        connection.setRequestProperty(
                "User-Agent",
                String.format("%s/%s (popinfo SDK Android/%s) %s;Android/%s",
                        userAgent,
                        AppUtils.getAppVersionName(context),
                        Popinfo.getVersionName(),
                        PopinfoPrefs.getString(context, "popinfo_model"),
                        PopinfoPrefs.getString(context, "popinfo_os_version")));
        connection.setRequestProperty("Accept-Charset", "UTF-8");
        // Both timeouts are 20 seconds, given in milliseconds.
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        connection.setUseCaches(false);

        return connection;
    }
}
