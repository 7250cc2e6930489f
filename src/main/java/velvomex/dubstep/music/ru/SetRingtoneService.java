package velvomex.dubstep.music.ru;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, the notification sound or the alarm sound: copies the item's
 * audio (an asset of the playlist's folder, or a file at its URL) into the shared folder of that
 * sound type, adds it to the media store and makes it the default with RingtoneManager. It
 * answers with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "velvomex.dubstep.music.ru.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action = ERROR;
        try {
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM
                ? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION
                ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            dir.mkdirs();
            try (InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            // reported below as ERROR
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }
}
