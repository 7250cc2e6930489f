package velvomex.dubstep.music.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import stationstub.StationServer;

/**
 * The jobs of the stations Radio52997, Radio52998, Radio52999 and Radio53000, each started as the
 * launcher starts it, with its own playlist manager and the playback service run as Android would
 * run them, and the station stand-in serving its tracks' addresses on a free port.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Stations52997To53000Test {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() {
        return Arrays.asList(new Object[][] {{"52997", "6"}, {"52998", "7"}, {"52999", "8"}, {"53000", "9"}});
    }

    private final String number;
    private final String title;
    private final Application app = RuntimeEnvironment.getApplication();
    private StationServer server;
    private ServiceController<AudioService> audio;
    private int started;
    private ActivityController<?> controller;
    private AndromoActivity station;

    public Stations52997To53000Test(String number, String radio) {
        this.number = number;
        this.title = "Dubstep Radio " + radio;
    }

    @Before
    public void startServices() throws Exception {
        server = new StationServer(0, 32);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 500));
        Intent start = new Intent(AudioService.ACTION_START).putExtra(AudioService.EXTRA_PLAYER_TYPE, 3);
        audio = Robolectric.buildService(AudioService.class, start).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioService.class), audio.get().onBind(start));
    }

    /** The screen goes away as Android ends it, so its receivers hear no later test. */
    @After
    public void stopServices() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        audio.destroy();
        server.stop();
    }

    private String station() {
        return "velvomex.dubstep.music.ru.Radio" + number;
    }

    /**
     * Runs what the screen started as Android would, until the condition holds: the playlist
     * manager's intents on a new manager (its worker thread), the playback intents on the bound
     * service; the main looper moves on by step milliseconds each round.
     */
    private void runUntil(long step, BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                String component = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
                if (component.equals(station() + "_PlaylistManager")) {
                    Robolectric.buildService(Class.forName(component).asSubclass(android.app.Service.class), intent)
                        .create().startCommand(0, ++started);
                } else if (component.equals(AudioService.class.getName())) {
                    audio.withIntent(intent).startCommand(0, ++started);
                }
            }
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
        }
    }

    private RecyclerView list() {
        return (RecyclerView) station.findViewById(R.id.recycler);
    }

    private PlaylistAdapter rows() {
        return (PlaylistAdapter) list().getAdapter();
    }

    /**
     * Opens the station with this intent and waits for its playlist (three tracks), whose addresses
     * then name this test's stand-in instead of the arrays' port.
     */
    private void open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(Class.forName(station()).asSubclass(AndromoActivity.class), intent).setup();
        station = (AndromoActivity) controller.get();
        runUntil(0, () -> rows() != null && rows().getItemCount() == 3 && audio.get().getPlaylist() != null);
        for (int i = 0; i < 3; i++) {
            rows().getItem(i).uri = rows().getItem(i).uri.replace(":8765/", ":" + server.getPort() + "/");
        }
    }

    private String text(int id) {
        return ((TextView) station.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return station.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws Exception {
        station.findViewById(id).performClick();
        runUntil(0, () -> true);
    }

    private void menu(int id) throws Exception {
        station.onOptionsItemSelected(new RoboMenuItem(id));
        runUntil(0, () -> true);
    }

    /** A context-menu entry as populateContextMenu adds it: the group picks the job, the id is the row. */
    private void contextMenu(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        station.onContextItemSelected(item);
    }

    private String shared() {
        Intent send = shadowOf(station).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The track-info dialog once it is up: its title, artist and Shoutcast texts ("" when hidden). */
    private List<String> trackInfo() throws Exception {
        runUntil(10, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
            && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String[] texts = new String[3];
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.shoutcast_text};
        for (int i = 0; i < 3; i++) {
            TextView view = (TextView) dialog.findViewById(ids[i]);
            texts[i] = view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
        }
        return Arrays.asList(texts);
    }

    @Test
    public void opensFromTheLauncherShowsItsPlaylistAndGoesUp() throws Exception {
        StationList launcher = Robolectric.buildActivity(StationList.class).setup().get();
        ListView stations = (ListView) launcher.findViewById(R.id.station_list);
        int position = -1;
        for (int i = 0; i < stations.getCount(); i++) {
            if (title.equals(stations.getItemAtPosition(i))) {
                position = i;
            }
        }
        stations.performItemClick(null, position, position);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(station(), opened.getComponent().getClassName());

        open(opened);
        assertEquals(title, station.getTitle().toString());
        String[] titles = app.getResources().getStringArray(
            app.getResources().getIdentifier("Radio" + number + "_track_titles", "array", app.getPackageName()));
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], rows().getItem(i).title);
        }
        // its manager expanded the arrays and saved them for the next start
        assertTrue(app.getFileStreamPath("Radio" + number + "_playlist.json").exists());

        menu(android.R.id.home);
        assertEquals(StationList.class.getName(), shadowOf(station).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playsPausesStepsAndStopsWithTheTimeRunning() throws Exception {
        open(null);
        ((PlaylistAdapter.ItemClickListener) station).onTrackClicked(0);
        runUntil(100, () -> audio.get().getState() == AudioService.PlaybackState.Playing);
        assertEquals(title + " Live", text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        runUntil(100, () -> audio.get().getPosition() >= 2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(text(R.id.time_current), text(R.id.time_current).matches("0:0[2-3]"));

        click(R.id.pause);
        assertTrue(audio.get().isPaused() && shown(R.id.play) && !shown(R.id.pause));
        click(R.id.play);
        assertTrue(audio.get().isPlaying());

        click(R.id.next);
        runUntil(100, () -> audio.get().getState() == AudioService.PlaybackState.Playing);
        assertEquals(title + " Night", text(R.id.track_title));
        click(R.id.prev);
        runUntil(100, () -> audio.get().getState() == AudioService.PlaybackState.Playing);
        assertEquals(0, audio.get().getPlaylist().getCurrentIndex());

        click(R.id.stop);
        assertTrue(audio.get().isStopped() && shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((android.widget.SeekBar) station.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void shuffleRepeatGoToCurrentTrackAndShare() throws Exception {
        open(null);
        Playlist playlist = audio.get().getPlaylist();
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals("ALL_TRACKS", app.getSharedPreferences("velvomex.dubstep.music.ru.AudioActivity", 0)
            .getString("REPEAT_MODE", null));
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        menu(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());

        menu(R.id.share);
        assertEquals("Listening to Dubstep Radio", shared());
        ((PlaylistAdapter.ItemClickListener) station).onTrackClicked(2);
        runUntil(100, () -> audio.get().getState() == AudioService.PlaybackState.Playing);
        menu(R.id.share);
        assertEquals("Listening to " + title + " Track " + rows().getItem(2).uri, shared());
        contextMenu(4, 0);
        assertEquals("Listening to " + title + " Live " + rows().getItem(0).uri, shared());
    }

    @Test
    public void refreshExpandsTheArraysAgain() throws Exception {
        open(null);
        Playlist before = audio.get().getPlaylist();
        menu(R.id.refresh);
        runUntil(0, () -> audio.get().getPlaylist() != before && rows().getItemCount() == 3);
        assertEquals(title + " Track", rows().getItem(2).title);
    }

    @Test
    public void trackInfoForAStreamAndAFileKeptOnRotation() throws Exception {
        open(null);
        contextMenu(6, 0);
        List<String> stream = trackInfo();
        assertTrue(stream.get(0), stream.get(0).startsWith(title + " Live"));
        assertTrue(stream.get(2), stream.get(2).startsWith("Stream is online"));
        assertTrue(stream.get(2), stream.get(2).contains("Max listeners: 32") && stream.get(2).contains("Bitrate: 128 kbps"));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
            .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Android prepares a managed dialog on every showDialog; Robolectric only when it creates it
        station.removeDialog(2);

        String file = rows().getItem(2).uri;
        DataSource source = DataSource.toDataSource(file, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        contextMenu(6, 2);
        List<String> tags = trackInfo();
        // 52999 shows a file's own title and description; 53000 takes the tagged title
        if (number.equals("52999")) {
            assertEquals(Arrays.asList(title + " Track", "", ""), tags);
        } else {
            assertEquals(Arrays.asList(number.equals("52997") ? title + " Track" : "Tagged title", "Stand-in", ""), tags);
        }

        controller.recreate();
        station = (AndromoActivity) controller.get();
        assertEquals(tags, trackInfo());
    }

    /**
     * A stream whose server is no Shoutcast server shows its title alone. 52997 and 53000 keep its
     * address (lastBadHtml), so asking again shows the dialog without a second fetch; 52998 and
     * 52999 fetch again.
     */
    @Test
    public void streamWithoutStatsShowsItsTitleAndIsAskedAgainOnlyWhereNotKept() throws Exception {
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
            open(null);
            rows().getItem(1).uri = "http://localhost:" + web.getAddress().getPort() + "/" + number + "/night";
            for (int ask = 0; ask < 2; ask++) {
                contextMenu(6, 1);
                assertEquals(Arrays.asList(title + " Night", "", ""), trackInfo());
                ShadowDialog.getLatestDialog().dismiss();
                station.removeDialog(2);
            }
            boolean kept = number.equals("52997") || number.equals("53000");
            assertEquals(kept ? 1 : 2, fetches.get());
        } finally {
            web.stop(0);
        }
    }
}
