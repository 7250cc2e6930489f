/*
 * Shows one radio playlist as a scrolling list with transport controls, and drives playback
 * through a bound audio service that is given commands as intents. The list is either built at
 * once from resource arrays or, when those arrays call for it, loaded or expanded by a playlist
 * manager service that hands the result back through a static holder plus a local broadcast.
 * onStart binds the audio service and registers receivers for playback, ringtone and playlist
 * broadcasts, and onStop undoes both, so the screen follows service state only between those two
 * calls. The playlist field, read by many methods, is kept in step with the service's own playlist
 * so index, shuffle mode and player state agree. Track details come from background tasks that
 * report through listener classes, and ringtone, notification and alarm sounds are set through a
 * chain of settings and storage permission checks.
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
import android.support.v4.content.LocalBroadcastManager;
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
 * Serves as click listener for its own transport buttons and as the adapter's row-click and
 * context-menu source; onTrackClicked and populateContextMenu are the adapter callbacks, while
 * onContextItemSelected carries out the chosen menu action.
 */
public class Radio53011 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener  {

    /**
     * Assigned in onCreate; onClick, playTrack, refreshList and the receivers read its adapter
     * through this field, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Activity overrides
    /////////////////////
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio53011_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // The layout must hold the views looked up in onCreate, including the music_controls stub,
        // the recycler and the contentAdLayout container.
        setContentView(R.layout.audio_main);
    }

    /**
     * Dispatches on the clicked view's id; a null view is ignored, and an id matching none of the
     * branches does nothing.
     */
    @Override
    public void onClick(View v)
    {

        if (v == null)
        {
            return;
        }

        int vId = v.getId();
        // Play hands the whole playlist to the service, marks the player type as 3 on both the
        // service and the intent, and asks it to start at the playlist's current index, or index 0
        // when there is no playlist. Without a bound service the click has no effect.
        if (vId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                // The intent names the service's own class and its play action, so startService
                // delivers the command whether or not the service is already running.
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();

            }

        }

        else if (vId == R.id.pause)
        {
            // Pause carries no track index; the service pauses whatever it is playing, even a
            // track from another playlist.
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }

        else if (vId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }

