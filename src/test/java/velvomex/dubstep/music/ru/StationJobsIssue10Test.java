package velvomex.dubstep.music.ru;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import stationstub.StationServer;

/**
 * The jobs of the stations Radio53005 ... Radio53008 on their screens, as a user does them: the
 * launcher opens the station, its own playlist manager loads and expands its playlist, the
 * controls drive AudioService (Robolectric's MediaPlayer shadow plays, each track lasting 10 s
 * and preparing in 0.5 s), the options menu sets the modes and shares, the context menu shows
 * track info from the station stand-in, and a rotation keeps the state.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationJobsIssue10Test {

    @Parameters(name = "{0}")
    public static List<Object[]> stations() {
        return Arrays.asList(new Object[][] {{"Radio53005", "14"}, {"Radio53006", "15"},
            {"Radio53007", "16"}, {"Radio53008", "17"}});
    }

    private final String station;
    /** The station's titles: "Dubstep Radio N", its tracks "Dubstep Radio N Live" ... */
    private final String name;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> managerActions = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private ServiceController<AudioService> audio;
    private AudioService service;
    private StationServer stand;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private int startId;

    public StationJobsIssue10Test(String station, String number) {
        this.station = station;
        this.name = "Dubstep Radio " + number;
    }

    @Before
    public void setUp() throws Exception {
        Class.forName(pkg() + station + "_PlaylistManager").getDeclaredMethod("setCurrentPlaylist", Playlist.class)
            .invoke(null, (Object) null);
        // the playback service the station binds in onStart
        Intent start = new Intent(AudioService.ACTION_START);
        audio = Robolectric.buildService(AudioService.class, start).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
            audio.get().onBind(start));
        service = audio.get();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        for (ServiceController<?> started : services) {
            started.destroy();
        }
        audio.destroy();
        if (stand != null) {
            stand.stop();
        }
    }

    private String pkg() {
        return "velvomex.dubstep.music.ru.";
    }

    /**
     * Runs what the station starts (its playlist manager, the playback service) and idles the
     * main looper, until the condition holds; at most 10 s.
     */
    private void run(BooleanSupplier until) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                String target = started.getComponent().getClassName();
                if (target.equals(AudioService.class.getName())) {
                    audio.withIntent(started).startCommand(0, ++startId);
                } else if (target.endsWith("_PlaylistManager")) {
                    managerActions.add(started.getAction().substring(started.getAction().lastIndexOf('.') + 1));
                    services.add(Robolectric.buildService(Class.forName(target).asSubclass(android.app.Service.class),
                        started).create().startCommand(0, ++startId));
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (until.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Opens the station as the launcher does and waits for its playlist and the service. */
    private void open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(Class.forName(pkg() + station).asSubclass(Activity.class), intent)
            .setup();
        activity = controller.get();
        run(() -> rows() == 3 && service.getPlaylist() != null);
        for (int i = 0; i < 3; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item(i).uri), new ShadowMediaPlayer.MediaInfo(10000, 500));
        }
    }

    private void open() throws Exception {
        open(new Intent().setClassName(app, pkg() + station));
    }

    private RecyclerView recycler() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private int rows() {
        return recycler().getAdapter() == null ? 0 : recycler().getAdapter().getItemCount();
    }

    private AudioItem item(int row) {
        return ((PlaylistAdapter) recycler().getAdapter()).getItem(row);
    }

    /** Taps a row of the playlist. */
    private void tap(int row) {
        RecyclerView list = recycler();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
    }

    /** The context menu's entry of a row: its group is the action, its id the row. */
    private void contextMenu(int group, int row) {
        RoboMenuItem entry = new RoboMenuItem(row);
        entry.setGroupId(group);
        activity.onContextItemSelected(entry);
    }

    private Object field(String field) {
        try {
            java.lang.reflect.Field declared = activity.getClass().getDeclaredField(field);
            declared.setAccessible(true);
            return declared.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The track-info dialog's text, or null before it is shown. */
    private String info(int id) {
        Dialog info = shadowOf(activity).getDialogById(2);
        return info == null ? null : ((TextView) info.findViewById(id)).getText().toString();
    }

    /** The station stand-in serves the playlist: the items' URLs are moved to its port. */
    private void standIn() throws Exception {
        stand = new StationServer(0, 32);
        for (int i = 0; i < 3; i++) {
            item(i).uri = item(i).uri.replace(":8765/", ":" + stand.getPort() + "/");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item(i).uri), new ShadowMediaPlayer.MediaInfo(10000, 500));
        }
        addMetadata(DataSource.toDataSource(item(2).uri, new HashMap<String, String>()), METADATA_KEY_ARTIST, "Stand-in");
    }

    private String sharedText() {
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensFromTheLauncherWithItsPlaylistAndUpGoesBack() throws Exception {
        StationList launcher = Robolectric.buildActivity(StationList.class).setup().get();
        ListView stations = (ListView) launcher.findViewById(R.id.station_list);
        int row = 0;
        while (!name.equals(stations.getItemAtPosition(row))) {
            row++;
        }
        stations.performItemClick(stations.getAdapter().getView(row, null, stations), row, row);
        open(shadowOf(launcher).getNextStartedActivity());
        assertEquals(name, controller.get().getTitle().toString());

        // no saved playlist: the manager's load fails, its expand builds it from the arrays and saves it
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions);
        assertEquals(name + " Live", item(0).title);
        assertEquals("An audio file", item(2).description);
        assertTrue(new File(app.getFilesDir(), station + "_playlist.json").exists());

        menu(android.R.id.home);
        assertEquals(StationList.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void controlsPlayPauseStepAndStop() throws Exception {
        open();
        tap(0);
        run(() -> service.isPlaying());
        idle(500);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(name + " Live", text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        idle(2500);
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        run(() -> service.isPaused());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        int position = service.getPosition();
        idle(1000);
        assertEquals(position, service.getPosition());

        click(R.id.play);
        run(() -> service.getState() == AudioService.PlaybackState.Playing);
        click(R.id.next);
        run(() -> name.concat(" Night").equals(text(R.id.track_title)));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        run(() -> name.concat(" Live").equals(text(R.id.track_title)));

        click(R.id.stop);
        run(() -> service.isStopped());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void modesShareRefreshAndCurrentTrack() throws Exception {
        open();
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        assertEquals("ALL_TRACKS", app.getSharedPreferences(pkg() + "AudioActivity", 0).getString("REPEAT_MODE", null));
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        // nothing chosen yet: the app's name is shared
        menu(R.id.share);
        assertEquals("Listening to Dubstep Radio", sharedText());
        menu(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());

        tap(2);
        run(() -> service.isPlaying());
        menu(R.id.share);
        assertEquals("Listening to " + name + " Track " + item(2).uri, sharedText());
        // a row's own share entry
        contextMenu(4, 0);
        assertEquals("Listening to " + name + " Live " + item(0).uri, sharedText());

        // refresh: the manager expands the arrays again, the playing track stays current
        Playlist before = service.getPlaylist();
        managerActions.clear();
        menu(R.id.refresh);
        run(() -> service.getPlaylist() != before);
        assertEquals(Arrays.asList("EXPAND"), managerActions);
        assertEquals(3, rows());
        assertTrue(service.getPlaylist().isCurrentIndex(2) && service.isPlaying());
    }

    @Test
    public void trackInfoOfAStreamAndOfAFile() throws Exception {
        open();
        standIn();
        contextMenu(6, 0);
        run(() -> "The live stream".equals(info(R.id.description_text)));
        assertEquals(name + " Live", info(R.id.title_text));
        String stats = info(R.id.shoutcast_text);
        assertTrue(stats, stats.startsWith("Stream is online\nListeners: 0 (0 unique)") && stats.endsWith("Bitrate: 128 kbps"));
        AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(false, field("showingTrackInfo"));
        // Android prepares a managed dialog on each show, Robolectric's showDialog only on its first
        activity.removeDialog(2);

        contextMenu(6, 2);
        run(() -> "An audio file".equals(info(R.id.description_text)));
        dialog = (AlertDialog) shadowOf(activity).getDialogById(2);
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        // Radio53008 shows a file's own title and description only; the others add its tags
        if (station.equals("Radio53008")) {
            assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        } else {
            assertEquals("Stand-in", info(R.id.artist_text));
        }
    }

    @Test
    public void rotationKeepsPlaybackAndTrackInfo() throws Exception {
        open();
        standIn();
        tap(1);
        run(() -> service.isPlaying());
        idle(1500);
        contextMenu(6, 1);
        run(() -> "The night stream".equals(info(R.id.description_text)));

        controller.recreate();
        activity = controller.get();
        managerActions.clear();
        run(() -> rows() == 3 && service.getPlaylist() == field("playlist"));
        // saved on stop, then loaded (and saved back): the service's track is the current one
        assertEquals(Arrays.asList("SAVE", "LOAD", "SAVE"), managerActions);
        assertTrue(service.getPlaylist().isCurrentIndex(1));
        assertEquals(name + " Night", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertEquals(true, field("showingTrackInfo"));
        assertEquals(name + " Night", field("trackInfoTitle"));
        assertTrue(((String) field("trackInfoShoutcast")).startsWith("Stream is online"));
        idle(1000);
        assertEquals("0:02", text(R.id.time_current));
    }
}
