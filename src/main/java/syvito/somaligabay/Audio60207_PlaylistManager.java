/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread. It
 * reports each outcome as a local broadcast and persists a PlaylistStatus in shared preferences,
 * which other components poll through readStatus and the is… helpers. onHandleIntent dispatches on
 * the intent action: LOAD runs loadPlaylist, EXPAND builds a new playlist from the static
 * loadedPlaylist, and SAVE writes loadedPlaylist through savePlaylist. Cancellation comes in
 * through onStartCommand on the main thread and flips volatile fields that the worker checks
 * between steps. Successful LOAD and EXPAND replace loadedPlaylist, so an EXPAND or SAVE depends
 * on an earlier successful LOAD, EXPAND or setLoadedPlaylist call.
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

public class Audio60207_PlaylistManager extends IntentService
{
	/**
	 * Returned by getPreferencesName; storeStatus and readStatus use PREFERENCES_NAME instead.
	 */
	private final static String NAME_PREFIX =
		"syvito.somaligabay.Audio60207.PlaylistManager.";
	/**
	 * SharedPreferences file where setStatus persists the status under KEY_STATUS and where
	 * readStatus reads it back.
	 */
	private final static String PREFERENCES_NAME =
		"syvito.somaligabay.Audio60207.PlaylistManager";

	private final static String ACTION_LOAD =
		"syvito.somaligabay.Audio60207.PlaylistManager.action.LOAD";
	private final static String ACTION_EXPAND =
		"syvito.somaligabay.Audio60207.PlaylistManager.action.EXPAND";
	private final static String ACTION_SAVE =
		"syvito.somaligabay.Audio60207.PlaylistManager.action.SAVE";
	private final static String ACTION_CANCEL =
		"syvito.somaligabay.Audio60207.PlaylistManager.action.CANCEL";

	/**
	 * Every broadcast is sent with CATEGORY_DEFAULT through LocalBroadcastManager, so receivers
	 * must register with that manager to get it.
	 */
	private final static String BROADCAST_PREFIX =
		"syvito.somaligabay.Audio60207.PlaylistManager.broadcast.";
	private final static String BROADCAST_ERROR =
		BROADCAST_PREFIX + "ERROR";
	private final static String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private final static String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	private final static String EXTRA_PLAYLIST_ID =
		"syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_FILENAME =
		"syvito.somaligabay.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_STATUS =
		"syvito.somaligabay.PlaylistManager.extra.STATUS";

	private final static String EXTRA_DESCRIPTIONS_RES_ID =
		"syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_FILES_RES_ID =
		"syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_MAX_AGE_MILLISECS =
		"syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_SAVE_AFTER_EXPANDING =
		"syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_TITLES_RES_ID =
		"syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID =
		"syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private final static String KEY_STATUS = "STATUS";

