/*
 * Runs playlist load, expand and save requests one at a time on the IntentService work thread, and
 * reports each outcome to receivers in this app through local broadcasts. Load, expand and save
 * requests record a PlaylistStatus both in the volatile status field and in private shared
 * preferences, so other components can read it through getStatus() and its helpers. A loaded or
 * expanded playlist is kept in a static field that later expand and save requests read, so a load
 * is expected before an expand or save. Cancel intents are acted on in onStartCommand() on the
 * main thread, outside the work queue, and flag the current PlaylistStore or PlaylistExpander to
 * stop.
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

import syvito.somaligabay.Playlist.PlaylistExpander;
import syvito.somaligabay.Playlist.PlaylistStore;

/**
 * Loads and expands one playlist at a time.
 * 
 * Broadcasts Intents:
 * <li>ACTION_PLAYLIST_LOADED: when a playlist has been loaded
 * <li>ACTION_PLAYLIST_NOT_LOADED:when a playlist has not been loaded and one
 * needs to be created
 * <li>ACTION_PLAYLIST_EXPANDED: when a playlist has been expanded
 * <li>ACTION_PLAYLIST_SAVED: when a playlist has been saved
 * <li>ACTION_ERROR: on errors and cancellations while loading, expanding or
 * saving a playlist
 */
public class Audio48803_PlaylistManager extends IntentService {

	// Status preferences name in a shared preferences files under this package.
	private static final String STATUS_PREFS_KEY = "syvito.somaligabay.Audio48803.PlaylistManager";
	// Preferences key of the current status.
	private static final String STATUS = "STATUS";

	/**
	 * Requests this service accepts; onHandleIntent() matches the intent action against the first
	 * three, while CANCEL takes effect in onStartCommand().
	 */
	private static final String ACTION_LOAD = "syvito.somaligabay.Audio48803.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "syvito.somaligabay.Audio48803.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "syvito.somaligabay.Audio48803.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "syvito.somaligabay.Audio48803.PlaylistManager.action.CANCEL";

	/**
	 * Result actions sent through LocalBroadcastManager, so only receivers in this app process get
	 * them.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "syvito.somaligabay.Audio48803.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "syvito.somaligabay.Audio48803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "syvito.somaligabay.Audio48803.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "syvito.somaligabay.Audio48803.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "syvito.somaligabay.Audio48803.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a different prefix from the actions; receivers must use these exact strings
	 * to read the filename, playlist id and status, which is a PlaylistStatus name().
	 */
	private static final String EXTRA_FILENAME = "syvito.somaligabay.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "syvito.somaligabay.PlaylistManager.extra.STATUS";
	/**
	 * Resource ids of the four string arrays passed to PlaylistExpander.expand(); each defaults to
	 * 0 when the extra is absent.
	 */
	private static final String EXTRA_FILES_RES_ID = "syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the expand intent's filename is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Playlist the manager has loaded for us to process.
	private static Playlist loadedPlaylist;

	/**
	 * Written on the main thread in onStartCommand() and read on the work thread, hence volatile;
	 * once set it stays true for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Copy of the last status written to preferences; onDestroy() checks it and every broadcast
	 * that carries a status reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Latest store and expander, kept so onStartCommand() and onDestroy() on the main thread can
	 * cancel them while the work thread runs them; savePlaylist() also puts its store in loadTask.
	 */
	private volatile PlaylistStore loadTask;
	private volatile PlaylistExpander expandTask;

	public Audio48803_PlaylistManager() {
		super("Audio48803_PlaylistManager");
	}

	/**
	 * Prefix of the Intent actions used by this service.
	 */
	public static String getActionPrefix() {
		// Every ACTION_ constant in this class begins with this string.
		return "syvito.somaligabay.Audio48803.PlaylistManager.";
	}

