/*
 * Finds a screen's title resource in the package manager's record of the activity, falling back to
 * the app's label, and turns such an id into text; getTitleResId feeds getSourceId, and getTitle
 * accepts every id that getSourceId returns, including -1.
 */
package rene.descartes.quotes.dubapps;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * Looks up the titles of the app's screens, as the manifest labels them.
 */
public final class ActivityUtils {

    private ActivityUtils() {
    }

    /**
     * The label resource of this activity (the app's label when it has none of its own).
     */
    public static int getTitleResId(Activity activity) {
        return getSourceId(activity, activity.getClass().getName());
    }

    /**
     * The label resource of the app's activity with this class name (the app's label when it has
     * none of its own), or -1 when the app declares no such activity.
     */
    public static int getSourceId(Context context, String className) {
        try {
            ActivityInfo info = context.getPackageManager()
                    .getActivityInfo(new ComponentName(context, className), 0);
            // labelRes is 0 when the activity declares no label resource, so the application's
            // label resource is used instead; that one may also be 0, which getTitle handles like
            // -1.
            return info.labelRes != 0 ? info.labelRes : context.getApplicationInfo().labelRes;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * The title with this resource id; the app's name when the id is not a resource (-1 or 0).
     */
    public static String getTitle(Context context, int titleResId) {
        if (titleResId > 0) {
            return context.getString(titleResId);
        }
        // loadLabel is used rather than getString because the app's label may be plain text with
        // no resource behind it.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
