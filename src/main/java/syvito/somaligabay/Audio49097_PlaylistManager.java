/*
 * Runs playlist work requested by Intents: loading a stored playlist, expanding the current
 * playlist from string-array resources, and saving it to internal storage. Each request is handled
 * one at a time on the IntentService worker thread, while a cancel request is caught earlier, on
 * the main thread, in onStartCommand. The static currentPlaylist is shared work state: load and
 * expand results replace it, and expand and save read it. Every status change is written to
 * SharedPreferences so other components can query progress through the static helpers. Each
 * outcome is sent as a local broadcast whose action starts with ACTIONPREFIX and whose extras
 * start with RESULT_PREFIX.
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

/**
 * PlaylistManager handles requested operations on playlists, i.e. loading,
 * expanding, and saving.
 * <p>
 * Requested operations are sent by Intents to its onHandleIntent() method.
 * It sends LocalBroadcasts with results.
 */
public class Audio49097_PlaylistManager extends IntentService {
	/**
	 * Passed to the IntentService constructor, which uses it to name the worker thread.
	 */
	private static final String NAME = "Audio49097_PlaylistManager";
	private static final String ACTIONPREFIX = "syvito.somaligabay.Audio49097.PlaylistManager.";
	private static final String ACTION_LOAD = ACTIONPREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTIONPREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTIONPREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTIONPREFIX + "action.CANCEL";
	private static final String PREFS_NAME = "syvito.somaligabay.Audio49097.PlaylistManager";

