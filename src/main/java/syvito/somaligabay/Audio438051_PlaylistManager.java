/*
 * Runs playlist jobs one at a time on an IntentService worker thread. The jobs are: load a stored
 * playlist, expand the current playlist from string-array resources, and save it to a file. The
 * Intent action picks the branch in onHandleIntent, and results go out as local broadcasts
 * carrying filename, playlist id or status extras. A loaded or expanded playlist is kept in a
 * static field that the rest of the app reads. Each status change is also written to
 * SharedPreferences, so the static is* helpers can report progress without binding to the service.
 * Cancel intents act in onStartCommand, on the main thread, by setting flags that the worker
 * checks after its long steps.
 */
package syvito.somaligabay;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio438051_PlaylistManager extends IntentService {

	/**
	 * Shared across service instances: set after a successful load or expand, and read as the
	 * source for EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null; 
	/**
	 * These volatile fields are written on the worker thread and read from onStartCommand and
	 * onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set only by a CANCEL intent; checked after loading and before expanding.
	 */
	private volatile boolean cancelRequested;
	private volatile Playlist.PlaylistStore storage;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	static void setCurrentPlaylist(Playlist plalist) {
		currentPlaylist = plalist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio438051_PlaylistManager() {
		super("Audio438051_PlaylistManager");
		// Starts as UNKNOWN in memory only; nothing is persisted until the first setStatus.
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must exist before onHandleIntent runs.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// While SAVING, the store is left alone, so destroying the service does not mark a save in
		// progress as cancelled; the expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null && (storage.isPending() || storage.isRunning())) { 
				storage.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system can redeliver a null intent, so it is skipped.
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because onStartCommand runs on the main thread at once, while
			// onHandleIntent would wait until the job in progress ends.
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (storage != null) { storage.state = Playlist.PlaylistStore.LoaderState.CANCELLED; }
				if (expander != null) { expander.cancel(); }
				stopSelf();
			}
		}
		// The super call queues every intent for onHandleIntent, including CANCEL, which that
		// method then ignores.
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) { return; }
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(PlaylistManager_ExtraFILENAME);
			// With no extra, the age limit is one day; createLoadIntent always sends 0, which
			// turns the age check off.
			final long maxAgeMillis = intent.getLongExtra(PlaylistManager_ExtraMAX_AGE_MILLIS, PlaylistManager_DEFAULT_MAX_AGE_MILLIS);

			if (filename != null && ! "".equals(filename)) {
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is only known after loadPlaylist returns; an expander left from an
				// earlier EXPAND in this instance also counts.
				if (cancelRequested || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						// Notify the caller we're done loading:
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast goes out, so receivers can call
							// getCurrentPlaylist straight away.
							setCurrentPlaylist(playlist); // store for retrieval by others in the app.
							broadcastIntent.putExtra(PlaylistManager_ExtraFILENAME, filename);
							broadcastIntent.putExtra(PlaylistManager_ExtraPLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(PlaylistManager_ExtraSTATUS, status.name());
						broadcastIntent.putExtra(PlaylistManager_ExtraFILENAME, filename);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else {
				// A missing or empty filename is reported as ERROR_LOADING without creating a
				// store.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// A local copy of the static field, so a setCurrentPlaylist during the expansion does
			// not change the source.
			final Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist != null) {
				final String playlistId = sourcePlaylist.id;

				// A missing extra gives id 0, and getStringArray throws
				// Resources.NotFoundException for it, which this method does not catch.
				final int filesResId  = intent.getIntExtra(PlaylistManager_ExtraFILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(PlaylistManager_ExtraTITLES_RES_ID, 0);
				final int descsResId  = intent.getIntExtra(PlaylistManager_ExtraDESCRIPTIONS_RES_ID, 0);
				final int typesResId  = intent.getIntExtra(PlaylistManager_ExtraTRACK_TYPES_RES_ID, 0);

				final String filename = intent.getStringExtra(PlaylistManager_ExtraFILENAME);
				// A null filename passes this test, because "".equals(null) is false; savePlaylist
				// then rejects it and broadcasts ERROR_SAVING.
				boolean saveAfterExpanding = (
						! "".equals(filename) && intent.getBooleanExtra(PlaylistManager_ExtraSAVE_AFTER_EXPANDING, false)
				);

				Playlist playlist = null;

				// Checked before the resource reads; the early return skips all result handling
				// below.
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else {
					if (sourcePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so onDestroy and a CANCEL intent can reach it
							// while expand runs.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
							if (expander != null) {
								final String [] mp3Urls = (resources.getStringArray(filesResId));
								final String [] titles = (resources.getStringArray(titlesResId));
								final String [] descriptions = (resources.getStringArray(descsResId));
								final String [] types = (resources.getStringArray(typesResId));

								expander.title = sourcePlaylist.title;
								expander.description = sourcePlaylist.description;
								expander.subtitle = sourcePlaylist.subtitle;
								expander.category = sourcePlaylist.category;
								// The four arrays are passed in the same order as their resource
								// ids; a null result ends as ERROR_EXPANDING.
								playlist = expander.expand(mp3Urls, titles, descriptions, types).build();
							}
						}
					} 
				}

				// A CANCEL that arrives during expand works only through expander.cancel(), so
				// this is where the worker sees it.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the source playlist, not the expanded result.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						// Notify user we're done expanding:
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source as the shared current
							// playlist before receivers are told.
							setCurrentPlaylist(playlist); // store for retrieval by others in the app.
							broadcastIntent.putExtra(PlaylistManager_ExtraPLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}

						// The save runs after the EXPANDED broadcast and sets its own SAVING/SAVED
						// or ERROR_SAVING status and broadcast.
						if (saveAfterExpanding) { savePlaylist(playlist, filename); }
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else {
				// EXPAND needs a current playlist from an earlier LOAD or from setCurrentPlaylist.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// A null current playlist or filename makes savePlaylist report ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(PlaylistManager_ExtraFILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}

	/**
	 * Returns a playlist only when it is fresh. Otherwise it leaves the status as STALE, NOT_FOUND
	 * or ERROR_LOADING, or leaves LOADING unchanged if the store was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		storage = new Playlist.PlaylistStore();
		if (storage != null) {
			try {
				// Taken before load, so the time spent loading does not add to the file's age.
				final long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (storage.isCancelled() || storage.hasFailed()) {
					// Loading was cancelled or failed: return null.
					if (!storage.isCancelled()) { setStatus(PlaylistStatus.ERROR_LOADING); }
				} else {
					// Example: with a one-day limit (86,400,000 ms) and a timestamp two hours old,
					// fileAge is 7,200,000 and the playlist is FRESH. A timestamp in the future
					// gives a negative age and counts as STALE.
					long fileAge = now - storage.timestamp;
					// Because && binds tighter than ||, a limit of 0 or less accepts any age, even
					// a negative one.
					if (maxAgeMillis <= 0 || fileAge >= 0 && fileAge <= maxAgeMillis) {
						result = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Must be caught before IOException, since FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	/**
	 * On success it sets SAVED and sends the saved broadcast. A null playlist, an empty or null
	 * filename, or an IOException sets ERROR_SAVING and sends the error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any store left from loading; with status SAVING, onDestroy will not cancel
			// this one.
			this.storage = new Playlist.PlaylistStore(playlist);
			if (storage == null) {
				return;
			}
			try {
				this.storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Let the caller know the playlist was saved:
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// If we reach here, we have a failure:
		setStatus(PlaylistStatus.ERROR_SAVING);
		// When filename is null, broadcastError leaves out the filename extra.
		broadcastError(filename, null);
		return;
	}
	/**
	 * Updates the in-memory status and the persisted copy together on every change.
	 */
	private void setStatus(PlaylistStatus status) { this.status = status; persistStatus(PlaylistManager_PREFS_KEY_STATUS, status); }
	private void persistStatus(String key, PlaylistStatus status) {
		final SharedPreferences settings = getSharedPreferences(PlaylistManager_PREFS_FILE, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the worker's
				// next step.
				editor.commit();
			}
		}
	}
	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored text is not an enum name.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = c.getSharedPreferences(PlaylistManager_PREFS_FILE, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PlaylistManager_PREFS_KEY_STATUS)) {
			result = PlaylistStatus.valueOf(settings.getString(PlaylistManager_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	/**
	 * These helpers read the last persisted status, so they answer from any component without a
	 * reference to the service.
	 */
	static boolean isExpanding(ContextWrapper c) { return (getStoredStatus(c) == PlaylistStatus.EXPANDING); }
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		final PlaylistStatus status = getStoredStatus(c);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper c) {
		final PlaylistStatus status = getStoredStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The max age of 0 means any stored playlist loads as FRESH whatever its age; the caller still
	 * has to start the service with this intent.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		final Intent svcIntent = new Intent(ACTION_LOAD, (Uri)null, c, Audio438051_PlaylistManager.class);
		svcIntent.putExtra(PlaylistManager_ExtraFILENAME, filename);
		svcIntent.putExtra(PlaylistManager_ExtraMAX_AGE_MILLIS, PlaylistManager_ALWAYS_REFRESH_MAX_AGE_MILLIS);
		return svcIntent;
	}
	private void broadcastSaved(String filename) {
		final Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(PlaylistManager_ExtraFILENAME, filename);

		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Receivers use the status name to tell which operation failed or was cancelled.
		broadcastIntent.putExtra(PlaylistManager_ExtraSTATUS, this.status.name());
		if (filename != null) { broadcastIntent.putExtra(PlaylistManager_ExtraFILENAME, filename); }
		if (playlistId != null) { broadcastIntent.putExtra(PlaylistManager_ExtraPLAYLIST_ID, playlistId); }
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	private static final String PACKAGE_PREFIX = "syvito.somaligabay";

	// Intent actions:
	static public String getActionPrefix() { return (PACKAGE_PREFIX + ".Audio438051.PlaylistManager."); }

	/**
	 * PACKAGE_PREFIX is a compile-time constant, so it is already set when this initializer calls
	 * getActionPrefix.
	 */
	private static final String ACTION_PREFIX = getActionPrefix();
	private static final String ACTION_LOAD   = (ACTION_PREFIX + "action.LOAD");
	private static final String ACTION_EXPAND = (ACTION_PREFIX + "action.EXPAND");
	private static final String ACTION_SAVE   = (ACTION_PREFIX + "action.SAVE");

	private static final String ACTION_CANCEL = (ACTION_PREFIX + "action.CANCEL");
	// Broadcasts
	static final String ACTION_PLAYLIST_LOADED       = (ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
	static final String ACTION_PLAYLIST_NOT_LOADED   = (ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
	static final String ACTION_PLAYLIST_EXPANDED     = (ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
	static final String ACTION_PLAYLIST_SAVED        = (ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");

	/**
	 * Every failure and cancellation uses this one action; only the STATUS extra tells them apart.
	 */
	private static final String ACTION_ERROR          = (ACTION_PREFIX + "broadcast.ERROR");

	// Extras for Intents/Broadcasts:
	private static final String PlaylistManager_ExtraSTATUS                       = (PACKAGE_PREFIX + ".PlaylistManager.extra.STATUS");
	static final String PlaylistManager_ExtraPLAYLIST_ID                        = (PACKAGE_PREFIX + ".PlaylistManager.extra.PLAYLIST_ID");
	private static final String PlaylistManager_ExtraFILES_RES_ID                 = (PACKAGE_PREFIX + ".PlaylistManager.extra.FILES_RES_ID");
	private static final String PlaylistManager_ExtraTITLES_RES_ID                = (PACKAGE_PREFIX + ".PlaylistManager.extra.TITLES_RES_ID");
	private static final String PlaylistManager_ExtraDESCRIPTIONS_RES_ID          = (PACKAGE_PREFIX + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID");
	private static final String PlaylistManager_ExtraTRACK_TYPES_RES_ID           = (PACKAGE_PREFIX + ".PlaylistManager.extra.TRACK_TYPES_RES_ID");
	static final String PlaylistManager_ExtraFILENAME                           = (PACKAGE_PREFIX + ".PlaylistManager.extra.FILENAME");
	/**
	 * The key text ends in MILLISECS, unlike the field name, so senders must use this constant and
	 * not rebuild the string.
	 */
	private static final String PlaylistManager_ExtraMAX_AGE_MILLIS               = (PACKAGE_PREFIX + ".PlaylistManager.extra.MAX_AGE_MILLISECS");
	private static final String PlaylistManager_ExtraSAVE_AFTER_EXPANDING         = (PACKAGE_PREFIX + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING");
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms; this field is per instance, not static.
	 */
	protected final long PlaylistManager_DEFAULT_MAX_AGE_MILLIS = 24L * 60 * 60 * 1000; // (once per day)
	/**
	 * A value of 0 turns off the age check in loadPlaylist.
	 */
	static final long PlaylistManager_ALWAYS_REFRESH_MAX_AGE_MILLIS = 0L;

	private static final String PlaylistManager_PREFS_FILE          = PACKAGE_PREFIX + ".Audio438051.PlaylistManager";
	/**
	 * This key names the only entry written to the preferences file above.
	 */
	private static final String PlaylistManager_PREFS_KEY_STATUS    = "STATUS";
}
