/*
 * Tests AudioCacheService under Robolectric against a local HttpServer that sends 100,000 bytes in
 * two writes, the first 70,000 and then the rest. Paths starting with /slow pause between the
 * writes until the resume latch is released; /missing gets a 404 and .html pages get text/html. A
 * LocalBroadcastManager receiver collects the service's broadcasts into events, and last returns
 * the newest one of a kind. runServicesUntil plays Android's part by starting each recorded
 * service intent on one instance per class and idling the main looper until a condition holds.
 * tearDown undoes the shared state so each test starts fresh.
 */
package velvomex.dubstep.music.ru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * The download cache as the stations use it: DOWNLOAD / DELETE intents and the bound service's
 * calls, with the helper services run as Android would run them (Robolectric only records a
 * startService), against an HTTP server on a free local port.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix that the service's actions, extras and broadcast names are built on.
     */
    private static final String P = "velvomex.dubstep.music.ru.";
    /**
     * The served track; setUp fills it with (byte) i, a repeating 256-value pattern, so a copy
     * that is short or shifted fails assertArrayEquals.
     */
    private static final byte[] TRACK = new byte[100_000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every recorded broadcast, oldest first; last scans it from the end, and tests clear it to
     * see only later events.
     */
    private final List<Intent> events = new ArrayList<>();
    /**
     * One controller per service class, as Android keeps one instance; tearDown destroys them all.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(intent);
        }
    };
    /**
     * Holds /slow responses after their first 70,000 bytes; it counts down only once, so after
     * release every later slow request runs straight through.
     */
    private final CountDownLatch resume = new CountDownLatch(1);
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Refilled in every setUp with the same values, so every test sees identical bytes.
        for (int i = 0; i < TRACK.length; i++)
            TRACK[i] = (byte) i;
        // Port 0 makes the system pick a free port; url reads it back from the server's address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A pool thread per exchange, so a response held on the latch does not block other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Chosen by path alone and set before the status line, so the 404 carries it too.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            if (path.startsWith("/missing")) {
                // Length -1 means no body is sent.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The full length is announced up front, so a paused response looks like a slow
                // download rather than a short one.
                exchange.sendResponseHeaders(200, TRACK.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    // The first write alone is past 65,536, the progress that the cancel test
                    // waits for.
                    out.write(TRACK, 0, 70_000);
                    out.flush();
                    // the slow track waits here until the test lets it go on
                    if (path.startsWith("/slow"))
                        resume.await(10, TimeUnit.SECONDS);
                    out.write(TRACK, 70_000, TRACK.length - 70_000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            exchange.close();
        });
        server.start();

        IntentFilter filter = new IntentFilter();
        // Every broadcast kind that any test checks, all under the P + "AudioCache.broadcast."
        // prefix.
        for (String event : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                "CANCELLED", "SAVED", "LOADED", "STATUS_CHANGE"})
            filter.addAction(P + "AudioCache.broadcast." + event);
        // An IntentFilter rejects an intent carrying a category the filter lacks, so the default
        // category is listed here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Only create(): no command has run yet, so each test drives the service through start or
        // direct calls.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        running.put(AudioCacheService.class, controller);
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Releases any slow response still held, so its handler thread finishes its write instead
        // of waiting out the 10 s.
        resume.countDown();
        server.stop(0);
        // LocalBroadcastManager outlives the test: its receivers go with their services
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Destroys every service that was started, including the ones that runServicesUntil
        // created.
        for (ServiceController<? extends Service> started : running.values())
            started.destroy();
        // the registry of index maps is static: each test starts with none, as a new process would
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    @Test
    public void downloadIntentAsAStationSendsItGivesACachedFileAndStartsAutoplay() throws Exception {
        String uri = url("/track.mp3");
        service.setCurrentFile("audio_cache.dat"); // as a station does once bound
        // When the PendingIntent is sent, Robolectric records a broadcast with action test.PLAY,
        // which is checked once the download ends.
        PendingIntent play = PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        start(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play));
        // the notification is up while the download runs
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());

        // The file is complete once DOWNLOADED arrives, so the reads below can run at once.
        runServicesUntil(() -> last("DOWNLOADED") != null);
        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        File file = new File(service.getFilePath(uri));
        assertEquals(file.getPath(), last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertTrue(file.getPath().startsWith(app.getFilesDir().getPath()));
        // Compares every one of the 100,000 bytes across both server writes.
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        // the stations' own look-up of the file: getFilePath(item.fileName)
        assertEquals(file.getPath(), service.getFilePath(item.fileName));
        // Local broadcasts do not go through the application, so the first broadcast recorded on
        // it is the autoplay intent.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // a second request finds the file in the cache
        assertTrue(service.download(uri));
        // Only the main looper is run here, with no service start and no wait, yet the
        // ALREADY_IN_CACHE answer arrives.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        // A hit sets the item to READY, not DOWNLOADED.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
        assertTrue("no download runs, so no notification", shadowOf(service).isForegroundStopped());

        // AudioService plays the cached file: the network copy is unknown to the player
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The playlist holds the network uri; only the cached path has media info, so Playing is
        // reached only if the player opens the cached file.
        Playlist playlist = new Playlist.PlaylistExpander("station", "station")
                .addTracks(new String[]{uri}, new String[]{"Track"}, new String[]{""}, new String[]{"file"}).build();
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        running.put(AudioService.class, player);
        player.get().setPlaylist(playlist);
        // The play action for track 0 is delivered as a command, and idling then lets the shadow
        // player prepare and start.
        player.withIntent(new Intent(player.get().getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0))
                .startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlaybackState.Playing, player.get().getState());
    }

    @Test
    public void failedDownloadsBroadcastAnErrorAndLeaveNoFile() throws Exception {
        for (String path : new String[]{"/missing.mp3", "/page.html"}) {
            // Cleared each round, so last sees only this path's error.
            events.clear();
            String uri = url(path);
            start(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                    .putExtra(P + "extra.FROM_URI", uri));
            runServicesUntil(() -> last("ERROR") != null);
            assertEquals(uri, last("ERROR").getStringExtra(P + "extra.FILE"));
            String message = last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE");
            // The message names the cause: "HTTP 404" for the missing file, the content type for
            // the page.
            assertTrue(message, message.contains(path.equals("/missing.mp3") ? "HTTP 404" : "text/html"));
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
            assertFalse(new File(service.getFilePath(uri)).exists());
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void cancelStopsARunningDownloadAfterItsProgressShows() throws Exception {
        String uri = url("/slow.mp3");
        service.setCurrentFile("audio_cache.dat");
        assertTrue(service.download(uri));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The threshold is reached only after the first 70,000-byte write arrives, while the
        // server still holds the rest, so the cancel lands mid-file.
        runServicesUntil(() -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) >= 65536;
        });
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.getCacheItem(uri).state);
        String path = service.getFilePath(uri);
        // The notification's text is the name of the cache file being written.
        assertEquals(new File(path).getName(), shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Order matters: the cancel is handled first, and only then is the server released, so the
        // worker's next read sees the cancel and stops there.
        service.cancelDownload(uri);
        runServicesUntil(() -> true);
        resume.countDown();
        runServicesUntil(() -> service.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);
        // The partial file is removed, not left at 70,000 bytes.
        assertFalse(new File(path).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadEndingAfterTheCurrentFileChangedIsRecordedInItsOwnIndex() throws Exception {
        String uri = url("/slow.mp3");
        service.setCurrentFile("audio_cache.dat");
        assertTrue(service.download(uri));
        runServicesUntil(() -> last("DOWNLOADING") != null);
        // Switches the index while the worker is held mid-file.
        service.setCurrentFile("other.dat");
        resume.countDown();
        runServicesUntil(() -> last("DOWNLOADED") != null);
        // the updater wrote it into audio_cache.dat; the current index knows nothing of it
        CacheItem item = AudioCacheLoader.load(app, "audio_cache.dat").getItem(uri);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // The file name stored in the old index resolves to the downloaded bytes through the
        // service's cacheMap.
        assertArrayEquals(TRACK, Files.readAllBytes(new File(service.cacheMap.getFilePath(item.fileName)).toPath()));
        // The new current index never heard of the uri.
        assertFalse(service.hasItem(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteIntentAsAStationSendsItDeletesTheCachedFile() throws Exception {
        String uri = url("/track.mp3");
        File file = cachedCopy(service.cacheMap, uri, "track.mp3");
        start(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri));
        runServicesUntil(() -> last("DELETED") != null);
        assertEquals(file.getPath(), last("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.getCacheItem(uri).cached);
        // After deletion the item stays known, back in READY rather than gone.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
    }

    @Test
    public void indexIsSavedLoadedAndMergedWithAStationsOldIndex() throws Exception {
        String a = url("/a.mp3");
        String b = url("/b.mp3");
        String c = url("/c.mp3");
        service.setCurrentFile("audio_cache.dat");
        // no index yet: the loader finds no file
        runServicesUntil(() -> last("ERROR") != null);
        File fileA = cachedCopy(service.cacheMap, a, "a.mp3");
        // b has no file, only a QUEUED state, to show that states survive the save.
        service.setItemStatus(b, CacheItem.CacheState.QUEUED);
        start(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        runServicesUntil(() -> last("SAVED") != null);
        assertEquals("audio_cache.dat", last("SAVED").getStringExtra(P + "extra.FILENAME"));

        // a new process: the index comes back from its file
        running.remove(AudioCacheService.class).destroy();
        // Clears the static registry, so the new instance must read the saved file instead of
        // reusing the map in memory.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // Replaces the destroyed instance, so runServicesUntil delivers any later intents to this
        // one.
        running.put(AudioCacheService.class, Robolectric.buildService(AudioCacheService.class).create());
        AudioCacheService loaded = (AudioCacheService) running.get(AudioCacheService.class).get();
        loaded.setCurrentFile("audio_cache.dat");
        runServicesUntil(() -> last("LOADED") != null);
        assertTrue(loaded.getCacheItem(a).cached);
        assertEquals(fileA.getPath(), loaded.getFilePath(a));
        // The queued state comes back from the file unchanged.
        assertEquals(CacheItem.CacheState.QUEUED, loaded.getCacheItem(b).state);

        // a station's old index: c is new, and its older copy of a gives way to the current one
        AudioCacheMap old = new AudioCacheMap(null);
        // A different file for a, which the merge must drop and delete because the current index
        // already has a.
        File oldA = cachedCopy(old, a, "old-a.mp3");
        cachedCopy(old, c, "c.mp3");
        // Saved under the station's own index name, which mergeAndDeleteCache reads.
        assertTrue(AudioCacheSaver.save(app, "Radio52992_cache.dat", old));
        // Cleared so that LOADED and DELETED below come only from the merge.
        events.clear();
        loaded.mergeAndDeleteCache("Radio52992_cache.dat");
        // Waits for both the reload and the removal of the old index file.
        runServicesUntil(() -> last("LOADED") != null && !app.getFileStreamPath("Radio52992_cache.dat").exists());
        assertEquals(fileA.getPath(), loaded.getFilePath(a));
        assertTrue(loaded.getCacheItem(c).cached);
        assertFalse(oldA.exists());
        assertEquals(oldA.getPath(), last("DELETED").getStringExtra(P + "extra.TO_PATH"));
        // merged once: the old index is not looked for again
        loaded.mergeAndDeleteCache("Radio52992_cache.dat");
        // No service start is recorded, so the second merge started no work.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void networkRuleOnlineWifiAndUnmeteredDownloads() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, true));
        assertTrue(NetworkState.isOnline() && NetworkState.isWifi() && NetworkState.isDownloadAllowed());

        shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, true));
        assertTrue(NetworkState.isOnline());
        assertFalse(NetworkState.isWifi() || NetworkState.isDownloadAllowed());

        shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, false));
        assertFalse(NetworkState.isOnline() || NetworkState.isWifi() || NetworkState.isDownloadAllowed());

        // offline, the cache neither downloads nor deletes
        String uri = url("/track.mp3");
        // A seeded cached file, used to show that offline calls return false and change nothing.
        File file = cachedCopy(service.cacheMap, uri, "track.mp3");
        assertFalse(service.downloadFile(url("/b.mp3"), false, false, null));
        assertFalse(service.hasItem(url("/b.mp3")));
        assertFalse(service.deleteCachedFile(uri));
        assertTrue(file.exists());
        // Nothing was started: the refusals happen before any helper service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    private static NetworkInfo network(int type, boolean connected) {
        // Available in every case; connected sets both the detailed state and isConnected.
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
    }

    private String url(String path) {
        // localhost resolves to the loopback address that the server is bound to.
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** A downloaded copy of uri, named name, in map's directory, as a finished download leaves it. */
    private static File cachedCopy(AudioCacheMap map, String uri, String name) {
        // Only 10 bytes are written; these tests need the file and its index entry, not real
        // content.
        String path = new File(map.getDirectory(), name).getPath();
        new File(map.getDirectory()).mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(TRACK, 0, 10);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        // Path, cached flag and DOWNLOADED state are set together, as a finished download leaves
        // them.
        map.setFilePath(uri, path);
        map.setFlag(uri, true);
        map.setState(uri, CacheItem.CacheState.DOWNLOADED);
        return new File(path);
    }

    private void start(Intent intent) {
        // Delivers straight to the instance the test holds, not through the recorded-start queue.
        controller.withIntent(intent).startCommand(0, 1);
    }

    private Intent last(String event) {
        // Newest first, so a repeated event kind yields its latest intent.
        for (int i = events.size() - 1; i >= 0; i--)
            if (events.get(i).getAction().equals(P + "AudioCache.broadcast." + event))
                return events.get(i);
        return null;
    }

    /**
     * Starts each service that the code started, one instance per class as Android keeps it,
     * and idles the main looper, until done holds (10 s at most: IntentServices and AsyncTasks
     * work on their own threads).
     */
    private void runServicesUntil(BooleanSupplier done) throws InterruptedException {
        // A single 10 s budget for the whole wait, not per pass.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            // Drains every start recorded since the last pass, including the ones a service
            // started from its own command.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                Class<? extends Service> type;
                try {
                    type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                // An existing instance is reused, so intents for AudioCacheService reach the one
                // created in setUp.
                running.computeIfAbsent(type, t -> Robolectric.buildService(type).create())
                        .withIntent(next).startCommand(0, 1);
            }
            // Runs the work posted to the main thread, including results that background threads
            // have handed back.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            // Fails the test once the deadline passes with the condition still false.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Gives the worker and server threads time to advance before the next pass.
            Thread.sleep(10);
        }
    }
}
