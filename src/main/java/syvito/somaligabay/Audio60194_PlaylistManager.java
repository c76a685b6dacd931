/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one request at a
 * time, and reports each outcome through local broadcasts. Clients start the service with action
 * intents. onStartCommand handles CANCEL on the main thread before the intent is queued.
 * onHandleIntent dispatches LOAD, EXPAND and SAVE. The static currentPlaylist is shared: LOAD and
 * EXPAND set it, and EXPAND and SAVE read it, so they need a prior LOAD or setCurrentPlaylist.
 * Each status change is also persisted to SharedPreferences so the static helpers can report
 * progress to other components.
 */
package syvito.somaligabay;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio60194_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "syvito.somaligabay.Audio60194.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * Extras use a different prefix from the actions, so receivers must use these exact keys
	 * rather than building them from ACTION_PREFIX.
	 */
	private static final String EXTRA_STATUS = "syvito.somaligabay.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "syvito.somaligabay.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PREFS_NAME = "syvito.somaligabay.Audio60194.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Volatile so that a cancel on the main thread sees the store or expander most recently
	 * created by the worker thread.
	 */
	private volatile Playlist.PlaylistStore playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent and never reset in this class, so any LOAD or EXPAND handled
	 * afterwards by the same instance reports a cancelled outcome.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance and is visible to the static accessors used by
	 * other classes.
	 */
	private static Playlist currentPlaylist = null;

	public Audio60194_PlaylistManager()
	{
		super("Audio60194_PlaylistManager");
		// This initial UNKNOWN is held in memory only; nothing is persisted until the first
		// setStatus call.
		status = PlaylistStatus.UNKNOWN;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist aPlaylist)
	{
		currentPlaylist = aPlaylist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A store that is saving is not marked cancelled, so a save in progress is left to finish
		// when the service is destroyed.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// onStartCommand runs on the main thread, so a CANCEL takes effect while onHandleIntent is
		// still blocked in a long load or expansion.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The super call queues every intent, CANCEL included; onHandleIntent later ignores
		// CANCEL.
		return super.onStartCommand(intent, flags, startId); 
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the default age limit is one day (1000*60*60*24 =
				// 86,400,000 ms). createLoadIntent passes 0, which turns off the staleness check.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the blocking load returns, and a cancel from
					// any of the three sources wins over a playlist that was loaded.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						// set currentPlaylist and broadcast ACTION_PLAYLIST_LOADED
						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
	
							// only the playlist ID is broadcast, not the playlist itself
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// broadcast ACTION_PLAYLIST_NOT_LOADED
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot of currentPlaylist, so a setCurrentPlaylist call during the
				// expansion does not change which playlist is expanded.
				final Playlist savedPlaylist = currentPlaylist;
				Playlist playlist = null;
				if (savedPlaylist != null)
				{
					// All four string-array resource ids must be supplied; each defaults to 0 if
					// its extra is missing.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag to be true and the filename not to be empty. A null
					// filename passes this test, but savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// Checked before any work starts, so a cancel that arrives before this EXPAND
					// is dequeued skips the expansion entirely.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, savedPlaylist.id);
						return;
					}
					else if (savedPlaylist != null)
					{
						final Resources res = getResources();
						if (res != null)
						{
							// A new expander replaces the field for each EXPAND, so a cancel
							// reaches the expansion that is running now.
							playlistExpander = new Playlist.PlaylistExpander(savedPlaylist.id, savedPlaylist.folder);
							if (playlistExpander != null)
							{
								final String[] files = res.getStringArray(filesId);
								final String[] titles = res.getStringArray(titlesId);
								final String[] descriptions = res.getStringArray(descriptionsId);
								final String[] trackTypes = res.getStringArray(trackTypesId);
								// The expander's constructor takes only id and folder, so the
								// remaining metadata is copied across before expanding.
								playlistExpander.title = savedPlaylist.title;
								playlistExpander.description = savedPlaylist.description;
								playlistExpander.subtitle = savedPlaylist.subtitle;
								playlistExpander.category = savedPlaylist.category;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked before the result, so a cancelled expander reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, savedPlaylist.id);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the snapshot taken before expansion;
						// currentPlaylist is replaced by the expanded playlist only afterwards.
						AudioService.onPlaylistExpanded(savedPlaylist);
						// set currentPlaylist and broadcast ACTION_PLAYLIST_EXPANDED
						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							// only the playlist ID is broadcast, not the playlist itself
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Saving runs after the EXPANDED broadcast, so receivers get that
						// broadcast before the SAVED or error broadcast for the save.
						if (save)
						{
							// save the playlist
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, savedPlaylist.id);
					}
				}
				else
				{
					// With no current playlist the error broadcast carries neither a filename nor
					// a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at this moment; a null playlist or a
				// missing filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

    /**
     * Loads the playlist from the given file; a positive maxAge rejects older files as stale.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
		// A new store for each load replaces the previous one, so CANCEL and onDestroy act on this
		// load.
		playlistLoader = new Playlist.PlaylistStore();
		Playlist playlist = null;
		if (playlistLoader != null)
		{
			try
			{
				// The time is read before loading, so the time the load takes is not counted in
				// the file's age.
				final long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				{
					// cancelled or failed: no playlist
					if (!playlistLoader.isCancelled())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					// Example: with maxAge 86,400,000 and a file timestamp two days old, age is
					// 172,800,000, which is more than maxAge, so the status is STALE and null is
					// returned. A timestamp in the future gives a negative age and is also treated
					// as stale.
					final long age = currentTime - playlistLoader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about fresh playlists; stale, missing and
						// failed loads do not reach it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
    }
	
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		boolean saved = false;
		if (playlist != null && (filename != null && !"".equals(filename)))
		{
			// Set again here because the EXPAND path reaches this method without passing through
			// the SAVE branch.
			setStatus(PlaylistStatus.SAVING);
			// The store becomes playlistLoader, and with status SAVING, onDestroy leaves it
			// uncancelled.
			playlistLoader = new Playlist.PlaylistStore(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		// Every failure path ends here: a null playlist, a null or empty filename, or an
		// IOException from save.
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(final PlaylistStatus aStatus)
	{
		// Each change updates both the in-memory status, which the broadcasts use, and the
		// persisted copy, which the static queries use.
		status = aStatus;
		persistStatus(PREF_STATUS, aStatus);
	}
	
	private void persistStatus(final String key, final PlaylistStatus value)
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the new status can be read
				// by loadStatus as soon as setStatus returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN if no status has ever been written. The stored string must be a
	 * PlaylistStatus name for valueOf, and persistStatus writes only enum names.
	 */
	static PlaylistStatus loadStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null && settings.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * These queries read the last persisted status, so a process that ended in the middle of an
	 * operation leaves LOADING, EXPANDING or SAVING stored until the next setStatus.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = loadStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = loadStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = loadStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(Audio60194_PlaylistManager.ACTION_LOAD, null, context, Audio60194_PlaylistManager.class);
		intent.putExtra(Audio60194_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
		intent.putExtra(Audio60194_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent so receivers can tell which operation failed and how; the
		// filename and playlist id are added only when they are not null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
}
