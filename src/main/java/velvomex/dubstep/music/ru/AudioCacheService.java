/*
 * Keeps an in-memory audio cache map for the currently selected cache file, starts downloads of
 * keyed items into it, and relays the results of the downloader, saver, loader and updater
 * services as local broadcasts. downloadFile marks an item QUEUED, gives it a file path, starts
 * FileDownloader in the foreground and records the key in pendingDownloads and activeDownloads.
 * FileDownloaderReceiver then moves the item through DOWNLOADING, DOWNLOADED, CANCELLED or ERROR
 * as broadcasts arrive, and when the last connected download ends it saves the map if it changed
 * and leaves the foreground. Saving and loading run in separate services that reach maps through
 * the static registry keyed by cache file name. savingFile and loadingFile filter duplicate
 * requests and stale results, while lastChangeTime and lastSaveTime decide whether a save is
 * needed.
 */
package velvomex.dubstep.music.ru;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Driven both by start intents handled in onStartCommand and by bound clients, which get this
 * instance through the ServiceBinder from onBind.
 */
public class AudioCacheService extends Service implements CacheBinding {
    /**
     * When non-null, this listener receives every status change, after the local STATUS_CHANGE
     * broadcast has been sent.
     */
    private CacheBinding.StatusListener externalListener;

    /**
     * Counts downloads tied to this service that have not yet ended. It rises in downloadFile and
     * falls on each connected DOWNLOADED, CANCELLED or ERROR, and on updater results. It is
     * clamped at zero, and reaching zero triggers saveIfChanged and stopForeground. Example: two
     * downloads give 2; the first DOWNLOADED drops it to 1 and the notification stays; the second
     * drops it to 0, so the map is saved and the notification is removed.
     */
    private int activeDownloads;

