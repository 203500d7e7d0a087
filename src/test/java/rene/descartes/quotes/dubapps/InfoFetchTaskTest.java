package rene.descartes.quotes.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InfoFetchTaskTest {

    private HttpServer server;
    private volatile byte[] page;
    private final List<Object> heard = new ArrayList<>();

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void statsPageReachesTheListener() throws Exception {
        page = Files.readAllBytes(Paths.get("stubs/server/7.html"));

        fetch();

        assertEquals(1, heard.size());
        ListenerStats stats = (ListenerStats) heard.get(0);
        assertEquals(3, stats.currentListeners);
        assertEquals(1, stats.status);
        assertEquals(12, stats.peakListeners);
        assertEquals(100, stats.maxListeners);
        assertEquals(3, stats.uniqueListeners);
        assertEquals(128, stats.bitrate);
        assertEquals("Descartes Quotes - I think, therefore I am", stats.getSongTitle());
    }

    @Test
    public void invalidPageReachesOnErrorThenEmptyStats() throws Exception {
        page = "<html><body>It works!</body></html>".getBytes("UTF-8");

        String stream = fetch();

        assertEquals(2, heard.size());
        assertEquals(stream + " " + InfoFetchTask.ERROR_INVALID_PAGE, heard.get(0));
        assertSame(ListenerStats.empty(), heard.get(1));
    }

    private String fetch() throws InterruptedException {
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        new InfoFetchTask(new InfoFetchTask.PlayerListener() {
            @Override
            public void onStatsLoaded(ListenerStats stats) {
                heard.add(stats);
            }

            @Override
            public void onError(String streamUri, int errorCode) {
                heard.add(streamUri + " " + errorCode);
            }
        }).execute(stream);
        // The page is read on a worker thread; the listener is called through the main looper,
        // and onStatsLoaded always comes last.
        long end = System.currentTimeMillis() + 5000;
        while (heard.stream().noneMatch(o -> o instanceof ListenerStats) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return stream;
    }
}
