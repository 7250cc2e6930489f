/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A LOAD reads a stored playlist, rejects it if
 * it is too old, and publishes it in the static currentPlaylist. An EXPAND builds a child playlist
 * from four string-array resources on top of currentPlaylist and can then save it, while a SAVE
 * writes currentPlaylist to a file. Each step records a PlaylistStatus both in a volatile field
 * and in shared preferences, and the static helpers read the preference copy. A CANCEL is acted on
 * in onStartCommand on the main thread by flagging the running loader or expander, so it does not
 * wait behind queued work.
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

public class Radio53000_PlaylistManager extends IntentService
{
	//--------------------------------------------------------------------------
	// Constants
	
	private static final String ACTION_BASE = "velvomex.dubstep.music.ru.Radio53000.PlaylistManager.";
	
	/**
	 * Requests this service accepts; each is queued and handled in onHandleIntent, and CANCEL also
	 * takes effect at once in onStartCommand.
	 */
	public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	/**
	 * Outcomes go out only through LocalBroadcastManager, so receivers must register with it in
	 * the same process; each broadcast carries CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
	public static final String ACTION_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	public static final String ACTION_ERROR = BROADCAST_BASE + "ERROR";

	public static final String EXTRA_BASE = "velvomex.dubstep.music.ru.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	/**
	 * Zero or less turns off the age check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string; a missing filename still tries to
	 * save and ends in ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	
	//--------------------------------------------------------------------------
	// Implementation
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile; loader holds the last load or save job, expander the last expansion, and
	 * neither is cleared after use.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Last value written by setStatus; broadcastError and the NOT_LOADED broadcast copy its name,
	 * so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL and never cleared on this instance; LOAD and EXPAND check it.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives each service instance and is shared with other classes through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Radio53000_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super( "Radio53000_PlaylistManager" );
	}
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startID )
	{
		// Runs on the main thread before the intent is queued, so a cancel reaches a job still
		// running in onHandleIntent; the cancel intent is still passed to super and then ignored
		// by onHandleIntent.
		if( intent != null && ACTION_CANCEL.equals( intent.getAction() ) )
		{
			cancelled = true;
			
			// Stop loading and expanding as soon as possible
			if( loader != null ) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if( expander != null ) expander.cancel();
			
			stopSelf();
		}
		
		return super.onStartCommand( intent, flags, startID );
	}
	
	@Override
	protected void onHandleIntent( Intent intent )
	{
		if( intent == null ) return;
		
		final String action = intent.getAction();
		
		if( ACTION_LOAD.equals( action ) )
		{
			setStatus( PlaylistStatus.LOADING );
			
			final String filename = intent.getStringExtra( EXTRA_FILENAME );
			// Defaults to one day
			final long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );
			// A null or empty name ends as ERROR_LOADING; for null, the error broadcast carries no
			// filename extra.
			if( filename == null || "".equals( filename ) )
			{
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( filename, null );
				return;
			}
			
			// Load playlist from file
			final Playlist playlist = loadPlaylist( filename, maxAgeMillisecs );
			
			// loadPlaylist returns null on cancel without changing the status, so the cancel case
			// is settled here; the expander field still holds any cancelled expansion from an
			// earlier EXPAND, and that also sends this LOAD here.
			if( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
			{
				setStatus( PlaylistStatus.CANCELLED_LOADING );
				broadcastError( filename, null );
				return;
			}
			
			// The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
			if( playlist == null )
			{
				final Intent broadcastIntent = new Intent();
				
				broadcastIntent.setAction( ACTION_PLAYLIST_NOT_LOADED );
				broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
				
				broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
				broadcastIntent.putExtra( EXTRA_FILENAME, filename );
				
				broadcastManager.sendBroadcast( broadcastIntent );
				
				return;
			}

			if( playlist != null )
			{
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction( ACTION_PLAYLIST_LOADED );
				broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
				
				// Published before the broadcast, so a receiver calling getCurrentPlaylist sees
				// the new playlist.
				currentPlaylist = playlist;
				broadcastIntent.putExtra( EXTRA_FILENAME, filename );
				broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
				broadcastManager.sendBroadcast( broadcastIntent );
			}

		}
		else if( ACTION_EXPAND.equals( action ) )
		{
			setStatus( PlaylistStatus.EXPANDING );
			
			final Playlist playlist = currentPlaylist;
			
			// Expansion needs a playlist from an earlier LOAD, EXPAND or setCurrentPlaylist.
			if( playlist == null )
			{
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null );
				return;
			}
			
			final int filesResID = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
			final int titlesResID = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
			final int descriptionsResID = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
			final int typeResID = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
			
			final String filename = intent.getStringExtra( EXTRA_FILENAME );
			
			// Example: filename "" gives false; filename null gives true when the flag is set, and
			// savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = ( !"".equals( filename ) ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
			
			final Playlist expandedPlaylist;
			if( cancelled )
			{
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, playlist.id );
				expandedPlaylist = null;
				return;
			}
			else
			{
				expandedPlaylist = expandPlaylist( playlist, filesResID, titlesResID, descriptionsResID, typeResID );
			}
			
			// A cancel that arrives while expandPlaylist runs is caught here and wins over any
			// returned playlist.
			if( ( expander != null && expander.isCancelled() ) )
			{
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, playlist.id );
				return;
			}
			
			if( expandedPlaylist == null )
			{
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, playlist.id );
				return;
			}
			
			setStatus( PlaylistStatus.EXPANDED );
			
			// Receives the expanded playlist; currentPlaylist is replaced only below.
			AudioService.onPlaylistExpanded( expandedPlaylist );
			 
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction( ACTION_PLAYLIST_EXPANDED );
			broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
			
			// Replaced before the broadcast so receivers read the expanded playlist; the save runs
			// after it and sends its own SAVED or ERROR broadcast.
			currentPlaylist = expandedPlaylist;
			broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
			broadcastManager.sendBroadcast( broadcastIntent );
			
			if( saveAfterExpanding )
				savePlaylist( expandedPlaylist, filename );
		}
		else if( ACTION_SAVE.equals( action ) )
		{
			setStatus( PlaylistStatus.SAVING );
			
			// Save current playlist to a file
			final Playlist playlist = currentPlaylist;
			// A null currentPlaylist or filename ends in ERROR_SAVING inside savePlaylist.
			final String filename = intent.getStringExtra( EXTRA_FILENAME );
			savePlaylist( playlist, filename );
		}
		else if( ACTION_CANCEL.equals( action ) )
		{
			// Handled in onStartCommand()
		}
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// onCreate runs before any intent is handled, so every broadcast below can use this
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}
	
	@Override
	public void onDestroy()
	{
		// Abort loading when not saving
		if( status != PlaylistStatus.SAVING &&
				loader != null && ( loader.isRunning() || loader.isPending() ) )
		{
			// While SAVING, loader holds the save job, so it is left to finish.
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		// Abort a running expansion
		if( expander != null && ( expander.isRunning() || expander.isPending() ) )
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	private void savePlaylist( Playlist playlist, String filename )
	{
		if( playlist == null || filename == null || "".equals( filename ) )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}
		
		setStatus( PlaylistStatus.SAVING );
		
		// Reuses the loader field, so a CANCEL during a save flags the save job; onDestroy skips
		// it only while the status is SAVING.
		loader = new Playlist.PlaylistLoader( playlist );
		
		if( loader == null ) return;
		
		try
		{
			// An IOException from save ends as ERROR_SAVING; the catch covers no other exception
			// type.
			loader.save( this, filename );
			
			setStatus( PlaylistStatus.SAVED );
			
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction( ACTION_PLAYLIST_SAVED );
			broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
			
			broadcastIntent.putExtra( EXTRA_FILENAME, filename );
			
			broadcastManager.sendBroadcast( broadcastIntent );
		}
		catch( IOException e )
		{
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}
	
	private Playlist expandPlaylist( Playlist playlist, int filesResID, int titlesResID, int descriptionsResID, int typeResID )
	{
		final Resources r = getResources();
		if( r == null ) return null;
		
		// Assigned before the arrays are read, so a cancel can reach it through the expander
		// field; id and title come from the parent.
		expander = new Playlist.PlaylistExpander( playlist.id, playlist.title );
		
		if( expander == null ) return null;
		
		// Each ID must name a string-array resource; otherwise getStringArray throws
		// Resources.NotFoundException, including for the default 0.
		final String[] fileNames = r.getStringArray( filesResID );
		final String[] titles = r.getStringArray( titlesResID );
		final String[] descriptions = r.getStringArray( descriptionsResID );
		final String[] trackTypes = r.getStringArray( typeResID );

		// Copy the header from parent playlist
		expander.creator = playlist.creator;
		expander.info = playlist.info;
		expander.annotation = playlist.annotation;
		expander.location = playlist.location;

		// Add tracks to child playlist
		return expander.addTracks( fileNames, titles, descriptions, trackTypes ).build();
	}
	
	private Playlist loadPlaylist( String filename, long maxAgeMillisecs )
	{
		Playlist playlist = null;
		
		// A fresh loader for each load; a cancel that came before this line flags only the old
		// one, which is why the caller also checks the cancelled flag.
		loader = new Playlist.PlaylistLoader();
		if( loader == null ) return null;
		
		try
		{
			// Load a playlist from file
			final long checkTS = System.currentTimeMillis();
			
			loader.load( this, filename );
			
			// A failed load sets ERROR_LOADING; a cancelled load leaves the status to the caller.
			if( loader.hasFailed() && !loader.isCancelled() ) setStatus( PlaylistStatus.ERROR_LOADING );
			if( loader.isCancelled() || loader.hasFailed() ) return null;
			
			// Example with maxAgeMillisecs 86400000: a file stamped two days earlier gives a diff
			// of 172800000 and is STALE; a timestamp later than checkTS gives a negative diff and
			// is also STALE; with 0, any age is accepted.
			final long diff = checkTS - loader.timestamp;
			if( maxAgeMillisecs > 0 && ( diff < 0 || diff > maxAgeMillisecs ) )
			{
				setStatus( PlaylistStatus.STALE );
				return null;
			}
			
			// Restore playlist into a Java object
			playlist = loader.getPlaylist( this );
			
			setStatus( PlaylistStatus.FRESH );
			
			// Runs before the caller publishes currentPlaylist and sends PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded( playlist );
		}
		catch( FileNotFoundException e )
		{
			// Caught before IOException, so a missing file ends as NOT_FOUND, not ERROR_LOADING.
			setStatus( PlaylistStatus.NOT_FOUND );
		}
		catch( IOException e )
		{
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_LOADING );
		}
		
		// Null on every path except FRESH; the status then tells the caller why, except after a
		// cancel, which leaves it at LOADING.
		return playlist;
	}
	
	private void setStatus( PlaylistStatus newStatus )
	{
		status = newStatus;

		// Same file and key that getStatus reads, so other components can see the status; commit
		// writes synchronously on the calling thread.
		final SharedPreferences prefs = getSharedPreferences( "velvomex.dubstep.music.ru.Radio53000.PlaylistManager", Context.MODE_PRIVATE );
		
		if( prefs != null )
		{
			final SharedPreferences.Editor editor = prefs.edit();
			
			if( editor != null ) 
			{
				editor.putString( "STATUS", newStatus.name() );
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends ACTION_ERROR tagged with the current status, so callers set the status first; a null
	 * filename or ID is left out of the extras.
	 */
	private void broadcastError( String fileName, String playlistID )
	{
		final Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction( ACTION_ERROR );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		
		broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
		if( fileName != null ) broadcastIntent.putExtra( EXTRA_FILENAME, fileName );
		if( playlistID != null ) broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistID );
		
