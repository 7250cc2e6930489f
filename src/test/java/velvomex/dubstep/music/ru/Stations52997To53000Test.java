package velvomex.dubstep.music.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;

/**
 * The track-info branches in which Radio52997, Radio52998, Radio52999 and Radio53000 differ; their
 * jobs are StationTest's. Row 0 of each playlist is a live stream, row 2 an audio file.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Stations52997To53000Test {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        return Arrays.asList(new Object[][] {
            {"Radio52997", false, true}, {"Radio52998", true, false}, {"Radio52999", false, false}, {"Radio53000", true, true},
        });
    }

    private final String name;
    private final boolean takesTaggedTitle;
    private final boolean keepsFailingPage;
    private final AppHost host;
    private ActivityController<Activity> screen;
    private Activity station;

    public Stations52997To53000Test(String name, boolean takesTaggedTitle, boolean keepsFailingPage) throws Exception {
        this.name = name;
        this.takesTaggedTitle = takesTaggedTitle;
        this.keepsFailingPage = keepsFailingPage;
        host = new AppHost();
    }

    private void open() throws Exception {
        screen = host.open(host.launch(), name);
        station = screen.get();
    }

    /** The screen ends as Android ends it: its receivers hear no later test. */
    @After
    public void close() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
    }

    private Dialog trackInfo(int row) throws Exception {
        assertTrue(host.contextMenu(station, row, R.string.audio_context_menu_track_info));
        AppHost.waitFor(() -> AppHost.dialogWith(R.id.title_text) != null);
        return AppHost.dialogWith(R.id.title_text);
    }

    /** 52998 and 53000 title a file's dialog with the title tag; 52997 and 52999 with the playlist's. */
    @Test
    public void fileDialogTakesTheTitleTagWhereTheStationReadsIt() throws Exception {
        String file = host.app.getResources().getStringArray(
            host.app.getResources().getIdentifier(name + "_track_files", "array", host.app.getPackageName()))[2];
        DataSource source = DataSource.toDataSource(file, new HashMap<String, String>());
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in");
        open();

        Dialog dialog = trackInfo(2);
        String listed = ((PlaylistAdapter) AppHost.recycler(station).getAdapter()).getItem(2).title;
        assertEquals(takesTaggedTitle ? "Tagged title" : listed, AppHost.text(dialog, R.id.title_text));
        assertEquals("Stand-in", AppHost.text(dialog, R.id.artist_text));
    }

    /**
     * A stream whose server has no status page shows its title alone. 52997 and 53000 keep its
     * address (lastBadHtml), so asking again shows the dialog without a second fetch; 52998 and
     * 52999 fetch again.
     */
    @Test
    public void streamWithoutStatusPageIsFetchedAgainOnlyWhereNotKept() throws Exception {
        AtomicInteger fetches = new AtomicInteger();
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", exchange -> {
            fetches.incrementAndGet();
            byte[] page = "<html><body>Welcome</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        web.start();
        try {
            open();
            AppHost.pointAt(station, web.getAddress().getPort());
            for (int ask = 0; ask < 2; ask++) {
                Dialog dialog = trackInfo(0);
                assertTrue(AppHost.text(dialog, R.id.title_text).endsWith(" Live"));
                assertNull(AppHost.text(dialog, R.id.shoutcast_text));
                dialog.dismiss();
            }
            assertEquals(keepsFailingPage ? 1 : 2, fetches.get());
        } finally {
            web.stop(0);
        }
    }
}
