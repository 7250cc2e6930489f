package velvomex.dubstep.music.ru;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A station's playlist: its header (XSPF's fields), its tracks, the current track and the order
 * that shuffle and repeat give to next and previous. A station builds it from its resource arrays
 * with a {@link PlaylistExpander}; its playlist manager saves and loads it with a
 * {@link PlaylistLoader}.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the user asked for the next track. AUTOMATIC: the current track ended. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** AUTOMATIC: built from the app's resource arrays. */
    public enum PlaylistSource { AUTOMATIC }

    /** The owning station's class name unless the station sets another. */
    public String id;
    /** The station names its playlist after its asset folder, "RadioNNNNN/radio_playlist_…". */
    public String title;
    public String creator;
    public String info;
    public String annotation;
    public String location;
    /** The asset folder that holds the tracks whose URI is a relative path: the title. */
    public String folder;
    /** The station activity that built the playlist (null on a playlist from a manager). */
    public String ownerClass;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** This round's order of track indices while shuffling; null until next or previous needs it. */
    private int[] shuffleOrder;
    private final Random random = new Random();

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** True when the station's resource arrays hold tracks to build a playlist from. */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        Resources resources = context.getResources();
        return resources.getStringArray(typesId).length > 0 && resources.getStringArray(filesId).length > 0;
    }

    public int size() {
        return items.size();
    }

    /** The track at index, or null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** -1 while no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** A track chosen this way starts a new shuffle round. */
    public void setCurrentIndex(int index) {
        currentIndex = index;
        shuffleOrder = null;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The index of the first track that is the same as item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first track with this URI, or -1. */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same object, or the same id. */
    public boolean isSameAs(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * Moves to the next track of the order and returns true, or returns false at the end of the
     * order when repeat is not ALL_TRACKS. With ONE_TRACK, a track that ended (AUTOMATIC) plays
     * again; the user's next (MANUAL) moves on. With ALL_TRACKS, the end starts a new round, in a
     * new order while shuffling.
     */
    public boolean next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int[] order = order();
        int position = positionOf(order, currentIndex);
        if (position + 1 < order.length) {
            currentIndex = order[position + 1];
            return true;
        }
        if (repeatMode != RepeatMode.ALL_TRACKS) {
            return false;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffleOrder = shuffled(-1);
            order = shuffleOrder;
        }
        currentIndex = order[0];
        return true;
    }

    /**
     * Moves to the previous track of the order and returns true, or returns false at its start
     * when repeat is not ALL_TRACKS (which goes round to the last track).
     */
    public boolean previous() {
        int[] order = order();
        int position = positionOf(order, currentIndex);
        if (position > 0) {
            currentIndex = order[position - 1];
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && order.length > 0) {
            currentIndex = order[order.length - 1];
            return true;
        }
        return false;
    }

    private int[] order() {
        int count = items.size();
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            shuffleOrder = null;
            int[] order = new int[count];
            for (int i = 0; i < count; i++) {
                order[i] = i;
            }
            return order;
        }
        if (shuffleOrder == null || shuffleOrder.length != count) {
            shuffleOrder = shuffled(isValidIndex(currentIndex) ? currentIndex : -1);
        }
        return shuffleOrder;
    }

    /**
     * A random order of all tracks. It starts with first when that is a track; a new round
     * (first -1) does not start with the track that just played.
     */
    private int[] shuffled(int first) {
        int count = items.size();
        int[] order = new int[count];
        for (int i = 0; i < count; i++) {
            order[i] = i;
        }
        for (int i = count - 1; i > 0; i--) {
            swap(order, i, random.nextInt(i + 1));
        }
        if (first >= 0) {
            swap(order, 0, positionOf(order, first));
        } else if (count > 1 && order[0] == currentIndex) {
            swap(order, 0, 1);
        }
        return order;
    }

    private static void swap(int[] order, int i, int j) {
        int t = order[i];
        order[i] = order[j];
        order[j] = t;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist: a station fills in its header and modes and its tracks from its resource
     * arrays; a manager expands a playlist it holds from its id and title and the arrays. A
     * manager's ACTION_CANCEL cancels it from the main thread while tracks are added.
     */
    public static class PlaylistExpander {
        public String id;
        /** Becomes the playlist's title and asset folder. */
        public String name;
        public String creator;
        public String info;
        public String annotation;
        public String location;
        public String ownerClass;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        /** A playlist of the station context, which gives the id. */
        public PlaylistExpander(Context context) {
            this(context.getClass().getName(), null);
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the four resource arrays (see addTracks). */
        public PlaylistExpander fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
        }

        /**
         * Adds one track per entry of files (a URL, or a path in the asset folder), with the title,
         * description and type ("stream" or "file") at the same index. Stops when cancelled.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            start();
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromString(types[i])));
            }
            return this;
        }

        public Playlist build() {
            start();
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id;
            playlist.title = name;
            playlist.folder = name;
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.location = location;
            playlist.ownerClass = ownerClass;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            finish();
            return playlist;
        }

        public synchronized void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        private synchronized void start() {
            if (state == PlaylistLoader.LoadState.PENDING) {
                state = PlaylistLoader.LoadState.RUNNING;
            }
        }

        private synchronized void finish() {
            if (state == PlaylistLoader.LoadState.RUNNING) {
                state = PlaylistLoader.LoadState.FINISHED;
            }
        }
    }

    /**
     * Loads a playlist from, or saves one to, a file in the app's private storage, with the time
     * it was saved. The file is JSON in JSPF's shape (XSPF's fields): {"playlist": {"identifier",
     * "title", "creator", "info", "annotation", "location", "timestamp", "track": [{"location",
     * "title", "annotation", "type"}]}}. A manager cancels a load by setting state to CANCELLED.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;

        /** A loader for load. */
        public PlaylistLoader() {
        }

        /** A loader that saves this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A file that is no playlist fails (hasFailed); a missing file throws
         * FileNotFoundException, other read errors IOException.
         */
        public void load(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            String text;
            try {
                InputStream in = context.openFileInput(filename);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                    text = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
            try {
                JSONObject json = new JSONObject(text).getJSONObject("playlist");
                JSONArray tracks = json.getJSONArray("track");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    items.add(new AudioItem(track.getString("location"), track.optString("title", null),
                            track.optString("annotation", null), AudioItem.Type.fromString(track.optString("type"))));
                }
                Playlist loaded = new Playlist(items);
                loaded.id = json.optString("identifier", null);
                loaded.title = json.optString("title", null);
                loaded.folder = loaded.title;
                loaded.creator = json.optString("creator", null);
                loaded.info = json.optString("info", null);
                loaded.annotation = json.optString("annotation", null);
                loaded.location = json.optString("location", null);
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                finish(LoadState.FINISHED);
            } catch (JSONException e) {
                finish(LoadState.FAILED);
            }
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            try {
                timestamp = System.currentTimeMillis();
                JSONArray tracks = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.getItem(i);
                    tracks.put(new JSONObject().put("location", item.uri).put("title", item.title)
                            .put("annotation", item.description).put("type", item.type.name().toLowerCase()));
                }
                JSONObject json = new JSONObject().put("identifier", playlist.id).put("title", playlist.title)
                        .put("creator", playlist.creator).put("info", playlist.info)
                        .put("annotation", playlist.annotation).put("location", playlist.location)
                        .put("timestamp", timestamp).put("track", tracks);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(new JSONObject().put("playlist", json).toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                finish(LoadState.FINISHED);
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
        }

        /**
         * The loaded playlist; null before a load finishes, or when it failed or was cancelled.
         * The playlist needs nothing from the context that the managers hand.
         */
        public Playlist getPlaylist(Context context) {
            return state == LoadState.FINISHED ? playlist : null;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        /** PENDING → RUNNING, unless already cancelled. */
        private synchronized boolean start() {
            if (state == LoadState.PENDING) {
                state = LoadState.RUNNING;
            }
            return state == LoadState.RUNNING;
        }

        /** RUNNING → the end state, unless cancelled meanwhile. */
        private synchronized void finish(LoadState end) {
            if (state == LoadState.RUNNING) {
                state = end;
            }
        }
    }

    /** The player's state when a station last matched the playlist with AudioService's; the stations save its name. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
}
