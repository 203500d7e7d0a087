package rene.descartes.quotes.dubapps;

import android.content.Context;

/**
 * The app's title, as the share texts name it ("Listening to ...").
 */
public final class AppTitle {

    private AppTitle() {
    }

    /** The string resource of the app's label; 0 when the manifest gives the label as plain text. */
    public static int resolveId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The title under the id from {@link #resolveId}; the app's label as loaded when there is none. */
    public static String get(Context context, int id) {
        if (id > 0) {
            return context.getString(id);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
