/*
 * Runs SetRingtoneService on an AudioItem that names a local file and a ringtone type, and checks
 * the local broadcast it answers with. A receiver registered before each test records the action
 * of every ACTION_RINGTONE_SET or ACTION_ERROR broadcast. awaitAnswer polls that list while idling
 * the main looper and requires exactly one answer. The success test reads back the MediaStore
 * entry flagged as a notification and checks that the default notification sound points at it. It
 * also checks that its file is a byte-for-byte copy in the Notifications folder.
 */
package rene.descartes.quotes.dubapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The actions of the broadcasts received, in arrival order; awaitAnswer expects exactly one.
     */
    private final List<String> answers = new ArrayList<>();
    private Context context;

    @Before
    public void listen() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // An intent's categories must all be in the filter, so adding the default category lets
        // answers that carry it match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
    }

    @Test
    public void copiesTheEpisodeIntoTheNotificationsFolder() throws Exception {
        // Five distinct bytes, so a truncated or reordered copy fails the comparison.
        byte[] sound = {1, 2, 3, 4, 5};
        // The space in the name is there to check the copy's name: it must start with "clip_one",
        // so the space becomes an underscore, and anything after that prefix is allowed.
        File episode = tmp.newFile("clip one.mp3");
        Files.write(episode.toPath(), sound);

        // Type 2 is RingtoneManager.TYPE_NOTIFICATION, which is why the default notification sound
        // is read back below.
        start(episode.getAbsolutePath(), 2);

        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, awaitAnswer());
        // The copy is where its MediaStore entry says, in the Notifications folder, and it is the
        // notification sound now.
        Cursor entry = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA},
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION + "=1", null, null);
        // The first entry flagged as a notification is taken; none at all fails the test.
        assertTrue(entry.moveToFirst());
        long id = entry.getLong(0);
        File copy = new File(entry.getString(1));
        entry.close();
        // The default notification URI ends in the entry's row id, so its last path segment must
        // equal that id.
        assertEquals(String.valueOf(id),
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION).getLastPathSegment());
        assertTrue(copy.getName().startsWith("clip_one"));
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS, copy.getParentFile().getName());
        assertArrayEquals(sound, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void missingFileAnswersError() throws Exception {
        // The file is never created, so the service must answer with an error; type 1 is
        // RingtoneManager.TYPE_RINGTONE.
        start(new File(tmp.getRoot(), "gone.mp3").getAbsolutePath(), 1);

        assertEquals(SetRingtoneService.ACTION_ERROR, awaitAnswer());
    }

    private void start(String uri, int type) {
        // The plain file path goes in as the item's uri with TrackType.FILE and the title "Clip".
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(uri, "Clip", null, AudioItem.TrackType.FILE))
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // Runs onCreate and then onStartCommand with start id 1; the answer comes later, from the
        // service's own thread.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
    }

    /** The service works on its own thread; its broadcast arrives through the main looper. */
    private String awaitAnswer() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Sleeping first gives the worker thread time to post its broadcast before the looper is
        // idled.
        while (answers.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // A missing answer after 5 seconds, or a second broadcast, fails here.
        assertEquals(1, answers.size());
        return answers.get(0);
    }
}
