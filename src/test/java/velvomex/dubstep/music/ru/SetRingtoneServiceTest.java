/*
 * Starts SetRingtoneService twice with an AudioItem whose URL points at a com.sun HttpServer on
 * the loopback address. The first call uses a path the server answers with 200 and a 20,000-byte
 * body; the second uses a /missing path that gets 404. Results come from three places: the
 * service's RINGTONE_SET and ERROR local broadcasts, collected in arrival order; RingtoneManager's
 * default alarm URI; and the MediaStore audio rows. The second half depends on the first: it
 * checks that the alarm URI set by the first call stays and that only the first call's row
 * remains.
 */
package velvomex.dubstep.music.ru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A track set as the default alarm sound, as a station starts SetRingtoneService, against an HTTP server on a free local port. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's extra names and broadcast actions; each name is P followed by
     * a suffix such as AUDIO_ITEM or ERROR.
     */
    private static final String P = "velvomex.dubstep.music.ru.SetRingtoneService.";
    /**
     * Served as the response body and compared byte for byte with what the alarm URI holds; it is
     * filled at the start of the test.
     */
    private static final byte[] TRACK = new byte[20_000];

    private HttpServer server;

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void trackBecomesTheDefaultAlarmAndA404LeavesItAsItWas() throws Exception {
        // Byte i holds i * 7 cut to a byte, so i = 40 gives 280, stored as 24; the body is not
        // uniform, and a copy that is short or shifted fails assertArrayEquals.
        for (int i = 0; i < TRACK.length; i++)
            TRACK[i] = (byte) (i * 7);
        // Port 0 lets the system choose a free port; setAlarm reads the chosen one back through
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().startsWith("/missing")) {
                // A response length of -1 tells HttpExchange that no body follows.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The fixed length lets the client know the full size of the body before reading
                // it.
                exchange.sendResponseHeaders(200, TRACK.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(TRACK);
                }
            }
            exchange.close();
        });
        server.start();
        AppHost host = new AppHost();
        List<String> answers = new ArrayList<>();
        // Both actions go through one receiver into one list, so the assertions can check their
        // order as well as their count.
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);

        setAlarm(host, "/station/track.mp3");
        // Read after setAlarm has settled the host, when the service has handled the first
        // request.
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM);
        assertEquals(List.of(P + "RINGTONE_SET"), answers);
        try (InputStream in = host.app.getContentResolver().openInputStream(alarm)) {
            // The content behind the new alarm URI must be exactly the served bytes.
            assertArrayEquals(TRACK, in.readAllBytes());
        }

        setAlarm(host, "/missing/track.mp3");
        // The 404 adds ERROR after the first call's RINGTONE_SET and no second RINGTONE_SET.
        assertEquals(List.of(P + "RINGTONE_SET", P + "ERROR"), answers);
        assertEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        // the row inserted for the failed copy is gone again
        try (Cursor rows = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // One row: the one from the first, successful call.
            assertEquals(1, rows.getCount());
        }
    }

    private void setAlarm(AppHost host, String path) throws Exception {
        // The URL is built from the port the server actually got; the item is titled "Track", has
        // an empty third argument and is of type FILE.
        AudioItem item = new AudioItem("http://localhost:" + server.getAddress().getPort() + path, "Track", "", AudioItem.Type.FILE);
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", "");
        intent.putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        host.app.startService(intent);
        // The assertions after each call rely on settle having let the started service finish its
        // work.
        host.settle();
    }
}
