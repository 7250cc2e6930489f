package velvomex.dubstep.music.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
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
import org.robolectric.android.controller.ActivityController;

/**
 * What StationTest leaves to the stations Radio53005 ... Radio53008: Up from the station goes back
 * to the launcher, and a live stream whose server has no status page is not asked for it again
 * (Radio53005 and Radio53007 keep the page in their listener Radio5300N$15, Radio53006 and
 * Radio53008 in their own).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Stations53005To53008Test {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        return Arrays.asList(new Object[][] {{"Radio53005"}, {"Radio53006"}, {"Radio53007"}, {"Radio53008"}});
    }

    private final String name;
    private final AppHost host;
    private ActivityController<Activity> screen;

    public Stations53005To53008Test(String name) throws Exception {
        this.name = name;
        host = new AppHost();
    }

    private Activity open() throws Exception {
        screen = host.open(host.launch(), name);
        return screen.get();
    }

    /** The screen goes, so that nothing of it (its views' animations) runs on into the next test. */
    @After
    public void close() {
        screen.pause().stop().destroy();
    }

    @Test
    public void upGoesBackToTheLauncher() throws Exception {
        Activity station = open();
        shadowOf(station).clickMenuItem(android.R.id.home);
        assertEquals(StationList.class.getName(), shadowOf(station).getNextStartedActivity().getComponent().getClassName());
        assertTrue(station.isFinishing());
    }

    @Test
    public void aStreamWithoutAStatusPageIsNotAskedForItAgain() throws Exception {
        // a web server that is no Shoutcast server: its /7.html is an ordinary page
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
            Activity station = open();
            AppHost.pointAt(station, web.getAddress().getPort());
            String title = ((PlaylistAdapter) AppHost.recycler(station).getAdapter()).getItem(0).title;
            for (int time = 1; time <= 2; time++) {
                assertTrue(host.contextMenu(station, 0, R.string.audio_context_menu_track_info));
                AppHost.waitFor(() -> AppHost.dialogWith(R.id.title_text) != null);
                Dialog dialog = AppHost.dialogWith(R.id.title_text);
                // the stream's title, without listener stats
                assertEquals(title, AppHost.text(dialog, R.id.title_text));
                assertNull(AppHost.text(dialog, R.id.shoutcast_text));
                assertEquals(1, fetches.get());
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                host.settle();
            }
        } finally {
            web.stop(0);
        }
    }
}
