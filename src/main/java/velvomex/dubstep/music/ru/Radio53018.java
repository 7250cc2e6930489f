/*
 * Drives a radio playlist screen: it builds or loads the track list, shows it in a RecyclerView,
 * and sends play, pause, stop, previous and next to AudioService, which it binds in onStart and
 * unbinds in onStop. Loading, expanding and saving the list go to Radio53018_PlaylistManager as
 * service intents. The results come back as local broadcasts to PlaylistManagerReceiver, which
 * swaps in the new Playlist and hands it to the service. Player state, position and now-playing
 * text arrive through AudioServiceReceiver and are applied only while the service holds this
 * activity's playlist. Long-press actions set ringtones after settings and storage permission
 * steps, share a track, show a track-info dialog filled by background info tasks, and drive
 * AudioCacheService downloads; repeat and shuffle modes are kept in shared preferences.
 */
package velvomex.dubstep.music.ru;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio53018 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean isFirstRun = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable is its only
     * user here.
     */
    private static AndromoActivity.ParentHelper appHelper = new AndromoActivity.ParentHelper();
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * Cancelled and cleared in onStop, which makes a running cache pass stop between tracks.
     */
    private Radio53018.CacheSyncTask cacheTask;
    private BlinkTimer blinker;

    /**
     * A value of -1 in themeColor, pendingRequestCode, pendingTrackIndex, rotation and
     * autoPlayTrack means not set. onCreate replaces themeColor, and the pending pair and
     * autoPlayTrack go back to -1 after each use. Of the four menu permission flags, only
     * shareAllowed starts true.
     */
    public Radio53018() {
        this.themeColor = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.downloadMode = PlayerType.STREAM;
        this.toast = null;
        this.textColor = -536870913;
        this.toolbarTint = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.shareAsAction = true;
        this.timeVisible = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        // Runs once the audio service binds. It keeps the service reference, refreshes the
        // controls and restarts blinking for a paused track on this list. It then reconciles the
        // two playlists and performs any auto-play that was waiting for the service.
        this.playServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder must be a ServiceBinder. Its reference may yield null, which the
                // checks below allow for; updatePlaybackUi also returns early on a null service.
                Radio53018.this.audioService = (AudioService) ((ServiceBinder) binder).reference.get();
                Radio53018.this.serviceBound = true;
                Radio53018.this.updatePlaybackUi();
                if (Radio53018.this.audioService != null && Radio53018.this.isPlayingThisPlaylist() && Radio53018.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio53018.this.blinker != null) {
                    Radio53018.this.blinker.start();
                }

                if (Radio53018.this.playlist != null && Radio53018.this.audioService != null) {
                    Playlist playlist = Radio53018.this.audioService.getPlaylist();
                    if (playlist != null && playlist.size() != 0) {
                        // When the service already holds a non-empty copy of this list, the
                        // service's object is adopted. Activity and service then share one
                        // Playlist, so the current index and player state read here match the
                        // player, and the adapter is pointed at the same object.
                        if (Radio53018.this.playlist.isSameAs(playlist)) {
                            Radio53018.this.playlist = playlist;
                            Radio53018.this.audioService.playerType = 3;
                            Radio53018.this.audioService.setAutoPlay(
                                    false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Radio53018.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlist);
                            }
                        }
                    } else {
                        // A service with no playlist, or an empty one, receives this activity's
                        // list, so later play intents refer to it.
                        Radio53018.this.audioService.setPlaylist(Radio53018.this.playlist);
                        Radio53018.this.audioService.playerType = 3;
                        Radio53018.this.audioService.setAutoPlay(
                                false);
                    }

                    // A track requested by the launching intent takes priority over a plain resume
                    // from track 0. Both flags are cleared after one attempt, so a reconnect does
                    // not replay.
                    if (Radio53018.this.autoPlayTrack >= 0) {
                        Radio53018.this.playTrack(Radio53018.this.autoPlayTrack);
                        Radio53018.this.autoPlayTrack = -1;
                        Radio53018.this.resumePending = false;
                    } else if (Radio53018.this.resumePending) {
                        Radio53018.this.playTrack(0);
                        Radio53018.this.resumePending = false;
                    }

                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Radio53018.this.serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                Radio53018.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
                Radio53018.this.cacheBound = true;
                Radio53018.this.cacheService.setCurrentFile("audio_cache.dat");
                Radio53018.this.cacheService.mergeAndDeleteCache("Radio53018_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Radio53018.this.cacheBound = false;
                Radio53018.this.cacheHelper = null;
            }
        };
        // Each tick flips the time view. Because timeVisible starts false, the first tick hides it
        // and the next shows it again. The blinker runs while paused and is
        // stopped whenever playback resumes or stops.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio53018.this.timeView != null) {
                    if (Radio53018.this.timeVisible) {
                        Radio53018.this.timeView.setVisibility(View.VISIBLE);
                    } else {
                        Radio53018.this.timeView.setVisibility(View.INVISIBLE);
                    }

                    Radio53018.this.timeVisible = !Radio53018.this.timeVisible;
                }

            }
        });
        // Refreshes the elapsed time once. While the service reports playing, it posts itself
        // again 1000 ms later on the seek bar, or on the time view when there is no seek bar, so
        // the ticking ends on its own once playback pauses or stops. updatePlaybackUi starts the
        // chain, and the Playing broadcast starts it through updatePlaybackUi.
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (Radio53018.this.audioService != null) {
                    int pos;
                    if (Radio53018.this.seekBar != null) {
                        pos = Radio53018.this.audioService.getPosition();
                        // A position of -1 from the service is shown as 0:00 rather than
                        // formatted.
                        if (pos != -1) {
                            Radio53018.this.seekBar.setProgress(pos);
                            Radio53018.this.setTimeText(TimeFormatter.format(pos));
                        } else {
                            Radio53018.this.seekBar.setProgress(pos);
                            Radio53018.this.setTimeText("0:00");
                        }

                        if (Radio53018.this.audioService.isPlaying()) {
                            Radio53018.this.seekBar.postDelayed(Radio53018.this.progressRunnable, 1000L);
                        }

                    } else {
                        pos = Radio53018.this.audioService.getPosition();
                        if (pos != -1) {
                            Radio53018.this.setTimeText(TimeFormatter.format(pos));
                        } else {
                            Radio53018.this.setTimeText("0:00");
                        }

                        if (Radio53018.this.audioService.isPlaying()) {
                            Radio53018.this.timeView.postDelayed(Radio53018.this.progressRunnable, 1000L);
                        }

                    }
                }
            }
        };
    }

    /**
     * Example: title "T", artist "A", album "B", year "Y" gives "T (A, B, Y)", followed by " " and
     * the URL when shareable. An item with no title uses its URL, or "" if it has none. A non-empty
     * result is wrapped in the listening_to format string; an empty one is returned as "".
     */
    private String buildListeningText(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Present parts are joined with ", " in artist, album, year order, and missing
                // ones are skipped. Example: only album "B" and year "Y" give "T (B, Y)"; only
                // year "Y" gives "T (Y)"; none of the three leaves "T" with no brackets.
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // Only live-stream items get their URI added after the title, with a space when
                // the title is not empty. A titled non-stream item never carries its URI in this
                // text.
                if (item.type.isLiveStream()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }
            } else {
                title = "";
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    title = item.uri;
                }
            }
        }

        // The listening_to string wraps any non-empty text. "" is returned unwrapped, so callers
        // can put their own fallback in its place, as both share paths do.
        return title.length() > 0 ? this.getString(R.string.listening_to, new Object[]{title}) : "";
    }

    /**
     * Second step of setting a sound, reached once write-settings access is known. It stores the
     * request in the pending pair, which onRequestPermissionsResult reads back. It then either
     * asks for storage permission or, when that is already granted, goes straight to
     * setRingtoneFromItem. requestCode 1, 2 and 3 mean ringtone, notification and alarm, matching
     * the context menu group ids.
     */
    private void setSoundAfterPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Without the grant, the rationale dialog or the system prompt comes first, and
        // onRequestPermissionsResult continues from there.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Any button other than OK and Cancel clears the pending request like
                        // Cancel does.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio53018.this.pendingRequestCode = -1;
                                Radio53018.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code is reused as the permission request code, so
                                // onRequestPermissionsResult receives 1, 2 or 3 and can pick the
                                // ringtone type.
                                ActivityCompat.requestPermissions(Radio53018.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio53018.this.pendingRequestCode);
                                return;
                            default:
                                Radio53018.this.pendingRequestCode = -1;
                                Radio53018.this.pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio53018.this.pendingRequestCode = -1;
                        Radio53018.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // Same request code as the rationale path. The pending track index stays set for
                // the result callback.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }

        } else {
            int ringtoneType;
            // Any other code sets nothing, but the pending pair is still reset below.
            switch (requestCode) {
                case 1:
                    this.setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    this.setRingtoneFromItem(trackIndex, ringtoneType);
                    break;
                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    this.setRingtoneFromItem(trackIndex, ringtoneType);
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load Radio53018_playlist.json, passing maxAgeMillis;
     * onCreate and onRestart pass 86,400,000 ms, which is 24 hours. In PlaylistManagerReceiver, a
     * PLAYLIST_LOADED broadcast adopts the loaded list and PLAYLIST_NOT_LOADED falls back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("velvomex.dubstep.music.ru.Radio53018.PlaylistManager.action.LOAD", null, this, Radio53018_PlaylistManager.class);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio53018_playlist.json");
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Finishes a live-stream info fetch. It clears the task and the pending item at once. Then, on
     * the handler, it swaps the progress dialog (id 3) for the info dialog (id 2), whose views
     * onPrepareDialog fills from the trackInfo fields set here. Artist, album and year are
     * blanked, so only the title, the status block and the description can appear.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            // Posting moves the dialog work onto the thread that created the activity's handler,
            // whatever thread the info listener calls from.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio53018.this.removeDialog(3);
                    String newline;
                    // ListenerStats.empty() is compared by reference, so null and that returned
                    // instance both leave the status block empty and the title plain.
                    if (stats != null && stats != ListenerStats.empty()) {
                        newline = System.getProperty("line.separator");
                        // When the stats carry a song title, the dialog title becomes the item
                        // title, a blank line, then the song. Example: "Station" and "Song" give
                        // "Station" + newline + newline + "Song".
                        if (stats.getSongTitle().length() > 0) {
                            Radio53018.this.trackInfoTitle = item.title + newline + newline + stats.getSongTitle();
                        } else {
                            Radio53018.this.trackInfoTitle = item.title;
                        }

                        // Five lines joined by the line separator: online or offline (status
                        // 0 means offline), current and unique listeners, peak, max and bitrate.
                        Radio53018.this.trackInfoShoutcast = (stats.status != 0 ? Radio53018.this.getString(R.string.metadata_status_online) : Radio53018.this.getString(R.string.metadata_status_offline)) + newline + Radio53018.this.getString(R.string.metadata_current_listeners, new Object[]{stats.currentListeners, stats.uniqueListeners}) + newline + Radio53018.this.getString(R.string.metadata_peak_listeners, new Object[]{stats.peakListeners}) + newline + Radio53018.this.getString(R.string.metadata_max_listeners, new Object[]{stats.maxListeners}) + newline + Radio53018.this.getString(R.string.metadata_bitrate, new Object[]{stats.bitrate});
                    } else {
                        Radio53018.this.trackInfoTitle = item.title;
                        Radio53018.this.trackInfoShoutcast = "";
                    }

                    Radio53018.this.trackInfoArtist = "";
                    Radio53018.this.trackInfoAlbum = "";
                    Radio53018.this.trackInfoYear = "";
                    Radio53018.this.trackInfoDescription = item.description;
                    Radio53018.this.trackInfoScrollY = 0;
                    Radio53018.this.showingTrackInfo = true;
                    Radio53018.this.showDialog(2);
                    Radio53018.this.isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Applies a repeat mode to the service and to the local playlist, stores the enum name under
     * REPEAT_MODE, and shows the message as a toast when it is non-empty. The options menu passes
     * null to stay silent; the repeat indicator passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences settings = this.getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the value is stored before the method returns.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * True for a non-null URL that differs from the one recorded in lastBadHtml. onPrepareDialog
     * uses it to skip fetching a stream page that already gave no stats. A null URL counts as not
     * new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Both buttons share one click listener, which tells OK from Cancel by its which argument.
     * Cancelling the dialog without a button goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder dialogBuilder = (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener);
        dialogBuilder.create().show();
    }

    /**
     * Pause shows only while playing and the service's playlist is this one. Play shows in every
     * other case. Both buttons are looked up lazily, because the controls come from a ViewStub.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isMatch = isPlaying && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isMatch) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isMatch) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * First step when WRITE_SETTINGS access is missing. After OK, it opens the system settings
     * screen for this package with request code 50. onActivityResult then re-checks access before
     * calling setSoundAfterPermission with the stored pair. Cancel, or dismissing the dialog,
     * forgets the request.
     */
    private void requestWriteSettingsAndSet(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio53018.this.pendingRequestCode = -1;
                        Radio53018.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:velvomex.dubstep.music.ru"));
                        Radio53018.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio53018.this.pendingRequestCode = -1;
                        Radio53018.this.pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio53018.this.pendingRequestCode = -1;
                Radio53018.this.pendingTrackIndex = -1;
            }
        });
    }

    // Brings the given playlist in line with the one the service is playing, then hands it to the service.
    private void syncServicePlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The same object needs no index transfer. Only a different object that describes
                // the same list has its current index moved across.
                if (servicePlaylist != this.playlist) {
                    // A service holding a different list keeps it: the method returns before
                    // setPlaylist, so the given playlist is not handed over.
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }

                    int idx = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept while it still points at the playing item.
                    // Otherwise the playing item is looked up in the new list, first as an item
                    // and then by URI. Example: service index -1, playing item with URI u at
                    // position 2 of the new list, gives index 2.
                    if (idx == -1 || !AudioItem.areSame(servicePlaylist.getItem(idx), this.audioService.getCurrentItem())) {
                        AudioItem oldPlayingItem = this.audioService.getCurrentItem();
                        if (oldPlayingItem != null) {
                            idx = playlist.indexOf(oldPlayingItem);
                            if (idx == -1) {
                                idx = playlist.indexOf(oldPlayingItem.uri);
                            }
                        } else {
                            idx = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (playlist.isValidIndex(idx)) {
                        playlist.setCurrentIndex(idx);
                    }
                }

                // The new object inherits the service's playback state, so UI that reads
                // playlist.playerState matches the player.
                playlist.playerState = this.audioService.getState();
            }

            // Also reached when the service has no playlist, and then the list is handed over with
            // no state transfer.
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Writes the mode to the local playlist and to the service's playlist, which may be different
     * objects. It also stores the mode's name under PLAYLIST_MODE, which getPlaylistMode reads
     * first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        SharedPreferences settings = this.getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * One Toast is created on first use and then reused, with only its text changed. A null or
     * empty message shows nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * A defaultColor of -1 means the text colour comes from the toolbar theme attribute; if that
     * attribute resolves to 0, the previous textColor stays. toolbarTint is then derived from the
     * theme, with textColor as fallback. textColor is applied as an SRC_IN tint to play, pause and
     * stop, and as the text colour of the title and time views.
     */
    private void applyThemeColors(int defaultColor) {
        if (defaultColor == -1) {
            int toolbarTheme = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                defaultColor = ThemeAttrs.getTextColor(ThemeAttrs.resolveTheme(this, toolbarTheme));
                this.textColor = defaultColor;
            }
        } else {
            this.textColor = defaultColor;
        }

        this.toolbarTint = this.textColor;
        int toolbarTheme = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.toolbarTint = ThemeAttrs.getTintColor(ThemeAttrs.resolveTheme(this, toolbarTheme), this.textColor);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        imageView = (ImageView) this.findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Checks run in order, and the first failure shows a toast and stops: external storage not
     * mounted, no playlist, invalid position, a live-stream item, and a ringtone request on a
     * device without telephony. Only after all of them is SetRingtoneService started with the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if (!"mounted".equals(state)) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        } else if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            if (this.playlist.isValidIndex(position)) {
                item = this.playlist.getItem(position);
            }

            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (item.type.isLiveStream()) {
                Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
            } else if (!this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(intent);
            }
        }

    }

    /**
     * The view is found on first use and cached; while it is missing, the text is dropped.
     */
    private void setTimeText(String value) {
        if (this.timeView == null) {
            this.timeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.timeView != null) {
            this.timeView.setText(value);
        }

    }

    /**
     * Marks trackIndex as current and reads its item from the adapter. Only when both the item and
     * a bound service exist does it give the service this playlist and a play intent carrying
     * TRACK_INDEX. Without a service nothing starts, although the local index has already moved.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = (AudioItem) adapter.getItem(trackIndex);
        }

        if (trackItem != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                this.audioService.setAutoPlay(
                        false);
                Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                serviceIntent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", trackIndex);
                this.startService(serviceIntent);
                // Clearing titleView makes updatePlaybackUi, which sets the title only when
                // titleView is null, show the new track's text.
                this.titleView = null;
                // A play issued before the binding reports in binds again with the play intent.
                // bindRequested lets onStop unbind even if no connection was reported yet.
                if (!this.serviceBound) {
                    this.bindRequested = true;
                    this.bindService(serviceIntent, this.playServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.updatePlaybackUi();
                }
            }

        }
    }

    /**
     * statusText keeps the last title even when no view exists. onSaveInstanceState saves it,
     * onCreate reapplies it, and the Stopped and now-playing broadcasts compare it with the
     * no_track text.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(title);
        }

    }

    /**
     * Maps the RingtoneManager types 1, 2 and 4 to display names for the error toasts. The value 3
     * and any other value throw IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
        }

        return this.getString(resId);
    }

    /**
     * Builds "radio_event" from its parts.
     */
    private static String getEventName() {
        return "Radio" . toLowerCase() + "_"+ "event";
    }

    /**
     * Starts a full rebuild. A Playlist built from the name, source, saved shuffle mode, repeat
     * OFF and owner class becomes the manager's current playlist. The intent names the four track
     * resource arrays and the JSON file to save to afterwards. The refresh spinner runs until
     * PlaylistManagerReceiver stops it on PLAYLIST_EXPANDED, or on an ERROR whose status is
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("velvomex.dubstep.music.ru.Radio53018.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio53018_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio53018/radio_playlist_327778_271569_53018";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClass = this.getClass().getName();
        Radio53018_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILES_RES_ID", R.array.Radio53018_track_files);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio53018_track_titles);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio53018_track_descriptions);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio53018_track_types);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio53018_playlist.json");
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, or otherwise swaps in the current playlist. It scrolls to
     * the listIndex saved by savePlaybackPosition, using 0 when none is stored. It then handles a
     * waiting auto-play, but only when both the playlist and the service exist.
     */
    private void refreshTrackList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio53018);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            if (this.playlist != null && this.audioService != null) {
                Playlist servicePlaylist;
                boolean playingSame;
                // Auto-play starts only when the service is stopped, or is paused on another
                // playlist; a service paused on this list is left alone. Example: AutoPlayTrack 2
                // while the service is stopped plays track 2. In every case the request is cleared
                // afterwards.
                if (this.autoPlayTrack >= 0) {
                    servicePlaylist = this.audioService.getPlaylist();
                    playingSame = this.playlist.isSameAs(servicePlaylist);
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !playingSame) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                    this.resumePending = false;
                } else if (this.resumePending) {
                    servicePlaylist = this.audioService.getPlaylist();
                    playingSame = this.playlist.isSameAs(servicePlaylist);
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !playingSame) {
                        this.playTrack(0);
                    }

                    this.resumePending = false;
                }

            }
        }
    }

    /**
     * Repeat and shuffle modes live in this named file. List position and player state go to
     * getPreferences, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("velvomex.dubstep.music.ru.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads PLAYLIST_MODE as an enum name; an unknown name is caught and treated as missing. The
     * fallbacks are the local playlist's mode, then the service's mode (consulted only when there
     * is no local playlist), and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences settings = this.getPrefs();
        if (settings != null) {
            String name = settings.getString("PLAYLIST_MODE", null);
            if (name != null) {
                try {
                    result = Playlist.ShuffleMode.valueOf(name);
                } catch (IllegalArgumentException e) {
                    result = null;
                }
            }
        }

        if (result == null && this.playlist != null) {
            result = this.playlist.shuffleMode;
        } else if (result == null && this.audioService != null) {
            result = this.audioService.getShuffleMode();
        }

        return result != null ? result : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Stores the first fully visible row as listIndex, with -1 (no row fully visible) stored as 0.
     * It also stores the playlist's player-state name and current index, all in this activity's
     * private preferences. It runs in onPause and before a refresh, so refreshTrackList can scroll
     * back.
     */
    private void savePlaybackPosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor edit;
            if (prefs != null) {
                edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (this.playlist != null) {
                        // playerState must be non-null here, because name() is called on it.
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }

    }

    /**
     * Uses isSameAs rather than object identity, and is false when either the service or the
     * playlist is missing. Most playback controls, and all of AudioServiceReceiver, depend on this
     * check.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * On API 23 (Android 6.0) and later, it asks Settings.System.canWrite. Earlier versions return
     * true without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as phone-capable. Only PHONE_TYPE_NONE reports a
     * device without telephony.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService("phone");
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * progressVisible, so onCreateOptionsMenu starts the spinner once it finds the item;
     * progressVisible is also saved across recreation.
     */
    private void startRefreshAnimation() {
        boolean flag;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            flag = false;
        } else {
            flag = true;
        }

        this.progressVisible = flag;
    }

    /**
     * Collapses the spinner if the menu item exists, and always drops any deferred start request.
     */
    void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressVisible = false;
    }

    /**
     * Does nothing unless the service is bound and holds this playlist. Without a track, it only
     * shows 0:00. With a track, it fills the title when titleView is not cached, shows the
     * position, and starts the one-second progressRunnable chain while playing. The play and pause
     * buttons follow isPlaying in both cases.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null) {
            if (this.isPlayingThisPlaylist()) {
                if (!this.audioService.hasTrack()) {
                    this.setTimeText("0:00");
                } else {
                    if (this.titleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int pos = this.audioService.getPosition();
                    if (pos != -1) {
                        this.setTimeText(TimeFormatter.format(pos));
                    } else {
                        this.setTimeText("0:00");
                    }

                    if (this.audioService.isPlaying() && this.timeView != null) {
                        this.timeView.postDelayed(this.progressRunnable, 1000L);
                    }
                }

                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }

    }

    /**
     * Gives this.playlist to the manager as its current playlist, then asks the manager to write
     * Radio53018_playlist.json. It is called after a load and from onStop.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("velvomex.dubstep.music.ru.Radio53018.PlaylistManager.action.SAVE", null, this, Radio53018_PlaylistManager.class);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio53018_playlist.json");
        Radio53018_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onTrackClicked(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        this.playTrack(trackIndex);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem trackItem = this.playlist.getItem(trackIndex);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);

                // The track-info entry is added only when an item exists; a missing item gets the
                // generic header instead.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setRingtoneFromItem.
            if (this.ringtoneAllowed && this.hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio53018_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        AndromoActivity.ParentHelper helper = appHelper;
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundAfterPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId != R.id.play) {
                if (viewId != R.id.pause) {
                    if (viewId != R.id.stop) {
                        if (viewId == R.id.prev) {
                            if (this.isPlayingThisPlaylist()) {
                                Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                                this.startService(intent);
                            } else if (this.playlist == null) {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            } else {
                                // The local playlist moves its own cursor, and
                                // notifyDataSetChanged rebinds every row from the moved index.
                                this.playlist.previous();
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        } else if (viewId == R.id.next) {
                            if (this.isPlayingThisPlaylist()) {
                                Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                                this.startService(intent);
                            } else if (this.playlist == null) {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            } else {
                                this.playlist.next(Playlist.AdvanceMode.MANUAL);
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        } else {
                            if (viewId == R.id.indicator_shuffle) {
                                // Toggle: SEQUENTIAL becomes SHUFFLE, and any other stored mode
                                // becomes SEQUENTIAL.
                                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                                } else {
                                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                                }

                                return;
                            }

                            if (viewId == R.id.indicator_repeat) {
                                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With
                                // no playlist, or no mode set, it starts from OFF, so the first
                                // tap gives ONE_TRACK.
                                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                                switch (repeatMode) {
                                    case OFF:
                                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                                        break;
                                    case ONE_TRACK:
                                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                                        break;
                                    case ALL_TRACKS:
                                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                                }
                            }
                        }
                    } else if (this.audioService != null) {
                        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                } else if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (this.audioService != null) {
                Intent intent = null;
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int playPosition = 0;
                if (this.playlist != null) {
                    playPosition = this.playlist.getCurrentIndex();
                }

                intent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", playPosition);
                intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        } else {
            int requestCode = item.getGroupId();
            AudioItem trackItem;
            switch (requestCode) {
                case 1:
                    if (this.ringtoneAllowed) {
                        // Settings access comes first. With it, setSoundAfterPermission goes on to
                        // storage permission; without it, requestWriteSettingsAndSet asks the
                        // user, and onActivityResult resumes from there.
                        if (this.canWriteSettings()) {
                            this.setSoundAfterPermission(1, trackIndex);
                        } else {
                            this.requestWriteSettingsAndSet(1, trackIndex);
                        }

                        return true;
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.setSoundAfterPermission(2, trackIndex);
                        } else {
                            this.requestWriteSettingsAndSet(2, trackIndex);
                        }

                        return true;
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.setSoundAfterPermission(3, trackIndex);
                        } else {
                            this.requestWriteSettingsAndSet(3, trackIndex);
                        }

                        return true;
                    }
                    break;
                    case 4:
                        if (this.shareAllowed) {
                            Intent shareIntent = null;
                            int message;
                            if (this.playlist == null) {
                                message = R.string.error_no_playlist;
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            } else {
                                trackItem = this.playlist.getItem(trackIndex);
                                if (trackItem != null) {
                                    String listeningText = this.buildListeningText(trackItem);
                                    // buildListeningText returns "" when there is nothing to
                                    // describe, and the app name is used instead.
                                    if (listeningText.length() == 0) {
                                        listeningText = this.getString(R.string.listening_to, new Object[]{ColorNames.getName(this, this.themeColor)});
                                    }

                                    Intent sendIntent = new Intent("android.intent.action.SEND");
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra("android.intent.extra.TEXT", listeningText);
                                    shareIntent = sendIntent;
                                } else {
                                    message = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                                }
                            }

                            if (shareIntent != null) {
                                this.startActivity(shareIntent);
                                return true;
                            }
                        }
                    break;
                case 6:
                    if (this.playlist != null) {
                        trackItem = this.playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            // The item is kept in pendingItem and dialog 3 is shown;
                            // onPrepareDialog for id 3 reads pendingItem and starts the matching
                            // info task.
                            this.pendingItem = trackItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        trackItem = this.playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            // Download, then play. A PLAY intent for AudioService carries the
                            // track index, player type, playlist id, manager prefix, an optional
                            // title, and a PendingIntent that reloads the playlist file. It is
                            // wrapped in a PendingIntent for the cache side. Each PendingIntent
                            // takes its own RequestCodes.next() code, because a PendingIntent with
                            // an equal intent and an equal code would be reused with its old
                            // extras.
                            int playIntentCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = trackItem.title;
                            Intent playIntent = new Intent("velvomex.dubstep.music.ru.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_MANAGER_PREFIX", Radio53018_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("velvomex.dubstep.music.ru.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio53018_PlaylistManager.createLoadIntent(this, "Radio53018_playlist.json");
                            playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, playIntentCode, playIntent, 0);
                            // If no PendingIntent could be made, a toast reports it and the item
                            // still counts as handled.
                            if (pendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // A bound cache service takes the request directly. Otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the pending intent starts
                            // AudioCacheService.
                            if (this.cacheService != null) {
                                this.cacheService.downloadFile(trackItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(downloadIntent);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        trackItem = this.playlist.getItem(trackIndex);
                        // Download without playback, only for downloadable items that are not live
                        // streams; the intent path sets AUTOPLAY false.
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(trackItem.uri);
                                return true;
                            }

                            Intent downloadIntent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                            return true;
                        }
                    }
                    break;
                case 13:
                    // Cancelling works only through a bound cache service; there is no intent
                    // path.
                    if (this.playlist != null && this.cacheService != null) {
                        trackItem = this.playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            this.cacheService.cancelDownload(trackItem.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                // Groups 14 and 15 both play the track, as a row tap does.
                case 15:
                    this.playTrack(trackIndex);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause, and stop in group 17, act only when the service holds this playlist
                    // and the track is its current one. Autoplay is turned off before the intent
                    // is sent.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(serviceIntent);
                        return true;
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(serviceIntent);
                        return true;
                    }
                    break;
                case 18:
                    // For the service's current track on this list, playback stops and the
                    // download progress resets to 0. For any other track only the progress resets,
                    // and only when a cache service is bound. The rows are redrawn when something
                    // changed.
                    if (this.audioService != null && this.playlist != null) {
                        boolean cacheChanged = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();
                            if (this.cacheService != null) {
                                this.cacheService.setDownloadProgress(this.playlist.getItem(trackIndex).uri, 0);
                            }

                            cacheChanged = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setDownloadProgress(this.playlist.getItem(trackIndex).uri, 0);
                            cacheChanged = true;
                        }

                        if (cacheChanged) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached file through the bound service, or through a DELETE
                    // intent when the service is not bound.
                    if (this.playlist != null) {
                        trackItem = this.playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(trackItem.uri);
                                return true;
                            }

                            Intent deleteIntent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", trackItem.uri);
                            this.startService(deleteIntent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio53018_activity_title);

        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = ColorNames.defaultColor(this);
        }

        boolean showDialog = false;
        // Restores the fields that onSaveInstanceState wrote, under the same keys. A saved pending
        // info item means a fetch was under way, and it also counts as a dialog for the load age
        // below.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showDialog = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showDialog = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");

            // Reapplying the saved title puts the last now-playing text back on screen at once.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent i = this.getIntent();
        // AutoPlayTrack is read only on a fresh start, so a recreated activity does not play the
        // track again; -1 means none.
        if (i != null && savedInstanceState == null) {
            this.autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        this.resumePending = false;
        // While the manager is already loading or expanding, no new request is sent, and the list
        // is left to PlaylistManagerReceiver. A fresh start still works out whether the list is
        // expandable, and an expansion in progress restarts the spinner.
        if (Radio53018_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio53018_track_types, R.array.Radio53018_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            if (Radio53018_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio53018_track_types, R.array.Radio53018_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // Expandable lists are loaded from file with a maximum age of 86,400,000 ms (24
                // hours), or 0 when a track-info dialog is being restored.
                this.loadPlaylist(!this.showingTrackInfo && !showDialog ? 86400000L : 0L);
            } else {
                // Fixed lists are built at once from the four resource arrays, with the saved
                // shuffle mode and repeat OFF, and shown without any request to the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio53018/radio_playlist_327778_271569_53018";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio53018_track_files, R.array.Radio53018_track_titles, R.array.Radio53018_track_descriptions, R.array.Radio53018_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = this.getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClass = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshTrackList();
            }
        }

        // The hardware volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The display rotation is kept in rotation; it stays -1 when no display is returned.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors take the text colour from the toolbar theme;
        // onToolbarSwatchReady may apply another colour later.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        Radio53018.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio53018.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the running info task, drops the
                        // pending item and removes the dialog. When no task exists, nothing is
                        // cleared.
                        if (Radio53018.this.infoTask != null) {
                            Radio53018.this.infoTask.cancel(true);
                            Radio53018.this.infoTask = null;
                            Radio53018.this.pendingItem = null;
                            Radio53018.this.removeDialog(3);
                        }

                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is forced into the toolbar. Refresh is kept only while
     * the playlist needs refreshing, and a spinner requested earlier is started now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareAsAction) {
            MenuItem shareItem;
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only while a refresh is possible, and the spinner methods act
        // only when it is non-null.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressVisible) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so refreshTrackList can scroll back
                // when PLAYLIST_EXPANDED arrives.
                this.savePlaybackPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String text = "";
                // The share text prefers the service's now-playing text, skipping it when it
                // equals the no_track text, and adds the stream URI for live streams. Without a
                // service track, it uses buildListeningText on the playlist's current item.
                // Example: now-playing "Song" on a live stream with URI u gives
                // listening_to("Song") + " " + u.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String thisTitle = this.audioService.getNowPlayingText();
                    if (thisTitle != null && thisTitle.length() > 0 && !thisTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, new Object[]{thisTitle});
                    }

                    AudioItem thisItem = this.audioService.getCurrentItem();
                    if (thisItem != null && thisItem.type.isLiveStream()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + thisItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem thisItem = this.playlist.getCurrentItem();
                    text = this.buildListeningText(thisItem);
                }

                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, new Object[]{ColorNames.getName(this, this.themeColor)});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                handled = true;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item) ? true : false;
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackPosition();
        this.configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title shows the track_has_no_title text, so the title
                    // line is never blank.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, once the new
                            // description text has its height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio53018.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams use RemoteInfoTask2 for listener stats, unless the URL is the last one
            // that failed; then the dialog shows at once with empty stats. Other items read tags
            // through AssetInfoTask for bundled assets, or through RemoteInfoTask otherwise.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        RemoteInfoTask2.DownloadListener listener = new RemoteInfoTask2.DownloadListener() {
                            // A missing page or one that is no status page is not asked for again.
                            @Override
                            public void onError(String html, int code) {
                                if (code == RemoteInfoTask2.NO_PAGE || code == RemoteInfoTask2.NOT_STATS) {
                                    Radio53018.this.lastBadHtml = html;
                                }
                            }

                            @Override
                            public void onStatsLoaded(ListenerStats stats) {
                                // A null result also records the URL as bad, so the next request
                                // for it skips the fetch.
                                if (stats == null) {
                                    Radio53018.this.lastBadHtml = item.uri;
                                }

                                Radio53018.this.showTrackInfo(item, stats);
                            }
                        };
                        RemoteInfoTask2 task = new RemoteInfoTask2(listener);
                        this.infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    this.showTrackInfo(item, ListenerStats.empty());
                    return;
                }

                this.pendingItem = item;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        if (Radio53018.this.handler != null) {
                            // Results are posted to the handler before the dialogs are touched.
                            // Missing info leaves artist, album and year empty, and the status
                            // block is always empty for these items.
                            Radio53018.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio53018.this.removeDialog(3);
                                    Radio53018.this.infoTask = null;
                                    Radio53018.this.pendingItem = null;
                                    Radio53018.this.trackInfoTitle = item.title;
                                    Radio53018.this.trackInfoShoutcast = "";
                                    Radio53018.this.trackInfoArtist = info != null ? info.artist : "";
                                    Radio53018.this.trackInfoAlbum = info != null ? info.album : "";
                                    Radio53018.this.trackInfoYear = info != null ? info.year : "";
                                    Radio53018.this.trackInfoDescription = item.description;
                                    Radio53018.this.trackInfoScrollY = 0;
                                    Radio53018.this.showingTrackInfo = true;
                                    Radio53018.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    this.infoTask = task;
                    try {
                        String path = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Asset paths get the playlist folder as a prefix when one is set.
                        // Example: folder "music" and URI "a.mp3" give "music/a.mp3", while a null
                        // or empty folder uses "a.mp3" as is.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio53018.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }

                RemoteInfoTask task = new RemoteInfoTask(listener);
                this.infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no pending item, the progress dialog is just removed and nothing is fetched.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio53018.this.removeDialog(3);
                    }
                });
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio53018_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is retaining an instance across a configuration change; onPause
        // clears the flag.
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressVisible);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // downloadMode is refreshed from PodcastPreferences on every start.
        this.downloadMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("velvomex.dubstep.music.ru.audio.action.START", null, this, AudioService.class);
            intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED");
            intentFilter.addAction("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED");
            intentFilter.addAction("velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED");
            intentFilter.addAction("velvomex.dubstep.music.ru.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new Radio53018.AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("velvomex.dubstep.music.ru.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Radio53018.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("velvomex.dubstep.music.ru.Radio53018.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("velvomex.dubstep.music.ru.Radio53018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("velvomex.dubstep.music.ru.Radio53018.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("velvomex.dubstep.music.ru.Radio53018.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("velvomex.dubstep.music.ru.Radio53018.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Radio53018.PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        // Refreshes the controls now in case the service is bound already; a new binding calls
        // updatePlaybackUi again from onServiceConnected.
        this.updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio53018_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistToFile();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinding happens once a bind was requested, even before a connection was reported.
        // The connection object is the same one used for binding in onStart and playTrack.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        // onServiceConnected starts the blinking again for a paused track.
        if (this.blinker != null) {
            this.blinker.stop();
        }

        if (this.timeView != null) {
            this.timeView.setVisibility(View.VISIBLE);
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // A null titleView also makes updatePlaybackUi fill the title again after a restart.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int primaryTextColor) {
        if (toolbarBackgroundColor != -1) {
            this.toolbarColor = toolbarBackgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(primaryTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation;
    private CacheBinding cacheHelper;
    private LocalBroadcastManager broadcastManager;
    /**
     * The same connection object is used for every bind and unbind of the audio service.
     */
    private ServiceConnection playServiceConnection;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private ServiceConnection cacheServiceConnection;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    protected RecyclerView recyclerView;
    private Runnable progressRunnable;
    /**
     * Last title passed to setTrackTitle, kept even when no title view exists.
     */
    private String statusText;
    private TextView titleView;
    private TextView timeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private PlayerType downloadMode;
    /**
     * Inflated body of dialog 2, shared by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Backing values for dialog 2, saved and restored with the instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as GettingTrackInfo, so a recreated activity
     * knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Running info task, cancelled from the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last stream page that gave no usable stats. It is volatile, it is written by the
     * info-task listener, and isNewHtml reads it.
     */
    volatile String lastBadHtml;
    /**
     * Created in the constructor, and used to post dialog work from the info-task callbacks.
     */
    private final Handler handler;
    private boolean playlistExpandable;
    /**
     * When true, refreshTrackList or onServiceConnected starts track 0, then clears the flag;
     * onCreate sets it false.
     */
    private boolean resumePending;
    private boolean configRetained;
    private Playlist playlist;
    /**
     * Sound request waiting on a permission step, with pendingTrackIndex; -1 in both means none.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    protected LinearLayoutManager layoutManager;
    int themeColor;
    /**
     * True while dialog 2 is meant to be showing; it is saved and restored, and it sets the load
     * age chosen in onCreate.
     */
    boolean showingTrackInfo;
    private MenuItem refreshMenuItem;
    /**
     * A request to start the refresh spinner once the menu item exists.
     */
    private boolean progressVisible;
    /**
     * Whether the refresh menu item is kept; it is set when the list is expandable.
     */
    private boolean refreshNeeded;
    private int toolbarColor;
    private Toast toast;
    private int textColor;
    private int toolbarTint;
    /**
     * Set when a bind is issued, so onStart does not bind twice and onStop unbinds even before a
     * connection is reported.
     */
    private boolean bindRequested;
    /**
     * Flags that gate both the context menu entries and their handlers.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * Whether the share item is forced into the toolbar or removed from the menu.
     */
    private boolean shareAsAction;
    /**
     * Phase of the blinker; each tick applies it and then flips it.
     */
    private boolean timeVisible;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, played once the service and
     * playlist are ready; -1 means none.
     */
    private int autoPlayTrack;

    /**
     * Reconciles AudioCacheService entries with the playlist off the main thread, and returns
     * whether any entry changed; onPostExecute then redraws the rows. activity must be set before
     * execute, because doInBackground reads through it without a null check. The loops stop early
     * once the task is cancelled, which onStop does.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio53018 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = this.activity.playlist;
            AudioItem currentItem;
            int count;
            String url;
            CacheItem item;
            // Without a cache service or a playlist, nothing is changed and false is returned.
            if (playlist != null && this.activity.cacheService != null) {
                boolean onWifi = NetworkState.isWifi();
                boolean allowDownload = NetworkState.isDownloadAllowed();
                boolean playlistMatch;
                // With an audio service, the pass also starts queued downloads, resets stale
                // playing states and marks the current track. Without one, only the pin flags and
                // DOWNLOADED entries are checked.
                if (this.activity.audioService != null) {
                    playlistMatch = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    if (playlistMatch) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        // AudioItem.empty() is the current item when the service plays another
                        // list, so no track matches as current.
                        currentItem = AudioItem.empty();
                    }

                    count = this.activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            url = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (this.activity.cacheService.hasItem(url)) {
                                item = this.activity.cacheService.getCacheItem(url);
                                // A pinned entry loses its pin when not on Wi-Fi, or when its
                                // file name is missing, empty or points at no file.
                                if (item.cached) {
                                    if (!onWifi
                                            || this.activity.cacheService == null
                                            || item.fileName == null
                                            || item.fileName.length() <= 0
                                            || !(new File(this.activity.cacheService.getFilePath(item.fileName))).exists()) {
                                        this.activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi
                                            && this.activity.cacheService != null
                                            && item.fileName != null
                                            && item.fileName.length() > 0
                                            && (new File(this.activity.cacheService.getFilePath(item.fileName))).exists()) {
                                        this.activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // curState is the state read before this iteration's updates, so a
                                // pin change above does not affect the checks below.
                                CacheItem.CacheState curState = item.state;
                                // QUEUED entries start downloading only when downloads are
                                // allowed, and only for downloadable tracks that are not live
                                // streams.
                                if (allowDownload && curState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.activity.cacheService.download(track.uri);
                                    }
                                } else if ((curState == CacheItem.CacheState.PLAYING || curState == CacheItem.CacheState.STREAMING)
                                        && (!playlistMatch || !isCurrent)) {
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if (playlistMatch && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    count = this.activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            url = track.uri;
                            if (this.activity.cacheService.hasItem(url)) {
                                item = this.activity.cacheService.getCacheItem(url);
                                if (item.cached) {
                                    if (!onWifi
                                            || this.activity.cacheService == null
                                            || item.fileName == null
                                            || item.fileName.length() <= 0
                                            || !(new File(this.activity.cacheService.getFilePath(item.fileName))).exists()) {
                                        this.activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi
                                            && this.activity.cacheService != null
                                            && item.fileName != null
                                            && item.fileName.length() > 0
                                            && (new File(this.activity.cacheService.getFilePath(item.fileName))).exists()) {
                                        this.activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean needRefresh = (Boolean) object;
            // A cancelled task, or a pass with no change, skips the redraw.
            if (!this.isCancelled() && needRefresh && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service is playing this playlist. STATE_CHANGED
         * updates buttons, blinker, seek bar and title by state, then redraws the rows.
         * POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR update only the time or the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio53018.this.isPlayingThisPlaylist()) {
                int seekPosition;
                if ("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("velvomex.dubstep.music.ru.extra.STATE");
                    intent.getIntExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter;
                    // The STATE extra must name a PlaybackState constant; valueOf throws
                    // IllegalArgumentException for any other string.
                    switch (AudioService.PlaybackState.valueOf(stateStr)) {
                        // Preparing shows the pause button at once, before playback really starts,
                        // and resets the seek bar and time to zero.
                        case Preparing:
                            if (Radio53018.this.audioService != null) {
                                Radio53018.this.setTrackTitle(Radio53018.this.audioService.getNowPlayingText());
                            }

                            Radio53018.this.updatePlayPauseButtons(true);
                            if (Radio53018.this.blinker != null && Radio53018.this.timeView != null) {
                                Radio53018.this.blinker.stop();
                                Radio53018.this.timeView.setVisibility(View.VISIBLE);
                            }

                            if (Radio53018.this.seekBar != null) {
                                Radio53018.this.seekBar.setProgress(0);
                            }

                            Radio53018.this.setTimeText("0:00");
                            break;
                        case Stopped:
                            // Stopped finds the seek bar if it is missing, resets the time, shows
                            // Play with a steady time view, and clears the title unless it already
                            // shows the no_track text.
                            if (Radio53018.this.seekBar == null) {
                                Radio53018.this.seekBar = (SeekBar) Radio53018.this.findViewById(R.id.seekbar);
                            }

                            if (Radio53018.this.seekBar != null) {
                                Radio53018.this.seekBar.setProgress(0);
                            }

                            Radio53018.this.setTimeText("0:00");
                            Radio53018.this.updatePlayPauseButtons(false);
                            if (Radio53018.this.blinker != null && Radio53018.this.timeView != null) {
                                Radio53018.this.blinker.stop();
                                Radio53018.this.timeView.setVisibility(View.VISIBLE);
                            }

                            if (Radio53018.this.statusText != null
                                    && !Radio53018.this.statusText.equals(Radio53018.this.getString(R.string.no_track))) {
                                Radio53018.this.setTrackTitle("");
                            }
                            break;
                        // Playing goes through updatePlaybackUi, which restarts the one-second
                        // progress chain.
                        case Playing:
                            Radio53018.this.updatePlaybackUi();
                            Radio53018.this.updatePlayPauseButtons(true);
                            if (Radio53018.this.blinker != null && Radio53018.this.timeView != null) {
                                Radio53018.this.blinker.stop();
                                Radio53018.this.timeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            Radio53018.this.updatePlayPauseButtons(false);
                            if (Radio53018.this.blinker != null) {
                                Radio53018.this.blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    adapter = Radio53018.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String trackTitle;
                    if ("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED".equals(action)) {
                        if (Radio53018.this.seekBar != null) {
                            // SEEK_POSITION defaults to 0 when missing; the seek bar moves only if
                            // it has already been found.
                            seekPosition = intent.getIntExtra("velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);
                            Radio53018.this.seekBar.setProgress(seekPosition);
                            Radio53018.this.setTimeText(TimeFormatter.format(seekPosition));
                        } else {
                            seekPosition = intent.getIntExtra("velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);
                            Radio53018.this.setTimeText(TimeFormatter.format(seekPosition));
                        }
                    } else if ("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        trackTitle = intent.getStringExtra("velvomex.dubstep.music.ru.extra.NOW_PLAYING_TEXT");
                        // A missing or empty text shows the no_track string. While the player is
                        // stopped, a new text is replaced by "" as long as a real title is shown,
                        // so a stopped player keeps a blank title.
                        if (trackTitle != null && trackTitle.length() != 0) {
                            if (Radio53018.this.audioService != null
                                    && Radio53018.this.audioService.getState() == AudioService.PlaybackState.Stopped
                                    && Radio53018.this.statusText != null
                                    && !Radio53018.this.statusText.equals(Radio53018.this.getString(R.string.no_track))) {
                                trackTitle = "";
                            }
                        } else {
                            trackTitle = Radio53018.this.getString(R.string.no_track);
                        }

                        Radio53018.this.setTrackTitle(trackTitle);
                    } else if (!"velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED".equals(action)
                            && "velvomex.dubstep.music.ru.broadcast.ERROR".equals(action)) {
                        trackTitle = intent.getStringExtra("velvomex.dubstep.music.ru.extra.ERROR_MESSAGE");
                        if (trackTitle != null) {
                            Radio53018.this.setTrackTitle(trackTitle);
                        }
                    }

                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("velvomex.dubstep.music.ru.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's results. LOADED and EXPANDED adopt the manager's current playlist
         * with repeat OFF and the saved shuffle mode, redraw the list and pass it to the service.
         * NOT_LOADED falls back to a full expansion, and an ERROR with ERROR_EXPANDING stops the
         * spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("velvomex.dubstep.music.ru.Radio53018.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = false;
                if (Radio53018.this.audioService != null) {
                    // updateService is worked out before this.playlist is replaced, so it compares
                    // the service against the old playlist. It is true when the service has no
                    // playlist or holds the same one, and only then is the new object pushed to
                    // the service.
                    updateService = Radio53018.this.audioService.getPlaylist() == null || Radio53018.this.audioService.getPlaylist().isSameAs(Radio53018.this.playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio53018.this.getPlaylistMode();
                Playlist playlist = Radio53018_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // The adopted list is written back to file right away. The playback UI and
                    // blinker are refreshed because the list object changed.
                    Radio53018.this.playlist = playlist;
                    Radio53018.this.playlist.repeatMode = repeatMode;
                    Radio53018.this.playlist.shuffleMode = shuffleMode;
                    Radio53018.this.syncServicePlaylist(Radio53018.this.playlist);

                    Radio53018.this.refreshTrackList();
                    Radio53018.this.savePlaylistToFile();
                    if (updateService) {
                        Radio53018.this.audioService.setPlaylist(Radio53018.this.playlist);
                        Radio53018.this.audioService.playerType = 3;
                    }

                    Radio53018.this.updatePlaybackUi();
                    if (Radio53018.this.audioService != null && Radio53018.this.isPlayingThisPlaylist()
                            && Radio53018.this.audioService.getState() == AudioService.PlaybackState.Paused
                            && Radio53018.this.blinker != null) {
                        Radio53018.this.blinker.start();
                    }
                }

            } else if ("velvomex.dubstep.music.ru.Radio53018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt from the resource arrays, which also
                // starts the spinner.
                Radio53018.this.expandPlaylist();
            } else {
                String statusValue;
                if ("velvomex.dubstep.music.ru.Radio53018.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // Same steps as a load, minus the save here, because the expand request
                    // already set SAVE_AFTER_EXPANDING. The spinner stops whether or not a
                    // playlist came back.
                    boolean updateService = false;
                    if (Radio53018.this.audioService != null) {
                        updateService = Radio53018.this.audioService.getPlaylist() == null || Radio53018.this.audioService.getPlaylist().isSameAs(Radio53018.this.playlist);
                    }

                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    Playlist.ShuffleMode shuffleMode = Radio53018.this.getPlaylistMode();
                    Playlist playlist = Radio53018_PlaylistManager.getCurrentPlaylist();
                    if (playlist != null) {
                        Radio53018.this.playlist = playlist;
                        Radio53018.this.playlist.repeatMode = repeatMode;
                        Radio53018.this.playlist.shuffleMode = shuffleMode;
                        Radio53018.this.syncServicePlaylist(Radio53018.this.playlist);

                        Radio53018.this.refreshTrackList();
                        if (updateService) {
                            Radio53018.this.audioService.setPlaylist(Radio53018.this.playlist);
                            Radio53018.this.audioService.playerType = 3;
                        }
                    }

                    Radio53018.this.stopRefreshAnimation();
                } else {
                    if (!"velvomex.dubstep.music.ru.Radio53018.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                            && "velvomex.dubstep.music.ru.Radio53018.PlaylistManager.broadcast.ERROR".equals(action)) {
                        statusValue = intent.getStringExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS");
                        if (statusValue != null) {
                            // The STATUS extra must name a PlaylistStatus constant, or valueOf
                            // throws; only ERROR_EXPANDING leads to an action.
                            PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                            switch (status) {
                                case ERROR_SAVING:
                                case ERROR_LOADING:
                                default:
                                    break;
                                case ERROR_EXPANDING:
                                    Radio53018.this.stopRefreshAnimation();
                                    break;
                            }
                        }
                    }

                }
            }
        }
    }

}
