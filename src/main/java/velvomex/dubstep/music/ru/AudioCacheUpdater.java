package velvomex.dubstep.music.ru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Records a finished download in a cache index that is not AudioCacheService's current one:
 * action.SET_DOWNLOADED marks KEY as downloaded to PATH in the index AUDIO_CACHE_FILENAME (the
 * registered map of that name, else the file, else a new index) and writes that file. It answers
 * with a local SAVED or ERROR broadcast that carries the request's extras (KEY, PATH, AUTOPLAY
 * and AUTOPLAY_INTENT among them). It runs in the foreground with the cache's notification.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_download_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"velvomex.dubstep.music.ru.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra("velvomex.dubstep.music.ru.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("velvomex.dubstep.music.ru.extra.KEY");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map == null)
            map = getFileStreamPath(fileName).exists() ? AudioCacheLoader.load(this, fileName) : new AudioCacheMap(null);
        boolean saved = false;
        if (map != null) {
            map.setFilePath(key, intent.getStringExtra("velvomex.dubstep.music.ru.extra.PATH"));
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            saved = AudioCacheSaver.save(this, fileName, map);
        }
        Intent result = new Intent("velvomex.dubstep.music.ru.AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