        else if (vId == R.id.prev)
        {
            // When the service is playing this playlist it is told to step back itself; otherwise
            // only the local index moves and the list is redrawn so the highlighted row follows.
            // With no playlist at all an error toast is shown.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // Only the local playlist moves here; the service is not told, so nothing starts
                // playing until play is pressed.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        else if (vId == R.id.next)
        {
            // Same three-way choice as the previous button: service command when this list is
            // playing, local index step otherwise, toast without a playlist.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // MANUAL marks the step as a user action, as opposed to an automatic advance at
                // the end of a track.
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        else if (vId == R.id.indicator_shuffle) {
            // A toggle between the two shuffle modes: SEQUENTIAL becomes SHUFFLE, and any other
            // value, including a null mode from the playlist, becomes SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }

        else if (vId == R.id.indicator_repeat) {
            // A missing playlist or a null repeat mode counts as OFF. The button then cycles OFF
            // to ONE_TRACK to ALL_TRACKS and back to OFF; for example, pressing it while ONE_TRACK
            // is set switches to ALL_TRACKS and shows the repeating-all-songs toast.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode) {

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }

    }

    /**
     * Applies a repeat mode in three places, the service, the local playlist and the stored
     * preferences, so the choice survives both a new playlist object and a restart. The options
     * menu passes a null message, which skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum's name is stored, so reading it back needs RepeatMode.valueOf with the
                // same constant names.
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously on the calling thread and returns once the value is
                // stored.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets shuffle on the local playlist and separately on the service's playlist object, since
     * the two may be different instances describing the same list. The mode's name is stored under
     * PLAYLIST_MODE in the same preferences file as the repeat mode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null)
            svcPlaylist.shuffleMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * A named preferences file shared by the repeat and shuffle settings; it is separate from the
     * activity-private file that getPreferences opens in refreshList and savePlaybackState.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("velvomex.dubstep.music.ru.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The local playlist's mode wins when a playlist exists, even if that mode is null; otherwise
     * the service's mode is used, and with neither the result is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    // Private members
    /////////////////

    private static AndromoActivity.ParentHelper parentHelper =
            new AndromoActivity.ParentHelper();

    /**
     * The list on screen. It is replaced when the manager broadcasts a loaded or expanded list,
     * and by the service's own instance when the service connects holding the same list.
     */
    private Playlist playlist;

    private CacheBinding cacheServiceBinder;

    private int toolbarColor;

    private static boolean enabled = true;

    /**
     * One Toast is created lazily and reused, so quick repeated taps change the text of the toast
     * already shown instead of queueing new ones. Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private int textColor = 0xdfffffff;
    /**
     * -1 means no accent chosen yet; onCreate then takes the default color, and the share actions
     * use that color's name as fallback text.
     */
    int accentColor = -1;

    private int accentTint = 0xdfffffff;

    /**
     * A requested color of -1 means the text color comes from the toolbar theme, keeping the
     * previous value when the theme attribute does not resolve; any other value is used as the
     * text color directly.
     */
    private void applyThemeColor(int requestedColor)
    {

        if (requestedColor == -1) {
            int theTheme = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);

            if (theTheme != 0) {
                textColor = ThemeAttrs.getTextColor(ThemeAttrs.resolveTheme(this, theTheme));
            }
        }
        else {
            textColor = requestedColor;
        }

        // accentTint starts equal to textColor and is replaced by the theme's tint for that text
        // color whenever the toolbar theme resolves.
        accentTint = textColor;
        int theTheme = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);

        if (theTheme != 0) {
            accentTint = ThemeAttrs.getTintColor(ThemeAttrs.resolveTheme(this, theTheme), textColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN keeps the icon's shape from its own alpha and paints it entirely in
            // textColor.
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }

        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(textColor);
        }

        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Set when the cache service connects and cleared when it disconnects; the service reference
     * itself is kept after a disconnect.
     */
    private boolean cacheBound;
    /**
     * The running cache sync, if any; onStop cancels it so it stops at the next item boundary.
     */
    private CacheSyncTask cacheTask;

    private boolean isCached(String fileName) {

        // False without a cache service or for a null or empty name. Otherwise true only when a
        // file exists at the cache service's path for fileName.
        boolean cached = false;

        if (audioCacheService != null && fileName != null && fileName.length() > 0) {
            File file = new File(audioCacheService.getFilePath(fileName));
            if (file.exists()) {
                cached = true;
            }
        }
        return cached;
    }

    /**
     * Background pass that brings each playlist item's cache record in line with the files on disk
     * and with what the audio service is playing. doInBackground returns whether any record
     * changed, and onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Dereferenced in both doInBackground and onPostExecute without a null check, so it must
         * be assigned before execute.
         */
        Radio53011 activity;

        @Override
        protected final void onCancelled() {
            super.onCancelled();
        }

        /**
         * Reads the activity's playlist and services from the worker thread; those fields are
         * written on the UI thread.
         */
        @Override
        protected Object doInBackground(Object[] objects) {

            boolean anythingChanged = false;

            // Without a playlist or a bound cache service nothing is examined and the result is
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {

                // Off Wi-Fi, every flagged item is unflagged in this pass, and every
                // DOWNLOADED item drops back to NONE.
                boolean onWifi = NetworkState.isWifi();
                // Gates only the start of queued downloads; the flag and status corrections below
                // run regardless.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                // With the audio service bound the pass also fixes play-state markers; the branch
                // below without it does only the flag and file reconciliation.
                if (activity.audioService != null) {

                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, curItem is the empty item, so no row in
                    // this list can match it.
                    AudioItem curItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = activity.playlist.size();

                    for (int i = 0; i < playlistSize; i++) {

                        // Checked once per item, so cancel(true) from onStop ends the loop at the
                        // next item; records already updated stay updated.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemId = audioItem.uri;
                            boolean sameItem = audioItem.isSameAs(curItem);

                            // An item without a cache record skips the flag and status fixes but
                            // can still receive a play-state status further down.
                            if (activity.audioCacheService.hasItem(itemId)) {

                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemId);

                                // a flagged item is unflagged when its file is not cached
                                if (cacheItem.cached) {
                                    boolean cached = onWifi && activity.isCached(cacheItem.fileName);
                                    if (!cached) {
                                        activity.audioCacheService.setItemFlag(itemId, false);
                                        anythingChanged = true;
                                    }
                                }

                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED but unflagged record becomes flagged when its
                                    // file exists and Wi-Fi is up; otherwise it falls back to
                                    // NONE. For example, off Wi-Fi a DOWNLOADED record turns NONE.
                                    // Either outcome counts as a change.
                                    boolean cached = onWifi && activity.isCached(cacheItem.fileName);
                                    if (cached) {
                                        activity.audioCacheService.setItemFlag(itemId, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
                                    }
                                    anythingChanged = true;
                                }

                                // The state is taken from the record fetched above, before the
                                // flag and status calls in this iteration.
                                CacheItem.CacheState itemState = cacheItem.state;
                                // A queued item is handed to the cache service only when downloads
                                // are allowed and the item is downloadable and not a live stream;
                                // starting the download does not count as a change.
                                if (downloadAllowed && itemState == CacheItem.CacheState.QUEUED) {
                                    // queued item: start its download
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }

                                else if (itemState == CacheItem.CacheState.PLAYING ||
                                        itemState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING marker on anything other than the
                                    // service's current item of this same list is stale and is
                                    // reset to STOPPED.
                                    if (!samePlaylist || !sameItem) {
                                        activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.STOPPED);
                                        anythingChanged = true;
                                    }
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while it plays,
                            // PAUSED while paused; in any other service state its status is left
                            // alone.
                            if (samePlaylist && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.PLAYING);
                                    }
                                    anythingChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.PAUSED);
                                    anythingChanged = true;
                                }
                            }
                        }
                    }
                }

                else {

                    // Same flag and DOWNLOADED handling as the branch above, without any
                    // play-state work.
                    int playlistSize = activity.playlist.size();

                    for (int i = 0; i < playlistSize; i++) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemId = audioItem.uri;
                            if (activity.audioCacheService.hasItem(itemId)) {

                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemId);

                                // a flagged item is unflagged when its file is not cached
                                if (cacheItem.cached) {
                                    boolean cached = onWifi && activity.isCached(cacheItem.fileName);
                                    if (!cached) {
                                        activity.audioCacheService.setItemFlag(itemId, false);
                                        anythingChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = onWifi && activity.isCached(cacheItem.fileName);
                                    if (cached) {
                                        activity.audioCacheService.setItemFlag(itemId, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemId, CacheItem.CacheState.NONE);
                                    }
                                    anythingChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            else if (activity.playlist != null) {

                if (activity.audioCacheService != null) {

                }
            }

            // Boxed so it fits the raw AsyncTask result type; onPostExecute casts it back to
            // Boolean.
            return new Boolean(anythingChanged);
        }

        /**
         * Runs on the UI thread after doInBackground returns.
         */
        @Override
        protected void onPostExecute(Object result) {

            Boolean anythingChanged = (Boolean)result;
            // Skipped after cancellation and when nothing changed, so an idle pass causes no
            // redraw.
            if (!isCancelled() && anythingChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Inflated when the info dialog is first created, filled in onPrepareDialog, and read for its
     * scroll position in onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * The track-info fields below feed the info dialog: they are filled by processMetadata or
     * showTrackInfoDialog, saved and restored across recreation, and a null or empty value hides
     * that row.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. It is set before the progress dialog is shown,
     * read by onPrepareDialog to start the fetch, cleared when the result or a cancel arrives, and
     * compared by identity in processMetadata to tell whether the result is still wanted.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The running details task; cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Holds the html value that onError reported for a missing or non-stats page. isChangedHtml
     * compares item URIs with it, so an equal URI skips the remote fetch. volatile makes a write
     * on one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Builds the share text as listening_to around "title (artist, album, year)", leaving out
     * empty parts. For example, title T, artist A and year Y with no album give "T (A, Y)". With
     * no artist, album B and year Y give "T (B, Y)". A shareable item gets a space and its url
     * appended. Without a title only the url is used; with neither, or a null item, "" is returned
     * instead of listening_to.
     */
    private String describeItem(AudioItem item)
    {
        String shareText = "";

        if (item != null)
        {

            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            if (title != null && title.length() > 0)
            {

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                shareText = item.title;
                if (haveArtist || haveAlbum || haveYear)
                {
                    shareText += " (";
                    if (haveArtist)
                    {
                        shareText += artist;
                        if (haveAlbum)
                        {
                            shareText += ", ";
                            shareText += album;
                        }
                        if (haveYear)
                        {
                            shareText += ", ";
                            shareText += year;
                        }
                    }
                    else
                    {
                        if (haveAlbum)
                        {
                            shareText += album;
                            if (haveYear)
                            {
                                shareText += ", ";
                                shareText += year;
                            }
                        }
                        else if (haveYear)
                        {
                            shareText += year;
                        }
                    }
                    shareText += ")";
                }
                if (item.isDownloadable())
                {
                    if (shareText.length() > 0)
                        shareText += " ";
                    shareText += item.uri;
                }
            }
            else
            {
                // With no title the URI alone becomes the text, whether or not the item is
                // downloadable.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    shareText = item.uri;
                }
            }
        }

        return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
    }

    /**
     * Pending ringtone request kept across dialogs, permission prompts and the settings screen:
     * the type code (1 ringtone, 2 notification, 3 alarm) and the track index, with -1 meaning
     * none.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Records the request, then checks storage write permission. If it is missing, the request
     * code doubles as the permission request code so onRequestPermissionsResult can map 1, 2 or 3
     * back to a sound type; if it is held, the sound is set at once and the pending values are
     * cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {

        pendingRequestType = requestCode;
        pendingTrackIndex = trackIndex;

        // Checked on every call, so a grant given in a previous run skips the prompt entirely.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // The system asks for a rationale only after an earlier denial; in that case the
            // explanation dialog comes first and the prompt follows only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonHandler =
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int buttonId) {
                                switch (buttonId) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The code is read from the field because this listener
                                        // runs later; pendingRequestType holds the requestCode
                                        // stored at the top of this method.
                                        ActivityCompat.requestPermissions(Radio53011.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    }
                                    // The negative button, or any button other than OK, abandons
                                    // the request.
                                    default: {
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        };
                // Dismissing with back or a tap outside abandons the request just as Cancel does.
                DialogInterface.OnCancelListener cancelHandler = new Dialog.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, buttonHandler, cancelHandler);
            }
            else {
                // No rationale needed: the prompt is shown directly, and the answer arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Maps the code to a RingtoneManager type; a code other than 1, 2 or 3 does nothing
            // here but still clears the pending values.
            switch (requestCode) {

                case 1: {
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3: {
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file, passing freshness as the maximum
     * age in milliseconds. The outcome arrives as a LOADED or NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver, and NOT_LOADED falls through to expanding.
     */
    private void loadPlaylist(long freshness)
    {
        Intent intent = new Intent("velvomex.dubstep.music.ru.Radio53011.PlaylistManager.action.LOAD", null,
                this, Radio53011_PlaylistManager.class);
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio53011_playlist.json");
        // Callers pass 0 when track info is showing or pending, or 1000 × 60 × 60 × 24 =
        // 86,400,000 ms, one day.
        intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS", freshness);
        startService(intent);
    }

    /**
     * True while the info dialog should be visible; cleared by its OK button or cancel, saved in
     * the bundle, and required by onPrepareDialog before it fills the view.
     */
    boolean showingTrackInfo;

    /**
     * Builds and shows the info dialog for a stream from its listener stats. It is called from
     * StreamInfoListener once stats arrive, and from onPrepareDialog with empty stats when the
     * stream's page is known to be unusable.
     */
    void showTrackInfoDialog(final AudioItem item, final ListenerStats listenerStats)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        // The work is posted so the dialog changes happen on the UI thread even when this is
        // called from a task callback.
        if (uiHandler != null)
        {
            final Radio53011 activity = this;
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Drops the progress dialog before the info dialog appears.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastInfo = "";
                    // Stats count only when non-null and not the very object that
                    // ListenerStats.empty() returns; the comparison is by reference.
                    if (listenerStats != null && listenerStats != ListenerStats.empty())
                    {
                        String newLine = System.getProperty("line.separator");

                        trackInfoTitle = item.title;
                        // A non-empty song title is added below the item title after one blank
                        // line; for example, title Station and song Tune give Station, an empty
                        // line, then Tune.
                        if (listenerStats.getSongTitle().length() > 0)
                        {
                            trackInfoTitle += newLine;
                            trackInfoTitle += newLine;
                            trackInfoTitle += listenerStats.getSongTitle();
                        }

                        // status 0 means offline; any other value means online.
                        shoutcastInfo = getString(listenerStats.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newLine;
                        // Each stats line ends with the platform line separator except the last,
                        // the bitrate line, so the text has no trailing break.
                        shoutcastInfo += getString(R.string.metadata_current_listeners,
                                listenerStats.currentListeners,
                                listenerStats.uniqueListeners) + newLine;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners,
                                listenerStats.peakListeners) + newLine;
                        shoutcastInfo += getString(R.string.metadata_max_listeners,
                                listenerStats.maxListeners) + newLine;
                        shoutcastInfo += getString(R.string.metadata_bitrate,
                                listenerStats.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    // Empty when no stats were given, which hides that row in onPrepareDialog.
                    trackInfoShoutcast = shoutcastInfo;

                    // Streams carry no artist, album or year, so those rows are cleared rather
                    // than left over from an earlier track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    activity.isChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Created with the activity, which the platform builds on the main thread, so everything
     * posted to it runs on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Both buttons share one handler, which tells them apart by button id; cancelHandler covers
     * dismissal by back or outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler,
                                   DialogInterface.OnCancelListener cancelHandler)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * The pause button replaces play only when playback is running and the service holds this
     * playlist; in every other case play is visible and pause is gone.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean showPause = playing && isPlayingThisPlaylist();

        // Buttons are found again when missing, so this works before or after the references are
        // set in onCreate.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; false for a null URL. While
     * lastBadHtml is null every non-null URL counts as changed.
     */
    private boolean isChangedHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Stores the pending request, then explains and opens the system screen that grants this app
     * the right to change system settings. onActivityResult checks the grant and resumes with
     * setRingtoneWithPermission using the stored values.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {

        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonHandler =
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int buttonId) {

                        switch (buttonId) {

                            case DialogInterface.BUTTON_POSITIVE:
                                // The package: data limits the settings screen to this app's own
                                // entry.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:velvomex.dubstep.music.ru"));
                                Radio53011.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelHandler = new Dialog.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, buttonHandler, cancelHandler);
    }

    /**
     * Track index from the launch intent to play once the service and playlist are both ready; -1
     * means none. It is consumed by the service connection or by refreshList, whichever finds both
     * ready first.
     */
    private int autoPlayIndex = -1;
    /**
     * Set false in onCreate; when true, the first track plays once the service connects or the
     * list refreshes.
     */
    private boolean needsAutoPlay;
    /**
     * Set when an instance is retained across a configuration change and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the list comes from the manager service instead of being built in onCreate; saved
     * in the bundle and checked in onRestart and onStop.
     */
    private boolean playlistExpandable;

    /**
     * Expands the refresh item's action view as a progress indicator. Before the menu exists the
     * request is only remembered, and onCreateOptionsMenu starts it once the item is there.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRefreshWanted = false;
        }
        else
            progressRefreshWanted = true;
    }

    /**
     * Clears the remembered request even when there is no menu item yet, so a later menu creation
     * does not restart the indicator.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressRefreshWanted = false;
    }

    /**
     * Refreshes title, time and buttons only while the service is bound and playing this playlist;
     * otherwise the screen is left as it is.
     */
    private void updatePlaybackUi() {

        if (audioService != null && isPlayingThisPlaylist()) {

            if (audioService.hasTrack()) {

                // The title is taken from the service only when the view reference is unset;
                // playTrack and onStop clear that reference to force this refresh.
                if (this.trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // A position of -1 means the service has none, shown as 0:00.
                int positionMillisecs = audioService.getPosition();
                setCurrentTimeText(positionMillisecs != -1 ? TimeFormatter.format(positionMillisecs) : "0:00");
                // While playing, the progress loop starts one second later on the time view.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());

        }
    }

    /**
     * Sets a track as ringtone, notification or alarm sound through SetRingtoneService once every
     * check passes; each failed check ends with a toast naming what is missing.
     */
    private void setAsRingtoneOrSound(int trackIndex, int ringtoneType)
    {

        // The sound is written to external storage, so it must be mounted.
        String ext = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(ext))
        {
            if (playlist != null)
            {
                AudioItem item = (playlist != null && playlist.isValidIndex(trackIndex))
                        ? playlist.getItem(trackIndex) : null;
                if (item != null)
                {
                    if (!item.type.isLiveStream())
                    {
                        // A ringtone needs a phone; notification and alarm sounds are allowed on
                        // devices without one.
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            // The service receives the item, the playlist folder and the sound
                            // type; its success or error broadcast goes to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Created on first use by showToast and reused after that.
     */
    private Toast toast = null;

    // Brings the given playlist in line with the one held by the audio service and hands it over.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null)
            {
                // the identity check is against the playlist field, not newPlaylist; every caller
                // passes the field itself.
                if (svcPlaylist != playlist)
                {
                    // A service busy with a different list keeps it; the method returns without
                    // handing anything over.
                    if (!svcPlaylist.isSameAs(newPlaylist))
                        return;

                    // The service's index is trusted only when it is set and its item equals the
                    // service's current item; otherwise the current item is looked up in the new
                    // list, first as an object, then by URI. For example, with index -1 and the
                    // current item's URI found at position 4 of the new list, the new list's index
                    // becomes 4.
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(svcPlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null)
                        {
                            index = newPlaylist.indexOf(curItem);
                            if (index == -1)
                                index = newPlaylist.indexOf(curItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or beyond the new list's size leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The playback state is copied whenever the service has a playlist, even when it
                // is the same instance.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist, which then simply adopts the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Handler and Receiver Classes
    ///////////////////////////////
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the manager's broadcasts; they arrive through the local broadcast manager, so
         * only while registered between onStart and onStop.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // LOADED and EXPANDED install the manager's list, NOT_LOADED falls back to expanding,
            // and ERROR stops the refresh indicator for a failed expansion.
            String action = intent.getAction();
            if ("velvomex.dubstep.music.ru.Radio53011.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced: true when the service has no
                // list or holds the one about to be replaced.
                boolean preparing = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));
                // Each new list starts with repeat off, while shuffle carries over from the mode
                // in force before the replacement.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands over the list through a static holder; the broadcast itself
                // carries no playlist.
                Playlist localPlaylist = Radio53011_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null)
                {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing first keeps the new list's index and state matching what the service
                    // is playing.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Hands the list back to the manager and asks for it to be written to the same
                    // file.
                    savePlaylist();

                    // A service that had no list, or the old one, is given the new instance
                    // directly.
                    if (preparing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A paused player resumes the blinking time display after the reload.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            }
            else if ("velvomex.dubstep.music.ru.Radio53011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Could not load the latest playlist. Start expanding.
                expandPlaylist();
            }
            else if ("velvomex.dubstep.music.ru.Radio53011.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same installation as for LOADED, but without a save here, since expandPlaylist
                // already asked the manager to save after expanding.
                boolean preparing = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist localPlaylist = Radio53011_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null)
                {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    if (preparing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even when the manager had no playlist, so the indicator never stays on
                // after an expansion finishes.
                stopRefreshAnimation();
            }
            else if ("velvomex.dubstep.music.ru.Radio53011.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do
            }
            else if ("velvomex.dubstep.music.ru.Radio53011.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only an expansion error changes the screen; loading and saving errors are passed
                // over.
                String status = intent.getStringExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // A status string that is not the name of a PlaylistStatus constant makes
                    // valueOf throw IllegalArgumentException.
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's set and error broadcasts; both branches
     * leave the screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }

            else if ("velvomex.dubstep.music.ru.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Follows the audio service's broadcasts to update title, time, seek bar and buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every broadcast is ignored while the service is unbound or holds another playlist.
            String action = intent.getAction();

            // make sure playlists are the same
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED".equals(action)) {

                String stateString = intent.getStringExtra("velvomex.dubstep.music.ru.extra.STATE");
                int playerType = intent.getIntExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw, since Enum.valueOf rejects
                // null and unmatched names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {

                    // Preparing shows the pause button at once, steady and zeroed time and the
                    // service's title, before any audio plays.
                    case Preparing:
                    {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }

                    // updatePlaybackUi also starts the one-second progress loop.
                    case Playing:
                    {
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    // Paused makes the time display blink until playback resumes or the screen
                    // stops.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    }


                    // The seek bar is looked up again here because onStop clears its reference.
                    case Stopped:
                    {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked unless it already reads no_track, so the no-track
                        // text survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Every state change redraws the list so row markers follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED".equals(action)) {

                // The position is in milliseconds and also drives the seek bar when one is
                // present; a missing extra reads as 0.
                if (seekBar != null) {

                    int seekPosition = intent.getIntExtra("velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }

            else if ("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlaying = intent.getStringExtra("velvomex.dubstep.music.ru.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked when the service is
                // stopped and the title is not already no_track; for example, a late title
                // arriving after stop leaves the title empty.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }

            else if ("velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED".equals(action)) {
            }

            else if ("velvomex.dubstep.music.ru.broadcast.ERROR".equals(action)) {
                // Errors take the title slot; a null message leaves the title as it was.
                String errorMessage = intent.getStringExtra("velvomex.dubstep.music.ru.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Looks the view up lazily, so it works after onStop clears other view references.
     */
    private void setCurrentTimeText(String time) {

        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }

    }

    /**
     * Refreshed from preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound turns true on connection; serviceBinding turns true when bindService is called
     * and stays true until onStop. Together they stop onStart from binding twice, and onStop
     * unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set when the cache service connects; many context actions fall back to starting the service
     * with an intent while this is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Last text given to setTrackTitle, kept even when the view is missing; saved in the bundle
     * and compared against no_track when the player stops.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView trackTitleView;
    private TextView timeCurrentView;

    /**
     * Looked up only when playback stops; while null, the position code updates the time text
     * alone.
     */
    private SeekBar seekBar;

    private boolean timeVisible = false;
    /**
     * Each tick flips the time view's visibility; timeVisible holds what the next tick shows.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Local broadcasts stay inside this app's process; set in onCreate before onStart registers
     * receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Stores the text before touching the view, so it can be restored after recreation even if the
     * view was not found.
     */
    private void setTrackTitle(String title) {

        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Feature switches for context actions: an entry is added to the menu only while its switch is
     * true, and the ringtone entry also needs a phone.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Null whenever the current menu has no refresh action.
     */
    private MenuItem refreshMenuItem;

    /**
     * True when the refresh indicator was requested before the menu existed; saved in the bundle.
     */
    private boolean progressRefreshWanted;
    /**
     * Whether the options menu keeps its refresh action; true for lists the manager expands.
     */
    private boolean needRefreshAction;

    /**
     * Gives the localized name used in ringtone error toasts.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                // Only the three RingtoneManager types above are accepted.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Shows the service position and reposts itself one second later while playing, on the seek
     * bar when present, else on the time view; it stops by itself when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService != null) {

                if (seekBar != null) {
                    int positionMillisecs = audioService.getPosition();
                    // -1 means no position; the time reads 0:00 and the seek bar receives -1,
                    // which it clamps to its minimum.
                    if (positionMillisecs != -1) {
                        seekBar.setProgress(positionMillisecs);
                        setCurrentTimeText(TimeFormatter.format(positionMillisecs));
                    } else {
                        seekBar.setProgress(positionMillisecs);
                        setCurrentTimeText("0:00");
                    }

                    // No repost once playback stops, which ends the loop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int positionMillisecs = audioService.getPosition();
                    if (positionMillisecs != -1) {
                        setCurrentTimeText(TimeFormatter.format(positionMillisecs));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    // This branch posts on the time view because there is no seek bar to post on.
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Service connections
    //////////////////////

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // Once bound, the cache service is pointed at the shared cache file, then given this
        // screen's own cache file to merge.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The binder holds a reference to the service; get() returns the service instance.
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.reference.get();

            // Set before the file calls so the flag already reflects the connection.
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio53011_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flags are cleared; audioCacheService keeps its last reference.
            cacheBound = false;
            cacheServiceBinder = null;
        }
    };

    /**
     * On connection, adopts or seeds the service playlist and carries out any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder holds a reference to the service, read back with get().
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.reference.get();
            serviceBound = true;
            // Refreshes at once, because broadcasts sent before this point were not related to
            // this connection.
            updatePlaybackUi();

            // make sure animation is running if applicable
            if (audioService != null && isPlayingThisPlaylist())
            {
                // Restores the blinking time when the service was already paused on this list.
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (timeBlinker != null)
                    {
                        timeBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A service with no list or an empty one is seeded with this playlist, with
                // auto-play off so nothing starts on its own.
                if (svcPlaylist == null || svcPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // When both hold the same list, the service's instance replaces the local one
                    // so index and state follow the service, and the adapter is pointed at it. A
                    // service holding a different non-empty list is left untouched.
                    if (playlist.isSameAs(svcPlaylist))
                    {
                        playlist = svcPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(svcPlaylist);
                    }
                }

                // Auto start
                if (autoPlayIndex >= 0)
                {
                    // The launch index wins over needsAutoPlay, which plays index 0; both are
                    // consumed here, and only when a playlist already exists.
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    needsAutoPlay = false;
                }
                else if (needsAutoPlay)
                {
                    playTrack(0);
                    needsAutoPlay = false;
                }

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Moves the local index to the track, then, when the adapter has that item and the service is
     * known, hands over the list and starts playback at that index.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The item comes from the adapter, so without an adapter only the local index changes.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ?
                adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // We have an item, so let's play it
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio53011.this,
                    audioService.getClass());
            intent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the title view makes the next updatePlaybackUi fetch the new title.
            trackTitleView = null;

            // When not yet bound, the play intent itself is used to bind; the connection callback
            // then refreshes the screen.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Ids for the info dialog and the progress dialog shown while details are fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /*
     * Context menu handling.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * These constants serve as menu group ids; onContextItemSelected switches on the group id
     * while the item id carries the track index. Ringtone, notification and alarm use 1, 2 and 3,
     * the same codes passed to setRingtoneWithPermission.
     */
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_ADD_TO_PLAYLIST = 15;
    private static final int CONTEXT_MENU_PAUSE_IMMEDIATELY = 16;
    private static final int CONTEXT_MENU_STOP_IMMEDIATELY = 17;
    private static final int CONTEXT_MENU_CLEAR_PLAYBACK = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * True unless a telephony manager exists and reports no phone type, so a device without the
     * service counts as having a phone.
     */
    private boolean hasPhoneService()
    {
        boolean retval = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
            retval = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return retval;
    }

    /**
     * Sets up views and restores saved state, then starts or joins the playlist loading, and
     * finally applies ad layout and theme colors; binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio53011_activity_title);

        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id that the inflated layout's root already has instead of overriding
            // it.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Looked up after the stub is inflated, so buttons from the inflated controls layout can
        // be found.
        playButton = (ImageButton)this.findViewById(R.id.play);

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        stopButton = (ImageButton)this.findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The recycler is required: there is no null check, and later code reads its adapter.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Keeps a color already chosen; only -1 takes the default.
        if (accentColor == -1)
        {
            accentColor = ColorNames.defaultColor(this);
        }

        boolean trackInfoActive;

        // Restore instance state if applicable
        if (savedInstanceState != null)
        {
            // Details count as active when the info dialog was showing or a fetch was pending.
            trackInfoActive = savedInstanceState.getBoolean(TRACK_INFO_SHOWING_BUNDLE_KEY);
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_BUNDLE_KEY);
            pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_BUNDLE_KEY);
            // A pending item means a fetch was in progress, which also marks details active.
            if (pendingTrackInfoItem != null)
                trackInfoActive = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_BUNDLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_BUNDLE_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_BUNDLE_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_BUNDLE_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_BUNDLE_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_BUNDLE_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_BUNDLE_KEY, 0);
            progressRefreshWanted = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_BUNDLE_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_BUNDLE_KEY);

            // Restores the title text that was on screen before recreation.
            statusText = savedInstanceState.getString(STATUS_TEXT_BUNDLE_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

        }
        else
        {
            trackInfoActive = false;
        }

        Intent startIntent = getIntent();
        // The launch extra is read only on a fresh start, so recreation does not auto-play the
        // track again.
        if (startIntent != null && savedInstanceState == null)
        {
            autoPlayIndex = startIntent.getIntExtra(AUTO_PLAY_INDEX_EXTRA, -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track is off; only an explicit launch index plays.
        needsAutoPlay = false;

        // Load or build the playlist unless the manager is already busy with it
        if (!Radio53011_PlaylistManager.isLoadingOrExpanding(this))
        {
            // isExpandable decides, from the track type and file arrays, whether the manager
            // service builds the list or it is built right here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio53011_track_types,
                    R.array.Radio53011_track_files);
            // The manager builds or loads the list; the refresh action is offered, and the result
            // arrives by broadcast.
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Zero when details are showing or pending, else one day, 86,400,000 ms, as the
                // limit on the saved list's age.
                long maxAgeMsecs = showingTrackInfo || trackInfoActive ?
                        0 : (1000 * 60 * 60 * 24);
                loadPlaylist(maxAgeMsecs);
            }
            else
            {
                // Prepare the list
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Name, source, modes and owner match those set in expandPlaylist, so both paths
                // describe the list alike.
                builder.name = "Radio53011/radio_playlist_327778_271569_53011";
                builder = builder.fromResources(
                        this,
                        R.array.Radio53011_track_files,
                        R.array.Radio53011_track_titles,
                        R.array.Radio53011_track_descriptions,
                        R.array.Radio53011_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClass = getClass().getName();
                // The list is complete here, so refreshList can show it at once.
                playlist = builder.build();
                refreshList();
            }
        }
        else
        {
            // While the manager is busy, a fresh start only recomputes the flags; the chained
            // assignment makes the refresh action match expandability.
            if (savedInstanceState == null)
            {
                playlistExpandable =
                        needRefreshAction =
                                Playlist.isExpandable(this, R.array.Radio53011_track_types,
                                        R.array.Radio53011_track_files);
            }
            // During expansion the indicator is requested; it appears once the menu exists.
            if (Radio53011_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // The rotation is stored for later use.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 takes the text color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Called once per dialog id until removeDialog discards it; onPrepareDialog fills in content
     * each time a dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        final Radio53011 activity = this;
        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and forgets the pending item;
                // with no task running nothing happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;

            // OK and cancel both clear showingTrackInfo so the dialog is not restored after
            // recreation.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
        }

        return super.onCreateDialog(id);
    }

    /**
     * Share always shows as an action when enabled; refresh stays only for lists the manager
     * expands, and a remembered indicator request starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The menu item is kept for startRefreshAnimation and stopRefreshAnimation; without the
        // refresh action it is null.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRefreshWanted)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);

    }

    /**
     * Saves list scroll and playback state on every pause, so refreshList can scroll back later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Cancels an info fetch and forgets the pending item so no dialog is raised for a destroyed
     * screen.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * On return from the background, an expandable list is brought up to date: a list the manager
     * expanded is expanded again, a saved one is reloaded with a one-day limit, and any other
     * status leaves it alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            // The status is read from the manager before choosing.
            PlaylistStatus status = Radio53011_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(1000 * 60 * 60 * 24);
        }
    }

    /**
     * Fills the info dialog from the track-info fields, or for the progress dialog starts the
     * fetch for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Filled only while the dialog is wanted and its view exists.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    // An empty title shows the no-title text instead of a blank line.
                    titleTextView.setText(
                            (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView infoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each row works the same way: heading, divider and text are shown for a non-empty
                // value and all three are hidden otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (infoText != null)
                    {
                        infoText.setText(trackInfoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (infoText != null)
                        infoText.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (infoText != null)
                    {
                        infoText.setText(trackInfoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (infoText != null)
                        infoText.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (infoText != null)
                    {
                        infoText.setText(trackInfoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (infoText != null)
                        infoText.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (infoText != null)
                    {
                        infoText.setText(trackInfoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (infoText != null)
                        infoText.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (infoText != null)
                    {
                        infoText.setText(trackInfoDescription);
                        infoText.setVisibility(View.VISIBLE);
                        // The scroll is posted rather than applied at once, so it runs after the
                        // dialog's views take the new text, restoring the saved position.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (infoText != null)
                        infoText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Picks the fetch by item type: streams use the stats task, assets read the packaged
            // file, and anything else reads the remote URI.
            AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A stream whose page was found unusable is not fetched again; its dialog
                    // opens with empty stats.
                    if (isChangedHtml(item.uri))
                    {
                        pendingTrackInfoItem = item;

                        Radio53011.StreamInfoListener listener =
                                new Radio53011.StreamInfoListener(this, item);

                        trackInfoTask = new RemoteInfoTask2(listener);
                        trackInfoTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        // Empty stats leave the listener row hidden and show only title and
                        // description.
                        showTrackInfoDialog(item, ListenerStats.empty());
                    }
                }
                else
                {
                    String itemId = item.uri;
                    pendingTrackInfoItem = item;

                    Radio53011.IRemoteTaskListener listener =
                            new Radio53011.IRemoteTaskListener(this, item);

                    // Asset items are opened from the app's packaged files.
                    if (item.isAsset())
                    {
                        trackInfoTask = new AssetInfoTask(listener);
                        try
                        {
                            String filePath = itemId;
                            // The playlist folder prefixes the asset path; folder music and item
                            // a.mp3 give music/a.mp3. A null or empty folder leaves the item path
                            // as is.
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                filePath = playlist.folder + "/" + filePath;
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            trackInfoTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException ex)
                        {
                            // On a failed open the fetch is abandoned and the progress dialog
                            // dismissed.
                            ex.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null)
                            {
                                // Posted so the removal runs after onPrepareDialog returns and the
                                // dialog is shown.
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        Radio53011.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Remote items are read through their URI in the background.
                        trackInfoTask = new RemoteInfoTask(listener);
                        trackInfoTask.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // With nothing pending there is nothing to fetch, so the progress dialog is
                // dismissed right after it shows.
                if (uiHandler != null)
                {
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Radio53011.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Bundle keys for the state saved in onSaveInstanceState and read back in onCreate.
     */
    private static final String LAST_BAD_HTML_BUNDLE_KEY = "LastBad7Html";
    private static final String TRACK_INFO_TITLE_BUNDLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST_BUNDLE_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM_BUNDLE_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR_BUNDLE_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_BUNDLE_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_BUNDLE_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_BUNDLE_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_SHOWING_BUNDLE_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_BUNDLE_KEY = "GettingTrackInfo";
    private static final String START_PROGRESS_WHEN_ACTION_READY_BUNDLE_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_BUNDLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_BUNDLE_KEY = "StatusText";

    /**
     * Launch extra holding the track index to auto-play.
     */
    private static final String AUTO_PLAY_INDEX_EXTRA = "AutoPlayTrack";

    /**
     * Saves the dialog, fetch and refresh state that onCreate restores, and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saved only when a fetch is pending; onCreate then marks details active and uses a zero
        // age limit when loading.
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO_BUNDLE_KEY, pendingTrackInfoItem);
        }
        outState.putString(LAST_BAD_HTML_BUNDLE_KEY, lastBadHtml);
        outState.putBoolean(TRACK_INFO_SHOWING_BUNDLE_KEY, showingTrackInfo);
        // The scroll is read from the live view only while the dialog shows; otherwise no scroll
        // value is saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_BUNDLE_KEY, trackInfoScrollY);
            }
        }
        // The info strings are saved even when null, which restores as null and hides their rows.
        outState.putString(TRACK_INFO_TITLE_BUNDLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_BUNDLE_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_BUNDLE_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_BUNDLE_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_BUNDLE_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_BUNDLE_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_BUNDLE_KEY, progressRefreshWanted);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_BUNDLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_BUNDLE_KEY, statusText);
    }

    /**
     * Binds the audio service once and registers the three receivers, then refreshes the screen;
     * onStop reverses all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read from preferences each time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            // Marked as binding before the call so a second onStart before connection does not
            // bind again.
            serviceBinding = true;
            Intent serviceIntent = new Intent("velvomex.dubstep.music.ru.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered only when absent, so repeated starts do not register twice; onStop sets the
        // receivers back to null.
        if (audioServiceReceiver == null) {

            IntentFilter serviceFilter = new IntentFilter("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED");
            serviceFilter.addAction("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("velvomex.dubstep.music.ru.broadcast.ERROR");

            // A broadcast with no categories still matches this filter; the default category only
            // admits intents that carry it.
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (ringtoneReceiver == null) {

            IntentFilter ringtoneFilter = new IntentFilter("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("velvomex.dubstep.music.ru.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {

            IntentFilter plFilter = new IntentFilter("velvomex.dubstep.music.ru.Radio53011.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plFilter.addAction("velvomex.dubstep.music.ru.Radio53011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plFilter.addAction("velvomex.dubstep.music.ru.Radio53011.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plFilter.addAction("velvomex.dubstep.music.ru.Radio53011.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plFilter.addAction("velvomex.dubstep.music.ru.Radio53011.PlaylistManager.broadcast.ERROR");

            plFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, plFilter);
            }
        }

        // Shows current playback at once, since broadcasts sent before registration were missed.
        updatePlaybackUi();
    }

    /**
     * Saves the list when possible, stops background work and the blinker, unbinds, unregisters
     * the receivers, and forgets views that are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding.
        if (playlistExpandable && !Radio53011_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when only the bind request was made, so a pending connection is dropped
        // too.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The time is left visible so it does not stay hidden after blinking stops.
        timeBlinker.stop();
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Both views are looked up again on next use, and a cleared title view makes
        // updatePlaybackUi refresh the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Handles the screen's menu items; shuffle items change the mode but stay unhandled, so they
     * also reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            // Always shows the no-current-track toast.
            case R.id.goto_current_track:
            {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // The repeat items count as handled only with a playlist and show no toast.
            case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.share:
            {
                handled = true;
                String trackDescription = "";
                // With a current track the text is listening_to around the now-playing text,
                // followed by the URI for a downloadable item; for example, now playing Tune with
                // URI u gives listening_to Tune followed by a space and u.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem nowItem = audioService.getCurrentItem();
                    if (nowItem != null && nowItem.isDownloadable()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += nowItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item is described instead.
                    trackDescription = describeItem(playlist.getCurrentItem());
                }
                // When nothing describes a track, the share text names the accent color.
                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, ColorNames.getName(this, accentColor));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(shareIntent);
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Saves scroll and state first, since the expanded list replaces the current one.
            case R.id.refresh:
            {
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;

                break;
            }
        }

        // Unhandled items return the base class's answer.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }

        return true;

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * After the write-settings screen, continues the stored request only if the right was granted
     * and both pending values are set; otherwise clears them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {

            case REQUEST_WRITE_SETTINGS: {
                // The screen's own result code is not used; the permission itself is checked
                // again.
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Codes 1, 2 and 3 match those passed by setRingtoneWithPermission; a denial does nothing
     * more.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String permissions[],
                                            int[] grantResults) {

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending values are cleared for every code, granted or not.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Colors the controls background from the toolbar swatch, then recolors the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int lightVibrantColor, int themeBackgroundColor)
    {

        // -1 means no swatch color, which leaves the background alone.
        if (lightVibrantColor != -1) {
            this.toolbarColor = lightVibrantColor;
            LinearLayout playControlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (playControlsView != null) {
                playControlsView.setBackgroundColor(toolbarColor);
            }
        }

        // The theme background color is passed as the requested text color; -1 falls back to the
        // toolbar theme.
        applyThemeColor(themeBackgroundColor);

    }

    /**
     * Marks that an instance is retained across a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Carries out a context action on one track; the item id holds the track index and the group
     * id the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // An item id of -1 carries no track, so the base class handles it.
        int pos = item.getItemId();
        if (pos != -1)
        {
            int id = item.getGroupId();
            Intent actionsIntent = null;
            switch (id)
            {
                case CONTEXT_MENU_SHARE:
                {
                    // Shares the item's description, falling back to the accent color name when
                    // the item gives no text.
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem != null) {
                                String trackDescription = describeItem(audioItem);
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to,
                                            ColorNames.getName(this, accentColor));
                                }
                                actionsIntent = new Intent("android.intent.action.SEND");
                                actionsIntent.setType("text/plain");
                                actionsIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (actionsIntent != null) {
                            startActivity(actionsIntent);
                        }
                    }

                    break;
                }

                // Write-settings permission comes first; storage permission and the sound itself
                // follow in setRingtoneWithPermission.
                case CONTEXT_MENU_RINGTONE: {

                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, pos);
                        } else {
                            requestWriteSettingsPermission(1, pos);
                        }
                    }

                    break;
                }

                case CONTEXT_MENU_NOTIFICATION_SOUND: {

                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, pos);
                        } else {
                            requestWriteSettingsPermission(2, pos);
                        }
                    }

                    break;
                }

                case CONTEXT_MENU_ALARM_SOUND: {

                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, pos);
                        } else {
                            requestWriteSettingsPermission(3, pos);
                        }
                    }

                    break;
                }

                // Downloads a track, then plays it: the play intent goes inside a PendingIntent
                // that the cache service fires when the download completes.
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null)
                        {
                            if (audioItem.isDownloadable())
                            {
                                if (!audioItem.type.isLiveStream())
                                {
                                    // Separate request codes keep this PendingIntent distinct from
                                    // others for the same service.
                                    int playEventId = RequestCodes.next();

                                    Playlist pl = playlist;
                                    String title = audioItem.title;

                                    Intent playIntent = new Intent("velvomex.dubstep.music.ru.audio.action.PLAY", null, this,
                                            AudioService.class);
                                    playIntent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", pos);
                                    playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
                                    // The owner class identifies this screen's list to the
                                    // service; the manager prefix and a load PendingIntent let the
                                    // service reload the list from its file.
                                    if (pl != null)
                                        playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_ID",
                                                pl.ownerClass);
                                    playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio53011_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty())
                                        playIntent.putExtra("velvomex.dubstep.music.ru.extra.TITLE", title);

                                    Intent pmIntent = Radio53011_PlaylistManager.createLoadIntent(this,
                                            "Radio53011_playlist.json");
                                    PendingIntent pmPendingIntent =
                                            PendingIntent.getService(this, RequestCodes.next(), pmIntent, 0);
                                    playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_LOAD_INTENT",
                                            pmPendingIntent);

                                    // Flags 0 make an equal existing PendingIntent be reused, and
                                    // the fresh request code keeps this one separate.
                                    PendingIntent resultPlayEvent =
                                            PendingIntent.getService(this, playEventId, playIntent, 0);
                                    if (resultPlayEvent != null) {
                                        // A bound cache service is called directly; otherwise the
                                        // cache service is started with an intent asking for
                                        // auto-play.
                                        if (audioCacheService != null) {
                                            audioCacheService.downloadFile(audioItem.uri, false, true,
                                                    resultPlayEvent);
                                        } else {
                                            Intent intent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", true);
                                            intent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY_INTENT", resultPlayEvent);
                                            startService(intent);
                                        }
                                        break;
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    break;
                }

                // Queues a download without auto-play, through the bound service or an intent.
                case CONTEXT_MENU_DOWNLOAD:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null)
                        {
                            if (audioItem.isDownloadable())
                            {
                                if (!audioItem.type.isLiveStream())
                                {
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.download(audioItem.uri);
                                        break;
                                    }
                                    else
                                    {
                                        Intent intent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", false);
                                        startService(intent);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs a bound cache service; without one nothing happens.
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                {
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                            break;
                        }
                    }
                    break;
                }

                // Deletes the cached file through the bound service or, without it, an intent.
                case CONTEXT_MENU_DELETE:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                                break;
                            }
                            else
                            {
                                Intent intent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                                break;
                            }
                        }
                    }
                    break;
                }

                // Only records the item and opens the progress dialog; onPrepareDialog starts the
                // actual fetch.
                case CONTEXT_MENU_TRACK_INFO:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
                }

                // Both entries play the chosen track.
                case CONTEXT_MENU_PLAY:
                case CONTEXT_MENU_ADD_TO_PLAYLIST:
                {
                    playTrack(pos);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                // Pauses only when the service holds this list and the chosen row is its current
                // track.
                case CONTEXT_MENU_PAUSE_IMMEDIATELY:
                {
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(pos))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        break;
                    }
                    break;
                }

                case CONTEXT_MENU_STOP_IMMEDIATELY:
                {
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(pos))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                        break;
                    }
                    break;
                }

                case CONTEXT_MENU_CLEAR_PLAYBACK:
                {
                    if (audioService != null && playlist != null)
                    {
                        // changed means something was reset and the list needs a redraw.
                        // With another list and no cache service, nothing changes.
                        boolean changed = false;
                        // For this list's current track, playback stops and the download progress
                        // resets.
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(pos))
                        {
                            changed = true;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                                audioCacheService.setDownloadProgress(playlist.getItem(pos).uri,
                                        0);
                        }
                        else
                        {
                            // For any other row only the progress resets, and only with a bound
                            // cache service.
                            if (audioCacheService != null)
                            {
                                changed = true;
                                audioCacheService.setDownloadProgress(playlist.getItem(pos).uri,
                                        0);
                            }
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Unknown groups go to the base class.
                default:
                    {
                    return super.onContextItemSelected(item);
                }
            }

            getEventName();
            getActivityTitleForAnalytics();

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds a track's context menu; each entry's group id names the action and its item id
     * carries the track index.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int itemIndex)
    {
        if (playlist != null && playlist.isValidIndex(itemIndex))
        {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only for a row with an item.
                menu.add(CONTEXT_MENU_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone as well as the switch.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(CONTEXT_MENU_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(CONTEXT_MENU_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Receives metadata for non-stream items from the info tasks and turns it into the info
     * dialog.
     */
    public class IRemoteTaskListener implements TrackInfoListener
    {
        Radio53011 activity;
        AudioItem audioItem;

        public IRemoteTaskListener(Radio53011 activity, AudioItem audioItem)
        {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void onTrackInfo(TrackInfo info)
        {
            // Missing info gives empty artist, album and year; title and description always come
            // from the item.
            processMetadata(audioItem.title, info != null ? info.artist : "", info != null ? info.album : "",
                    info != null ? info.year : "", audioItem.description);
        }

        /**
         * Clears the task and pending item, then dismisses the progress dialog on the UI thread.
         */
        public void cancelled()
        {
            activity.trackInfoTask = null;
            activity.pendingTrackInfoItem = null;

            if (uiHandler != null)
            {
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }

        /**
         * Shows the result only if the same item is still pending; a cancel in between sets the
         * pending item to null, so the result is dropped and both dialogs are removed.
         */
        public void processMetadata(final String title, final String artist, final String album,
                                    final String year, final String description)
        {
            // Compared before the fields are cleared, because clearing would make the check fail.
            final boolean isCurrentItem = (audioItem == activity.pendingTrackInfoItem);

            activity.trackInfoTask = null;
            activity.pendingTrackInfoItem = null;

            if (uiHandler != null)
            {
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Runs on the UI thread through the handler.
                        if (isCurrentItem)
                        {
                            activity.trackInfoTitle = title;
                            activity.trackInfoAlbum = album;
                            activity.trackInfoArtist = artist;
                            activity.trackInfoYear = year;
                            activity.trackInfoShoutcast = "";
                            activity.trackInfoDescription = description;
                            activity.trackInfoScrollY = 0;
                            activity.showingTrackInfo = true;
                            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            activity.showDialog(DIALOG_TRACK_INFO);
                        }
                        else
                        {
                            // The chained assignment sets every info field to null.
                            activity.trackInfoTitle =
                            activity.trackInfoArtist =
                            activity.trackInfoAlbum =
                            activity.trackInfoYear =
                            activity.trackInfoShoutcast =
                            activity.trackInfoDescription = null;
                            activity.showingTrackInfo = false;
                            activity.removeDialog(DIALOG_TRACK_INFO);
                            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
        }
    }

    /**
     * Forwards stream stats to showTrackInfoDialog and records pages that should not be fetched
     * again.
     */
    public class StreamInfoListener implements RemoteInfoTask2.DownloadListener
    {
        Radio53011 activity;
        AudioItem audioItem;

        public StreamInfoListener(Radio53011 activity, AudioItem audioItem)
        {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        public void cancelled()
        {
            activity.trackInfoTask = null;
            activity.pendingTrackInfoItem = null;

            if (uiHandler != null)
            {
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }

        /**
         * Opens the info dialog with the received stats.
         */
        public void processStats(ListenerStats stats)
        {
            activity.showTrackInfoDialog(audioItem, stats);
        }

        @Override
        public void onStatsLoaded(ListenerStats stats)
        {
            processStats(stats);
        }

        @Override
        public void onError(String html, int code)
        {
            // a missing page, or one that is no status page, is not asked for again
            if (code == RemoteInfoTask2.NO_PAGE || code == RemoteInfoTask2.NOT_STATS)
                activity.lastBadHtml = html;
        }
    }

    /**
     * False when the service or the playlist is missing, or when they hold different lists.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions return true here.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Places a new, unexpanded list in the manager's holder and asks the manager to fill it from
     * the resource arrays and save it. The result arrives as PLAYLIST_EXPANDED or ERROR, and the
     * refresh indicator runs until then.
     */
    private void expandPlaylist()
    {
        Intent playlistIntent = new Intent("velvomex.dubstep.music.ru.Radio53011.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio53011_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio53011/radio_playlist_327778_271569_53011";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClass = getClass().getName();
        // The holder is filled before the intent is sent.
        Radio53011_PlaylistManager.setCurrentPlaylist(builder.build());

        playlistIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio53011_track_files);
        playlistIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio53011_track_titles);
        playlistIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio53011_track_descriptions);
        playlistIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio53011_track_types);
        playlistIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME",
                "Radio53011_playlist.json");
        // Saving after expanding is why the EXPANDED handler does not save again.
        playlistIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        startRefreshAnimation();
    }

    /**
     * The intent carries only the file name, so the list goes into the manager's holder first.
     */
    private void savePlaylist()
    {
        Intent playlistIntent = new Intent("velvomex.dubstep.music.ru.Radio53011.PlaylistManager.action.SAVE", null, this,
                Radio53011_PlaylistManager.class);
        playlistIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME",
                "Radio53011_playlist.json");
        Radio53011_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Creates the adapter once and then only swaps its list, restores the scroll position, and
     * carries out any pending auto-play.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        // Without an adapter a new one is built with this activity as its three listeners.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio53011));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The scroll position comes from the activity's own preferences, written by
        // savePlaybackState; the default is row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt(PREF_PLAYLIST_INDEX_KEY, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayIndex >= 0)
            {
                // An auto-play index plays only when the service is stopped, or paused on another
                // list. The request is consumed either way.
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameList))
                {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            }
            else if (!needsAutoPlay)
            {
                return;
            }
            else
            {
                // needsAutoPlay plays the first track under the same condition as an auto-play
                // index.
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !sameList))
                {
                    playTrack(0);
                }
            }
            needsAutoPlay = false;
        }
    }

    /*
     * Rotation handling
     */
    private int rotation = -1;

    /**
     * Keys in the activity-private preferences file written by savePlaybackState.
     */
    private static final String PREF_PLAYLIST_INDEX_KEY = "listIndex";
    private static final String PREF_PLAYLIST_STATE_KEY = "playerState";
    private static final String PREF_PLAYLIST_CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Saves scroll and playback position so refreshList can return to them.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // The first fully visible row, or 0 when no row is fully visible.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(PREF_PLAYLIST_INDEX_KEY, index);
                    if (playlist != null)
                    {
                        // Player state and current index are stored only when a playlist exists.
                        editor.putString(PREF_PLAYLIST_STATE_KEY,
                                playlist.playerState.name());
                        editor.putInt(PREF_PLAYLIST_CURRENT_TRACK_KEY,
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A negative index is ignored; any other plays that track.
     */
    @Override
    public void onTrackClicked(int itemIndex)
    {
        if (itemIndex < 0)
            return;

        playTrack(itemIndex);

        getEventName();
        getActivityTitleForAnalytics();

    }

    /**
     * Reloads the content ad when the base class reports a delayed load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Returns radio_event: Radio lower-cased becomes radio, then _event is appended.
     */
    private static String getEventName()
    {
            return "Radio".toLowerCase() + "_event";
    }
}
