/*
 * Runs as a background IntentService that loads, expands and saves playlists one request at a
 * time, and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent
 * action. LOAD reads a stored playlist through PlaylistStore and checks its age; EXPAND builds a
 * fuller playlist from four string-array resources through PlaylistExpander; SAVE writes the
 * current playlist. The static currentPlaylist carries data between requests: expand and save read
 * it, and a successful load or expand replaces it. Each status change is also written to shared
 * preferences, so other components can check progress through the static helpers.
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

public class Audio122533_PlaylistManager extends IntentService {
	/**
	 * Last status set. The broadcasts copy it into their STATUS extra, and onDestroy reads it to
	 * leave a save running. It is volatile because onStartCommand and onDestroy run on the main
	 * thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status;

	/**
	 * Store used by the latest load or save. Each operation replaces it, so a cancel reaches only
	 * the newest one.
	 */
	private volatile PlaylistStore loader;

	private volatile PlaylistExpander expander;

	/**
	 * Only ever set to true. After one CANCEL, later loads and expands on this instance report
	 * themselves as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so it outlives any one service instance and is shared with the package through the
	 * accessors below.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The name labels the worker thread. The status starts as UNKNOWN only in memory; preferences
	 * are not touched until the first setStatus.
	 */
	public Audio122533_PlaylistManager() {
		super("Audio122533_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// (A save in progress is left to finish.)
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isPending() || loader
						.isRunning()))
		{
			// Only a pending or running load is marked cancelled. A store in SAVING status is
			// spared so the file write can complete.
			loader.state = PlaylistStore.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
		// worker is still busy with an earlier request.
		if (intent != null) {
			String action = intent.getAction();
			if ("syvito.somaligabay.Audio122533.PlaylistManager.action.CANCEL"
					.equals(action))
			{
				cancelled = true;

				if (loader != null) {
					loader.state = PlaylistStore.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist pl = null;
			String action = intent.getAction();
			if ("syvito.somaligabay.Audio122533.PlaylistManager.action.LOAD"
					.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME");
				// If the extra is absent, the maximum age defaults to 86400000 ms, which is 24
				// hours. createLoadIntent passes 0, which turns the age check off.
				long maxAgeMilliSecs = intent
						.getLongExtra(
								"syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				// A null filename produces an error broadcast with no FILENAME extra. An empty one
				// sends the empty string.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					pl = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked only after the load returns. The expander tested
					// here is whatever the last EXPAND left, because loading never creates one.
					if (cancelled
							|| (loader != null && loader
									.isCancelled())
										|| (expander != null && expander
												.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (pl != null) {
						broadcastPlaylist(filename, "syvito.somaligabay.Audio122533.PlaylistManager.broadcast.PLAYLIST_LOADED", pl);
					} else {
						// Reached when the load was not cancelled but produced nothing. status
						// then holds STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, and it
						// goes out as PLAYLIST_NOT_LOADED rather than ERROR.
						Intent bcastIntent = new Intent();
						bcastIntent
								.setAction("syvito.somaligabay.Audio122533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcastIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.STATUS",
								status.name());
						bcastIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME",
								filename);
						broadcaster.sendBroadcast(bcastIntent);
					}
				}
			} else if ("syvito.somaligabay.Audio122533.PlaylistManager.action.EXPAND"
					.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpander = false;
				String saveFilename = null;
				// The static is read once, so a concurrent setCurrentPlaylist cannot change the
				// playlist partway through the expansion.
				Playlist startingPl = currentPlaylist;
				String currentPlaylistId = startingPl != null ? startingPl
						.id : null;
				if (startingPl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				} else if (startingPl != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The caller must supply all four resource ids, because the default 0 is
						// not a valid resource id.
						int filesResId = intent
								.getIntExtra(
										"syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID",
										0);
						int titlesResId = intent
								.getIntExtra(
										"syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID",
										0);
						int descriptionsResId = intent
								.getIntExtra(
										"syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
										0);
						int trackTypesResId = intent
								.getIntExtra(
										"syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID",
										0);
						saveFilename = intent
								.getStringExtra(
										"syvito.somaligabay.PlaylistManager.extra.FILENAME");
						// A null filename passes this test. savePlaylist then rejects it and
						// reports ERROR_SAVING after the EXPANDED broadcast has gone out.
						saveAfterExpander = !"".equals(saveFilename)
								&& intent
										.getBooleanExtra(
												"syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
												false);

						expander = new PlaylistExpander(
								startingPl.id,
								startingPl.folder);
						if (expander != null) {
							String[] files = resources
									.getStringArray(filesResId);
							String[] titles = resources
									.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							// The expander is constructed from only the id and folder, so the
							// remaining metadata is copied from the starting playlist.
							expander.title = startingPl.title;
							expander.description = startingPl.description;
							expander.subtitle = startingPl.subtitle;
							expander.category = startingPl.category;
							pl = expander
									.expand(files, titles, descriptions,
											trackTypes)
									.build();
						}
					}
				}

				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				} else if (pl != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the playlist as it was before expansion. The broadcast
					// sends the expanded one and makes it current.
					AudioService.onPlaylistExpanded(startingPl);
					broadcastPlaylist(null, "syvito.somaligabay.Audio122533.PlaylistManager.broadcast.PLAYLIST_EXPANDED", pl);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}

				// Statuses run EXPANDED, then SAVING, then SAVED or ERROR_SAVING, each with its
				// own broadcast.
				if (saveAfterExpander) {
					// (PlaylistManager will broadcast playlist expanded and
					// saved statuses.)
					savePlaylist(pl, saveFilename);
				}
			} else if ("syvito.somaligabay.Audio122533.PlaylistManager.action.SAVE"
					.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent
						.getStringExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME");
				// If no playlist is current, this ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("syvito.somaligabay.Audio122533.PlaylistManager.action.CANCEL"
					.equals(action))
			{
				// ignore
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist pl = null;
		loader = new PlaylistStore();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// add to the playlist's age.
				long nowMilliSecs = System.currentTimeMillis();
				loader.load(
						this,
						filename);
				if (!loader.isCancelled()
						&& !loader.hasFailed()) {
					// With a maximum of 86400000 and a timestamp 90000000 ms old, the difference
					// exceeds the maximum, so the result is STALE and null. A timestamp in the
					// future gives a negative difference, which also counts as stale.
					long differenceMilliSecs = nowMilliSecs - loader.timestamp;
					if (maxAgeMilliSecs > 0L
							&& (differenceMilliSecs < 0
									|| differenceMilliSecs > maxAgeMilliSecs))
					{
						// This playlist is too old.
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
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
		return pl;
	}

	/**
	 * With a null playlist or a null or empty filename, no write is attempted and ERROR_SAVING is
	 * broadcast.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		boolean saved = false;

		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new PlaylistStore(pl);
			if (loader == null) return;

			try {
				loader.save(this, filename);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The status is held in memory for the broadcasts and in preferences for readers outside the
	 * service.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus("STATUS", newStatus);
	}

	private void persistStatus(String key, PlaylistStatus statusToStore) {
		SharedPreferences settings = getSharedPreferences(
				"syvito.somaligabay.Audio122533.PlaylistManager",
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, statusToStore.name());
				// commit writes synchronously, so a reader that runs after setStatus returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until some status has been stored. The stored value outlives the service, so
	 * it shows the last status set, not whether work is still running.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		String key = "STATUS";
		SharedPreferences settings = contextWrapper.getSharedPreferences(
				"syvito.somaligabay.Audio122533.PlaylistManager",
				Context.MODE_PRIVATE);
		if (settings != null && settings.contains(key)) {
			result = PlaylistStatus.valueOf(settings.getString(key,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus statusToCheck = readStatus(contextWrapper);
		return statusToCheck == PlaylistStatus.LOADING
				|| statusToCheck == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus statusToCheck = readStatus(contextWrapper);
		return statusToCheck == PlaylistStatus.SAVING
				|| statusToCheck == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context,
			String filename)
	{
		Intent intent = new Intent(
				"syvito.somaligabay.Audio122533.PlaylistManager.action.LOAD", null,
				context, Audio122533_PlaylistManager.class);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME",
				filename);
		// (A maximum age of zero means no age limit.)
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent bcastIntent = new Intent();
		bcastIntent
				.setAction("syvito.somaligabay.Audio122533.PlaylistManager.broadcast.PLAYLIST_SAVED");
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME",
				filename);
		broadcaster.sendBroadcast(bcastIntent);
	}

	/**
	 * The STATUS extra is read from the field, so each caller must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction("syvito.somaligabay.Audio122533.PlaylistManager.broadcast.ERROR");
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			bcastIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			bcastIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcaster.sendBroadcast(bcastIntent);
	}

	private void broadcastPlaylist(String filename, String action, Playlist pl) {
		if (pl != null) {
			Intent bcastIntent = new Intent();
			bcastIntent.setAction(action);
			bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// A successful load or expand becomes the playlist that later EXPAND and SAVE requests
			// use.
			currentPlaylist = pl;
			// PLAYLIST_ID is sent either way. FILENAME is added only for loads, because expansion
			// passes null.
			if (filename != null) {
				bcastIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME",
						filename);
				bcastIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID",
						pl.id);
			} else {
				bcastIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID",
						pl.id);
			}
			broadcaster.sendBroadcast(bcastIntent);
		}
	}

	// Prefix of this service's actions and broadcasts.
	public static String getActionPrefix() {
		return "syvito.somaligabay.Audio122533.PlaylistManager.";
	}

}
