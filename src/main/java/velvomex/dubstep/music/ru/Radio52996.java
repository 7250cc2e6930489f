/*
 * Shows a radio or audio playlist in a RecyclerView and controls playback by sending play, pause,
 * stop, next and previous intents to a bound AudioService. The playlist is either built at once
 * from resource arrays or, when expandable, loaded, expanded and saved by
 * Radio52996_PlaylistManager, whose results come back as local broadcasts. onStart binds the
 * service and registers three receivers, and onStop saves the playlist, unbinds and unregisters
 * them, so most service-dependent work happens between those two calls. Service broadcasts update
 * the title, elapsed time, seek bar and play/pause buttons, and a blink timer flashes the time
 * while paused. Context menu actions cover setting a track as ringtone, notification or alarm
 * (behind write-settings and storage permissions), sharing, track info dialogs and cache
 * downloads.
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
 * Serves as click listener for the transport buttons and as item-click and context-menu listener
 * for the PlaylistAdapter, which refreshAdapter builds with this activity passed in three times.
 */
public class Radio52996 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	///////////////////////////////////////////////////////////////////////////
	// Preferences
	///////////////////////////////////////////////////////////////////////////

	private static boolean logEnabled					= true;

	// Colors from the theme (Invalid value = -1)
	int themeColorId									= -1;
	/**
	 * Background colour received in onToolbarSwatchReady and painted on the music_controls layout;
	 * it is only updated when the swatch colour is not -1.
	 */
	private int toolbarColor;

	// Pending ringtone request type (-1 when nothing is pending)
	private int pendingRingtoneType						= -1;

	// Position of the item in the list for the pending ringtone request
	private int pendingItemIndex						= -1;

	/**
	 * Tint for the play, pause and stop icons and colour for the title and time text;
	 * applyToolbarTheme overwrites it from the toolbar theme or from a palette colour.
	 */
	private int accentColor								= -536870913;
	/**
	 * Derived in applyToolbarTheme by asking the toolbar theme for a tint that suits accentColor;
	 * it equals accentColor when the theme attribute cannot be resolved.
	 */
	private int toolbarAccent							= -536870913;
	/**
	 * Refreshed from PodcastPreferences in onStart; the playback intents built in this class pass
	 * the fixed player type 3 in their extras instead of this value.
	 */
	private PlayerType playerType						= PlayerType.STREAM;				// Type of player to use for playback
	/**
	 * serviceBound is set when the binder connects and cleared on disconnect or in onStop;
	 * serviceBinding marks a bindService call already made, so onStart does not bind twice while
	 * the connection is still pending.
	 */
	private boolean serviceBound						= false;
	private boolean serviceBinding						= false;
	/**
	 * These flags gate which entries populateContextMenu adds and which groups
	 * onContextItemSelected acts on; as initialised here only sharing is enabled, so the three
	 * sound entries are not offered.
	 */
	private boolean ringtoneAllowed						= false;
	private boolean notificationAllowed					= false;
	private boolean alarmAllowed						= false;
	private boolean shareAllowed						= true;
	/**
	 * Chooses in onCreateOptionsMenu between showing the share item as an always-visible action
	 * with its icon and removing it from the menu.
	 */
	private boolean showShareAction						= true;
	/**
	 * Next visibility the blink runnable applies to the time view; it is flipped after each tick,
	 * so successive ticks alternate between invisible and visible.
	 */
	private boolean timeVisible							= false;

	///////////////////////////////////////////////////////////////////////////
	// Constants
	///////////////////////////////////////////////////////////////////////////

	// Dialogs
	private static final int DIALOG_TRACK_INFO			= 2;
	/**
	 * Ids of the two managed dialogs: the indeterminate progress dialog shown while track info is
	 * fetched, and the info dialog that replaces it when the data arrives.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO	= 3;

	// Request code for the write settings screen
	private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS_BASE			= 50;

	// Ringtone request types (also used as permission request codes)
	private static final int CONFIRM_RINGTONE			= 1;
	/**
	 * Context menu groups 1 to 3 map to these values, and they are also passed as
	 * requestPermissions request codes so onRequestPermissionsResult can tell which sound type the
	 * grant was for.
	 */
	private static final int CONFIRM_NOTIFICATION		= 2;
	private static final int CONFIRM_ALARM				= 3;

	///////////////////////////////////////////////////////////////////////////
	// Variables
	///////////////////////////////////////////////////////////////////////////
	private final                             Handler handler             = new Handler();
	/**
	 * Static, so it is shared by every instance; isParentReachable asks it whether the parent with
	 * the "material" key can be reached from this activity.
	 */
	private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();

	/**
	 * Rotation of the default display captured at the end of onCreate; it stays -1 when the window
	 * manager returns no display.
	 */
	private int displayRotation							= -1;

	// Autoplay track in position - Automatically start playback when service connects
	private int autoPlayTrack							= -1;
	/**
	 * autoPlayTrack comes from the AutoPlayTrack intent extra on a fresh start and is consumed,
	 * reset to -1, by whichever of onServiceConnected or refreshAdapter runs with a playlist and a
	 * service first; autoPlayFirst asks for track 0 instead and is set false in onCreate.
	 */
	private boolean autoPlayFirst;

	// Broadcast manager
	private LocalBroadcastManager broadcastManager;

	// Content
	private Playlist playlist;												// Current playlist associated with adapter, represents content
	/**
	 * Views are looked up lazily by the setters that use them; onStop nulls trackTitleView and
	 * seekBar so they are found again later, while statusText keeps the last title so
	 * onSaveInstanceState can carry it across a restart.
	 */
	private TextView trackTitleView;
	private String statusText;
	private TextView currentTimeView;
	private SeekBar seekBar;

	// Audio Cache Service binding members
	private CacheBinding cacheBinding;
	/**
	 * Filled when cacheServiceConnection connects and cleared with cacheBound on disconnect; while
	 * it is null the cache actions fall back to starting AudioCacheService with an intent, and
	 * cancelling a download does nothing.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	// Audio Service binding members
	private AudioService audioService;										// Streaming / downloading service

	// Toast
	private Toast toast = null;

	// Media UI widgets
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// Track information view
	private View trackInfoView;

	// Cache member callbacks
	AudioItem pendingItem;
	/**
	 * pendingItem is the item whose info is being fetched and pendingTask its background task;
	 * both are cleared when the info is shown, the progress dialog is cancelled or the activity is
	 * destroyed. lastBadHtml holds one stream uri that isNewHtml refuses to query, and volatile
	 * makes writes to it visible across threads.
	 */
	TrackInfoTask pendingTask;
	volatile String lastBadHtml;

	// Broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver field is non-null exactly while it is registered with the local broadcast
	 * manager: onStart creates and registers it once, and onStop unregisters it and sets it back
	 * to null.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Recycler view content
	private boolean playlistExpandable;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in every onPause.
	 */
	private boolean configurationRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Background cache reconciliation task; onStop cancels it and clears the reference so a
	 * stopped activity gets no late list refresh from it.
	 */
	private CacheSyncTask cacheTask;

	// Refresh icon
	private MenuItem refreshMenuItem;
	/**
	 * startProgressWhenReady defers showing the refresh spinner until the options menu exists;
	 * needRefreshAction decides whether the refresh item stays in the menu at all. Both are
	 * written to and restored from the saved state.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * Contents of the track info dialog, filled by fillTrackInfo and read by onPrepareDialog; they
	 * are saved with the scroll offset so a recreated activity can show the same dialog again.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Audio service connection
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Runs when binding completes: stores the service, refreshes the UI, restarts the blink
		// timer if this list is paused, then reconciles playlists and finally starts any pending
		// autoplay, which therefore indexes into whichever playlist the sync left in place.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Retrieve service from binder
			Radio52996.this.audioService = (AudioService) ((ServiceBinder) service).reference.get();
			Radio52996.this.serviceBound = true;

			// Update content information
			Radio52996.this.updatePlaybackUi();

			// Start blink timer if paused
			if (Radio52996.this.audioService != null && Radio52996.this.isPlayingThisPlaylist()
					&& Radio52996.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				Radio52996.this.startBlinkTimer();
			}

			// Sync playlist with service playlist
			if (Radio52996.this.playlist != null && Radio52996.this.audioService != null) {
				Playlist servicePlaylist = Radio52996.this.audioService.getPlaylist();
				// A null or empty service playlist counts as none and receives this activity's
				// list; a non-empty one is adopted only when isSameAs matches, so a different list
				// the service is playing is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// If the service plays the same list, take over its playlist
					if (Radio52996.this.playlist.isSameAs(servicePlaylist)) {
						// Uses the service's own instance from here on, so index and state changes
						// the service makes to it are what this adapter shows.
						Radio52996.this.playlist = servicePlaylist;

						Radio52996.this.audioService.playerType = 3;

						// and no autoplay
						Radio52996.this.audioService.setAutoPlay(false);

						// Update displayed adapter
						PlaylistAdapter adapter = (PlaylistAdapter) Radio52996.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Service playlist is empty, sync it to this playlist
					Radio52996.this.audioService.setPlaylist(Radio52996.this.playlist);

					Radio52996.this.audioService.playerType = 3;

					// and no autoplay
					Radio52996.this.audioService.setAutoPlay(false);
				}

				// Check for auto-play track
				if (Radio52996.this.autoPlayTrack >= 0) {
					// autoPlayTrack takes priority over autoPlayFirst, and both are cleared after
					// use so a later reconnect does not start playback again.
					Radio52996.this.playTrack(Radio52996.this.autoPlayTrack);
					Radio52996.this.autoPlayTrack = -1;
					Radio52996.this.autoPlayFirst = false;
				} else if (Radio52996.this.autoPlayFirst) {
					Radio52996.this.playTrack(0);
					Radio52996.this.autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			Radio52996.this.serviceBound = false;
		}
	};

	// Audio cache service connection
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Retrieve service from binder
			Radio52996.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
			Radio52996.this.cacheBound = true;
			// Points the cache service at the shared cache file name and hands it this activity's
			// own cache file name for mergeAndDeleteCache.
			Radio52996.this.audioCacheService.setCurrentFile("audio_cache.dat");
			Radio52996.this.audioCacheService.mergeAndDeleteCache("Radio52996_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Radio52996.this.cacheBound = false;
			// The binding object is dropped together with the flag when the connection is lost.
			Radio52996.this.cacheBinding = null;
		}
	};

	// Blink timer that blinks the time text view
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Guarded because the time view is looked up lazily and may not exist yet; the first
			// tick, with timeVisible false, hides it, the next shows it, and so on.
			if (currentTimeView != null) {
				// Toggle the time view
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);

				timeVisible = !timeVisible;
			}
		}
	});

	// Progress updater
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reads the service position on each tick, showing -1 as 0:00; it reposts itself after
			// 1000 ms only while the service reports playing, so pausing or stopping ends the loop
			// without any explicit removal.
			if (Radio52996.this.audioService != null) {
				// Check if we have a current position
				if (Radio52996.this.seekBar != null) {
					int position = Radio52996.this.audioService.getPosition();

					if (position != -1) {
						// Update track time
						Radio52996.this.seekBar.setProgress(position);
						Radio52996.this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						Radio52996.this.seekBar.setProgress(position);
						Radio52996.this.setCurrentTimeText("0:00");
					}

					// Do again in a second if still playing
					if (Radio52996.this.audioService.isPlaying()) {
						Radio52996.this.seekBar.postDelayed(Radio52996.this.progressUpdater, 1000);
					}

				} else {
					int position = Radio52996.this.audioService.getPosition();

					if (position != -1) {
						// Update track time
						Radio52996.this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						Radio52996.this.setCurrentTimeText("0:00");
					}

					// Do again in a second if still playing
					if (Radio52996.this.audioService.isPlaying()) {
						Radio52996.this.currentTimeView.postDelayed(Radio52996.this.progressUpdater, 1000);
					}
				}
			}
		}
	};

	///////////////////////////////////////////////////////////////////////////
	// Overridden methods
	///////////////////////////////////////////////////////////////////////////
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio52996_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Return from the system write-settings screen: if writing is now allowed, the ringtone
		// request saved by requestWriteSettingsPermission continues, which may still ask for
		// storage permission; otherwise the pending request is dropped.
		if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_SETTINGS_BASE)
		{
			if (this.canWriteSettings())
			{
				// Set ringtone
				if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    this.setRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
                }
			}
			else
			{
				this.pendingRingtoneType = -1;
				this.pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {

		// Error check
		if (v == null) {
			return;
		}

		int id = v.getId();

		if (id == R.id.play) {
			// Just PLAY
			if (this.audioService != null) {
				// Hands this activity's playlist to the service before starting it, so Play always
				// plays this list from its current index, or from index 0 when there is no
				// playlist.
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 3;
				final Intent playIntent = new Intent(this.audioService.getPlayAction(), null, Radio52996.this, audioService.getClass());
				int startIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
				playIntent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", startIndex);
				playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
				startService(playIntent);
				getEventName();
				this.getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			// Just PAUSE
			if (this.audioService != null) {
				final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, Radio52996.this, audioService.getClass());
				Radio52996.this.startService(pauseIntent);
			}
		}
		else if (id == R.id.stop) {
			// Returns to stopped state
			if (this.audioService != null) {
				final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, Radio52996.this, audioService.getClass());
				Radio52996.this.startService(stopIntent);
			}
		}
		else if (id == R.id.prev) {
			// When the service is playing another list, previous and next only move this
			// playlist's cursor and redraw the rows; no playback starts.
			if (this.isPlayingThisPlaylist()) {
				final Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, Radio52996.this, audioService.getClass());
				Radio52996.this.startService(prevIntent);
			} else if (this.playlist != null) {
				this.playlist.previous();
			// Update UI to show currently playing entry as expanded
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.next) {
			if (this.isPlayingThisPlaylist()) {
				final Intent nextIntent = new Intent(this.audioService.getNextAction(), null, Radio52996.this, audioService.getClass());
				Radio52996.this.startService(nextIntent);
			} else if (this.playlist != null) {
				this.playlist.next(Playlist.AdvanceMode.MANUAL);
				// Update UI to show currently playing entry as expanded
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {

			// Shuffle toggles between the two modes; setShuffleMode stores the choice in
			// preferences and the toast text names the new state.
			if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			} else {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}

		}
		else if (id == R.id.indicator_repeat) {
			String msg;

			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
			// mode counts as OFF, so the first tap then turns on single-track repeat.
			switch (this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
				case OFF:
					msg = this.getString(R.string.repeating_current_song);
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
					break;
				case ONE_TRACK:
					msg = this.getString(R.string.repeating_all_songs);
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
					break;
				case ALL_TRACKS:
					msg = this.getString(R.string.repeat_is_off);
					this.setRepeatMode(Playlist.RepeatMode.OFF, msg);
					break;
			}
		}
	}

	@Override
	public void populateContextMenu(ContextMenu menu, int position) {// If position is in range
		// Each entry's group id encodes the action and its item id carries the list position,
		// which onContextItemSelected decodes; a position outside the playlist produces no entries
		// at all.
		if (this.playlist == null || !this.playlist.isValidIndex(position)) {
			return;
		}

		// Get audio item information
		AudioItem ai = this.playlist.getItem(position);
		CharSequence title;

		if(ai != null) {
			// Set track title as context menu title
			title = ai.title;
			menu.setHeaderTitle(title);

            // Track info menu
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Add to context menu
		if (this.ringtoneAllowed && this.isCellularPhone()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

		if (this.notificationAllowed) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

		if (this.alarmAllowed) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

		if (this.shareAllowed) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		Intent intent;
		
		// Item id is the position (or -1 if error)
		int position = item.getItemId();
		if(position == -1) {
			return super.onContextItemSelected(item);
		}

		// Any group not listed below falls back to the base class.
		switch(item.getGroupId())
		{
		// Groups 1 to 3 share one flow: if system settings are writable the storage permission
		// check runs next; otherwise the user is first asked to open the write-settings screen.
		// Both paths record the request type and position as pending.
		case 1: // Ringtone
	        if (this.ringtoneAllowed) {
		        if (this.canWriteSettings()) {
                    this.setRingtoneWithPermission(CONFIRM_RINGTONE, position);
                } else {
                    this.requestWriteSettingsPermission(CONFIRM_RINGTONE, position);
                }
	        }
			break;
		case 2: // Notification
	        if (this.notificationAllowed) {
		        if (this.canWriteSettings()) {
                    this.setRingtoneWithPermission(CONFIRM_NOTIFICATION, position);
                } else {
                    this.requestWriteSettingsPermission(CONFIRM_NOTIFICATION, position);
                }
	        }
			break;
		case 3: // Alarm
	        if (this.alarmAllowed) {
		        if (this.canWriteSettings()) {
                    this.setRingtoneWithPermission(CONFIRM_ALARM, position);
                } else {
                    this.requestWriteSettingsPermission(CONFIRM_ALARM, position);
                }
	        }
			break;
		case 4: // Share
			if (this.shareAllowed) {
				Intent shareIntent = null;

				if (this.playlist != null)
				{
					AudioItem track = this.playlist.getItem(position);

					if (track != null) {
						// Build now playing text from playlist item
						String nowPlaying = this.buildNowPlayingText(track);

						// Use app link if now playing is empty
						if (nowPlaying.length() == 0) {
							nowPlaying = this.getString(R.string.listening_to, ColorNames.getName(this, this.themeColorId));
						}

						// Set text of Intent
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					this.startActivity(shareIntent);
				}
			}
			break;
		case 6: // Track info
			if (this.playlist != null) {
				AudioItem ai = this.playlist.getItem(position);
				if (ai != null) {
					ai.type.isLiveStream();
					// Stores the item and shows the progress dialog; showDialog triggers
					// onPrepareDialog, which starts the lookup for pendingItem.
					this.pendingItem = ai;
					this.showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		// Downloads the file through the cache service and attaches a PendingIntent for the
		// AudioService play action, to be handed back once the download is done. Live streams and
		// non-downloadable items are ignored.
		case 11: {	// Play
				if (this.playlist != null) {
					AudioItem ai = this.playlist.getItem(position);
					if (ai != null && ai.isDownloadable() && !(ai.type.isLiveStream()))
					{
						// RequestCodes.next() gives this PendingIntent its own request code, so it
						// does not match and reuse, with the old extras, one created earlier for
						// another track.
						int requestCode = RequestCodes.next();
						Intent playIntent = new Intent("velvomex.dubstep.music.ru.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", position);
						playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);

						if (this.playlist != null) {
							playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_ID", this.playlist.id);
						}

                        playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_MANAGER_PREFIX", Radio52996_PlaylistManager.getActionPrefix());

						String title = ai.title;
						if (title != null && !(title.isEmpty())) {
                            playIntent.putExtra("velvomex.dubstep.music.ru.extra.TITLE", title);
                        }

						// Pass intent to do a playlist load
						Intent plIntent = Radio52996_PlaylistManager.createLoadIntent(this, "Radio52996_playlist.json");
						PendingIntent ppi = PendingIntent.getService(this, RequestCodes.next(), plIntent, 0);
						playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_LOAD_INTENT", ppi);

						// Get unique pending intent
						PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);

						// Starts download now if it was not started
						if (pi != null) {
							// A bound cache service is called directly; otherwise it is started
							// with a DOWNLOAD intent carrying the same uri and play PendingIntent,
							// with autoplay on.
							if (this.audioCacheService != null) {
								// Trigger download and pass intent to do playback on successful download
								this.audioCacheService.downloadFile(ai.uri, false, true, pi);
							} else {
								// Use intent to start the cache service
								intent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", ai.uri);
								intent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", true);
								intent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY_INTENT", pi);

								this.startService(intent);
							}
							getEventName();
							this.getActivityTitleForAnalytics();
						} else {
							// Error, fire toast
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
		// Same path as Play but only queues the download, with autoplay off and no play intent
		// attached.
		case 12: {	// Cache

				if (this.playlist != null) {
					AudioItem ai = this.playlist.getItem(position);
					if (ai != null && ai.isDownloadable() && !(ai.type.isLiveStream())) {
						// Pass download item to cache service to download
						if (this.audioCacheService != null) {
							this.audioCacheService.download(ai.uri);
						} else {
							// Use intent to start the cache service
							intent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", ai.uri);
							intent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
				}
			}
			break;
		// Cancelling needs the bound cache service; without it the request is dropped with no
		// message.
		case 13: {	// Cancel download
				
				if (this.playlist != null && this.audioCacheService != null) {
					AudioItem ai = this.playlist.getItem(position);
					if (ai != null) {
						this.audioCacheService.cancelDownload(ai.uri);
					}
				}
			}
			break;
		// Play and preview both go through playTrack, which sets the index and starts the service.
		case 14: 	// Play
		case 15: 	// Preview
			// Play/preview this item
            this.playTrack(position);
			getEventName();
			this.getActivityTitleForAnalytics();
			break;
		// Pause and stop only act when the service plays this same list and the chosen row is its
		// current index; other rows do nothing.
		case 16: 	// Pause
			if (this.audioService != null && this.playlist != null) {
				if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					
					// Just PAUSE
					intent = new Intent(this.audioService.getPauseAction(), null, Radio52996.this, this.audioService.getClass());
					this.startService(intent);
				}
			}
			break;
		case 17: 	// Stop
			if (this.audioService != null && this.playlist != null) {
				if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					
					// Just STOP
					intent = new Intent(this.audioService.getStopAction(), null, Radio52996.this, this.audioService.getClass());
					this.startService(intent);
				}
			}
			break;
		// Reset stops playback when the row is the current one of the playing list and zeroes its
		// recorded download progress; for other rows only the progress is cleared, which needs the
		// cache service. The rows are redrawn only when something changed.
		case 18: 	// Reset
			if (this.audioService != null && this.playlist != null) {
				boolean changed = false;
				
				if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					this.audioService.stopPlayback();
					
					// Clear progress
					if (this.audioCacheService != null) {
						this.audioCacheService.setDownloadProgress(this.playlist.getItem(position).uri, 0);
					}
					changed = true;
				} else 
				if (this.audioCacheService != null) {
					// Clear progress
					this.audioCacheService.setDownloadProgress(this.playlist.getItem(position).uri, 0);
					changed = true;
				}
				
				// Show result
				if (changed) {
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				
			}
			break;
		// Remove deletes the cached file directly through the bound service or through a DELETE
		// intent that starts it.
		case 19: {	// Remove
			
				if (this.playlist != null) {
					AudioItem ai = this.playlist.getItem(position);
					if (ai != null) {
						// Remove item from cache
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteCachedFile(ai.uri);
						} else {
							intent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", ai.uri);
							this.startService(intent);
						}
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		// Every listed group reports the selection as handled even when its guard skipped the
		// action.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the controls and list, restores saved state, then obtains the playlist: while the
		// manager is busy it waits for its broadcast, an expandable list is loaded from the saved
		// file, and a fixed list is built at once from resources.
		super.onCreate(savedInstanceState);

		// Retrieve the broadcast manager
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Radio52996_activity_title); // Reset title of toolbar
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			View group = stub.inflate();
			if (group == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The transport buttons exist only after the stub has been inflated; any that are missing
		// are skipped.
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

		// Recycler view
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// Whether track info was being retrieved before the restart
		boolean trackInfoPending = false;

		// Get toolbar theme id
		if (this.themeColorId == -1) {
			// Resolved once per instance; ColorNames supplies the default when no colour id has
			// been set yet.
			this.themeColorId = ColorNames.defaultColor(this);
		}

		if (savedInstanceState != null) {
			// Restores what onSaveInstanceState wrote; the keys must match there exactly,
			// including the spelling LastBad7Html.
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			// Get the last bad html if there was one (to prevent retry)
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// Only the item of a running lookup is saved, not its task; its presence here marks
			// the lookup as pending, which changes the max age passed to loadPlaylist below.
			this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (this.pendingItem != null) {
                trackInfoPending = true;
            }

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// Reset text of the title text view
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }

			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		}

		// Keep track of intents
		Intent intent = this.getIntent();

		// The autoplay extra is read only on a fresh start, not on recreation, so a rotation does
		// not restart playback.
		if (intent != null && savedInstanceState == null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		} 
		this.autoPlayFirst = false;

		// While the manager is loading or expanding, no new request is sent; the result arrives
		// through PlaylistManagerReceiver once onStart registers it. Only a fresh start recomputes
		// expandability here; a restart keeps the restored flags.
		if (Radio52996_PlaylistManager.isLoadingOrExpanding(this)) {
            // If rotated during load or expand, don't load but keep refresh action ready
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio52996_track_types, R.array.Radio52996_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Radio52996_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }

        } else
        {
            // Checks if the playlist is expandable
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio52996_track_types, R.array.Radio52996_track_files);
            // An expandable list is loaded from the saved JSON with a max age of 86400000 ms, that
            // is 24 × 60 × 60 × 1000, one day; 0 is passed instead when the track info dialog was
            // showing or being fetched.
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0);
            } else {
            // Create the content list and set the adapter
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio52996/radio_playlist_327778_271569_52996";
                Playlist.PlaylistExpander filled = expander.fromResources(this, R.array.Radio52996_track_files, R.array.Radio52996_track_titles, R.array.Radio52996_track_descriptions,  R.array.Radio52996_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = this.getPlaylistMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.id = this.getClass().getName();     // Playlist is not associated with a specific host, just uses the activity classname
                this.playlist = filled.build();

                this.refreshAdapter();
            }
        }

		// Set the volume control stream type
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// If this is a free version, show an Ad
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		// Track display rotation as a state
		final WindowManager window = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		final Display display = window.getDefaultDisplay();
		if (display != null) {
            this.displayRotation = display.getRotation();
        }

		// Apply the saved default color
		this.applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Creates each managed dialog once; their contents are filled in onPrepareDialog every
		// time one is shown.
		Dialog d = null;

		switch(id) {
		case DIALOG_TRACK_INFO:
			final LayoutInflater factory = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
			// fields and scroll position.
			this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);

			final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					// Closing the info dialog by OK or by cancel clears showingTrackInfo, so it is
					// not restored after a rotation.
					Radio52996.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					Radio52996.this.showingTrackInfo = false;
				}});
			d = dialogBuilder.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			final ProgressDialog spdialog = new ProgressDialog(this);
			spdialog.setMessage(this.getString(R.string.getting_track_info));
			spdialog.setIndeterminate(true);
			// Cancelling the progress dialog aborts the lookup and removes the dialog, so the next
			// request builds a fresh one; with no pending task nothing is cleared.
			spdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (Radio52996.this.pendingTask != null) {
						Radio52996.this.pendingTask.cancel(true);
						Radio52996.this.pendingTask = null;
						Radio52996.this.pendingItem = null;
						Radio52996.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			d = spdialog;
			break;

		default:
			d = super.onCreateDialog(id);
			break;
		}

		return d;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Get the menu inflater
		MenuInflater inflater = this.getMenuInflater();

		// Inflate the menu resource
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (this.showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}

		} else {
			// Remove action
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is kept so showRefreshAction and hideRefreshAction can expand or
		// collapse it; a request made before the menu existed is replayed here through
		// startProgressWhenReady.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
                this.showRefreshAction();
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

		// If this is a free version, show an Ad
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Additional cleanup needed when activity is closing
	 */
	@Override
	protected void onDestroy() {
		// A task cancelled with cancel(true) runs onCancelled instead of onPostExecute, so its
		// result does not reach this activity after destruction.
		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		Intent intent = null;
		boolean handled = false;

		switch (item.getItemId()) 
		{
		// Prefers the service's now-playing text, ignoring the no_track placeholder, and appends
		// the uri for live streams; for example title "Song" on a stream gives
		// listening_to("Song"), a space, then the uri. Without a service track it builds text from
		// this playlist's current item.
		case R.id.share:
            String nowPlaying = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					String title = this.audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !(title.equals(this.getString(R.string.no_track)))) {
						nowPlaying = this.getString(R.string.listening_to, title);

					}
					// Add the url if the item shares it
					AudioItem ai = this.audioService.getCurrentItem();
					if (ai != null && ai.type.isLiveStream()) {
						if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
						nowPlaying += ai.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
				{
					nowPlaying = this.buildNowPlayingText(this.playlist.getCurrentItem());
				}

				// Use app link if now playing is empty
					if (nowPlaying.length() == 0) {
						nowPlaying = this.getString(R.string.listening_to, ColorNames.getName(this, this.themeColorId));
					}

			// Set text of Intent
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

			this.startActivity(intent);
			handled = true;
			break;
		case R.id.stop:
			// Returns to stopped state
			if (this.audioService != null) {
				intent = new Intent(this.audioService.getStopAction(), null, Radio52996.this, this.audioService.getClass());
				Radio52996.this.startService(intent);
			}
			handled = true;
			break;
		// The shuffle items change mode silently and are not marked handled, so the base class
		// also sees them.
		case R.id.shuffle_mode_off:
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// Saves scroll and playback position, then asks the manager to rebuild the playlist; the
		// result comes back as PLAYLIST_EXPANDED and the spinner shows until then.
		case R.id.refresh:

			// Save the playback info
			this.savePlaybackState();

			// Request playlist expand
			this.requestPlaylistExpand();

			getEventName();
			this.getActivityTitleForAnalytics();
			handled = true;

			break;

		}

		// If not handled, pass on
		if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

		return handled;
	}

	@Override
	protected void onPause() {
		// Stores scroll position, player state and current index every time the activity leaves
		// the foreground; refreshAdapter reads listIndex back.
		super.onPause();

		// Save playback state
		this.savePlaybackState();

		// No configuration retained here, so set to false
		this.configurationRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		// For the info dialog, artist, album, year, stream stats and description each have a
		// heading, a divider and a text view; a section is shown only when its string is
		// non-empty, otherwise all three are hidden. An empty title shows track_has_no_title.
		super.onPrepareDialog(id, d);

		switch(id) {
		case DIALOG_TRACK_INFO: {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text); 
				if (titleText != null) {
					final CharSequence title = (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) 
						? this.getString(R.string.track_has_no_title)
						: this.trackInfoTitle;
					titleText.setText(title);
				}
				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					// Set label and text visible
					if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
					if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
					if(artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					// Set label and text gone
					if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
					if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
					if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
				}
				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					// Set label and text visible
					if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
					if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
					if(albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					// Set label and text gone
					if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
					if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
					if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
				}
				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					// Set label and text visible
					if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
					if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
					if(yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					// Set label and text gone
					if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
					if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
					if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
				}
				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					// Set label and text visible
					if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
					if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
					if(shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					// Set label and text gone
					if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
					if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
					if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
				}
				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					// Set label and text visible
					if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
					if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
					if(descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						// Set scroll position
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							scrollView.post(new Runnable() { 
							@Override
							public void run() { 
								scrollView.scrollTo(0, Radio52996.this.trackInfoScrollY);
							}});
						}
					}
				} else {
					// Set label and text gone
					if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
					if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
					if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
				}
			}
		} break;
		// Starts the lookup for pendingItem: live streams query listener stats, assets are read
		// through an AssetFileDescriptor and other files through RemoteInfoTask. The callback
		// classes receive this activity and the item.
		case DIALOG_GETTING_TRACK_INFO: {
			final AudioItem ai = this.pendingItem;

			if (ai != null) {
				if (ai.type.isLiveStream()) {
					// A uri equal to lastBadHtml skips the network and shows the dialog with empty
					// stats, that is just title and description.
					if (this.isNewHtml(ai.uri)) {
						// Execute a task to retrieve shoutcast info and return track info
						this.pendingItem = ai;
						Radio52996$15 cb = new Radio52996$15(this, ai);
						RemoteInfoTask2 task = new RemoteInfoTask2(cb);
						this.pendingTask = task;
						task.execute(new String[]{ai.uri});
					} else {
						// Show the item without any stats
						this.showTrackInfo(ai, ListenerStats.empty());
					}

				} else {
					// Execute a task to retrieve the track info
					this.pendingItem = ai;
					Radio52996$16 cb = new Radio52996$16(this, ai);
					if (ai.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(cb);
						this.pendingTask = task;
						try {
							String url = ai.uri;
							// Assets live under the playlist's folder when it has one; for example
							// folder "audio" and uri "a.mp3" open "audio/a.mp3".
							final String prefix = this.playlist != null ? this.playlist.folder : null;
							if (prefix != null && !("".equals(prefix))) {
                                url = prefix + "/" + url;
                            }
							AssetFileDescriptor afd = this.getAssets().openFd(url);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException ex) {
							ex.printStackTrace();
							// Reset pending task, and remove the dialog
							this.pendingTask = null;
							this.pendingItem = null;
							if (this.handler != null) {
                                this.handler.post(new Radio52996$17(this, ai));
                            }
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(cb);
						this.pendingTask = task;
						task.execute(new String[]{ai.uri});
					}
				}
			} else {
				// With no pending item the dialog has nothing to look up, and the follow-up again
				// runs from a posted runnable.
				if (this.handler != null) {
                    this.handler.post(new Radio52996$18(this));
                }
			}
		} break;

		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the type passed to requestPermissions, so it picks which RingtoneManager
	 * type is set for the saved position; the pending values are reset whatever the outcome,
	 * including a denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case CONFIRM_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case CONFIRM_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CONFIRM_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Reset pending values
		this.pendingRingtoneType = -1;
		this.pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		// For expandable lists on return from the background: an EXPANDED status asks for another
		// expand, a SAVED one reloads with a one-day max age, and other statuses do nothing.
		super.onRestart();

		// If this activity is a content source..then
		if (this.playlistExpandable) {
            AdManager.refresh();

			PlaylistStatus status = Radio52996_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// Just request the playlist expand again
				this.requestPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED)
			{
				// Load again if the saved playlist is older than a day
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

		// Set that configuration retained is happening
		this.configurationRetained = true;

		// Return the configuration object
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		// Save current activity state
		super.onSaveInstanceState(savedInstanceState);

		// Save the item whose track info is being retrieved
		if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

		// Save last undownloadable html if not null
		savedInstanceState.putString("LastBad7Html", this.lastBadHtml);

		// Save whether track info is showing and its content if it is
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// no offset is saved and onCreate restores 0.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			// Remember scroll view
			final View scrollview = (View) this.trackInfoView.findViewById(R.id.scrollview);
			if(scrollview != null) {
				this.trackInfoScrollY = scrollview.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
		
		// Save refresh action state
		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		savedInstanceState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		// Binds the service unless a bind is done or in flight, registers the three local
		// receivers, then refreshes the UI; updatePlaybackUi only acts when a service reference is
		// already held.
		super.onStart();
		
		this.playerType = PodcastPreferences.getPlayerType(this);

		if(!this.serviceBound && !this.serviceBinding)
		{
			// Start audio service
			this.serviceBinding = true;
			// BIND_AUTO_CREATE creates the service if needed; this intent is used for binding only
			// and is not passed to startService here.
			Intent startIntent = new Intent("velvomex.dubstep.music.ru.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
			this.bindService(startIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if(this.audioServiceReceiver == null)
		{
			// Set up message filter
			IntentFilter filter = new IntentFilter("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED");
			filter.addAction("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED");
			filter.addAction("velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED");
			filter.addAction("velvomex.dubstep.music.ru.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create a broadcast receiver
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
		}

		if(this.setRingtoneReceiver == null)
		{
			// Create filter for service message
			IntentFilter filter = new IntentFilter("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_SET");
			filter.addAction("velvomex.dubstep.music.ru.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create a broadcast receiver
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
		}

		if(this.playlistManagerReceiver == null)
		{
			// Create filter for service message
			IntentFilter filter = new IntentFilter("velvomex.dubstep.music.ru.Radio52996.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("velvomex.dubstep.music.ru.Radio52996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("velvomex.dubstep.music.ru.Radio52996.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("velvomex.dubstep.music.ru.Radio52996.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("velvomex.dubstep.music.ru.Radio52996.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create a broadcast receiver
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
		}
		// Get initial state from service and update
		this.updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist if needed
		if (this.playlistExpandable) {
			// Checking if playlist is saving or expanding should prevent overwriting the
			// playlist while its being updated
			if(!Radio52996_PlaylistManager.isSavingOrExpanding(this))
			{
				this.savePlaylist();
			}
		}

		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		// Stop the blink timer; onServiceConnected starts it again if paused
		if (this.blinkTimer != null) {
			this.blinkTimer.stop();
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setVisibility(View.VISIBLE);
		}

		// Unbind from service
		if(this.serviceBound || this.serviceBinding) {
			// Unbind from the service
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		// Unregister broadcast receivers
		if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
		if(this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
		if(this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
		// Clear current UI content members
		this.trackTitleView = null;
		this.seekBar = null;

		this.hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int palColor) {
		// A bgColor of -1 means no background colour; the palette colour is still applied, and -1
		// there means the theme's text colour.
		if (bgColor != -1) {
			this.toolbarColor = bgColor;

			// Get the controls layout
			LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
		}
		
		// Apply new theme
		this.applyToolbarTheme(palColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	///////////////////////////////////////////////////////////////////////////
	// RecyclerView.OnItemClickListener implementation
	///////////////////////////////////////////////////////////////////////////

	@Override
	public void onTrackClicked(int position) {
		// Position is not -1 if in range, it is okay to pass this on
		if(position < 0) {
            return;
        }

        // Negative positions were already rejected, so playTrack only gets a position of 0 or
        // more.
        this.playTrack(position);

		getEventName();
		this.getActivityTitleForAnalytics();
	}

	///////////////////////////////////////////////////////////////////////////
	// StringBuilder utilities
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Creates the now playing text in the playlist to be used in track info and share
	 * @param ai the audio item with the artist and title information
	 * @return trimmed now playing text for use in intent
	 */
	private String buildNowPlayingText(AudioItem ai) {
		// Do some string manipulation to get formatted now playing
		StringBuilder nowPlaying = new StringBuilder();

		// The title comes first, then any non-empty artist, album and year in brackets. For
		// example, title "Song", artist "Band", no album and year "2001" give "Song (Band, 2001)".
		// A shareable uri follows after a space. Without a title only the uri is used. A
		// non-empty result is wrapped in listening_to; an empty one is returned as "".
		if (ai != null) {
			final String title = ai.title;
			if(title != null && title.length() > 0)
			{
				final String artist = ai.artist;
				final String album = ai.album;
				final String year = ai.year;

				int artistLen = (artist != null && artist.length() > 0) ? artist.length() : 0;
				final boolean hasArtist = artistLen > 0 ? true : false;
				int albumLen = (album != null && album.length() > 0) ? album.length() : 0;
				final boolean hasAlbum = albumLen > 0 ? true : false;
				int yearLen = (year != null && year.length() > 0) ? year.length() : 0;
				final boolean hasYear = yearLen > 0 ? true : false;

				nowPlaying.append(title);

				// If we have artist album or year, add them in brackets
				if(hasArtist || hasAlbum || hasYear)
				{
					// Append "title (artist, album, year)"
					nowPlaying.append(" (");

					if(hasArtist)
					{
						// Start with artist and possibly add album and year
						nowPlaying.append(artist);
						if(hasAlbum) {
							nowPlaying.append(", ");
							nowPlaying.append(album);
						}
						if(hasYear) {
							nowPlaying.append(", ");
							nowPlaying.append(year);
						}
					} else if (hasAlbum) 
					{
						// Start with album and add year if needed
						nowPlaying.append(album);
						if(hasYear) {
							nowPlaying.append(", ");
							nowPlaying.append(year);
						}
					} else if (hasYear) 
					{
						// Start with year
						nowPlaying.append(year);
					}

					nowPlaying.append(")");
				}

				// For live streams the uri follows the text after a space, for example "Song
				// (Band)", a space, then the uri.
				if (ai.type.isLiveStream()) {
					// Precede url with title if it has title characters
					if (nowPlaying.length() > 0) {
                        nowPlaying.append(" ");
                    }
					nowPlaying.append(ai.uri);
				}

			} else {
				// Just output the url only
				final String source = ai.uri;

				if(source != null && source.length() > 0) {
                    nowPlaying.append(ai.uri);
                }
			}
		}

		return nowPlaying.length() > 0 ? this.getString(R.string.listening_to, nowPlaying.toString()) : "";
	}

	private boolean isNewHtml(String html) {
		// True for any non-null uri other than lastBadHtml; a null uri is never treated as new.
		return html != null && !(html.equals(this.lastBadHtml));
	}

	private static String getEventName() {
		// Lowercasing "Radio" gives the event name "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	///////////////////////////////////////////////////////////////////////////
	// Utilities
	///////////////////////////////////////////////////////////////////////////
	private void applyToolbarTheme(int themeColor) {
		// Update the theme color with the parameter
		if (themeColor == -1) {
			int toolbarThemeId = ThemeAttrs.resolveAttribute(Radio52996.this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
                accentColor = ThemeAttrs.getTextColor(ThemeAttrs.resolveTheme(Radio52996.this, toolbarThemeId));
			}
		} else {
			accentColor = themeColor;
		}

		// Update toolbar accent color based on theme and color now set by user
		toolbarAccent = accentColor;
		int toolbarThemeId = ThemeAttrs.resolveAttribute(Radio52996.this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			// Get the appropriate color for text and controls on the background
			toolbarAccent = ThemeAttrs.getTintColor(ThemeAttrs.resolveTheme(Radio52996.this, toolbarThemeId), accentColor);
		}

        ImageView playView = (ImageView) this.findViewById(R.id.play);
		if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

		ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
		if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) this.findViewById(R.id.track_title);
		if (titleView != null) {
            titleView.setTextColor(accentColor);
        }

        TextView timeView = (TextView) this.findViewById(R.id.time_current);
		if (timeView != null) {
            timeView.setTextColor(accentColor);
        }

		ImageView stopView = (ImageView) this.findViewById(R.id.stop);
		if (stopView != null) {
            stopView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
	}

	private SharedPreferences getAudioPreferences() {
		// Private preferences holding REPEAT_MODE and PLAYLIST_MODE, shared under one fixed name.
		return this.getSharedPreferences("velvomex.dubstep.music.ru.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Gives the manager, through its static current-playlist slot, a playlist with the same name,
	 * id and modes that onCreate uses, plus the resource array ids to fill it from; the manager is
	 * told to save the result to the JSON file. The refresh spinner starts at once.
	 */
	private void requestPlaylistExpand() {
		// Ask the playlist manager to expand the playlist
		Intent playlistService = new Intent("velvomex.dubstep.music.ru.Radio52996.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio52996_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio52996/radio_playlist_327778_271569_52996";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = this.getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();

		Radio52996_PlaylistManager.setCurrentPlaylist(expander.build());

		// Set the res ids for audio items
		playlistService.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILES_RES_ID", R.array.Radio52996_track_files);
		playlistService.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio52996_track_titles);
		playlistService.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio52996_track_descriptions);
		playlistService.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio52996_track_types);

		// Save to file after expanding
		playlistService.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio52996_playlist.json");
		playlistService.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(playlistService);
		this.showRefreshAction();
	}

	/**
	 * Records the pending request, then asks the user to confirm before opening the system
	 * write-settings screen for this package; onActivityResult resumes with the recorded values,
	 * and declining or cancelling clears them.
	 */
	private void requestWriteSettingsPermission(int confirmType, final int position) {
		this.pendingRingtoneType = confirmType;
		this.pendingItemIndex = position;

		final DialogInterface.OnClickListener permissionConfirmListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						// Request permission to set system settings
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:velvomex.dubstep.music.ru"));
						Radio52996.this.startActivityForResult(intent, Radio52996.MY_PERMISSIONS_REQUEST_WRITE_SETTINGS_BASE);
					}
					break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Stop (do nothing), dismiss on cancel
						Radio52996.this.pendingRingtoneType = -1;
						Radio52996.this.pendingItemIndex = -1;
						break;
				}
			}
		};

		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Radio52996.this.pendingRingtoneType = -1;
				Radio52996.this.pendingItemIndex = -1;
			}
		};
		String prompt = this.getString(R.string.write_settings_permission_request);
		Radio52996.this.showConfirmDialog(prompt, permissionConfirmListener, cancelListener);
	}

	/**
	 * Second gate, storage permission: without it the code either explains first or requests
	 * directly with the type as request code, and onRequestPermissionsResult finishes the job;
	 * with it the sound is set at once and pending values cleared. For example
	 * CONFIRM_NOTIFICATION with permission sets TYPE_NOTIFICATION.
	 */
	private void setRingtoneWithPermission(int confirmType, final int position) {

		this.pendingRingtoneType = confirmType;
		this.pendingItemIndex = position;

		if (ContextCompat.checkSelfPermission(Radio52996.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// No permission yet, should we show a rationale?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Explain to the user why we need to write the permission.
				String prompt = this.getString(R.string.file_save_permission_request);

				final DialogInterface.OnClickListener permissionConfirmListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request permission to write to external storage
								ActivityCompat.requestPermissions(Radio52996.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										Radio52996.this.pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Stop (do nothing), dismiss on cancel
								Radio52996.this.pendingRingtoneType = -1;
								Radio52996.this.pendingItemIndex = -1;
								break;
						}
					}
				};

				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Radio52996.this.pendingRingtoneType = -1;
						Radio52996.this.pendingItemIndex = -1;
					}
				};
				Radio52996.this.showConfirmDialog(prompt, permissionConfirmListener, cancelListener);

			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Radio52996.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						confirmType);

				// Return to caller, will be called again in accept or deny call back
			}
		} else {
			// Device has permission
			switch (confirmType) {
				case CONFIRM_RINGTONE:
					Radio52996.this.setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONFIRM_NOTIFICATION:
					Radio52996.this.setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONFIRM_ALARM:
					Radio52996.this.setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Reset pending values
			Radio52996.this.pendingRingtoneType = -1;
			Radio52996.this.pendingItemIndex = -1;
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, position valid, not a live
	 * stream, and a phone for TYPE_RINGTONE; each failure shows a toast. A passing item goes with
	 * the playlist folder to SetRingtoneService, whose answer is broadcast to SetRingtoneReceiver.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem ai = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;

				if (ai != null) {
					// Live streams can't be used as sounds
					if (ai.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					// Ringtones only on phones
					if (!this.isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_ITEM", ai);
					intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					this.startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException, so callers must pass one of those three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return this.getString(resId);
	}

	/**
	 * Applies the mode to the service and to this playlist independently, so either may be
	 * missing, then stores its name under REPEAT_MODE; commit writes synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		// Set repeating on service (if running) to playlist
		if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

		// Update playlist mode
		if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

		// Save preference
		SharedPreferences prefs = this.getAudioPreferences();
		if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());

                // Commit the preferences
                editor.commit();
            }
        }

		if (msg != null && msg.length() > 0) {
			// Show result
			this.showToast(msg);
		}
	}

	/**
	 * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so it counts as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(Radio52996.this);
		} else {
			return true;
		}
	}

	/**
	 * True when no TelephonyManager is available or the phone type is not NONE; a Wi-Fi-only
	 * device reporting PHONE_TYPE_NONE gives false.
	 */
	private boolean isCellularPhone() {
        // Check if this is a cellular phone
        TelephonyManager telManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

	private boolean isCachedFileExisting(String filePath) {

		// Only return true if cache service is running, the path is valid, and the file exists.
		if (this.audioCacheService != null && filePath != null && filePath.length() > 0) {
			String fullPath = this.audioCacheService.getFilePath(filePath);
			File fullPathFile = new File(fullPath);

			return fullPathFile.exists();
		}

		return false;
	}

	/**
	 * isSameAs decides; a missing service or playlist means this list is not the one playing.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Asks the manager to load the saved JSON if it is no older than maxAge milliseconds; the
	 * answer comes as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to an expand.
	 */
	private void loadPlaylist(long maxAge) {
		Intent playlistService = new Intent("velvomex.dubstep.music.ru.Radio52996.PlaylistManager.action.LOAD", null, this, Radio52996_PlaylistManager.class);

		playlistService.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio52996_playlist.json");
		playlistService.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		this.startService(playlistService);
	}

	/**
	 * Moves this playlist's cursor, then starts the service on that index with this playlist. The
	 * item is taken from the adapter, so nothing plays before an adapter is set, and nothing is
	 * sent without a service reference. trackTitleView is nulled so updatePlaybackUi rereads the
	 * title.
	 */
	private void playTrack(int position) {
		// Select the position in the playlist
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem ai = null;
		if (adapter != null) {
			ai = adapter.getItem(position);
		}
		if(ai != null && Radio52996.this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoPlay(false);
			Intent playIntent = new Intent(Radio52996.this.audioService.getPlayAction(), null, Radio52996.this, Radio52996.this.audioService.getClass());
			playIntent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", position);
			Radio52996.this.startService(playIntent);

			this.trackTitleView = null;
			// When not bound, the play intent doubles as the binding intent and onServiceConnected
			// later refreshes the UI.
			if(!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(playIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.updatePlaybackUi();
			}
		}

	}

	/**
	 * Clears the seek bar to 0 and the time to 0:00, looking the seek bar up first if onStop
	 * dropped it.
	 */
	private void resetSeekBar() {
		if(this.seekBar == null) {
			this.seekBar = (SeekBar) Radio52996.this.findViewById(R.id.seekbar);
		}
		if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
		this.setCurrentTimeText("0:00");
	}

	/**
	 * Creates the adapter on first use or swaps in the current playlist, then restores the saved
	 * scroll position. Autoplay starts only when the service is stopped, or paused on a different
	 * list, so a paused session of this same list is not replaced.
	 */
	private void refreshAdapter() {
		// Protect against call when activity is finishing
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			PlaylistAdapter ad = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio52996);

			// Set the adapter
			this.recyclerView.setAdapter(ad);

		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
		}

		// Always scroll to the last position on start
		final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
            int scrollPosition = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(scrollPosition);
            }
        }

		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean pendingPlaylistInSync = this.playlist.isSameAs(this.audioService.getPlaylist());

				if (this.audioService.isStopped() || (this.audioService.isPaused() && !(pendingPlaylistInSync))) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
				this.autoPlayFirst = false;
			} else if (this.autoPlayFirst) {
			// Only autoplay if stopped or paused for a new list
				boolean pendingPlaylistInSync = this.playlist.isSameAs(this.audioService.getPlaylist());

				if (this.audioService.isStopped() || (this.audioService.isPaused() && !(pendingPlaylistInSync))) {
					this.playTrack(0);
				}
				this.autoPlayFirst = false;
			}
		}
	}

	/**
	 * Saves the first fully visible row (0 when none is fully visible), the player state name and
	 * the current index to this activity's preferences; nothing is saved before the layout manager
	 * exists.
	 */
	private void savePlaybackState() {
		// Get the calculated position
		int listIndex = 0;

		if (this.layoutManager != null) {
			listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
			// Save playback state so we can resume where the user left off
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex()); 
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The playlist goes through the manager's static slot, not the intent, so setCurrentPlaylist
	 * must run before startService.
	 */
	private void savePlaylist() {

		// Ask the playlist manager to save the playlist
		Intent playlistService = new Intent("velvomex.dubstep.music.ru.Radio52996.PlaylistManager.action.SAVE", null, this, Radio52996_PlaylistManager.class);
		playlistService.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", "Radio52996_playlist.json");
		Radio52996_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(playlistService);
	}

	/**
	 * Hands a new playlist to the service while keeping its place: if the service holds a
	 * different instance of the same list, its current item is located in the new one and the
	 * service's state copied over. A different list in the service is left untouched, and a
	 * service with no list simply receives it.
	 */
	private void syncPlaylistToService(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (servicePlaylist != this.playlist) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// Find the service's current item in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it still points at the service's
					// current item; for example index 2 holding B while C is playing leads to a
					// search for C, by item first and then by uri.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem current = this.audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOf(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * A saved PLAYLIST_MODE wins; otherwise this playlist's mode, then the service's, then
	 * SEQUENTIAL. valueOf throws on an unknown stored name.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		SharedPreferences prefs = this.getAudioPreferences();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		// If null, get the previous setting or default
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if(this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Updates this playlist and the service's playlist, which may be the same instance, and
	 * persists the mode under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode playlistMode, String message) {
		if (this.playlist != null) {
            this.playlist.shuffleMode = playlistMode;
        }

		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
        }

		SharedPreferences prefs = this.getAudioPreferences();
		if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());

                // Commit the preferences
                editor.commit();
            }
        }

		if (message != null && message.length() > 0) {
			// Show result
			this.showToast(message);
		}
	}

	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
	}

	private void startBlinkTimer() {
		// Starts the blink timer
		if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
	}

	/**
	 * Restores visibility so a stop mid-blink does not leave the time hidden; it does nothing
	 * while the time view has not been looked up.
	 */
	private void stopBlinkTimer() {
		// Stop the blink timer
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * statusText is updated even when no title view exists yet, so it can be saved and applied
	 * again later.
	 */
	private void setTrackTitleText(String text) {
		// Save this state
		this.statusText = text;

		if(this.trackTitleView == null) {
            this.trackTitleView = (TextView) Radio52996.this.findViewById(R.id.track_title);
        }
		if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
	}

	/**
	 * Acts only when the service plays this list. The title is read from the service only when
	 * trackTitleView is null, that is on first display or after playTrack or onStop cleared it;
	 * the one-second progress loop starts while playing.
	 */
	private void updatePlaybackUi() {
		if (this.audioService != null && this.isPlayingThisPlaylist()) {
			if (this.audioService.hasTrack()) {
				if (this.trackTitleView == null) {
					this.setTrackTitleText(this.audioService.getNowPlayingText());
				}
				int position = this.audioService.getPosition();
				this.setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

				// Keep updating the time while playing
				if (this.audioService.isPlaying() && this.currentTimeView != null) {
					this.currentTimeView.postDelayed(this.progressUpdater, 1000);
				}
			} else {
				this.setCurrentTimeText("0:00");
			}
			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * Play shows unless this list is playing, and pause shows in the opposite case; playing
	 * another list therefore shows play.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingThisPlaylist = playing && this.isPlayingThisPlaylist() ? true : false;

		if(this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
		if(this.playButton != null) {
			if (playingThisPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
		}

		if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
		if (this.pauseButton != null) {
			if (playingThisPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
		}
	}

	/**
	 * Expands the refresh item as a progress action view, or remembers the request until
	 * onCreateOptionsMenu finds the item.
	 */
	private void showRefreshAction() {
		// If menu is not null, just show it otherwise set start progress when ready
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
		} else {
			// Request startup to set progress when ready
			this.startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears the deferred request, so a later menu creation does not show the spinner.
	 */
	private void hideRefreshAction() {
		if (this.refreshMenuItem != null) {
				MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * One Toast is reused so quick successive messages replace each other instead of queueing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	/**
	 * Called from the lookup callbacks; it clears the pending state at once and does the UI work
	 * on the main thread through the handler: remove the progress dialog, fill the fields, reset
	 * the scroll, show the info dialog.
	 */
	void showTrackInfo(final AudioItem ai, final ListenerStats stats) {
		// Clear the pending task
		this.pendingTask = null;
		this.pendingItem = null;

		// Run on UI thread
		if (this.handler != null) {
			this.handler.post(new Runnable() {

				@Override
				public void run() {
					// Remove the progress dialog
					Radio52996.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Fill content from item now for dialog display in prepare
					Radio52996.this.fillTrackInfo(ai, stats);

					// Reset the scroll pos
					Radio52996.this.trackInfoScrollY = 0;

					// Show info dialog
					Radio52996.this.showingTrackInfo = true;
					Radio52996.this.showDialog(DIALOG_TRACK_INFO);

					Radio52996.this.isNewHtml(ai.uri);
				}
			});
		}
	}

	/**
	 * The same listener receives OK and Cancel and tells them apart by its which argument,
	 * BUTTON_POSITIVE or BUTTON_NEGATIVE.
	 */
	private void showConfirmDialog(final String msg, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog = builder.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
    }

	private void fillTrackInfo(AudioItem ai, ListenerStats stats) {
		// Without stats only title and description are shown
		if (stats == null || stats == ListenerStats.empty()) {
			// Populate the track info fields
			this.trackInfoTitle = ai.title;
			this.trackInfoAlbum = "";
			this.trackInfoArtist = "";
			this.trackInfoYear = "";
			this.trackInfoShoutcast = "";

			this.trackInfoDescription = ai.description;
			return;
		}

		// With stats, the stream section lists status, current and unique listeners, peak, max and
		// bitrate, one per line, and the title gains the stream's song title after a blank line,
		// for example "Station", two separators, "Song".
		final String separator = System.getProperty("line.separator");
		StringBuilder shoutcastBuilder = new StringBuilder();

		// Start with status (online/offline)
		boolean isonline = stats.status != 0;
		if (isonline) {
			shoutcastBuilder.append(this.getString(R.string.metadata_status_online));
		} else {
			shoutcastBuilder.append(this.getString(R.string.metadata_status_offline));
		}

		// Add rest of stats
		shoutcastBuilder.append(separator);
		shoutcastBuilder.append(this.getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners));
		shoutcastBuilder.append(separator).append(this.getString(R.string.metadata_peak_listeners, stats.peakListeners));
		shoutcastBuilder.append(separator).append(this.getString(R.string.metadata_max_listeners, stats.maxListeners));
		shoutcastBuilder.append(separator).append(this.getString(R.string.metadata_bitrate, stats.bitrate));

		// Now the fields are ready
		String titleSection = ai.title;
		if (stats.getSongTitle().length() > 0) {
			titleSection = ai.title + separator + separator + stats.getSongTitle();
		}
		this.trackInfoTitle = titleSection;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoShoutcast = shoutcastBuilder.toString();
		this.trackInfoDescription = ai.description;
	}

	///////////////////////////////////////////////////////////////////////////
	// Inner Class Definitions
	///////////////////////////////////////////////////////////////////////////
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!"velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"velvomex.dubstep.music.ru.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED replace this playlist with the manager's, reset repeat to OFF, reapply
	 * the saved shuffle mode, sync it to the service and redraw; LOADED also saves it and restarts
	 * the blink timer if paused, EXPANDED hides the spinner. NOT_LOADED falls back to an expand.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("velvomex.dubstep.music.ru.Radio52996.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Sync is measured before the playlist is replaced: true when the service has no
				// list or plays the old one, so the new list can take its place in the service.
				boolean isInSync = Radio52996.this.audioService != null && (Radio52996.this.audioService.getPlaylist() == null 
						|| Radio52996.this.audioService.getPlaylist().isSameAs(Radio52996.this.playlist));

				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio52996.this.getPlaylistMode();

				// Get the loaded playlist from the playlist manager
				Playlist pl = Radio52996_PlaylistManager.getCurrentPlaylist();
				if(pl != null) {
					Radio52996.this.playlist = pl;
					Radio52996.this.playlist.repeatMode = mode;
					Radio52996.this.playlist.shuffleMode = shuffleMode;

					Radio52996.this.syncPlaylistToService(Radio52996.this.playlist);

					Radio52996.this.refreshAdapter();
					Radio52996.this.savePlaylist();

					// If in sync before, stay in sync
					if (isInSync) {
						Radio52996.this.audioService.setPlaylist(Radio52996.this.playlist);
						Radio52996.this.audioService.playerType = 3;
					}

					// Update UI status
					Radio52996.this.updatePlaybackUi();

					// If the service is paused, start the blink timer
					if (Radio52996.this.audioService != null) {
						if (Radio52996.this.isPlayingThisPlaylist()) {
							if (Radio52996.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                                Radio52996.this.startBlinkTimer();
                            }
						}
					}

				}
			} else if ("velvomex.dubstep.music.ru.Radio52996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					Radio52996.this.requestPlaylistExpand();
			} else if ("velvomex.dubstep.music.ru.Radio52996.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Playlist manager has expanded the playlist..reload information now
				boolean isInSync = Radio52996.this.audioService != null && (Radio52996.this.audioService.getPlaylist() == null
						|| Radio52996.this.audioService.getPlaylist().isSameAs(Radio52996.this.playlist));
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio52996.this.getPlaylistMode();

			// Get the expanded playlist from the playlist manager
				Playlist pl = Radio52996_PlaylistManager.getCurrentPlaylist();
				if(pl != null) {
					Radio52996.this.playlist = pl;
					Radio52996.this.playlist.repeatMode = mode;
					Radio52996.this.playlist.shuffleMode = shuffleMode;

					Radio52996.this.syncPlaylistToService(Radio52996.this.playlist);

					Radio52996.this.refreshAdapter();

					// If in sync before, stay in sync
					if (isInSync) {
							Radio52996.this.audioService.setPlaylist(Radio52996.this.playlist);
							Radio52996.this.audioService.playerType = 3;
					}
				}
				// The spinner is hidden even when no playlist came back from the manager.
				Radio52996.this.hideRefreshAction();
			} else if ("velvomex.dubstep.music.ru.Radio52996.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("velvomex.dubstep.music.ru.Radio52996.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatusString = intent.getStringExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS");
				if(playlistStatusString != null)
				{
					// Only an expand error needs UI work, ending the spinner; valueOf throws on an
					// unknown status name.
					final PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusString);
					switch(status)
					{
					case ERROR_EXPANDING:
						Radio52996.this.hideRefreshAction();
						break;
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					}
				}
			}
		}
	}

	/**
	 * AsyncTask for checking cache state on background thread
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Back reference to the activity; every step of doInBackground reads the playlist and both
		 * services through it.
		 */
		Radio52996 radio;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;

			// This reconciles cache flags with files on disk. A cached item becomes uncached when
			// its file is gone or there is no Wi-Fi. A DOWNLOADED item becomes cached if its
			// file exists, and otherwise goes back to NONE.
			if (this.radio.playlist != null && this.radio.audioCacheService != null) {
				// Whether we are on Wi-Fi, and whether queued downloads may start
				boolean onWifi = NetworkState.isWifi();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();

				// With a service reference, rows also follow playback: the row matching the
				// service's current item in the same list is marked STREAMING, PLAYING or PAUSED,
				// and PLAYING or STREAMING rows elsewhere become STOPPED.
				if (this.radio.audioService != null) {
					boolean isPlaylistInSync = this.radio.playlist.isSameAs(this.radio.audioService.getPlaylist());
					// When the lists differ, the current item is replaced by AudioItem.empty(),
					// and playerItem then only counts together with isPlaylistInSync, which is
					// false.
					AudioItem avItem = isPlaylistInSync ? this.radio.audioService.getCurrentItem() : AudioItem.empty();

					int count = this.radio.playlist.size();

					// The cancel check in the loop condition lets onStop's cancel end the scan
					// between rows.
					for (int i = 0; i < count && !(this.isCancelled()); i++) {
						// Refresh cache state
						AudioItem item = this.radio.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean playerItem = item.isSameAs(avItem);
							if (this.radio.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = this.radio.audioCacheService.getCacheItem(uri);

								if (cacheItem.cached) {
									if (!(onWifi && this.radio.isCachedFileExisting(cacheItem.fileName))) {
										this.radio.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (onWifi && this.radio.isCachedFileExisting(cacheItem.fileName)) {
										this.radio.audioCacheService.setItemFlag(uri, true);
									} else {
										this.radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// Start queued downloads if we can
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads start only when NetworkState allows
								// downloading, and not for live streams.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !(item.type.isLiveStream())) {
										this.radio.audioCacheService.download(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// Stop any item not the current playing item in sync
									if (!isPlaylistInSync || !playerItem) {
										this.radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// Update status if item is playlist current
							if (isPlaylistInSync && playerItem) {
								// Update state of player based on playing state, do not start caching
								if (this.radio.audioService.isPlaying()) {
									if (this.radio.audioService.isStreaming()) {
                                        this.radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
                                        this.radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (this.radio.audioService.isPaused()) {
                                    this.radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}

						}
					}

				} else {
					// Service has not been started, simply update cache state
					int count = this.radio.playlist.size();

					for (int i = 0; i < count && !(this.isCancelled()); i++) {
						AudioItem item = this.radio.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (this.radio.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = this.radio.audioCacheService.getCacheItem(uri);

								if (cacheItem.cached) {
									if (!(onWifi && this.radio.isCachedFileExisting(cacheItem.fileName))) {
										this.radio.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (onWifi && this.radio.isCachedFileExisting(cacheItem.fileName)) {
										this.radio.audioCacheService.setItemFlag(uri, true);
									} else {
										this.radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (this.radio.playlist != null) {
				AudioCacheService cacheService = this.radio.audioCacheService;
			}

			// The flag tells onPostExecute whether the rows need redrawing.
			return new Boolean(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;

			// Runs on the main thread; rows are redrawn only when a flag changed and the task was
			// not cancelled.
			if (!this.isCancelled() && changed && this.radio.recyclerView != null) {
				RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
				if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			}
		}

	}

	/**
	 * Ignores every broadcast while the service plays a different list. STATE_CHANGED drives
	 * buttons, blink timer, seek bar and title and then redraws all rows; POSITION_CHANGED moves
	 * the seek bar and time; NOW_PLAYING_TEXT_CHANGED updates the title; ERROR shows the message
	 * in its place.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!Radio52996.this.isPlayingThisPlaylist()) {
                // Suppress event if this is not currently playing
                return;
            }
			final AudioService audioSvc = Radio52996.this.audioService;

			if("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("velvomex.dubstep.music.ru.extra.STATE");

				intent.getIntExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or names no known state.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

				switch(playbackState)
				{
				// Stopped blanks a real title but keeps the no_track placeholder.
				case Stopped:
					Radio52996.this.resetSeekBar();
					Radio52996.this.updatePlayPauseButtons(false);
					Radio52996.this.stopBlinkTimer();
					// Reset the now playing text, if it is built
					if (Radio52996.this.statusText != null && !Radio52996.this.statusText.equals(Radio52996.this.getString(R.string.no_track))) {
						Radio52996.this.setTrackTitleText("");
					}
					break;
				case Preparing:
					// Update UI status
					if (audioSvc != null) {
						Radio52996.this.setTrackTitleText(audioSvc.getNowPlayingText());
					}

					Radio52996.this.updatePlayPauseButtons(true);
					Radio52996.this.stopBlinkTimer();
					if(Radio52996.this.seekBar != null) {
                        Radio52996.this.seekBar.setProgress(0);
                    }
					Radio52996.this.setCurrentTimeText("0:00");
					break;
				case Playing:
					// Update state of play/pause buttons
					Radio52996.this.updatePlaybackUi();
					Radio52996.this.updatePlayPauseButtons(true);
					Radio52996.this.stopBlinkTimer();
					break;
				// Paused is the only state that starts the blink timer; the other three stop it.
				case Paused:
					Radio52996.this.updatePlayPauseButtons(false);
					Radio52996.this.startBlinkTimer();
					break;
				}
				
				// Get the current adapter and post change on all items
				RecyclerView.Adapter adapter = Radio52996.this.recyclerView.getAdapter();
				if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

				} else if("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED".equals(action)) {
				// A missing extra reads as position 0.
				int position = intent.getIntExtra("velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);

				if(Radio52996.this.seekBar != null) {
					// Update seek bar status
					Radio52996.this.seekBar.setProgress(position);

					// Update track time
					Radio52996.this.setCurrentTimeText(TimeFormatter.format(position));
				} else {
					// Update track time
					Radio52996.this.setCurrentTimeText(TimeFormatter.format(position));
				}

			} else if("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("velvomex.dubstep.music.ru.extra.NOW_PLAYING_TEXT");

				// Empty text shows no_track; non-empty text is blanked when playback is stopped
				// and a real title was shown, so a late update does not bring back a stopped
				// title.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = Radio52996.this.getString(R.string.no_track);
				} else {
					// Clear the text if playback is stopped
					if (audioSvc != null) {
						if (audioSvc.getState() == AudioService.PlaybackState.Stopped && Radio52996.this.statusText != null && !Radio52996.this.statusText.equals(Radio52996.this.getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				Radio52996.this.setTrackTitleText(nowPlaying);
			} else if("velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if("velvomex.dubstep.music.ru.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("velvomex.dubstep.music.ru.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
                    Radio52996.this.setTrackTitleText(errorMessage);
                }
			}
		}
	}}
