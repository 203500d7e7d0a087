/*
 * Opens PodcastPreferences in Robolectric and takes its preference fragment from
 * podcast_pref_content. It checks that the DEFAULT_PLAY_MODE list starts at stream, shown in the
 * summary and the action bar title. It also checks that choosing DOWNLOAD changes both the summary
 * and what getDefaultPlayMode reads back.
 */
package rene.descartes.quotes.dubapps;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void showsPlayModeAndStoresTheChoice() {
        PodcastPreferences activity = Robolectric.setupActivity(PodcastPreferences.class);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", mode.getSummary().toString());
        assertEquals("Settings", activity.getSupportActionBar().getTitle().toString());
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        mode.setValue(PlayMode.DOWNLOAD.name());
        // The main looper is idled so everything the change left queued has run before the summary
        // and stored mode are read.
        ShadowLooper.idleMainLooper();
        assertEquals("Download, then play", mode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
    }
}