	/**
	 * Set only by a CANCEL intent and never reset, so any later LOAD or EXPAND handled by this
	 * same instance also ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status; the broadcasts copy it into EXTRA_STATUS and
	 * onDestroy checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on every load and every save, so it always refers to the most recent store
	 * operation.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;

	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Static, so it outlives this service instance and is shared with the callers of
	 * getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	public Audio60207_PlaylistManager ()
	{
		super ("Audio60207_PlaylistManager");
	}

	public static String getPreferencesName ()
	{
		return NAME_PREFIX;
	}

	static void setLoadedPlaylist (Playlist p)
	{
		loadedPlaylist = p;
	}

	static Playlist getLoadedPlaylist ()
	{
		return loadedPlaylist;
	}

	@Override
	public void onCreate ()
	{
		super.onCreate ();
		// Every send… method uses this, so it must be set before onHandleIntent runs, which
		// onCreate guarantees.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance (this);
	}

	@Override
	public void onDestroy ()
	{
		// A store that is writing (status SAVING) is left alone on destroy; only a pending or
		// running load is marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending () || loader.isRunning ()))
				loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		}
		// An unfinished expander is cancelled in every case.
		if (expander != null && (expander.isPending () || expander.isRunning ()))
			expander.cancel ();

		super.onDestroy ();
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction ();

			// CANCEL is handled here because onHandleIntent processes intents one after another,
			// so a cancel queued behind a running load would be seen only after the load ended.
			// The intent is still passed to super and reaches onHandleIntent, which ignores it.
			if (ACTION_CANCEL.equals (action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel ();
				// Stopping leads to onDestroy, which cancels again any loader or expander that is
				// still pending or running.
				stopSelf ();
			}
		}

		return super.onStartCommand (intent, flags, startId);
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction ();
			int filesResID,
				titlesResID,
				descriptionsResID,
				trackTypesResID;
			String fileNameIn, fileNameOut;
			Playlist pin, pout = null;
			Resources res;
			boolean save;

			if (Audio60207_PlaylistManager.ACTION_LOAD.equals (action))
			{
				setStatus (PlaylistStatus.LOADING);
				
				fileNameIn = intent.getStringExtra (Audio60207_PlaylistManager.EXTRA_FILENAME);
				// When the extra is absent the default is 86,400,000 ms, which is 24 hours.
				// createLoadIntent always passes 0, which loadPlaylist treats as having no age
				// limit.
				long maxAgeMillisecs = intent.getLongExtra
					(Audio60207_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
					 86400000L);

				if (fileNameIn == null || "".equals (fileNameIn))
				{
					setStatus (PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast (fileNameIn, null);
					return;
				}
				
				pin = loadPlaylist (fileNameIn, maxAgeMillisecs);
				// Cancellation may arrive from the main thread while the load runs, so it is
				// checked after the load. expander here is whatever the last EXPAND in this
				// instance left behind.
				if (cancelled || 
					loader != null && loader.isCancelled () ||
					expander != null && expander.isCancelled ())
				{
					setStatus (PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast (fileNameIn, null);
					return;
				}
				// A null result covers the stale, not-found and read-error cases; loadPlaylist has
				// already set the status that the broadcast reports.
				if (pin == null)
				{
					sendPlaylistNotLoadedBroadcast(fileNameIn);
					return;
				}
				if (pin != null)
				{
					sendPlaylistLoadedBroadcast(pin, fileNameIn);
				}
			}
			else
			if (Audio60207_PlaylistManager.ACTION_EXPAND.equals (action))
			{
				setStatus (PlaylistStatus.EXPANDING);
				
				pin = Audio60207_PlaylistManager.loadedPlaylist;
				if (pin == null)
				{
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast (null, null);
					return;
				}

				// A missing resource-ID extra defaults to 0, which getStringArray rejects with
				// Resources.NotFoundException, so callers must supply all four IDs.
				filesResID = intent.getIntExtra
					(Audio60207_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				titlesResID = intent.getIntExtra
					(Audio60207_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				descriptionsResID = intent.getIntExtra
					(Audio60207_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResID = intent.getIntExtra
					(Audio60207_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				fileNameOut = intent.getStringExtra
					(Audio60207_PlaylistManager.EXTRA_FILENAME);
				// A null file name passes this test ("".equals(null) is false), so save follows
				// the flag alone; savePlaylist then rejects the null name with ERROR_SAVING.
				save = !"".equals (fileNameOut) &&
					   intent.getBooleanExtra
						(Audio60207_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
						 false);

				if (cancelled)
				{
					setStatus (PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast (null, pin.id);
					return;
				}
				else
				{
					if (pin != null)
					{
						res = getResources ();
						if (res != null)
						{
							// The expander takes its id, folder and metadata from the loaded
							// playlist. It then expands the four parallel resource arrays into
							// tracks, and build produces a new playlist.
							expander = new Playlist.PlaylistExpander (pin.id, pin.folder);
							if (expander != null)
							{
								expander.title = pin.title;
								expander.description = pin.description;
								expander.subtitle = pin.subtitle;
								expander.category = pin.category;
								pout = expander
									.expand
										(res.getStringArray (filesResID),
										 res.getStringArray (titlesResID),
										 res.getStringArray
											(descriptionsResID),
										 res.getStringArray
											(trackTypesResID))
									.build ();
							}
						}
					}
				}
				// Catches a cancel that onStartCommand or onDestroy delivered while the expansion
				// was running.
				if (expander != null && expander.isCancelled ())
				{
					setStatus (PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast (null, pin.id);
					return;
				}
				if (pout != null)
				{
					setStatus (PlaylistStatus.EXPANDED);

					// AudioService is given the input playlist, while the broadcast carries the
					// expanded one and makes it the new loadedPlaylist. An optional save then
					// moves the status on from EXPANDED to SAVING and then to SAVED or
					// ERROR_SAVING.
					AudioService.onPlaylistExpanded (pin);

					sendExpandedBroadcast (pout);

					if (save)
						savePlaylist (pout, fileNameOut);
					return;
				}
				else
				{
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast (null, pin.id);
					return;
				}
			}
			else
			if (Audio60207_PlaylistManager.ACTION_SAVE.equals (action))
			{
				setStatus (PlaylistStatus.SAVING);

				// Saves whatever loadedPlaylist currently holds; if it is null, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist
					(Audio60207_PlaylistManager.loadedPlaylist,
					 intent.getStringExtra
						(Audio60207_PlaylistManager.EXTRA_FILENAME));
			}
			else
			if (Audio60207_PlaylistManager.ACTION_CANCEL.equals (action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only when the store reads it without failure and its age is within the
	 * limit; otherwise it returns null and leaves a status explaining why. now is taken before the
	 * read, so time spent loading does not count toward the age. For example, timestamp 1000, now
	 * 5000 and limit 3000 give age 4000, which is over the limit, so the status is STALE. A
	 * cancelled load sets no status here; the caller sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist
		(String fileName,
		 long maxAgeMillisecs)
	{
		Playlist p = null;

		loader = new Playlist.PlaylistStore ();
		if (loader != null)
		{
			try
			{
				long now = System.currentTimeMillis ();

				loader.load (this, fileName);
				if (!loader.isCancelled () && !loader.hasFailed ())
				{
					long ageMillisecs = now - loader.timestamp;

					// A timestamp later than now gives a negative age, which counts as stale
					// unless the limit is 0 or less.
					if (maxAgeMillisecs <= 0 ||
						ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)
					{
						p = loader.getPlaylist (this);
						setStatus (PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded (p);
					}
					else
					{
						setStatus (PlaylistStatus.STALE);
					}
				}
				else if (!loader.isCancelled ())
					setStatus (PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// before the general one.
				setStatus (PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	private void savePlaylist (Playlist p, String fileName)
	{
		if (p == null || fileName == null || "".equals (fileName))
		{
			setStatus (PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(fileName, null);
			return;
		}

		setStatus (PlaylistStatus.SAVING);

		// The new store wraps p and replaces loader; onDestroy skips cancelling it while the
		// status is SAVING.
		loader = new Playlist.PlaylistStore (p);
		if (loader == null)
		{
			return;
		}
		try
		{
			loader.save (this, fileName);
			setStatus (PlaylistStatus.SAVED);
			sendSavedBroadcast(fileName);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus (PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(fileName, null);
		}
	}

	/**
	 * Every status change is written through at once, so readStatus in another component sees the
	 * latest value.
	 */
	private void setStatus (PlaylistStatus status)
	{
		this.status = status;
		storeStatus (KEY_STATUS, status);
	}

