package velvomex.dubstep.music.ru;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The playback service. It plays the items of a Playlist with MediaPlayer, live streams and
 * files, in the order that the playlist's shuffle and repeat modes set. Stations bind to it
 * (START) to hand it their playlist and read its state, send it PLAY, PAUSE, STOP, NEXT and
 * PREVIOUS, and follow it through local broadcasts. While a track is loaded it runs in the
 * foreground, with a notification that reopens the station that owns the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** Its name travels in the STATE extra of STATE_CHANGED. */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    public static final String ACTION_START = "velvomex.dubstep.music.ru.audio.action.START";
    public static final String ACTION_PLAY = "velvomex.dubstep.music.ru.audio.action.PLAY";
    public static final String ACTION_PAUSE = "velvomex.dubstep.music.ru.audio.action.PAUSE";
    public static final String ACTION_STOP = "velvomex.dubstep.music.ru.audio.action.STOP";
    public static final String ACTION_NEXT = "velvomex.dubstep.music.ru.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "velvomex.dubstep.music.ru.audio.action.PREVIOUS";

    public static final String EXTRA_TRACK_INDEX = "velvomex.dubstep.music.ru.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "velvomex.dubstep.music.ru.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "velvomex.dubstep.music.ru.extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "velvomex.dubstep.music.ru.extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "velvomex.dubstep.music.ru.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_TITLE = "velvomex.dubstep.music.ru.extra.TITLE";
    public static final String EXTRA_STATE = "velvomex.dubstep.music.ru.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "velvomex.dubstep.music.ru.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "velvomex.dubstep.music.ru.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "velvomex.dubstep.music.ru.extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = "velvomex.dubstep.music.ru.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "velvomex.dubstep.music.ru.broadcast.ERROR";

    private static final String CHANNEL_ID = "velvomex.dubstep.music.ru.audio";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' static calls; null when none runs. */
    private static AudioService instance;

    /** The station's player type: echoed in the PLAYER_TYPE extra of STATE_CHANGED. */
    public int playerType;

    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private MediaPlayer player;
    private LocalBroadcastManager broadcastManager;
    private Handler handler;

    /**
     * A PLAY for a playlist the service does not hold (sent from a PendingIntent, after the
     * station is gone) waits here until that playlist arrives, from a station's setPlaylist or
     * from its manager's load. autoPlay says it may still start by itself: a station that takes
     * the service over turns it off.
     */
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingIndex;
    private BroadcastReceiver pendingLoadReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stopPlayback();
            } else if (ACTION_NEXT.equals(action)) {
                // at the end of the order (repeat off) there is no next track
                if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                    playCurrent();
                }
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null && playlist.previous()) {
                    playCurrent();
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        cancelPendingPlay();
        releasePlayer();
        stopForeground(true);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** A playlist manager has loaded this playlist: a PLAY waiting for it starts now. */
    public static void onPlaylistLoaded(Playlist playlist) {
        post(playlist);
    }

    /** A playlist manager has expanded this playlist: a PLAY waiting for it starts now. */
    public static void onPlaylistExpanded(Playlist playlist) {
        post(playlist);
    }

    /** The managers call from their worker thread; the service takes the playlist on its own. */
    private static void post(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePendingPlay(playlist);
                }
            });
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The playlist that PLAY, NEXT and PREVIOUS and the end of a track move through. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        takePendingPlay(playlist);
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        if (!autoPlay) {
            cancelPendingPlay();
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public PlaybackState getState() {
        return state;
    }

    /** The track in the player, from PLAY until STOP; null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /** Playing, or preparing to play. */
    public boolean isPlaying() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current track is a live stream. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.type != null && currentItem.type.isLiveStream();
    }

    /** The position in the current track in milliseconds, or -1 while nothing has started. */
    public int getPosition() {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Ends playback at once (STOP does the same): the player is released, the service may end. */
    public void stopPlayback() {
        releasePlayer();
        currentItem = null;
        setNowPlayingText("");
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
            broadcastPosition(0);
        }
        stopForeground(true);
        stopSelf();
    }

    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            waitForPlaylist(intent, playlistId, index);
            return;
        }
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (index < 0) {
            // no track asked for: the current one, or else the first of the playlist's order
            if (playlist.getCurrentIndex() < 0) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
            }
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        if (item.isSameAs(currentItem)) {
            // the track in the player: a paused one resumes, a playing one goes on
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    /** Loads the playlist's current item into a new player; with none, playback stops. */
    private void playCurrent() {
        AudioItem item = playlist.getItem(playlist.getCurrentIndex());
        if (item == null) {
            stopPlayback();
            return;
        }
        releasePlayer();
        currentItem = item;
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        setState(PlaybackState.Preparing);

        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // a path in the playlist's asset folder
                String path = playlist.folder != null ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            failed(item);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp == player) {
            mp.start();
            setState(PlaybackState.Playing);
            broadcastPosition(mp.getCurrentPosition());
        }
    }

    /** The track ended: the playlist's repeat and shuffle modes pick the next, or none. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == player) {
            if (playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
                playCurrent();
            } else {
                stopPlayback();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            failed(currentItem);
        }
        return true;
    }

    private void failed(AudioItem item) {
        stopPlayback();
        broadcastError(getString(R.string.error_playing, item.title));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The PLAY came for a playlist the service does not hold: its PendingIntent has the
     * station's manager load it, and the manager's broadcasts (named after its prefix) tell if
     * that fails.
     */
    private void waitForPlaylist(Intent intent, String playlistId, int index) {
        cancelPendingPlay();
        pendingPlaylistId = playlistId;
        pendingIndex = index < 0 ? 0 : index;
        autoPlay = true;
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setNowPlayingText(title);
        }
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (prefix != null) {
            pendingLoadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    cancelPendingPlay();
                    broadcastError(getString(R.string.error_playlist_not_loaded));
                }
            };
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(pendingLoadReceiver, filter);
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                cancelPendingPlay();
                broadcastError(getString(R.string.error_playlist_not_loaded));
            }
        }
    }

    /** Plays the waiting PLAY's track once its playlist has come, with the track in it. */
    private void takePendingPlay(Playlist arrived) {
        if (autoPlay && pendingPlaylistId != null && arrived != null
                && pendingPlaylistId.equals(arrived.id) && arrived.isValidIndex(pendingIndex)) {
            int index = pendingIndex;
            cancelPendingPlay();
            playlist = arrived;
            playlist.setCurrentIndex(index);
            playCurrent();
        }
    }

    private void cancelPendingPlay() {
        pendingPlaylistId = null;
        if (pendingLoadReceiver != null) {
            broadcastManager.unregisterReceiver(pendingLoadReceiver);
            pendingLoadReceiver = null;
        }
    }

    private void setState(PlaybackState state) {
        this.state = state;
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        if (state != PlaybackState.Stopped) {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private void setNowPlayingText(String text) {
        if (!text.equals(nowPlayingText)) {
            nowPlayingText = text;
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
        }
    }

    private void broadcastPosition(int position) {
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** Shows the now-playing text; a tap reopens the station that owns the playlist. */
    private android.app.Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist != null ? playlist.title : null)
                .setOngoing(state != PlaybackState.Paused);
        // a playlist from a manager has no ownerClass, but its id is the owning station's class
        String station = playlist == null ? null : playlist.ownerClass != null ? playlist.ownerClass : playlist.id;
        if (station != null) {
            Intent reopen = new Intent().setClassName(this, station)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, reopen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }
}
