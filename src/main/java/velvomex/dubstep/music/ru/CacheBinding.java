package velvomex.dubstep.music.ru;

/**
 * The download cache as a bound client holds it (AudioCacheService implements it), with the
 * listener that hears each change of an item's state.
 */
public interface CacheBinding {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
