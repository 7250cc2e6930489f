package velvomex.dubstep.music.ru;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache index that AudioCacheService registered under FILENAME to the app's file of
 * that name, and answers with a local SAVED or ERROR broadcast carrying FILENAME. It is started
 * as a foreground service, so it shows the cache's notification while it runs.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_download_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("velvomex.dubstep.music.ru.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        boolean saved = map != null && save(this, fileName, map);
        Intent result = new Intent("velvomex.dubstep.music.ru.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("velvomex.dubstep.music.ru.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    static synchronized boolean save(Context context, String fileName, AudioCacheMap map) {
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(map.toJson().getBytes("UTF-8"));
            return true;
        } catch (IOException | JSONException e) {
            return false;
        }
    }

    /** What the cache's helper services show while they run in the foreground. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_downloading))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }
}
