/*
 * Runs playlist work as an IntentService: LOAD reads a stored playlist, EXPAND builds a full
 * playlist from four string-array resources, and SAVE writes the current one. onHandleIntent
 * handles these one at a time on a worker thread. CANCEL is caught on the main thread in
 * onStartCommand, which flags whatever store or expander is in flight. Results go out as local
 * broadcasts. Each status change is written to SharedPreferences so the static query helpers can
 * read it from elsewhere. The static currentPlaylist is set by LOAD and EXPAND and read by EXPAND
 * and SAVE, so those two need a prior load or setCurrentPlaylist.
 */
package syvito.somaligabay;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio59225_PlaylistManager extends IntentService
{
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * The worker thread writes these fields and onStartCommand and onDestroy read them on the main
	 * thread; volatile lets a CANCEL see the object currently in use.
	 */
	private volatile Playlist.PlaylistStore playlistFile;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Nothing shown resets this, so once a CANCEL arrives, a later EXPAND handled by the same
	 * instance reports CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Besides this field, setStatus also stores the value in preferences, and every error
	 * broadcast sends it as the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private static Playlist currentPlaylist;
	
	public Audio59225_PlaylistManager()
	{
		super("Audio59225_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A store is left untouched while status is SAVING, so only a running load is marked
		// cancelled; the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so CANCEL takes effect at once
		// instead of waiting behind current work.
		if (intent != null)
		{
			final String action = intent.getAction();
		
			if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				cancelled = true;
				
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				stopSelf();
			}
		}
		
		// CANCEL intents are still passed on and queued, and they reach onHandleIntent as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
		
			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME");
				// The default is 24 h = 86,400,000 ms; createLoadIntent sends 0, which turns off
				// the staleness check in loadPlaylist.
				final long maxAge = intent.getLongExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600000L);
				
				// A null filename gives an error broadcast with no FILENAME extra; an empty one
				// sends "".
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				final Playlist playlist = loadPlaylist(filename, maxAge);
				
				// Checked after the load returns because a CANCEL can land mid-load; an expander
				// left cancelled by an earlier EXPAND in this instance also makes this load report
				// cancelled.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Status here is NOT_FOUND, STALE or ERROR_LOADING; receivers tell them apart by
				// the STATUS extra.
				if (playlist == null)
				{
					final Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("syvito.somaligabay.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
	
					return;
				}
				
				if (playlist != null)
				{
					final Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before sending so that receivers calling getCurrentPlaylist see the new
					// playlist.
					setCurrentPlaylist(playlist);
					broadcast.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", filename);
					broadcast.putExtra("syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Copied to a local so that a concurrent setCurrentPlaylist cannot swap it during
				// expansion.
				final Playlist expandablePlaylist = currentPlaylist;
				
				if (expandablePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				Playlist playlist = null;
				final String playlistId = expandablePlaylist.id;
					
				// A missing id stays 0, which getStringArray cannot resolve, so it throws
				// Resources.NotFoundException; this method does not catch it.
				final int playlistFilesId = intent.getIntExtra("syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID", 0);
				final int playlistTitlesId = intent.getIntExtra("syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsId = intent.getIntExtra("syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesId = intent.getIntExtra("syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME");
				// A null filename passes the empty-string test, so SAVE_AFTER_EXPANDING=true with
				// no filename reaches savePlaylist, which then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (expandablePlaylist != null)
				{
					final Resources res = getResources();
		
					if (res != null)
					{
						expander = new Playlist.PlaylistExpander(expandablePlaylist.id, expandablePlaylist.folder);
		
						if (expander != null)
						{
							final String[] playlistFiles = res.getStringArray(playlistFilesId);
							final String[] playlistTitles = res.getStringArray(playlistTitlesId);
							final String[] descriptions = res.getStringArray(descriptionsId);
							final String[] trackTypes = res.getStringArray(trackTypesId);
							
							expander.title = expandablePlaylist.title;
							expander.description = expandablePlaylist.description;
							expander.subtitle = expandablePlaylist.subtitle;
							expander.category = expandablePlaylist.category;
							
							playlist = expander.expand(playlistFiles, playlistTitles, descriptions, trackTypes).build();
						}
					}
				}

				// Catches a CANCEL that arrived while expand was running.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the source playlist, while currentPlaylist becomes the
					// built one on the next lines.
					AudioService.onPlaylistExpanded(expandablePlaylist);
					
					final Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					broadcast.putExtra("syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcast);
					
					// Saving comes after the EXPANDED broadcast, so receivers see EXPANDED before
					// SAVED or ERROR.
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME");
				// A null currentPlaylist or a missing filename ends as ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(playlist, filename);
			}
			// Cancellation is handled in onStartCommand
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
				;
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge)
	{	
		// The new store goes into the field before load runs, so a CANCEL during load can mark it.
		playlistFile = new Playlist.PlaylistStore();
		
		if (playlistFile == null)
			return null;
		
		Playlist playlist = null;
		
		try
		{
			long now = System.currentTimeMillis();
			playlistFile.load(this, filename);
			
			// A cancelled or failed load returns null; a failed one that was not cancelled sets
			// ERROR_LOADING.
			if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
			{
			    // Example with the default maxAge: timestamp 90,000,000 ms before now gives age >
			    // 86,400,000, so the result is STALE and null. A timestamp in the future gives a
			    // negative age, which is also stale.
			    long age = now - playlistFile.timestamp;
			    
			    if (maxAge > 0 && (age < 0 || age > maxAge))
			    	setStatus(PlaylistStatus.STALE);
			    else
				{
					playlist = playlistFile.getPlaylist(this);
			
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			else if (!playlistFile.isCancelled())
				setStatus(PlaylistStatus.ERROR_LOADING);
		}
		catch (FileNotFoundException x)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException x)
		{
			x.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			// Status becomes SAVING even when called from EXPAND, so onDestroy leaves the store
			// alone during the write.
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistStore(playlist);
			
			if (playlistFile == null)
				return;

			try
			{
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException x)
			{
				x.printStackTrace();
			}
		}
		
		// Reached when the guard fails or save throws; the success path returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * broadcastError reads the field, so callers set the status before broadcasting.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		persistStatus("STATUS", status);
	}
	
	private void persistStatus(String key, PlaylistStatus value)
	{
		final SharedPreferences prefs = this.getSharedPreferences("syvito.somaligabay.Audio59225.PlaylistManager", 0);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously on this worker thread, so readStatus elsewhere sees
				// the new value once this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored; a stored name that is not a PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("syvito.somaligabay.Audio59225.PlaylistManager", 0);
	
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	/**
	 * These helpers read the last persisted status, which stays stored after the service stops, so
	 * they reflect the last recorded step, not a live check.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio59225_PlaylistManager.class);
		loadIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", filename);
		// Max age 0 makes LOAD accept a stored playlist of any age.
		loadIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	private void broadcastSaved(String filename)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("syvito.somaligabay.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
			broadcast.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", filename);
	
		if (playlistId != null)
			broadcast.putExtra("syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Used as the prefix for actions and broadcast names only; extras use the separate
	 * "syvito.somaligabay.PlaylistManager.extra." keys.
	 */
	public static String getActionPrefix()
	{
		return "syvito.somaligabay.Audio59225.PlaylistManager.";
	}
}
