package velvomex.dubstep.music.ru;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's index: a CacheItem per audio URI (its key), and the directory in the app's
 * storage that the files are downloaded to. Its methods are synchronized: the stations' cache
 * pass changes items on a background thread, the service's receivers on the main thread, and the
 * saver reads it on its own. A change of an item's state or cached flag is reported to the
 * StatusListener. A file that the index stops naming (a new path for a key, or a merge that keeps
 * another entry's file) is deleted and reported to the DeleteListener.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    /** The map that is never filled: AudioCacheService replaces it before use. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteListener deleteListener;
    CacheBinding.StatusListener statusListener;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** Whether the key has a downloaded file assigned to it. */
    public synchronized boolean contains(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fileName.length() > 0;
    }

    /** A copy of the key's item; an empty item for an unknown key. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public synchronized void setState(String key, CacheItem.CacheState state) {
        CacheItem item = item(key);
        if (item.state != state) {
            item.state = state;
            changed(key, item);
        }
    }

    public synchronized void setFlag(String key, boolean cached) {
        CacheItem item = item(key);
        if (item.cached != cached) {
            item.cached = cached;
            changed(key, item);
        }
    }

    public synchronized void setProgress(String key, int percent) {
        item(key).progress = percent;
    }

    /**
     * The full path of a key's file, or, for an argument that is no key, of the file of that name
     * in the cache directory (the stations pass an item's fileName); "" when there is no name.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        return name == null || name.length() == 0 ? "" : new File(getDirectory(), name).getPath();
    }

    /** Assigns the file at path (in the cache directory) to the key; its former file is deleted. */
    public synchronized void setFilePath(String key, String path) {
        CacheItem item = item(key);
        String old = item.fileName;
        item.fileName = new File(path).getName();
        if (old.length() > 0 && !old.equals(item.fileName))
            deleteFile(key, old);
    }

    public String getDirectory() {
        return new File(NetworkState.appContext().getFilesDir(), "audio_cache").getPath();
    }

    /**
     * A new path in the cache directory for the key's download: the key's hash and the time, and
     * the extension of the URI's file name, so a new download never meets an older file.
     */
    public String createFilePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? name.substring(dot) : "";
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_"
                + System.currentTimeMillis() + extension).getPath();
    }

    /**
     * Takes the other map's entries: each replaces this map's entry for its key, except an entry
     * without a file, which does not replace one with a file. A file replaced so is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> theirs = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem item = entry.getValue();
                if (mine != null && mine.fileName.length() > 0 && item.fileName.length() == 0)
                    continue;
                items.put(entry.getKey(), item);
                CacheItem before = mine != null ? mine : CacheItem.empty();
                if (before.state != item.state || before.cached != item.cached)
                    changed(entry.getKey(), item);
                if (mine != null && mine.fileName.length() > 0 && !mine.fileName.equals(item.fileName))
                    deleteFile(entry.getKey(), mine.fileName);
            }
        }
    }

    /** The index file's text: a JSON array of {key, fileName, state, cached}; progress is not kept. */
    public synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName)
                    .put("state", item.state.name()).put("cached", item.cached));
        }
        return array.toString();
    }

    public static AudioCacheMap fromJson(String json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.fileName = object.getString("fileName");
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            item.cached = object.getBoolean("cached");
            map.items.put(object.getString("key"), item);
        }
        return map;
    }

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            copy.put(entry.getKey(), entry.getValue().copy());
        return copy;
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        if (statusListener != null)
            statusListener.onStatusChanged(key, item.state);
    }

    private void deleteFile(String key, String name) {
        File file = new File(getDirectory(), name);
        if (file.exists()) {
            boolean success = file.delete();
            if (deleteListener != null)
                deleteListener.onDelete(key, file.getPath(), success);
        }
    }
}
