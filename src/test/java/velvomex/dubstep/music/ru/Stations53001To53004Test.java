package velvomex.dubstep.music.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assume.assumeTrue;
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
 * The track-info branches that the stations of issue 9 (Radio53001 … Radio53004) have in their own
 * code, beyond the station jobs of StationTest, opened from the launcher as there.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Stations53001To53004Test {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        return Arrays.asList(new Object[][] {{"Radio53001"}, {"Radio53002"}, {"Radio53003"}, {"Radio53004"}});
    }

    private final String name;
    private final AppHost host;
    private ActivityController<Activity> screen;
    private Activity station;

    public Stations53001To53004Test(String name) throws Exception {
        this.name = name;
        host = new AppHost();
    }

    /** The screen leaves: its receivers go from LocalBroadcastManager, which the next test class keeps. */
    @After
    public void leave() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
    }

    private void open() throws Exception {
        screen = host.open(host.launch(), name);
        station = screen.get();
    }

    private String[] array(String suffix) {
        return host.app.getResources().getStringArray(
            host.app.getResources().getIdentifier(name + suffix, "array", host.app.getPackageName()));
    }

    private Dialog trackInfo(int row) throws Exception {
        host.contextMenu(station, row, R.string.audio_context_menu_track_info);
        AppHost.waitFor(() -> AppHost.dialogWith(R.id.title_text) != null);
        return AppHost.dialogWith(R.id.title_text);
    }

    @Test
    public void streamWhoseServerHasNoStatusPageIsNotAskedAgain() throws Exception {
        // a web server that is not Shoutcast: no /7.html
        AtomicInteger asked = new AtomicInteger();
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        web.start();
        try {
            open();
            AppHost.pointAt(station, web.getAddress().getPort());
            for (int i = 0; i < 2; i++) {
                Dialog dialog = trackInfo(0);
                assertEquals(array("_track_titles")[0], AppHost.text(dialog, R.id.title_text));
                assertNull(AppHost.text(dialog, R.id.shoutcast_text));
                assertEquals("The live stream", AppHost.text(dialog, R.id.description_text));
                dialog.dismiss();
            }
            assertEquals(1, asked.get());
        } finally {
            web.stop(0);
        }
    }

    @Test
    public void fileTitleTagNamesTheTrackInRadio53004() throws Exception {
        assumeTrue(name.equals("Radio53004"));
        String file = array("_track_files")[2];
        addMetadata(DataSource.toDataSource(file, new HashMap<String, String>()),
            MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        open();
        assertEquals("Tagged title", AppHost.text(trackInfo(2), R.id.title_text));
    }
}
