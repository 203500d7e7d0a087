package rene.descartes.quotes.dubapps;

import android.app.Activity;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads and shows no ads.
 */
public final class AdLoader {

    private AdLoader() {
    }

    public static void onActivityStop(Activity activity) {
    }
}
