/*
 * Holds one static set-up step shared by preference fragments; the class cannot be instantiated.
 */
package rene.descartes.quotes.dubapps;

import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Common set-up of the app's preference fragments.
 */
public final class PreferenceHelper {

    private PreferenceHelper() {
    }

    /** Writes each preference's default value, so a fresh install reads what the screen shows. */
    public static void setUp(PreferenceFragmentCompat fragment) {
        // Every fragment gets the defaults of podcast_prefs; with readAgain false, defaults are
        // applied only once and never overwrite stored values.
        PreferenceManager.setDefaultValues(fragment.getActivity(), R.xml.podcast_prefs, false);
    }
}
