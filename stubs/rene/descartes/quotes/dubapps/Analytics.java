package rene.descartes.quotes.dubapps;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service, which is not rebuilt here: it sends nothing and only
 * logs the screens and events that the app reports.
 */
public final class Analytics {

    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void initialize(Context context) {
        Log.d(TAG, "initialize");
    }

    public static void startScreen(Activity activity, String screenName) {
        Log.d(TAG, "start screen " + screenName);
    }

    public static void stopScreen(Activity activity) {
        Log.d(TAG, "stop screen " + activity.getClass().getSimpleName());
    }

    /** An event for the analytics service. */
    public static void trackEvent(String category, String action, String label) {
        Log.d(TAG, "event " + category + " / " + action + " / " + label);
    }

    /** An event for the analytics service's detail report; label may be null. */
    public static void trackDetail(String category, String action, String label) {
        Log.d(TAG, "detail " + category + " / " + action + " / " + label);
    }
}