		broadcastManager.sendBroadcast( broadcastIntent );
	}
	
	//--------------------------------------------------------------------------
	// Accessors
	
	public static String getActionPrefix()
	{
		// Every ACTION_ and broadcast constant starts with this prefix; the EXTRA_ keys do not.
		return ACTION_BASE;
	}
	
	static PlaylistStatus getStatus( ContextWrapper cw )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = cw.getSharedPreferences( "velvomex.dubstep.music.ru.Radio53000.PlaylistManager", Context.MODE_PRIVATE );
		
		if( prefs != null && prefs.contains( "STATUS" ) )
		{
			// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
			// constant; setStatus stores only names.
			status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		}
		
		return status;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist( Playlist p )
	{
		currentPlaylist = p;
	}
	
	static boolean isLoadingOrExpanding( ContextWrapper cw )
	{
		final PlaylistStatus status = getStatus( cw );
		// Reads the persisted value, so it reports the last status any instance wrote, even after
		// the service has stopped.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper cw )
	{
		final PlaylistStatus status = getStatus( cw );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding( ContextWrapper cw )
	{
		final PlaylistStatus status = getStatus( cw );
		return status == PlaylistStatus.EXPANDING;
	}

	//--------------------------------------------------------------------------
	// Creators
	
	static Intent createLoadIntent( Context c, String playlistFileName )
	{
		final Intent i = new Intent( ACTION_LOAD, null, c, Radio53000_PlaylistManager.class );

		i.putExtra( EXTRA_FILENAME, playlistFileName );
		// 1000L * 0 is 0, so loads started from this intent skip the staleness check in
		// loadPlaylist.
		i.putExtra( EXTRA_MAX_AGE_MILLISECS, 1000L * 0 );
		
		return i;
	}
}
