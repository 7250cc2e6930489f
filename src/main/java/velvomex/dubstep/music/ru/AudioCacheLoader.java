package velvomex.dubstep.music.ru;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache index file FILENAME from the app's files and registers it with
 * AudioCacheService under that name, answering with a local LOADED, FILE_NOT_FOUND or ERROR
 * broadcast that carries FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("velvomex.dubstep.music.ru.extra.FILENAME");
        String result = "FILE_NOT_FOUND";
        if (getFileStreamPath(fileName).exists()) {
            AudioCacheMap map = load(this, fileName);
            if (map != null)
                AudioCacheService.registerCacheMap(fileName, map);
            result = map != null ? "LOADED" : "ERROR";
        }
        Intent broadcast = new Intent("velvomex.dubstep.music.ru.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("velvomex.dubstep.music.ru.extra.FILENAME", fileName);
        broadcast.putExtra("velvomex.dubstep.music.ru.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("velvomex.dubstep.music.ru.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The index in the app's file fileName; null when it cannot be read. */
    static AudioCacheMap load(Context context, String fileName) {
        try (InputStream in = context.openFileInput(fileName)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
            return AudioCacheMap.fromJson(bytes.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            return null;
        }
    }
}
