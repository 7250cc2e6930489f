/*
 * Runs playlist loading, expansion and saving as queued background work, with the intent's action
 * choosing the branch in onHandleIntent. Each step records a PlaylistStatus both in a volatile
 * field and in private shared preferences, so other components can poll it through the static
 * getStatus helpers, and each outcome is announced through local broadcasts. The loaded or
 * expanded playlist is kept in a static field that expansion and saving read as input, so a
 * successful load must come before them. A cancel intent is caught in onStartCommand and reaches
 * the loader and expander the worker is using.
 */
package velvomex.dubstep.music.ru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio52996_PlaylistManager extends IntentService
{
	/**
	 * Prefix shared by the action and broadcast names; getActionPrefix exposes it so receivers can
	 * match the broadcasts sent below.
	 */
	private static final String ACTION = "velvomex.dubstep.music.ru.Radio52996.PlaylistManager.";
	private static final String	ACTION_LOAD = ACTION +"action.LOAD";
	private static final String	ACTION_SAVE = ACTION+"action.SAVE";
	private static final String	ACTION_EXPAND = ACTION+"action.EXPAND";
	private static final String	ACTION_CANCEL = ACTION+"action.CANCEL";

	private static final String	BROADCAST_PLAYLIST_LOADED = ACTION+"broadcast.PLAYLIST_LOADED";
	private static final String	BROADCAST_PLAYLIST_NOT_LOADED = ACTION+"broadcast.PLAYLIST_NOT_LOADED";
	private static final String	BROADCAST_PLAYLIST_EXPANDED = ACTION+"broadcast.PLAYLIST_EXPANDED";
	private static final String	BROADCAST_PLAYLIST_SAVED = ACTION+"broadcast.PLAYLIST_SAVED";
	private static final String	BROADCAST_ERROR = ACTION+"broadcast.ERROR";

	private static final String EXTRA = "velvomex.dubstep.music.ru.PlaylistManager.extra.";
	private static final String	EXTRA_FILENAME = EXTRA+"FILENAME";
	private static final String	EXTRA_MAX_AGE_MILLISECS = EXTRA+"MAX_AGE_MILLISECS";
	private static final String	EXTRA_STATUS = EXTRA+"STATUS";
	private static final String	EXTRA_PLAYLIST_ID = EXTRA+"PLAYLIST_ID";
	private static final String	EXTRA_FILES_RES_ID = EXTRA+"FILES_RES_ID";
	private static final String	EXTRA_TITLES_RES_ID = EXTRA+"TITLES_RES_ID";
	private static final String	EXTRA_DESCRIPTIONS_RES_ID = EXTRA+"DESCRIPTIONS_RES_ID";
	private static final String	EXTRA_TRACK_TYPES_RES_ID = EXTRA+"TRACK_TYPES_RES_ID";
	private static final String	EXTRA_SAVE_AFTER_EXPANDING = EXTRA+"SAVE_AFTER_EXPANDING";

	/**
	 * Preferences file that holds the persisted status under the key STATUS.
	 */
	private static final String PREFS_NAME = "velvomex.dubstep.music.ru.Radio52996.PlaylistManager";
	private static final String STATUS = "STATUS";

	private static final long MILLISECS_PER_DAY = 86400000L;

	/**
	 * Set by a cancel intent on the main thread and read by the worker thread, hence volatile;
	 * nothing in this class resets it to false.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader and expander in use by the current work item, kept in fields so onStartCommand and
	 * onDestroy can cancel them from another thread; savePlaylist also replaces the loader with
	 * its own.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public static String getActionPrefix() {
		return ACTION;
	}
	/**
	 * Builds a load request with a maximum age of 0, which loadPlaylist treats as no age limit, so
	 * any file that reads without failure is accepted as FRESH.
	 */
	static Intent createLoadIntent( Context context, String filename )
	{
		Intent intent = new Intent( ACTION_LOAD, null, context, Radio52996_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}
	
	/**
	 * Reads the status persisted by setStatus, so it can be queried while no work is running;
	 * returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus( ContextWrapper context )
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if ( ( preferences != null ) && preferences.contains( STATUS ) )
		{
			ret = PlaylistStatus.valueOf(preferences.getString( STATUS, PlaylistStatus.UNKNOWN.name() ));
		}
		return ret;
	}
	
	static boolean isExpanding( ContextWrapper context )
	{
		return ( getStatus( context ) == PlaylistStatus.EXPANDING );
	}
	
	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = getStatus( context );
		return ( ( status == PlaylistStatus.LOADING ) 
				|| ( status == PlaylistStatus.EXPANDING ) );
	}
	
	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = getStatus( context );
		return ( ( status == PlaylistStatus.SAVING )
				|| ( status == PlaylistStatus.EXPANDING ) );
	}
	
	/**
	 * Shared by every caller and service instance; set on a successful load or expansion and read
	 * as the input for expand and save.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}

	public Radio52996_PlaylistManager() {
		super( "Radio52996_PlaylistManager" );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy()
	{
		// If saving, let it finish
		if ( status != PlaylistStatus.SAVING )
		{
			// Only a loader that has not finished is cancelled; while saving, this field holds the
			// saving loader, which is left to complete.
			if ( ( playlistLoader != null ) && ( playlistLoader.isRunning() || playlistLoader.isPending() ) )
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, since an unfinished expansion's result
		// would be discarded anyway.
		if ( ( playlistExpander != null ) && ( playlistExpander.isPending() || playlistExpander.isRunning() ) )
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// Cancel is acted on here, on the main thread, because IntentService runs queued intents
		// one at a time, so a cancel waiting behind a running load or expand would only be seen
		// after it ended.
		if ( ( intent != null ) && ACTION_CANCEL.equals( intent.getAction() ) )
		{
			this.cancelled = true;
			if ( playlistLoader != null )
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if ( playlistExpander != null )
			{
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent == null )
		{
			return;
		}

		String action = intent.getAction();

		if ( ACTION_LOAD.equals( action ) )
		{
			setStatus( PlaylistStatus.LOADING );
			final String filename = intent.getStringExtra( EXTRA_FILENAME );
			// The one-day default applies only when the intent carries no age extra;
			// createLoadIntent always supplies 0.
			final long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY );
			// A null or empty name fails at once; with a null name the error broadcast carries no
			// filename extra.
			if ( (filename == null) || "".equals( filename ) )
			{
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( filename, null );
				return;
			}
			Playlist playlist = loadPlaylist( filename, maxAgeMillisecs );
			// Checked after loading so that a cancel arriving mid-load wins over any result: the
			// status is overwritten with CANCELLED_LOADING even if loadPlaylist had already marked
			// it FRESH.
			if ( this.cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && (playlistExpander.isCancelled())) )
			{
				setStatus( PlaylistStatus.CANCELLED_LOADING );
				broadcastError( filename, null );
			}
			else if ( playlist != null )
			{
				final Playlist localPlaylist = playlist;
				if (localPlaylist != null)
				{
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					localIntent.addCategory( Intent.CATEGORY_DEFAULT );
					// The static playlist is set before broadcasting, so receivers calling
					// getCurrentPlaylist see the new one.
					currentPlaylist = localPlaylist;
					localIntent.putExtra( EXTRA_FILENAME, filename );
					localIntent.putExtra( EXTRA_PLAYLIST_ID, localPlaylist.id );
					broadcastManager.sendBroadcast(localIntent);
				}
			}
			else
			{
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				localIntent.addCategory( Intent.CATEGORY_DEFAULT );
				// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
				// ERROR_LOADING.
				localIntent.putExtra( EXTRA_STATUS, status.name() );
				localIntent.putExtra( EXTRA_FILENAME, filename );
				broadcastManager.sendBroadcast(localIntent);
			}
		}
		else if ( ACTION_EXPAND.equals( action ) )
		{
			String playlistId = null;
			Playlist output = null;
			int filesResId, titlesResId, descriptionsResId, trackTypesResId;
			boolean save;
			String saveAsFilename;
			
			setStatus( PlaylistStatus.EXPANDING );
			
			// Expansion starts from the last loaded or expanded playlist; with none, it fails at
			// once with ERROR_EXPANDING and no ids.
			Playlist playlist = currentPlaylist;
			if ( playlist != null )
			{
				playlistId = playlist.id;

				filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
				titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
				descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
				trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
				saveAsFilename = intent.getStringExtra( EXTRA_FILENAME );
				// A null filename still gives save true when the flag is set, since only the empty
				// string is excluded; savePlaylist then rejects it with ERROR_SAVING.
				save = ( !"".equals( saveAsFilename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) );

				if ( this.cancelled )
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlist.id );
					return;
				}
				else if ( playlist != null )
				{
					Resources apkResources = getResources();
					if ( apkResources != null )
					{
						// A fresh expander per request, stored in the field so a cancel can reach
						// it while addTracks runs.
						playlistExpander = new Playlist.PlaylistExpander( playlist.id, playlist.title );
						if ( playlistExpander != null )
						{
							String[] filenames = apkResources.getStringArray( filesResId );
							String[] titles = apkResources.getStringArray( titlesResId );
							String[] descriptions = apkResources.getStringArray( descriptionsResId );
							String[] trackTypes = apkResources.getStringArray( trackTypesResId );
				
							// Header fields are copied so the built playlist keeps the source
							// playlist's metadata alongside the added tracks.
							playlistExpander.annotation = playlist.annotation;
							playlistExpander.creator = playlist.creator;
							playlistExpander.location = playlist.location;
							playlistExpander.info = playlist.info;
				
							output = playlistExpander.addTracks( filenames, titles, descriptions, trackTypes ).build();
						}
					}
				}

				// Cancellation is tested before output, so a cancelled expansion reports
				// CANCELLED_EXPANDING even if build returned a playlist.
				if ( (playlistExpander != null) && playlistExpander.isCancelled() )
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlistId );
				}
				else if ( output != null )
				{
					setStatus( PlaylistStatus.EXPANDED );
					AudioService.onPlaylistExpanded( output );

					// Alert the activities of the playlist expansion
					Playlist localPlaylist = output;
					if (localPlaylist != null)
					{
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						localIntent.addCategory( Intent.CATEGORY_DEFAULT );
						currentPlaylist = localPlaylist;
						localIntent.putExtra( EXTRA_PLAYLIST_ID, output.id );
						broadcastManager.sendBroadcast(localIntent);
					}

					// Finally, save the expanded playlist on request
					if ( save )
					{
						// savePlaylist moves the status on to SAVING and then SAVED or
						// ERROR_SAVING, so after an expand-and-save the final status describes the
						// save.
						savePlaylist( output, saveAsFilename );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, playlistId );
				}
			}
			else
			{
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null );
			}
		}
		else if ( ACTION_SAVE.equals( action ) )
		{
			// With a null playlist or missing name, savePlaylist skips its own SAVING step and
			// goes straight to ERROR_SAVING.
			setStatus( PlaylistStatus.SAVING );
			savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
		}
		else if ( ACTION_CANCEL.equals( action ) )
		{
			// Cancellation is handled in onStartCommand
		}
	}

	/**
	 * Reads the file through a new loader and returns the playlist only when it is fresh enough,
	 * leaving FRESH, STALE, NOT_FOUND or ERROR_LOADING as the status; on cancellation it returns
	 * null and leaves LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillisecs )
	{
		Playlist ret = null;

		try
		{
			playlistLoader = new Playlist.PlaylistLoader();

			if ( playlistLoader != null )
			{
				// The clock is sampled before the read, so age is measured from when loading
				// began.
				final long now = System.currentTimeMillis();

				playlistLoader.load( this, filename );

				if ( !playlistLoader.isCancelled() && !playlistLoader.hasFailed() )
				{
					// Example: a maximum of 86400000 and a file stamped 7200000 ms before now
					// gives age 7200000, within the limit, so FRESH; a timestamp later than now
					// gives a negative age and counts as STALE.
					final long age = now - playlistLoader.timestamp;

					if ( ( maxAgeMillisecs <= 0L )
							|| ((age >= 0L) && (age <= maxAgeMillisecs)) )
					{
						ret = playlistLoader.getPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
						AudioService.onPlaylistLoaded( ret );
					}
					else
					{
						setStatus( PlaylistStatus.STALE );
					}
				}
				else if ( playlistLoader.hasFailed() )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			}
		}
		catch ( FileNotFoundException e )
		{
			setStatus( PlaylistStatus.NOT_FOUND );
		}
		catch ( IOException e )
		{
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_LOADING );
		}
		return ret;
	}

	/**
	 * Writes the playlist through a loader built from it and broadcasts PLAYLIST_SAVED; bad
	 * arguments and write failures both fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{
		if ( ( playlist != null ) && ( filename != null ) && !"".equals( filename ) )
		{
			setStatus( PlaylistStatus.SAVING );
			// Replacing the loader field means onDestroy sees the saving loader and, with status
			// SAVING, leaves it running.
			playlistLoader = new Playlist.PlaylistLoader( playlist );
			if ( playlistLoader == null )
			{
				return;
			}
			try
			{
				playlistLoader.save( this, filename );
				setStatus( PlaylistStatus.SAVED );
				
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				localIntent.addCategory( Intent.CATEGORY_DEFAULT );
				localIntent.putExtra( EXTRA_FILENAME, filename );
				broadcastManager.sendBroadcast(localIntent);
				return;
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
		}

		// Reached for a null playlist, a null or empty name, or an IOException during the write.
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}

	private void setStatus( PlaylistStatus status )
	{
		this.status = status;

		SharedPreferences preferences = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if ( preferences == null )
		{
			return;
		}
		SharedPreferences.Editor editor = preferences.edit();
		if ( editor == null )
		{
			return;
		}
		editor.putString( STATUS, status.name() );
		// commit writes synchronously, so a getStatus call made right after sees the new value.
		editor.commit();
	}

	/**
	 * The status extra is taken from the field, so callers set the status before calling this.
	 */
	private void broadcastError( String filename, String playlistId )
	{
		Intent localIntent = new Intent();
		localIntent.setAction( BROADCAST_ERROR );
		localIntent.addCategory( Intent.CATEGORY_DEFAULT );
		localIntent.putExtra( EXTRA_STATUS, this.status.name() );
		if ( filename != null )
		{
			localIntent.putExtra( EXTRA_FILENAME, filename );
		}
		if ( playlistId != null )
		{
			localIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		broadcastManager.sendBroadcast( localIntent );
	}

	private LocalBroadcastManager broadcastManager;
}
