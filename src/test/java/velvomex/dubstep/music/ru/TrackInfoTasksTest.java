/*
 * Robolectric tests for the track-info readers, run against a StationServer started fresh on a
 * free port for every test. RemoteInfoTask2 fetches listener stats for a live stream.
 * RemoteInfoTask and AssetInfoTask read tags registered with the shadow metadata retriever, and
 * ListenerStats.parse is checked on its own. Each task is started with execute, then finish blocks
 * on its result and idles the main looper so the callback has run before any assertion.
 * StationFlow copies a station's rule of not fetching again an address whose last fetch failed.
 */
package velvomex.dubstep.music.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import stationstub.StationServer;

/**
 * The track-info readers as the stations run them: listener stats of a live stream from the
 * station stand-in's status page, and the tags of an audio file.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private StationServer station;

    @Before
    public void startStation() throws Exception {
        // Port 0 lets the system pick a free port; the limit of 32 listeners is the maxListeners
        // value asserted below.
        station = new StationServer(0, 32);
    }

    @After
    public void stopStation() {
        station.stop();
    }

    /** Waits for the reader's background work, then delivers its result on the main looper. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Throws a TimeoutException, failing the test, if the background work takes longer than 20
        // seconds.
        task.get(20, TimeUnit.SECONDS);
        // The result callback is posted to the main looper, and running it here fills got or flow
        // before the assertions read them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A station's dialog-3 step for a live stream: no second fetch for the last failing page. */
    private static final class StationFlow implements RemoteInfoTask2.DownloadListener {
        String lastBadHtml;
        ListenerStats shown;
        int code;

        RemoteInfoTask2 request(String uri) {
            // A null address, or the same one that last failed, skips the fetch: shown becomes the
            // empty stats and no task is returned.
            if (uri != null && !uri.equals(lastBadHtml)) {
                RemoteInfoTask2 task = new RemoteInfoTask2(this);
                task.execute(uri);
                return task;
            }
            shown = ListenerStats.empty();
            return null;
        }

        @Override
        public void onStatsLoaded(ListenerStats stats) {
            shown = stats;
        }

        @Override
        public void onError(String html, int code) {
            this.code = code;
            // Only these two codes record the address; the tests below expect both NOT_STATS and
            // NO_PAGE to record it, and expect html to carry the requested address.
            if (code == -3 || code == -1) {
                lastBadHtml = html;
            }
        }
    }

    @Test
    public void liveStreamGetsTheServersListenerStats() throws Exception {
        String uri = "http://localhost:" + station.getPort() + "/52993/live";
        // Opening the stream before the stats request makes the server count one connected
        // listener, and it stays counted until the close after finish.
        InputStream listener = new URL(uri).openStream();
        assertEquals(0xFF, listener.read()); // an MP3 frame: one listener is tuned in

        StationFlow flow = new StationFlow();
        finish(flow.request(uri));
        listener.close();

        ListenerStats stats = flow.shown;
        // One open stream makes current, peak and unique listeners all 1, and the status line
        // always reports the stream as up.
        assertEquals(1, stats.currentListeners);
        assertEquals(1, stats.status);
        assertEquals(1, stats.peakListeners);
        assertEquals(32, stats.maxListeners);
        assertEquals(1, stats.uniqueListeners);
        assertEquals(128, stats.bitrate);
        // The server names its song after the stream last tuned in, here station 52993's live
        // path.
        assertEquals("Silence on 52993 live", stats.getSongTitle());
    }

    @Test
    public void fileAtAUrlGetsItsTags() throws Exception {
        String uri = "http://localhost:" + station.getPort() + "/52993/track.mp3";
        // The shadow retriever is expected to answer for a data source equal to this URL with an
        // empty header map, the source the task is expected to read.
        DataSource source = DataSource.toDataSource(uri, new HashMap<String, String>());
        addMetadata(source, METADATA_KEY_ARTIST, "Stand-in");
        addMetadata(source, METADATA_KEY_ALBUM, "Station 52993");
        addMetadata(source, METADATA_KEY_YEAR, "2024");

        List<TrackInfo> got = new ArrayList<>();
        RemoteInfoTask task = new RemoteInfoTask(got::add);
        task.execute(uri);
        finish(task);

        assertEquals("Stand-in", got.get(0).artist);
        assertEquals("Station 52993", got.get(0).album);
        assertEquals("2024", got.get(0).year);
        // No genre was registered, so the reader returns null even though the file the server
        // sends carries a genre frame.
        assertNull(got.get(0).genre);
    }

    @Test
    public void assetFileGetsItsTags() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only the file's length is used here, to bound the descriptor and data source.
            out.write(new byte[417]);
        }
        AssetFileDescriptor asset = new AssetFileDescriptor(
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // Filed under the descriptor, offset 0 and the whole length, matching the
        // AssetFileDescriptor handed to the task.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length());
        addMetadata(source, METADATA_KEY_ARTIST, "Stand-in");
        addMetadata(source, METADATA_KEY_YEAR, "2024");

        List<TrackInfo> got = new ArrayList<>();
        AssetInfoTask task = new AssetInfoTask(got::add);
        task.execute(asset);
        finish(task);

        assertEquals("Stand-in", got.get(0).artist);
        assertEquals("2024", got.get(0).year);
        file.delete();
    }

    @Test
    public void unreadableFileGivesNoTags() throws Exception {
        String uri = "http://localhost:" + station.getPort() + "/52993/missing.mp3";
        // The retriever throws for this source, and the reader is expected to report that with
        // exactly one null result rather than no callback.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri,
            new HashMap<String, String>()), new IllegalArgumentException());
        List<TrackInfo> got = new ArrayList<>();
        RemoteInfoTask task = new RemoteInfoTask(got::add);
        task.execute(uri);
        finish(task);
        assertEquals(1, got.size());
        assertNull(got.get(0));
    }

    @Test
    public void parserReadsOnlyAStatusLine() {
        // Seven comma-separated fields: status 0 and peak 4 are read, and the empty seventh field
        // gives an empty song title.
        ListenerStats offline = ListenerStats.parse("<html><body>0,0,4,32,0,128,</body></html>");
        assertEquals(0, offline.status);
        assertEquals(4, offline.peakListeners);
        assertEquals("", offline.getSongTitle());
        // Commas after the sixth field stay in the title, so "Artist, Song" comes back whole.
        assertEquals("Artist, Song",
            ListenerStats.parse("<body>2,1,5,32,2,128,Artist, Song</body>").getSongTitle());
        // Text that is not numeric fields, or too few fields as in the next line, gives null
        // instead of stats.
        assertNull(ListenerStats.parse("<html><body>Welcome, radio fans</body></html>"));
        assertNull(ListenerStats.parse("<html><body>3,1,5</body></html>"));
    }

    @Test
    public void repeatRequestForAFailingPageGoesStraightToEmptyStats() throws Exception {
        // A web server that is not Shoutcast: its /7.html is an ordinary page.
        AtomicInteger fetches = new AtomicInteger();
        HttpServer web
            = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path answers 200 with the same page and is counted, so fetches shows how many
        // requests reached this server.
        web.createContext("/", exchange -> {
            fetches.incrementAndGet();
            byte[] page = "<html><body>Welcome</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        web.start();
        String uri = "http://localhost:" + web.getAddress().getPort() + "/52993/live";
        StationFlow flow = new StationFlow();
        try {
            finish(flow.request(uri));
            assertEquals(RemoteInfoTask2.NOT_STATS, flow.code);
            assertEquals(uri, flow.lastBadHtml);
            // assertSame holds because ListenerStats.empty() returns one shared instance, which
            // the task is expected to deliver as well as the error.
            assertSame(ListenerStats.empty(), flow.shown);

            // Cleared so the next assertion shows the second request set shown itself.
            flow.shown = null;
            assertNull(flow.request(uri));
            assertSame(ListenerStats.empty(), flow.shown);
            // Still 1: the second request hit the lastBadHtml check and never reached the server.
            assertEquals(1, fetches.get());
        } finally {
            web.stop(0);
        }

        // No server at all: the address is kept too.
        int closedPort;
        // The socket only finds a free port and is closed at once, so nothing should be listening
        // there when the request is made.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String gone = "http://localhost:" + closedPort + "/52994/live";
        // The refused connection is expected to give NO_PAGE and to replace lastBadHtml with the
        // new address.
        finish(flow.request(gone));
        assertEquals(RemoteInfoTask2.NO_PAGE, flow.code);
        assertEquals(gone, flow.lastBadHtml);
        assertSame(ListenerStats.empty(), flow.shown);
    }
}
