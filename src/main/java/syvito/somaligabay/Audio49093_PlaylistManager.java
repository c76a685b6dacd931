/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. LOAD reads a stored playlist, rejects it when
 * it is older than the requested age, and on success makes it the shared last playlist. EXPAND
 * builds a new playlist from four string-array resources plus that last playlist's metadata, and
 * can then save it. SAVE writes the last playlist to a file. Each status change is also written to
 * private shared preferences, so other components can read progress through the static helpers,
 * while CANCEL is acted on in onStartCommand on the main thread so it can stop the running store
 * or expander.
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

public class Audio49093_PlaylistManager extends IntentService {
	/**
	 * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save call; onStartCommand and onDestroy set its state to CANCELLED
	 * so the running call can see it.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives this service instance: LOAD and EXPAND replace it on success, and
	 * EXPAND and SAVE take it as their input.
	 */
	private static Playlist lastPlaylist;
	/**
	 * Set only by a CANCEL intent and never cleared, so every later request handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	static void setLastPlaylist(Playlist value) { lastPlaylist = value; }
	static Playlist getLastPlaylist() { return lastPlaylist; }

	public Audio49093_PlaylistManager() {
		super("Audio49093_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the store is left alone on destroy; only a pending or running
		// load is marked cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isPending() || this.loader.isRunning()) {
					this.loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
			}
		}

		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here because onHandleIntent runs queued intents in order and would
			// only see it after the current request ends; the intent is still passed on and
			// reaches the empty CANCEL branch in onHandleIntent.
			if ("syvito.somaligabay.Audio49093.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("syvito.somaligabay.Audio49093.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME");
				// Defaults to one day (86,400,000 ms); createLoadIntent passes 0, which turns off
				// the age check in loadPlaylist.
				final long maxAge = intent.getLongExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist pl = loadPlaylist(filename, maxAge);
					// Any cancel source wins over the load result, so a playlist that was read is
					// dropped and an ERROR broadcast with CANCELLED_LOADING is sent instead.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (pl == null) {
							Intent broadcast = new Intent();
							broadcast.setAction("syvito.somaligabay.Audio49093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here is STALE, NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra("syvito.somaligabay.PlaylistManager.extra.STATUS", this.status.name());
							broadcast.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", filename);
							this.broadcastManager.sendBroadcast(broadcast);
						}
						else {
							if (pl != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("syvito.somaligabay.Audio49093.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast is sent, so a receiver that calls
								// getLastPlaylist for this id gets this playlist.
								lastPlaylist = pl;
								broadcast.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", filename);
								broadcast.putExtra("syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID", pl.id);
								this.broadcastManager.sendBroadcast(broadcast);
							}
						}
					}
				}
			}
			else if ("syvito.somaligabay.Audio49093.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist inPL = getLastPlaylist();
				if (inPL == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String playlistId = inPL.id;
					// A missing id defaults to 0, which getStringArray cannot resolve, so callers
					// need to pass all four resource ids.
					final int filesResId = intent.getIntExtra("syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME");
					// Saving needs the SAVE_AFTER_EXPANDING flag and a filename other than the
					// empty string; a null filename passes this test and is then rejected by
					// savePlaylist with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist outPL = null;

					// The cancel flag is checked once before building; a cancel that arrives later
					// is seen only through the expander's own state.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inPL.id);
						return;
					}
					else {
						if (inPL != null) {
							final Resources resources = getResources();
							if (resources != null) {
								this.expander = new Playlist.PlaylistExpander(inPL.id, inPL.folder);
								if (this.expander != null) {
									final String[] arrAudioFiles = resources.getStringArray(filesResId);
									final String[] arrTitles = resources.getStringArray(titlesResId);
									final String[] arrDescriptions = resources.getStringArray(descriptionsResId);
									final String[] arrTrackTypes = resources.getStringArray(trackTypesResId);

									// Only the track lists come from the resource arrays; title,
									// description, subtitle and category are copied from the input
									// playlist.
									this.expander.title = inPL.title;
									this.expander.description = inPL.description;
									this.expander.subtitle = inPL.subtitle;
									this.expander.category = inPL.category;

									outPL = this.expander.expand(arrAudioFiles, arrTitles, arrDescriptions, arrTrackTypes).build();
								}
							}
						}
					}
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (outPL != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is handed inPL, the playlist as it was before
							// expanding, not outPL.
							AudioService.onPlaylistExpanded(inPL);
							if (outPL != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("syvito.somaligabay.Audio49093.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								lastPlaylist = outPL;
								broadcast.putExtra("syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID", outPL.id);
								this.broadcastManager.sendBroadcast(broadcast);
							}
							if (saveAfterExpanding) {
								// Runs after the EXPANDED broadcast, so a listener sees EXPANDED
								// first and then a SAVED or ERROR broadcast, with status moving to
								// SAVING and then SAVED or ERROR_SAVING.
								savePlaylist(outPL, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			}
			else if ("syvito.somaligabay.Audio49093.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE always writes the shared last playlist; when none exists, savePlaylist sets
				// ERROR_SAVING and broadcasts an error.
				final Playlist pl = getLastPlaylist();
				final String filename = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME");
				savePlaylist(pl, filename);
			}
			else if ("syvito.somaligabay.Audio49093.PlaylistManager.action.CANCEL".equals(action)) {
				; // Do nothing
			}
		}
	}

	/**
	 * Returns the playlist only when the store finishes without cancel or failure and the data is
	 * fresh; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or still
	 * LOADING if the store was cancelled.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistStore();
		if (this.loader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// the age.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long age = now - this.loader.timestamp;
					// With a max age of 86,400,000 and a timestamp 90,000,000 ms before now, age
					// is 90,000,000 and the result is STALE; a timestamp in the future (age < 0)
					// is also STALE, and a max age of 0 or less accepts any age.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (!this.loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename, otherwise writes pl through a new store
	 * and sends SAVED or an ERROR broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces loader, so a CANCEL during the save marks this store, while onDestroy
			// leaves it alone because status is SAVING.
			this.loader = new Playlist.PlaylistStore(pl);
			if (this.loader == null) {
				return;
			}
			else {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Keeps the in-memory status for broadcasts and persists it for the static getters used by
	 * other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences("syvito.somaligabay.Audio49093.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so the stored status is updated before any
				// following broadcast is sent.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("syvito.somaligabay.Audio49093.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, final String filename) {
		Intent intent = new Intent("syvito.somaligabay.Audio49093.PlaylistManager.action.LOAD", null, context, Audio49093_PlaylistManager.class);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 disables the staleness check, so a load started by this intent accepts a
		// file of any age.
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private void broadcastSaved(final String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("syvito.somaligabay.Audio49093.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Reads status at send time, so callers set it first; filename and playlist id are added only
	 * when they are not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("syvito.somaligabay.Audio49093.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("syvito.somaligabay.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			broadcast.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcast);
	}

	public static String getPrefix() { return "syvito.somaligabay.Audio49093.PlaylistManager."; }
}