	private void storeStatus (String key, PlaylistStatus value)
	{
		SharedPreferences sharedPreferences =
			getSharedPreferences (PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;

		if (sharedPreferences != null)
		{
			editor = sharedPreferences.edit ();
			if (editor != null)
			{
				editor.putString (key, value.name());

				// commit writes synchronously, which makes the status visible as soon as setStatus
				// returns.
				editor.commit ();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. A stored string that is not a PlaylistStatus
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus (ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences =
			contextWrapper.getSharedPreferences
				(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (sharedPreferences != null &&
			sharedPreferences.contains (KEY_STATUS))
		{
			status = PlaylistStatus.valueOf
				(sharedPreferences.getString
					(KEY_STATUS, PlaylistStatus.UNKNOWN.name ()));
		}

		return status;
	}

	static boolean isExpanding (ContextWrapper contextWrapper)
	{
		return readStatus (contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding (ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus (contextWrapper);

		return
			status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding (ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus (contextWrapper);

		return
			status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A maximum age of 0 disables the staleness check, so a playlist from such an intent is
	 * accepted whenever the read succeeds.
	 */
	static Intent createLoadIntent
		(Context context,
		 String fileName)
	{
		Intent intent =
			new Intent
				(Audio60207_PlaylistManager.ACTION_LOAD,
				 null,
				 context,
				 Audio60207_PlaylistManager.class);

		intent.putExtra
			(Audio60207_PlaylistManager.EXTRA_FILENAME, fileName);
		intent.putExtra
			(Audio60207_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	private void sendSavedBroadcast (String fileName)
	{
		Intent intent = new Intent ();

		intent.setAction
			(Audio60207_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra
			(Audio60207_PlaylistManager.EXTRA_FILENAME, fileName);

		broadcaster.sendBroadcast (intent);
	}

	private void sendPlaylistLoadedBroadcast
			(Playlist pin, String fileNameIn)
	{
		Intent intent = new Intent ();

		intent.setAction
			(Audio60207_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		// The playlist is published before the broadcast, so receivers can fetch it with
		// getLoadedPlaylist in their handler.
		Audio60207_PlaylistManager.loadedPlaylist = pin;
		intent.putExtra
			(Audio60207_PlaylistManager.EXTRA_FILENAME, fileNameIn);
		intent.putExtra
			(Audio60207_PlaylistManager.EXTRA_PLAYLIST_ID, pin.id);

		broadcaster.sendBroadcast (intent);
	}

	private void sendPlaylistNotLoadedBroadcast
			(String fileNameIn)
	{
		Intent intent = new Intent ();

		intent.setAction
			(Audio60207_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		// The status left by loadPlaylist, such as STALE or NOT_FOUND, tells receivers why no
		// playlist came back.
		intent.putExtra
			(Audio60207_PlaylistManager.EXTRA_STATUS,
			 status.name ());
		intent.putExtra
			(Audio60207_PlaylistManager.EXTRA_FILENAME, fileNameIn);

		broadcaster.sendBroadcast (intent);
	}

	private void sendExpandedBroadcast (Playlist pout)
	{
		Intent intent = new Intent ();

		intent.setAction
			(Audio60207_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		// The expanded playlist replaces the loaded one before receivers are notified.
		Audio60207_PlaylistManager.loadedPlaylist = pout;
		intent.putExtra
			(Audio60207_PlaylistManager.EXTRA_PLAYLIST_ID, pout.id);

		broadcaster.sendBroadcast (intent);
	}

	/**
	 * pin is a playlist id string; null arguments are left out of the extras, but the current
	 * status is always included.
	 */
	private void sendErrorBroadcast (String fileName, String pin)
	{
		Intent intent = new Intent ();

		intent.setAction (Audio60207_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra
			(Audio60207_PlaylistManager.EXTRA_STATUS,
			 status.name ());
		if (fileName != null)
			intent.putExtra
				(Audio60207_PlaylistManager.EXTRA_FILENAME, fileName);
		if (pin != null)
			intent.putExtra
				(Audio60207_PlaylistManager.EXTRA_PLAYLIST_ID, pin);

		broadcaster.sendBroadcast (intent);
	}
}
