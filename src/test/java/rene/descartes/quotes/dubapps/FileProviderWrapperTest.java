package rene.descartes.quotes.dubapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileProviderWrapperTest {

    @Test
    public void servesAFileOfTheAppUnderItsAuthority() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File episode = new File(context.getFilesDir(), "episode.ogg");
        Files.write(episode.toPath(), new byte[] {7, 8, 9});

        Uri uri = FileProvider.getUriForFile(context, "rene.descartes.quotes.dubapps.fileprovider", episode);

        assertEquals("content://rene.descartes.quotes.dubapps.fileprovider/files/episode.ogg", uri.toString());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(new byte[] {7, 8, 9}, in.readAllBytes());
        }
    }
}
