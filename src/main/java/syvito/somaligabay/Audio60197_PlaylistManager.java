/*
 * Runs playlist work on an IntentService worker thread: loading a stored playlist, expanding the
 * current one from string-array resources, and saving it. Each step reports back through local
 * broadcasts and records a PlaylistStatus both in a field and in shared preferences, so the static
 * getters can still read it after the service stops. A successful load or expand replaces the
 * static current playlist, which is also what a save writes out. Cancellation comes in through
 * onStartCommand on the main thread and flags the running loader or expander. onHandleIntent
 * checks those flags after each step.
 */
package syvito.somaligabay;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio60197_PlaylistManager extends IntentService {

	// Actions we respond to in our intents
	private static final String ACTION_PREFIX = "syvito.somaligabay.Audio60197.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX
			+ "action.CANCEL";

	private static final String EXTRA_PREFIX = "syvito.somaligabay.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * Maximum age in milliseconds for a loaded playlist. LOAD uses 24 * 3600 * 1000 = 86,400,000
	 * when the extra is absent, and a value of 0 or less turns the age check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Only used by EXPAND, and only acted on when the filename extra is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	// Shared preferences file and key holding the last status
	private static final String PREFS_NAME = "syvito.somaligabay.Audio60197.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	// Keeping track of what's getting processed
	private volatile Playlist.PlaylistStore playlistLoader;
	/**
	 * Written on the worker thread but read and cancelled from onStartCommand and onDestroy on the
	 * main thread, hence volatile. playlistLoader holds the store for loading and also for saving.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only ever set to true, so any LOAD or EXPAND this instance handles after a cancel ends as
	 * cancelled.
	 */
	private volatile boolean cancelled;

	// For sending broadcasts about the progress of loading and expanding
	private LocalBroadcastManager broadcastManager;

	/**
	 * Shared by the whole process: a successful load or expand replaces it, SAVE writes it, and
	 * EXPAND builds on it.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio60197_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return Audio60197_PlaylistManager.currentPlaylist;
	}

	static private Playlist currentPlaylist;

	/**
	 * Last value passed to setStatus; the error and not-loaded broadcasts copy its name, so it
	 * must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio60197_PlaylistManager() {
		super("Audio60197_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store used for saving is left alone while status is SAVING; only a pending or running
		// load is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs on the main thread as each intent arrives, so a cancel can reach
			// work the worker thread is already doing instead of waiting in the queue behind it.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		// The cancel intent is still queued for onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		String filename = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				final long freshEnough = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, (24 * 3600 * 1000));
				// A missing or empty filename fails at once; a null name is left out of the error
				// broadcast, while "" is included.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, freshEnough);
					// && binds tighter than ||, so any of the three flags counts. The expander
					// check can also see an expander left over from an earlier EXPAND.
					if (cancelled || playlistLoader != null
							&& playlistLoader.isCancelled() || playlistExpander != null
							&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The static is replaced before the broadcast, so receivers calling
							// getCurrentPlaylist see the new playlist. loadPlaylist has already
							// set FRESH.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String id;
				Playlist playlist = null;
				Resources resources;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				boolean saveAfterExpanding;

				// Local snapshot: AudioService is later given this pre-expansion playlist, while
				// the static is replaced by the expanded one.
				Playlist currentPlaylist =  Audio60197_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					id = currentPlaylist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test. With the flag true,
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					saveAfterExpanding =
							!("".equals(filename))
									&& intent.getBooleanExtra(
											EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, currentPlaylist.id);
						return;
					} else {
						if (currentPlaylist != null) {
							resources = getResources();
							if (resources != null) {
								// The expander starts from the current playlist's id and folder
								// and copies its title, description, subtitle and category. The
								// four resource arrays are then passed to expand, and build
								// returns the new playlist.
								playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
								if (playlistExpander != null) {
									String[] resFiles = resources.getStringArray(filesResId);
									String[] resTitles = resources.getStringArray(titlesResId);
									String[] resDescriptions = resources.getStringArray(descriptionsResId);
									String[] resTrackTypes = resources.getStringArray(trackTypesResId);
									playlistExpander.title = currentPlaylist.title;
									playlistExpander.description = currentPlaylist.description;
									playlistExpander.subtitle = currentPlaylist.subtitle;
									playlistExpander.category = currentPlaylist.category;
									playlist = playlistExpander.expand(resFiles, resTitles, resDescriptions, resTrackTypes).build();
								} else {
									playlist = null;
								}
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}

				// Cancellation wins over a built playlist, so a cancel during expand is reported
				// even if expand returned a result.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, id);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(currentPlaylist);
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						Audio60197_PlaylistManager.currentPlaylist = playlist;
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}

					// The save runs on the same worker call, so status moves EXPANDED, then
					// SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static current playlist; savePlaylist sets SAVING again itself.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the load succeeds and passes the age test. Otherwise it returns
	 * null with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the load was
	 * cancelled. The loader is kept in the field so onStartCommand can cancel it.
	 */
	private Playlist loadPlaylist(String filename, long freshEnough) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistStore();
		if (playlistLoader != null) try {
			// Captured before the load, so the age is measured from when loading began.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (playlistLoader.isCancelled()) {
				// Cancelled: leave the loader alone
			} else if (playlistLoader.hasFailed()) {
				// Loading failed
				setStatus(PlaylistStatus.ERROR_LOADING);
			} else {
				// For example, with freshEnough 86,400,000 and a timestamp two days old, age is
				// 172,800,000, which is over the limit, so the result is STALE. A timestamp in the
				// future gives a negative age and is also STALE.
				long age = now - playlistLoader.timestamp;
				if (freshEnough > 0
						&& (age < 0 || age > freshEnough)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist before the loaded broadcast goes out from
					// onHandleIntent.
					AudioService.onPlaylistLoaded(playlist);
				}
			}

		} catch (FileNotFoundException e) {
			// Caught before IOException because it is a subclass of it, giving a separate
			// NOT_FOUND status.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and goes straight to
	 * ERROR_SAVING with an error broadcast. A write that throws IOException ends the same way.
	 */
	private void savePlaylist(Playlist playlistToSave,
			String filenameToSaveAs) {
		boolean success = false;
		
		if (playlistToSave != null && filenameToSaveAs != null
				&& !"".equals(filenameToSaveAs)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field means a later cancel or onDestroy sees this store, which
			// onDestroy skips while status is SAVING.
			playlistLoader = new Playlist.PlaylistStore(playlistToSave);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filenameToSaveAs);
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (success) {
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(filenameToSaveAs);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filenameToSaveAs, null);
		}
	}

	private void setStatus(PlaylistStatus value) {
		status = value;
		putStatus(STATUS_KEY, status);
	}

	// Saves to shared preferences, meaning these statuses will be available
	// to all activities even if the service has been shut down
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows; this is acceptable because it runs off the main thread.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been written. valueOf throws IllegalArgumentException if
	 * the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				result = PlaylistStatus.valueOf(prefs.getString(
						STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers report the last status written to preferences, not whether the service is
	 * actually running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(
				Audio60197_PlaylistManager.ACTION_LOAD, null,
				context, Audio60197_PlaylistManager.class);
		loadIntent.putExtra(
				Audio60197_PlaylistManager.EXTRA_FILENAME,
				filename);
		// The cast to long matters: getLongExtra does not return an int extra and would fall back
		// to the 24-hour default.
		loadIntent.putExtra(
				Audio60197_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				(long)0);
		// Always fresh enough
		
		return loadIntent;
	}

	/**
	 * Broadcast actions sit under the action prefix and go through LocalBroadcastManager, so only
	 * receivers registered in this process get them.
	 */
	private final static String BROADCAST_ACTION_PREFIX =
			ACTION_PREFIX + "broadcast.";

	private static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			BROADCAST_ACTION_PREFIX + "ERROR";

	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Copies the status field, so every caller sets the status first; null filename or id are left
	 * out rather than sent as null extras.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Lets receivers build or match the action and broadcast names, which all start with this
	 * prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
