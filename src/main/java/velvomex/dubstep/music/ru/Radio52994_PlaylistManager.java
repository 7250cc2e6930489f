/*
 * An IntentService that loads, expands and saves playlists on its worker thread, handling one
 * intent at a time and reporting each result as a local broadcast. Every status change is kept in
 * a volatile field and also committed to SharedPreferences, so static helpers such as readStatus
 * can query it from other components. currentPlaylist is static and shared by all instances: a
 * load or expand replaces it and a save writes it out. Cancellation arrives through onStartCommand
 * on the main thread, which flags the running tasks; the worker checks those flags after loading
 * or expanding. An expand needs a playlist that is already current.
 */
package velvomex.dubstep.music.ru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import velvomex.dubstep.music.ru.Playlist.PlaylistExpander;
import velvomex.dubstep.music.ru.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio52994_PlaylistManager extends IntentService {

	public static final String LOAD_ACTION = "velvomex.dubstep.music.ru.Radio52994.PlaylistManager.action.LOAD";
	public static final String EXPAND_ACTION = "velvomex.dubstep.music.ru.Radio52994.PlaylistManager.action.EXPAND";
	public static final String SAVE_ACTION = "velvomex.dubstep.music.ru.Radio52994.PlaylistManager.action.SAVE";
	public static final String CANCEL_ACTION = "velvomex.dubstep.music.ru.Radio52994.PlaylistManager.action.CANCEL";
	public static final String PLAYLIST_LOADED_ACTION = "velvomex.dubstep.music.ru.Radio52994.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_ACTION = "velvomex.dubstep.music.ru.Radio52994.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_ACTION = "velvomex.dubstep.music.ru.Radio52994.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_ACTION = "velvomex.dubstep.music.ru.Radio52994.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ERROR_ACTION = "velvomex.dubstep.music.ru.Radio52994.PlaylistManager.broadcast.ERROR";
	
	public static final String FILENAME_EXTRA = "velvomex.dubstep.music.ru.PlaylistManager.extra.FILENAME";
	public static final String MAX_AGE_MILLISECS_EXTRA = "velvomex.dubstep.music.ru.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = "velvomex.dubstep.music.ru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String PLAYLIST_ID_EXTRA = "velvomex.dubstep.music.ru.PlaylistManager.extra.PLAYLIST_ID";
	public static final String STATUS_EXTRA = "velvomex.dubstep.music.ru.PlaylistManager.extra.STATUS";
	public static final String FILES_RES_ID_EXTRA = "velvomex.dubstep.music.ru.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = "velvomex.dubstep.music.ru.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = "velvomex.dubstep.music.ru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = "velvomex.dubstep.music.ru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String PREFS = "velvomex.dubstep.music.ru.Radio52994.PlaylistManager"; // SharedPreferences
	public static final String STATUS_KEY = "STATUS"; // SharedPreferences
	
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader fileTask;
	private volatile PlaylistExpander expandTask;
	/**
	 * Only onStartCommand sets this, and nothing clears it, so once a cancel arrives every later
	 * load or expand handled by this instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
    public Radio52994_PlaylistManager() {
        super("Radio52994_PlaylistManager");
    }

	/**
	 * A max age of 0 turns off the age check in loadPlaylist. An intent that lacks the extra falls
	 * back to 86400000 ms (one day) in onHandleIntent.
	 */
	static Intent buildLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(LOAD_ACTION, null, context, Radio52994_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
	}

	/**
	 * Returns the loaded playlist only when the load was neither cancelled nor failed and passed
	 * the age check. Otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// Attempt to load given filename.
		Playlist pl = null;
		fileTask = new PlaylistLoader();
		if (fileTask != null)
		{
			try
			{
		    	long start = System.currentTimeMillis();
				fileTask.load(this, filename);
				// A cancelled load leaves pl null and the status unchanged, still LOADING when
				// called from onHandleIntent. A failed load sets ERROR_LOADING.
				if (!fileTask.isCancelled() && !fileTask.hasFailed())
				{
					// Age is measured from the moment just before loading. Example: with
					// maxAgeMillis 86400000, a file stamped two days earlier gives age 172800000,
					// which is over the limit, so the status becomes STALE and null is returned. A
					// timestamp later than start gives a negative age, which is also treated as
					// stale unless maxAgeMillis is 0 or less.
					long age = start - fileTask.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
					{
						pl = fileTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before handleLoad makes it current
						// and broadcasts it.
						AudioService.onPlaylistLoaded(pl);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (fileTask.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is caught ahead of IOException, so a missing file is
				// reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	/**
	 * Returns the last status any instance committed; that value persists after the service is
	 * destroyed. An absent key gives UNKNOWN. A stored string that is not an enum name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(STATUS_KEY))
			{
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getPrefix()
	{
		return PREFS + ".";
	}
	
	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING. On success it
	 * broadcasts PLAYLIST_SAVED with the filename and returns early. An IOException falls through
	 * to the same error path as bad input.
	 */
	private void savePlaylist(Playlist pl, String filename)
	{
		if (pl != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			fileTask = new PlaylistLoader(pl);
			if (fileTask != null)
			{
				try
				{
					fileTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(PLAYLIST_SAVED_ACTION);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(FILENAME_EXTRA, filename);
					broadcaster.sendBroadcast(intent);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made after this returns already sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus pls)
	{
		status = pls;
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(STATUS_KEY, pls.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra carries the current status, so each caller sets the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null)
        {
        	intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null)
        {
        	intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return Radio52994_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus pls = Radio52994_PlaylistManager.readStatus(context);
		return (pls == PlaylistStatus.LOADING || pls == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus pls = Radio52994_PlaylistManager.readStatus(context);
		return (pls == PlaylistStatus.SAVING || pls == PlaylistStatus.EXPANDING);
	}

	@Override
    public void onCreate()
    {
        super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
    }
	
    @Override
    public void onDestroy()
    {
    	// Only pending or running tasks are cancelled. The loader is left alone while the status
    	// is SAVING, so a save still in progress is not marked cancelled. The loader is cancelled
    	// by assigning its state directly, while the expander uses cancel().
    	if (status != PlaylistStatus.SAVING && fileTask != null)
    	{
    		if (fileTask.isPending() || fileTask.isRunning())
    		{
    			fileTask.state = PlaylistLoader.LoadState.CANCELLED;
    		}
    	}
    	if (expandTask != null)
    	{
    		if (expandTask.isPending() || expandTask.isRunning())
    		{
    			expandTask.cancel();
    		}
    	}
    	super.onDestroy();
    }
    
    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action))
            {
            	// LOADING is set before the filename is checked, so isLoadingOrExpanding reports
            	// true for the whole request.
            	setStatus(PlaylistStatus.LOADING);
            	Playlist pl = null;
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);
                if (filename != null && !"".equals(filename))
                {
                	pl = loadPlaylist(filename, maxAge);
                	// Cancellation is checked before the result. A cancel that arrives after a
                	// successful load still yields CANCELLED_LOADING, and so does a cancelled
                	// expander left over from an earlier expand.
                	if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()))
                	{
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	}
                	else if (pl != null)
                	{
                		handleLoad(filename, pl);
                	}
                	else
                	{
                        Intent i = new Intent();
                        i.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // This carries the status set by loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        i.putExtra(STATUS_EXTRA, status.name());
                        i.putExtra(FILENAME_EXTRA, filename);
                        broadcaster.sendBroadcast(i);
                	}
                }
                else
                {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
                }
            }
            else if (EXPAND_ACTION.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	String plId = null;
            	Playlist pl = null;
            	Resources res;
            	String[] files;
            	String[] titles;
            	String[] descs;
            	String[] types;
            	int saveAfterExpanding = 0;
	        	// The expand works on the playlist made current by an earlier load or expand. With
	        	// none, it fails at once with ERROR_EXPANDING and no playlist id.
	        	pl = currentPlaylist;
	        	if (pl != null)
	        	{
	        		plId = pl.id;
	    			// The intent must carry all four array IDs; a missing one defaults to 0, which
	    			// is not a valid resource ID, so getStringArray would throw.
	    			int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
	    			int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
	    			int descsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
	    			int typesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
	    			String filename = intent.getStringExtra(FILENAME_EXTRA);
	    	    	// A null filename also passes this test, and savePlaylist then reports
	    	    	// ERROR_SAVING.
	    	    	if (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false))
	    	    	{
	    	    		saveAfterExpanding = 1;
	    	    	}
	        		// A cancel received before expansion starts ends the request here without
	        		// building anything.
	        		if (cancelled)
	                {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, plId);
            			pl = null;
            			return;
	                }
	                else if (pl != null && (res = getResources()) != null)
	        		{
	        			expandTask = new PlaylistExpander(pl.id, pl.title);
	        			if (expandTask != null)
	                	{
	        				files = res.getStringArray(filesResId);
	        				titles = res.getStringArray(titlesResId);
	        				descs = res.getStringArray(descsResId);
	        				types = res.getStringArray(typesResId);
	        				// Carry the source playlist's settings over to the expander
	        				PlaylistExpander expander = expandTask;
	        				expander.annotation = pl.annotation;
	        				expander.creator = pl.creator;
	        				expander.location = pl.location;
	        				expander.info = pl.info;
	                    	// The four arrays are passed in this order, and build returns the new
	                    	// expanded playlist that replaces pl.
	                    	pl = expander.addTracks(files, titles, descs, types).build();
	                	}
	        		}
	                else
	                {
	                	pl = null;
	                }
	        		// Catches a cancel that arrived while addTracks or build was running; in that
	        		// case the built playlist is discarded.
	        		if (expandTask != null && expandTask.isCancelled())
	        		{
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, plId);
	            		pl = null;
	        		}
	        		else if (pl != null)
		        	{
	        			setStatus(PlaylistStatus.EXPANDED);
		            	// This receives the expanded playlist. handleExpand replaces
		            	// currentPlaylist only on the next line.
		            	AudioService.onPlaylistExpanded(pl);
            			handleExpand(pl);
            			// The expanded playlist, not the one it came from, is the one written to
            			// the file.
            			if (saveAfterExpanding != 0)
            			{
	            			savePlaylist(pl, filename);
            			}
	        		}
		        	else
		        	{
	        			setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, plId);
		        	}
	        	}
	        	else
	        	{
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        	}
            }
            else if (SAVE_ACTION.equals(action))
            {
            	// savePlaylist sets SAVING again on valid input, or sets ERROR_SAVING on invalid
            	// input.
            	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra(FILENAME_EXTRA);
            	savePlaylist(currentPlaylist, filename);
            }
            else if (CANCEL_ACTION.equals(action))
            {
            	// Do nothing
            }
        }
    }
    
    /**
     * Runs on the main thread as soon as the intent is delivered, so a cancel takes effect while
     * the worker is busy. The intent is still queued through super, where onHandleIntent treats it
     * as a no-op. stopSelf also leads to onDestroy, which cancels any pending or running tasks.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (CANCEL_ACTION.equals(action))
            {
            	cancelled = true;
            	if (fileTask != null)
            	{
            		fileTask.state = PlaylistLoader.LoadState.CANCELLED;
            	}
            	if (expandTask != null)
            	{
            		expandTask.cancel();
            	}
            	stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
	
    /**
     * currentPlaylist is set before the broadcast, so receivers that call getCurrentPlaylist get
     * the new playlist.
     */
    private void handleLoad(String filename, Playlist pl)
    {
        if (pl != null)
        {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED_ACTION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
        	currentPlaylist = pl;
            intent.putExtra(FILENAME_EXTRA, filename);
            intent.putExtra(PLAYLIST_ID_EXTRA, pl.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * currentPlaylist is set before the broadcast, so the new playlist is already current when
     * receivers react. It is replaced only after AudioService has been given the playlist.
     */
    private void handleExpand(Playlist pl)
    {
        if (pl != null)
        {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED_ACTION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
        	currentPlaylist = pl;
            intent.putExtra(PLAYLIST_ID_EXTRA, pl.id);
            broadcaster.sendBroadcast(intent);
        }
    }

}
