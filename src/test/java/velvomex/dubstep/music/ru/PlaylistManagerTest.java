/*
 * Drives Radio52992_PlaylistManager as a started service with intents built from the same action
 * and extra strings the station uses, and reads its answers from local broadcasts collected in
 * broadcasts. The manager answers from a worker thread, so await idles the main looper in short
 * sleeps for up to 10 s and removes the intent it finds. listen clears the manager's static
 * current playlist before each test, and stop destroys every controller started. One test goes
 * from a missing file through expanding and saving to a fresh load; the other covers stale,
 * unreadable and cancelled requests.
 */
package velvomex.dubstep.music.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Radio52992_PlaylistManager driven with the intents that the station Radio52992 sends, answering
 * with its local broadcasts; its playlist files are the model's (Playlist.PlaylistLoader).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of the manager's actions ("action.") and broadcasts ("broadcast.").
     */
    private static final String MANAGER = "velvomex.dubstep.music.ru.Radio52992.PlaylistManager.";
    private static final String EXTRA = "velvomex.dubstep.music.ru.PlaylistManager.extra.";
    /**
     * Name of the playlist file in the app's private file storage.
     */
    private static final String FILE = "Radio52992_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Received intents in arrival order; await removes the one it returns, so each await needs its
     * own broadcast.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final List<ServiceController<Radio52992_PlaylistManager>> started =
            new ArrayList<ServiceController<Radio52992_PlaylistManager>>();

    @Before
    public void listen() {
        // Cleared first because an expand in an earlier test leaves the static playlist set.
        Radio52992_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            // Each name becomes MANAGER + "broadcast." + name, the five answers the manager can
            // give.
            filter.addAction(MANAGER + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void stop() {
        for (ServiceController<Radio52992_PlaylistManager> controller : started) {
            // Destroyed so no manager started by one test outlives it.
            controller.destroy();
        }
    }

    /** As Radio52992.loadPlaylist(maxAgeMillisecs). */
    private Intent load(long maxAgeMillisecs) {
        Intent intent = new Intent(MANAGER + "action.LOAD", null, app, Radio52992_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // 86400000 ms is the 24 hours the station allows.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillisecs);
        return intent;
    }

    /** As Radio52992.expandPlaylist(): the header playlist becomes the manager's, then EXPAND. */
    private Intent expand() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = "Radio52992/radio_playlist_327778_271569_52992";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClass = "velvomex.dubstep.music.ru.Radio52992";
        // The header playlist has to be the manager's current one before EXPAND arrives, since the
        // intent carries only resource ids.
        Radio52992_PlaylistManager.setCurrentPlaylist(expander.build());

        Intent intent = new Intent(MANAGER + "action.EXPAND", null, app, Radio52992_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio52992_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio52992_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio52992_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio52992_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // With a filename and this flag the manager also saves, which is what makes PLAYLIST_SAVED
        // follow PLAYLIST_EXPANDED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /** startService: a new manager takes the intent on its worker thread. */
    private Radio52992_PlaylistManager start(Intent intent) {
        ServiceController<Radio52992_PlaylistManager> controller =
                Robolectric.buildService(Radio52992_PlaylistManager.class, intent).create().startCommand(0, 1);
        started.add(controller);
        // Returned so a test can send more commands to this very instance.
        return controller.get();
    }

    /** Idles the main looper, where the local broadcasts arrive, until one with this name came. */
    private Intent await(String name) throws InterruptedException {
        // Deadline of 10 s; each round idles the looper, scans, then sleeps 5 ms in the loop's
        // update step.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals(MANAGER + "broadcast." + name)) {
                    // Removing during the for-each is fine only because the loop returns at once
                    // and never iterates again.
                    broadcasts.remove(intent);
                    return intent;
                }
            }
        }
        throw new AssertionError("no " + name + " broadcast; got " + broadcasts);
    }

    @Test
    public void stationLoadExpandSaveLoadRoundTrip() throws Exception {
        // First start: no file yet, so the station is told NOT_LOADED and expands.
        start(load(86400000L));
        // No file exists yet, so the status is NOT_FOUND.
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        start(expand());
        // The expanded playlist's id is the application's class name, as the expander was built
        // from app.
        assertEquals(app.getClass().getName(), await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(FILE, await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        // The saved status is persisted and readable through the static readStatus.
        assertEquals(PlaylistStatus.SAVED, Radio52992_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath(FILE).exists());

        // Next start: the saved file loads fresh.
        Radio52992_PlaylistManager.setCurrentPlaylist(null);
        start(Radio52992_PlaylistManager.createLoadIntent(app, FILE));
        Intent loaded = await("PLAYLIST_LOADED");
        assertEquals(app.getClass().getName(), loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A load right after saving is within the age limit, hence FRESH.
        assertEquals(PlaylistStatus.FRESH, Radio52992_PlaylistManager.readStatus(app));

        Playlist playlist = Radio52992_PlaylistManager.getCurrentPlaylist();
        String[] files = app.getResources().getStringArray(R.array.Radio52992_track_files);
        String[] titles = app.getResources().getStringArray(R.array.Radio52992_track_titles);
        assertEquals(files.length, playlist.size());
        assertEquals("Radio52992/radio_playlist_327778_271569_52992", playlist.folder);
        // Every saved item matches the resource arrays by index, so the save and load keep order
        // and titles.
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], playlist.getItem(i).uri);
            assertEquals(titles[i], playlist.getItem(i).title);
        }
        // The arrays' types: two live streams, then a file.
        assertTrue(playlist.getItem(0).type.isLiveStream());
        assertFalse(playlist.getItem(2).type.isLiveStream());
        assertTrue(playlist.getItem(2).isDownloadable());
    }

    @Test
    public void staleUnreadableAndCancelledLoadsAndCancelledExpand() throws Exception {
        // A file saved long ago is STALE for the station's one-day limit.
        FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        // A valid playlist whose timestamp of 1000 lies far more than one day before now.
        out.write("{\"playlist\":{\"identifier\":\"old\",\"title\":\"Old\",\"timestamp\":1000,\"track\":[]}}".getBytes("UTF-8"));
        out.close();
        start(load(86400000L));
        assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // A stale file is not adopted as the current playlist.
        assertNull(Radio52992_PlaylistManager.getCurrentPlaylist());

        // A file that is no playlist fails to load: NOT_LOADED, with ERROR_LOADING.
        out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write("not a playlist".getBytes("UTF-8"));
        out.close();
        // The content does not parse, so the status is ERROR_LOADING rather than STALE.
        start(load(0L));
        assertEquals("ERROR_LOADING", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // CANCEL marks the running manager: its next load and expand report cancelled.
        Radio52992_PlaylistManager manager = start(new Intent(MANAGER + "action.CANCEL", null, app, Radio52992_PlaylistManager.class));
        // Called directly on the cancelled instance with a new start id; the load reports through
        // ERROR, not PLAYLIST_NOT_LOADED.
        manager.onStartCommand(load(0L), 0, 2);
        assertEquals("CANCELLED_LOADING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        manager.onStartCommand(expand(), 0, 3);
        Intent error = await("ERROR");
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        // A cancelled expand still names the header playlist's id.
        assertEquals(app.getClass().getName(), error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // the cancelled expand ends there: the next error is the next request's
        manager.onStartCommand(load(0L), 0, 4);
        // Start id 4: this ERROR belongs to the new load, showing the expand sent nothing more.
        assertEquals("CANCELLED_LOADING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
    }
}
