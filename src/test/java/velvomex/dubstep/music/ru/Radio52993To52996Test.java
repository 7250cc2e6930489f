package velvomex.dubstep.music.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The track-info branches of Radio52993 … Radio52996 that their own code takes (StationTest runs
 * their jobs): a stream whose server has no status page, and an asset file that cannot be opened.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Radio52993To52996Test {

    /** The station, and whether it answers an unreadable asset with a toast (else with the dialog). */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        return Arrays.asList(new Object[][] {
            {"Radio52993", true}, {"Radio52994", false}, {"Radio52995", false}, {"Radio52996", false},
        });
    }

    private final String name;
    private final boolean assetToast;
    private final AppHost host;

    public Radio52993To52996Test(String name, boolean assetToast) throws Exception {
        this.name = name;
        this.assetToast = assetToast;
        host = new AppHost();
    }

    @After
    public void endProcess() throws Exception {
        AppHost.endProcess();
    }

    private Dialog trackInfo(Activity station, int row) throws Exception {
        assertTrue(host.contextMenu(station, row, R.string.audio_context_menu_track_info));
        AppHost.waitFor(() -> AppHost.dialogWith(R.id.title_text) != null);
        Dialog dialog = AppHost.dialogWith(R.id.title_text);
        dialog.dismiss();
        return dialog;
    }

    @Test
    public void streamWithoutStatusPageShowsNoStatsAndIsNotAskedAgain() throws Exception {
        final AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            Activity station = host.open(host.launch(), name).get();
            AppHost.pointAt(station, server.getAddress().getPort());
            for (int i = 0; i < 2; i++) {
                Dialog dialog = trackInfo(station, 0);
                assertEquals(host.app.getResources().getStringArray(host.app.getResources().getIdentifier(
                    name + "_track_titles", "array", host.app.getPackageName()))[0], AppHost.text(dialog, R.id.title_text));
                assertNull(AppHost.text(dialog, R.id.shoutcast_text));
            }
            // the second time, the stream's address is known to have no status page
            assertEquals(1, asked.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void assetThatCannotBeOpenedShowsNoTags() throws Exception {
        // the saved playlist that the manager loads: one file in the station's asset folder, which the app lacks
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(getClass().getPackage().getName() + "." + name, name)
            .addTracks(new String[] {"missing.mp3"}, new String[] {"Missing"}, new String[] {"Not in the assets"},
                new String[] {"file"}).build()).save(host.app, name + "_playlist.json");
        Activity station = host.open(host.launch(), name).get();
        assertEquals(Arrays.asList("Missing"), AppHost.rows(station));
        assertTrue(host.contextMenu(station, 0, R.string.audio_context_menu_track_info));
        AppHost.idle(10);
        if (assetToast) {
            assertEquals(station.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
            assertNull(AppHost.dialogWith(R.id.title_text));
        } else {
            Dialog dialog = AppHost.dialogWith(R.id.title_text);
            assertEquals("Missing", AppHost.text(dialog, R.id.title_text));
            assertEquals("Not in the assets", AppHost.text(dialog, R.id.description_text));
            assertNull(AppHost.text(dialog, R.id.artist_text));
        }
    }
}
