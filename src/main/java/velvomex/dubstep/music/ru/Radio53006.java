/*
 * Plays a radio playlist through a bound playback service and keeps the track list, title, elapsed
 * time and transport buttons in step with it. onCreate either builds the playlist from resources
 * or asks the playlist manager service to load or expand it. onStart binds the playback service
 * and registers local receivers, and onStop undoes both. Playback broadcasts drive the on-screen
 * controls, and manager broadcasts replace the playlist and hand it to the service. Long-pressing
 * a track opens a context menu whose group ids route to playback, cache, sharing, ringtone and
 * track-info actions.
 */
package velvomex.dubstep.music.ru;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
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

/**
 * Implements the button click listener and the adapter's item-click and context-menu callbacks.
 * The adapter built in refreshPlaylistView is given this instance three times, so row taps and
 * long-presses come back to onTrackClicked and populateContextMenu.
 */
public class Radio53006 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Background pass over the playlist that reconciles each cache record with the files on disk
     * and with the service's current track. It returns whether any record was rewritten, and
     * onPostExecute uses that to decide whether to redraw the list. onStop cancels it with
     * cancel(true).
     */
    final class CacheUpdateTask extends AsyncTask {
        /**
         * The screen whose playlist, services and list view the task reads. doInBackground and
         * onPostExecute use it without a null check, so it must be set before execute.
         */
        Radio53006 activity;

        @Override
        protected final void onCancelled() {

        }

        /**
         * A cancelled task skips the redraw. A true result from doInBackground calls
         * notifyDataSetChanged so the rows pick up the new cache states and play indicators.
         */
        @Override
        protected final void onPostExecute(Object result) {
            final Boolean result_bool = (Boolean)result;
            if (!isCancelled()) {
                if (result_bool) {
                    if ((activity.recyclerView != null)) {
                        final RecyclerView recyclerView = activity.recyclerView;

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ((adapter != null)) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set to true whenever a record's flag or state is rewritten, and returned as the task
            // result.
            boolean changed = false;

            // If the playlist or the cache service is missing, nothing is reconciled and the task
            // returns false.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Network state is read once before the loop, so every item in one pass is judged
                // against the same Wi-Fi and download-permission values.
                final boolean onWifi = NetworkState.isWifi();
                final boolean downloadsAllowed = NetworkState.isDownloadAllowed();

                if ((activity.audioService != null)) {     //AUDIO SERVICE IN USE
                    // The service's current item is used only when the service holds a playlist
                    // that isSameAs this one. Otherwise the comparison is made against
                    // AudioItem.empty().
                    final boolean playlistMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem serviceAudioItem = playlistMatch ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    final int audioItemCount = activity.playlist.size();
                    // isCancelled is checked before each item, so a cancel(true) from onStop ends
                    // the pass between items rather than after the whole list.
                    for (int i = 0; (i < audioItemCount) && (!isCancelled()); ++i) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String audioItemUri = audioItem.uri;
                            final boolean sameTrack = audioItem.isSameAs(serviceAudioItem);

                            if (activity.audioCacheService.hasItem(audioItemUri)) { //AUDIO CACHE HAS AUDIO ITEM
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioItemUri);
                                if (cacheItem.cached) { //CACHE ITEM IS MARKED AS DOWNLOADED
                                    // onWifi is part of this test. Off Wi-Fi, every item
                                    // marked as downloaded has its flag cleared even if its file
                                    // is still there.
                                    if (!(onWifi && activity.cachedFileExists(cacheItem.fileName))) { //CACHE AUDIO FILE WAS DELETED
                                        // Clearing the flag marks the record as not downloaded.
                                        // changed is set so the list is redrawn.
                                        activity.audioCacheService.setItemFlag(audioItemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) { //CACHE ITEM IS MARKED AS NOT DOWNLOADED
                                    //THOUGH CACHE ITEM IS MARKED AS NOT DOWNLOADED CHECK WHETHER DOWNLOADED CACHE FILE EXISTS
                                    if (onWifi && activity.cachedFileExists(cacheItem.fileName)) { //CACHED AUDIO FILE EXISTS
                                        // A DOWNLOADED record without the flag gets the flag back
                                        // when its file is found on Wi-Fi. Otherwise it drops to
                                        // NONE. Either way the record has changed.
                                        activity.audioCacheService.setItemFlag(audioItemUri, true);
                                    } else { //CACHED AUDIO FILE DOES NOT EXIST
                                        activity.audioCacheService.setItemStatus(audioItemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // cacheState is read from the record object fetched at the top of
                                // this iteration, after the flag and state fixes above.
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // Example: with downloads allowed, a QUEUED item that is
                                // downloadable and not a live stream starts downloading. A QUEUED
                                // live stream is left in the queue.
                                if (downloadsAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else { // !downloadsAllowed OR downloadsAllowed && (cacheState != QUEUED)
                                    // A row still marked PLAYING or STREAMING is reset to STOPPED
                                    // unless it is the service's current track on the same
                                    // playlist. This clears indicators left over from earlier
                                    // playback.
                                    if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) { //DOWNLOADING OR STREAMING
                                        if (!playlistMatch || !sameTrack) { //PLAYLIST != SERVICE OR AUDIO ITEM != SERVICE AUDIO ITEM
                                            activity.audioCacheService.setItemStatus(audioItemUri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // This runs whether or not the cache held a record for the URI. The
                            // service's current track takes STREAMING or PLAYING while playing and
                            // PAUSED while paused. A stopped service leaves the record as it is.
                            if (playlistMatch && sameTrack) {
                                if (activity.audioService.isPlaying()) {    //AUDIO PLAYING
                                    activity.audioCacheService.setItemStatus(audioItemUri,
                                            activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
                                                    : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused() ) {  //AUDIO PAUSED
                                    activity.audioCacheService.setItemStatus(audioItemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else { //AUDIO SERVICE NOT IN USE
                    // Without a bound playback service, only the file-existence checks run. Queued
                    // downloads and play states are not touched.
                    final int audioItemCount = activity.playlist.size();
                    for (int i = 0; (i < audioItemCount) && (!isCancelled()); ++i) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String audioItemUri = audioItem.uri;

                            if (activity.audioCacheService.hasItem(audioItemUri)) { //AUDIO CACHE HAS AUDIO ITEM
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioItemUri);
                                if (cacheItem.cached) { //CACHE ITEM IS MARKED AS DOWNLOADED
                                    if (!(onWifi && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(audioItemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) { //CACHE ITEM IS MARKED AS NOT DOWNLOADED
                                    //THOUGH CACHE ITEM IS MARKED AS NOT DOWNLOADED CHECK WHETHER DOWNLOADED CACHE FILE EXISTS
                                    if (onWifi && activity.cachedFileExists(cacheItem.fileName)) { //CACHED AUDIO FILE EXISTS
                                        activity.audioCacheService.setItemFlag(audioItemUri, true);
                                    } else { //CACHED AUDIO FILE DOES NOT EXIST
                                        activity.audioCacheService.setItemStatus(audioItemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {

            }

            // The untyped AsyncTask passes results as Object, so the flag is boxed here and cast
            // back in onPostExecute.
            return new Boolean(changed);
        }
    }

    /**
     * Lower-cases the type name and appends a suffix, so "Radio" becomes "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Supplies audio_main as this screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Static, so one ParentHelper instance serves every instance of this screen.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isParentReachable() {
        // Delegates the reachability check to the shared helper, passing the "material" key
        // unchanged.
        return parentHelper.isReachable(this, "material");
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio53006_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Set to true when a non-configuration instance is retained, and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * When true, track 0 is played once the service binds or the playlist view refreshes. onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Bound playback service, filled in by audioServiceConnection and set to null in onDestroy.
     * The play, pause and stop controls do nothing while it is null.
     */
    private AudioService audioService;
    /**
     * serviceBinding marks a bindService call whose connection may not have arrived yet. onStart
     * checks both flags so it does not issue a second bind, and onStop unbinds if either flag is
     * set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Refreshed from PodcastPreferences each time the screen starts.
     */
    private PlayerType streamingMode = PlayerType.STREAM;
    /**
     * Cache service set by audioCacheServiceConnection. While it is null, the download and delete
     * menu actions start AudioCacheService with an intent instead.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheBinding cacheBinding;
    /**
     * Display rotation captured in onCreate. It stays -1 if no display is returned.
     */
    private int rotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist shown in the list. Manager broadcasts replace it, and on bind it is swapped for
     * the service's own copy when the two are the same playlist.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Created on first use by showToast and reused afterwards, so later messages go through the
     * same Toast object.
     */
    private Toast toast = null;
    private int themeColor;
    /**
     * ARGB colour for control icons and text. Both it and accentColor start as white with alpha
     * 0xDF until applyThemeColors sets them.
     */
    private int controlColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    private CacheUpdateTask cacheUpdateTask;

    /**
     * -1 means unset. onCreate fills in the default colour, whose name is used in the fallback
     * share text.
     */
    int groupColor = -1;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * True when the track resources can be expanded by the manager service. In that case the
     * playlist is loaded or expanded asynchronously instead of being built in onCreate, and onStop
     * saves it unless a save is already running.
     */
    private boolean playlistExpandable;
    /**
     * Switches for context-menu entries. Sharing is offered, while the ringtone, notification and
     * alarm entries start switched off.
     */
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu keeps the share action pinned to the toolbar. Otherwise it
     * removes the action.
     */
    private boolean shareIconVisible = true;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * These two fields hold the ringtone request code (1, 2 or 3) and the track index across the
     * asynchronous permission and settings screens. -1 means nothing is pending, and the code
     * resets both together.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra. It is played once both the
     * service and the playlist are ready. -1 means none.
     */
    private int autoPlayTrack = -1;

    //Dialog
    private View trackInfoView;
    /**
     * True while the track info dialog is open. It is saved across recreation so the dialog
     * content can be restored.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog. It is captured in onSaveInstanceState and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. onPrepareDialog for the progress dialog reads it, and it
     * is parcelled into the saved state so a recreated screen knows a fetch was under way.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Value recorded after a stats request failed with NO_PAGE or NOT_STATS. hasNewBadHtml treats
     * an equal URI as already failed, so no new request is sent. volatile makes a write from
     * another thread visible to the UI thread.
     */
    volatile String lastBadHtml;

    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GET_TRACK_INFO = 3;
    /**
     * The three storage request codes equal the context-menu group ids 1, 2 and 3.
     * setRingtoneWithPermission passes the group id straight through as the permission request
     * code.
     */
    private final static int WRITE_EXTERNAL_STORAGE_REQUEST_RINGTONE = 1;
    private final static int WRITE_EXTERNAL_STORAGE_REQUEST_NOTIFICATION_SOUND = 2;
    private final static int WRITE_EXTERNAL_STORAGE_REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private final static int WRITE_SETTINGS_REQUEST = 50;
    private static boolean enabled = true;

    /**
     * Builds the share text for an item. A title with artist "A" and year "1999" gives "Title (A,
     * 1999)", and a URL item then gets " " plus its URI appended. With no title the URI alone is
     * used. A null item leaves the text empty. A non-empty result is wrapped in
     * R.string.listening_to; an empty one is returned as "".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";

        if ((audioItem != null)) {
            final String audioItemTitle = audioItem.title;
            if ((audioItemTitle != null) && (audioItemTitle.length() > 0)) {
                String tags = "";

                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;

                final boolean hasArtist = (artist != null) && (artist.length() > 0);
                final boolean hasAlbum = (album != null) ? (album.length() > 0) : false;
                final boolean hasYear = (year != null) ? (year.length() > 0) : false;

                // Example: no artist, album "B" and year "2001" give " (B, 2001)". A year alone
                // gives " (2001)", and no tags give no brackets at all.
                if (hasArtist || hasAlbum || hasYear) {
                    tags = '\u0020' + "(";
                    if (hasArtist) {
                        tags += artist;
                        if (hasAlbum) {
                            tags += ", " + album;
                            if (hasYear) {
                                tags += ", " + year;
                            }
                        } else { // !(hasArtist && hasAlbum)
                            if (hasYear) {
                                tags += ", " + year;
                            }
                        }
                    } else { // !(hasArtist)
                        if (hasAlbum) {
                            tags += album;
                            if (hasYear) {
                                tags += ", " + year;
                            }
                        } else { // !(!hasArtist && hasAlbum)
                            if (hasYear) {
                                tags += year;
                            }
                        }
                    }

                    tags += ")";
                }

                // Title followed by "(artist, album, year)"
                text = audioItemTitle + tags;
                // Example: "Song (A)" for a downloadable item at URI u becomes "Song (A) u" before
                // it is wrapped in listening_to.
                if (audioItem.isDownloadable()) {
                    if ((text.length() > 0)) {
                        text += '\u0020';   //<SPACE>
                    }
                    text += audioItem.uri;
                }
            } else {
                final String audioItemUri = audioItem.uri;
                if ((audioItemUri != null)) {
                    if ((audioItemUri.length() > 0)) {
                        text = audioItem.uri;
                    }
                }
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }
    /**
     * Returns true for a non-null value that differs from lastBadHtml. Null, or a repeat of the
     * recorded failure, gives false.
     */
    private boolean hasNewBadHtml(String html) {
        if ((html != null)) {
            if (!html.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when the cache service is not bound or the path is null or empty. The stored
     * path goes through getFilePath before the existence check. This is also called from
     * CacheUpdateTask's worker thread.
     */
    private boolean cachedFileExists(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Called by the stats listener. It drops the task and pending item, then on the UI thread
     * swaps the progress dialog for the info dialog with the scroll reset to the top.
     */
    void showTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats) {
        trackInfoTask = null;
        pendingTrack = null;

        // Dialog calls have to run on the main thread, so the work is posted to uiHandler instead
        // of running in the listener's call.
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    applyTrackInfo(audioItem, listenerStats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a stream item from optional listener stats. Artist, album and
     * year are blanked, so onPrepareDialog hides those rows.
     */
    private void applyTrackInfo(AudioItem audioItem, ListenerStats listenerStats) {
        String shoutcastText;
        if ((listenerStats != null) && (listenerStats != ListenerStats.empty())) {
            final String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Radio X" with song title "Tune" gives "Radio X", two line
            // separators, then "Tune". An empty song title keeps the item title alone.
            trackInfoTitle = listenerStats.getSongTitle().length() > 0 ? audioItem.title +
                    lineSeparator + lineSeparator + listenerStats.getSongTitle() : audioItem.title;
            // A non-zero status is shown as online. Each figure goes on its own line.
            shoutcastText = getString((listenerStats.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    lineSeparator +
                    getString(R.string.metadata_current_listeners, listenerStats.currentListeners, listenerStats.uniqueListeners) +
                    lineSeparator +
                    getString(R.string.metadata_peak_listeners, listenerStats.peakListeners) +
                    lineSeparator +
                    getString(R.string.metadata_max_listeners, listenerStats.maxListeners) +
                    lineSeparator +
                    getString(R.string.metadata_bitrate, listenerStats.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Before the options menu exists there is no refresh item, so progressVisible records the
     * request. onCreateOptionsMenu then starts the animation once the item is found.
     */
    private void startRefreshAnimation() {
        if ((refreshMenuItem != null)) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressVisible = false;
        } else {
            progressVisible = true;
        }
    }

    /**
     * Collapses the refresh action view if it exists, and clears the deferred request either way.
     */
    private void stopRefreshAnimation() {
        if ((refreshMenuItem != null)) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressVisible = false;
    }

    /**
     * Finds the time view on first use and caches it. If the layout has no such view, the call
     * does nothing.
     */
    private void setCurrentTimeText(final String timeText) {
        if ((timeCurrentView == null)) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if ((timeCurrentView != null)) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Aligns the service with this screen's playlist. If the service holds a different object that
     * isSameAs it, the current index is moved to the service's track. If isSameAs fails, the
     * method returns without touching the service. Otherwise the activity's playlist is handed to
     * the service.
     */
    private void syncPlaylistWithService(Playlist activityPlaylist) {

        if (audioService != null && activityPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if ((audioServicePlaylist != null)) {
                if (!audioServicePlaylist.equals((Object) playlist)) {   //playlists aren't identical

                    if (!audioServicePlaylist.isSameAs(activityPlaylist)) return;

                    // The service playlist's own index is used only when it points at the
                    // service's current item. Otherwise the item is looked up in the activity
                    // playlist, first by object and then by URI. Example: index -1 and a current
                    // item whose URI sits at position 4 give index 4.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem serviceCurrentItem = audioService.getCurrentItem();
                        if ((serviceCurrentItem != null)) {
                            index = activityPlaylist.indexOf(serviceCurrentItem);
                            if (index == -1) {
                                index = activityPlaylist.indexOf(serviceCurrentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that matched nothing (-1) leaves the activity's current index
                    // unchanged.
                    if (activityPlaylist.isValidIndex(index)) {
                        activityPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a playlist, including when
                // it is the same object as the field.
                activityPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(activityPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Flips on each blink tick to alternate between showing and hiding the time text.
     */
    private boolean progressToggle = false;
    private final Handler uiHandler = new Handler();
    /**
     * Blinks the elapsed time while playback is paused. startBlinking and stopBlinking drive it
     * from the playback broadcasts and the service connection.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if ((timeCurrentView != null)) {
                timeCurrentView.setVisibility(progressToggle ? View.VISIBLE : View.INVISIBLE);
                progressToggle = !progressToggle;
            }
        }
    });

    /**
     * Ticks once a second while audio plays. It reads the position from the service, updates the
     * seek bar and time text, and reposts itself on whichever view exists. A position of -1 shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((audioService != null)) {
                if ((seekBar != null)) {    //PROGRESS PANEL
                    final int currentPosition = audioService.getPosition();
                    if ((currentPosition != -1)) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    final int currentPosition = audioService.getPosition();
                    if ((currentPosition != -1)) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                }

                // Rescheduling happens only while playing, so a pause or stop ends the chain.
                // updatePlaybackUi posts the updater again when playback resumes.
                if ((audioService.isPlaying())) {
                    if ((seekBar != null)) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    } else {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The toolbar refresh item, or null when the menu has not been built or refresh is not
     * offered.
     */
    private MenuItem refreshMenuItem;
    private boolean progressVisible;
    /**
     * Decides whether the toolbar shows a refresh item. It is true for expandable playlists and is
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * A primary colour of -1 means none was found. The control bar then keeps its background, and
     * only the icon and text colours are reapplied.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryHexColor, int appContentHexColor) {
        if (primaryHexColor != -1) {
            themeColor = primaryHexColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if ((controls != null)) {
                controls.setBackgroundColor(themeColor);
            }
        }
        applyThemeColors(appContentHexColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Saves the dialog content, the pending info fetch, the refresh state and the status text, so
     * onCreate can rebuild them after recreation.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the info dialog is
        // showing. Otherwise no offset is stored and onCreate defaults it to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if ((scrollView != null)) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressVisible);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if ((text != null)) {
            if ((text.length() > 0)) {
                if ((toast == null)) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if ((toast != null)) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    /**
     * Resolves the shuffle mode in this order: the screen's playlist, then the service, then the
     * stored PLAYLIST_MODE preference, then SEQUENTIAL. An unknown stored name makes valueOf
     * throw, and the catch turns that into SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if ((playlist != null)) {
                return playlist.shuffleMode;
            }
            if ((audioService != null)) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            final String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
            if (storedMode != null) {
                try {
                    shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
                } catch (IllegalArgumentException e) {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Named preference file holding the shuffle and repeat modes. Mode 0 is MODE_PRIVATE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("velvomex.dubstep.music.ru.AudioActivity", 0);
    }

    /**
     * Applies the mode to both the screen's playlist and the service's, so the change takes effect
     * whether or not playback is active. commit writes the preference synchronously before the
     * optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String shuffleModeText) {
        if ((playlist != null)) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioServicePlaylist = null;
        if ((audioService != null)) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if ((audioServicePlaylist != null)) {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }

        final SharedPreferences prefs = getPrefs();
        if ((prefs != null)) {
            final SharedPreferences.Editor editor = prefs.edit();
            if ((editor != null)) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((shuffleModeText != null)) {
            if ((shuffleModeText.length() > 0)) {
                showToast(shuffleModeText);
            }
        }
    }

    /**
     * Unlike shuffle, the service receives the repeat mode through setRepeatMode rather than
     * through its playlist. The mode is then stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatModeText) {
        if ((audioService != null)) {
            audioService.setRepeatMode(repeatMode);
        }
        if ((playlist != null)) {
            playlist.repeatMode = repeatMode;
        }

        final SharedPreferences prefs = getPrefs();
        if ((prefs != null)) {
            final SharedPreferences.Editor editor = prefs.edit();
            if ((editor != null)) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((repeatModeText != null)) {
            if ((repeatModeText.length() > 0)) {
                showToast(repeatModeText);
            }
        }
    }

    /**
     * Refreshes the title, time text and buttons from the service, but only while the service
     * plays this screen's playlist.
     */
    void updatePlaybackUi() {
        if ((audioService != null) && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                // The title is written only when the title view has not been looked up yet, for
                // example after onStop or playTrack has cleared trackTitleView.
                if ((trackTitleView == null)) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int pos = audioService.getPosition();
                setCurrentTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");

                if (audioService.isPlaying()) {
                    if ((timeCurrentView != null)) {
                        // Starts the once-a-second updater. It is posted on the time view, so a
                        // layout without that view never starts the chain here.
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Starts the blink timer that toggles the time text's visibility.
     */
    private void startBlinking() {
        if ((progressBlinker != null)) {
            progressBlinker.start();
        }
    }

    /**
     * Stopping also forces the time text visible, because a blink may have left it hidden.
     */
    private void stopBlinking() {
        if ((progressBlinker != null) && (timeCurrentView != null)) {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar if it was cleared in onStop, then rewinds it and the time text to
     * zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * From API 23, writing system settings needs a per-app grant. Older releases return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone. PHONE_TYPE_NONE means the device has no voice
     * radio, and that blocks setting a ringtone.
     */
    private boolean hasPhone() {
        final TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Registered in onStart for the ringtone service's result and error actions, and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String intentAction = intent.getAction();
            if ("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {

            } else if ("velvomex.dubstep.music.ru.SetRingtoneService.ERROR".equals(intentAction)) {

            }
        }
    }

    /**
     * Stores the request code and track first, so the permission callback can finish the job. If
     * storage permission is already granted, the sound is set at once and the pending pair is
     * cleared. Otherwise permission is requested, after an explaining dialog when the system says
     * a rationale is due.
     */
    private void setRingtoneWithPermission(int requestCode, int listItemId) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = listItemId;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Codes 1, 2 and 3 map to the ringtone, notification and alarm types. Any other code
            // sets nothing but still clears the pending pair.
            switch (requestCode) {
                case 1:
                    setRingtoneOfType(listItemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneOfType(listItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneOfType(listItemId, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored request code doubles as the permission
                                        // request code, so onRequestPermissionsResult knows which
                                        // sound type to set.
                                        ActivityCompat.requestPermissions(Radio53006.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    // The negative button also lands here, because
                                    // showConfirmDialog gives both buttons the same listener.
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    /**
     * Asks the user to open the system write-settings screen for this package. onActivityResult
     * resumes the ringtone flow if the grant was given, and declining clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int listItemId) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = listItemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:velvomex.dubstep.music.ru"));
                                Radio53006.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument. Dismissing
     * with back or by touching outside calls cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Last text put in the title view. It is saved across recreation and compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;

    /**
     * After the settings screen, a granted request is replayed through setRingtoneWithPermission,
     * which may still ask for storage permission. A refusal clears the pending pair.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the first grant result is checked, because each request asks for a single permission.
     * The pending pair is cleared afterwards for every code, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case WRITE_EXTERNAL_STORAGE_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case WRITE_EXTERNAL_STORAGE_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles broadcasts from the playback service and updates the title, time, seek bar, buttons
     * and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        //Receive UI update/error broadcast from service
        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();

            // Broadcasts about some other playlist are dropped, so they cannot overwrite this
            // screen's controls.
            if (!isPlaybackActive()) return;

            if ("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED".equals(intentAction)) {
                final String trackState = intent.getStringExtra("velvomex.dubstep.music.ru.extra.STATE");
                intent.getIntExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(trackState)) {
                    // Preparing shows the pause button early and rewinds the progress to 0:00
                    // before audio starts.
                    case Preparing:
                        if ((audioService != null)) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if ((seekBar != null)) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // After a stop the title is blanked, unless it already reads no_track.
                    // Example: "Song A" becomes empty, while the no_track text stays.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // While paused, the time text blinks instead of being advanced by the updater.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // The list is redrawn after every state broadcast, so row indicators follow
                // playback.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ((adapter != null)) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // Empty text is replaced by no_track. Non-empty text is dropped while the service
                // is stopped, unless the title already reads no_track.
                String text = intent.getStringExtra("velvomex.dubstep.music.ru.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED".equals(intentAction)) {
                //Nothing to do here
            } else if ("velvomex.dubstep.music.ru.broadcast.ERROR".equals(intentAction)) {
                // A null error message leaves the current title unchanged.
                final String errorMessage = intent.getStringExtra("velvomex.dubstep.music.ru.extra.ERROR_MESSAGE");
                if ((errorMessage != null)) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

        }

    }

    /**
     * Handles broadcasts from the playlist manager service. A loaded or expanded playlist replaces
     * the screen's and is synced with the service and redrawn. A failed load starts an expansion
     * from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String intentAction = intent.getAction();
            if ("velvomex.dubstep.music.ru.Radio53006.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                //Load playlist
                boolean playIfDifferent = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));
                // Repeat is reset to OFF on every load. Shuffle comes from getPlaylistMode while
                // the old playlist is still in the field, so it carries over.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist loadedPlaylist = Radio53006_PlaylistManager.getCurrentPlaylist();
                if ((loadedPlaylist != null)) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The order matters: syncing first lets the new list take the service's
                    // current index, then the list is redrawn, and the save runs last with that
                    // state.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if (playIfDifferent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // When the service is paused on this playlist, the time text starts blinking
                    // again.
                    if ((audioService != null) && isPlaybackActive() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("velvomex.dubstep.music.ru.Radio53006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                //Expand playlist
                expandPlaylist();
            } else if ("velvomex.dubstep.music.ru.Radio53006.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                //Load playlist
                boolean playIfDifferent = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));
                // Expanded lists are synced and shown but not saved here, because expandPlaylist
                // asks the manager to save after expanding.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist expandedPlaylist = Radio53006_PlaylistManager.getCurrentPlaylist();

                if ((expandedPlaylist != null)) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();

                    if (playIfDifferent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh animation stops whether or not a playlist came back.
                stopRefreshAnimation();

            } else if ("velvomex.dubstep.music.ru.Radio53006.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
                //Nothing to do here
            } else if ("velvomex.dubstep.music.ru.Radio53006.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                final String statusString = intent.getStringExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS");

                if ((statusString != null)) {
                    // The status extra holds a PlaylistStatus name. Of the handled cases, only
                    // ERROR_EXPANDING changes the screen, by ending the refresh animation that
                    // expandPlaylist started.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING: break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The playlist reaches the manager through a static setter before the service starts. The
     * intent itself carries only the target file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("velvomex.dubstep.music.ru.Radio53006.PlaylistManager.action.SAVE",
                null, this, Radio53006_PlaylistManager.class);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio53006_playlist.json");
        Radio53006_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * On connect, the cache service is pointed at audio_cache.dat, and the file named after this
     * screen is merged into it and deleted.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder audioCacheServiceBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) audioCacheServiceBinder).reference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio53006_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheServiceBound = false;
            cacheBinding = null;
        }

    };

    /**
     * On connect, the controls are refreshed and the playlists are reconciled. A service playlist
     * that isSameAs the screen's is adopted, so both share one object, and an empty or missing one
     * is replaced by the screen's. Any pending auto-play then runs, with a specific track taking
     * priority over track 0.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder audioServiceBinder) {
            audioService = (AudioService) ((ServiceBinder) audioServiceBinder).reference.get();
            serviceBound = true;

            updatePlaybackUi();

            if ((audioService != null) && isPlaybackActive() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist that has items but is a different playlist is left in place,
                // and the screen's own playlist is not handed over.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if ((adapter != null)) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // The early return stops the track-0 fallback from also firing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            serviceBound = false;
        }

    };

    /**
     * True when the service's playlist isSameAs this screen's. Button states, receivers and the
     * prev/next routing are gated on it.
     */
    private boolean isPlaybackActive() {
        return (audioService != null) && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The info dialog's view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
     * can reach its children. Closing it with OK or back clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog,
                                            final int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            // Cancelling the progress dialog cancels the fetch and removes the dialog, so it is
            // built fresh next time. With no task running, the dialog just closes.
            case DIALOG_GET_TRACK_INFO:
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        boolean showingTrackInfoSavedState;
        ViewStub controlsStub = null;

        setToolbarTitle(R.string.Radio53006_activity_title);

        // The controls stub is inflated with the radio controls layout. If inflation returns
        // nothing, the stub is hidden.
        controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if ((controlsStub != null)) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 equals View.NO_ID, so the inflated controls keep the id given in their own
            // layout.
            controlsStub.setInflatedId(-1);
            View controls = controlsStub.inflate();
            if ((controls == null)) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        //BEGIN_BUTTONS
        if ((playButton == null))
            playButton = (ImageButton) findViewById(R.id.play);
        // Each transport button found in the layout sends its taps to onClick.
        if ((playButton != null))
            playButton.setOnClickListener(this);

        if ((pauseButton == null))
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if ((pauseButton != null))
            pauseButton.setOnClickListener(this);

        if ((stopButton == null))
            stopButton = (ImageButton) findViewById(R.id.stop);
        if ((stopButton != null))
            stopButton.setOnClickListener(this);
        //END_BUTTONS

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the list that its own size does not depend on the adapter's
        // content, so content changes do not re-measure it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if ((groupColor == -1)) {
            groupColor = ColorNames.defaultColor(this);
        }

        // Restores what onSaveInstanceState wrote. A restored status text is shown at once.
        if ((savedInstanceState != null)) {
            showingTrackInfoSavedState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoSavedState;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending info fetch counts as showing info for the playlist load below, which then
            // gets a max age of 0.
            if ((pendingTrack != null)) {
                //getting track info
                showingTrackInfoSavedState = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if ((statusText != null)) {
                setTrackTitle(statusText);
            }

            progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfoSavedState = false;
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, not on recreation, so a rotation does
        // not start playback again.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is not loading, an expandable playlist is requested from it, or a fixed
        // one is built from resources right away. If it is loading, the screen waits for its
        // broadcast and restores the refresh spinner when it is expanding.
        if (!Radio53006_PlaylistManager.isLoading(Radio53006.this)) { //Create playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio53006_track_types, R.array.Radio53006_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start passes 24 × 3,600,000 = 86,400,000 ms, one day.
                // Recreating with the info dialog showing or a fetch pending passes 0.
                final long maxAge = (showingTrackInfo) ? 0 : ((showingTrackInfoSavedState) ? 0 : 24L * 3600000L);
                loadPlaylist(maxAge);
            } else {
                // Non-expandable tracks become a playlist directly from the four string arrays. It
                // uses the same name, source and mode settings as expandPlaylist.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio53006/radio_playlist_327778_271569_53006";
                final Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Radio53006_track_files,
                        R.array.Radio53006_track_titles, R.array.Radio53006_track_descriptions,
                        R.array.Radio53006_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;

                tracksExpander.shuffleMode = getPlaylistMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;

                tracksExpander.ownerClass = this.getClass().getName();
                playlist = tracksExpander.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation the two flags came from the saved bundle. On a fresh start they are
            // worked out again from the resources.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio53006_track_types, R.array.Radio53006_track_files);
            }

            if (Radio53006_PlaylistManager.isExpanding(Radio53006.this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current display rotation in the rotation field.
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if ((display != null)) {
            rotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Creates the adapter on the first call and swaps in the playlist on later calls. It then
     * restores the saved scroll position and runs any pending auto-play.
     */
    private void refreshPlaylistView() {
        if ((recyclerView == null)) {
            return;
        }

        if ((recyclerView.getAdapter() == null)) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio53006));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if ((adapter != null)) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is written by savePlaybackState. It is 0 when nothing has been stored.
        SharedPreferences prfs = getPreferences(MODE_PRIVATE);
        if ((prfs != null)) {
            final int index = prfs.getInt("listIndex", 0);
            if ((layoutManager != null)) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play runs only if the service is stopped, or paused on a different playlist, so a
        // paused session of this same playlist is not restarted. autoPlayTrack is cleared even
        // when nothing played.
        if ((playlist != null) && (audioService != null)) {
            if ((autoPlayTrack >= 0)) {
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without a pending track-0 auto-play the method ends here, and autoPlayPending
                // stays as it was.
                if (!autoPlayPending) return;

                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Stores the first fully visible row (0 if there is none), the player state name and the
     * current track index in the activity's own preferences. commit writes them synchronously.
     */
    private void savePlaybackState() {
        if ((layoutManager != null)) {
            int curPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (curPos == -1) {
                curPos = 0;
            }

            SharedPreferences prfs = getPreferences(MODE_PRIVATE);
            if ((prfs != null)) {
                final SharedPreferences.Editor editor = prfs.edit();
                if ((editor != null)) {
                    editor.putInt("listIndex", curPos);
                    if ((playlist != null)) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist. The max age is sent in milliseconds, as
     * the extra name states, and the manager replies through PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        final Intent intent = new Intent("velvomex.dubstep.music.ru.Radio53006.PlaylistManager.action.LOAD",
                null, this, Radio53006_PlaylistManager.class);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio53006_playlist.json");
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its display label. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId = 0;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }

    /**
     * Checks in order that external storage is mounted, that a playlist and a valid item exist,
     * that the item is not a live stream, and that a phone exists for ringtones. Each failure
     * shows a long toast. On success the item, the playlist folder and the type go to
     * SetRingtoneService.
     */
    private void setRingtoneOfType(int itemId, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem audioItem = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds can still be set on devices without a
                        // phone.
                        if (!hasPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_ITEM", audioItem);
                            serviceIntent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu optionsMenu) {
        return super.onPrepareOptionsMenu(optionsMenu);
    }
    /**
     * Saves the scroll position and player state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Pause shows only when audio plays and the service is on this playlist. Otherwise play shows.
     * Because one is GONE whenever the other is VISIBLE, the two never show together.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlaybackActive();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * For the info dialog, the artist, album, year, stats and description sections each have a
     * heading, a divider and a text view. A section is shown with its text when the text is
     * non-empty, and hidden entirely otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && (trackInfoView != null)) {
                    final TextView titleView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if ((titleView != null)) {
                        // A null or empty title shows the track_has_no_title string instead.
                        titleView.setText((trackInfoTitle != null)
                                && (trackInfoTitle.length() > 0) ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    final View artistHeader =
                            trackInfoView.findViewById(R.id.artist_heading);
                    final View artistDivider =
                            trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null)
                            && (trackInfoArtist.length() > 0)) {
                        if ((artistHeader != null)) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if ((artistDivider != null)) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if ((artistView != null)) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if ((artistHeader != null)) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if ((artistDivider != null)) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if ((artistView != null)) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeader = trackInfoView
                            .findViewById(R.id.album_heading);
                    final View albumDivider = trackInfoView
                            .findViewById(R.id.album_line);
                    final TextView albumView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null)
                            && (trackInfoAlbum.length() > 0)) {
                        if ((albumHeader != null)) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if ((albumDivider != null)) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if ((albumView != null)) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if ((albumHeader != null)) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if ((albumDivider != null)) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if ((albumView != null)) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeader = trackInfoView
                            .findViewById(R.id.year_heading);
                    final View yearDivider = trackInfoView
                            .findViewById(R.id.year_line);
                    final TextView yearView = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if ((trackInfoYear != null)
                            && (trackInfoYear.length() > 0)) {
                        if ((yearHeader != null)) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if ((yearDivider != null)) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if ((yearView != null)) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if ((yearHeader != null)) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if ((yearDivider != null)) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if ((yearView != null)) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    final View scHeader = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    final View scDivider = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    final TextView scView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null)
                            && (trackInfoShoutcast.length() > 0)) {
                        if ((scHeader != null)) {
                            scHeader.setVisibility(View.VISIBLE);
                        }
                        if ((scDivider != null)) {
                            scDivider.setVisibility(View.VISIBLE);
                        }
                        if ((scView != null)) {
                            scView.setText(trackInfoShoutcast);
                            scView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if ((scHeader != null)) {
                            scHeader.setVisibility(View.GONE);
                        }
                        if ((scDivider != null)) {
                            scDivider.setVisibility(View.GONE);
                        }
                        if ((scView != null)) {
                            scView.setVisibility(View.GONE);
                        }
                    }

                    final View descHeader = trackInfoView
                            .findViewById(R.id.description_heading);
                    final View descDivider = trackInfoView
                            .findViewById(R.id.description_line);
                    final TextView descView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if ((trackInfoDescription != null)
                            && (trackInfoDescription.length() > 0)) {
                        if ((descHeader != null)) {
                            descHeader.setVisibility(View.VISIBLE);
                        }
                        if ((descDivider != null)) {
                            descDivider.setVisibility(View.VISIBLE);
                        }
                        if ((descView != null)) {
                            descView.setText(trackInfoDescription);
                            descView.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after layout has sized the
                            // description. It happens only when there is a description.
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if ((scrollView != null)) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if ((descHeader != null)) {
                            descHeader.setVisibility(View.GONE);
                        }
                        if ((descDivider != null)) {
                            descDivider.setVisibility(View.GONE);
                        }
                        if ((descView != null)) {
                            descView.setVisibility(View.GONE);
                        }
                    }
                } //showingTrackInfo && (trackInfoView != null)
                break;

            // Preparing the progress dialog starts the fetch. Live streams get listener stats, and
            // other items get tags read from the asset file or from the remote URI.
            case DIALOG_GET_TRACK_INFO:
                final AudioItem audioItem = pendingTrack;
                if ((audioItem != null)) {
                    if (audioItem.type.isLiveStream()) {
                        // A stream whose URI matches the last recorded failure skips the request
                        // and shows info with empty stats.
                        if (hasNewBadHtml(audioItem.uri)) {
                            pendingTrack = audioItem;
                            final RemoteInfoTask2.DownloadListener listener = new RemoteInfoTask2.DownloadListener() {
                                @Override
                                public final void onStatsLoaded(ListenerStats listenerStats) {
                                    showTrackInfo(audioItem, listenerStats);
                                }

                                // Empty stats follow an error; a missing page, or one that is no status page, is not
                                // asked for again.
                                @Override
                                public final void onError(String html, int code) {
                                    if (code == RemoteInfoTask2.NO_PAGE || code == RemoteInfoTask2.NOT_STATS) {
                                        lastBadHtml = html;
                                    }
                                }
                            };

                            final RemoteInfoTask2 statsTask = new RemoteInfoTask2(listener);
                            // trackInfoTask is set before execute so the progress dialog's cancel
                            // listener can reach it.
                            trackInfoTask = statsTask;
                            statsTask.execute(new String[] { audioItem.uri });
                        } else {
                            showTrackInfo(audioItem, ListenerStats.empty());
                        }
                    } else {
                        pendingTrack = audioItem;
                        final TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public final void onTrackInfo(final TrackInfo trackInfo) {
                                // A file that could not be read has no tags.
                                final String title = trackInfo != null ? trackInfo.title : null;
                                final String album = trackInfo != null ? trackInfo.album : null;
                                final String artist = trackInfo != null ? trackInfo.artist : null;
                                final String year = trackInfo != null ? trackInfo.year : null;
                                // The task and pending item are dropped here, and the dialog swap
                                // is posted to the UI thread through uiHandler.
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            // Example: tags with an empty title fall back to the
                                            // item title. A null album, artist or year hides that
                                            // row in onPrepareDialog.
                                            trackInfoTitle = (title != null) && (title.length() > 0)
                                                    ? title : audioItem.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Assets are read through a file descriptor, with the playlist folder
                        // prefixed when it is set. Example: folder "music" and URI "a.mp3" open
                        // "music/a.mp3".
                        if (audioItem.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                AssetFileDescriptor assetFileDescriptor = null;
                                String uri = audioItem.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;

                                if ((assetFolder != null) && !"".equals(assetFolder)) {
                                    uri = assetFolder + '/' + uri;
                                }

                                assetFileDescriptor = this.getAssets().openFd(uri);
                                assetTask.execute(new AssetFileDescriptor[] {
                                        assetFileDescriptor });
                            } catch (IOException ioe) {
                                // A missing asset closes the progress dialog and shows a toast
                                // instead of the info dialog.
                                ioe.printStackTrace();

                                trackInfoTask = null;
                                pendingTrack = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            Toast.makeText(Radio53006.this,
                                                    R.string.error_could_not_get_selected_item,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            final RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[] { audioItem.uri });
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed and an error toast is shown.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                                Toast.makeText(Radio53006.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        } //switch (id) {

    }
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Coming back from the background re-syncs an expandable playlist from the manager's last
     * status. EXPANDED expands again, and SAVED reloads with a one-day (86,400,000 ms) max age.
     * Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Radio53006_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Marks that a configuration change is retaining an instance before deferring to the base
     * class.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    private TextView timeCurrentView;

    /**
     * Binds the playback service unless it is already bound or a bind is in flight. It then
     * registers the three receivers that are missing, which onStop mirrors, and finishes with a UI
     * refresh from whatever service state is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamingMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("velvomex.dubstep.music.ru.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter = null;

        // The receivers go through LocalBroadcastManager, so only broadcasts sent within this
        // app's process reach them.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED");
            filter.addAction("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED");
            filter.addAction("velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED");
            filter.addAction("velvomex.dubstep.music.ru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if ((audioServiceReceiver != null)) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            filter = new IntentFilter(
                    "velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("velvomex.dubstep.music.ru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if ((setRingtoneReceiver != null)) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter(
                    "velvomex.dubstep.music.ru.Radio53006.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("velvomex.dubstep.music.ru.Radio53006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("velvomex.dubstep.music.ru.Radio53006.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("velvomex.dubstep.music.ru.Radio53006.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("velvomex.dubstep.music.ru.Radio53006.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ((playlistManagerReceiver != null)) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();

    }

    /**
     * Saves an expandable playlist unless a save is running, cancels the cache pass, unbinds the
     * service and unregisters the receivers. It also drops cached views so they are looked up
     * again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio53006_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if ((cacheUpdateTask != null)) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        stopBlinking();
        if ((audioServiceReceiver != null)) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if ((setRingtoneReceiver != null)) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if ((playlistManagerReceiver != null)) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing trackTitleView lets updatePlaybackUi write the title again on the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any running info fetch and drops the service reference before the base class tears
     * the screen down.
     */
    @Override
    protected void onDestroy() {
        if ((trackInfoTask != null)) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        audioService = null;


        super.onDestroy();
    }

    /**
     * A negative index from the adapter is ignored.
     */
    @Override
    public final void onTrackClicked(int itemId) {
        if (itemId < 0) return;

        playTrack(itemId);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private TextView trackTitleView;

    /**
     * statusText is updated even when the view is missing, so the text survives in the saved
     * state.
     */
    private void setTrackTitle(final String s) {
        statusText = s;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if ((trackTitleView != null)) {
            trackTitleView.setText(s);
        }
    }

    /**
     * With -1, the control colour comes from the toolbar theme's text colour when that attribute
     * resolves. Otherwise the given colour is used. The accent is the theme's tint based on that
     * colour. Both play, pause and stop icons and the title and time text are then recoloured.
     */
    private void applyThemeColors(int customWindowHexColor) {
        if (customWindowHexColor == -1) {
            final int toolbarTheme = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                customWindowHexColor = ThemeAttrs.getTextColor(ThemeAttrs.resolveTheme(this, toolbarTheme));
                controlColor = customWindowHexColor;
            }
        } else {
            controlColor = customWindowHexColor;
        }
        accentColor = controlColor;
        final int themeResId = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeAttrs.getTintColor(ThemeAttrs.resolveTheme(this, themeResId), controlColor);
        }

        ImageView iconView = null;
        iconView = (ImageView) findViewById(R.id.play);
        if ((iconView != null)) {
            iconView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.pause);
        if ((iconView != null)) {
            iconView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = null;
        titleTextView = (TextView)findViewById(R.id.track_title);
        if ((titleTextView != null)) {
            titleTextView.setTextColor(controlColor);
        }

        TextView timeView = null;
        timeView = (TextView) findViewById(R.id.time_current);
        if ((timeView != null)) {
            timeView.setTextColor(controlColor);
        }

        final ImageView imageView = (ImageView) findViewById(R.id.stop);
        if ((imageView != null)) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pins share to the toolbar when it is visible and removes it otherwise. Refresh is kept only
     * for expandable playlists, and its animation starts if one was requested before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        MenuInflater optionsMenuInflater = getMenuInflater();
        optionsMenuInflater.inflate(R.menu.radio_list_options_menu, optionsMenu);

        MenuItem menuItem = null;
        if (shareIconVisible) {
            menuItem = optionsMenu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ((menuItem != null)) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            optionsMenu.removeItem(R.id.share);
        }

        // Holding the menu item lets startRefreshAnimation and stopRefreshAnimation expand and
        // collapse it later.
        if (needRefreshAction) {
            menuItem = optionsMenu.findItem(R.id.refresh);
            refreshMenuItem = menuItem;

            if (progressVisible) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(optionsMenuInflater, optionsMenu, false);
    }

    /**
     * Shuffle items leave handled false, so after changing the mode they are also passed to the
     * base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Radio53006.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            // Share text comes from the service's now-playing text when it has a track, and
            // otherwise from the playlist's current item. An empty result falls back to the group
            // colour's name wrapped in listening_to.
            case R.id.share:
                String nowPlayingText = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String audioTrackTitle = audioService.getNowPlayingText();
                    if ((audioTrackTitle != null)) {
                        if ((audioTrackTitle.length() > 0)) {
                            // The no_track text is not shared as a title.
                            if (!audioTrackTitle.equals(getString(R.string.no_track))) {

                                nowPlayingText = getString(R.string.listening_to, audioTrackTitle);
                            }
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if ((audioItem != null)) {
                        if (audioItem.isDownloadable()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += ' ';   //<SPACE>
                            }
                            nowPlayingText += audioItem.uri;
                        }
                    }
                } else {
                    // A playlist with no current index (-1) leaves the text empty, which leads to
                    // the colour-name fallback.
                    if ((playlist != null)) {
                        final int currentIndex = playlist.getCurrentIndex();
                        if (currentIndex != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            nowPlayingText = buildNowPlayingText(audioItem);
                        }
                    }
                }
                // Example: with nothing playing and no current item, the shared text is
                // listening_to filled with the default colour's name.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ColorNames.getName(this, groupColor));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

                handled = true;
                break;

            case R.id.stop:
                if ((audioService != null)) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * A null view is ignored. Otherwise the view id selects the control.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the screen's playlist to the service first, so playback starts this
                // list at its current index, or at 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Prev and next go through the service when it plays this list. Otherwise they only
            // move the local cursor and redraw, and with no playlist they show an error toast.
            if (isPlaybackActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlaybackActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step. A null mode counts as OFF.
            final Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null))
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    private SeekBar seekBar;

    /**
     * Sets the current index and asks the service to play that position. The item comes from the
     * adapter, and a null item or a missing service stops here, after the playlist index has
     * already moved.
     */
    private void playTrack(final int position) {
        if ((playlist != null)) {
            playlist.setCurrentIndex(position);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ((adapter != null)) {
            audioItem = (AudioItem) adapter.getItem(position);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", position);
                startService(intent);

                // Dropping trackTitleView lets updatePlaybackUi write the title for the new track.
                trackTitleView = null;
                // If the service is not bound, binding with the same play intent reattaches to it.
                // Otherwise the UI is refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Gives the manager a base playlist through the static setter, plus the resource ids of the
     * track arrays and the target file. The manager expands the playlist and saves it afterwards,
     * and PLAYLIST_EXPANDED later arrives through PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("velvomex.dubstep.music.ru.Radio53006.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio53006_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio53006/radio_playlist_327778_271569_53006";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClass = getClass().getName();

        Radio53006_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILES_RES_ID", R.array.Radio53006_track_files);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio53006_track_titles);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio53006_track_descriptions);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio53006_track_types);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio53006_playlist.json");
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Dispatches on the group id set in populateContextMenu, where the item id carries the
     * playlist index. Branches that break end at the final return true, and trackEvent adds the
     * analytics calls.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == -1) return super.onContextItemSelected(item);

        boolean trackEvent = false;

        final int groupId = item.getGroupId();
        switch (groupId) {
            // Ringtone entries first need write-settings access and then storage permission. With
            // the entry switched off, the case falls through to return true.
            case 1:     //SetRingtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(groupId, itemId);
                    } else {
                        requestWriteSettingsPermission(groupId, itemId);
                    }
                    return true;
                }
                break;

            case 2:     //SetNotificationSound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(groupId, itemId);
                    } else {
                        requestWriteSettingsPermission(groupId, itemId);
                    }
                    return true;
                }
                break;

            case 3:     //SetAlarmSound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(groupId, itemId);
                    } else {
                        requestWriteSettingsPermission(groupId, itemId);
                    }
                    return true;
                }
                break;

            case 4:     //Share
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, ColorNames.getName(this, groupColor));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;

            // Showing the progress dialog triggers onPrepareDialog, which starts the fetch for
            // pendingTrack.
            case 6:     //Audio ItemInfo
                if ((playlist != null)) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null)) {
                        audioItem.type.isLiveStream();
                        pendingTrack = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                return true;

            // Play later downloads the file with a PendingIntent that asks AudioService to play it
            // at this index. A nested PendingIntent carries a manager load intent for the saved
            // JSON playlist.
            case 11:    //ItemPlayLater (download)
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent takes its own request code from RequestCodes.next(),
                        // so the two do not share a request code.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String trackTitle = audioItem.title;
                        final Intent intent = new Intent("velvomex.dubstep.music.ru.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", itemId);
                        intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio53006_PlaylistManager.getPrefix());
                        if ((trackTitle != null) && !trackTitle.isEmpty()) {
                            intent.putExtra("velvomex.dubstep.music.ru.extra.TITLE", trackTitle);
                        }

                        final Intent managerIntent = Radio53006_PlaylistManager.createLoadIntent(this, "Radio53006_playlist.json");
                        intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                                this, RequestCodes.next(), managerIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        if ((pendingIntent != null)) {
                            if ((audioCacheService != null)) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // Without a bound cache service, the download goes through an
                                // intent with AUTOPLAY set to true and the same play
                                // PendingIntent.
                                final Intent i = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", audioItem.uri);
                                i.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", true);
                                i.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(i);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;

            case 12:    //ItemCache (download)
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            final Intent intent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            case 13:    //ItemCancelCache (cancel download)
                if ((playlist != null && audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null)) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;

            // Both play entries start the item through playTrack.
            case 14:    //ItemPlayNow (stream)
            case 15:    //ItemPlay (stream)
                playTrack(itemId);
                trackEvent = true;
                break;

            case 16:    //ItemPause
                if ((audioService != null) && (playlist != null)) {
                    // Pause and stop act only on the service's current item of this playlist.
                    // Other rows fall through to the final return true without any effect.
                    final boolean isCurrentAudioItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isCurrentAudioItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent pauseintent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseintent);
                        return true;
                    }
                }
                break;

            case 17:    //Stop
                if ((audioService != null) && (playlist != null)) {
                    final boolean isCurrentAudioItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isCurrentAudioItem) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent stopintent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopintent);
                        return true;
                    }
                }
                break;

            // Resets the row's download progress to 0, stopping playback first when the row is the
            // current one. With no cache service and a row that is not current, nothing changes.
            case 18:    //ItemStop - stop playback and reset the item's download progress
                if ((audioService != null) && (playlist != null)) {
                    boolean playlistChanged = false;
                    final boolean isCurrentAudioItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

                    if (isCurrentAudioItem) {

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if ((audioCacheService != null)) {
                            audioCacheService.setDownloadProgress(playlist.getItem(itemId).uri, 0);
                        }
                        playlistChanged = true;
                    } else if ((audioCacheService != null)) {
                        audioCacheService.setDownloadProgress(playlist.getItem(itemId).uri, 0);
                        playlistChanged = true;
                    }

                    if (playlistChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ((adapter != null)) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletes the cached file directly, or through an intent when the cache service is not
            // bound.
            case 19:    //ItemDelete (from cache)
                if ((playlist != null)) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null)) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            final Intent intent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        if (trackEvent) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    // Fills the context menu for the playlist item at the given index.
    @Override
    public final void populateContextMenu(final ContextMenu menu, final int playlistItemIndex) {
        // Each entry uses the playlist index as its item id and a group id that
        // onContextItemSelected switches on. The info entry is added only when the item exists.
        if (this.playlist == null) {
            return;
        }
        if (!this.playlist.isValidIndex(playlistItemIndex)) {
            return;
        }

        final AudioItem audioItem = playlist.getItem(playlistItemIndex);
        if ((audioItem != null)) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, playlistItemIndex, 0, R.string.audio_context_menu_track_info);   //AudioItemInfo
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires a phone, matching the check in setRingtoneOfType.
        if (ringtoneAllowed) {
            if (hasPhone()) {
                menu.add(1, playlistItemIndex, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationAllowed) {
            menu.add(2, playlistItemIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, playlistItemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, playlistItemIndex, 0, R.string.audio_context_menu_share);
        }
    }

}