    /**
     * Receives deletion reports from the map. Success becomes a DELETED broadcast carrying key and
     * path; failure becomes an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Installed on whichever map is current. Each state change stamps lastChangeTime, which makes
     * hasChangedSinceSave true, so the next saveIfChanged writes the map.
     */
    private CacheBinding.StatusListener statusListener = new CacheBinding.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastAudioStatus(key, status);
            // Runs after the broadcast, so the local receivers are notified before the external
            // listener.
            if (AudioCacheService.this.externalListener != null)
                AudioCacheService.this.externalListener.onStatusChanged(key, status);
        }
    };

    /**
     * Declared after mapListener, so that field is already assigned when this initializer runs;
     * placing it earlier would pass null. onCreate attaches statusListener later.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(this.mapListener);
    /**
     * Static, so it outlives any single service instance. startSaver passes only a file name in
     * its intent and registers the map here under that name first, so the map is reached by the
     * name. It is created lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMapsByKey;

    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    /**
     * Created once and reused, so progress updates rebuild the same notification and settings made
     * by earlier calls carry over.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Name of the cache file whose map is cacheMap; empty until switchCacheFile runs. While it is
     * empty, saveIfChanged does nothing, because startSaver rejects an empty name.
     */
    private String currentFileName = "";
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Time the pending save was started. On SAVED it becomes lastSaveTime, so changes made while
     * the saver was running still count as unsaved.
     */
    private long saveStartTime;
    /**
     * Name of the file whose save is in flight, or empty when idle. startSaver ignores a second
     * request for the same name, and saver results for other names are ignored.
     */
    private String savingFile;
    /**
     * Name of the file whose load is in flight, or empty when idle. loadFile ignores a repeat for
     * the same name, and loader results are matched against it.
     */
    private String loadingFile;
    /**
     * File to load once the running save ends; each saver result handler loads it and clears it.
     */
    private String nextFileName = "";
    /**
     * Keys of downloads this service started or saw begin. The set is reset to null after its last
     * key is removed, so every use checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * isCurrentFile compares the broadcast's AUDIO_CACHE_FILENAME with currentFileName. Events for
     * other files still update the current map when it already holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFile = intent.getStringExtra("velvomex.dubstep.music.ru.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentFile = (audioCacheFile != null && audioCacheFile.equals(currentFileName));

            if ("velvomex.dubstep.music.ru.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("velvomex.dubstep.music.ru.extra.FROM_URI");
                // Accepted only when the download is for the current file or the current map
                // already holds the key. Adding the key again has no effect if downloadFile
                // already added it.
                if (key != null && key.length() > 0 &&
                        (isCurrentFile || cacheMap.hasItem(key))) {
                    String filePath = intent.getStringExtra("velvomex.dubstep.music.ru.extra.TO_PATH");
                    cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(key);
                    broadcastDownloading(key, filePath);
                }
            }

            if ("velvomex.dubstep.music.ru.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("velvomex.dubstep.music.ru.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    boolean connected = false;
                    if (isCurrentFile || cacheMap.hasItem(key)) {
                        String filePath = intent.getStringExtra("velvomex.dubstep.music.ru.extra.TO_PATH");

                        // The flag is set before the state, so listeners triggered by the
                        // DOWNLOADED change already see the item marked downloaded. The state
                        // change also stamps lastChangeTime through statusListener.
                        cacheMap.setFlag(key, true);
                        cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);

                        // If the autoplay PendingIntent was cancelled, the exception is swallowed
                        // and the download still counts as finished.
                        if (intent.getBooleanExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The autoplay target is gone; nothing to play
                                }
                            }
                        }

                        // Computed before the key is removed below; removing it first would make
                        // isPendingDownload false and skip the counter update.
                        connected = isCurrentFile || (pendingDownloads != null && isPendingDownload(key));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, filePath);

                        if (connected) {
                            // the downloader was originally launched by the current AudioCacheService
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Check if the cache has changed during downloading and save it if necessary
                                saveIfChanged();
                                // stopForeground(true) also removes the download notification that
                                // startForeground posted under the same id.
                                stopForeground(true);
                            }
                        }
                    }
                    
                    // Runs whether or not the branch above matched, so a key held by the current
                    // map but sent for another file is marked here and also forwarded. When the
                    // current map lacked the key, the key stays pending, and the updater's SAVED
                    // result later ends the download.
                    if (!isCurrentFile) {
                        // The download belongs to another cache file; let the updater record it there
                        String filePath = intent.getStringExtra("velvomex.dubstep.music.ru.extra.TO_PATH");

                        if (audioCacheFile != null && audioCacheFile.length() > 0 && key != null && key.length() > 0 && filePath != null && filePath.length() > 0) {
                            Intent updaterIntent = new Intent("velvomex.dubstep.music.ru.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("velvomex.dubstep.music.ru.extra.AUDIO_CACHE_FILENAME", audioCacheFile);
                            updaterIntent.putExtra("velvomex.dubstep.music.ru.extra.KEY", key);
                            updaterIntent.putExtra("velvomex.dubstep.music.ru.extra.PATH", filePath);
                            // ContextCompat uses startForegroundService on Android O and later and
                            // startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // Progress is shown only in the notification; no broadcast is sent. Missing byte
            // extras default to 0.
            if ("velvomex.dubstep.music.ru.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("velvomex.dubstep.music.ru.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                        (isCurrentFile || cacheMap.hasItem(key))) {
                    long numBytes = intent.getLongExtra("velvomex.dubstep.music.ru.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("velvomex.dubstep.music.ru.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("velvomex.dubstep.music.ru.extra.TO_PATH");

                    String fileName = "";
                    if (filePath != null) {
                        // Keeps only the last path segment, with a backslash as fallback. Example:
                        // "/a/b/song.mp3" gives "song.mp3", and a path with no separator is used
                        // whole.
                        int sep = filePath.lastIndexOf('/');
                        if (sep < 0)
                            sep = filePath.lastIndexOf('\\');
                        if (sep >= 0)
                            fileName = filePath.substring(sep + 1);
                        else
                            fileName = filePath;
                    }

                    // The byte counts are narrowed to int for setProgress, and the bar is
                    // determinate because the last argument is false.
                    final Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) numBytes, false)
                            .build();
                    // Uses the id given to startForeground, so this replaces the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("velvomex.dubstep.music.ru.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("velvomex.dubstep.music.ru.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // The state changes only in a map that holds the key. The counter update below
                    // depends only on whether the download is connected.
                    if (isCurrentFile || cacheMap.hasItem(key))
                        cacheMap.setState(key, CacheItem.CacheState.CANCELLED);

                    // A cancel for another cache file still counts as connected when its key was
                    // pending here, so activeDownloads falls for it as well.
                    boolean connected = isCurrentFile || (pendingDownloads != null && key != null && pendingDownloads.contains(key));

                    if (connected) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // the downloader was originally launched by the current AudioCacheService
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Check if the cache has changed during downloading and save it if necessary
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("velvomex.dubstep.music.ru.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("velvomex.dubstep.music.ru.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(key)) {
                        cacheMap.setState(key, CacheItem.CacheState.ERROR);

                        String message = intent.getStringExtra("velvomex.dubstep.music.ru.extra.ERROR_MESSAGE");
                        // A downloader message is forwarded as the ERROR_MESSAGE extra, with the key
                        // as FILE. Without one, a generic error with an empty FILE is sent.
                        if (message != null && message.length() > 0)
                            broadcastErrorMessage(key, message);
                        else
                            broadcastError();
                    }

                    // As with CANCELLED, an error for a pending key ends that download here even
                    // when the broadcast names another cache file.
                    boolean connected = isCurrentFile || (pendingDownloads != null && key != null && pendingDownloads.contains(key));

                    if (connected) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // the downloader was originally launched by the current AudioCacheService
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Check if the cache has changed during downloading and save it if necessary
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Every result matching savingFile clears it so a new save can start, then loads nextFileName
     * if one was queued. Results for other names are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("velvomex.dubstep.music.ru.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("velvomex.dubstep.music.ru.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // Example: a save starts at 1000, a status change happens at 1500, and SAVED
                    // arrives at 2000. lastSaveTime becomes 1000, which is less than 1500, so the
                    // map still counts as changed.
                    lastSaveTime = saveStartTime;
                    broadcastCacheSaved(fileName);
                    savingFile = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }

            if ("velvomex.dubstep.music.ru.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("velvomex.dubstep.music.ru.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }

            if ("velvomex.dubstep.music.ru.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("velvomex.dubstep.music.ru.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results for plain loads, which are matched against currentFileName or
     * loadingFile, and for MERGE_AND_DELETE requests made by mergeAndDeleteCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("velvomex.dubstep.music.ru.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("velvomex.dubstep.music.ru.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Merge path: the map registered under the loaded name becomes current after
                    // the old current map is merged into it. It is then registered under
                    // currentFileName, which does not change. The loaded file is deleted from app
                    // storage, marked not found, and dropped from the registry. Nothing happens
                    // when the loaded name is the current file or no map is registered for it.
                    if (intent.getBooleanExtra("velvomex.dubstep.music.ru.extra.MERGE_AND_DELETE", false)) {
                        boolean success = false;
                        if (fileName != null && fileName.length() > 0 &&
                                (!fileName.equals(currentFileName))) {
                            AudioCacheMap newMap = getCacheMap(fileName);
                            if (newMap != null) {
                                newMap.deleteListener = AudioCacheService.this.mapListener;
                                newMap.statusListener = AudioCacheService.this.statusListener;
                                if (newMap != cacheMap && cacheMap != null)
                                    newMap.mergeFrom(cacheMap);
                                cacheMap = newMap;
                                // Registered under the current file's name, so the next save of
                                // that file writes the merged content.
                                registerCacheMap(currentFileName, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete result is ignored.
                                final File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                        }
                                    }).execute(new String[]{path});
                                }
                                // Marking the file stops later mergeAndDeleteCache calls from
                                // requesting the same file again.
                                markNotFound(AudioCacheService.this, fileName);                            
                                if (fileName != null && fileName.length() > 0 && cacheMapsByKey != null) {
                                    cacheMapsByKey.remove(fileName);
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // Stamped so the merged content counts as unsaved and a later
                            // saveIfChanged writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // Adopts the map registered under this name and merges the entries
                        // collected so far into it. If no map is registered, an empty one is
                        // installed and loadFile is called, which does nothing while loadingFile
                        // still holds this name.
                        AudioCacheService.this.switchCacheFile(fileName, true);
                        if (fileName.equals(nextFileName)) {
                            nextFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFile = "";
                    } else if (fileName.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }
            }

            if ("velvomex.dubstep.music.ru.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("velvomex.dubstep.music.ru.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }

            if ("velvomex.dubstep.music.ru.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("velvomex.dubstep.music.ru.extra.FILENAME");
                // For merge requests the missing file is only recorded, with no error broadcast.
                // For plain loads an error is sent only when the name is the one being loaded.
                if (intent.getBooleanExtra("velvomex.dubstep.music.ru.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }

            if ("velvomex.dubstep.music.ru.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("velvomex.dubstep.music.ru.extra.FILENAME");
                // Errors on merge requests are dropped without a broadcast.
                if (!intent.getBooleanExtra("velvomex.dubstep.music.ru.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles results of downloads forwarded to AudioCacheUpdater for other cache files.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

             if ("velvomex.dubstep.music.ru.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                 final String key = intent.getStringExtra("velvomex.dubstep.music.ru.extra.KEY");
                 if (key != null && key.length() > 0) {
                     final String path = intent.getStringExtra("velvomex.dubstep.music.ru.extra.PATH");

                     if (intent.getBooleanExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", false)) {
                         PendingIntent autoplayIntent = intent.getParcelableExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY_INTENT");
                         if (autoplayIntent != null) {
                             try {
                                 autoplayIntent.send();
                             } catch (PendingIntent.CanceledException e) {
                                 // The autoplay target is gone; nothing to play
                             }
                         }
                     }

                     // A key still pending here means the downloader's DOWNLOADED handler skipped
                     // the current map because it lacked the key, leaving the counter update to
                     // this handler.
                     boolean connected = isPendingDownload(key);

                     if (connected) {
                         // the downloader was originally launched by the current AudioCacheService
                         if (pendingDownloads != null) {
                             pendingDownloads.remove(key);
                             if (pendingDownloads.isEmpty())
                                 pendingDownloads = null;
                         }
                         broadcastDownloaded(key, path);
                         activeDownloads--;
                         if (activeDownloads <= 0) {
                             activeDownloads = 0;
                             // Check if the cache has changed during downloading and save it if necessary
                             saveIfChanged();
                             stopForeground(true);
                         }
                     } else {
                         // DOWNLOADED is broadcast in both branches, so listeners hear of the item
                         // whether or not this service started it.
                         broadcastDownloaded(key, path);
                     }
                 }
             }

             if ("velvomex.dubstep.music.ru.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                 final String key = intent.getStringExtra("velvomex.dubstep.music.ru.extra.KEY");
                 // CANCELLED and ERROR change only pending keys and the counter; no broadcast is
                 // sent for them.
                 if (key != null && key.length() > 0 && isPendingDownload(key)) {
                     if (pendingDownloads != null) {
                         pendingDownloads.remove(key);
                         if (pendingDownloads.isEmpty())
                             pendingDownloads = null;
                     }
                     // the downloader was originally launched by the current AudioCacheService
                     activeDownloads--;
                     if (activeDownloads <= 0) {
                         activeDownloads = 0;
                         // Check if the cache has changed during downloading and save it if necessary
                         saveIfChanged();
                         stopForeground(true);
                     }
                 }
            }

             if ("velvomex.dubstep.music.ru.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                 final String key = intent.getStringExtra("velvomex.dubstep.music.ru.extra.KEY");
                 if (key != null && key.length() > 0 && isPendingDownload(key)) {
                     if (pendingDownloads != null) {
                         pendingDownloads.remove(key);
                         if (pendingDownloads.isEmpty())
                             pendingDownloads = null;
                     }
                     // the downloader was originally launched by the current AudioCacheService
                     activeDownloads--;
                     if (activeDownloads <= 0) {
                         activeDownloads = 0;
                         // Check if the cache has changed during downloading and save it if necessary
                         saveIfChanged();
                         stopForeground(true);
                     }
                 }
             }
        }
    }

    /**
     * An empty or null name is ignored, and a null map removes the entry for the name. The
     * registry is static, so registrations made by any instance stay in place.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMapsByKey == null) {
                cacheMapsByKey = new ConcurrentHashMap<>();
            }
            if (cacheMapsByKey != null) {
                if (cacheMap != null)
                    cacheMapsByKey.put(fileName, cacheMap);
                else
                    cacheMapsByKey.remove(fileName);
            }
        }
    }

    /**
     * Returns null for an empty name, for an unknown name, or before anything has been registered.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMapsByKey != null)
                return cacheMapsByKey.get(fileName);
        }
        return null;
    }

    /**
     * Starts a save of the current map under currentFileName only when a status change happened
     * after the last completed save started. It is skipped when the name is empty or that file is
     * already being saved.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            long now = System.currentTimeMillis();
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Stores a persistent flag in the private "AudioCacheService" preferences under "notfound_"
     * plus the name. apply writes it asynchronously. Static, so any Context can be passed.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered before the saver starts, so it can be reached under fileName.
     * savingFile is set to make later requests for the same file no-ops until a saver result
     * clears it.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFile)) {
            final Intent cacheIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerCacheMap(fileName, cacheMap);
            cacheIntent.putExtra("velvomex.dubstep.music.ru.extra.FILENAME", fileName);
            savingFile = fileName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(AudioCacheService.this, cacheIntent);
        }
    }

    /**
     * If no map is registered for the name, a fresh empty map is registered and a load is started;
     * its content arrives later through LOADED, and the old entries are not carried over.
     * Otherwise the registered map is reused, the listeners are attached because the map may have
     * been made without them, and the old entries are merged only when copyOldMap is set.
     * currentFileName changes last, in both cases.
     */
    private void switchCacheFile(String fileName, boolean copyOldMap) {
        AudioCacheMap newMap = getCacheMap(fileName);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(this.mapListener);
            cacheMap.statusListener = this.statusListener;
            registerCacheMap(fileName, cacheMap);
            loadFile(fileName);
        } else {
            newMap.deleteListener = AudioCacheService.this.mapListener;
            newMap.statusListener = AudioCacheService.this.statusListener;
            if (copyOldMap && cacheMap != null && newMap != cacheMap)
                newMap.mergeFrom(cacheMap);
            cacheMap = newMap;
        }
        currentFileName = fileName;
    }

    /**
     * Both times start at 0, so this stays false until the first status change.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The "audio_cache" channel id matches the channel created in onCreate; on Android O
            // and later a notification needs an existing channel.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Writes the current map under the given name, whatever file the map was loaded from.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * ArraySet keeps each key once, so repeated adds for the same key have no effect.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this same service instance.
        return new ServiceBinder<>(AudioCacheService.this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any receiver registration or broadcast below, since all of them go
        // through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(AudioCacheService.this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. Creating a channel that already
        // exists just updates it, so this is repeated on every create.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Audio manager notification channel
            CharSequence channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the shared EMPTY map, so status changes are never applied to
        // the shared EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;

        // All four receivers are registered with LocalBroadcastManager, so they hear only
        // broadcasts sent inside this process.
        if (this.downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("velvomex.dubstep.music.ru.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("velvomex.dubstep.music.ru.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("velvomex.dubstep.music.ru.FileDownloader.broadcast.PROGRESS");
            filter.addAction("velvomex.dubstep.music.ru.FileDownloader.broadcast.CANCELLED");
            filter.addAction("velvomex.dubstep.music.ru.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (this.saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("velvomex.dubstep.music.ru.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("velvomex.dubstep.music.ru.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("velvomex.dubstep.music.ru.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared at registration so no save from an earlier instance blocks a new one.
                savingFile = "";
            }
        }

        if (this.loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("velvomex.dubstep.music.ru.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("velvomex.dubstep.music.ru.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("velvomex.dubstep.music.ru.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("velvomex.dubstep.music.ru.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (this.updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("velvomex.dubstep.music.ru.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("velvomex.dubstep.music.ru.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("velvomex.dubstep.music.ru.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * The intent and its action must be non-null, because the action is compared with equals
     * directly. START_NOT_STICKY means a killed service is not recreated just to get a null
     * intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("velvomex.dubstep.music.ru.AudioCache.action.START")) {
            // Starting the service needs no further work
        } else if (action.equals("velvomex.dubstep.music.ru.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("velvomex.dubstep.music.ru.extra.FILENAME");
            // An empty FILENAME falls back to currentFileName. If both are empty, startSaver
            // receives an empty name and does nothing.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            // With ONLY_IF_CHANGED set, the save runs only if a status change happened after the
            // last completed save started; otherwise it always runs.
            if (!intent.getBooleanExtra("velvomex.dubstep.music.ru.extra.ONLY_IF_CHANGED", false) ||
                    hasChangedSinceSave())
                saveCache(fileName);
        } else if (action.equals("velvomex.dubstep.music.ru.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("velvomex.dubstep.music.ru.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            loadFile(fileName);
        } else if (action.equals("velvomex.dubstep.music.ru.AudioCache.action.SET_ITEM")) {
            // Setting single items is not handled here
        } else if (action.equals("velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD")) {
            // The boolean result of downloadFile is dropped, so an offline device or an empty key
            // fails silently here.
            downloadFile(
                    intent.getStringExtra("velvomex.dubstep.music.ru.extra.FROM_URI"),
                    intent.getBooleanExtra("velvomex.dubstep.music.ru.extra.OVERWRITE", false),
                    intent.getBooleanExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("velvomex.dubstep.music.ru.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("velvomex.dubstep.music.ru.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again
        // later.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so that no result broadcast arrives while the map is being
        // detached.
        if (this.downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile here lets the saveIfChanged below start even when a save of the
            // same file was already in flight.
            savingFile = "";
        }
        if (this.loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The saver runs as a separate service, so it can finish after this service is gone; the
        // map stays reachable through the static registry.
        saveIfChanged();

        if (cacheMap != null) {
            // Detaching the listeners stops a map kept in the static registry from calling back
            // into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * fileName must be non-null. The same name returns at once. With a file already current, that
     * file is registered and saved, and the switch then happens without merging. With no file
     * current, the switch merges, so entries gathered before any file was chosen move into the new
     * map. With no map at all, the switch happens without merging.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName))
                    return;
                if (currentFileName != null && currentFileName.length() > 0) {
                    // Save the current cache before switching
                    registerCacheMap(currentFileName, cacheMap);
                    saveCache(currentFileName);
                } else {
                    // Switch immediately
                    switchCacheFile(fileName, true);
                    return;
                }
            }
            switchCacheFile(fileName, false);
        }
    }

    /**
     * Does nothing for an empty name or for the name already loading. It uses startService, not a
     * foreground start, and dequeues the name from nextFileName if it was waiting there.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
            Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loadIntent.putExtra("velvomex.dubstep.music.ru.extra.FILENAME", fileName);
            loadingFile = fileName;
            startService(loadIntent);

            if (fileName.equals(nextFileName)) {
                nextFileName = "";
            }
        }
    }

    /**
     * fileName must be non-null. Files flagged by markNotFound and the current file are skipped.
     * The result comes back to AudioCacheLoaderReceiver as LOADED or FILE_NOT_FOUND with
     * MERGE_AND_DELETE set.
     */
    public final void mergeAndDeleteCache(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                final SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loadIntent.putExtra("velvomex.dubstep.music.ru.extra.FILENAME", fileName);
                loadIntent.putExtra("velvomex.dubstep.music.ru.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * False when no download is pending, because pendingDownloads is then null.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Shorthand for downloadFile with overwrite and autoplay off and no autoplay intent.
     */
    public final boolean download(String key) {
        return downloadFile(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, already cached on disk, or a download was
     * started. Returns false when there is no map, the key is empty, or the device is offline.
     */
    public final boolean downloadFile(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(key))
            return true;

        if (cacheMap != null && key != null && key.length() > 0) {
            // An entry whose file is missing on disk falls through and is downloaded again. With
            // overwrite set, the cached file is not checked at all.
            if (!overwrite && cacheMap.contains(key)) {
                String currentPath = cacheMap.getFilePath(key);
                File file = new File(currentPath);
                if (file.exists()) {
                    cacheMap.setState(key, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(key, currentPath);
                    return true;
                }
            }
            if (NetworkState.isOnline()) {
                // Setting the state stamps lastChangeTime through statusListener, so the map
                // counts as changed from here on.
                cacheMap.setState(key, CacheItem.CacheState.QUEUED);

                // The mkdirs result is not checked; if the directory cannot be made, the
                // downloader is still started with the new path.
                new File(cacheMap.getDirectory()).mkdirs();
                String newPath = cacheMap.createFilePath(key);
                cacheMap.setFilePath(key, newPath);


                final Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);

                downloadIntent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", key);
                downloadIntent.putExtra("velvomex.dubstep.music.ru.extra.TO_PATH", cacheMap.getFilePath(key));
                downloadIntent.putExtra("velvomex.dubstep.music.ru.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", autoplay);
                // The receivers compare this name with currentFileName, so a file switch before
                // the download ends routes the result to AudioCacheUpdater.
                downloadIntent.putExtra("velvomex.dubstep.music.ru.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("velvomex.dubstep.music.ru.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                downloadIntent.putExtra("velvomex.dubstep.music.ru.extra.OVERWRITE", false);

                // Responses of type text/html are refused by the downloader, since such a body
                // would not be audio.
                ArrayList<String> badMimeTypes = new ArrayList<String>();
                badMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("velvomex.dubstep.music.ru.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                final Notification notification = getNotificationBuilder().setContentText("")
                        .build();
                // The counter rises before the service starts, and the key is added after it.
                // Downloader broadcasts are delivered later on the main thread, so both are in
                // place when results arrive.
                activeDownloads++;
                // Promotes this service with the same notification id that PROGRESS updates
                // replace.
                startForeground(R.id.audio_download_notification, notification);
                startService(downloadIntent);
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast later
     * updates the state and the counters.
     */
    public final void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(key);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("velvomex.dubstep.music.ru.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", key);
                cancelIntent.putExtra("velvomex.dubstep.music.ru.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("velvomex.dubstep.music.ru.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    public final boolean deleteCachedFile(final String key) {
        // Returns false when offline or when the current map does not hold the key; once the key
        // is found, the result is true whatever happens to the file.
        if (cacheMap != null && key != null && key.length() > 0 && NetworkState.isOnline() && cacheMap.contains(key)) {
            final String path = cacheMap.getFilePath(key);

            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // Deletion runs in a background task. The callback resets the flag and state
                    // and broadcasts DELETED, or broadcasts an error naming the path.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                cacheMap.setFlag(key, false);
                                cacheMap.setState(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(new String[]{path});
                    return true;
                } else {
                    // No file on disk: the entry is reset at once and no DELETED broadcast is
                    // sent.
                    cacheMap.setFlag(key, false);
                    cacheMap.setState(key, CacheItem.CacheState.READY);
                }                
            }
            return true;
        }
        return false;
    }

    /**
     * These three setters do nothing once onDestroy has set cacheMap to null.
     */
    public final void setDownloadProgress(String key, int percent) {
        if (cacheMap != null)
            cacheMap.setProgress(key, percent);
    }

    public final void setItemFlag(String key, boolean downloaded) {
        if (cacheMap != null)
            cacheMap.setFlag(key, downloaded);
    }

    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setState(key, status);
    }

    /**
     * Sends the status as its enum name in STATUS and the item key in FILE.
     */
    private void broadcastAudioStatus(String key, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("velvomex.dubstep.music.ru.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("velvomex.dubstep.music.ru.extra.STATUS", status.name());
        intent.putExtra("velvomex.dubstep.music.ru.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The four accessors below fall back to false, false, CacheItem.empty() and an empty string
     * when there is no map.
     */
    public final boolean isInCache(String key) {
        if (cacheMap != null)
            return cacheMap.contains(key);
        return false;
    }

    public final boolean hasItem(String key) {
        if (cacheMap != null)
            return cacheMap.hasItem(key);
        return false;
    }

    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null)
            return cacheMap.getItem(key);
        return CacheItem.empty();
    }

    public final String getFilePath(String key) {
        if (cacheMap != null)
            return cacheMap.getFilePath(key);
        return "";
    }

    /**
     * Sent only when a save started by this service reports SAVED.
     */
    void broadcastCacheSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("velvomex.dubstep.music.ru.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("velvomex.dubstep.music.ru.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("velvomex.dubstep.music.ru.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("velvomex.dubstep.music.ru.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is empty, so receivers cannot tell which item or file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("velvomex.dubstep.music.ru.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("velvomex.dubstep.music.ru.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both for downloader errors and for failed deletions; FILE carries the item key.
     */
    final void broadcastErrorMessage(String key, String error) {
        Intent intent = new Intent();
        intent.setAction("velvomex.dubstep.music.ru.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("velvomex.dubstep.music.ru.extra.ERROR_MESSAGE", error);
        intent.putExtra("velvomex.dubstep.music.ru.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for both saver and loader cancellations; FILENAME names the cache file.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("velvomex.dubstep.music.ru.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("velvomex.dubstep.music.ru.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("velvomex.dubstep.music.ru.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", fromUri);
        intent.putExtra("velvomex.dubstep.music.ru.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("velvomex.dubstep.music.ru.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", fromUri);
        intent.putExtra("velvomex.dubstep.music.ru.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when downloadFile finds the file already on disk, in place of starting a download.
     */
    void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("velvomex.dubstep.music.ru.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", fromUri);
        intent.putExtra("velvomex.dubstep.music.ru.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both from mapListener and from the deleteCachedFile callback.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("velvomex.dubstep.music.ru.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", fromUri);
        intent.putExtra("velvomex.dubstep.music.ru.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
}
