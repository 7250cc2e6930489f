/*
 * Runs one StationTest instance per station named in stations(). Each instance reads that
 * station's title, file and type arrays by name and finds its first stream row and first file row.
 * Every test opens the station from the launcher through AppHost, drives its views, menus and
 * context menus, and checks what the screen, AudioService's Playlist, toasts, started intents and
 * the playlist manager's local broadcasts show. Tests that need a server start a StationServer or
 * a com.sun HttpServer on a free port and pass its port to AppHost.pointAt before fetching track
 * info. close() destroys the screen after each test.
 */
package velvomex.dubstep.music.ru;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import stationstub.StationServer;

/**
 * A station as a user meets it, opened from the launcher: one test per job of its screen, then
 * the branches the jobs rest on. A station joins by its name in stations(); its tracks are those
 * of its arrays (live streams and an audio file on the station stand-in).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        // Each row is the single constructor argument, the station name, and the runner's "{0}"
        // labels each run with it; StationListTest also expects the launcher to list exactly these
        // stations.
        return Arrays.asList(new Object[][] {
            {"Radio52992"},
            {"Radio52993"},
            {"Radio52994"},
            {"Radio52995"},
            {"Radio52996"},
            {"Radio53009"},
            {"Radio53011"},
            {"Radio53012"},
            {"Radio53013"},
            {"Radio53014"},
            {"Radio53015"},
            {"Radio53017"},
            {"Radio53018"},
            {"Radio53005"},
            {"Radio53006"},
            {"Radio53007"},
            {"Radio53008"},
            {"Radio52997"}, {"Radio52998"}, {"Radio52999"}, {"Radio53000"},
            {"Radio53001"},
            {"Radio53002"},
            {"Radio53003"},
            {"Radio53004"},
        });
    }

    private final String name;
    private final AppHost host;
    private final List<String> titles;
    private final String[] files;
    private final int stream;
    private final int file;
    private ActivityController<Activity> screen;
    private Activity station;

    public StationTest(String name) throws Exception {
        this.name = name;
        host = new AppHost();
        // Kept as a List so that comparisons with the screen's rows check order as well as
        // content.
        titles = Arrays.asList(array("_track_titles"));
        files = array("_track_files");
        List<String> types = Arrays.asList(array("_track_types"));
        // indexOf gives the first row of that type, or -1 if the station has none; tests that
        // index with stream or file then fail with an out-of-range error for that station.
        stream = types.indexOf("stream");
        file = types.indexOf("file");
    }

    /**
     * Looks up an array resource named after the station, such as Radio52992_track_titles; a
     * missing name gives id 0, and getStringArray then throws.
     */
    private String[] array(String suffix) {
        return host.app.getResources().getStringArray(
            host.app.getResources().getIdentifier(name + suffix, "array", host.app.getPackageName()));
    }

    private void open() throws Exception {
        // The controller is kept in screen so that close() and host.rotate can drive the same
        // screen's lifecycle.
        screen = host.open(host.launch(), name);
        station = screen.get();
    }

    /** The screen goes, so that nothing of it (its views' animations, its receivers) runs on into the next test. */
    @After
    public void close() {
        // Tests that destroy the screen themselves leave nothing more to do here.
        if (screen != null && !screen.get().isDestroyed()) {
            screen.pause().stop().destroy();
        }
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private String shown(int id) {
        return AppHost.text(station, id);
    }

    /** The pause button shows while the station's playlist plays. */
    private boolean pauseShown() {
        return station.findViewById(R.id.pause).getVisibility() == View.VISIBLE;
    }

    private String current(int row) {
        // A playing row reads as its title with "> " in front, such as "> " + titles.get(0).
        return "> " + titles.get(row);
    }

    /** The track-info dialog, once its fetch has ended. */
    private Dialog trackInfo(int row) throws Exception {
        // contextMenu returns false when it cannot pick that item, and the test fails there
        // instead of waiting for a dialog that never comes.
        assertTrue(host.contextMenu(station, row, R.string.audio_context_menu_track_info));
        AppHost.waitFor(() -> AppHost.dialogWith(R.id.title_text) != null);
        return AppHost.dialogWith(R.id.title_text);
    }

    /** What the station's playlist manager reports from now on. */
    private List<String> managerBroadcasts() {
        // Filled by the receiver as broadcasts arrive, so the caller's list grows after this
        // method returns.
        final List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            // The actions are specific to each station: the package, the station name,
            // ".PlaylistManager.broadcast." and the suffix.
            filter.addAction("velvomex.dubstep.music.ru." + name + ".PlaylistManager.broadcast." + broadcast);
        }
        // A filter with CATEGORY_DEFAULT still matches intents that carry no category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the part after the last dot is kept, so "...broadcast.PLAYLIST_SAVED" is
                // recorded as "PLAYLIST_SAVED".
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        return broadcasts;
    }

    @Test
    public void playlistIsExpandedThenLoadedThroughItsManager() throws Exception {
        // Registered before open() so that the first visit's broadcasts are caught too.
        List<String> broadcasts = managerBroadcasts();
        open();
        assertEquals(titles, AppHost.rows(station));
        // No saved copy exists on the first visit, so the playlist is expanded from the station's
        // arrays and then saved.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);

        // the next visit loads the copy the manager saved
        screen.pause().stop().destroy();
        // Cleared after the destroy, yet the list below starts with the previous visit's save, so
        // that broadcast only reaches the receiver after this point.
        broadcasts.clear();
        open();
        assertEquals(titles, AppHost.rows(station));
        // the last visit's save, then the load (and the station's save of what it loaded)
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);
    }

    @Test
    public void playPauseNextPreviousStopWithTheTimeAndSeekBar() throws Exception {
        open();
        assertEquals("No track", shown(R.id.track_title));
        host.click(station, R.id.play);
        // After 2500 ms of clock the time reads 0:02, not 0:03.
        AppHost.idle(2500);
        assertTrue(pauseShown());
        assertEquals(titles.get(0), shown(R.id.track_title));
        assertEquals("0:02", shown(R.id.time_current));
        assertEquals(current(0), AppHost.rows(station).get(0));

        host.click(station, R.id.pause);
        assertFalse(pauseShown());
        // The wait gives the blink time to hide the time; an earlier check could still find it
        // visible.
        AppHost.idle(600);
        // paused: the time blinks
        assertEquals(View.INVISIBLE, station.findViewById(R.id.time_current).getVisibility());
        host.click(station, R.id.play);
        AppHost.idle(200);
        // Both the button and the service must agree that playback resumed.
        assertTrue(pauseShown() && player().isPlaying());
        assertEquals(View.VISIBLE, station.findViewById(R.id.time_current).getVisibility());

        host.click(station, R.id.next);
        AppHost.idle(200);
        assertEquals(titles.get(1), shown(R.id.track_title));
        assertEquals(current(1), AppHost.rows(station).get(1));
        host.click(station, R.id.prev);
        AppHost.idle(200);
        assertEquals(titles.get(0), shown(R.id.track_title));

        // Stop resets the title, the time and the seek bar, which the next assertions check one by
        // one.
        host.click(station, R.id.stop);
        assertFalse(pauseShown());
        assertTrue(player().isStopped());
        assertEquals("No track", shown(R.id.track_title));
        assertEquals("0:00", shown(R.id.time_current));
        SeekBar seekBar = (SeekBar) station.findViewById(R.id.seekbar);
        assertEquals(0, seekBar.getProgress());
        host.click(station, R.id.play);
        // 1200 ms after play, the seek bar has moved off 0.
        AppHost.idle(1200);
        assertTrue(seekBar.getProgress() > 0);
    }

    @Test
    public void shuffleAndRepeatFromTheMenu() throws Exception {
        open();
        host.click(station, R.id.play);
        host.menu(station, R.id.shuffle_mode_on);
        host.menu(station, R.id.repeat_mode_single);
        // This is the service's own Playlist object, so later menu actions show up in it without
        // fetching it again.
        Playlist playing = player().getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playing.repeatMode);

        // the track ends and plays again
        AppHost.idle(AppHost.TRACK_MS + 500);
        // The index is still 0 despite shuffle, because ONE_TRACK replays the current track.
        assertEquals(0, playing.getCurrentIndex());
        assertTrue(player().isPlaying());

        host.menu(station, R.id.repeat_mode_off);
        host.menu(station, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playing.shuffleMode);
        assertEquals(Playlist.RepeatMode.OFF, playing.repeatMode);
    }

    @Test
    public void shuffleAndRepeatIndicatorsGoOnFromTheModeThatIsOn() throws Exception {
        open();
        host.click(station, R.id.play);
        Playlist playing = player().getPlaylist();
        // Each click toggles shuffle, and two clicks return it to SEQUENTIAL.
        host.click(station, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
        host.click(station, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playing.shuffleMode);
        // Each click moves repeat to the next mode in this order: ONE_TRACK, ALL_TRACKS, OFF.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {
                Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            host.click(station, R.id.indicator_repeat);
            assertEquals(mode, playing.repeatMode);
        }
    }

    private MenuItem refreshItem() {
        // Walks the view tree breadth first: views grows as children are appended while i runs
        // over it, ending at the first Toolbar, or with null if there is none.
        List<View> views = new ArrayList<>(Arrays.asList(station.getWindow().getDecorView()));
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof Toolbar) {
                return ((Toolbar) views.get(i)).getMenu().findItem(R.id.refresh);
            }
            // The instanceof check in the loop condition makes a non-group view add no children.
            for (int j = 0; views.get(i) instanceof ViewGroup && j < ((ViewGroup) views.get(i)).getChildCount(); j++) {
                views.add(((ViewGroup) views.get(i)).getChildAt(j));
            }
        }
        return null;
    }

    @Test
    public void refreshExpandsThePlaylistAgainWhileItsIndicatorSpins() throws Exception {
        open();
        List<String> broadcasts = managerBroadcasts();
        shadowOf(station).clickMenuItem(R.id.refresh);
        // While the expand runs, the refresh item's action view is expanded; that is the spinning
        // indicator.
        assertTrue(refreshItem().isActionViewExpanded());
        host.settle();
        // Refresh gives only EXPANDED and SAVED, with no load, and the indicator is collapsed
        // again once work has settled.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertFalse(refreshItem().isActionViewExpanded());
        assertEquals(titles, AppHost.rows(station));
    }

    @Test
    public void upGoesBackToTheLauncher() throws Exception {
        open();
        shadowOf(station).clickMenuItem(android.R.id.home);
        // Up starts StationList and finishes the station screen.
        assertEquals(StationList.class.getName(), shadowOf(station).getNextStartedActivity().getComponent().getClassName());
        assertTrue(station.isFinishing());
    }

    @Test
    public void goToCurrentTrackTellsThereIsNone() throws Exception {
        open();
        host.menu(station, R.id.goto_current_track);
        // Nothing has been played, so the menu answers with a toast.
        assertEquals(station.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsThePlayingStream() throws Exception {
        open();
        host.click(station, R.id.play);
        host.menu(station, R.id.share);
        Intent share = shadowOf(station).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is "Listening to ", the first title, a space and the first file entry.
        assertEquals("Listening to " + titles.get(0) + " " + files[0], share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAStreamShowsTheStandInsListenerStats() throws Exception {
        // Port 0 picks a free port; the 32 is echoed back as "Max listeners: 32" below.
        StationServer standIn = new StationServer(0, 32);
        try {
            open();
            AppHost.pointAt(station, standIn.getPort());
            // a listener tuned in to the stand-in's stream
            String path = new URL(files[stream]).getPath();
            InputStream listener = new URL("http://localhost:" + standIn.getPort() + path).openStream();
            // Reading a byte proves the listener is connected before the info fetch, so the stats
            // count one listener.
            assertEquals(0xFF, listener.read());
            Dialog dialog = trackInfo(stream);
            // Closed only after the dialog is shown, when its stats have already been fetched.
            listener.close();
            // The title is followed by a blank line and "Silence on " plus the path without its
            // leading slash and with slashes as spaces, so "/a/b" gives "a b".
            assertEquals(titles.get(stream) + "\n\nSilence on " + path.substring(1).replace('/', ' '),
                AppHost.text(dialog, R.id.title_text));
            assertEquals("Stream is online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 32\n"
                + "Bitrate: 128 kbps", AppHost.text(dialog, R.id.shoutcast_text));
            assertEquals(array("_track_descriptions")[stream], AppHost.text(dialog, R.id.description_text));
        } finally {
            standIn.stop();
        }
    }

    private void tagTheFile() {
        // Keyed by the file row's URL as the arrays give it, so it matches what the app hands the
        // retriever.
        DataSource source = DataSource.toDataSource(files[file], new HashMap<String, String>());
        addMetadata(source, METADATA_KEY_ARTIST, "Stand-in");
        addMetadata(source, METADATA_KEY_ALBUM, "Station album");
        addMetadata(source, METADATA_KEY_YEAR, "2024");
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        tagTheFile();
        open();
        Dialog dialog = trackInfo(file);
        assertEquals(titles.get(file), AppHost.text(dialog, R.id.title_text));
        assertEquals("Stand-in", AppHost.text(dialog, R.id.artist_text));
        assertEquals("Station album", AppHost.text(dialog, R.id.album_text));
        assertEquals("2024", AppHost.text(dialog, R.id.year_text));
        // A file has no server stats, so that field stays empty.
        assertNull(AppHost.text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void rotationKeepsThePlayingTrackTheListAndTheTrackInfoDialog() throws Exception {
        tagTheFile();
        open();
        host.click(station, R.id.play);
        AppHost.idle(1500);
        // The dialog is left open so that the rotation has to carry it over.
        trackInfo(file);

        // Rotation creates a new activity in the same controller, so station is fetched again.
        host.rotate(screen);
        assertNotSame(station, screen.get());
        station = screen.get();
        List<String> rows = new ArrayList<>(titles);
        rows.set(0, current(0));
        assertEquals(rows, AppHost.rows(station));
        assertEquals(titles.get(0), shown(R.id.track_title));
        assertTrue(pauseShown() && player().isPlaying());
        // With the 1500 ms before the rotation, 2500 ms have passed and the time reads 0:02, as in
        // the play test, so the rotation did not restart playback.
        AppHost.idle(1000);
        assertEquals("0:02", shown(R.id.time_current));
        assertEquals("Stand-in", AppHost.text(AppHost.dialogWith(R.id.title_text), R.id.artist_text));
    }

    @Test
    public void emptyPlaylistShowsNoRowsAndPlaysNothing() throws Exception {
        // the saved copy that the manager loads holds no tracks
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(getClass().getPackage().getName() + "." + name, name)
            .build()).save(host.app, name + "_playlist.json");
        open();
        assertEquals(0, AppHost.rows(station).size());
        host.click(station, R.id.play);
        host.click(station, R.id.next);
        // With no tracks, play and next leave the service stopped.
        assertTrue(player().isStopped());
        assertFalse(pauseShown());
        // share falls back to the app's name
        host.menu(station, R.id.share);
        assertEquals("Listening to Dubstep Radio",
            shadowOf(station).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void serviceNotYetBoundLeavesPlayAloneAndMovesTheListsTrack() throws Exception {
        // Binding with ACTION_START fails, so the station never gets its AudioService.
        shadowOf(host.app).declareActionUnbindable(AudioService.ACTION_START);
        open();
        host.click(station, R.id.play);
        assertFalse(pauseShown());
        assertEquals("No track", shown(R.id.track_title));
        host.click(station, R.id.next);
        host.click(station, R.id.next);
        // Without the service, next and prev still move the marked row: two nexts end on row 1,
        // and one prev returns to row 0.
        assertEquals(current(1), AppHost.rows(station).get(1));
        host.click(station, R.id.prev);
        assertEquals(current(0), AppHost.rows(station).get(0));
        // No service was started either.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void itemIndexOutOfRangeIsIgnored() throws Exception {
        open();
        // a row that has no position (yet, or any more): a tap, a long press
        RecyclerView list = AppHost.recycler(station);
        // A holder that is created but never bound has no adapter position
        // (RecyclerView.NO_POSITION).
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        row.itemView.performClick();
        host.settle();
        assertTrue(player().isStopped());
        ContextMenuBuilder menu = new ContextMenuBuilder(station);
        row.itemView.createContextMenu(menu);
        // The unbound row adds no context-menu items.
        assertEquals(0, menu.size());
        // a share for a row past the end
        station.onContextItemSelected(menu.add(4, titles.size(), 0, R.string.audio_context_menu_share));
        assertEquals(station.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(station).getNextStartedActivity());
    }

    @Test
    public void trackInfoOfAStreamWithNoStatusPageShowsItsTitleAndIsNotAskedForAgain() throws Exception {
        // a server that has no status page: every request gets 404
        final java.util.concurrent.atomic.AtomicInteger requests = new java.util.concurrent.atomic.AtomicInteger();
        com.sun.net.httpserver.HttpServer server =
            com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            open();
            AppHost.pointAt(station, server.getAddress().getPort());
            Dialog dialog = trackInfo(stream);
            assertEquals(titles.get(stream), AppHost.text(dialog, R.id.title_text));
            assertNull(AppHost.text(dialog, R.id.shoutcast_text));
            // The first dialog asks the server exactly once.
            assertEquals(1, requests.get());
            // the stream's page is known to be missing: its info shows at once
            dialog.dismiss();
            assertTrue(trackInfo(stream).isShowing());
            // Still one request: the second dialog did not ask again.
            assertEquals(1, requests.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void savedPlaylistIsTheStationsWithItsAssetFolder() throws Exception {
        open();
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        // A fresh loader reads the file the station saved when it opened.
        saved.load(host.app, name + "_playlist.json");
        Playlist playlist = saved.getPlaylist(host.app);
        assertEquals(getClass().getPackage().getName() + "." + name, playlist.id);
        // name.substring(5) drops "Radio", so Radio52992 gives
        // "Radio52992/radio_playlist_327778_271569_52992".
        assertEquals(name + "/radio_playlist_327778_271569_" + name.substring(5), playlist.folder);
    }
}
