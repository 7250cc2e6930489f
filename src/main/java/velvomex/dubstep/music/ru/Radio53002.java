/*
 * Shows a radio playlist and drives playback through a bound AudioService, sending it play, pause,
 * stop, previous and next actions as service intents. The playlist is built straight from resource
 * arrays or, when expandable, loaded, expanded and saved by Radio53002_PlaylistManager, which
 * answers through local broadcasts handled by PlaylistManagerReceiver. AudioServiceReceiver turns
 * player broadcasts into title, time and button updates, but only while the service holds this
 * screen's playlist. A per-track context menu sets system sounds after permission checks, shares,
 * caches or downloads through AudioCacheService, and fetches track info into two managed dialogs.
 * Bindings and receivers are made in onStart and released in onStop.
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
import android.graphics.Color;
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

/**
 * Serves as the click listener for the control buttons and as item-click and context-menu listener
 * for PlaylistAdapter, which is given this activity for both roles in refreshPlaylistView; row
 * taps arrive at onTrackClicked and menu building at populateContextMenu.
 */
public class Radio53002 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
	private static final String RADIO_ACTIVITY_TYPE  = "Radio";
	/**
	 * Keys for the instance-state Bundle: onSaveInstanceState writes each of these and onCreate
	 * reads them back, so a key renamed on one side only quietly loses that value after
	 * recreation.
	 */
	private static final String RADIO_LAST_BAD_HTML  = "LastBad7Html";
	private static final String RADIO_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String RADIO_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String RADIO_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String RADIO_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String RADIO_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String RADIO_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String RADIO_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String RADIO_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String RADIO_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String RADIO_STATUS_TEXT = "StatusText";
	private static final String RADIO_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String RADIO_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String RADIO_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static boolean displayRotated = true;
	/**
	 * Static, so one helper is shared by every instance of this screen; isParentReachable is its
	 * only user here.
	 */
	private static AndromoActivity.ParentHelper reachabilityHelper = new AndromoActivity.ParentHelper();

	/**
	 * Used to display track information dialogs.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the track-info dialog (id 2), filled by setTrackInfo and the file-tag listener,
	 * read by onPrepareDialog and kept across recreation in the instance state. A null or empty
	 * value hides the matching section of the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched behind the progress dialog (id 3). Set before
	 * showDialog(3), cleared by every completion, cancel and failure path, and saved as a
	 * Parcelable so onCreate can tell a fetch was underway.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running fetch; cancelling the progress dialog or destroying the activity cancels it with
	 * interruption allowed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Address of the last stream whose status page was missing or not a status page, set in
	 * onError. isDifferentFromLastHtml compares against it so that address goes straight to the
	 * dialog without a fetch. Volatile so a write made on another thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track-type and file arrays describe an expandable playlist. It picks between
	 * building the playlist directly and going through the playlist manager, and gates saving in
	 * onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * True while the track-info dialog is meant to be up; its OK and cancel handlers clear it.
	 * onPrepareDialog fills the dialog only when it is set, and onSaveInstanceState reads the
	 * scroll offset only then.
	 */
	boolean showingTrackInfo;
	/**
	 * Last text passed to setTrackTitle, saved across recreation and compared with the no_track
	 * string to decide whether a stopped player blanks the title.
	 */
	private String statusText;
	private boolean retainedInstance;

	private int toolbarColor;

	// Inter-activity parameters.
	private int autoPlayTrack = -1;
	/**
	 * When set, track 0 plays once both the service and the playlist are ready; onCreate clears it
	 * and each consumer resets it after acting.
	 */
	private boolean autoPlayFirst;

	// UI Elements.
	/**
	 * The list of tracks.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Used to scroll to the saved list row and to read the first fully visible row when saving it.
	 */
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Set to null in onStop and by playTrack; refreshPlaybackUi writes the service's title only
	 * while this is null, so clearing it makes the next refresh update the title.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;

	/**
	 * The refresh item whose action view is expanded to show expansion progress; null when the
	 * menu was built without it.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Records a request to show refresh progress that arrived before the menu existed;
	 * onCreateOptionsMenu expands the action view when it sees it. Saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; it is set only for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * These flags gate both the entries populateContextMenu adds and the matching handlers in
	 * onContextItemSelected, so a disabled action does nothing even if its menu item is selected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;

	/**
	 * Current phase of the paused-time blink, flipped by each blink tick.
	 */
	private boolean timeBlinkVisible = false;

	/**
	 * Created while the activity is constructed, so it posts to that thread's looper; task
	 * callbacks use it to reach the dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of the track-info dialog, inflated in onCreateDialog and reused by
	 * onPrepareDialog and onSaveInstanceState to find its child views.
	 */
	private View infoView;

	/**
	 * -1 means not yet chosen; onCreate replaces it with ColorNames.defaultColor. Its name appears
	 * in the fallback share text.
	 */
	int themeColor = -1;
	/**
	 * Which sound a permission flow is for: 1 ringtone, 2 notification, 3 alarm, -1 none. The same
	 * value doubles as the runtime permission request code, so onRequestPermissionsResult can tell
	 * the types apart.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * The playlist position of the track to set. -1 means nothing is pending.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * One Toast reused by showToast, so a new message replaces the text on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Starting tint, replaced by applyToolbarColor, which onCreate calls.
	 */
	private int tintColor = -536870913;
	private int toolbarTintColor = -536870913;
	private int displayRotation = -1;

	/**
	 * Delivers broadcasts within this process only; all three receivers register with it in
	 * onStart.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheBinding cacheWatcher;

	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio53002_activity_title);
	}

	protected String getActivityTypeForAnalytics()
	{
		return RADIO_ACTIVITY_TYPE;
	}
	
    // Audio service fields
    /**
     * The current playlist.
     */
    private Playlist playlist;
    /**
     * Set on connect and cleared in onDestroy; most controls do nothing while it is null.
     */
    private AudioService audioService;
	/**
	 * serviceBound is true between connect and unbind, while serviceBindRequested stops onStart
	 * from binding twice while a bind is pending. onStop unbinds when either is set and clears
	 * both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	/**
	 * On connect, refreshes the controls, then reconciles playlists: if the service holds an
	 * equivalent playlist, its instance replaces ours so both share one current index and state;
	 * if it holds none or an empty one, ours is handed over. A pending auto-play request is
	 * handled last.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).reference.get();
			serviceBound = true;
			refreshPlaybackUi();
			// A paused player is shown by a blinking time.
			if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
				startBlinking();

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						// Adopting the service's instance rather than pushing ours keeps the
						// service's current track and state; the adapter is pointed at it so rows
						// reflect that state.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// The service has nothing to play, so it takes this screen's playlist; a
					// non-empty unrelated playlist is left in place.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// A requested track takes precedence and, through the early return, also cancels
				// the first-track request.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
					return;
				}
				if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// On connect, selects the cache file by name and has the service merge and delete this
			// screen's own cache file.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio53002_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheWatcher = null;
		}
	};

	// Blinks the current time while playback is paused.
	private BlinkTimer blinkController = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick applies the current phase, then flips it: with timeBlinkVisible false the
			// view turns invisible and the flag becomes true, so the next tick shows it again.
			if (currentTimeView != null)
			{
				if (timeBlinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Refreshes the time, and the seek bar when present, from the service position, then
			// reschedules itself one second later only while playing, so a pause or stop ends the
			// loop.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// -1 means the service has no position; the label then reads 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
					return;
				}
				// Without a seek bar, currentTimeView carries the rescheduling; setCurrentTime has
				// just tried to look it up.
				int position = audioService.getPosition();
				if (position != -1)
					setCurrentTime(TimeFormatter.format(position));
				else
					setCurrentTime("0:00");
				if (audioService.isPlaying())
					currentTimeView.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    protected boolean isDetailActivity()
    {
    	return false;
    }

    protected boolean isParentReachable()
    {
		return reachabilityHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled()
    {
    	return true;
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Return from the system write-settings screen opened by
			// requestWriteSettingsPermission with request code 50.
			case 50:
			{
	    		if (canWriteSettings())
	    		{
					// Resumes the flow with the stored type and track if access was granted;
					// otherwise the pending request is dropped.
					if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
					{
						checkStoragePermissionThenSet(pendingPermissionRequest, pendingTrackIndex);
					}
	    		}
	    		else
	    		{
					pendingPermissionRequest = -1;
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

    @Override
    public final void onTrackClicked(int position)
    {
        // Negative positions, such as RecyclerView's -1 for a row without a position, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position)
    {
        // Each entry uses its group id as the action and its item id as the track position, and
        // onContextItemSelected reads both back. Group 6 is track info, 1 ringtone, 2
        // notification, 3 alarm, 4 share.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Ringtone is offered only on devices that report a phone radio.
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onClick(final View src)
    {
    	if (src == null)
    		return;
    	
    	switch (src.getId())
        {
            // Start the current track.
            case R.id.play:
            {
            	if (audioService != null)
            	{
            		// The service is handed this playlist before the play intent, so Play plays
            		// this screen's playlist even if the service held another; with no playlist
            		// the index sent is 0.
            		audioService.setPlaylist(playlist);
            		audioService.playerType = 3;

            		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            		int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
            		intent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", trackIndex);
            		intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
            		startService(intent);

            		getEventName();
            		getActivityTitleForAnalytics();
            	}
                break;
            }

            // Pause the current track.
            case R.id.pause:
            {
            	if (audioService != null)
            	{
            		Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            		startService(intent);
            	}
                break;
            }

            // Stop playback.
            case R.id.stop:
            {
            	if (audioService != null)
            	{
            		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            		startService(intent);
            	}
                break;
            }

            // Go to the previous track.
            case R.id.prev:
            {
            	// When the service holds this playlist, it moves the track itself; otherwise only
            	// the local current index moves and the list is redrawn, with no playback started.
            	if (isPlaylistActive())
            	{
            		Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            		startService(intent);
            		break;
            	}
            	else
            	{
	            	if (playlist != null)
	            	{
	            		playlist.previous();
	
	        			RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        			if (adapter != null)
	        				adapter.notifyDataSetChanged();
	            	}
	            	else
	            	{
	            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            	}
	            }
            	break;
            }

            // Advance to the next track.
            case R.id.next:
            {
            	if (isPlaylistActive())
            	{
            		Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            		startService(intent);
            		break;
            	}
            	else
            	{
	            	if (playlist != null)
	            	{
	            		playlist.next(Playlist.AdvanceMode.MANUAL);

	        			RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        			if (adapter != null)
	        				adapter.notifyDataSetChanged();
	            	}
	            	else
	            	{
	            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            	}
            	}
            	break;
            }

        	case R.id.indicator_shuffle:
        	{
        		Playlist.ShuffleMode mode = getPlaylistMode();
        		String message;
				// Toggles between two modes: SEQUENTIAL becomes SHUFFLE, and any other mode
				// becomes SEQUENTIAL.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					mode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(mode, message);
				break;
        	}

        	case R.id.indicator_repeat:
        	{
        		// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the
        		// mode counts as OFF, so the press selects ONE_TRACK.
        		Playlist.RepeatMode mode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);

        		String message = null;
        		switch (mode)
        		{
        			case OFF:
        				mode = Playlist.RepeatMode.ONE_TRACK;
        				message = getString(R.string.repeating_current_song);
        				setRepeatMode(mode, message);
        				break;

        			case ONE_TRACK:
        				mode = Playlist.RepeatMode.ALL_TRACKS;
        				message = getString(R.string.repeating_all_songs);
        				setRepeatMode(mode, message);
        				break;

        			case ALL_TRACKS:
        				mode = Playlist.RepeatMode.OFF;
        				message = getString(R.string.repeat_is_off);
        				setRepeatMode(mode, message);
        				break;
        		}
        		break;
        	}

            default:
            {
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // The item id carries the track position; -1 means an item not built by
        // populateContextMenu, which goes to the base class.
        final int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        Intent intent = null;
        boolean refresh = false;
        switch (item.getGroupId())
        {
            case 1:
            	// Setting a system sound needs write-settings access first (granted outright below
            	// API 23), then storage permission; either check can leave the flow pending while
            	// the user decides.
            	if (ringtoneAllowed == false)
            		break;
	    		if (canWriteSettings())
	    		{
					checkStoragePermissionThenSet(1, position);
	    		}
	    		else
	    		{
	    			requestWriteSettingsPermission(1, position);
	    		}
				break;

            case 2:
            	if (notificationAllowed == false)
            		break;
	    		if (canWriteSettings())
	    		{
					checkStoragePermissionThenSet(2, position);
	    		}
	    		else
	    		{
	    			requestWriteSettingsPermission(2, position);
	    		}
				break;

            case 3:
            	if (alarmAllowed == false)
            		break;
	    		if (canWriteSettings())
	    		{
					checkStoragePermissionThenSet(3, position);
	    		}
	    		else
	    		{
	    			requestWriteSettingsPermission(3, position);
	    		}
				break;

            case 4:
            	if (shareAllowed == false)
            		break;

            	// resId stays 0 only when an intent was built, so the toast branch always has a
            	// real message.
            	int resId = 0;
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null)
					{
			            // An empty share text falls back to the listening_to string with the theme
			            // color's name.
			            String text = formatNowPlaying(audioItem);
		            	if (text.length() == 0)
		            	{
		            		text = this.getString(R.string.listening_to, ColorNames.getName(this, themeColor));
		            	}

				        intent = new Intent(Intent.ACTION_SEND);
				        intent.setType("text/plain");
				        intent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else
	            		resId = R.string.error_could_not_get_selected_item;
				}
				else
            		resId = R.string.error_no_playlist;

				if (intent != null)
		            startActivity(intent);
				else
					Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                break;

            case 16: // Pause track.
            	// Pause and stop act only when the selected row is the current track of a playlist
            	// equivalent to the service's, so a menu opened on another row does not touch
            	// unrelated playback.
            	if (audioService != null && playlist != null)
            	{
            		// Only pause when context menu item belongs to current playlist.
            		boolean pause = false;
            		Playlist servicePlaylist = audioService.getPlaylist();
	            	if (playlist.isSameAs(servicePlaylist))
	            	{
	            		if (playlist.isCurrentIndex(position))
	            			pause = true;
	            	}
            		if (pause)
            		{
                		audioService.playerType = 3;
                		audioService.setAutoPlay(false);
                		intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                		startService(intent);
	            	}
                }
                break;

            case 17: // Stop track.
            	if (audioService != null && playlist != null)
            	{
            		// Only stop when context menu item belongs to current playlist.
            		boolean stop = false;
            		Playlist servicePlaylist = audioService.getPlaylist();
	            	if (playlist.isSameAs(servicePlaylist))
	            	{
	            		if (playlist.isCurrentIndex(position))
	            			stop = true;
	            	}
            		if (stop)
            		{
                		audioService.playerType = 3;
                		audioService.setAutoPlay(false);
                		intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                		startService(intent);
	            	}
                }
                break;

            case 18: // Reset current playback position.
            	// When the row is the service's current track, playback stops and its download
            	// progress resets to 0; any other row only has its progress reset, which needs the
            	// cache service. The list is redrawn only if something changed.
            	if (audioService != null && playlist != null)
            	{
            		// Only reset when context menu item belongs to current playlist.
            		Playlist servicePlaylist = audioService.getPlaylist();
	            	if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(position))
	            	{
        				audioService.playerType = 3;
        				audioService.setAutoPlay(false);
        				audioService.stopPlayback();
                		if (audioCacheService != null)
                		{
                			audioCacheService.setDownloadProgress(playlist.getItem(position).uri, 0);
                		}
                		refresh = true;
	            	}
	            	else if (audioCacheService != null)
	            	{
            			audioCacheService.setDownloadProgress(playlist.getItem(position).uri, 0);
            			refresh = true;
                	}
            		if (refresh)
            		{
	        			RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        			if (adapter != null)
	        			{
	        				adapter.notifyDataSetChanged();
	        			}
            		}
                }
                break;

            case 19: // Delete cache item.
            	// Deletes through the bound cache service when available, otherwise through a
            	// DELETE intent that starts the service.
            	if (this.playlist != null)
            	{
            		AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteFile(audioItem.uri);
						}
						else
						{
							// Start a service to delete the cache item.
	            			Intent deleteIntent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
            				deleteIntent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", audioItem.uri);
            				startService(deleteIntent);
						}
					}
				}
            	break;

            case 6:
				// Only records the item and opens the progress dialog; onPrepareDialog for id 3
				// starts the actual fetch.
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
            			gettingTrackInfo = audioItem;
			            showDialog(3);
					}
				}
            	break;
                
            case 11: // Start caching.
            	// Caches a downloadable, non-live track and plays it when the download completes:
            	// the PLAY intent is wrapped in a PendingIntent that the cache service fires
            	// afterwards. It carries the track index, playlist id, manager prefix, title, and
            	// a second PendingIntent that loads the saved playlist file.
            	if (this.playlist != null)
            	{
            		AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false)
					{
						// Separate request codes from RequestCodes.next keep PendingIntents with
						// equal actions from being matched and reused by the system, which ignores
						// extras when comparing them.
						int requestCode = RequestCodes.next();

						// Play the track automatically once the download is complete.
						Playlist autoPlayPlaylist = this.playlist;
						String autoPlayTitle = audioItem.title;

						final Intent serviceIntent = new Intent("velvomex.dubstep.music.ru.audio.action.PLAY", null, this, AudioService.class);
		                serviceIntent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", position);
		                serviceIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
					    if (autoPlayPlaylist != null)
					    	serviceIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_ID", autoPlayPlaylist.id);
					    serviceIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_MANAGER_PREFIX", Radio53002_PlaylistManager.getPackagePrefix());
					    if (autoPlayTitle != null && autoPlayTitle.isEmpty() == false)
					    	serviceIntent.putExtra("velvomex.dubstep.music.ru.extra.TITLE", autoPlayTitle);
					    Intent loadPlaylistIntent = Radio53002_PlaylistManager.createLoadIntent(this, "Radio53002_playlist.json");
					    serviceIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
					    PendingIntent pending = PendingIntent.getService(this, requestCode, serviceIntent, 0);
					    
					    // With no PendingIntent, an error toast is shown and the event is
					    // consumed.
					    if (pending != null)
					    {
					    	if (audioCacheService != null)
					    	{
					    		audioCacheService.downloadFile(audioItem.uri, false, true, pending);
					    	}
					    	else
					    	{
				    			// Start a service to download and then play the track.
				    			Intent downloadIntent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
				    			downloadIntent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", audioItem.uri);
				    			downloadIntent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", true);
				    			downloadIntent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY_INTENT", pending);
				    			startService(downloadIntent);
				    		}
				    		getEventName();
				    		getActivityTitleForAnalytics();
					    }
					    else
					    {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
            	break;

            case 12: // Download track.
            	// Plain download with AUTOPLAY false; live streams and non-downloadable items are
            	// skipped.
            	if (this.playlist != null)
            	{
            		AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false)
					{
						if (audioCacheService != null)
				    	{
				    		audioCacheService.download(audioItem.uri);
				    	}
				    	else
				    	{
			    			// Start a service to download the track.
			    			Intent downloadIntent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
			    			downloadIntent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", audioItem.uri);
			    			downloadIntent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", false);
			    			startService(downloadIntent);
			    		}
					}
				}
            	break;

            case 13: // Cancel download.
            	// Needs the bound cache service; there is no intent fallback for cancelling.
            	if (this.playlist != null && audioCacheService != null)
            	{
                	AudioItem audioItem = this.playlist.getItem(position);
                	if (audioItem != null)
                	{
            			audioCacheService.cancelDownload(audioItem.uri);
                	}
            	}
            	break;

            case 14:
            case 15:
            {
            	// Both groups play the selected row.
            	playTrack(position);

            	getEventName();
        		getActivityTitleForAnalytics();

            	break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    	// Get broadcast manager to serve as message broker.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio53002_activity_title);

        // Show controls.
        final ViewStub music_controls = (ViewStub)findViewById(R.id.music_controls);
        // The control panel is inflated into the stub; an inflation that yields no view hides the
        // stub.
        if (music_controls != null)
        {
	        music_controls.setLayoutResource(R.layout.radio_controls);
	        music_controls.setInflatedId(View.NO_ID);
	        final View control_panel = music_controls.inflate();

	        if (control_panel == null)
	            music_controls.setVisibility(View.GONE);
        }

        // Buttons are looked up only if not already set, then wired to onClick.
        if (this.playButton == null)
        	this.playButton = (ImageButton)findViewById(R.id.play);
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);

        if (this.pauseButton == null)
        	this.pauseButton = (ImageButton)findViewById(R.id.pause);
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);

        if (this.stopButton == null)
        	this.stopButton = (ImageButton)findViewById(R.id.stop);
        if (this.stopButton != null)
            this.stopButton.setOnClickListener(this);
    	
    	this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
    	// Rows keep a fixed size, letting RecyclerView skip re-measuring itself when the adapter
    	// content changes.
    	this.recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
        	themeColor = ColorNames.defaultColor(this);

		boolean showTrackInfo = false;
		// Restores the dialog text, status and refresh flags written by onSaveInstanceState. An
		// in-progress fetch counts like an open dialog when the playlist load age is chosen below.
		if (savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean(RADIO_SHOWING_TRACK_INFO);
			showTrackInfo = this.showingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString(RADIO_LAST_BAD_HTML);
			// If fetching track info but activity was destroyed, retrieve the
			// information.
			this.gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(RADIO_GETTING_TRACK_INFO);
			if (this.gettingTrackInfo != null)
				showTrackInfo = true;

			this.trackInfoTitle = savedInstanceState.getString(RADIO_TRACK_INFO_TITLE);
			this.trackInfoAlbum = savedInstanceState.getString(RADIO_TRACK_INFO_ALBUM);
			this.trackInfoArtist = savedInstanceState.getString(RADIO_TRACK_INFO_ARTIST);
			this.trackInfoYear = savedInstanceState.getString(RADIO_TRACK_INFO_YEAR);
			this.trackInfoShoutcast = savedInstanceState.getString(RADIO_TRACK_INFO_SHOUTCAST);
			this.trackInfoDescription = savedInstanceState.getString(RADIO_TRACK_INFO_DESCRIPTION);
			this.trackInfoScrollY = savedInstanceState.getInt(RADIO_TRACK_INFO_SCROLL_Y, 0);

			this.statusText = savedInstanceState.getString(RADIO_STATUS_TEXT);
			if (this.statusText != null)
				setTrackTitle(this.statusText);

			this.startProgressWhenReady = savedInstanceState.getBoolean(RADIO_START_PROGRESS_WHEN_ACTION_READY);
			this.needRefreshAction = savedInstanceState.getBoolean(RADIO_NEED_REFRESH_ACTION);
			this.playlistExpandable = savedInstanceState.getBoolean(RADIO_PLAYLIST_IS_EXPANDABLE);
		}

        // Get the track to play automatically from the intent data.
		final Intent intent = this.getIntent();
		// Auto-play is read only on a fresh start, so a rotation does not replay the requested
		// track.
		if (intent != null && savedInstanceState == null)
		{
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayFirst = false;

		// When the manager is not already loading or expanding, this screen starts the work
		// itself; otherwise the result arrives later through PlaylistManagerReceiver.
		if (Radio53002_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio53002_track_types, R.array.Radio53002_track_files);
			if (this.playlistExpandable)
			{
            	// Load the saved playlist from disk.
				this.needRefreshAction = true;
		    	// Max age for the saved playlist in milliseconds: 0 while a track-info dialog or
		    	// fetch is being restored, otherwise 86,400,000, which is 24 hours.
		    	final long maxAge = (this.showingTrackInfo || showTrackInfo ? 0L : 86400000L);
		    	this.loadPlaylist(maxAge);
			}
			else
			{
				// Set up the playlist.
		    	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		    	// A non-expandable playlist is built at once from the four resource arrays, with
		    	// repeat OFF and the saved shuffle mode, and shown immediately.
		    	expander.name = "Radio53002/radio_playlist_327778_271569_53002";
		    	Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio53002_track_files, R.array.Radio53002_track_titles, R.array.Radio53002_track_descriptions, R.array.Radio53002_track_types);
		    	loaded.source = Playlist.PlaylistSource.AUTOMATIC;
		        loaded.shuffleMode = this.getPlaylistMode();
		        loaded.repeatMode = Playlist.RepeatMode.OFF;
		        // The class name serves as playlist id, the same id startPlaylistExpand uses.
		        loaded.id = getClass().getName();
		        
		        this.playlist = loaded.build();
		        this.refreshPlaylistView();
			}
		}
		else
		{
			// Check the playlist resource file if needed.
			if (savedInstanceState == null)
			{
				// On a fresh start the expandable flag is computed here; after recreation it comes
				// from the saved state.
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio53002_track_types, R.array.Radio53002_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			// Shows refresh progress while an expansion runs; before the menu exists this only
			// sets startProgressWhenReady.
			if (Radio53002_PlaylistManager.isExpanding(this))
            	updateRefreshAction();
		}

		// Set hardware volume keys to control stream volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
        if (display != null)
        	displayRotation = display.getRotation();

        // White asks applyToolbarColor to take the tint from the toolbar theme.
        applyToolbarColor(Color.WHITE);
    }

    /**
     * Builds the share text as the title plus any album, artist and year in brackets, plus
     * a shareable uri. For example, title "Song", album "A", artist "B" gives "Song (A, B)".
     * Without a title, the uri alone is used. A non-empty result is wrapped in the listening_to
     * string; an empty one is returned as "".
     */
    private String formatNowPlaying(final AudioItem item)
    {
    	String text = "";
        if (item != null)
        {
	    	String title = item.title;
	    	if (title != null && title.length() > 0)
	    	{
	    		final String album = item.album;
	    		final String artist = item.artist;
	    		final String year = item.year;
	            
	            final boolean hasAlbum = (album != null && album.length() > 0);
	            final boolean hasArtist = (artist != null && artist.length() > 0);
	            final boolean hasYear = (year != null && year.length() > 0);
	            
	            if (hasAlbum || hasArtist || hasYear)
	            {
	            	title += " (";
	                if (hasAlbum)
	                {
	                	title += album;
	                    // Parts join in the order album, artist, year with commas; with only
	                    // artist B and year 1999, "Song" becomes "Song (B, 1999)".
	                    if (hasArtist)
	                    	title += ", " + artist;
	                    if (hasYear)
	                    	title += ", " + year;
	                }
	                else if (hasArtist)
	                {
	                	title += artist;
	                    if (hasYear)
	                    	title += ", " + year;
	                }
	                else if (hasYear)
	                	title += year;
	                title += ")";
	            }

		    	// Downloadable items get their uri appended after a space, so the share text
		    	// points at the file.
		    	if (item.isDownloadable())
		    	{
		    		if (title.length() > 0)
		    			title += " ";
		    		title += item.uri;
		    	}
		    	text = title;
	    	}
	    	else
	    	{
	    		if (item.uri != null && item.uri.length() > 0)
	    		{
	        		text = item.uri;
	        	}
	    	}
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
	        case 2:
				// Kept in infoView, since onPrepareDialog fills it in every time dialog 2 is
				// shown.
				infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			    AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    builder.setTitle(R.string.track_info_dialog_title);
			    builder.setView(infoView);
	        	// OK and cancel both clear showingTrackInfo, so onPrepareDialog and
	        	// onSaveInstanceState treat the dialog as closed.
	        	builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
	            {
	            	@Override
	            	public final void onClick(final DialogInterface dialog, final int which)
	            	{
	                    showingTrackInfo = false;
	            	}
	            });
	            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
	            {
	            	@Override
	            	public final void onCancel(final DialogInterface dialog)
	            	{
	                    showingTrackInfo = false;
	            	}
	            });

	            dialog = builder.create();
	        	break;

	        case 3:
	        	final ProgressDialog progressDialog = new ProgressDialog(this);
	        	progressDialog.setMessage(getString(R.string.getting_track_info));
	        	progressDialog.setIndeterminate(true);
	        	// Cancelling stops the fetch and removes the dialog so the next showDialog(3)
	        	// builds a fresh one; with no task running, cancel only dismisses it.
	        	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
	        	{
	        		@Override
	        		public final void onCancel(final DialogInterface dialog)
	        		{
	        			if (trackInfoTask != null)
	        			{
		        			trackInfoTask.cancel(true);
		        			trackInfoTask = null;
		        			gettingTrackInfo = null;
		        			removeDialog(3);
	        			}
	        		}
	        	});
	        	dialog = progressDialog;
	        	break;
            
            default:
            	dialog = super.onCreateDialog(id);
            	break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem item;

		// Show Share button.
        if (showShareAction)
        {
            // Share is placed on the toolbar with its own icon.
            item = menu.findItem(R.id.share);
            if (item != null)
            {
        		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

	            if (item != null)
	            {
	        		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                item.setIcon(R.drawable.ic_share_black_24dp);
	            }
            }
        }
        else
        	menu.removeItem(R.id.share);

    	// Show Refresh button now or when async task is finished.
        if (this.needRefreshAction)
        {
        	// The item is kept so updateRefreshAction can expand its action view; a progress
        	// request made before the menu existed is applied now.
        	item = menu.findItem(R.id.refresh);
            this.refreshMenuItem = item;
	    	if (this.startProgressWhenReady)
	        	updateRefreshAction();
        }
        else
        {
            // Without a refresh action the item is removed and the reference cleared, so
            // updateRefreshAction only records a pending request.
            this.refreshMenuItem = null;
	        menu.removeItem(R.id.refresh);
        }
    	
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    @Override
	protected void onDestroy()
	{
        // Stops any fetch and forgets the item; onSaveInstanceState has already stored it if the
        // activity is being recreated.
        if (this.trackInfoTask != null)
        {
        	this.trackInfoTask.cancel(true);
        	this.trackInfoTask = null;
        }
        this.gettingTrackInfo = null;
        audioService = null;
		super.onDestroy();
	}
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
    	final int id = item.getItemId();
    	boolean handled = true; 
    	
    	switch (id)
    	{
    		case R.id.share:
    			{
    				String text = "";
		            // Share text comes from the service when it has a track, skipping the no_track
		            // placeholder and appending a downloadable item's uri; otherwise from this
		            // playlist's current item. Empty text falls back to the theme color's name.
		            if (audioService != null && audioService.hasTrack())
		            {
		                String nowPlaying = audioService.getNowPlayingText();
		            	if (nowPlaying != null && nowPlaying.length() > 0 && (nowPlaying.equals(this.getString(R.string.no_track)) == false))
		            		text = getString(R.string.listening_to, nowPlaying);

		                AudioItem currentItem = audioService.getCurrentItem();
		                if (currentItem != null && currentItem.isDownloadable())
		                {
		                    if (text.length() > 0)
		                    	text += " ";
		                    text += currentItem.uri;
		                }
	                }
                    else if (playlist != null && playlist.getCurrentIndex() != -1)
                    	text = formatNowPlaying(playlist.getCurrentItem());

                	if (text.length() == 0)
                	{
	            		text = this.getString(R.string.listening_to, ColorNames.getName(this, themeColor));
	            	}

			        final Intent intent = new Intent(Intent.ACTION_SEND);
			        intent.setType("text/plain");
			        intent.putExtra(Intent.EXTRA_TEXT, text);
			        startActivity(intent);
    				handled = true;
    				break;
    		}

    		case R.id.refresh:
            	// Download the latest playlist.
    			savePlaylistState();
                // The scroll row is saved first, then the playlist is expanded afresh;
                // PLAYLIST_EXPANDED later swaps it in.
                this.startPlaylistExpand();

            	getEventName();
        		getActivityTitleForAnalytics();

    			handled = true;
    			break;

			case R.id.goto_current_track:
        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

    		// Shuffle mode menu items.
    		case R.id.shuffle_mode_off:
    		{
    			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				this.setShuffleMode(mode, null);
				// handled stays false, so the item also goes on to the base class.
				handled = false;
				break;
    		}

    		case R.id.shuffle_mode_on:
    		{
    			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				this.setShuffleMode(mode, null);
				handled = false;
				break;
    		}

    		// Repeat mode menu items.
    		case R.id.repeat_mode_off:
    		{
    			// With no playlist the repeat items are passed to the base class instead.
    			if (this.playlist != null)
    			{
    				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
    				this.setRepeatMode(mode, null);
    			}
    			else
    				handled = false;
				break;
    		}

    		case R.id.repeat_mode_all:
    		{
    			if (this.playlist != null)
    			{
    				Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
    				this.setRepeatMode(mode, null);
    			}
    			else
    				handled = false;
				break;
    		}

    		case R.id.repeat_mode_single:
    		{
    			if (this.playlist != null)
    			{
    				Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
    				this.setRepeatMode(mode, null);
    			}
    			else
    				handled = false;
				break;
    		}

    		case R.id.stop:
		    	if (audioService != null)
		    	{
		    		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		    		startService(intent);
		    	}
				break;

    		default:
    		{
    			handled = false;
    			break;
            }
    	}
    	
    	if (handled == false)
        	return super.onOptionsItemSelected(item);
        return true;
    }

	@Override
	protected void onPause()
	{
        super.onPause();
        // Saves scroll row, player state and current index to this activity's preferences each
        // time it leaves the foreground.
        savePlaylistState();
        this.retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		// Dialog 2 is filled here because onCreateDialog runs only once per dialog; each section's
		// heading, line and text are shown together or hidden together.
		if (id == 2)
		{
			if (this.showingTrackInfo && this.infoView != null)
			{
				TextView labelTextView = null;
				TextView textTextView = null;
				
				labelTextView = (TextView) this.infoView.findViewById(R.id.title_text);
				if (labelTextView != null)
				{
					// An empty title falls back to the track_has_no_title string.
					labelTextView.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title)));
				}
				
				View headingView = null;
				View lineView = null;
				headingView = this.infoView.findViewById(R.id.artist_heading);
				lineView = this.infoView.findViewById(R.id.artist_line);
				labelTextView = (TextView) this.infoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (labelTextView != null)
					{
						labelTextView.setText(this.trackInfoArtist);
						labelTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (labelTextView != null)
						labelTextView.setVisibility(View.GONE);
				}

				headingView = this.infoView.findViewById(R.id.album_heading);
				lineView = this.infoView.findViewById(R.id.album_line);
				labelTextView = (TextView) this.infoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (labelTextView != null)
					{
						labelTextView.setText(this.trackInfoAlbum);
						labelTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (labelTextView != null)
						labelTextView.setVisibility(View.GONE);
				}

				headingView = this.infoView.findViewById(R.id.year_heading);
				lineView = this.infoView.findViewById(R.id.year_line);
				labelTextView = (TextView) this.infoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (labelTextView != null)
					{
						labelTextView.setText(this.trackInfoYear);
						labelTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (labelTextView != null)
						labelTextView.setVisibility(View.GONE);
				}

				headingView = this.infoView.findViewById(R.id.shoutcast_heading);
				lineView = this.infoView.findViewById(R.id.shoutcast_line);
				labelTextView = (TextView) this.infoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (labelTextView != null)
					{
						labelTextView.setText(this.trackInfoShoutcast);
						labelTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (labelTextView != null)
						labelTextView.setVisibility(View.GONE);
				}

				headingView = this.infoView.findViewById(R.id.description_heading);
				lineView = this.infoView.findViewById(R.id.description_line);
				textTextView = (TextView) this.infoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
				{
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textTextView != null)
					{
						textTextView.setText(this.trackInfoDescription);
						textTextView.setVisibility(View.VISIBLE);
						// The scroll offset is applied in a posted runnable, after the new text
						// has been laid out; before layout there is no height to scroll into.
						final ScrollView scrollView = (ScrollView)this.infoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textTextView != null)
						textTextView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// Dialog 3 starts the fetch for gettingTrackInfo: live streams ask for listener stats,
			// asset tracks read tags from the packaged file, and other tracks read them remotely.
			final AudioItem item = this.gettingTrackInfo;
			if (item != null)
			{				
            	if (item.type.isLiveStream())
            	{
            		// A stream whose address failed last time skips the network and shows the
            		// dialog with empty stats.
            		if (this.isDifferentFromLastHtml(item.uri))
            		{
		            	gettingTrackInfo = item;

		            	// Connect to Shoutcast stream and parse metadata.
		            	RemoteInfoTask2 statsTask = new RemoteInfoTask2(new RemoteInfoTask2.DownloadListener()
		            	{
			                public boolean onStarted()
			                {
			                	return false;
			            	}
			            	
			                public void onStatsLoaded(final ListenerStats stats)
			            	{
			                	trackInfoTask = null;
					        	gettingTrackInfo = null;
					        	removeDialog(3);
							    showTrackInfo(item, stats);
			            	}
			            	
			                public void onCancelled()
			            	{
			                	trackInfoTask = null;
			                	gettingTrackInfo = null;
			                	removeDialog(3);
			            	}
			            	
			               	// A server with no status page, or a page that is not one, is
			               	// not asked again: its address is kept in lastBadHtml.
			               	public void onError(String s, int code)
			               	{
			               		if (code == RemoteInfoTask2.NO_PAGE || code == RemoteInfoTask2.NOT_STATS)
			               			lastBadHtml = s;
							}

							public void onFailed(final String message)
			            	{
			                	trackInfoTask = null;
			                	gettingTrackInfo = null;
			                	removeDialog(3);
						    	// Show a toast with the error message.
								Toast.makeText(Radio53002.this, message, Toast.LENGTH_LONG).show();
			            	}

			            	public void onProgressChanged(int iProgress)
			            	{
			            	}
			            });
		            	// The task is stored so cancel and onDestroy can stop it.
		            	trackInfoTask = statsTask;
		            	statsTask.execute(new String[] { item.uri });
		            	return;
	            	}
	        		showTrackInfo(item, ListenerStats.empty());
	        		return;
				}

            	gettingTrackInfo = item;
            	
            	TrackInfoListener trackInfoTaskHandler = new TrackInfoListener()
                {
	                public boolean onStarted()
	                {
	                	return false;
	            	}
	            	
	                // A file's dialog shows the item's title and description and the tags read
	                // from the file (none when it cannot be read).
	                public void onTrackInfo(final TrackInfo info)
	            	{
	                	trackInfoTask = null;
			        	gettingTrackInfo = null;
				    	removeDialog(3);
					    // setTrackInfo clears artist, album and year; the tags read from the file
					    // are copied in afterwards. Unlike showTrackInfo, this listener works on
					    // the dialogs directly, without posting.
					    setTrackInfo(item, ListenerStats.empty());
					    if (info != null)
					    {
					    	trackInfoArtist = info.artist;
					    	trackInfoAlbum = info.album;
					    	trackInfoYear = info.year;
					    }
					    trackInfoScrollY = 0;
					    showingTrackInfo = true;
					    showDialog(2);
	            	}
	            	
	                public void onCancelled()
	            	{
	                	trackInfoTask = null;
	                	gettingTrackInfo = null;
	                	removeDialog(3);
	            	}
	            	
					public void onDecodingFailed(String s)
					{
					}

					public void onFailed(final String message)
	            	{
	                	trackInfoTask = null;
	                	gettingTrackInfo = null;
	                	removeDialog(3);
				    	// Show a toast with the error message.
						Toast.makeText(Radio53002.this, message, Toast.LENGTH_LONG).show();
	            	}

	            	public void onProgressChanged(int iProgress)
	            	{
	            	}
                };
                
            	// Asset paths are relative to the playlist folder when one is set: folder "radio"
            	// and uri "a.mp3" open "radio/a.mp3".
            	if (item.isAsset())
            	{
		            // Retrieve info as an asset.
            		AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoTaskHandler);
            		trackInfoTask = assetInfoTask;
	                try
	                {
	            		String fileName = item.uri;
	            		String rootPath = playlist != null ? playlist.folder : null;
	            		if (rootPath != null && !"".equals(rootPath))
	            			fileName = rootPath + "/" + fileName;

	            		final AssetFileDescriptor file = getAssets().openFd(fileName);
	            		assetInfoTask.execute(new AssetFileDescriptor[] { file });
	                }
	                catch (IOException e)
	                {
	                    // Opening the asset failed: the fetch is abandoned, and the progress
	                    // dialog is removed in a posted runnable, after this prepare call has
	                    // returned.
	                    e.printStackTrace();
	                    trackInfoTask = null;
			            gettingTrackInfo = null;
	                	if (handler != null)
	                	{
	                		handler.post(new Runnable()
		            		{
		            			@Override
		            			public void run()
		            			{
		            				removeDialog(3);
		            				// Show a toast with the error message.
	                				Toast.makeText(Radio53002.this, R.string.track_info_err_700, Toast.LENGTH_LONG).show();
		            			}
		            		});
	                	}
	                }
	                return;
            	}

        		// Connect to Shoutcast stream and parse metadata.
        		RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoTaskHandler);
            	trackInfoTask = remoteInfoTask;
            	remoteInfoTask.execute(new String[] { item.uri });
			}
			else if (handler != null)
        	{
        		// With no item recorded, an alert reports the problem instead of a fetch.
        		handler.post(new Runnable()
	    		{
	    			@Override
	    			public void run()
	    			{
	    				AlertDialog.Builder builder = new AlertDialog.Builder(Radio53002.this);
		                builder.setTitle(Radio53002.this.getString(R.string.track_has_no_title));
		                builder.setMessage(Radio53002.this.getString(R.string.track_info_err_400));
		                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		                {
		                	public void onClick(final DialogInterface m, final int which)
		                	{
		                	}
		                });
		                builder.show();
	    			}
	    		});
        	}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
           			// Request codes 1, 2 and 3 map to RingtoneManager's ringtone, notification and
           			// alarm types; a denial, or an empty result from a cancelled request, sets
           			// nothing.
           			setAudioAs(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
           			setAudioAs(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
           			setAudioAs(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            	break;
            }
        }
        // The pending request is cleared whatever the outcome, including for codes passed to the
        // base class.
        pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

	@Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists react to a restart: an EXPANDED status starts a fresh
        // expansion, SAVED reloads the file with a 24-hour limit, and any other status leaves the
        // list as it is.
        if (playlistExpandable)
        {
	        AdManager.refresh();

	        PlaylistStatus status = Radio53002_PlaylistManager.readStatus(this);
	        if (status == PlaylistStatus.EXPANDED)
	        {
	        	this.startPlaylistExpand();
	        	return;
	        }
	        if (status == PlaylistStatus.SAVED)
	        {
	        	this.loadPlaylist(86400000L);
	        }
        }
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

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		
        // Mirrors the reads in onCreate; the item is written only while a fetch is underway, so a
        // missing key reads back as null.
        if (this.gettingTrackInfo != null)
        	savedInstanceState.putParcelable(RADIO_GETTING_TRACK_INFO, this.gettingTrackInfo);
        savedInstanceState.putString(RADIO_LAST_BAD_HTML, this.lastBadHtml);
		savedInstanceState.putBoolean(RADIO_SHOWING_TRACK_INFO, this.showingTrackInfo);
		
		// The scroll offset is taken from the live dialog only while it is showing; otherwise no
		// offset is stored and onCreate falls back to 0.
		if (this.showingTrackInfo && this.infoView != null)
		{
			View scrollView = this.infoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = (scrollView.getScrollY());
				savedInstanceState.putInt(RADIO_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
			}
		}

		savedInstanceState.putString(RADIO_TRACK_INFO_TITLE, this.trackInfoTitle);
		savedInstanceState.putString(RADIO_TRACK_INFO_ALBUM, this.trackInfoAlbum);
		savedInstanceState.putString(RADIO_TRACK_INFO_ARTIST, this.trackInfoArtist);
		savedInstanceState.putString(RADIO_TRACK_INFO_YEAR, this.trackInfoYear);
		savedInstanceState.putString(RADIO_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
		savedInstanceState.putString(RADIO_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);

		savedInstanceState.putBoolean(RADIO_START_PROGRESS_WHEN_ACTION_READY, this.startProgressWhenReady);
		savedInstanceState.putBoolean(RADIO_NEED_REFRESH_ACTION, this.needRefreshAction);
		savedInstanceState.putBoolean(RADIO_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);

		savedInstanceState.putString(RADIO_STATUS_TEXT, this.statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

	    // Bind to AudioService.
	    if (!this.serviceBound && !this.serviceBindRequested)
	    {
	    	// The flag is set before bindService so a second onStart before the connection arrives
	    	// does not bind again; BIND_AUTO_CREATE creates the service if it is not running.
	    	this.serviceBindRequested = true;

	    	final Intent intent = new Intent("velvomex.dubstep.music.ru.audio.action.START", null, this, AudioService.class);
	        intent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
	        this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
	    }

		// Initialize and register broadcast receiver.
	    if (audioServiceReceiver == null)
	    {
        	// Each receiver is registered only if its reference is null; onStop unregisters and
        	// nulls all three, so each start registers a fresh set and none is registered twice.
        	final IntentFilter filter = new IntentFilter("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED");
        	filter.addAction("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED");
        	filter.addAction("velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED");
        	filter.addAction("velvomex.dubstep.music.ru.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
            
        	// Init the broadcast receiver.
        	audioServiceReceiver = new AudioServiceReceiver();
	    	if (audioServiceReceiver != null)
	    		broadcastManager.registerReceiver(audioServiceReceiver, filter);
	    }

		// Initialize and register set ringtone receiver.
	    if (setRingtoneReceiver == null)
	    {
        	final IntentFilter filter = new IntentFilter("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_SET");
        	filter.addAction("velvomex.dubstep.music.ru.SetRingtoneService.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
            
        	// Init the broadcast receiver.
        	setRingtoneReceiver = new SetRingtoneReceiver();
	    	if (setRingtoneReceiver != null)
	    		broadcastManager.registerReceiver(setRingtoneReceiver, filter);
	    }

		// Initialize and register playlist receiver.
	    if (playlistManagerReceiver == null)
	    {
        	final IntentFilter filter = new IntentFilter("velvomex.dubstep.music.ru.Radio53002.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	filter.addAction("velvomex.dubstep.music.ru.Radio53002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("velvomex.dubstep.music.ru.Radio53002.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	filter.addAction("velvomex.dubstep.music.ru.Radio53002.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	filter.addAction("velvomex.dubstep.music.ru.Radio53002.PlaylistManager.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
            
        	// Init the broadcast receiver.
        	playlistManagerReceiver = new PlaylistManagerReceiver();
	    	if (playlistManagerReceiver != null)
	    		broadcastManager.registerReceiver(playlistManagerReceiver, filter);
	    }

        // Show current track title and position when the activity opens.
	    refreshPlaybackUi();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
        // The playlist is saved on stop unless the manager is already saving or expanding it.
        if (this.playlistExpandable && Radio53002_PlaylistManager.isSavingOrExpanding(this) == false)
        	savePlaylist();

        if (this.cacheSyncTask != null)
        {
        	this.cacheSyncTask.cancel(true);
        	this.cacheSyncTask = null;
        }

	    // Release connection to AudioService.
	    if (this.serviceBound || this.serviceBindRequested)
	    {
	        // Unbinding also covers a bind that was requested but has not connected yet.
	        this.unbindService(this.playerConnection);
	        this.serviceBound = false;
	        this.serviceBindRequested = false;
	    }
	    stopBlinking();

	    // Unregister broadcast receiver.
		if (this.audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
	    }

		// Unregister set ringtone receiver.
		if (this.setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
	    }

		// Unregister playlist manager receiver.
		if (this.playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
	    }

		// Views are dropped so they are looked up again after a restart, and refresh progress is
		// collapsed.
		this.trackTitleView = null;
		this.seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// -1 means no swatch: the backing keeps its color, but the text color is still applied.
		if (swatchColor != -1)
		{
			this.toolbarColor = swatchColor;

			final LinearLayout backing = (LinearLayout)findViewById(R.id.music_controls);
			if (backing != null)
				backing.setBackgroundColor(this.toolbarColor);
		}
		applyToolbarColor(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private void applyToolbarColor(int textColor)
	{
		// A white color means the tint is taken from the toolbar theme.
		if (textColor == Color.WHITE)
		{
			// White asks for the toolbar theme's text color; if the theme attribute does not
			// resolve, tintColor keeps its previous value rather than becoming white.
			final int resId = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				textColor = ThemeAttrs.getTextColor(ThemeAttrs.resolveTheme(this, resId));
				this.tintColor = textColor;
			}
		}
		else
			this.tintColor = textColor;

		{
			// toolbarTintColor starts as tintColor and is replaced by the theme's tint when the
			// attribute resolves.
			this.toolbarTintColor = this.tintColor;
			int resId = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				this.toolbarTintColor = ThemeAttrs.getTintColor(ThemeAttrs.resolveTheme(this, resId), this.tintColor);
			}
		}
		
		{
			final ImageView playView = (ImageView)findViewById(R.id.play);
			if (playView != null)
			{
				// SRC_IN keeps each icon's shape from its alpha and paints it in the tint.
				playView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
			}
			final ImageView pauseView = (ImageView)findViewById(R.id.pause);
			if (pauseView != null)
			{
				pauseView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
			}
			final TextView textView = (TextView)findViewById(R.id.track_title);
			if (textView != null)
			{
				textView.setTextColor(this.tintColor);
			}
			final TextView timeView = (TextView)findViewById(R.id.time_current);
			if (timeView != null)
			{
				timeView.setTextColor(this.tintColor);
			}
			final ImageView stopView = (ImageView)findViewById(R.id.stop);
			if (stopView != null)
			{
				stopView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	private static String getEventName()
	{
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private void checkStoragePermissionThenSet(int requestType, int position)
	{
		// Type and track are stored first, since the dialogs and the system callback complete the
		// flow later.
		this.pendingPermissionRequest = requestType;
		this.pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			// When the system says a rationale should be shown, the dialog asks first and OK
			// issues the request; otherwise the request goes out directly. requestType is the
			// request code, so the result returns to onRequestPermissionsResult under 1, 2 or 3.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio53002.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionRequest);
								return;
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType);
			return;
		}

		// With permission already held, the sound is set now. Request 3 maps to 4,
		// RingtoneManager's alarm type, while 1 and 2 match its ringtone and notification types.
		switch (requestType)
		{
			case 1:
				setAudioAs(position, 1);
				break;
			case 2:
				setAudioAs(position, 2);
				break;
			case 3:
				setAudioAs(position, 4);
				break;
			default:
				break;
		}
		this.pendingPermissionRequest = -1;
		this.pendingTrackIndex = -1;
	}

	private void requestWriteSettingsPermission(int requestType, int position)
	{
		this.pendingPermissionRequest = requestType;
		this.pendingTrackIndex = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE:
					{
						// OK opens the system screen for granting this app write-settings access;
						// the result returns to onActivityResult under request code 50, with the
						// pending type and track kept until then.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:velvomex.dubstep.music.ru"));
						startActivityForResult(intent, 50);
						return;
					}
					default:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by which; dismissing with back
		// goes to the cancel listener.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void loadPlaylist(long maxAge)
	{
		// Asks the manager service to load the saved playlist file, passing maxAge in
		// milliseconds; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
		// PlaylistManagerReceiver.
		Intent intent = new Intent("velvomex.dubstep.music.ru.Radio53002.PlaylistManager.action.LOAD", null, this, Radio53002_PlaylistManager.class);
		intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio53002_playlist.json");
		intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	void showTrackInfo(final AudioItem item, final ListenerStats stats)
	{
		// Task fields are cleared at once, while the dialog work is posted to the handler, so
		// callers on any thread end up changing the dialogs on its thread.
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					setTrackInfo(item, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, ListenerStats stats)
	{
		String shoutcast;
		// ListenerStats.empty() is compared by reference, so only that exact value counts as no
		// stats.
		if (stats != null && stats != ListenerStats.empty())
		{
			String separator = System.getProperty("line.separator");
			// With a song title the dialog title becomes the item title, a blank line and the
			// song, so "Radio" and "Hits" give "Radio", an empty line, then "Hits"; without one it
			// is the item title alone.
			this.trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + separator + separator + stats.getSongTitle() : item.title;
			// The stats section is five lines: online when status is non-zero else offline,
			// current and unique listeners, peak, maximum, and bitrate.
			shoutcast = new StringBuilder()
				.append(getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
				.append(getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(separator)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners))).append(separator)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners))).append(separator)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate))).toString();
		}
		else
		{
			this.trackInfoTitle = item.title;
			shoutcast = "";
		}
		this.trackInfoShoutcast = shoutcast;
		// Artist, album and year are cleared, so the dialog hides those sections unless a file's
		// listener then sets the tags it read.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// Both the local and the service playlist get the mode, so it applies whichever one the
		// service plays.
		if (playlist != null)
			playlist.shuffleMode = mode;

		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				// Stored by enum name; getPlaylistMode turns it back with valueOf, so the stored
				// names must keep matching ShuffleMode constants.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// The service is told through setRepeatMode, the local playlist field is set directly, and
		// the name is stored under REPEAT_MODE.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only while playing this screen's playlist, otherwise Play shows; exactly one
		// of the two is visible when both exist.
		boolean showPause = playing && isPlaylistActive();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean isCachedFileExists(String fileName)
	{
		// False without a bound cache service or for a null or empty name; otherwise asks the
		// service for the full path and checks that the file is there.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private boolean isDifferentFromLastHtml(String uri)
	{
		// A null address counts as not different, so it never triggers a fetch.
		return uri != null && !uri.equals(lastBadHtml);
	}

	// Keeps the service playlist in step with a newly loaded copy of the playlist.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				// Must run before isEqual is used on playlists.
				// When the service is holding our previous instance, the index already travels
				// with it and only the state is copied. Otherwise the service's current track is
				// looked up in the new copy.
				if (!current.equals((Object) playlist))
				{
					// A service playing an unrelated playlist keeps it: nothing is handed over.
					if (!current.isSameAs(newPlaylist))
						return;

					int index = current.getCurrentIndex();
					// The service's index is trusted only if it still points at the service's
					// current item; otherwise that item is looked up in the new copy, first as an
					// item, then by its uri.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
								index = newPlaylist.indexOf(item.uri);
						}
						else
							index = -1;
					}
					// An index of -1 or out of range leaves the new copy's own current index.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playerState = audioService.getState();
			}
			// The new copy is handed to the service, also when the service had no playlist at all.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setAudioAs(int position, int ringtoneType)
	{
		// Checks in order: external storage mounted, a playlist, a valid row, not a live stream,
		// and a phone radio for ringtones (type 1); each failure shows its own toast, and
		// SetRingtoneService does the work.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item;
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				else
					item = null;

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void playTrack(int position)
	{
		// The index is set even when playback cannot start, so the playlist remembers the choice.
		if (playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Playback starts only when the adapter has a row at this position and the service is
		// present.
		if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the view makes refreshPlaybackUi reload the title for the new track.
			trackTitleView = null;
			// If not bound yet, binds with the same play intent; onServiceConnected then refreshes
			// the controls.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void setTrackTitle(String text)
	{
		// statusText keeps the text so it survives recreation.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;
		// Takes RingtoneManager types: 1 ringtone, 2 notification, 4 alarm; any other value, such
		// as 3, throws IllegalArgumentException.
		if (ringtoneType != 4)
		{
			switch (ringtoneType)
			{
				case 1:
					resId = R.string.ringtone;
					break;
				case 2:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		else
			resId = R.string.alarm_sound;
		return getString(resId);
	}

	private void startPlaylistExpand()
	{
		// The manager receives a playlist shell with name, id, saved shuffle mode and repeat OFF,
		// plus the four resource arrays to expand from; SAVE_AFTER_EXPANDING asks it to save the
		// file afterwards.
		Intent intent = new Intent("velvomex.dubstep.music.ru.Radio53002.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio53002_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio53002/radio_playlist_327778_271569_53002";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio53002_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILES_RES_ID", R.array.Radio53002_track_files);
		intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio53002_track_titles);
		intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio53002_track_descriptions);
		intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio53002_track_types);
		intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio53002_playlist.json");
		intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Progress shows in the refresh action until hideRefreshAction runs on expansion or error.
		updateRefreshAction();
	}

	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		// The adapter is created once; later calls swap its playlist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio53002));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restores the row saved by savePlaylistState in this activity's own preferences, or row 0
		// if nothing was saved.
		SharedPreferences preferences = getPreferences(0);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play runs when the service is stopped, or paused on another playlist (&&
				// binds tighter than ||); a playlist already playing is left alone. autoPlayTrack
				// is cleared even when nothing plays.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayFirst)
					return;
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(0);
			}
			autoPlayFirst = false;
		}
	}

	private SharedPreferences getAudioPreferences()
	{
		// A named preferences file, distinct from getPreferences(0), which is private to this
		// activity class; it holds PLAYLIST_MODE and REPEAT_MODE.
		return getSharedPreferences("velvomex.dubstep.music.ru.AudioActivity", 0);
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		// A stored name wins, and an unknown name makes valueOf throw. Without one, the local
		// playlist's mode, then the service's, then SEQUENTIAL is used.
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = (savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null);
		if (mode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, as with an empty list; 0 is stored then.
			if (firstVisible == -1)
				firstVisible = 0;

			SharedPreferences preferences = getPreferences(0);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);
					if (playlist != null)
					{
						// Player state by enum name and the current index are stored alongside the
						// scroll row.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlaylistActive()
	{
		// True whenever the service holds this same playlist, whether it
		// is playing, paused or stopped. Most UI updates and all AudioServiceReceiver broadcasts
		// are gated on it, so a service busy with another playlist leaves this screen alone.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void stopBlinking()
	{
		// The view is forced visible so a stop mid-blink does not leave the time hidden.
		if (blinkController != null && currentTimeView != null)
		{
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinkController != null)
			blinkController.start();
	}

	private boolean canWriteSettings()
	{
		// Write-settings access is a runtime grant from API 23; earlier versions allow it
		// outright.
		if (Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		return true;
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
		// none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void updateRefreshAction()
	{
		boolean pending;
		// If the menu item exists, its action view expands now; otherwise the request is recorded
		// in startProgressWhenReady for onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else
			pending = true;
		startProgressWhenReady = pending;
	}

	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private void hideRefreshAction()
	{
		// Collapses the action view and drops any deferred request.
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	private void refreshPlaybackUi()
	{
		// Does nothing unless the service holds this playlist.
		if (audioService != null && isPlaylistActive())
		{
			if (audioService.hasTrack())
			{
				// The title is fetched only when the view reference is empty, that is after onStop
				// or playTrack cleared it.
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
				// Starts the one-second progress loop while playing.
				if (audioService.isPlaying() && currentTimeView != null)
					currentTimeView.postDelayed(progressUpdater, 1000L);
			}
			else
				setCurrentTime("0:00");
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("velvomex.dubstep.music.ru.Radio53002.PlaylistManager.action.SAVE", null, this, Radio53002_PlaylistManager.class);
		intent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio53002_playlist.json");
		// The playlist is passed through a static setter on the manager, then the SAVE intent
		// names the file to write.
		Radio53002_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"velvomex.dubstep.music.ru.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED adopt the manager's current playlist; NOT_LOADED falls back to expanding
	 * from resources; ERROR_EXPANDING collapses refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean updateService = false;
			if ("velvomex.dubstep.music.ru.Radio53002.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Whether the service gets the new playlist is decided before playlist is
				// replaced, because it compares with the old one: the service qualifies when it
				// holds none or an equivalent one.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
					updateService = true;

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loaded = Radio53002_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					// Repeat is reset to OFF and shuffle taken from preferences, whatever the
					// loaded file held.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// The loaded copy is written back through savePlaylist.
					savePlaylist();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
				return;
			}
			if ("velvomex.dubstep.music.ru.Radio53002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file: the playlist is expanded from resources instead.
				startPlaylistExpand();
				return;
			}
			if ("velvomex.dubstep.music.ru.Radio53002.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
					updateService = true;

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expanded = Radio53002_PlaylistManager.getCurrentPlaylist();
				if (expanded != null)
				{
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Progress is collapsed even when the manager returned no playlist.
				hideRefreshAction();
				return;
			}
			// ERROR carries a PlaylistStatus name; only ERROR_EXPANDING changes anything, and an
			// unknown name makes valueOf throw.
			if (!"velvomex.dubstep.music.ru.Radio53002.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "velvomex.dubstep.music.ru.Radio53002.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					switch (PlaylistStatus.valueOf(status))
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is ignored unless the service holds this screen's playlist.
			if (!isPlaylistActive())
				return;

			if ("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("velvomex.dubstep.music.ru.extra.STATE");
				intent.getIntExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 0);
				// The STATE extra must name an AudioService.PlaybackState constant; a missing or unknown
				// name makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					// Preparing shows the new title, the pause button and a 0:00 time; Stopped
					// resets progress, shows play and blanks the title unless it reads no_track;
					// Playing does a full refresh; Paused shows play and blinks the time.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Rows are redrawn after any state change so they show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			if ("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// SEEK_POSITION defaults to 0 when absent.
					int position = intent.getIntExtra("velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
					return;
				}
				int position = intent.getIntExtra("velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);
				setCurrentTime(TimeFormatter.format(position));
				return;
			}
			if ("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("velvomex.dubstep.music.ru.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes no_track; a real text is blanked while the
				// player is stopped, unless the title already reads no_track.
				if (text != null && text.length() != 0)
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				else
					text = getString(R.string.no_track);
				setTrackTitle(text);
				return;
			}
			// Only ERROR changes anything here: its message, when present, replaces the title.
			if (!"velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED".equals(action)
				&& "velvomex.dubstep.music.ru.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("velvomex.dubstep.music.ru.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	// Brings the cache status of each playlist item in line with the files and the player.
	final class CacheSyncTask extends AsyncTask
	{
		Radio53002 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Runs on a background thread and reads activity fields directly; the result tells
			// onPostExecute whether any cache entry changed.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				// Network conditions are read once per run.
				boolean onWifi = NetworkState.isWifi();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (activity.audioService != null)
				{
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// With another playlist in the service, the comparison item is
					// AudioItem.empty(), so no row counts as current.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop stops early once the task is cancelled.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached)
								{
									// An entry marked cached loses that mark when not on Wi-Fi or
									// the file is gone.
									if (!(onWifi && activity.isCachedFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A downloaded entry not yet flagged gets the flag on Wi-Fi
									// with the file present, else is reset to NONE; either way the
									// list needs a redraw.
									if (onWifi && activity.isCachedFileExists(cacheItem.fileName))
										activity.audioCacheService.setItemFlag(uri, true);
									else
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued downloads are restarted only when downloads are allowed,
								// and never for live streams or items that cannot be cached.
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.audioCacheService.download(item.uri);
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
								{
									// A row left marked PLAYING or STREAMING that is not the
									// service's current track is reset to STOPPED.
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row takes its status from the player: STREAMING or
							// PLAYING while playing, PAUSED while paused; in any other state it is
							// left unchanged.
							if (samePlaylist && isCurrent)
							{
								AudioCacheService service;
								CacheItem.CacheState status;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										service = activity.audioCacheService;
										status = CacheItem.CacheState.STREAMING;
									}
									else
									{
										service = activity.audioCacheService;
										status = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
										continue;
									service = activity.audioCacheService;
									status = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(uri, status);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the player service only the cached flag and DOWNLOADED state are
					// reconciled, as in the first branch.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached)
								{
									if (onWifi && activity.isCachedFileExists(cacheItem.fileName))
										continue;
									activity.audioCacheService.setItemFlag(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (onWifi && activity.isCachedFileExists(cacheItem.fileName))
										activity.audioCacheService.setItemFlag(uri, true);
									else
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			// changed stays false when the playlist or cache service is missing.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// The list is redrawn only for an uncancelled run that changed something.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
