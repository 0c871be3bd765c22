/*
 * Static helpers shared across the SDK: resource and package lookups, class-name resolution, a
 * push-status query, starting the service, Base64 decoding, device-bound hashed keys, an icon
 * cache in internal storage, and checks for the lock screen and location access. Icons pass
 * through three steps: loadIcon shows a cached file or a placeholder, IconDownloadTask calls
 * downloadIcon off the main thread, and on success loadIcon runs again and finds the file. Cache
 * files are named by sanitizeFileName, so iconFileExists, downloadIcon and loadIcon agree on the
 * file for a given URL.
 */
package jp.quavalor.popinfo.sdk.common;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.PermissionChecker;
import android.util.Base64;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.quavalor.popinfo.sdk.PopinfoService;
import jp.quavalor.popinfo.sdk.api.UsersStatusApiRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * アプリケーション共通のUtil処理。<br>
 */
public final class AppUtils {

    /**
     * リソースの識別子を取得する。
     * 
     * @param context
     *            Context
     * @param name
     *            リソース名
     * @param type
     *            リソースの種別(drawable/string/etc...)
     * @return リソース識別子
     */
    public static int getResourceId(final Context context, final String name,
            final String type) {
        final Resources resources = context.getResources();
        // getIdentifier returns 0 when no resource of that name and type exists in the app's
        // package.
        return resources.getIdentifier(name, type, context.getPackageName());
    }

    /**
     * string.xmlの文字列を取得する。
     * 
     * @param context
     *            Context
     * @param name
     *            リソース名
     * @return 文字列
     */
    public static String getStringResource(final Context context, final String name) {
        try {
            // An unknown name gives id 0, which getString rejects with NotFoundException; that is
            // turned into null here.
            return context.getString(getResourceId(context, name, "string"));
        } catch (final Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * string.xmlの文字列を取得して書式設定する。
     * 
     * @param context
     *            Context
     * @param name
     *            リソース名
     * @param args
     *            書式のフォーマット引数
     * @return フォーマット設定された文字列
     */
    public static String getFormattedString(final Context context, final String name,
            final Object... args) {
        // There is no catch here, so an unknown name throws Resources.NotFoundException to the
        // caller.
        return context.getString(getResourceId(context, name, "string"), args);
    }

    /** アプリ名称を取得する。 */
    public static String getAppLabel(final Context context) {
        return (String) context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
    }

    /** アプリのバージョン名称を取得する。 */
    public static String getAppVersionName(final Context context) {
        try {
            // When the package cannot be found, "UnknownVersion" is returned, and it then also
            // appears in ApiRequest's User-Agent.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            PLog.e(e);
            return "UnknownVersion";
        }
    }

    /** 実在するクラス名を検索する。 */
    public static String findClassName(final Context context, final String name) {
        if (name == null) {
            return null;
        }

        // Three spellings are tried in order: with package com.ex and name ".Foo", "com.ex..Foo"
        // fails and "com.ex.Foo" matches; a fully qualified name matches on the third try.
        final String[] classNames = {
                context.getPackageName() + "." + name,
                context.getPackageName() + name,
                name
        };

        for (final String className : classNames) {
            try {
                // Class.forName also loads and initializes the class it finds.
                Class.forName(className);
                return className;
            } catch (final ClassNotFoundException e) {
                // 見つからなかった場合は次のクラス名を試す
            }
        }

        PLog.e("Specified class name is not found: " + name);
        return null;
    }

    /**
     * プッシュ有効状態をサーバーに問い合わせ、結果をログに出力する。<br>
     * 失敗時もtrueを返します。
     * 
     * @param context
     *            Context
     */
    public static boolean sendPushEnabledCheck(Context context) {
        try {
            JSONObject json = ((JSONObject) new UsersStatusApiRequest(context, "?fields=push_enabled")
                    .execute());
            PLog.i(json.toString());
        } catch (IOException e) {
            PLog.e(e);
        } catch (JSONException e) {
            PLog.e(e);
        }
        return true;
    }

    /** 指定のアクションで PopinfoService を起動する。 */
    public static void startPopinfoService(Context context, String action) {
        final Intent intent = new Intent(context, PopinfoService.class);
        intent.setAction(action);
        context.startService(intent);
    }

    /**
     * Base64文字列をデコードする。
     * 
     * @param base64
     *            文字列
     * @return デコードされた文字列
     */
    public static String decodeBase64(final String base64) {
        if (base64 == null) {
            return null;
        }

        try {
            // The decoded bytes become text in the platform default charset; malformed Base64
            // raises IllegalArgumentException and gives null.
            return new String(Base64.decode(base64, Base64.DEFAULT));
        } catch (final IllegalArgumentException e) {
            PLog.e(e);
            return null;
        }
    }

    /** 文字列にソルトを付けてSHA-384でハッシュし、その一部を16進文字列で返す。 */
    private static String hashWithSalt(final String source) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-384");
            // A fixed salt is appended before hashing, and the string is encoded in the platform
            // default charset.
            final byte[] bytes = digest.digest((source + "HASH_SALT_PLACEHOLDER").getBytes());
            final StringBuilder builder = new StringBuilder();

            // SHA-384 yields 48 bytes; bytes 10 through 29 are kept, 20 bytes that give a
            // 40-character hex string, and %02x prints a byte of -1 as "ff".
            for (int i = 10; i < 30; ++i) {
                builder.append(String.format("%02x", bytes[i]));
            }

            return builder.toString();
        } catch (final NoSuchAlgorithmException e) {
            PLog.e(e);
            return null;
        }
    }

