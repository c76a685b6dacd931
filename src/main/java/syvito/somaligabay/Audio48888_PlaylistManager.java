/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. A load reads a stored playlist through
 * Playlist.PlaylistStore and rejects it as stale when it is older than a maximum age. On success
 * the playlist becomes the shared static current playlist. An expand builds a fuller playlist from
 * four string-array resources via Playlist.PlaylistExpander, replaces the current playlist and can
 * then save it. Each step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so static helpers can report progress from any context. A cancel intent is caught
 * in onStartCommand on the calling thread, which raises a flag and cancels the live store or
 * expander; onHandleIntent checks these once the current step returns.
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

public class Audio48888_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name starts with this prefix, which getActionPrefix returns;
	 * extras use the separate EXTRA_PREFIX instead.
	 */
	private final static String ACTION_PREFIX = "syvito.somaligabay.Audio48888.PlaylistManager.";
	private final static String EXTRA_PREFIX = "syvito.somaligabay.PlaylistManager.";

	// ACTIONS (see onHandleIntent)
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// BROADCASTS (see onHandleIntent)
	private final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// EXTRAS (see onHandleIntent)
	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	// PRIVATE
	private final static String TAG = "Audio48888_PlaylistManager";
	/**
	 * Name of the private preferences file that holds the last status under PREF_STATUS; setStatus
	 * and readStatus must use the same file and key.
	 */
	private final static String PREFS = "syvito.somaligabay.Audio48888.PlaylistManager";
	private final static String PREF_STATUS = "STATUS";

	// SINGLETON
	private static Playlist currentPlaylist;

	// BROADCASTERS
	private LocalBroadcastManager broadcaster;

	// WORK DONE BY THIS SERVICE
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Starts as UNKNOWN for each service instance, while the persisted copy outlives it.
	 * broadcastError reads this field, so setStatus has to run before each error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * once set, it stays set for the life of this instance.
	 */
	private volatile boolean cancelled;

	public Audio48888_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(TAG);
	}

	// ================================================================
	// SINGLETON MANAGEMENT
	// ================================================================

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// ================================================================
	// SERVICE LIFECYCLE METHODS
	// ================================================================

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts go only to receivers in this app's process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING, the loader field holds the store doing the save, so it is not
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			// Cancel is handled here because onStartCommand runs as soon as the intent arrives,
			// while onHandleIntent would only reach a cancel after the queued work ahead of it
			// finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The super call is what queues every intent, cancel included, for onHandleIntent, where
		// cancel then does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	// ================================================================
	// PlaylistManager API
	// ================================================================

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent
						.getStringExtra(EXTRA_FILENAME);

				// The default of 86,400,000 ms is one day; createLoadIntent passes 0, which turns
				// the staleness check off.
				long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

					// The cancel flag is checked first, so a cancel that arrives after a
					// successful load still reports CANCELLED_LOADING and the loaded playlist is
					// dropped.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loader != null && loader.isCancelled()) {
							/*
							 * prefer status set here to treating it like an
							 * unhandled exception
							 */
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);

						} else if (expander != null && expander.isCancelled()) {
							/*
							 * we're expanding a playlist that's been
							 * cancelled...
							 */
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);

						} else if (loadedPlaylist == null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						} else {
							// broadcast PLAYLIST_LOADED with reference to the
							// SINGLETON playlist

							if (loadedPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The singleton is replaced before the broadcast, so receivers
								// that call getCurrentPlaylist see the new playlist; the intent
								// itself carries only the filename and id.
								currentPlaylist = loadedPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										loadedPlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;

				if (currentPlaylist != null) {
					// The id is kept locally because currentPlaylist is replaced later in this
					// branch.
					String currentPlaylistId = currentPlaylist.id;

					// resource ids of the string arrays used to expand the playlist
					int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String managedFilename = intent
							.getStringExtra(EXTRA_FILENAME);

					// An empty filename turns saving off. A null filename falls through to the
					// extra, and savePlaylist then rejects it with ERROR_SAVING.
					boolean shouldSaveAfterExpanding = "".equals(managedFilename) ? false
							: intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);

						/*
						 * cancelled before even trying to expand the playlist
						 */
						return;
					} else if (currentPlaylist != null) {
						Resources res = this.getResources();

						if (res != null) {
							// The expander is seeded with the current playlist's id and folder,
							// then given its title, description, subtitle and category before
							// expand runs.
							expander = new Playlist.PlaylistExpander(
									currentPlaylist.id, currentPlaylist.folder);

							if (expander != null) {
								String[] files = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);
								expander.title = currentPlaylist.title;
								expander.description = currentPlaylist.description;
								expander.subtitle = currentPlaylist.subtitle;
								expander.category = currentPlaylist.category;

								expandedPlaylist = expander.expand(files,
										titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// Covers a cancel that arrives while expand is running; the result is dropped
					// and nothing is saved.
					if (expander != null && expander.isCancelled()) {
						/* task is cancelled after expansion, before save */
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(currentPlaylist);

							if (expandedPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcastIntent
										.putExtra(EXTRA_PLAYLIST_ID,
												expandedPlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}

							// The save runs in the same worker pass, so status moves from EXPANDED
							// to SAVING and then to SAVED or ERROR_SAVING, with a broadcast at
							// each outcome.
							if (shouldSaveAfterExpanding) {
								savePlaylist(expandedPlaylist,
										managedFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);

							broadcastError(null, currentPlaylistId);
						}
					}
				} else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist or a missing filename ends
				// in ERROR_SAVING.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/* ********************************************************** */
	/* ********************* SERVICE METHODS ******************** */
	/* ********************************************************** */

	private Playlist loadPlaylist(String filename, long maxAge) {
		// Stored in the field so that onStartCommand and onDestroy can cancel this load.
		loader = new Playlist.PlaylistStore();
		Playlist playlist = null;

		if (loader != null) {
			try {
				long testLoadStarted = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age of the stored playlist at the moment the load started. For example, a
					// start at 100,000,000 with a timestamp of 10,000,000 gives 90,000,000, which
					// is above the one-day default, so the result is STALE and null is returned. A
					// negative age also counts as stale.
					long loadTime = (testLoadStarted - loader.timestamp);
					if (maxAge > 0 && (loadTime < 0 || loadTime > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String saveFilename) {
		if (playlist != null && saveFilename != null
				&& !"".equals(saveFilename)) {
			setStatus(PlaylistStatus.SAVING);

			// Putting the save's store in the loader field lets a cancel reach it, while onDestroy
			// leaves it alone because status is SAVING.
			loader = new Playlist.PlaylistStore(playlist);

			if (loader != null) {
				try {
					loader.save(this, saveFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(saveFilename);
					// The return skips the error path below; that path is reached on a null
					// playlist, a null or empty filename, or an IOException.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(saveFilename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		// Every status change is written to preferences as well, so readStatus in other components
		// follows the service's progress.
		status = newStatus;
		persistStatus(PREF_STATUS, newStatus);
	}

	private void persistStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null) {
				prefsEditor.putString(key, newStatus.name());
				// commit writes synchronously, so the new status is stored before the worker moves
				// on.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Static, so callers can check progress without a reference to the running service; returns
	 * UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = ctx.getSharedPreferences(
				PREFS, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// valueOf expects one of the enum names that persistStatus writes.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus currentStatus = readStatus(ctx);
		return (currentStatus == PlaylistStatus.LOADING)
				|| (currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus currentStatus = readStatus(ctx);
		return (currentStatus == PlaylistStatus.SAVING)
				|| (currentStatus == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context ctx, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, ctx,
				Audio48888_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 skips the staleness check in loadPlaylist, so any stored playlist that
		// loads without failing is accepted.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	private void broadcastSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra reflects the field at send time, which is why each caller sets the
		// status first.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
