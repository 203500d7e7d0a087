/*
 * Preference screen built from podcast_prefs that keeps each list preference's summary showing its
 * chosen entry. onResume sets the DEFAULT_PLAY_MODE summary and registers for changes, and onPause
 * unregisters, so summaries are updated only while the fragment is visible.
 */
package rene.descartes.quotes.dubapps;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference listPreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_prefs);
        PreferenceHelper.setUp(this);
        // The cast requires DEFAULT_PLAY_MODE in podcast_prefs to be a ListPreference; onResume
        // relies on this field being set.
        listPreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onResume() {
        super.onResume();
        listPreference.setSummary(listPreference.getEntry().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys not on this screen give null and non-list preferences fail the instanceof test, so
        // both are ignored.
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    }

}
