/*
 * Runs a radio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and drives playback by sending action intents to a bound AudioService. onCreate
 * builds the playlist straight from string-array resources, or, when Playlist.isExpandable says
 * so, asks Radio52993_PlaylistManager to load or expand it; those results come back as local
 * broadcasts. onStart binds AudioService and registers receivers for service state,
 * playlist-manager and ringtone broadcasts, and onStop undoes both. When the service holds the
 * same list, the activity adopts the service's Playlist object so indexes and player state agree.
 * Track details go through a progress dialog (id 3) that runs a lookup, then an info dialog (id 2)
 * filled from the trackInfo fields.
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
 * Acts as the click listener for the control views and as the PlaylistAdapter row and context-menu
 * listener, so list taps and context menus arrive in this class.
 */
public class Radio52993 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean controlsEnabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the "material" parent can be
	 * reached from this activity.
	 */
	private static AndromoActivity.ParentHelper themeChecker = new AndromoActivity.ParentHelper();
	/**
	 * -1 means not yet chosen. onCreate replaces it with ColorNames.defaultColor, and the share
	 * paths turn it into a name with ColorNames.getName for their fallback text.
	 */
	int themeColor = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set true whenever the
	 * playlist is expandable and is carried across recreation in the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Result of Playlist.isExpandable over the track type and file arrays. When true, the playlist
	 * goes through Radio52993_PlaylistManager: load, expand, save on stop and reload on restart.
	 * Otherwise onCreate builds it directly.
	 */
	private boolean playlistExpandable;

	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private MenuItem refreshItem;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar progressBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private View trackInfoView;
	private boolean autoPlayOnStart;
	/**
	 * Track to start once both the list and the service are ready; -1 means none. It is read from
	 * the "AutoPlayTrack" extra only on a fresh create, and reset to -1 once refreshList or the
	 * service connection uses it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * With permissionRequestCode below, holds a ringtone, notification or alarm request while
	 * permission dialogs or the system settings screen are open. -1 in either means nothing is
	 * pending, and each path that ends the request sets both back to -1.
	 */
	private int pendingTrackIndex = -1;
	private int permissionRequestCode = -1;
	private int displayRotation = -1;
	private int toolbarSwatch;
	/**
	 * Holds the uri of the last live stream whose stats lookup reported no page, so hasNewHtml can
	 * skip that stream next time. It is saved under "LastBad7Html". Being volatile, a write from a
	 * lookup callback is seen by later reads on any thread.
	 */
	volatile String lastBadHtml;
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * applyToolbarTheme replaces this starting value with the toolbar text colour when the theme
	 * attribute resolves. It then tints the play, pause and stop buttons and the title and time
	 * text with it.
	 */
	private int controlColor = -536870913;
	private int controlAccentColor = -536870913;
	/**
	 * Vertical scroll of the info dialog's ScrollView. It is saved only while that dialog is
	 * showing and restored in onPrepareDialog. It is reset to 0 whenever new info is loaded, so a
	 * fresh dialog opens at the top.
	 */
	int trackInfoScrollY;
	private AudioService audioService;
	/**
	 * serviceBound means connected; serviceBinding means bindService has been called. onStart
	 * binds only when both are false, and onStop unbinds when either is true, so a bind still in
	 * progress is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * True while the info dialog (id 2) should be shown. Its OK button and cancel clear it, and
	 * onCreate reads it to choose the playlist load age.
	 */
	boolean showingTrackInfo;
	/**
	 * Last text passed to setTrackTitle. It is kept even when the title view is missing, so it can
	 * be saved and shown again after recreation.
	 */
	private String statusText;
	/**
	 * Item whose details are being fetched; non-null means the progress dialog's lookup has not
	 * finished. It is saved as a Parcelable so the lookup can resume after recreation. The lookup
	 * results and the progress dialog's cancel clear it.
	 */
	AudioItem trackInfoItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Running lookup task. The progress dialog's cancel listener and onDestroy cancel it, and it
	 * is set back to null when a result or an error arrives.
	 */
	TrackInfoTask trackInfoTask;
	private CacheSyncTask cacheTask;
	/**
	 * Set when startRefreshAnimation runs before the options menu exists; onCreateOptionsMenu then
	 * starts the animation on the new refresh item. It is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	private boolean retainingConfig;
	private boolean blinkVisible = false;
	/**
	 * Created together with the activity on its thread. Runnables that lookup callbacks post here
	 * therefore run on that thread and may touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	private CacheBinding cacheBinding;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Each run flips the current-time view between visible and invisible, which makes the time
	 * blink while playback is paused. blinkVisible starts false, so the first run hides the view.
	 * Paused starts the blinker; Playing, Preparing, Stopped and onStop stop it and set the view
	 * visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	// Fixed flags consulted at various points of the playback flow.
	private static boolean isSeekEnabled() {
		return false;
	}

	private static boolean isTimeDisplayEnabled() {
		return true;
	}

	private static boolean isNowPlayingEnabled() {
		return true;
	}

	private static boolean isCacheEnabled() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from the activity_000_classes string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Saves the track-info, title and refresh state so onCreate can rebuild it after recreation;
	 * onCreate reads each key back under the same name. trackInfoItem is written only when
	 * present, so a null on restore means no lookup was running.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		// Written even when null. onCreate reads it back under the same "LastBad7Html" key.
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog view only while the dialog is showing.
		// Otherwise the key is absent and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	/**
	 * Marks that the activity is being kept through a configuration change; onPause clears the
	 * flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Sets up the screen in a fixed order: inflate the controls, wire the buttons and list,
	 * restore saved state, read the launch intent, then obtain the playlist. The playlist branch
	 * reads flags restored just before it, such as showingTrackInfo and playlistExpandable.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		boolean showingInfo = false;

        setToolbarTitle(R.string.Radio52993_activity_title);

        // The music_controls stub is replaced by the radio_controls layout. If inflation yields
        // nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated layout keeps its own root id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not yet known, and this activity handles its clicks in
        // onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ColorNames.defaultColor(this);
        }

		// showingInfo ends up true when the info dialog was open or a lookup was in progress. In
		// that case the playlist load below asks for a max age of 0 instead of one day.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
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

			// Puts the last title text back on the controls straight away.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        Intent intent = getIntent();
        // Only a fresh launch reads the auto-play extra, so recreating the activity does not start
        // the track a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = false;

        // When the manager is idle, an expandable playlist is requested from it with a max age of
        // 86,400,000 ms (one day), or 0 when track info was involved, and arrives later through
        // PlaylistManagerReceiver. Any other playlist is built right here from the file, title,
        // description and type arrays and shown at once.
        if (!Radio52993_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Radio52993_track_types,
                R.array.Radio52993_track_files
            );

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio52993/radio_playlist_327778_271569_52993";

                Playlist.PlaylistExpander loaded = expander.fromResources(
                    this,
                    R.array.Radio52993_track_files,
                    R.array.Radio52993_track_titles,
                    R.array.Radio52993_track_descriptions,
                    R.array.Radio52993_track_types
                );
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                // The id is this class's name, the same id that expandPlaylist gives its template.
                loaded.id = getClass().getName();
                playlist = loaded.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio52993_track_types,
                    R.array.Radio52993_track_files
                );

                needRefreshAction = playlistExpandable;
            }

            if (Radio52993_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		// displayRotation stays -1 if no display is returned.
		Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			displayRotation = d.getRotation();
		}

		// Passing -1 makes applyToolbarTheme take the text colour from the toolbar_theme
		// attribute.
		applyToolbarTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio52993_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isParentReachable() {
		return Radio52993.themeChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * Request code 50 comes from the write-settings screen opened by requestSettingsPermission. If
	 * the app may now write settings and a request is pending, the flow moves on to the
	 * storage-permission step with the saved code and track. Otherwise the pending request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermissionAndSet(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * A negative index, such as RecyclerView.NO_POSITION (-1), is ignored; any other index starts
	 * that track.
	 */
	@Override
	public final void onTrackClicked(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}

		playTrack(trackIndex);
		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	/**
	 * Dispatches on the clicked view's id. Play, pause and stop do nothing until audioService is
	 * set. Previous and next go to the service only when it is already playing this playlist.
	 * Otherwise they only move this playlist's cursor and redraw the list, so a later play starts
	 * from the new track.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				// Play hands this playlist to the service and starts its current track; with no
				// playlist the index sent is 0. Player type 3 is set on the service field and also
				// sent in the intent.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent serviceIntent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass()
					);

					int selectedItem = playlist != null ? playlist.getCurrentIndex() : 0;
					serviceIntent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", selectedItem);
					serviceIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
					startService(serviceIntent);
					getEventPrefix();
					getActivityTitleForAnalytics();
				}
			} else {
				if (viewId == R.id.pause) {
					if (audioService != null) {
						Intent serviceIntent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()
						);
						startService(serviceIntent);
					}
				} else {
					if (viewId == R.id.stop) {
						if (audioService != null) {
							Intent serviceIntent = new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass()
							);
							startService(serviceIntent);
						}
					} else {
						if (viewId == R.id.prev) {
							if (isPlayingThisPlaylist()) {
								Intent serviceIntent = new Intent(
									audioService.getPreviousAction(),
									null,
									this,
									audioService.getClass()
								);
								startService(serviceIntent);
							} else {
								if (playlist != null) {
									playlist.previous();

									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								} else {
									Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}
							}
						} else {
							if (viewId == R.id.next) {
								if (isPlayingThisPlaylist()) {
									Intent serviceIntent = new Intent(
										audioService.getNextAction(),
										null,
										this,
										audioService.getClass()
									);
									startService(serviceIntent);
								} else {
									if (playlist != null) {
										playlist.next(Playlist.AdvanceMode.MANUAL);

										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}
									} else {
										Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
									}
								}
							} else {
								// Toggles between SEQUENTIAL and SHUFFLE, starting from the stored
								// or current mode, and shows a toast naming the new state.
								if (viewId == R.id.indicator_shuffle) {
									if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
										setPlaylistMode(
											Playlist.ShuffleMode.SHUFFLE,
											getString(R.string.audio_shuffle_is_on)
										);
									} else {
										setPlaylistMode(
											Playlist.ShuffleMode.SEQUENTIAL,
											getString(R.string.audio_shuffle_is_off)
										);
									}
								} else {
									if (viewId == R.id.indicator_repeat) {
										// Maps OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and
										// ALL_TRACKS to OFF, starting from the playlist's mode.
										Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
										switch (mode) {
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
							}
						}
					}
				}
			}
		}
	}

	/**
	 * True only with a connected service and a local playlist that isSameAs the service's
	 * playlist. Most playback UI updates and all AudioServiceReceiver handling are gated on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return (
			audioService != null &&
			playlist != null &&
			playlist.isSameAs(audioService.getPlaylist())
		);
	}

	/**
	 * Moves the cursor to trackIndex. If the adapter has an item there and the service is known,
	 * it hands over the playlist and starts that track with auto-play off. trackTitleView is
	 * dropped so the next updatePlaybackUi looks the view up again and rewrites the title. When
	 * not bound, it binds with the same intent and returns, and the connection callback refreshes
	 * the UI.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(
				audioService.getPlayAction(),
				null,
				this,
				audioService.getClass()
			);

			serviceIntent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", trackIndex);
			startService(serviceIntent);
			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlaybackUi();
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and, for the ringtone type only, that the device has telephony.
	 * Each failure shows a toast and stops. On success SetRingtoneService gets the item, the
	 * playlist folder and the type, and reports back by broadcast to SetRingtoneReceiver.
	 */
	private void setItemAsRingtone(int itemId, int type) {
		final String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (playlist != null) {
                AudioItem item = null;

				if (playlist.isValidIndex(itemId)) {
					item = playlist.getItem(itemId);
				}

				if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                            this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)
                            ),
                            Toast.LENGTH_LONG
                        ).show();

                        return;
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                        ).show();

                        return;
                    }

					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG
					).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// getRingtoneTypeName throws IllegalArgumentException for any type other than
			// ringtone, notification or alarm.
			String message = getString(
				R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(type)
			);

			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The menu item id carries the track index and the group id carries the action, matching
	 * populateContextMenu; item id -1 goes to the base class. Groups 1 to 3 need the
	 * write-settings permission first, then storage. Most groups return true themselves. Only the
	 * download-then-play path of group 11 and groups 14 and 15 break out to the analytics calls at
	 * the end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int selectedId = menuItem.getItemId();
		if (selectedId != -1) {
			int groupId = menuItem.getGroupId();
			switch (groupId) {
				case 1:
					// When the ringtone entry is disabled, the choice is consumed without doing
					// anything.
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(1, selectedId);
							return true;
						} else {
							requestSettingsPermission(1, selectedId);
							return true;
						}
					}
					return true;
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(2, selectedId);
							return true;
						} else {
							requestSettingsPermission(2, selectedId);
							return true;
						}
					}
					return true;
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(3, selectedId);
							return true;
						} else {
							requestSettingsPermission(3, selectedId);
							return true;
						}
					}
					return true;
				// Share builds listening-to text for the chosen track, falling back to the theme
				// colour name when buildNowPlayingText gives "". A missing playlist or item shows
				// an error toast instead.
				case 4:
					if (shareMenuEnabled) {
						int errorId = -1;
						Intent shareIntent = null;
                        AudioItem shareItem = null;
						if (playlist != null) {
							shareItem = playlist.getItem(selectedId);
							if (shareItem != null) {
								String nowPlaying = buildNowPlayingText(shareItem);
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(
										R.string.listening_to,
										ColorNames.getName(this, themeColor)
									);
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							} else {
								errorId = R.string.error_could_not_get_selected_item;
							}
						} else {
							errorId = R.string.error_no_playlist;
						}

						if (errorId != -1) {
							Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
							return true;
						}
					}
					return true;
				// Group 6 stores the item and shows the progress dialog; onPrepareDialog for id 3
				// then starts the lookup that leads to the info dialog.
				case 6:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(selectedId);
                        if (infoItem != null) {
                            infoItem.type.isLiveStream();
                            trackInfoItem = infoItem;
                            showDialog(3);
                        }
                    }
                    return true;
				// Group 11 downloads a downloadable, non-stream track and plays it when the
				// download ends. It builds a PLAY intent with the index, player type 3, playlist
				// id, manager preference name and title, plus a nested PendingIntent that reloads
				// "Radio52993_playlist.json". It wraps all of this in a PendingIntent for the
				// cache service to fire.
				case 11:
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(selectedId);
                        if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                            // Fresh request codes from RequestCodes.next() keep these
                            // PendingIntents apart. With flags 0, an existing matching
                            // PendingIntent would be returned with its old extras.
                            final int requestCode = RequestCodes.next();
                            final Playlist playlistCopy = playlist;
                            final String title = playItem.title;
                            final Intent playIntent = new Intent(
                                "velvomex.dubstep.music.ru.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class
                            );

                            playIntent.putExtra("velvomex.dubstep.music.ru.extra.TRACK_INDEX", selectedId);
                            playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
                            if (playlistCopy != null) {
                                playIntent.putExtra("velvomex.dubstep.music.ru.extra.PLAYLIST_ID", playlistCopy.id);
                            }

                            playIntent.putExtra(
                                "velvomex.dubstep.music.ru.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio52993_PlaylistManager.getPreferenceName()
                            );

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("velvomex.dubstep.music.ru.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio52993_PlaylistManager.createLoadIntent(
                                this,
                                "Radio52993_playlist.json"
                            );

                            playIntent.putExtra(
                                "velvomex.dubstep.music.ru.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                    this,
                                    RequestCodes.next(),
                                    loadIntent,
                                    0
                                )
                            );

                            PendingIntent pendingIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                playIntent,
                                0
                            );

                            // A bound cache service takes the download directly. Otherwise the
                            // same request goes to AudioCacheService as a DOWNLOAD intent with
                            // auto-play on.
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(
                                        playItem.uri,
                                        false,
                                        true,
                                        pendingIntent
                                    );
                                } else {
                                    Intent cacheIntent = new Intent(
                                        "velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                    );

                                    cacheIntent.putExtra(
                                        "velvomex.dubstep.music.ru.extra.FROM_URI",
                                        playItem.uri
                                    );

                                    cacheIntent.putExtra(
                                        "velvomex.dubstep.music.ru.extra.AUTOPLAY",
                                        true
                                    );

                                    cacheIntent.putExtra(
                                        "velvomex.dubstep.music.ru.extra.AUTOPLAY_INTENT",
                                        pendingIntent
                                    );

                                    startService(cacheIntent);
                                }

                                break;
                            } else {
                                Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                                ).show();

                                return true;
                            }
                        }
                    }
                    return true;
                // Group 12 only downloads, either directly or through a DOWNLOAD intent with
                // auto-play off.
                case 12:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(selectedId);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(downloadItem.uri);
                            } else {
                                Intent downloadIntent = new Intent(
                                    "velvomex.dubstep.music.ru.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );

                                downloadIntent.putExtra(
                                    "velvomex.dubstep.music.ru.extra.FROM_URI",
                                    downloadItem.uri
                                );

                                downloadIntent.putExtra(
                                    "velvomex.dubstep.music.ru.extra.AUTOPLAY",
                                    false
                                );

                                startService(downloadIntent);
                            }

                            return true;
                        }
                    }
                    return true;
                // Group 13 cancels a download, but only when the cache service is bound.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cancelItem = playlist.getItem(selectedId);
                        if (cancelItem != null) {
                            audioCacheService.cancelDownload(cancelItem.uri);
                            return true;
                        }
                    }
                    return true;
                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15:
                    playTrack(selectedId);
                    break;
                // Groups 16 and 17 pause or stop playback, but only when the chosen row is the
                // current track of the playlist the service is playing.
                case 16:
                    if (
                        audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(selectedId)
                    ) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent suspendIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                        );

                        startService(suspendIntent);
                        return true;
                    }
                    return true;
                case 17:
                    if (
                        audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(selectedId)
                    ) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                        );

                        startService(stopIntent);
                        return true;
                    }
                    return true;
                // Group 18 stops playback if the chosen row is the one playing, and resets its
                // download progress to 0 in a bound cache service. For any other row only the
                // progress is reset, and only with a bound cache service. The list is redrawn when
                // anything changed.
                case 18:
					if (audioService != null && playlist != null) {
						boolean refresh = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedId)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();

							if (audioCacheService != null) {
								audioCacheService.setDownloadProgress(
									playlist.getItem(selectedId).uri,
									0
								);
							}

							refresh = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setDownloadProgress(
									playlist.getItem(selectedId).uri,
									0
								);
								refresh = true;
							}
						}

						if (refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					return true;
                // Group 19 deletes the cached file, either directly or through a DELETE intent to
                // AudioCacheService.
                case 19:
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(selectedId);
                        if (deleteItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(deleteItem.uri);
                            } else {
                                final Intent deleteIntent = new Intent(
                                    "velvomex.dubstep.music.ru.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );

                                deleteIntent.putExtra(
                                    "velvomex.dubstep.music.ru.extra.FROM_URI",
                                    deleteItem.uri
                                );

                                startService(deleteIntent);
                            }

                            return true;
                        }
                    }
                    return true;
                default:
					return super.onContextItemSelected(menuItem);
			}

			getEventPrefix();
			getActivityTitleForAnalytics();
			return true;
		} else {
			return super.onContextItemSelected(menuItem);
		}
	}

	/**
	 * Id 2 inflates the info layout and keeps it in trackInfoView, which onPrepareDialog fills
	 * each time the dialog is shown. Id 3 is an indeterminate progress dialog. Cancelling it stops
	 * the lookup and removes the dialog, so the next showDialog(3) builds a new one and runs
	 * onPrepareDialog again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info,
					null
				);

				return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
						    public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
						    public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .create();

			case 3:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});

				return dialog;
			default:
				break;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Adds one entry per enabled action, with the action as group id and the track index as item
	 * id, which onContextItemSelected reads back. Nothing is added for an invalid index. The
	 * ringtone entry also needs telephony, matching the check in setItemAsRingtone.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The share item becomes an always-visible action when sharing is on and is removed otherwise.
	 * The refresh item is kept only when needRefreshAction is set. Its reference is stored for the
	 * refresh animation, which starts now if it was requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Cancels any running lookup and drops the service reference before the base class tears down.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Items that set handled are consumed here. The rest, including both shuffle items, also go to
	 * the base class. Repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int selectedId = menuItem.getItemId();
		boolean handled = false;

		switch (selectedId) {
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			// Share text prefers the service's now-playing text unless it equals the no_track
			// string, and appends a live stream's uri after a space. Without a service track it
			// uses the playlist's current item. If all of that is empty, it falls back to
			// listening-to text with the theme colour name.
			case R.id.share:
				handled = true;

				String nowPlaying = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0) {
						String noTrack = getString(R.string.no_track);
						if (!trackTitle.equals(noTrack)) {
							nowPlaying = getString(R.string.listening_to, trackTitle);
						}
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.type.isLiveStream()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}

						nowPlaying += item.uri;
					}
				} else {
					// Only a playlist whose current index is not -1 contributes text here.
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
					}
				}

				if (nowPlaying.length() == 0) {
					nowPlaying = getString(
						R.string.listening_to,
						ColorNames.getName(this, themeColor)
					);
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				break;
			// The list position is saved first so refreshList can scroll back to it after the
			// rebuild.
			case R.id.refresh:
				handled = true;

				saveListPosition();
				expandPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
			case R.id.stop:
				handled = true;
				if (audioService != null) {
					startService(
						new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()
						)
					);
				}
				break;
			default:
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(menuItem)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Saves the scroll position, player state and current track each time the activity leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();

		retainingConfig = false;
	}

	/**
	 * For id 2, copies each trackInfo field into its section. A non-empty value is shown with its
	 * heading and divider; an empty or null value hides all three. A missing title falls back to
	 * track_has_no_title. For id 3, starts the lookup for trackInfoItem, choosing among stream
	 * stats, asset tags and remote tags.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (textView != null) {
					String title = (
						trackInfoTitle != null &&
						trackInfoTitle.length() > 0
					) ? trackInfoTitle : getString(R.string.track_has_no_title);

					textView.setText(title);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The saved scroll is applied in a posted runnable so it runs after the
						// dialog's pending layout, when the text height is known. It is restored
						// only when there is a description.
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							final ScrollView scroll = scrollView;
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
            final AudioItem infoItem = trackInfoItem;
            if (infoItem != null) {
                if (infoItem.type.isLiveStream()) {
                    // Live streams fetch listener stats only when the uri differs from the last
                    // one that had no status page. Otherwise the dialog opens at once without
                    // stats.
                    if (hasNewHtml(infoItem.uri)) {
                        trackInfoItem = infoItem;

                        RemoteInfoTask2.DownloadListener statsListener
                            = new RemoteInfoTask2.DownloadListener() {

                                @Override
                                public void onError(String html, int code) {
                                    // Remembers a uri with no status page (the codes its helper
                                    // Radio52993$15 names), so the next request for the same
                                    // stream goes straight to the empty-stats path.
                                    if (code == RemoteInfoTask2.NO_PAGE || code == RemoteInfoTask2.NOT_STATS) {
                                        lastBadHtml = html;
                                    }
                                }

                                @Override
                                public void onStatsLoaded(ListenerStats listenerStats) {
                                    onTrackInfoReady(infoItem, listenerStats);
                                }
                            };

                        // Stored as trackInfoTask so the progress dialog's cancel and onDestroy
                        // can stop it.
                        RemoteInfoTask2 shoutcastTask = new RemoteInfoTask2(statsListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { infoItem.uri });
                        return;
                    }

                    onTrackInfoReady(infoItem, ListenerStats.empty());
                    return;
                }

                // Non-stream tracks read tags. The listener clears the task state at once and
                // posts the UI work: close the progress dialog, take title and description from
                // the item and artist, album and year from the tags (blank when missing), then
                // open the info dialog at the top.
                trackInfoItem = infoItem;

                TrackInfoListener resultListener
                    = new TrackInfoListener() {

                        @Override
                        public void onTrackInfo(final TrackInfo taggerResult) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = infoItem.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        if (taggerResult != null) {
                                            if (taggerResult.artist != null) {
                                                trackInfoArtist = taggerResult.artist;
                                            }

                                            if (taggerResult.album != null) {
                                                trackInfoAlbum = taggerResult.album;
                                            }

                                            if (taggerResult.year != null) {
                                                trackInfoYear = taggerResult.year;
                                            }
                                        }

                                        trackInfoDescription = infoItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                // An asset is opened as "folder/uri" when the playlist has a non-empty folder,
                // else as the bare uri. If opening fails, the lookup state is cleared and an error
                // toast is shown.
                if (infoItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(resultListener);
                    trackInfoTask = assetTask;

                    try {
                        String fileName = infoItem.uri;
                        String assetFolder = playlist != null ? playlist.folder : null;
                        String path = assetFolder != null && !"".equals(assetFolder)
                            ? assetFolder + "/" + fileName
                            : fileName;

                        assetTask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path)
                        });
                        return;
                    } catch (IOException exception) {
                        exception.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    Toast.makeText(
                                        Radio52993.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                    ).show();
                                }
                            });
                        }

                        return;
                    }
                }

                // Any other item has its tags read remotely from its uri.
                RemoteInfoTask remoteTask = new RemoteInfoTask(resultListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[] {
                    infoItem.uri
                });
                return;
            }

            // Reached only when there is no item to look up: the progress dialog is closed and an
            // error toast is shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(
                            Radio52993.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                        ).show();
                    }
                });
            }
        }
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 match those set by requestStoragePermissionAndSet. A grant sets the pending
     * track as ringtone, notification or alarm sound. The pending request is cleared afterwards
     * whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist, reads the manager's stored status. EXPANDED triggers a fresh
     * expansion, and SAVED triggers a reload with the one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio52993_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds AudioService with a START intent unless already bound or binding. It registers each of
     * the three local receivers only if not yet registered, so repeated starts do not register
     * twice. onStop unregisters them and sets their fields back to null.
     */
    @Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent serviceStart = new Intent(
				"velvomex.dubstep.music.ru.audio.action.START",
				null,
				this,
				AudioService.class
			);

			serviceStart.putExtra("velvomex.dubstep.music.ru.extra.PLAYER_TYPE", 3);
			bindService(serviceStart, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter iF = new IntentFilter("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED");
			iF.addAction("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iF.addAction("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED");
			iF.addAction("velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED");
			iF.addAction("velvomex.dubstep.music.ru.broadcast.ERROR");
			iF.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, iF);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter iF = new IntentFilter("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_SET");
			iF.addAction("velvomex.dubstep.music.ru.SetRingtoneService.ERROR");
			iF.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, iF);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter iF = new IntentFilter("velvomex.dubstep.music.ru.Radio52993.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iF.addAction("velvomex.dubstep.music.ru.Radio52993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iF.addAction("velvomex.dubstep.music.ru.Radio52993.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iF.addAction("velvomex.dubstep.music.ru.Radio52993.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iF.addAction("velvomex.dubstep.music.ru.Radio52993.PlaylistManager.broadcast.ERROR");
			iF.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, iF);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Releases what onStart set up. It saves an expandable playlist, cancels the cache sync,
	 * unbinds, unregisters the receivers, and stops the blinker with the time left visible. It
	 * also removes pending progress updates and drops cached views so they are looked up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Skipped while the manager is already saving, so a second save is not started on top of
		// the first.
		if (playlistExpandable && !Radio52993_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (blinker != null) {
			blinker.stop();
		}

		// Callbacks are removed from both views because progressUpdater reposts itself on
		// whichever view existed when it last ran.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
			currentTimeView.setVisibility(View.VISIBLE);
		}

		if (progressBar != null) {
			progressBar.removeCallbacks(progressUpdater);
		}

		trackTitleView = null;
		progressBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A swatch of -1 leaves the controls' background unchanged; the title text colour is passed on
	 * either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int titleTextColor) {
		if (swatch != -1) {
			toolbarSwatch = swatch;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatch);
			}
		}

		applyToolbarTheme(titleTextColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	/**
	 * With -1, the text colour comes from the theme named by the toolbar_theme attribute; if that
	 * attribute does not resolve, controlColor keeps its previous value. The accent is the theme's
	 * tint colour, defaulting to controlColor. Play, pause, stop, title and time are then tinted
	 * with controlColor.
	 */
	private void applyToolbarTheme(int titleTextColor) {
        int themeResId;

        if (titleTextColor == -1) {
            themeResId = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                titleTextColor = ThemeAttrs.getTextColor(ThemeAttrs.resolveTheme(this, themeResId));
                controlColor = titleTextColor;
            }
        } else {
            controlColor = titleTextColor;
        }

        controlAccentColor = controlColor;

        themeResId = ThemeAttrs.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            controlAccentColor = ThemeAttrs.getTintColor(ThemeAttrs.resolveTheme(this, themeResId), controlColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
	}

    /**
     * Asks the manager to load "Radio52993_playlist.json" with the given max age. The answer comes
     * back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expiryMillisecs) {
        Intent serviceIntent = new Intent(
            "velvomex.dubstep.music.ru.Radio52993.PlaylistManager.action.LOAD",
            null,
            this,
            Radio52993_PlaylistManager.class
        );

        serviceIntent.putExtra(
            "velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME",
            "Radio52993_playlist.json"
        );

        serviceIntent.putExtra(
            "velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS",
            expiryMillisecs
        );

        startService(serviceIntent);
    }

	/**
	 * The intent carries only the file name, so the playlist itself is handed over through
	 * setCurrentPlaylist before the service is started.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent(
			"velvomex.dubstep.music.ru.Radio52993.PlaylistManager.action.SAVE",
			null,
			this,
			Radio52993_PlaylistManager.class
		);

		serviceIntent.putExtra(
			"velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME",
			"Radio52993_playlist.json"
		);

		Radio52993_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Gives the manager an empty template playlist with this screen's name, id and modes, plus the
	 * four array resource ids, asks it to save after expanding, and starts the refresh animation.
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops the animation again.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent(
			"velvomex.dubstep.music.ru.Radio52993.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Radio52993_PlaylistManager.class
		);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio52993/radio_playlist_327778_271569_52993";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		Radio52993_PlaylistManager.setCurrentPlaylist(expander.build());

		serviceIntent.putExtra(
			"velvomex.dubstep.music.ru.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio52993_track_files
		);

		serviceIntent.putExtra(
			"velvomex.dubstep.music.ru.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio52993_track_titles
		);

		serviceIntent.putExtra(
			"velvomex.dubstep.music.ru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio52993_track_descriptions
		);

		serviceIntent.putExtra(
			"velvomex.dubstep.music.ru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio52993_track_types
		);

		serviceIntent.putExtra(
			"velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME",
			"Radio52993_playlist.json"
		);

		serviceIntent.putExtra(
			"velvomex.dubstep.music.ru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true
		);

		startService(serviceIntent);
		startRefreshAnimation();
	}

	/**
	 * Pause shows only when playing and the service is playing this playlist; otherwise play
	 * shows. When both buttons exist, exactly one is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Evaluates to "radio_event".
	 */
	private static String getEventPrefix() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Attaches an adapter on the first call, or swaps the playlist into the existing one. It then
	 * scrolls to the saved listIndex, 0 if none. Auto-play needs a connected service that is
	 * stopped, or paused on another playlist. An explicit autoPlayTrack wins and is consumed;
	 * otherwise autoPlayOnStart plays track 0. With no service, the pending auto-play is left for
	 * the connection callback.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
				new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio52993
				)
			);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				// If the service is paused on this same playlist, nothing starts and the paused
				// track is kept.
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				if (autoPlayOnStart) {
					boolean sameList = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
						playTrack(0);
					}
				} else {
					return;
				}
			}

			autoPlayOnStart = false;
		}
	}

	/**
	 * Applies the shuffle mode to this playlist and to the service's playlist, stores its name
	 * under PLAYLIST_MODE, and shows the toast only for non-empty text.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

    /**
     * Prefers the stored PLAYLIST_MODE. Without one, it falls back to this playlist's mode, then
     * the service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getAudioPreferences();
        String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;

        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

	/**
	 * Same pattern for repeat: the service first, then this playlist, stored under REPEAT_MODE.
	 * Playlists arriving from the manager still get repeatModeDefault.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Applied to each playlist that PlaylistManagerReceiver adopts, so a loaded or expanded
	 * playlist starts with repeat off.
	 */
	private static Playlist.RepeatMode repeatModeDefault() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * A single Toast is created lazily and reused, so each message replaces the text of the same
	 * toast instead of adding another.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * trackIndex is stored in pendingTrackIndex. requestCode 1, 2 or 3
	 * picks ringtone, notification or alarm.
	 */
	private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int command) {
                            switch(command) {
                                // Any answer but OK drops the pending request.
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Radio52993.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        permissionRequestCode
                                    );

                                    return;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    return;
                                default:
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    return;
                            }
                        }
                    },
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			} else {
				ActivityCompat.requestPermissions(
					this,
					new String[] {permission},
					requestCode
				);
			}
		} else {
			switch (requestCode) {
				case 1:
					setItemAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setItemAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setItemAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Stores the request, then offers to open the system write-settings screen for this package.
	 * OK starts it with request code 50, which onActivityResult handles; any other answer or a
	 * cancel clears the pending request.
	 */
	private void requestSettingsPermission(final int requestCode, final int trackIndex) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent settingsIntent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS
							);

							settingsIntent.setData(Uri.parse("package:velvomex.dubstep.music.ru"));
							startActivityForResult(
								settingsIntent,
								50
							);

							break;
						default:
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the button id it receives.
	 */
	private void showPermissionDialog(
		String message,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener
	) {
		android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();

		alertDialog.show();
	}

	/**
	 * Maps a RingtoneManager type to its display name for the failure toasts.
	 */
	private String getRingtoneTypeName(int type) {
		int resId = -1;

		switch (type) {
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
            throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * Builds the title followed by its non-empty album, artist and date in brackets, appends the
	 * uri for live streams, then wraps the result in the listening_to string. For example, title
	 * "Song" with only artist "Band" gives "Song (Band)". When everything is empty the method
	 * returns "".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String date = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasDate = date != null && date.length() > 0;

				if (hasAlbum || hasArtist || hasDate) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}

						if (hasDate) {
							title += ", " + date;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasDate) {
							title += ", " + date;
						}
					} else if (hasDate) {
						title += date;
					}

					title += ")";
				}

				if (item.type.isLiveStream()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += item.uri;
				}
			} else {
				// Without a title, the uri alone is used and no details are added. An empty
				// result is returned as "" so callers can fall back to their own text.
				title = item.uri;
				if (title == null || title.length() <= 0) {
					title = nowPlaying = "";
				}
			}

			nowPlaying = title;
		}

		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	/**
	 * Expands the refresh item's action view. If the menu has not been created yet,
	 * startProgressWhenReady stays true so onCreateOptionsMenu can start it later.
	 */
	private void startRefreshAnimation() {
		startProgressWhenReady = refreshItem == null;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	/**
	 * Collapses the action view and cancels any deferred start.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

    /**
     * Can be called from a stats callback. It clears the lookup state right away and posts the
     * dialog switch to the handler: close the progress dialog, fill the stream fields, then open
     * the info dialog at the top.
     */
    void onTrackInfoReady(
        final AudioItem item,
        final ListenerStats listenerStats
    ) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillShoutcastInfo(item, listenerStats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Stats count as present only when they are not the very ListenerStats.empty() instance, since
     * the check is by reference. A non-empty song title is added two line separators below the
     * item title. The stream block lists online or offline (status 0 gives offline), listeners,
     * peak, maximum and bitrate on separate lines. Artist, album and year are blanked.
     */
    private void fillShoutcastInfo(AudioItem item, ListenerStats listenerStats) {
        String shoutcastInfo;
        if (listenerStats != null && listenerStats != ListenerStats.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = listenerStats.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + listenerStats.getSongTitle()
                    : item.title;

            if (listenerStats.status != 0) {
                shoutcastInfo = getString(R.string.metadata_status_online);
            } else {
                shoutcastInfo = getString(R.string.metadata_status_offline);
            }

            shoutcastInfo += newLine
                + getString(
                    R.string.metadata_current_listeners,
                    listenerStats.currentListeners,
                    listenerStats.uniqueListeners
                )
                + newLine
                + getString(
                    R.string.metadata_peak_listeners,
                    listenerStats.peakListeners
                )
                + newLine
                + getString(
                    R.string.metadata_max_listeners,
                    listenerStats.maxListeners
                )
                + newLine
                + getString(
                    R.string.metadata_bitrate,
                    listenerStats.bitrate
                );
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

	/**
	 * statusText is updated even when no title view is found, so the text survives for
	 * onSaveInstanceState.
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

	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * Runs only when the service is playing this playlist. The title is rewritten only when
	 * trackTitleView is null, as playTrack leaves it. A position of -1 shows "0:00". While
	 * playing, progressUpdater is scheduled one second later.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int elapsed = audioService.getPosition();
				setCurrentTimeText(elapsed != -1 ? TimeFormatter.format(elapsed) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * A named preferences file, separate from the per-activity file that getPreferences uses for
	 * the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences(
			"velvomex.dubstep.music.ru.AudioActivity",
			Context.MODE_PRIVATE
		);
	}

	/**
	 * Saves the first completely visible row, or 0 when no row is fully visible (NO_POSITION).
	 * When a playlist exists, it also saves the player state and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(
						"listIndex",
						firstVisibleItem
					);

					if (playlist != null) {
						editor.putString(
							"playerState",
							playlist.playerState.name()
						);

						editor.putInt(
							"currentTrack",
							playlist.getCurrentIndex()
						);
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only for a non-null uri that differs from the last uri that had no status page. A
	 * null uri gives false.
	 */
	private boolean hasNewHtml(String html) {
		if (html != null && !html.equals(lastBadHtml)) {
			return true;
		}

		return false;
	}

	/**
	 * False without a bound cache service or a non-empty name; otherwise checks whether the cache
	 * service's path for that name exists on disk.
	 */
	private boolean isFileCached(String fileName) {
		return audioCacheService != null
			&& fileName != null
			&& fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before Android M there is no separate write-settings permission, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	// Copies the loaded playlist's position and state over from the service's current playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist playingList = audioService.getPlaylist();
			if (playingList != null) {
				if (playingList != playlist) {
					if (!playingList.isSameAs(newPlaylist)) {
						return;
					}

					int playingTrack = playingList.getCurrentIndex();
					if (playingTrack == -1 || !AudioItem.areSame(playingList.getItem(playingTrack), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							playingTrack = newPlaylist.indexOf(serviceItem);
							if (playingTrack == -1) {
								playingTrack = newPlaylist.indexOf(serviceItem.uri);
							}
						} else {
							playingTrack = -1;
						}
					}

					if (newPlaylist.isValidIndex(playingTrack)) {
						newPlaylist.setCurrentIndex(playingTrack);
					}
				}

				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Reschedules itself every 1000 ms while the service is playing, on the progress bar when it
	 * exists and on the time view otherwise. It stops once playback stops. A position of -1 shows
	 * "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						progressBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						progressBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					isTimeDisplayEnabled();
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

    /**
     * On connect, stores the service, makes "audio_cache.dat" the current cache file, and merges
     * this screen's own cache file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio52993_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheBinding = null;
            isCacheEnabled();
        }
    };

	/**
	 * On connect, stores the service, refreshes the controls, and restarts the blink if paused on
	 * this playlist. If the service holds a non-empty playlist that isSameAs this one, the
	 * activity adopts the service's object so both share one cursor and state. If the service
	 * holds none or an empty one, it receives this playlist.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).reference.get();
			serviceBound = true;
			isTimeDisplayEnabled();
			updatePlaybackUi();

			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(isCacheEnabled());
						isCacheEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCacheEnabled());
				}

				isCacheEnabled();
				// An explicit track takes precedence and also clears autoPlayOnStart, so only one
				// track is started.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
					return;
				}

				if (autoPlayOnStart) {
					playTrack(0);
					autoPlayOnStart = false;
				}
			}
		}

		// Only the bound flag is cleared; audioService keeps its last reference.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	public class AudioCacheServiceReceiver
        extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {
                isCacheEnabled();
            }
	}

	/**
	 * Applies playlist-manager results. takePlaying is decided against the old playlist before it
	 * is replaced, so the service takes the new list only if it had none or was playing the old
	 * one.
	 */
	public class PlaylistManagerReceiver
        extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

				// LOADED: the new playlist gets default repeat and the stored shuffle mode, is
				// synced with the service, shown and saved again, and the controls and blink state
				// are refreshed.
				if ("velvomex.dubstep.music.ru.Radio52993.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                    boolean takePlaying = audioService != null && (
                        audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)
                    );

                    Playlist.RepeatMode repeatMode = repeatModeDefault();
                    Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                    Playlist newPlaylist = Radio52993_PlaylistManager.getCurrentPlaylist();
                    if (newPlaylist != null) {
                        playlist = newPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        syncServicePlaylist(playlist);
                        refreshList();
                        savePlaylist();
                        if (takePlaying) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
						}

						isSeekEnabled();
						isTimeDisplayEnabled();
						updatePlaybackUi();
						if (
                            audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused &&
                            blinker != null
                        ) {
							blinker.start();
						}

						isCacheEnabled();
					}
				} else if ("velvomex.dubstep.music.ru.Radio52993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					expandPlaylist();
				} else if ("velvomex.dubstep.music.ru.Radio52993.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
					boolean takePlaying = audioService != null &&
                        (
                            audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist)
                        );
					Playlist.RepeatMode repeatMode = repeatModeDefault();
					Playlist.ShuffleMode shuffleMode = getPlaylistMode();
					Playlist newExpandedPlaylist = Radio52993_PlaylistManager.getCurrentPlaylist();
					if (newExpandedPlaylist != null) {
						playlist = newExpandedPlaylist;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;
						syncServicePlaylist(playlist);
						refreshList();
						if (takePlaying) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
						}

						isCacheEnabled();
					}

					stopRefreshAnimation();
				} else if ("velvomex.dubstep.music.ru.Radio52993.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				} else if ("velvomex.dubstep.music.ru.Radio52993.PlaylistManager.broadcast.ERROR".equals(action)) {
					// An unknown status name makes valueOf throw IllegalArgumentException. Only
					// ERROR_EXPANDING has an effect: it stops the refresh animation.
					String statusName = intent.getStringExtra("velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS");

					if (statusName != null) {
						PlaylistStatus status = PlaylistStatus.valueOf(statusName);
						switch (status) {
							case ERROR_SAVING:
							case ERROR_LOADING:
								break;
							case ERROR_EXPANDING:
								stopRefreshAnimation();
								break;
							default:
								break;
						}
					}
				}
			}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("velvomex.dubstep.music.ru.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("velvomex.dubstep.music.ru.SetRingtoneService.ERROR".equals(action)) {}
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("velvomex.dubstep.music.ru.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("velvomex.dubstep.music.ru.extra.STATE");
				intent.getIntExtra(
					"velvomex.dubstep.music.ru.extra.PLAYER_TYPE",
					0
				);

				// Playing refreshes the controls and stops the blink. Paused shows play and starts
				// the blink. Preparing shows the new title and resets progress to 0. Stopped
				// resets progress and time, and clears the title unless it already shows no_track.
				// The list is redrawn after every state.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Playing:
						isSeekEnabled();
						isTimeDisplayEnabled();
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
                        break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
                        break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (progressBar != null) {
							progressBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
                        break;
                    case Stopped:
						if (progressBar == null) {
							progressBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (progressBar != null) {
							progressBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (statusText != null) {
							String noTrack = getString(R.string.no_track);
							if (!statusText.equals(noTrack)) {
								setTrackTitle("");
							}
						}
                        break;
                    default:
                        break;
                    }

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
			} else if ("velvomex.dubstep.music.ru.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					int position = intent.getIntExtra("velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					isTimeDisplayEnabled();
					int position = intent.getIntExtra("velvomex.dubstep.music.ru.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else {
				// Empty now-playing text becomes no_track. When the service is stopped and the
				// title is not already no_track, the text is blanked instead.
				if ("velvomex.dubstep.music.ru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					isNowPlayingEnabled();
					String playingText = intent.getStringExtra(
						"velvomex.dubstep.music.ru.extra.NOW_PLAYING_TEXT"
					);

					if (playingText == null || playingText.length() == 0) {
						playingText = getString(
							R.string.no_track
						);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null) {
						String noTrack = getString(
							R.string.no_track
						);

						if (!statusText.equals(noTrack)) {
							playingText = "";
						}
					}

					setTrackTitle(playingText);
				} else {
					// ERROR shows the service's message in the title slot.
					if ("velvomex.dubstep.music.ru.broadcast.TRACK_CHANGED".equals(action)) {
					} else if ("velvomex.dubstep.music.ru.broadcast.ERROR".equals(action)) {
						String errorMessage = intent.getStringExtra(
							"velvomex.dubstep.music.ru.extra.ERROR_MESSAGE"
						);

						if (errorMessage != null) {
							setTrackTitle(errorMessage);
						}
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's entries with the files on disk and with what the service is
	 * playing, in the background. The activity field must be set before execute, because
	 * doInBackground reads it without a check. The Boolean result tells onPostExecute whether to
	 * redraw; onStop cancels the task.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio52993 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			// Needs both a playlist and a bound cache service. Each loop stops early once the task
			// is cancelled.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean onWifi = NetworkState.isWifi();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int numItems = activity.playlist.size();
					changed = false;
					for (int i = 0; i < numItems && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean activeItem = item.isSameAs(currentItem);

							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.cached) {
									// Flagged entries lose the flag when not on Wi-Fi or the
									// file is gone. DOWNLOADED entries gain the flag if the file
									// exists; otherwise they reset to NONE.
									if (!onWifi || !activity.isFileCached(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (onWifi && activity.isFileCached(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								// A QUEUED entry is downloaded when the network allows it and the
								// item is downloadable and not a live stream. A PLAYING or
								// STREAMING entry that is not the active item of this playlist is
								// reset to STOPPED.
								CacheItem.CacheState cacheState = cacheItem.state;
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!currentPlaylist || !activeItem) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The active item becomes STREAMING or PLAYING while the service
							// plays, depending on whether it streams, or PAUSED while the service
							// is paused.
							if (currentPlaylist) {
								if (activeItem) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.audioCacheService.setItemStatus(
												url,
												CacheItem.CacheState.STREAMING
											);
										} else {
											activity.audioCacheService.setItemStatus(
												url,
												CacheItem.CacheState.PLAYING
											);
										}

										changed = true;
									} else {
										if (activity.audioService.isPaused()) {
											activity.audioCacheService.setItemStatus(
												url,
												CacheItem.CacheState.PAUSED
											);

											changed = true;
										}
									}
								}
							}
						}
					}
				} else {
					int numItems = activity.playlist.size();
					changed = false;
					for (int i = 0; i < numItems && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem =
									activity.audioCacheService.getCacheItem(url);

								if (cacheItem.cached) {
									if (onWifi && activity.isFileCached(cacheItem.fileName)) {
										continue;
									}

									activity.audioCacheService.setItemFlag(url, false);
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (onWifi && activity.isFileCached(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}

								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		/**
		 * Redraws only when the task was not cancelled, something changed, and the list view still
		 * exists.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			}
		}
	}
}