	/**
	 * Static, so it outlives one service instance; the loaded and expanded broadcast methods also
	 * overwrite it.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, so it must exist before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any currently running tasks; a playlist being saved is left
		// to finish.
		if (status != PlaylistStatus.SAVING) {
			// During a save loadTask holds the saving store, so the SAVING check above keeps
			// onDestroy() from marking that store cancelled.
			if (loadTask != null) {
				if (loadTask.isPending() || loadTask.isRunning()) {
					loadTask.state = PlaylistStore.LoaderState.CANCELLED;
				}
			}
		}
		// The expander is cancelled whatever the status is.
		if (expandTask != null) {
			if (expandTask.isPending() || expandTask.isRunning()) {
				expandTask.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Handles cancel requests at once; all other work is done in
	 * {@link #onHandleIntent(Intent)}, on a work thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so a cancel takes effect while
			// a long load or expand is still running on the work thread.
			if ((ACTION_CANCEL).equals(action)) {
				cancelled = true;
				if (loadTask != null) {
					loadTask.state = PlaylistStore.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued through super, which is why onHandleIntent() keeps an
		// empty branch for it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION_LOAD).equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Default age limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day;
				// createLoadIntent() passes 0 to turn the check off.
				final long maxAge = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				Playlist playlist;
				// A null or empty filename is reported as ERROR_LOADING without creating a
				// PlaylistStore.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins over a result: even if loadPlaylist() returned a playlist
					// and set FRESH, status becomes CANCELLED_LOADING and no loaded broadcast is
					// sent.
					if (cancelled || (loadTask != null && loadTask.isCancelled())
							|| (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// Status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastPlaylistNotLoaded(filename);
					}
				}
			} else if ((ACTION_EXPAND).equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This local shadows the static field; expansion works on whatever the last load
				// or expand stored there.
				final Playlist loadedPlaylist = getLoadedPlaylist();
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = loadedPlaylist.id;
				Playlist expandedPlaylist = null;
				final int playlistFilesResId = intent
						.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int playlistTitlesResId = intent
						.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int playlistDescriptionsResId = intent
						.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent
						.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so save can be true without a filename;
				// savePlaylist() then reports ERROR_SAVING.
				final boolean save = !("").equals(filename)
						&& intent
								.getBooleanExtra(
										EXTRA_SAVE_AFTER_EXPANDING,
										false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				} else if (loadedPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// A new expander per request, built from the loaded playlist's id and
						// folder; the loaded playlist's title, description, subtitle and category
						// are copied onto it before expand().
						expandTask = new PlaylistExpander(loadedPlaylist.id,
								loadedPlaylist.folder);
						if (expandTask != null) {
							final String[] playlistFiles = resources
									.getStringArray(playlistFilesResId);
							final String[] playlistTitles = resources
									.getStringArray(playlistTitlesResId);
							final String[] playlistDescriptions = resources
									.getStringArray(playlistDescriptionsResId);
							final String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							expandTask.title = loadedPlaylist.title;
							expandTask.description = loadedPlaylist.description;
							expandTask.subtitle = loadedPlaylist.subtitle;
							expandTask.category = loadedPlaylist.category;
							// The four arrays are passed in the order files, titles, descriptions,
							// track types, and build() turns the expander's result into the
							// expanded playlist.
							expandedPlaylist = expandTask.expand(playlistFiles,
									playlistTitles, playlistDescriptions,
									trackTypes).build();
						}
					}
				}
				// Checked after expand() returns, so a cancel during expansion discards any
				// result.
				if (expandTask != null && expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the playlist as it was before expansion; broadcast
					// receivers get the expanded one, and broadcastPlaylistExpanded() then
					// replaces the static loaded playlist with it.
					AudioService.onPlaylistExpanded(loadedPlaylist);
					if (expandedPlaylist != null) {
						broadcastPlaylistExpanded(expandedPlaylist);
					}
					// Saving runs on the same work thread after the broadcast, so status moves
					// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ((ACTION_SAVE).equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist loadedPlaylist = getLoadedPlaylist();
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist the last load or expand stored; a null playlist is
				// reported as ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if ((ACTION_CANCEL).equals(action)) {
				// Handled in onStartCommand().
			}
		}
	}

	/**
	 * Loads a playlist from a saved file if it is not older than maxAge
	 * milliseconds; a maxAge of 0 or less skips the age check.
	 * 
	 * @return The loaded playlist or null if not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loadTask = new PlaylistStore();
		if (loadTask != null) {
			try {
				// Taken before load(), so the age is measured from when loading began.
				final long now = System.currentTimeMillis();
				loadTask.load(this, filename);
				// A failure sets ERROR_LOADING; onHandleIntent() turns a cancel into
				// CANCELLED_LOADING.
				if (loadTask.isCancelled() || loadTask.hasFailed()) {
					// Loading was stopped, no playlist is returned.
					if (!loadTask.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					final long age = now - loadTask.timestamp;
					// A timestamp in the future also counts as stale. Example: maxAge 86,400,000
					// and a file saved 90,000,000 ms ago give age 90,000,000 > maxAge, so STALE is
					// set and null is returned; with maxAge 0 the same file loads.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loadTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Status is FRESH before AudioService is told of the playlist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so it must be caught first to give
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves a playlist to the given file and broadcasts a save complete
	 * intent.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in loadTask so onDestroy() sees this store and, through its SAVING check,
			// leaves it running.
			loadTask = new PlaylistStore(playlist);
			if (loadTask == null) {
				return;
			}
			try {
				loadTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Each status change is written through to preferences so components without a reference to
	 * this service can read it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(
				STATUS_PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes before returning, so a status read in another component right
				// after setStatus() sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf() throws IllegalArgumentException
	 * for a stored string that names no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				STATUS_PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * @param context
	 *            ContextWrapper (i.e. Activity or Service).
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the stored status rather than the service field, so callers need no reference to a
		// running service.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context
	 *            ContextWrapper (i.e. Activity or Service).
	 */
	static boolean isLoadingOrExpanding(
			ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context
	 *            ContextWrapper (i.e. Activity or Service).
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates an Intent for this service to load a previously saved
	 * playlist file, whatever its age.
	 * 
	 * @param context
	 *            Context the manager is to be called from.
	 * @param filename
	 *            Name of an existing playlist file.
	 */
	static Intent createLoadIntent(Context context,
			String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio48803_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the age check in loadPlaylist(), which only enforces maxAge > 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before broadcasting, so a receiver that calls getLoadedPlaylist() finds this
		// playlist.
		loadedPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell STALE, NOT_FOUND and ERROR_LOADING apart by this status name.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers call setStatus() before broadcastError() for
		// the extra to name the right failure.
		intent.putExtra(EXTRA_STATUS, status.name());
		// Extras are added only when known; expand errors pass a null filename, and load and save
		// errors a null playlist id.
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
