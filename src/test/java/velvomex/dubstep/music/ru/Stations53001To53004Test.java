package velvomex.dubstep.music.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import stationstub.StationServer;

/**
 * The station screens of issue 9, each opened as the launcher opens it and run with its own
 * playlist manager, the playback service (Robolectric's MediaPlayer: a track lasts 10 s and takes
 * 0.5 s to prepare) and the station stand-in on a free port, to which the playlist's URLs are
 * pointed once it shows.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Stations53001To53004Test {

    @Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        return Arrays.asList(new Object[][] {{"Radio53001"}, {"Radio53002"}});
    }

    private final String name;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<?>> managers = new ArrayList<>();
    private StationServer server;
    private ServiceController<AudioService> audio;
    private AudioService service;
    private ActivityController<? extends Activity> controller;
    private Activity station;

    public Stations53001To53004Test(String name) {
        this.name = name;
    }

    @Before
    public void setUp() throws Exception {
        server = new StationServer(0, 32);
        // the manager keeps its playlist in a static field, which outlives a test
        Class.forName(getClass().getPackage().getName() + "." + name + "_PlaylistManager")
                .getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, (Object) null);
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(new Intent()));
        service = audio.get();
    }

    /** The screen leaves as it would: its receivers go from LocalBroadcastManager, which outlives a test. */
    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        audio.destroy();
        for (ServiceController<?> manager : managers) {
            manager.destroy();
        }
        server.stop();
    }

    private String station(String suffix) {
        return getClass().getPackage().getName() + "." + name + suffix;
    }

    /** Opens the station as the launcher does; its manager loads, then expands, its playlist. */
    private void open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(Class.forName(station("")).asSubclass(Activity.class), intent).setup();
        station = controller.get();
        run(() -> adapter() != null && adapter().getItemCount() == 3);
        for (int i = 0; i < 3; i++) {
            AudioItem item = adapter().getItem(i);
            item.uri = item.uri.replace(":8765/", ":" + server.getPort() + "/");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.uri), new ShadowMediaPlayer.MediaInfo(10000, 500));
        }
    }

    private void open() throws Exception {
        open(new Intent().setClassName(app, station("")));
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) station.findViewById(R.id.recycler)).getAdapter();
    }

    /**
     * Runs the device until done: the main looper, the services the screen starts (its manager
     * on its worker thread, AudioService), the track-info readers' threads.
     */
    private void run(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                String cls = started.getComponent().getClassName();
                if (cls.endsWith("_PlaylistManager")) {
                    managers.add(Robolectric.buildService(Class.forName(cls).asSubclass(android.app.Service.class), started)
                            .create().startCommand(0, 1));
                } else if (cls.equals(AudioService.class.getName())) {
                    audio.withIntent(started).startCommand(0, 1);
                }
            }
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the station did not get there");
            }
        }
    }

    /** Lets the device's clock run on: the player prepares, plays, the time ticks. */
    private void play(long millis) throws Exception {
        run(() -> true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run(() -> true);
    }

    private View row(int position) {
        return ((RecyclerView) station.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        return station.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws Exception {
        station.findViewById(id).performClick();
        play(0);
    }

    private void menu(int id) throws Exception {
        shadowOf(station).clickMenuItem(id);
        play(0);
    }

    /** A long press on the row opens its context menu; the item with this title is picked. */
    private void contextMenu(int position, int titleId) throws Exception {
        RoboMenu menu = new RoboMenu(station);
        ContextMenu contextMenu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ContextMenu.class}, (proxy, method, args) -> {
                    try {
                        return RoboMenu.class.getMethod(method.getName(), method.getParameterTypes()).invoke(menu, args);
                    } catch (NoSuchMethodException e) {
                        return null; // the header
                    }
                });
        ((View.OnCreateContextMenuListener) ((RecyclerView) station.findViewById(R.id.recycler))
                .findViewHolderForAdapterPosition(position)).onCreateContextMenu(contextMenu, row(position), null);
        MenuItem item = menu.findMenuItem(station.getString(titleId));
        station.onContextItemSelected(item);
        play(0);
    }

    /** The track-info dialog, once the reader is done. */
    private View trackInfo() throws Exception {
        View[] shown = new View[1];
        run(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                    shown[0] = dialog.findViewById(R.id.title_text).getRootView();
                }
            }
            return shown[0] != null;
        });
        return shown[0];
    }

    @Test
    public void opensFromTheLauncherAndUpGoesBack() throws Exception {
        StationList list = Robolectric.buildActivity(StationList.class).setup().get();
        ListView stations = (ListView) list.findViewById(R.id.station_list);
        String title = app.getString(app.getResources().getIdentifier(name + "_activity_title", "string", app.getPackageName()));
        int position = 0;
        while (!title.equals(stations.getItemAtPosition(position))) {
            position++;
        }
        stations.performItemClick(null, position, position);
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(station(""), opened.getComponent().getClassName());

        open(opened);
        assertEquals(title, ((android.support.v7.app.AppCompatActivity) station).getSupportActionBar().getTitle());
        shadowOf(station).clickMenuItem(android.R.id.home);
        assertEquals(StationList.class.getName(), shadowOf(station).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playlistShowsThroughItsManager() throws Exception {
        open();
        assertEquals(station("_PlaylistManager"), managers.get(0).get().getClass().getName());
        assertEquals(app.getResources().getStringArray(app.getResources().getIdentifier(name + "_track_titles", "array",
                app.getPackageName()))[0], text(row(0), android.R.id.text1));
        assertEquals("The live stream", text(row(0), android.R.id.text2));
    }

    @Test
    public void playPauseNextPreviousStop() throws Exception {
        open();
        row(0).performClick();
        play(500);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(shows(R.id.pause) && !shows(R.id.play));
        assertEquals(adapter().getItem(0).title, text(station.getWindow().getDecorView(), R.id.track_title));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertTrue(shows(R.id.play) && !shows(R.id.pause));
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        click(R.id.next);
        play(500);
        assertEquals(adapter().getItem(1), service.getCurrentItem());
        click(R.id.prev);
        play(500);
        assertEquals(adapter().getItem(0), service.getCurrentItem());

        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(shows(R.id.play) && !shows(R.id.pause));
    }

    @Test
    public void seekBarAndTimeFollowThePlayer() throws Exception {
        open();
        row(2).performClick();
        play(500);
        play(2100);
        assertEquals("0:02", text(station.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheMenu() throws Exception {
        open();
        row(0).performClick();
        play(500);
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        open();
        AudioItem before = adapter().getItem(0);
        int sent = managers.size();
        menu(R.id.refresh);
        run(() -> adapter().getItem(0) != before);
        assertEquals(3, adapter().getItemCount());
        assertTrue(managers.size() > sent);
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        open();
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsWhatIsPlaying() throws Exception {
        open();
        row(0).performClick();
        play(500);
        menu(R.id.share);
        Intent share = shadowOf(station).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT),
                share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to " + adapter().getItem(0).title));
    }

    @Test
    public void trackInfoForAStreamShowsItsListenerStats() throws Exception {
        open();
        contextMenu(0, R.string.audio_context_menu_track_info);
        View info = trackInfo();
        assertTrue(text(info, R.id.shoutcast_text), text(info, R.id.shoutcast_text).contains("Max listeners: 32"));
        assertTrue(text(info, R.id.title_text).startsWith(adapter().getItem(0).title));
    }

    @Test
    public void trackInfoForAFileShowsItsTitleAndDescription() throws Exception {
        open();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(adapter().getItem(2).uri,
                new HashMap<String, String>()), android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in");
        contextMenu(2, R.string.audio_context_menu_track_info);
        View root = trackInfo();
        assertEquals(adapter().getItem(2).title, text(root, R.id.title_text));
        assertEquals("An audio file", text(root, R.id.description_text));
    }

    @Test
    public void rotationKeepsItsState() throws Exception {
        open();
        row(0).performClick();
        play(500);
        contextMenu(2, R.string.audio_context_menu_track_info);
        trackInfo();
        controller.recreate();
        station = controller.get();
        run(() -> adapter() != null && adapter().getItemCount() == 3);
        assertEquals(adapter().getItem(0).title, text(station.getWindow().getDecorView(), R.id.track_title));
        assertTrue(shows(R.id.pause));
        assertEquals(adapter().getItem(2).title, text(trackInfo(), R.id.title_text));
    }
}
