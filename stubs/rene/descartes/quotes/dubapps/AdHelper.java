package rene.descartes.quotes.dubapps;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * Stand-in for the content-ad service, which is not rebuilt here: it loads and shows no ads.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        Log.d("AdHelper", "no content ad for " + activity.getClass().getSimpleName());
    }
}
