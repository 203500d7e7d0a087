package rene.descartes.quotes.dubapps;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads and shows no ads. Banner
 * layouts stay empty, and an interstitial goes straight on to what follows it.
 */
public final class AdLoader {

    private static final String TAG = "AdLoader";

    private AdLoader() {
    }

    public static void onActivityStop(Activity activity) {
    }

    /** Would fill layout (which may be null) with a banner; leaves it empty. */
    public static void loadBanner(Activity activity, LinearLayout layout) {
        Log.d(TAG, "no banner for " + activity.getClass().getSimpleName());
    }

    /** Would show an interstitial first; runs then at once. */
    public static void showInterstitial(Activity activity, Runnable then) {
        then.run();
    }

    /** Would restart the time between interstitials. */
    public static void reset() {
    }
}
