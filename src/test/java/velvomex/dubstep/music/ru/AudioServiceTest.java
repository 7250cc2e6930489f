/*
 * Drives AudioService under Robolectric with the intents a station sends, and checks the
 * broadcasts it answers with and the state it reports. setUp resets the support
 * LocalBroadcastManager, builds the station's playlist and gives each track shadow media info. It
 * then registers one receiver that turns each broadcast into a "NAME value" line in events, and
 * creates the service, reaching the instance through its binder. Tests usually call adopt first,
 * then send command intents and advance the paused main looper with idle so the shadowed player
 * prepares and completes. take drains events, so each assertion sees only the broadcasts since the
 * last one. The playlist-loading tests start the playlist manager services themselves and poll
 * with awaitEvents.
 */
package velvomex.dubstep.music.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService driven by the intents a station sends, with Robolectric's MediaPlayer shadow as
 * the device: each track lasts 10 s and takes 0.5 s to prepare.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The station's class name: used as the playlist id and owner class, and compared with the
     * component that the notification reopens.
     */
    private static final String STATION = "velvomex.dubstep.music.ru.Radio52992";

    private final Application app = RuntimeEnvironment.getApplication();
    /** What came back: "ACTION value" per broadcast, with its main extra. */
    private final List<String> events = new ArrayList<>();
    /**
     * Built in setUp and handed to the service by adopt; tests read its current index directly, so
     * this object is the one the service advances.
     */
    private Playlist playlist;
    private ServiceController<AudioService> controller;
    /**
     * The instance a bound client receives through the binder's reference, not the controller's
     * own accessor.
     */
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        // a fresh LocalBroadcastManager: the one a station test leaves in the support library's
        // static still holds the receivers of its screens
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // The null target addresses the static field, so the next getInstance call builds a new
        // manager with no receivers left over from earlier tests.
        instance.set(null, null);
        // the station's playlist from its resource arrays: live, night (streams) and an mp3
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(STATION, "Radio52992/radio_playlist");
        // Owner class is the station, the class name the notification's reopen intent is later
        // checked against.
        expander.ownerClass = STATION;
        playlist = expander.fromResources(app, R.array.Radio52992_track_files, R.array.Radio52992_track_titles,
                R.array.Radio52992_track_descriptions, R.array.Radio52992_track_types).build();
        for (int i = 0; i < playlist.size(); i++) {
            // Keyed by the same data source the service opens for the item's uri: a 10000 ms track
            // that needs 500 ms to prepare, which is why tests idle 500 to reach Playing and 10500
            // for one whole track.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getItem(i).uri),
                    new ShadowMediaPlayer.MediaInfo(10000, 500));
        }
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        // A filter matches only intents whose categories it all contains, so the default category
        // is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Keeps the text after the last dot: an action ending in ".STATE_CHANGED" yields
                // "STATE_CHANGED", the prefix the expected lists use.
                String name = action.substring(action.lastIndexOf('.') + 1);
                if (action.equals(AudioService.BROADCAST_STATE_CHANGED)) {
                    // Every state broadcast must carry player type 3, the type set at start and by
                    // adopt; a mismatch throws from inside the receiver while the looper
                    // dispatches.
                    assertEquals(3, intent.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0));
                    events.add(name + " " + intent.getStringExtra(AudioService.EXTRA_STATE));
                } else if (action.equals(AudioService.BROADCAST_POSITION_CHANGED)) {
                    // -1 stands for a missing extra, so an absent position shows as
                    // "POSITION_CHANGED -1".
                    events.add(name + " " + intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
                } else if (action.equals(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED)) {
                    events.add(name + " " + intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
                } else if (action.equals(AudioService.BROADCAST_TRACK_CHANGED)) {
                    events.add(name + " " + intent.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
                } else {
                    // Only the error action reaches this branch, as the filter admits just these
                    // five actions.
                    events.add(name + " " + intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
                }
            }
        }, filter);

        // bound as a station binds it in onStart, which then hands over its playlist
        Intent start = new Intent(AudioService.ACTION_START).putExtra(AudioService.EXTRA_PLAYER_TYPE, 3);
        // create runs onCreate only; no start command is delivered until send.
        controller = Robolectric.buildService(AudioService.class, start).create();
        // onBind is called directly with the same start intent a station would bind with.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).reference.get();
    }

    private void send(Intent intent) {
        // Flags 0 and start id 1 on every call; the controller's intent is replaced by the command
        // being sent.
        controller.withIntent(intent).startCommand(0, 1);
        // Runs the tasks due now, so broadcasts posted by the command are recorded before the
        // caller's take.
        idle(0);
    }

    private void idle(long millis) {
        // Advances the looper clock and runs everything scheduled in that span, which is how the
        // shadowed preparation, position and completion happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> take() {
        // Copied before clearing so the returned list survives later broadcasts.
        List<String> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }

    private void adopt() {
        // Same steps a station takes after binding: playlist first, then player type and the
        // autoplay flag.
        service.setPlaylist(playlist);
        service.playerType = 3;
        service.setAutoPlay(false);
    }

    @Test
    public void playPauseNextStop() {
        adopt();
        send(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0)
                .putExtra(AudioService.EXTRA_PLAYER_TYPE, 3));
        // Order matters: track change, then its title, then Preparing, all before any time passes.
        assertEquals(Arrays.asList("TRACK_CHANGED 0", "NOW_PLAYING_TEXT_CHANGED Dubstep Radio 1 Live",
                "STATE_CHANGED Preparing"), take());
        // Until preparation finishes the position is -1; the first item is a stream.
        assertTrue(service.isPlaying() && service.isStreaming() && service.getPosition() == -1);
        idle(500);
        // 500 ms is exactly the preparation time, giving Playing and a position of 0.
        assertEquals(Arrays.asList("STATE_CHANGED Playing", "POSITION_CHANGED 0"), take());
        idle(2000);
        // After 2000 ms of playback the shadow player's position is 2000.
        assertEquals(2000, service.getPosition());
        assertEquals("Dubstep Radio 1 Live", service.getNowPlayingText());

        // in the foreground, with a notification that reopens the station
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(STATION, reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));

        send(new Intent(service.getPauseAction()));
        // Pausing sends only the state change, and 3000 ms of idling leaves the position at 2000.
        assertEquals(Arrays.asList("STATE_CHANGED Paused"), take());
        idle(3000);
        assertEquals(2000, service.getPosition());

        // the play button sends the current index: the paused track goes on
        send(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
        // Only Playing comes back, with no track change or Preparing, so the paused player resumes
        // instead of reopening.
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), take());

        send(new Intent(service.getNextAction()));
        // 500 ms covers the next track's preparation, so all five broadcasts below arrive.
        idle(500);
        assertEquals(Arrays.asList("TRACK_CHANGED 1", "NOW_PLAYING_TEXT_CHANGED Dubstep Radio 1 Night",
                "STATE_CHANGED Preparing", "STATE_CHANGED Playing", "POSITION_CHANGED 0"), take());
        assertEquals(1, playlist.getCurrentIndex());

        send(new Intent(service.getStopAction()));
        // Stop clears the now-playing text and broadcasts position 0, yet getPosition reports -1
        // afterwards; the service leaves the foreground and stops itself.
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED ", "STATE_CHANGED Stopped", "POSITION_CHANGED 0"), take());
        assertTrue(service.isStopped() && !service.hasTrack() && service.getPosition() == -1);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** The tracks the service moved to, by the playlist's order, as each one ends. */
    private List<Integer> playToEnd(int first, int tracks) {
        send(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, first));
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < tracks; i++) {
            // Each round of 10500 ms is one 10000 ms track plus the next one's 500 ms preparation.
            idle(10500);
        }
        for (String event : take()) {
            if (event.startsWith("TRACK_CHANGED")) {
                // Skips "TRACK_CHANGED " (13 letters and a space, 14 characters); the first
                // track's own change is included, so three ended tracks with repeat on give four
                // entries.
                order.add(Integer.valueOf(event.substring(14)));
            }
        }
        return order;
    }

    @Test
    public void completionFollowsRepeatAndShuffle() {
        adopt();
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // From index 1 with three tracks ending: 1, then 2, wraps to 0, then 1, since ALL_TRACKS
        // goes round after the last item.
        assertEquals(Arrays.asList(1, 2, 0, 1), playToEnd(1, 3));
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(10500);
        assertEquals(1, playlist.getCurrentIndex());
        // ONE_TRACK: after one more track ends the index stays 1 and its track change is broadcast
        // again.
        assertTrue(take().contains("TRACK_CHANGED 1"));
        // repeat off: the last track ends playback
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Two track lengths: track 1 ends and moves to 2, then track 2 ends with nothing after it,
        // so playback stops.
        idle(2 * 10500);
        assertTrue(take().contains("TRACK_CHANGED 2"));
        assertTrue(service.isStopped());

        // shuffle: each track once, from the one asked for, then stop
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Repeat is still OFF, so after three tracks from index 2 the round is used up and the
        // service stops.
        List<Integer> order = playToEnd(2, 3);
        assertEquals(3, order.size());
        assertEquals(2, (int) order.get(0));
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(order));
        assertTrue(service.isStopped());
    }

    /** Runs the manager on the LOAD intent that the PLAY's PendingIntent started, as Android would. */
    private void runStartedManager() throws InterruptedException {
        // The shadow application records the service the PLAY's PendingIntent started; it must
        // target the manager.
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(Radio52992_PlaylistManager.class.getName(), load.getComponent().getClassName());
        Robolectric.buildService(Radio52992_PlaylistManager.class, load).create().startCommand(0, 1);
        awaitEvents();
    }

    /** Waits for the broadcasts that a manager's worker thread has the main thread send. */
    private void awaitEvents() throws InterruptedException {
        for (int i = 0; i < 500 && events.isEmpty(); i++) {
            // Sleeping lets the manager's worker thread run; idle(0) then delivers what it posted
            // to the main looper. Gives up after about 5 s without failing, leaving the next
            // assertion to catch it.
            Thread.sleep(10);
            idle(0);
        }
    }

    /** A PLAY sent from a PendingIntent (by the cache) after the station is gone: its playlist is loaded first. */
    @Test
    public void playWaitsForItsPlaylistToLoad() throws Exception {
        // Writes the file the load intent names, so the manager can load it.
        new Playlist.PlaylistLoader(playlist).save(app, "Radio52992_playlist.json");
        // No adopt here: the PLAY carries the playlist id, manager prefix, title and a
        // PendingIntent that loads the playlist.
        Intent play = new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
                .putExtra(AudioService.EXTRA_PLAYER_TYPE, 3)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, STATION)
                .putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Radio52992_PlaylistManager.getPrefix())
                .putExtra(AudioService.EXTRA_TITLE, "Dubstep Radio 1 Track")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 0,
                        Radio52992_PlaylistManager.createLoadIntent(app, "Radio52992_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        send(play);
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED Dubstep Radio 1 Track"), take());
        // Only the title is broadcast and no playlist is attached: the PLAY waits.
        assertNull(service.getPlaylist());
        runStartedManager();
        assertEquals(STATION, service.getPlaylist().id);
        // The loaded playlist takes the index 2 from the waiting PLAY.
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(take().contains("STATE_CHANGED Preparing"));

        // a playlist file that is not there ends the wait with an error
        send(play.putExtra(AudioService.EXTRA_PLAYLIST_ID, "another").putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                PendingIntent.getService(app, 1, Radio52992_PlaylistManager.createLoadIntent(app, "none.json"), PendingIntent.FLAG_IMMUTABLE)));
        // Drops the broadcasts of the second PLAY itself.
        take();
        runStartedManager();
        assertEquals(Arrays.asList("ERROR The playlist could not be loaded."), take());
    }

    /** A waiting PLAY takes the playlist that a manager has just expanded, not the header it expanded. */
    @Test
    public void playWaitingForItsPlaylistTakesTheExpandedOne() throws Exception {
        // A header playlist with the station's id and name but no tracks added becomes this
        // manager's current one.
        Radio52994_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(STATION, "Radio52992/radio_playlist").build());
        // No load intent: the PLAY can only wait for a playlist with this id to appear.
        send(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
                .putExtra(AudioService.EXTRA_PLAYER_TYPE, 3).putExtra(AudioService.EXTRA_PLAYLIST_ID, STATION));
        Intent expand = new Intent(Radio52994_PlaylistManager.EXPAND_ACTION, null, app, Radio52994_PlaylistManager.class)
                .putExtra(Radio52994_PlaylistManager.FILES_RES_ID_EXTRA, R.array.Radio52992_track_files)
                .putExtra(Radio52994_PlaylistManager.TITLES_RES_ID_EXTRA, R.array.Radio52992_track_titles)
                .putExtra(Radio52994_PlaylistManager.DESCRIPTIONS_RES_ID_EXTRA, R.array.Radio52992_track_descriptions)
                .putExtra(Radio52994_PlaylistManager.TRACK_TYPES_RES_ID_EXTRA, R.array.Radio52992_track_types);
        Robolectric.buildService(Radio52994_PlaylistManager.class, expand).create().startCommand(0, 1);
        awaitEvents();
        // Cleared so the manager's static playlist does not carry into other tests.
        Radio52994_PlaylistManager.setCurrentPlaylist(null);
        assertTrue(take().contains("STATE_CHANGED Preparing"));
        // The size matches the fully expanded station playlist, so the service took the expanded
        // result.
        assertEquals(playlist.size(), service.getPlaylist().size());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void unplayableTrackStopsWithError() {
        // Opening the first track's data source now throws this IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItem(0).uri), new IOException("refused"));
        adopt();
        send(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0));
        List<String> events = take();
        // The error is the last broadcast, after the stop it causes.
        assertEquals("ERROR Unable to play Dubstep Radio 1 Live.", events.get(events.size() - 1));
        assertTrue(events.contains("STATE_CHANGED Stopped"));
        assertTrue(service.isStopped());
    }
}
