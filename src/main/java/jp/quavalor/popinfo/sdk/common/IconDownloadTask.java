/*
 * Downloads one icon off the main thread and then updates its view on the main thread:
 * doInBackground runs downloadIcon, and onPostExecute shows the icon or an error drawable.
 */
package jp.quavalor.popinfo.sdk.common;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;

/** Task of downloading icon bitmap. */
final class IconDownloadTask extends AsyncTask<Void, Void, Boolean> {

    /** Context. */
    private final Context context;
    /** URL of the bitmap. */
    private final String url;
    /** View holding the bitmap. */
    private final ImageView view;

    /** Constructor. */
    IconDownloadTask(final Context context, final String url, final ImageView view) {
        this.context = context;
        this.url = url;
        this.view = view;
    }

    /** {@inheritDoc} */
    @Override
    protected final Boolean doInBackground(final Void... params) {
        // Returns true at once when the file is already cached.
        return AppUtils.downloadIcon(context, url);
    }

    /** {@inheritDoc} */
    @Override
    protected final void onPostExecute(final Boolean success) {
        if (success) {
            // The file now exists, so loadIcon sets the bitmap directly rather than starting
            // another task.
            AppUtils.loadIcon(context, view, url);
            // Update the widget
            AppUtils.startPopinfoService(context, "jp.quavalor.popinfo.sdk.intent.UPDATE_WIDGET");
        } else {
            view.setImageResource(AppUtils.getResourceId(context, "popinfo_error_icon",
                    "drawable"));
        }
    }
}
