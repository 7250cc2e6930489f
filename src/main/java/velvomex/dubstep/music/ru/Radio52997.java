/*
 * An activity that lists one radio playlist, lets the user play, pause, stop and step through its
 * tracks, and shows the current title and elapsed time. The playlist is either built at once from
 * resource arrays or, when those can be expanded, loaded or expanded in the background by
 * Radio52997_PlaylistManager. That manager is started with intents and answers through local
 * broadcasts that PlaylistManagerReceiver handles. Playback runs in a bound AudioService, which
 * receives commands as intents and reports its state through broadcasts to AudioServiceReceiver;
 * the playlist object is handed back and forth with it, and copies are matched by isSameAs.
 * onStart binds to the service and registers the receivers, and onStop undoes both and saves the
 * playlist, so each visible period works against a fresh binding.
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
import android.media.MediaMetadataRetriever;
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
 * Acts as the click listener for the transport buttons and as the row click and context-menu
 * listener for the PlaylistAdapter it creates, so taps on the controls and on list rows all come
 * back to this one class.
 */
public class Radio52997 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * File name passed with every load, expand and save intent, so the playlist manager reads and
	 * writes the same stored playlist.
	 */
	private final static String PLAYLIST_FILENAME = "Radio52997_playlist.json";
	/**
	 * Per-activity cache file that is merged into the cache service's current file and then
	 * deleted each time the cache service connects.
	 */
	private final static String CACHE_FILENAME = "Radio52997_cache.dat";

	/**
	 * Name of the shared cache file that is made the cache service's current file on connect.
	 */
	public final static String CACHE_FILE = "audio_cache.dat";

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Vibrant swatch colour last received in onToolbarSwatchReady, used as the background of the
	 * music controls.
	 */
	private int toolbarColor;
	/**
	 * -1 means no colour yet, and onCreate replaces it with ColorNames.defaultColor. Share texts
	 * that find nothing else to say use the name of this colour.
	 */
	int accentColor = -1;
	/**
	 * Ringtone type (1 ringtone, 2 notification, 3 alarm) waiting for a permission, or -1. The
	 * value has to survive the round trip through permission dialogs and the system settings
	 * screen, because the callbacks that resume the request carry only a request code.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist index of the track the pending ringtone request applies to, or -1. It is set and
	 * cleared together with pendingRequestCode.
	 */
	private int pendingRequestValue = -1;

	/**
	 * Playlist shown in the list. When the service already holds a playlist with the same content,
	 * this field is pointed at the service's instance so that both share the current index and
	 * player state.
	 */
	private Playlist playlist;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private boolean cacheBound;
	private CacheBinding cacheBinding;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	private Toast toast = null;

	/**
	 * Tint used for the play, pause and stop icons and the title and time texts. The default holds
	 * until applyToolbarTheme finds a colour in the toolbar theme or receives one explicitly.
	 */
	private int playColor = 0xDFFFFFFF;
	private int toolbarAccentColor = 0xDFFFFFFF;

	/**
	 * Set once onServiceConnected runs. serviceBinding is set as soon as bindService is called, so
	 * onStart does not bind a second time while a connection is still on its way. onStop clears
	 * both flags.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	/**
	 * With these three flags off, populateContextMenu adds no ringtone, notification or alarm
	 * entries, and onContextItemSelected ignores those groups. Sharing stays on, both as a menu
	 * entry and as a toolbar action.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionVisible = true;

	private CacheSyncTask cacheTask;
	/**
	 * Flipped on every blink tick. It decides whether the next tick shows or hides the elapsed
	 * time.
	 */
	private boolean timeBlinkOn = false;
	private AudioCacheService cacheService;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation and compared with the no_track placeholder when playback stops.
	 */
	private String statusText;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the content of the track info dialog. They are filled before
	 * showDialog(2), read in onPrepareDialog, and saved in the instance state so the dialog can be
	 * rebuilt after a rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoShoutcast;
	String trackInfoYear;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Item whose track info is being fetched while the progress dialog shows. A non-null value
	 * saved across recreation makes onCreate treat the info dialog as open.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task, kept so that cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * URI of the last live stream whose listener stats failed to load. It is written from a task
	 * callback, hence volatile, and compared in isNewTrackInfoHtml to avoid fetching that address
	 * again.
	 */
	volatile String lastBadHtml;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * True when the resource arrays describe a playlist that must be expanded in the background
	 * rather than built directly. This decides whether onCreate loads, onRestart re-syncs and
	 * onStop saves.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	/**
	 * Set while the framework retains a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * True when refresh progress was requested while the refresh menu item did not exist yet, so
	 * onCreateOptionsMenu shows it later. refreshNeeded decides whether the refresh item stays in
	 * the menu at all.
	 */
	private boolean refreshProgressShown;
	private boolean refreshNeeded;
	private MenuItem refreshItem;

	/**
	 * Track index from the starting intent's AutoPlayTrack extra, or -1. It is used once by
	 * whichever comes first, the service connection or refreshPlaylistView, and then reset.
	 */
	private int autoPlayTrack = -1;
	private int displayRotation = -1;
	/**
	 * True while the track info dialog is meant to be on screen. Both dialog buttons clear it, and
	 * onCreate uses it to stop automatic reloading of the playlist.
	 */
	boolean showingTrackInfo;

	private static boolean defaultFlag = true;

	/**
	 * Static, so every instance of this activity shares one helper for the parent-reachability
	 * check.
	 */
	private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

	/**
	 * Binding callbacks for AudioService. On connect, the UI is first brought in line with the
	 * service. Then the service's playlist and this one are reconciled, and any pending auto-play
	 * request is carried out.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder is expected to be a ServiceBinder whose reference holds the service. Any
			// other binder type fails with a ClassCastException here.
			audioService = (AudioService) ((ServiceBinder) binder).reference.get();
			serviceBound = true;
			isTimeDisplayEnabled();
			syncPlaybackUi();
			// A track of this playlist that is paused is shown by blinking the elapsed time.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			if (playlist != null && audioService != null)
			{
				Playlist current = audioService.getPlaylist();
				// The service already holds tracks. If they are the same playlist as ours, the
				// activity switches to the service's instance and points the adapter at it, so
				// rows show the service's current track. An unrelated playlist in the service is
				// left alone.
				if (current != null && current.size() != 0)
				{
					if (playlist.isSameAs(current))
					{
						playlist = current;
						audioService.playerType = 3;
						audioService.setAutoPlay(isCachingEnabled());
						isCachingEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(current);
						}
					}
				}
				else
				{
					// The service has no playlist or an empty one, so it is given this activity's
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCachingEnabled());
				}
				isCachingEnabled();
				// An explicit track from the starting intent wins over a plain auto-play request.
				// For example, AutoPlayTrack 4 plays track 4 and clears both requests; without it,
				// autoPlayPending plays track 0.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared. audioService keeps pointing at the old object until
			// onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Binding callbacks for the audio cache service. On connect, the service is told which cache
	 * file to use, and the activity's own cache file is folded into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
			cacheBound = true;
			cacheService.setCurrentFile(CACHE_FILE);
			cacheService.mergeAndDeleteCache(CACHE_FILENAME);
			isCachingEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheBinding = null;
			isCachingEnabled();
		}
	};

	// toggles the elapsed time on and off while playback is paused
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Nothing happens until currentTimeView has been looked up. Because timeBlinkOn starts
			// false, the first tick hides the time; every later tick then alternates between
			// showing and hiding it.
			if (currentTimeView != null)
			{
				if (timeBlinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	/**
	 * Fixed feature switches for this screen: no seek bar, elapsed time on, now-playing text on,
	 * caching off. Each call site gets the same constant.
	 */
	private static boolean isSeekBarEnabled()
	{
		return false;
	}

	private static boolean isTimeDisplayEnabled()
	{
		return true;
	}

	private static boolean isNowPlayingTextEnabled()
	{
		return true;
	}

	private static boolean isCachingEnabled()
	{
		return false;
	}

	/**
	 * Repeat mode forced onto every playlist that arrives from the playlist manager.
	 */
	private static Playlist.RepeatMode getDefaultRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	private static String formatTime(int position)
	{
		return TimeFormatter.format(position);
	}

	private boolean isCachedFileAvailable(String filename)
	{
		// Needs a bound cache service and a non-empty name, and then checks that the file exists
		// at the path the service maps that name to.
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.getFilePath(filename)).exists();
	}

	/**
	 * Builds the text used when sharing an item. The title is followed by whichever of artist,
	 * album and year are present, and then by the URI for downloadable items. With no title, only
	 * the URI is used. Example: title "A", no artist, album "B", year "1999" gives "A (B, 1999)",
	 * which is then wrapped in the listening_to string. A null item or empty result returns "".
	 */
	private String describeItem(AudioItem item)
	{
		String result = "";
		if (item != null)
		{
			String title = item.title;
			String artist;
			String album;
			String year;
			boolean isArtist;
			boolean isAlbum;
			boolean isYear;

			if (title != null && title.length() > 0)
			{
				artist = item.artist;
				album = item.album;
				year = item.year;
				isArtist = (artist != null && artist.length() > 0);
				isAlbum = (album != null && album.length() > 0);
				isYear = (year != null && year.length() > 0);
				// The parentheses are only added when at least one detail exists, and the commas
				// only go between present parts.
				if (isArtist || isAlbum || isYear)
				{
					title += " (";
					if (isArtist)
					{
						title += artist;
						if (isAlbum)
						{
							title += ", " + album;
						}
						if (isYear)
						{
							title += ", " + year;
						}
					}
					else if (isAlbum)
					{
						title += album;
						if (isYear)
						{
							title += ", " + year;
						}
					}
					else if (isYear)
					{
						title += year;
					}
					title += ")";
				}
				// Downloadable items also carry their address, separated by one space.
				if (item.isDownloadable())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}
				result = title;
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					result = item.uri;
				}
			}
		}
		// An empty result stays empty so that callers can substitute their own fallback text.
		return result.length() > 0 ? getString(R.string.listening_to, result) : "";
	}

	/**
	 * Created along with the activity, so posted runnables run on the thread the activity was
	 * built on. Track info callbacks use it to touch dialogs and fields there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Second step of setting a ringtone: first it makes sure external storage may be written. If
	 * the permission is missing, either a rationale dialog is shown or the system request is made
	 * directly. The request code equals the ringtone type, so onRequestPermissionsResult can
	 * finish the job. If the permission is already granted, the sound is set now and the pending
	 * request is cleared.
	 */
	private void requestRingtonePermission(int ringtoneType, int listIndex)
	{
		pendingRequestCode = ringtoneType;
		pendingRequestValue = listIndex;
		if (ContextCompat.checkSelfPermission(Radio52997.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(Radio52997.this,
			                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_NEGATIVE:
									{
										pendingRequestCode = -1;
										pendingRequestValue = -1;
										break;
									}

									case DialogInterface.BUTTON_POSITIVE:
									{
										// The stored code is used rather than the parameter,
										// because the dialog callback runs later.
										ActivityCompat.requestPermissions(Radio52997.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									}

									default:
									{
										// dialog was dismissed, so make sure we clear flags here as well
										pendingRequestCode = -1;
										pendingRequestValue = -1;
										break;
									}
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								// dialog dismissed, clear pending states
								pendingRequestCode = -1;
								pendingRequestValue = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(Radio52997.this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		}
		else
		{
			// Types 1, 2 and 3 map to ringtone, notification and alarm. Any other value sets
			// nothing, but the pending request is still cleared.
			switch (ringtoneType)
			{
				case 1:
				{
					setRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2:
				{
					setRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3:
				{
					setRingtone(listIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingRequestValue = -1;
		}
	}

	private void loadPlaylist(long desiredAge)
	{
		// Asks the playlist manager to load the stored playlist file. desiredAge is passed as the
		// maximum age in milliseconds, and the result comes back as a PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED broadcast.
		Intent loadIntent = new Intent("velvomex.dubstep.music.ru.Radio52997.PlaylistManager.action.LOAD",
				null, this, Radio52997_PlaylistManager.class);
		loadIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS", desiredAge);
		this.startService(loadIntent);
	}

	/**
	 * Shows the info dialog for a live stream. The fetch is already over when this runs, so the
	 * pending markers are cleared first. The dialog work is posted to the handler so it runs on
	 * the activity's thread.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats)
	{
		pendingTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog (id 3) is removed before the info dialog (id 2) is
					// shown.
					removeDialog(3);
					String shoutcast;
					// Stats are compared by reference with the empty marker. With real stats, the
					// song title goes under the item title after a blank line, and five lines of
					// status, listeners, peak, maximum and bitrate fill the stats section.
					// Otherwise only the title is shown.
					if (stats != null && stats != ListenerStats.empty())
					{
						String lineSep = System.getProperty("line.separator");
						trackInfoTitle = (stats.getSongTitle().length() > 0 ?
								item.title + lineSep + lineSep + stats.getSongTitle() :
								item.title);
						shoutcast = (
								getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
										getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSep +
										getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSep +
										getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSep +
										getString(R.string.metadata_bitrate, stats.bitrate));
					}
					else
					{
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked, so onPrepareDialog hides those sections
					// for streams.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewTrackInfoHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Writes the mode to this playlist and to the service's playlist, which may be the same
	 * object. It also stores the mode's name under PLAYLIST_MODE, where getPlaylistMode reads it
	 * back. commit writes synchronously before the optional toast is shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastMsg)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = newShuffleMode;
		}
		Playlist p = null;
		if (audioService != null)
		{
			p = audioService.getPlaylist();
		}
		if (p != null)
		{
			p.shuffleMode = newShuffleMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", newShuffleMode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0)
		{
			showToast(toastMsg);
		}
	}

	/**
	 * Applies the repeat mode through the service's setter and to this playlist, and stores its
	 * name under REPEAT_MODE before showing the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMsg)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(newRepeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = newRepeatMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0)
		{
			showToast(toastMsg);
		}
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names of possible parent activities come from a resource array.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Whether a parent can be reached is decided by the shared static helper.
		return parentHelper.isReachable(this, "material");
	}

	/**
	 * One listener serves both buttons, and callers tell them apart by the which argument.
	 * Dismissing the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible at a time. Pause shows only while the service is
	 * playing and its playlist matches this one, so playback of another playlist leaves the play
	 * button here. Both buttons are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// display only the button that matches the current state
		boolean showPause = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null address that differs from the last failed one. Example: with lastBadHtml
	 * "x", "x" gives false and "y" gives true; null always gives false.
	 */
	private boolean isNewTrackInfoHtml(String html)
	{
		boolean result = false;
		if (html != null && html.equals(lastBadHtml) == false)
		{
			result = true;
		}
		return result;
	}

	/**
	 * First step of setting a ringtone on devices that restrict system settings. The request is
	 * stored, and on confirmation the system write-settings screen for this package opens with
	 * request code 50. onActivityResult then resumes with requestRingtonePermission if the
	 * permission was granted.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int listIndex)
	{
		pendingRequestCode = ringtoneType;
		pendingRequestValue = listIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingRequestCode = -1;
								pendingRequestValue = -1;
								break;
							}

							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								permissionIntent.setData(Uri.parse("package:velvomex.dubstep.music.ru"));
								startActivityForResult(permissionIntent, 50);
								break;
							}

							default:
							{
								pendingRequestCode = -1;
								pendingRequestValue = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRequestValue = -1;
					}
				});
	}

	/**
	 * Prepares a freshly loaded playlist before handing it to the service. When the service plays
	 * a different object that holds the same content, the service's current track is located in
	 * the new list, and the service's player state is copied over. A service playlist with
	 * unrelated content makes the method return without touching the service.
	 */
	private void setPlaylistInfoFromCurrent(Playlist arrivingPlaylist)
	{
		Playlist currentPlaylist;
		if (audioService != null && arrivingPlaylist != null)
		{
			currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null)
			{
				// set the current track index on the arriving playlist if this is the same playlist
				if (currentPlaylist.equals(playlist) == false)
				{
					if (currentPlaylist.isSameAs(arrivingPlaylist) == false)
					{
						return;
					}
					// the currently playing track may be somewhere else in the list, so find its index
					int index = currentPlaylist.getCurrentIndex();
					// The stored index is only trusted when it still points at the item the
					// service reports as current. Otherwise the item is searched in the arriving
					// list, by item first and then by address; if that fails the index stays -1
					// and no index is set.
					if (index == -1 || AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem()) == false)
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = arrivingPlaylist.indexOf(item);
							if (index == -1)
							{
								// fall back to searching by address
								index = arrivingPlaylist.indexOf(item.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (arrivingPlaylist.isValidIndex(index))
					{
						// set the index
						arrivingPlaylist.setCurrentIndex(index);
					}
				}
				// set the playlist state
				arrivingPlaylist.playerState = audioService.getState();
			}
			// Reached when the service had no playlist or a matching one, so the arriving list
			// replaces it.
			audioService.setPlaylist(arrivingPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Reuses one Toast object, created on first use, and only updates its text. Null or empty text
	 * shows nothing.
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

	/**
	 * -1 means no explicit colour, and the text colour of the toolbar theme is used instead; if
	 * the theme attribute is missing, playColor keeps its last value. The accent is then derived
	 * from the theme's tint for playColor. All controls get playColor through an SRC_IN filter,
	 * which keeps their shape and replaces their colour.
	 */
	private void applyToolbarTheme(int toolbarThemeColor)
	{
		if (toolbarThemeColor == -1)
		{
			int themeResId = ThemeAttrs.resolveAttribute(Radio52997.this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				Context themeStyle = ThemeAttrs.resolveTheme(Radio52997.this, themeResId);
				playColor = ThemeAttrs.getTextColor(themeStyle);
			}
		}
		else
		{
			playColor = toolbarThemeColor;
		}
		toolbarAccentColor = playColor;
		int themeResId = ThemeAttrs.resolveAttribute(Radio52997.this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			Context themeStyle = ThemeAttrs.resolveTheme(Radio52997.this, themeResId);
			toolbarAccentColor = ThemeAttrs.getTintColor(themeStyle, playColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
		{
			title.setTextColor(playColor);
		}
		TextView elapsedTime = (TextView) findViewById(R.id.time_current);
		if (elapsedTime != null)
		{
			elapsedTime.setTextColor(playColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null)
		{
			stop.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Final step of setting a sound. Each check that fails shows its own toast: storage not
	 * mounted, no playlist, invalid index, or a live stream. Only ringtones also require a phone
	 * radio. If every check passes, SetRingtoneService gets the item, the playlist folder and the
	 * type.
	 */
	private void setRingtone(int index, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				if (item != null)
				{
					if (item.type.isLiveStream() == false)
					{
						if (canSetRingtone() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_ITEM", item);
							setRingtoneIntent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(setRingtoneIntent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Plays one row: it marks the index as current, hands the playlist to the service with
	 * auto-play off, and sends the play action with the index. Nothing is sent when the adapter
	 * has no item there or the service is not bound, but the index is still set.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			item = adapter.getItem(index);
		}
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			serviceIntent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", index);
			this.startService(serviceIntent);
			// Dropping the cached view makes syncPlaybackUi set the title again, since it only
			// writes the title while trackTitleView is null.
			trackTitleView = null;
			// Without a binding, the same intent is used to bind, and the connection callback
			// syncs the UI. Otherwise the UI is synced right away.
			if (serviceBound == false)
			{
				serviceBinding = true;
				bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				syncPlaybackUi();
			}
		}
	}

	private void setTrackTitle(String title)
	{
		// The text is recorded even when the view cannot be found, so it can still be saved and
		// restored.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Accepts only the three RingtoneManager type constants. Any other value throws
	 * IllegalArgumentException instead of naming a type.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		int stringRes;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				stringRes = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				stringRes = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				stringRes = R.string.alarm_sound;
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(stringRes);
	}

	private static String getAnalyticsEventName()
	{
		// Lower-cases the type name, giving "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio52997_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
	 * afterwards. The name and the shuffle and repeat modes are handed over first through
	 * setLoadedPlaylist, and the array resource ids go with the intent. The answer is a
	 * PLAYLIST_EXPANDED or ERROR broadcast, and the refresh progress shown here is hidden on
	 * either, or in onStop.
	 */
	private void expandPlaylist()
	{
		// asynchronously expand the playlist
		Intent expandIntent = new Intent("velvomex.dubstep.music.ru.Radio52997.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio52997_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio52997/radio_playlist_327778_271569_52997";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();
		Radio52997_PlaylistManager.setLoadedPlaylist(expander.build());
		expandIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILES_RES_ID", R.array.Radio52997_track_files);
		expandIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio52997_track_titles);
		expandIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio52997_track_descriptions);
		expandIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio52997_track_types);
		expandIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(expandIntent);
		showRefreshProgress();
	}

	/**
	 * Binds the current playlist to the list: it creates the adapter on first use or swaps its
	 * playlist, then scrolls back to the position savePlaylistState stored. After that it handles
	 * a pending auto-play request, provided the service is bound.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				PlaylistAdapter adapter = new PlaylistAdapter(
						this, this, this, playlist,
						R.layout.audio_list_row_radio52997);
				recyclerView.setAdapter(adapter);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			// scroll to previous position
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				int restoredIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(restoredIndex);
				}
			}
			if (playlist != null && audioService != null)
			{
				if (autoPlayTrack >= 0)
				{
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// Auto-play starts only if the service reports stopped, or is paused on another
					// playlist. A track of this playlist that is paused stays paused. The request
					// is cleared either way.
					if (audioService.isStopped() || (audioService.isPaused() && (samePlaylist == false)))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					// Same rule as for an explicit track, but it starts from track 0 and only
					// clears autoPlayPending.
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && (samePlaylist == false)))
					{
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
	}

	private SharedPreferences getAudioPreferences()
	{
		// Named preferences file that holds the shuffle and repeat modes. It is separate from the
		// activity's own getPreferences file, which keeps list position and player state.
		return this.getSharedPreferences("velvomex.dubstep.music.ru.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored shuffle mode wins. Without one, the mode comes from this playlist, then from the
	 * service, and finally SEQUENTIAL. A stored name that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode result = null;
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			String storedMode = preferences.getString("PLAYLIST_MODE", null);
			if (storedMode != null)
			{
				result = Playlist.ShuffleMode.valueOf(storedMode);
			}
		}
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else
			{
				if (audioService != null)
				{
					result = audioService.getShuffleMode();
				}
				else
				{
					result = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return result;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, so
	 * refreshPlaylistView can scroll back there. It also stores the playlist's player state name
	 * and current index; these need a playlist whose playerState is set.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
			{
				index = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// Compares content with isSameAs, not identity, so a copy of this playlist held by the
		// service counts as playing it.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	private boolean canWriteSettings()
	{
		// Before API 23 there is no separate settings permission, so the result is always true.
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23)
		{
			result = Settings.System.canWrite(Radio52997.this);
		}
		return result;
	}

	private boolean canSetRingtone()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Only devices with a phone radio can set a ringtone. A missing TelephonyManager is
		// treated as allowed.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void startBlinking()
	{
		if (blinkHelper != null)
		{
			blinkHelper.start();
		}
	}

	private void stopBlinking()
	{
		// Stops the timer only once the time view is known, and leaves the time visible even if
		// the last tick had hidden it.
		if (blinkHelper != null && currentTimeView != null)
		{
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		// Puts the seek bar and the time text back to zero.
		setTimeText("0:00");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Every broadcast receiver of this screen registers through this local manager in onStart.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio52997_activity_title);

		// make sure our layout is inflated
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps whatever id the inflated layout declares instead of replacing it with
			// one from the stub.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// No null check follows, so the content layout must contain the recycler view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// put the default accent color into place
		if (accentColor == -1)
		{
			accentColor = ColorNames.defaultColor(this);
		}

		boolean showingInfo;
		// When the activity is recreated, the dialog and refresh state comes back. A fetch that
		// was still running also counts as an open dialog, which keeps the playlist from being
		// reloaded automatically below.
		if (savedInstanceState != null)
		{
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				showingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			showingInfo = false;
		}

		// handle the intent that started this activity
		Intent startIntent = getIntent();
		// The auto-play extra is only read on a fresh start, so a recreation after rotation does
		// not start the track again.
		if (startIntent != null && savedInstanceState == null)
		{
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If no load or expansion is running, expandable resources are loaded from the saved file.
		// Otherwise the playlist is built synchronously here. A background operation that is
		// already running, for example one started by an earlier instance, is not repeated.
		if (Radio52997_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			// expand resources to playlist in the background
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio52997_track_types,
					R.array.Radio52997_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, so a stored copy up to one day old is
				// accepted. While the info dialog is open, 0 is passed instead.
				long desiredAge = 86400000L;
				if (showingTrackInfo || showingInfo)
				{
					// no auto-reloading while the dialog is open
					desiredAge = 0;
				}
				loadPlaylist(desiredAge);
			}
			else
			{
				// build the playlist directly from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio52997/radio_playlist_327778_271569_52997";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(
						this,
						R.array.Radio52997_track_files, R.array.Radio52997_track_titles, R.array.Radio52997_track_descriptions,
						R.array.Radio52997_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = this.getClass().getName();
				// A directly built playlist needs no manager round trip, so the view is bound at
				// once.
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// this is the first time this activity has been created
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio52997_track_types,
						R.array.Radio52997_track_files);
				// Only the flags are recomputed. The running operation will report back through
				// its broadcast.
				refreshNeeded = playlistExpandable;
			}
			if (Radio52997_PlaylistManager.isExpanding(this))
			{
				// show progress in place of the menu refresh item
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		// Display rotation at creation time.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 asks for colours from the toolbar theme until a swatch colour arrives.
		applyToolbarTheme(-1);
	}

	/**
	 * Dialog 2 is the track info view, whose inflated layout is kept in trackInfoView so
	 * onPrepareDialog and onSaveInstanceState can reach it. Dialog 3 is an indeterminate progress
	 * dialog shown while the info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			}

			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the fetch and forgets the item,
						// so the dialog is not restarted after a rotation.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							// dismiss this dialog since the user canceled it
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Shows sharing as an always-visible action with its own icon, or removes it. The refresh item
	 * is kept only when the playlist can be refreshed. Its reference is kept so
	 * showRefreshProgress can turn it into a progress view, and progress that was requested before
	 * the menu existed is applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// set up options menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareActionVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// see if refresh progress needs to be shown instead of the refresh menu option
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshProgressShown)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the content ad again when the delayed ad load fires.
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	@Override
	protected void onDestroy()
	{
		// The running info task is cancelled and the service reference dropped before the activity
		// is destroyed.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Items that set handled are consumed here; all others go on to the superclass. The shuffle
	 * entries change the mode and still fall through, and the repeat entries only count as handled
	 * when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					this.startService(stopIntent);
				}
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// The scroll position is saved before the playlist is rebuilt, so the rebuilt list
				// can scroll back to it.
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.share:
			{
				// Builds the share text from the service's now-playing text, skipping the no_track
				// placeholder, plus the address of a downloadable track. Without a service track
				// it describes this playlist's current item, and as a last resort it names the
				// accent colour. Example: now-playing "Song" for a downloadable item gives
				// listening_to("Song") + " " + uri.
				String shareText = "";
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0
							&& !nowPlayingText.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isDownloadable())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = describeItem(playlist.getCurrentItem());
				}
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to,
							(ColorNames.getName(this, accentColor)));
				}
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(share);
				handled = true;
				break;
			}

			default:
			{
				break;
			}
		}

		if (!handled)
		{
			// The result of the superclass decides for items not handled above.
			boolean superResult = super.onOptionsItemSelected(item);
			if (superResult)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Scroll position and player state are saved every time the activity leaves the
		// foreground.
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields. Dialog 3 starts the fetch for pendingItem, so
	 * its work begins each time the progress dialog is shown, including after recreation.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
			{
				// Nothing is filled while the dialog is not meant to be shown or its view has not
				// been inflated.
				if (!showingTrackInfo || trackInfoView == null) break;
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}
				// Each metadata section has a heading, a divider line and a text. All three are
				// shown together when the field is non-empty and hidden together otherwise. The
				// same pattern repeats for artist, album, year, stream stats and description.
				View label = trackInfoView.findViewById(R.id.artist_heading);
				View labelLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (label != null)
					{
						label.setVisibility(View.VISIBLE);
					}
					if (labelLine != null)
					{
						labelLine.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (label != null)
					{
						label.setVisibility(View.GONE);
					}
					if (labelLine != null)
					{
						labelLine.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				label = trackInfoView.findViewById(R.id.album_heading);
				labelLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (label != null)
					{
						label.setVisibility(View.VISIBLE);
					}
					if (labelLine != null)
					{
						labelLine.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (label != null)
					{
						label.setVisibility(View.GONE);
					}
					if (labelLine != null)
					{
						labelLine.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				label = trackInfoView.findViewById(R.id.year_heading);
				labelLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (label != null)
					{
						label.setVisibility(View.VISIBLE);
					}
					if (labelLine != null)
					{
						labelLine.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (label != null)
					{
						label.setVisibility(View.GONE);
					}
					if (labelLine != null)
					{
						labelLine.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				label = trackInfoView.findViewById(R.id.shoutcast_heading);
				labelLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (label != null)
					{
						label.setVisibility(View.VISIBLE);
					}
					if (labelLine != null)
					{
						labelLine.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (label != null)
					{
						label.setVisibility(View.GONE);
					}
					if (labelLine != null)
					{
						labelLine.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				label = trackInfoView.findViewById(R.id.description_heading);
				labelLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (label != null)
					{
						label.setVisibility(View.VISIBLE);
					}
					if (labelLine != null)
					{
						labelLine.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null)
						{
							// Restoring the saved scroll offset is posted so it runs after the
							// dialog's views are laid out and the text has a height.
							scroll.post(new Runnable()
							{
								@Override
								public void run()
								{
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (label != null)
					{
						label.setVisibility(View.GONE);
					}
					if (labelLine != null)
					{
						labelLine.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				break;
			}
			case 3:
			{
				// Live streams fetch listener stats, unless their address failed before. Files
				// read tag metadata from an asset or a remote address. With no item, the progress
				// dialog is simply removed.
				final AudioItem item = pendingItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String trackUri = item.uri;
						if (isNewTrackInfoHtml(trackUri))
						{
							pendingItem = item;
							RemoteInfoTask2 task = new RemoteInfoTask2(new RemoteInfoTask2.DownloadListener()
							{
								@Override
								public void onStatsLoaded(ListenerStats stats)
								{
									showTrackInfo(item, stats);
								}

								@Override
								public void onError(String html, int code)
								{
									// Recording the failing address makes isNewTrackInfoHtml
									// return false for it. The next request for this item then
									// shows the dialog at once, without listener stats, instead of
									// fetching again. The empty stats that follow show this one.
									lastBadHtml = item.uri;
								}
							});
							// Kept so that cancelling the progress dialog or destroying the
							// activity can cancel this fetch.
							pendingTask = task;
							task.execute(trackUri);
						}
						else
						{
							// known bad address: show the item without listener stats
							showTrackInfo(item, ListenerStats.empty());
						}
					}
					else
					{
						pendingItem = item;
						TrackInfoListener listener = new TrackInfoListener()
						{
							@Override
							public void onTrackInfo(TrackInfo result)
							{
								// The tag values are copied out and the UI work is posted to the
								// handler. A null result counts as an error.
								if (result != null && handler != null)
								{
									final String trackAlbum = result.album;
									final String trackArtist = result.artist;
									final String trackYear = result.year;
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
											pendingTask = null;
											pendingItem = null;
											String title = item.title;
											// Null tag values become "", so onPrepareDialog hides
											// those sections.
											if (title == null) title = "";
											String album = trackAlbum;
											if (album == null) album = "";
											String artist = trackArtist;
											if (artist == null) artist = "";
											String year = trackYear;
											if (year == null) year = "";
											trackInfoTitle = title;
											trackInfoAlbum = album;
											trackInfoArtist = artist;
											trackInfoYear = year;
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
								else
								{
									// a file that could not be read
									onTaskError();
								}
							}

							// Clears the pending markers at once and posts the removal of the
							// progress dialog together with an error toast that names the track.
							void onTaskError()
							{
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
											showToast(getString(R.string.error_getting_item_info,
													item.title));
										}
									});
								}
								pendingTask = null;
								pendingItem = null;
							}
						};
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							pendingTask = task;
							try
							{
								String uri = item.uri;
								// Asset tracks live below the playlist folder when one is set.
								// Example: folder "music" and uri "a.mp3" open "music/a.mp3".
								String folder = (playlist != null ? playlist.folder : null);
								if (folder != null && !"".equals(folder))
								{
									uri = folder + "/" + uri;
								}
								AssetFileDescriptor afd = getAssets().openFd(uri);
								task.execute(afd);
							}
							catch (IOException io)
							{
								// If the asset cannot be opened, the fetch is given up with the
								// same dialog removal and toast as a failed task.
								io.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
											showToast(getString(R.string.error_getting_item_info, item.title));
										}
									});
								}
							}
						}
						else
						{
							RemoteInfoTask task = new RemoteInfoTask(listener);
							pendingTask = task;
							task.execute(item.uri);
						}
					}
				}
				else
				{
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are re-synced with the playlist manager on return. An expanded
		// but unsaved playlist is expanded again, a saved one is loaded with the one-day age
		// limit, and other states are left alone.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio52997_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining an instance. onPause clears the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * pendingItem is only written when set, so onCreate can tell from its presence whether a fetch
	 * was running. The scroll offset is read live from the info view while the dialog shows;
	 * otherwise the stored field keeps its last value.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// bind to the AudioService
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds with the START action and player type 3 unless a binding already exists or is in
		// progress. The connection callback then syncs the UI.
		if (serviceBound == false && serviceBinding == false)
		{
			serviceBinding = true;
			Intent serviceIntent = new Intent("velvomex.dubstep.music.ru.audio.action.START",
					null, this, AudioService.class);
			serviceIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null. onStop unregisters
		// it and nulls the field, so registration is never doubled.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED");
			filter.addAction("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED");
			filter.addAction("velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED");
			filter.addAction("velvomex.dubstep.music.ru.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_SET");
			filter.addAction("velvomex.dubstep.music.ru.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("velvomex.dubstep.music.ru.Radio52997.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("velvomex.dubstep.music.ru.Radio52997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("velvomex.dubstep.music.ru.Radio52997.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("velvomex.dubstep.music.ru.Radio52997.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("velvomex.dubstep.music.ru.Radio52997.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Brings the UI in line with a service that was bound already.
		syncPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		// save the playlist to disk unless there's a playlist operation in progress
		super.onStop();
		// Skipped while the manager is saving or expanding, so a save is not started during
		// another playlist operation.
		if (playlistExpandable && !Radio52997_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding also covers a binding that is still in progress, and both flags are cleared so
		// the next onStart binds again.
		if (serviceBound || serviceBinding)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		stopBlinking();
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped, so they are looked up again, and the title is refreshed on the
		// next sync.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantSwatchRgb, int toolbarColor)
	{
		// -1 means no swatch was found, and the control background is left as it is. The parameter
		// toolbarColor shadows the field, so this.toolbarColor is the stored swatch while the tint
		// uses the parameter.
		if (vibrantSwatchRgb != -1)
		{
			this.toolbarColor = vibrantSwatchRgb;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarTheme(toolbarColor);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Returning from the write-settings screen opened with code 50. If writing is now allowed
		// and a request is still stored, it continues with the storage permission check; otherwise
		// the request is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingRequestValue != -1)
				{
					requestRingtonePermission(pendingRequestCode, pendingRequestValue);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRequestValue = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 are the ringtone types used as request codes in requestRingtonePermission.
		// A grant sets the stored track's sound, and other codes go to the superclass.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				// pass to super
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is cleared after every result, whether granted, denied or unrelated.
		pendingRequestCode = -1;
		pendingRequestValue = -1;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// Supplies the content layout to the superclass.
		setContentView(R.layout.audio_main);
	}

	// helper functions to synchronize UI following an orientation change

	private void syncPlaybackUi()
	{
		if (audioService != null)
		{
			if (isPlayingThisPlaylist())
			{
				if (audioService.hasTrack())
				{
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					String timeText = "0:00";
					int progress = audioService.getPosition();
					if (progress != -1)
					{
						timeText = TimeFormatter.format(progress);
					}
					setTimeText(timeText);
					if (audioService.isPlaying() && currentTimeView != null)
					{
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					setTimeText("0:00");
				}
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void savePlaylist()
	{
		// The playlist is handed to the manager through setLoadedPlaylist before the save intent
		// starts, so the SAVE request finds it.
		Intent saveIntent = new Intent("velvomex.dubstep.music.ru.Radio52997.PlaylistManager.action.SAVE",
				null, this, Radio52997_PlaylistManager.class);
		saveIntent.putExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// hand the current playlist to the playlist manager so it can be saved
		Radio52997_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	private void showRefreshProgress()
	{
		// show progress indicator on refresh menu item if the menu is visible
		// otherwise just set a flag to show the progress indicator when the
		// menu is next shown
		boolean setNeedsDisplay = false;
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
		else
		{
			setNeedsDisplay = true;
		}
		// The flag stays true only when the progress could not be shown yet. It is saved across
		// recreation and applied in onCreateOptionsMenu.
		refreshProgressShown = setNeedsDisplay;
	}

	private void hideRefreshProgress()
	{
		// Collapses the progress view if there is one and drops any deferred request.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshProgressShown = false;
	}

	// Handlers
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
				case R.id.stop:
				{
					if (audioService != null)
					{
						Intent stopIntent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				}

				case R.id.play:
				{
					if (audioService != null)
					{
						// Play hands over this playlist and starts at its current index, or at 0
						// when there is no playlist.
						audioService.setPlaylist(this.playlist);
						audioService.playerType = 3;
						Intent serviceIntent = new Intent(audioService.getPlayAction(),
								null, this, audioService.getClass());
						serviceIntent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX",
								(playlist != null ? playlist.getCurrentIndex() : 0));
						serviceIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
						this.startService(serviceIntent);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}

				case R.id.pause:
				{
					if (audioService != null)
					{
						Intent pauseIntent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				}

				case R.id.prev:
				{
					if (isPlayingThisPlaylist())
					{
						Intent previousIntent = new Intent(audioService.getPreviousAction(),
								null, this, audioService.getClass());
						startService(previousIntent);
					}
					else
					{
						if (playlist != null)
						{
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}

				case R.id.next:
				{
					if (isPlayingThisPlaylist())
					{
						Intent nextIntent = new Intent(audioService.getNextAction(),
								null, this, audioService.getClass());
						startService(nextIntent);
					}
					else
					{
						if (playlist != null)
						{
							playlist.next(Playlist.AdvanceMode.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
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
					if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
					}
					break;
				}

				case R.id.indicator_repeat:
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					if (playlist != null && playlist.repeatMode != null)
					{
						repeatMode = playlist.repeatMode;
					}
					// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast. A
					// missing playlist or mode counts as OFF.
					switch (repeatMode)
					{
						case OFF:
						{
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
							break;
						}

						case ONE_TRACK:
						{
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
							break;
						}

						case ALL_TRACKS:
						{
							setRepeatMode(Playlist.RepeatMode.OFF,
									getString(R.string.repeat_is_off));
							break;
						}
					}
					break;
				}
			}
		}
	}

	@Override
	public void onTrackClicked(int index)
	{
		// A negative index means no row and is ignored.
		if (index < 0)
		{
			return;
		}
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void populateContextMenu(ContextMenu menu, int index)
	{
		// Each entry uses the playlist index as its item id and the action as its group: 6 is
		// track info, 1 to 3 the sounds, 4 sharing. Entries are only added for a valid index, and
		// the info entry needs a non-null item.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && canSetRingtone())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id carries the playlist index and the group id the action. An id of -1 and unknown
	 * groups go to the superclass, and all handled groups return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		boolean result = true;

		int index = menuItem.getItemId();
		if (index != -1)
		{
			switch (menuItem.getGroupId())
			{
				case 6:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(index);
						if (item != null)
						{
							item.type.isLiveStream();
							// Storing the item and showing dialog 3 starts the fetch in
							// onPrepareDialog.
							pendingItem = item;
							showDialog(3);
						}
					}
					break;
				}

				case 1:
				{
					if (ringtoneMenuEnabled)
					{
						// Without the system settings permission, that is asked for first; the
						// storage permission check follows in either case.
						if (canWriteSettings())
						{
							requestRingtonePermission(1, index);
						}
						else
						{
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				}

				case 2:
				{
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestRingtonePermission(2, index);
						}
						else
						{
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				}

				case 3:
				{
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestRingtonePermission(3, index);
						}
						else
						{
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				}

				case 4:
				{
					if (shareMenuEnabled)
					{
						Intent intent = null;

						if (playlist != null)
						{
							AudioItem item = playlist.getItem(index);
							if (item != null)
							{
								// Uses the item's description and falls back to naming the accent
								// colour when the description is empty.
								String shareText = describeItem(item);
								if (shareText.length() == 0)
								{
								    shareText = getString(R.string.listening_to,
										    (ColorNames.getName(this, accentColor)));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				}

				// download and play
				case 11:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(index);
						if (item != null && item.isDownloadable() && item.type.isLiveStream() == false)
						{
							// Download and play: a PLAY intent for this index and playlist is
							// wrapped in a PendingIntent and given to the cache service, directly
							// or through a DOWNLOAD intent, to run after the download. It also
							// carries a PendingIntent for loading the stored playlist file.
							// Separate request codes keep the two PendingIntents distinct.
							int requestCode = RequestCodes.next();
							Playlist tempPlaylist = playlist;
							String itemTitle = item.title;
							Intent playItemIntent = new Intent("velvomex.dubstep.music.ru.audio.action.PLAY", null,
									Radio52997.this, AudioService.class);
							playItemIntent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", index);
							playItemIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
							if (tempPlaylist != null)
							{
								playItemIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_ID", tempPlaylist.id);
							}
							playItemIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_MANAGER_PREFIX",
									Radio52997_PlaylistManager.getActionPrefix());
							if (itemTitle != null && !itemTitle.isEmpty())
							{
								playItemIntent.putExtra("velvomex.dubstep.music.ru.extra.TITLE", itemTitle);
							}
							Intent loadIntent = Radio52997_PlaylistManager.createLoadIntent(
									Radio52997.this, PLAYLIST_FILENAME);
							PendingIntent loadPendingIntent = PendingIntent.getService(this,
									RequestCodes.next(), loadIntent, 0);
							playItemIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
									playItemIntent, 0);
							if (pendingIntent != null)
							{
								if (cacheService != null)
								{
									cacheService.downloadFile(item.uri, false, true, pendingIntent);
								}
								else
								{
									Intent downloadIntent = new Intent(
											"velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", item.uri);
									downloadIntent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", true);
									downloadIntent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}

				// download only
				case 12:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(index);
						if (item != null && item.isDownloadable() && item.type.isLiveStream() == false)
						{
							// Download only: a bound cache service is called directly, otherwise
							// it is started with a DOWNLOAD intent that has auto-play off.
							if (cacheService != null)
							{
								cacheService.download(item.uri);
							}
							else
							{
								Intent downloadIntent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("velvomex.dubstep.music.ru.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				}

				case 13:
				{
					// Cancelling needs a bound cache service; without one nothing happens.
					if (playlist != null && cacheService != null)
					{
						AudioItem item = playlist.getItem(index);
						if (item != null)
						{
							cacheService.cancelDownload(item.uri);
						}
					}
					break;
				}

				case 14:
				case 15:
				{
					// Groups 14 and 15 both play the row.
					playTrack(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case 16:
				{
					// Pause and stop act only when the row is the service's current track of this
					// playlist, so they cannot interrupt another playlist.
					if (audioService != null && playlist != null
							&& (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				}

				case 17:
				{
					if (audioService != null && playlist != null
							&& (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				}

				case 18:
				{
					if (audioService != null && playlist != null)
					{
						// Stops playback when the row is the current track, and resets its
						// download progress to 0 when the cache service is bound. The rows redraw
						// only if something changed.
						boolean changed = false;
						if ((playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (cacheService != null)
							{
								cacheService.setDownloadProgress(playlist.getItem(index).uri, 0);
							}
							changed = true;
						}
						else if (cacheService != null)
						{
							cacheService.setDownloadProgress(playlist.getItem(index).uri, 0);
							changed = true;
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

				case 19:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(index);
						if (item != null)
						{
							// Deletes the cached file, either through the bound cache service or
							// with a DELETE intent.
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(item.uri);
							}
							else
							{
								Intent deleteIntent = new Intent("velvomex.dubstep.music.ru.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("velvomex.dubstep.music.ru.extra.FROM_URI", item.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				}

				default:
				{
					result = super.onContextItemSelected(menuItem);
					break;
				}
			}
		}
		else
		{
			result = super.onContextItemSelected(menuItem);
		}

		return result;
	}

	/**
	 * Shows the playback position and reschedules itself every 1000 ms while the service is
	 * playing, so it stops by itself on pause or stop. It uses the seek bar when that has been
	 * looked up, and only the time text otherwise.
	 */
	private Runnable progressRunnable =
			new Runnable()
			{
				@Override
				public void run()
				{
					if (audioService != null)
					{
						if (seekBar != null)
						{
							int progress = audioService.getPosition();
							if (progress != -1)
							{
								seekBar.setProgress(progress);
								setTimeText(formatTime(progress));
							}
							else
							{
								seekBar.setProgress(progress);
								setTimeText("0:00");
							}
							if (audioService.isPlaying())
							{
								seekBar.postDelayed(progressRunnable, 1000);
							}
						}
						else
						{
							isTimeDisplayEnabled();
							int progress = audioService.getPosition();
							if (progress != -1)
							{
								setTimeText(formatTime(progress));
							}
							else
							{
								setTimeText("0:00");
							}
							if (audioService.isPlaying())
							{
								// setTimeText above has looked up currentTimeView, and the next
								// run is scheduled on it.
								currentTimeView.postDelayed(progressRunnable, 1000);
							}
						}
					}
				}
			};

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
	 * Reacts to the playlist manager's answers. A loaded or expanded playlist replaces this one, a
	 * missing stored copy triggers an expansion, and an expansion error ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// reassign is decided before the playlist field changes, since the check compares the
			// service's playlist with the old one: no playlist or the same content means the new
			// list should replace it.
			boolean reassign = false;
			if ("velvomex.dubstep.music.ru.Radio52997.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
				{
					reassign = true;
				}
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loaded = Radio52997_PlaylistManager.getLoadedPlaylist();
				if (loaded != null)
				{
					// The loaded list gets the default repeat mode and the stored shuffle mode,
					// takes over the service's position, is shown, and is saved again.
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistInfoFromCurrent(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (reassign)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isSeekBarEnabled();
					isTimeDisplayEnabled();
					syncPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
					isCachingEnabled();
				}
				return;
			}
			if ("velvomex.dubstep.music.ru.Radio52997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable stored copy, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
				return;
			}
			if ("velvomex.dubstep.music.ru.Radio52997.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
				{
					reassign = true;
				}
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loaded = Radio52997_PlaylistManager.getLoadedPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistInfoFromCurrent(playlist);
					refreshPlaylistView();
					if (reassign)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCachingEnabled();
				}
				// The refresh progress ends once expansion has finished, even if no playlist came
				// back.
				hideRefreshProgress();
				return;
			}
			if (!"velvomex.dubstep.music.ru.Radio52997.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "velvomex.dubstep.music.ru.Radio52997.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusExtra = intent.getStringExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS");
				if (statusExtra != null)
				{
					// The status extra must name a PlaylistStatus constant, or valueOf throws.
					// Only ERROR_EXPANDING changes the UI.
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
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
			isCachingEnabled();
		}
	}

	/**
	 * Mirrors playback broadcasts in the controls. Every broadcast is ignored while the service
	 * plays another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			if ("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("velvomex.dubstep.music.ru.extra.STATE");
				intent.getIntExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 0);
				// The STATE extra must be present and name a PlaybackState, or valueOf throws.
				// Preparing resets time and progress and shows pause; Stopped resets and clears
				// the title; Playing resyncs; Paused shows play and blinks the time. The rows are
				// redrawn after every state change.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is cleared unless it already shows the no_track placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						isSeekBarEnabled();
						isTimeDisplayEnabled();
						syncPlaybackUi();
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
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position extra defaults to 0 and updates the seek bar when there is one,
					// and always the time text.
					int position = intent.getIntExtra("velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(formatTime(position));
					return;
				}
				isTimeDisplayEnabled();
				int position = intent.getIntExtra("velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);
				setTimeText(formatTime(position));
				return;
			}
			if ("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isNowPlayingTextEnabled();
				String text = intent.getStringExtra("velvomex.dubstep.music.ru.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder. Text that arrives while the service
				// is stopped blanks the title, unless the title already is the placeholder.
				// Example: stopped with title "Song", new text "X" shows "".
				if (text != null && text.length() != 0)
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				else
				{
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			if (!"velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED".equals(action)
					&& "velvomex.dubstep.music.ru.broadcast.ERROR".equals(action))
			{
				// On an error broadcast the title shows the error message when one is given.
				String errorMessage = intent.getStringExtra("velvomex.dubstep.music.ru.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// brings the cache states of the playlist items in line with the player and the stored files
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		/**
		 * Activity whose playlist and services are reconciled. It must be set before the task
		 * runs.
		 */
		Radio52997 radio;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			// For each playlist item known to the cache, the cached flag is cleared unless the
			// device is on wifi and the file exists, and DOWNLOADED entries are promoted or reset.
			// With a service, queued downloads also start when allowed, stale playing entries are
			// stopped, and the current track takes the service's state. The loops stop early once
			// the task is cancelled.
			boolean dataChanged = false;
			if (radio.playlist != null && radio.cacheService != null)
			{
				boolean onWifi = NetworkState.isWifi();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (radio.audioService != null)
				{
					boolean isCurrentPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					AudioItem audioServiceCurrentItem = (isCurrentPlaylist ? radio.audioService
							.getCurrentItem() : AudioItem.empty());
					int size = radio.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = radio.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(audioServiceCurrentItem);
							if (radio.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = radio.cacheService.getCacheItem(uri);
								if (cacheItem.cached)
								{
									// Example: an entry marked cached while not on wifi, or whose
									// file is gone, loses its flag.
									if (!(onWifi && radio.isCachedFileAvailable(cacheItem.fileName)))
									{
										radio.cacheService.setItemFlag(uri, false);
										dataChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (onWifi && radio.isCachedFileAvailable(cacheItem.fileName))
									{
										radio.cacheService.setItemFlag(uri, true);
									}
									else
									{
										// reset status so the item can be deleted
										radio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									dataChanged = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// start any downloads that are already queued when downloads are allowed
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										radio.cacheService.download(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentItem))
								{
									radio.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									dataChanged = true;
								}
							}
							if (isCurrentPlaylist && isCurrentItem)
							{
								CacheItem.CacheState newState;
								// The current track becomes STREAMING or PLAYING while playing,
								// PAUSED while paused, and is left as it is in any other state.
								if (radio.audioService.isPlaying())
								{
									if (radio.audioService.isStreaming())
									{
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!radio.audioService.isPaused())
									{
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								radio.cacheService.setItemStatus(uri, newState);
								dataChanged = true;
							}
						}
					}
				}
				else
				{
					// Without a player, only the cached flags and finished downloads are
					// reconciled.
					int size = radio.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = radio.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (radio.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = radio.cacheService.getCacheItem(uri);
								if (cacheItem.cached)
								{
									if (onWifi && radio.isCachedFileAvailable(cacheItem.fileName))
									{
										continue;
									}
									radio.cacheService.setItemFlag(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (onWifi && radio.isCachedFileAvailable(cacheItem.fileName))
									{
										radio.cacheService.setItemFlag(uri, true);
									}
									else
									{
										// reset status so the item can be deleted
										radio.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								dataChanged = true;
							}
						}
					}
				}
			}
			else if (radio.playlist != null)
			{
				AudioCacheService service = radio.cacheService;
			}
			return new Boolean(dataChanged);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// The rows are redrawn only when an entry changed and the task was not cancelled.
			Boolean dataChanged = (Boolean) result;
			if (!isCancelled() && dataChanged && radio.recyclerView != null)
			{
				// tell adapter to refresh
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