    /** Build a hashed key from the namespace, the id and the device's Android ID. */
    public static String buildHashedKey(final Context context, final String namespace, final long id) {
        final String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The parts are joined with no separator, so namespace "msg" and id 7 hash the text "msg7"
        // followed by the Android ID; the result is null only if SHA-384 is unavailable.
        return hashWithSalt(namespace + id + androidID);
    }

    /** ICON URLからファイル名として不適な文字を変換する。 */
    public static String sanitizeFileName(final String name) {
        return name.replaceAll("[:/]", "_");
    }

    /** ICON URLのアイコンが内部ストレージに保存済みか判定する。 */
    public static boolean iconFileExists(final Context context, final String name) {
        return context.getFileStreamPath(sanitizeFileName(name)).exists();
    }

    /** アイコンデータをダウンロードして内部ストレージに保存する。 */
    public synchronized static boolean downloadIcon(final Context context, final String name) {
        // A cached file returns true at once with no network access; the method is synchronized on
        // the class, so two downloads never write at the same time.
        if (iconFileExists(context, name)) {
            return true;
        }

        PLog.d("Downloading icon: " + name);

        InputStream input = null;
        OutputStream output = null;
        try {
            final URL url = new URL(name);
            // The content is cast to InputStream, so a URL whose handler returns another type
            // lands in the catch and reports false.
            input = (InputStream) url.getContent();
            output = context.openFileOutput(sanitizeFileName(name), Context.MODE_PRIVATE);
            final byte[] buffer = new byte[1024 * 4];
            int bytes = 0;
            while (-1 != (bytes = input.read(buffer))) {
                output.write(buffer, 0, bytes);
            }
            // The streams are closed in finally after this return value is chosen; a failure to
            // close is only logged.
            return true;
        } catch (final Exception e) {
            PLog.e(e);
            // A partly written file would count as downloaded, so it is not kept.
            context.deleteFile(sanitizeFileName(name));
            return false;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    PLog.e(e);
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    PLog.e(e);
                }
            }
        }
    }

    /**
     * アイコンに画像データをセットする。
     * 
     * @param context
     *            Context
     * @param icon
     *            データをセットするアイコン
     * @param name
     *            画像データのURL
     */
    public static void loadIcon(final Context context, final ImageView icon, final String name) {
        if (name == null) {
            // A null name shows the popinfo_default_icon drawable, or the application icon when
            // that drawable does not exist and its id is 0.
            int resId = getResourceId(context, "popinfo_default_icon", "drawable");
            if (resId == 0) {
                resId = context.getApplicationInfo().icon;
            }
            icon.setImageResource(resId);
        } else if (name.equals("")) {
            // An empty string shows popinfo_no_icon and starts no download.
            icon.setImageResource(getResourceId(context, "popinfo_no_icon", "drawable"));
        } else {
            final File file = context.getFileStreamPath(sanitizeFileName(name));
            if (file.exists()) {
                icon.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
            } else {
                // A placeholder is shown while the task runs; on success the task calls loadIcon
                // again, which then takes the file branch.
                icon.setImageResource(getResourceId(context, "popinfo_loading_icon", "drawable"));
                new IconDownloadTask(context, name, icon).execute();
            }
        }
    }

    /** ロック画面中で、ロック画面上への表示が有効か判定する。 */
    public static boolean shouldShowOnLockscreen(final Context context) {
        final KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // All three must hold: the device is in restricted keyguard input, the manifest flag is
        // on, and the user setting is on.
        return keyguard.inKeyguardRestrictedInputMode()
                && AppMetaData.getMetaBoolean(context, "POPINFO_SHOW_ON_LOCKSCREEN")
                && PopinfoPrefs.getBool(context, "popinfo_show_on_lockscreen_enabled");
    }

    /** 端末OSが Marshmallow （以降）か否か。 */
    public static boolean isAtLeastMarshmallow() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M;
    }

    /** ロケーションの権限がユーザーに受諾されているか否か。 */
    public static boolean hasLocationPermission(Context context) {
        // Before API 23 location permission is granted at install, so no runtime check is made.
        if (!AppUtils.isAtLeastMarshmallow())
            return true;
        int permissionGranted = PermissionChecker.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionGranted == PackageManager.PERMISSION_GRANTED;
    }

    /** ロケーションサービスが有効化されているか否か。 */
    public static boolean isLocationEnabled(Context context) {
        // Before API 23 this returns true without asking LocationManager; from then on GPS or
        // network must be enabled, and a missing manager counts as off.
        if (!AppUtils.isAtLeastMarshmallow())
            return true;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean allProviderOff = locationManager == null
                || (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        return allProviderOff == false;
    }

    /** アプリケーションがMarshmallow 以降をターゲットとしているか否か。 */
    public static boolean targetsMarshmallow(Context context) {
        // On devices below API 23 this is false whatever the target; a null ApplicationInfo counts
        // as target 0.
        if (!AppUtils.isAtLeastMarshmallow())
            return false;
        ApplicationInfo appInfo = context.getApplicationInfo();
        int targetSdkVersion = (appInfo != null) ? appInfo.targetSdkVersion : 0;
        return targetSdkVersion >= Build.VERSION_CODES.M;
    }
}
