/*
 * Each test gets a fresh AudioCacheService, started and bound in setUp. A local HttpServer on a
 * free port serves three paths: the full episode, an HTML page named like an mp3, and a slow
 * episode that stops after 1000 bytes until slowRelease opens. Services started by the code under
 * test are not run automatically. await keeps delivering them through deliverStartedServices and
 * idling the main looper until its condition holds, failing after ten seconds. The cache's local
 * broadcasts are collected in broadcasts so tests can wait for and inspect them.
 */
package rene.descartes.quotes.dubapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Drives AudioCacheService as the screens do (binder, intents, local broadcasts). The test plays
 * the host: it starts each service the code asks for, and a server on 127.0.0.1 is the podcast host.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every action and extra name the tests match.
     */
    private static final String X = "rene.descartes.quotes.dubapps.";
    /**
     * 40000 zero bytes: the body served for episode.mp3 and slow.mp3, and what a finished download
     * must equal.
     */
    private static final byte[] AUDIO = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per other service class, so repeated intents reach the same instance rather
     * than a new one each time.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Opened by the slow handler once its first 1000 bytes are flushed, so a test knows the
     * download is under way.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    /**
     * Holds the slow response mid-body. tearDown opens it, so a test that ends early does not
     * leave a handler thread waiting its full ten seconds.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private String host;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port; host is then built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pooled executor lets the slow handler block without holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/episode.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The full length is declared for slow.mp3 too, so after 1000 bytes the client waits
            // for the rest instead of seeing the body end.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.createContext("/page.mp3", exchange -> {
            // Served with status 200 but an HTML content type, so the error case rests on the type
            // alone.
            byte[] page = "<html><body>Not here</body></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, 1000);
                out.flush();
                slowRequested.countDown();
                // Waits at most ten seconds, then sends the remaining 39000 bytes whether or not
                // the test released it.
                slowRelease.await(10, TimeUnit.SECONDS);
                out.write(AUDIO, 1000, AUDIO.length - 1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        // Only the cache's five broadcasts are collected. DEFAULT is listed so that intents
        // carrying that category also match.
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(X + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        cache = startCacheService();
    }

    @After
    public void tearDown() {
        slowRelease.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        server.stop(0);
    }

    /** Starts and binds AudioCacheService as the screens do; returns the service the binder gives. */
    private AudioCacheService startCacheService() {
        // An explicit intent with the START action, the same intent used for binding below.
        Intent start = new Intent(X + "AudioCache.action.START", null, app, AudioCacheService.class);
        // Start id 1 here; later direct calls on this controller pass 2 or 3.
        controller = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1);
        // onBind is called directly because no client connection exists. serviceRef is read at
        // once, while the controller still holds the service.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(start);
        return (AudioCacheService) binder.serviceRef.get();
    }

    /** The host's part: delivers every started service intent, one instance per service class. */
    @SuppressWarnings("unchecked")
    private void deliverStartedServices() throws Exception {
        Intent intent;
        // getNextStartedService removes each intent it returns, so the loop also picks up intents
        // started during delivery and stops once the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type =
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Intents for AudioCacheService go to the instance the test already holds, so its
            // in-memory state is the state under test.
            if (type == AudioCacheService.class) {
                controller.get().onStartCommand(intent, 0, 2);
                continue;
            }
            ServiceController<? extends Service> service = running.get(type);
            if (service == null) {
                // Built and created on its first intent, then kept. Each intent, including the
                // first, is passed to onStartCommand with start id 1.
                service = Robolectric.buildService(type, intent).create();
                running.put(type, service);
            }
            service.get().onStartCommand(intent, 0, 1);
        }
    }

    private void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; broadcasts: " + broadcasts);
            }
            // Each pass delivers pending service intents and runs posted main-looper work, then
            // sleeps 5 ms so server and worker threads can progress.
            deliverStartedServices();
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
    }

    private Intent awaitBroadcast(String action) throws Exception {
        // A one-element array lets the lambda hand the match back, since it cannot assign to a
        // local.
        Intent[] found = new Intent[1];
        await(() -> {
            // Matches any broadcast received so far, including ones from before the call. A test
            // clears broadcasts when it needs to wait for a new one.
            for (Intent intent : broadcasts) {
                if ((X + "AudioCache.broadcast." + action).equals(intent.getAction())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private String download(String name) throws Exception {
        String uri = host + "/" + name;
        // true means the request was accepted; the DOWNLOADED broadcast marks the end.
        assertTrue(cache.download(uri, false));
        awaitBroadcast("DOWNLOADED");
        return uri;
    }

    @Test
    public void downloadEndsDownloadedAndPinnedWithTheFileAtItsPath() throws Exception {
        String uri = download("episode.mp3");

        File file = new File(cache.getFilePath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItemStatus(uri));
        assertTrue(cache.isDownloaded(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertFalse(new File(file.getPath() + ".part").exists());
    }

    @Test
    public void htmlAnswerEndsInErrorWithItsMessage() throws Exception {
        String uri = host + "/page.mp3";
        assertTrue(cache.download(uri, false));

        Intent error = awaitBroadcast("ERROR");
        assertEquals(uri, error.getStringExtra(X + "extra.FROM_URI"));
        // The exact message text is part of what the test checks.
        assertEquals("Unacceptable content-type.", error.getStringExtra(X + "extra.ERROR_MESSAGE"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItemStatus(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void cancelledDownloadEndsCancelledWithoutFileAndTheQueueGoesOn() throws Exception {
        String uri = host + "/slow.mp3";
        assertTrue(cache.download(uri, false));
        // The cancel is issued only after the server has sent its first 1000 bytes, so it hits a
        // download in progress.
        await(() -> slowRequested.getCount() == 0);

        cache.cancelDownload(uri);
        // Delivers whatever service intent the cancel started, before the slow body is released.
        deliverStartedServices();
        // The rest of the body is released, so the transfer does not stay stuck in a blocked read
        // until the server's ten-second wait ends.
        slowRelease.countDown();
        await(() -> cache.getItemStatus(uri) == CacheItem.CacheState.CANCELLED);

        // The next download, queued behind the cancel request, still completes.
        String next = download("episode.mp3");
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItemStatus(next));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItemStatus(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(new File(cache.getFilePath(uri) + ".part").exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        String uri = download("episode.mp3");
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());

        assertTrue(cache.deleteItem(uri));
        Intent deleted = awaitBroadcast("DELETED");

        // TO_PATH must carry the absolute path of the deleted file.
        assertEquals(file.getAbsolutePath(), deleted.getStringExtra(X + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(uri));
        // After deletion the item stays known to the cache, back at READY.
        assertEquals(CacheItem.CacheState.READY, cache.getItemStatus(uri));
    }

    @Test
    public void aDownloadThatCannotStartLeavesNoNotificationForTheNextToClear() throws Exception {
        // The refused call comes first, so any notification it left would still be showing when
        // the following download ends.
        assertFalse(cache.download("", false));
        download("episode.mp3");
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void aDeletionThatEndsAfterTheServiceIsGoneStillRemovesTheFile() throws Exception {
        String uri = download("episode.mp3");
        File file = new File(cache.getFilePath(uri));

        assertTrue(cache.deleteItem(uri));
        // onDestroy is called directly while the deletion is still pending, and the controller
        // stays in place. The DELETED broadcast and the vanished file show the work finishes
        // anyway.
        controller.get().onDestroy();
        awaitBroadcast("DELETED");
        assertFalse(file.exists());
    }

    @Test
    public void itemsGatheredBeforeAFileIsChosenCarryOverToIt() throws Exception {
        String played = host + "/played.mp3";
        // The change is made before any cache file has been chosen.
        cache.updateItem(played, 61000, CacheItem.CacheState.PAUSED);
        cache.switchTo("gathered_cache.dat");
        awaitBroadcast("ERROR"); // nothing saved yet: the load finds no file

        assertEquals(61000, cache.getItemSize(played));
        assertEquals(CacheItem.CacheState.PAUSED, cache.getItemStatus(played));
    }

    @Test
    public void aChangeMadeWhileTheCacheIsSavingIsWrittenByTheNextSave() throws Exception {
        String late = host + "/late.mp3";
        cache.switchTo("saving_cache.dat");
        awaitBroadcast("ERROR");
        cache.updateItem(host + "/early.mp3", 1000, CacheItem.CacheState.PAUSED);
        // SAVE_CACHE is sent as a start command; deliverStartedServices then runs any service the
        // cache starts for it.
        controller.get().onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE"), 0, 3);
        deliverStartedServices();
        File file = app.getFileStreamPath("saving_cache.dat");
        long end = System.currentTimeMillis() + 10000;
        // Polls for the file without delivering intents or idling the main looper, so the SAVED
        // handling cannot run before the late change.
        while (!file.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        Thread.sleep(5);
        // The saver has written the file; its SAVED is not handled yet.
        cache.updateItem(late, 2000, CacheItem.CacheState.PAUSED);
        // awaitBroadcast idles the looper, so SAVED is handled only now, after the late change.
        awaitBroadcast("SAVED");
        // Cleared so the next awaitBroadcast waits for the second save, not the first.
        broadcasts.clear();

        AudioCacheService.requestSaveCache(app, cache);
        awaitBroadcast("SAVED");
        // Reads the file with AudioCacheLoader rather than asking the service, so only what was
        // written counts.
        assertEquals(2000, AudioCacheLoader.read(app, "saving_cache.dat").getItemSize(late));
    }

    @Test
    public void aDownloadFinishingAfterASwitchIsAnnouncedAndPlayedOnce() throws Exception {
        List<Intent> plays = new ArrayList<>();
        // Registered on the Application rather than LocalBroadcastManager, because a PendingIntent
        // broadcast is an ordinary one; plays counts how often it fires.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                plays.add(intent);
            }
        }, new IntentFilter(X + "test.AUTOPLAY"));
        boolean[] recorded = new boolean[1];
        // Set when AudioCacheUpdater reports SAVED, which is the point the test waits for.
        IntentFilter updater = new IntentFilter(X + "AudioCacheUpdater.broadcast.SAVED");
        updater.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                recorded[0] = true;
            }
        }, updater);
        String uri = host + "/slow.mp3";
        cache.switchTo("first_list.dat");
        awaitBroadcast("ERROR");
        assertTrue(cache.startDownload(uri, false, true,
                PendingIntent.getBroadcast(app, 0, new Intent(X + "test.AUTOPLAY"), 0)));
        await(() -> slowRequested.getCount() == 0);

        // The other list's cache also holds the episode.
        cache.switchTo("second_list.dat");
        // While the download started under the first list is still held mid-body, the second list
        // marks the same uri QUEUED.
        cache.setItemStatus(uri, CacheItem.CacheState.QUEUED);
        slowRelease.countDown();
        // Waits for the updater rather than for DOWNLOADED, then idles once more so main-thread
        // work still pending has run.
        await(() -> recorded[0]);
        ShadowLooper.idleMainLooper();

        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItemStatus(uri));
        // The first list's cache, looked up by its file name, must record the download as well.
        assertTrue(AudioCacheService.findCache("first_list.dat").isDownloaded(uri));
        assertEquals(1, plays.size());
        // Exactly one DOWNLOADED broadcast, and one autoplay, even though two caches hold the uri.
        assertEquals(1, broadcasts.stream().filter(b -> (X + "AudioCache.broadcast.DOWNLOADED").equals(b.getAction())).count());
    }

    @Test
    public void savedCacheFileLoadsBackWithTheSameItems() throws Exception {
        String played = host + "/played.mp3";
        String kept = host + "/kept.mp3";
        cache.switchTo("test_cache.dat");
        awaitBroadcast("ERROR"); // nothing saved yet: the load finds no file
        cache.updateItem(played, 61000, CacheItem.CacheState.PAUSED);
        // kept is pinned and marked DOWNLOADED directly, without any file being fetched.
        cache.setItemPinned(kept, true);
        cache.setItemStatus(kept, CacheItem.CacheState.DOWNLOADED);
        controller.get().onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE"), 0, 3);
        awaitBroadcast("SAVED");

        // A new service, with nothing in memory, loads the file.
        controller.destroy();
        AudioCacheService.registerCache("test_cache.dat", null);
        cache = startCacheService();
        cache.switchTo("test_cache.dat");
        // LOADED rather than ERROR, because the file saved above now exists.
        awaitBroadcast("LOADED");

        assertEquals(61000, cache.getItemSize(played));
        assertEquals(CacheItem.CacheState.PAUSED, cache.getItemStatus(played));
        assertTrue(cache.isDownloaded(kept));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItemStatus(kept));
    }
}
