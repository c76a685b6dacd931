/*
 * Loads, expands and saves a playlist on the IntentService worker thread. It reports each step
 * through local broadcasts and through a status kept in private shared preferences. LOAD reads a
 * stored playlist through PlaylistStore and checks its age. EXPAND builds a new playlist from the
 * loaded one plus four string-array resources through PlaylistExpander, and may save it
 * afterwards. SAVE writes the current loaded playlist. The static loadedPlaylist carries the
 * result from one intent to the next, and CANCEL is acted on from onStartCommand so it can flag
 * work already running in onHandleIntent.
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

public class Audio59159_PlaylistManager extends IntentService {

	/**
	 * Written by updateStatus on the worker thread and read on the main thread in onDestroy, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and save, so a cancel from the main thread flags the store in use at
	 * that moment.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	/**
	 * Set only by CANCEL and never cleared here, so it stays set for the rest of this service
	 * instance's life.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives service instances. LOAD and EXPAND replace it; EXPAND and SAVE read
	 * it.
	 */
	private static Playlist loadedPlaylist;

	public Audio59159_PlaylistManager() {
		super("Audio59159_PlaylistManager");
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	public void onCreate() {
		super.onCreate();
		// Must be set before onHandleIntent runs, since every broadcast below goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	public void onDestroy() {
		// While the status is SAVING the store is left running, so a save in progress is not
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isPending() || playlistStore.isRunning()) {
					playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
			}
		}

		if (playlistBuilder != null) {
			if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
				playlistBuilder.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Runs on the main thread while onHandleIntent may be busy on the worker thread, which is how
	 * CANCEL reaches a load or expansion already under way.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("syvito.somaligabay.Audio59159.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}

				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}

				stopSelf();
			}
		}

		// The superclass queues every intent, CANCEL included, for onHandleIntent, where CANCEL
		// falls through with nothing to do.
		return super.onStartCommand(intent, flags, startId);
	}

	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("syvito.somaligabay.Audio59159.PlaylistManager.action.LOAD".equals(action)) {
				updateStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME");
				// Defaults to one day (24 × 60 × 60 × 1000 = 86400000 ms); a value of 0 turns off
				// the age check in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist = null;

				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Checked after the load returns because the store can be cancelled from the main
				// thread mid-read. CANCELLED_LOADING then replaces whatever status loadPlaylist
				// set.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
						(playlistBuilder != null && playlistBuilder.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Without a cancel, a null result carries the status set by loadPlaylist, namely
				// NOT_FOUND, STALE or ERROR_LOADING.
				if (playlist == null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("syvito.somaligabay.Audio59159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("syvito.somaligabay.Audio59159.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent, so a receiver calling
						// getLoadedPlaylist sees the new playlist.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}

			else if ("syvito.somaligabay.Audio59159.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);

				// Read once into a local because the static field can be replaced while this
				// intent runs.
				final Playlist template = loadedPlaylist;

				if (template == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = template.id;
				Playlist playlist = null;

				// Each id defaults to 0, so callers must supply all four array ids for the lookups
				// below to find their resources.
				final int filesResourceId = intent.getIntExtra("syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResourceId = intent.getIntExtra("syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descsResourceId = intent.getIntExtra("syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int typesResourceId = intent.getIntExtra("syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME");
				// An empty filename forces no save. A null one keeps the flag, and savePlaylist
				// then reports ERROR_SAVING.
				final boolean saveAfterExpanding = ("".equals(filename)) ? false :
					intent.getBooleanExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				// A cancel that arrived before this expansion started ends it here
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, template.id);
					return;
				} else if (template != null) {
					final Resources resources = getResources();

					if (resources != null) {
						// The expander starts from the template's id and folder, and the
						// template's text fields are copied onto it next.
						playlistBuilder = new Playlist.PlaylistExpander(template.id, template.folder);

						if (playlistBuilder != null) {
							final String[] files = resources.getStringArray(filesResourceId);
							final String[] titles = resources.getStringArray(titlesResourceId);
							final String[] descriptions = resources.getStringArray(descsResourceId);
							final String[] types = resources.getStringArray(typesResourceId);
							playlistBuilder.title = template.title;
							playlistBuilder.description = template.description;
							playlistBuilder.subtitle = template.subtitle;
							playlistBuilder.category = template.category;

							playlist = playlistBuilder.expand(files, titles, descriptions, types).build();
						}
					}
				}

				// The expander can be cancelled from onStartCommand during expand, so this check
				// comes after it returns.
				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					// AudioService is passed the template here, not the expanded playlist.
					AudioService.onPlaylistExpanded(template);

					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("syvito.somaligabay.Audio59159.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the template, so a later SAVE or EXPAND
						// works on it.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Saving follows the EXPANDED broadcast, so receivers get that first and then
					// a SAVED or ERROR broadcast.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}

			else if ("syvito.somaligabay.Audio59159.PlaylistManager.action.SAVE".equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME");
				// Whatever the static holds is written; if it is null, savePlaylist sets
				// ERROR_SAVING.
				final Playlist playlist = loadedPlaylist;
				savePlaylist(playlist, filename);
			}

			else if ("syvito.somaligabay.Audio59159.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// A fresh store for each load lets CANCEL and onDestroy reach the store for this read.
		playlistStore = new Playlist.PlaylistStore();

		if (playlistStore != null) {
			try {
				// Taken before the read, so the time spent loading does not count toward the
				// playlist's age.
				final long now = System.currentTimeMillis();

				playlistStore.load(this, filename);

				// Cancelled and failed reads return null. A cancelled one leaves the status
				// unchanged here; a failed one sets ERROR_LOADING.
				if (playlistStore.isCancelled()) {

				} else if (playlistStore.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// With maxAgeMillisecs 86400000 and age 90000000, the playlist is STALE. A
					// negative age, meaning a timestamp ahead of now, is also STALE, and
					// maxAgeMillisecs 0 skips the check entirely.
					final long age = now - playlistStore.timestamp;

					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		updateStatus(PlaylistStatus.SAVING);

		// Replaces the field so onDestroy sees this store, which it leaves alone while the status
		// is SAVING.
		playlistStore = new Playlist.PlaylistStore(playlist);

		if (playlistStore == null) {
			return;
		}

		try {
			playlistStore.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the stored preference in step, so static readers see the same status as
	 * this instance.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref("STATUS", status);
	}

	private void putStatusPref(String key, PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences("syvito.somaligabay.Audio59159.PlaylistManager", MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the next step or broadcast.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("syvito.somaligabay.Audio59159.PlaylistManager",
			Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
				PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * True only while the stored status is EXPANDING. Because the status persists, it can still
	 * read EXPANDING if the process died mid-expansion.
	 */
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		if (status == PlaylistStatus.EXPANDING) {
			return true;
		}

		return false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		}

		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);

		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		}

		return false;
	}

	/**
	 * Sets the max age to 0, which turns off the staleness check, so a found file loads whatever
	 * its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent service = new Intent("syvito.somaligabay.Audio59159.PlaylistManager.action.LOAD", null, context,
			Audio59159_PlaylistManager.class);
		service.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", filename);
		service.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return service;
	}

	private void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction("syvito.somaligabay.Audio59159.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The current status goes into the broadcast so receivers can tell which step failed. The
	 * filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("syvito.somaligabay.Audio59159.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			intent.putExtra("syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Matches the prefix of the action and broadcast strings used here; the extra keys use a
	 * different prefix.
	 */
	public static String getActionPrefix() {
		return "syvito.somaligabay.Audio59159.PlaylistManager.";
	}
}