	/**
	 * Prefix for extra keys in both request and result Intents; broadcast actions use ACTIONPREFIX
	 * instead.
	 */
	private static final String RESULT_PREFIX = "syvito.somaligabay.PlaylistManager.";
	/**
	 * One day: 24*60*60*1000 = 86,400,000 ms, small enough for int arithmetic. Used only when a
	 * load Intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE = 24 * 60 * 60 * 1000;
	/**
	 * Static, so it outlives a single service instance; written when a load or expand result is
	 * broadcast, and read by expand and save.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	private volatile Playlist.PlaylistStore playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set on the main thread and never cleared, so any load or expand still queued in this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelRequested;

	public Audio49097_PlaylistManager() {
		super(NAME);
	}

	static void setCurrentPlaylist(final Playlist pl) {
		currentPlaylist = pl;
	}
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	@Override public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is not cancelled while saving, so a save that is in progress is allowed to
	 * finish.
	 */
	@Override public void onDestroy() {
		// Mark running work as cancelled so any worker thread can check and terminate.
		if (playlistLoader != null &&
			status != PlaylistStatus.SAVING &&
			(playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		}

		if (playlistExpander != null)
			if (playlistExpander.isRunning() || playlistExpander.isPending())
				playlistExpander.cancel();

		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the Intent is queued, so a cancel reaches a worker that is
	 * busy. The cancel Intent is still passed to super and later reaches onHandleIntent, where it
	 * does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// handle cancel, intercept before IntentService queues up commands
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;

				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename =
						intent.getStringExtra(RESULT_PREFIX + "extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra(
						RESULT_PREFIX + "extra.MAX_AGE_MILLISECS",
						DEFAULT_MAX_PLAYLIST_AGE);

				// Check for bad filename parameter
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// loadPlaylist runs synchronously, so a cancel that arrived during it is only
				// noticed here.
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Also catches a cancel set directly on the loader or expander, for example by
				// onDestroy.
				if ((playlistLoader != null && playlistLoader.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Broadcast result
				if (playlist != null) {
					broadcastPlaylistLoaded(playlist, filename);
				}
				else {
					broadcastPlaylistNotLoaded(filename);
				}

			} // LOAD action

			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Local snapshot, so the playlist being expanded and its id stay fixed even if
				// currentPlaylist is replaced meanwhile.
				final Playlist u = currentPlaylist;
				if (u != null) {
					final String unexpandedId = u.id;
					Playlist pl = null;
					// Each resource id defaults to 0 when its extra is missing.
					final int filesResId = intent.getIntExtra(
							RESULT_PREFIX + "extra.FILES_RES_ID",
							0);
					final int titlesResId = intent.getIntExtra(
							RESULT_PREFIX + "extra.TITLES_RES_ID",
							0);
					final int descriptionsResId = intent.getIntExtra(
							RESULT_PREFIX + "extra.DESCRIPTIONS_RES_ID",
							0);
					final int trackTypesResId = intent.getIntExtra(
							RESULT_PREFIX + "extra.TRACK_TYPES_RES_ID",
							0);
					final String filename =
						intent.getStringExtra(RESULT_PREFIX + "extra.FILENAME");
					// An empty filename turns saving off. A null filename still reads the flag,
					// and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfter = "".equals(filename) ?
						false :
						intent.getBooleanExtra(
							RESULT_PREFIX + "extra.SAVE_AFTER_EXPANDING",
							false);
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, u.id);
						return;
					}
					else if (u != null) {
						final Resources res = getResources();
						if (res != null) {
							// Kept in a field so onStartCommand and onDestroy can cancel it from
							// the main thread.
							playlistExpander = new Playlist.PlaylistExpander(
									u.id, u.folder);
							if (playlistExpander != null) {
								final String[] fileNames =
									res.getStringArray(filesResId);
								final String[] titles =
									res.getStringArray(titlesResId);
								final String[] descriptions =
									res.getStringArray(descriptionsResId);
								final String[] trackTypes =
									res.getStringArray(trackTypesResId);
								// The expander takes the current playlist's metadata before the
								// resource arrays are added.
								playlistExpander.title = u.title;
								playlistExpander.description = u.description;
								playlistExpander.subtitle = u.subtitle;
								playlistExpander.category = u.category;
								// expand() adds the four parallel resource arrays, and build()
								// produces a new Playlist; u itself is not replaced here.
								pl = playlistExpander.expand(fileNames, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// Checked before pl, so a cancelled expansion reports CANCELLED_EXPANDING even
					// if a playlist was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedId);
					}
					else if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the unexpanded playlist u, while the broadcast
						// that follows makes pl the current playlist.
						AudioService.onPlaylistExpanded(u);
						broadcastExpandedPlaylist(pl);
						if (saveAfter) {
							// Runs after the broadcast, so status moves EXPANDED, then SAVING,
							// then SAVED or ERROR_SAVING.
							savePlaylist(pl, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} // EXPAND action

			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename =
					intent.getStringExtra(RESULT_PREFIX + "extra.FILENAME");
				// Saves whatever playlist is current when this Intent is handled, which may be the
				// result of an earlier load or expand.
				savePlaylist(currentPlaylist, filename);

			} // SAVE action

			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation handled in onStartCommand
			}
		}
	}

	/**
	 * Save the playlist to a playlist file of the given filename.
	 *
	 * @param playlistFilename the name of the internal storage file to be saved.
	 */
	private void savePlaylist(final Playlist playlist,
							  final String playlistFilename) {
		// A missing playlist or a null or empty name fails before any store object is created.
		if (playlist == null ||
			playlistFilename == null ||
			"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Stored in the field while status is SAVING, which is what makes onDestroy leave this
		// save running.
		playlistLoader = new Playlist.PlaylistStore(playlist);

		if (playlistLoader == null) {
			return;
		}

		try {
			playlistLoader.save(this, playlistFilename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(playlistFilename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}

	/**
	 * Load a playlist from the file named filename in internal storage.
	 *
	 * @param filename the name of the internal storage file.
	 * @param maxAgeMillis maximum accepted age of the file; 0 or less accepts any age.
	 * @return the playlist or null
	 */
	private Playlist loadPlaylist(final String filename,
								  final long maxAgeMillis) {
		// A new store for each load, so an earlier loader's cancelled or failed state does not
		// carry over.
		playlistLoader = new Playlist.PlaylistStore();
		Playlist ret = null;
		if (playlistLoader != null) {
			try {
				// Taken before loading, so the time spent loading does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled()) {
					return null;
				}

				if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}

				// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now,
				// age exceeds the limit, so the result is STALE and null is returned. A timestamp
				// in the future gives a negative age, which is also stale.
				final long age = now - playlistLoader.timestamp;
				if (maxAgeMillis > 0 &&
					(age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					ret = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(ret);
				}
			}
			catch (FileNotFoundException e) {
				// No playlist found with the filename given
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				// FileNotFoundException is a subclass of IOException, so it is caught by the
				// earlier handler; only other I/O errors reach here.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	/**
	 * commit() writes synchronously, so getStatus in another component sees each transition as
	 * soon as setStatus returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", status);
	}

	private void saveStatus(final String key, final PlaylistStatus value) {
		final String prefs_name = PREFS_NAME;
		SharedPreferences prefs =
			getSharedPreferences(prefs_name, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor wrt = prefs.edit();
			if (wrt != null) {
				wrt.putString(key, value.name());
				wrt.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN if no status has ever been stored.
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctx) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		final String prefs_name = PREFS_NAME;
		SharedPreferences prefs =
			ctx.getSharedPreferences(prefs_name, Context.MODE_PRIVATE);
		if (prefs != null) {
			final String key = "STATUS";
			if (prefs.contains(key)) {
				ret = PlaylistStatus.valueOf(prefs.getString(key,
							PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ret;
	}

	static boolean isExpanding(final ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return ACTIONPREFIX;
	}

	/**
	 * The playlist id is used as the filename, and max age 0 turns the age check off, so a file of
	 * any age loads.
	 */
	static Intent createLoadIntent(final Context ctx, final String playlistId) {
		final Intent intent = new Intent(ACTION_LOAD, null, ctx,
										 Audio49097_PlaylistManager.class);
		intent.putExtra(RESULT_PREFIX + "extra.FILENAME", playlistId);
		intent.putExtra(RESULT_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private void broadcastPlaylistLoaded(final Playlist playlist,
										 final String filename) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(ACTIONPREFIX + "broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Made current before sending, so receivers can call getCurrentPlaylist straight away.
			setCurrentPlaylist(playlist);
			intent.putExtra(RESULT_PREFIX + "extra.FILENAME", filename);
			intent.putExtra(RESULT_PREFIX + "extra.PLAYLIST_ID",
							playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTIONPREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set by loadPlaylist, so receivers know why nothing was loaded.
		intent.putExtra(RESULT_PREFIX + "extra.STATUS", status.name());
		intent.putExtra(RESULT_PREFIX + "extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastExpandedPlaylist(final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(ACTIONPREFIX + "broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(RESULT_PREFIX + "extra.PLAYLIST_ID",
							playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTIONPREFIX + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(RESULT_PREFIX + "extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * STATUS is always included; FILENAME and PLAYLIST_ID are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTIONPREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(RESULT_PREFIX + "extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra(RESULT_PREFIX + "extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra(RESULT_PREFIX + "extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(intent);
	}
}
