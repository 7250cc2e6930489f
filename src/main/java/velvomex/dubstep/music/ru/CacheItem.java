package velvomex.dubstep.music.ru;

/**
 * One entry of the download cache's index: the state of one audio URI in the cache, the name of
 * its downloaded file in the cache directory, and whether that copy counts as cached (played
 * instead of the network copy). AudioCacheMap hands out copies, so a station reads a snapshot.
 */
public class CacheItem {
    /** Where an item stands: in the cache (download) and in the player (play). */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** The file's name in AudioCacheMap's directory; "" while no file is assigned. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public boolean cached;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.state = state;
        item.cached = cached;
        item.progress = progress;
        return item;
    }
}
