/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus in the volatile field and in private SharedPreferences, so other components can
 * poll progress through the static getStatus helpers. The latest loaded or expanded playlist lives
 * in a static field shared across service instances; EXPAND and SAVE read it, so a LOAD or
 * setCurrentPlaylist must come first. CANCEL is handled on the main thread in onStartCommand,
 * which flags the store or expander while onHandleIntent is still running.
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

public class Audio544956_PlaylistManager extends IntentService {

	/**
	 * Written by the worker thread and read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each loadPlaylist and savePlaylist call, so a cancel only reaches the most
	 * recently created store.
	 */
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true here, so after a CANCEL every later intent handled by this instance
	 * sees the flag.
	 */
	private volatile boolean cancelRequested;

	/**
	 * Static so it outlives a single service instance; set by a successful load, by expansion and
	 * by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Assigned in onCreate; every send*Broadcast method relies on it being set.
	 */
	private LocalBroadcastManager broadcaster;

	public Audio544956_PlaylistManager() {
		super("Audio544956_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio544956_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return Audio544956_PlaylistManager.currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running load is marked cancelled, but not while status is SAVING, so a save in
		// progress is left to finish.
		if (this.status != PlaylistStatus.SAVING && this.store != null &&
				(this.store.isPending() || this.store.isRunning())) {
			this.store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("syvito.somaligabay.Audio544956.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelRequested = true;
				if (this.store != null) {
					this.store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("syvito.somaligabay.Audio544956.PlaylistManager.action.LOAD".equals(action)) {

				this.setStatus(PlaylistStatus.LOADING);

				final String filename =
						intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME");
				// The 24-hour default (86400000 ms) applies only when the extra is absent;
				// createLoadIntent passes 0, which turns the age check off.
				final long maxPlaylistAgeMilliSecs =
						intent.getLongExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				Playlist playlist = null;

				// A null or empty filename fails immediately with ERROR_LOADING and no store is
				// created.
				if (filename != null && !"".equals(filename)) {
					playlist = this.loadPlaylist(
							filename, maxPlaylistAgeMilliSecs);
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}

				// Cancellation is checked after loading returns and wins over a result, so a
				// playlist read just before the cancel is discarded; the expander checked here may
				// be left from an earlier EXPAND.
				if (this.cancelRequested ||
						(this.store != null && this.store.isCancelled()) ||
						(this.expander != null && this.expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
				} else if (playlist != null) {
					this.sendLoadedBroadcast(filename, playlist);
				} else {
					// Receivers learn the reason from the STATUS extra, such as STALE, NOT_FOUND
					// or ERROR_LOADING.
					this.sendNotLoadedBroadcast(filename);
				}
			} else if ("syvito.somaligabay.Audio544956.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);

				Playlist unexpandedPlaylist = Audio544956_PlaylistManager.currentPlaylist;
				if (unexpandedPlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				Playlist playlist = null;
				boolean cancelled;

				final String playlistId = unexpandedPlaylist.id;
				// All four resource ids must be supplied; each is read below as a string array.
				final int filenamesId =
						intent.getIntExtra("syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesId =
						intent.getIntExtra("syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsId =
						intent.getIntExtra("syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesId =
						intent.getIntExtra("syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename =
						intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME");
				// An empty filename disables saving; a null filename passes this test but
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);

				// A cancel that arrived earlier aborts before any resources are read.
				if (this.cancelRequested) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, unexpandedPlaylist.id);
					return;
				} else if (unexpandedPlaylist != null) {
					final Resources resources = this.getResources();
					if (resources != null) {
						this.expander =
								new Playlist.PlaylistExpander(unexpandedPlaylist.id,
										unexpandedPlaylist.folder);
						if (this.expander != null) {
							String[] filenames = resources.getStringArray(filenamesId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources.getStringArray(descriptionsId);
							String[] trackTypes = resources.getStringArray(trackTypesId);
							Playlist.PlaylistExpander expander = this.expander;
							expander.title = unexpandedPlaylist.title;
							expander.description = unexpandedPlaylist.description;
							expander.subtitle = unexpandedPlaylist.subtitle;
							expander.category = unexpandedPlaylist.category;
							playlist = expander.expand(
									filenames,
									titles,
									descriptions,
									trackTypes
							).build();
						}
					}
				}

				// As with loading, cancellation takes priority over a built playlist.
				cancelled = this.expander != null && this.expander.isCancelled();

				if (cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				} else if (playlist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				} else {
					this.setStatus(PlaylistStatus.EXPANDED);

					// AudioService is told about the unexpanded playlist before currentPlaylist is
					// replaced below.
					AudioService.onPlaylistExpanded(unexpandedPlaylist);

					if (playlist != null) {
						Intent intent2 =
								new Intent("syvito.somaligabay.Audio544956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so receivers calling getCurrentPlaylist
						// get the expanded playlist.
						Audio544956_PlaylistManager.currentPlaylist = playlist;
						intent2.putExtra("syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						this.broadcaster.sendBroadcast(intent2);
					}

					if (saveAfterExpanding) {
						this.savePlaylist(playlist, filename);
					}
				}
			} else if ("syvito.somaligabay.Audio544956.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio544956_PlaylistManager.currentPlaylist;
				String filename =
						intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME");
				// With no current playlist, savePlaylist falls through to ERROR_SAVING.
				this.savePlaylist(playlist, filename);
			} else if ("syvito.somaligabay.Audio544956.PlaylistManager.action.CANCEL".equals(action)) {

			}
		}
	}

	private Playlist loadPlaylist(String filename,
								  long maxPlaylistAgeMilliSecs) {
		Playlist playlist = null;
		this.store = new Playlist.PlaylistStore();
		if (this.store != null) {
			try {
				// Taken before the load, so time spent reading the file does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				this.store.load(this, filename);
				// A cancelled load keeps the LOADING status; only a failure records ERROR_LOADING.
				if (this.store.isCancelled() || this.store.hasFailed()) {
					// playlist will always be null in this case.
					if (!this.store.isCancelled()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long lastModified = this.store.timestamp;
					long ageMilliSecs = (now - lastModified);
					// With the default max of 86400000 and a timestamp 30 hours old, age is
					// 108000000, above the max, so STALE; a future timestamp gives a negative age
					// and is also stale; a max of 0 or less never marks stale.
					boolean tooOld =
							(maxPlaylistAgeMilliSecs > 0 &&
									(ageMilliSecs < 0 ||
											ageMilliSecs > maxPlaylistAgeMilliSecs)
							);
					if (tooOld) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						// The playlist is built only for a fresh file, so stale and failed loads
						// return null.
						playlist = this.store.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// Caught before IOException because it is a subclass; a missing file gets its own
				// NOT_FOUND status.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, null filename or empty filename skips straight to the error path at the
		// end.
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.store = new Playlist.PlaylistStore(playlist);
			if (this.store == null) {
				return;
			}
			try {
				this.store.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				// Returning here is the only way past the ERROR_SAVING lines below.
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
				// Fall through to error handling code after try/catch block
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persisted on every change so callers in other components can read progress via
		// getStatus.
		this.persistStatus("STATUS", status);
	}

	private void persistStatus(String key, PlaylistStatus value) {
		final SharedPreferences sp =
				this.getSharedPreferences("syvito.somaligabay.Audio544956.PlaylistManager",
						Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the stored status is
				// current before the next step or broadcast.
				spe.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper cw) {
		// UNKNOWN is returned when no status has ever been stored; stored values come only from
		// name(), so valueOf matches them.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Read from persistent storage
		final SharedPreferences sp =
				cw.getSharedPreferences("syvito.somaligabay.Audio544956.PlaylistManager",
						Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.
					getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Sets a max age of 0, so loads from this intent never report STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("syvito.somaligabay.Audio544956.PlaylistManager.action.LOAD", null, context,
				Audio544956_PlaylistManager.class);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public static String getActionPrefix() {
		// Shared start of the action and broadcast strings this service uses.
		return "syvito.somaligabay.Audio544956.PlaylistManager.";
	}

	private void sendSavedBroadcast(String filename) {
		Intent intent2 = new Intent("syvito.somaligabay.Audio544956.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent2.addCategory(Intent.CATEGORY_DEFAULT);
		intent2.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", filename);
		this.broadcaster.sendBroadcast(intent2);
	}

	private void sendLoadedBroadcast(String filename, Playlist playlist) {
		Intent intent2 = new Intent("syvito.somaligabay.Audio544956.PlaylistManager.broadcast.PLAYLIST_LOADED");
		intent2.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is set before the broadcast so receivers can fetch the playlist by
		// reading it.
		Audio544956_PlaylistManager.currentPlaylist = playlist;
		intent2.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", filename);
		intent2.putExtra("syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		this.broadcaster.sendBroadcast(intent2);
	}

	private void sendNotLoadedBroadcast(String filename) {
		Intent intent2 = new Intent("syvito.somaligabay.Audio544956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent2.addCategory(Intent.CATEGORY_DEFAULT);
		intent2.putExtra("syvito.somaligabay.PlaylistManager.extra.STATUS", this.status.name());
		intent2.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", filename);
		this.broadcaster.sendBroadcast(intent2);
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent2 = new Intent("syvito.somaligabay.Audio544956.PlaylistManager.broadcast.ERROR");
		intent2.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS always carries the status set just before this call; FILENAME and PLAYLIST_ID are
		// added only when non-null.
		intent2.putExtra("syvito.somaligabay.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent2.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent2.putExtra("syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcaster.sendBroadcast(intent2);
	}
}
