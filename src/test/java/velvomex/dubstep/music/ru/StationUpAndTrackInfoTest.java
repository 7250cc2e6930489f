package velvomex.dubstep.music.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/**
 * Two jobs of the stations Radio53009, Radio53011, Radio53012 and Radio53013 beside StationTest's
 * (which they join too): Up goes back to the launcher, and a live stream whose server gives no
 * Shoutcast status page shows its track info without stats, the page not asked for again.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationUpAndTrackInfoTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        return Arrays.asList(new Object[][] {{"Radio53009"}, {"Radio53011"}, {"Radio53012"}, {"Radio53013"}});
    }

    private final String name;
    private final AppHost host;

    public StationUpAndTrackInfoTest(String name) throws Exception {
        this.name = name;
        host = new AppHost();
    }

    @Test
    public void upGoesBackToTheLauncher() throws Exception {
        Activity station = host.open(host.launch(), name).get();
        shadowOf(station).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(station).getNextStartedActivity();
        assertEquals(StationList.class.getName(), up.getComponent().getClassName());
        assertTrue(station.isFinishing());
    }

    @Test
    public void streamWithoutAStatusPageShowsNoStatsAndItsPageIsNotAskedAgain() throws Exception {
        // a server that answers the status page with a page that is not one
        final AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            byte[] page = "<html><body>No station here</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            Activity station = host.open(host.launch(), name).get();
            AppHost.pointAt(station, server.getAddress().getPort());
            for (int time = 1; time <= 2; time++) {
                assertTrue(host.contextMenu(station, 0, R.string.audio_context_menu_track_info));
                AppHost.waitFor(() -> AppHost.dialogWith(R.id.title_text) != null);
                Dialog dialog = AppHost.dialogWith(R.id.title_text);
                assertEquals(station.getResources().getStringArray(station.getResources().getIdentifier(
                    name + "_track_titles", "array", station.getPackageName()))[0], AppHost.text(dialog, R.id.title_text));
                assertNull(AppHost.text(dialog, R.id.shoutcast_text));
                assertEquals(1, asked.get());
                dialog.dismiss();
            }
        } finally {
            server.stop(0);
        }
    }
}
