/*
 * Runs playlist work on an IntentService worker thread, choosing between load, expand and save by
 * action strings built from getPrefix(). Each step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so other components can poll progress through readStatus
 * and the is... helpers. Results go out as local broadcasts. Loaded and expanded playlists are
 * also stored in the static currentPlaylist, which the EXPAND and SAVE actions read back. CANCEL
 * is intercepted in onStartCommand on the main thread, so it can flag the running loader or
 * expander while queued work is still in progress.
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

public class Audio48810_PlaylistManager extends IntentService {
	public static String getPrefix() {
		return "syvito.somaligabay.Audio48810.PlaylistManager.";
	}
	
	/**
	 * Volatile because the worker thread writes it while onDestroy, on the main thread, reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the store for whichever load or save ran last, since both reuse this field.
	 * Cancellation and onDestroy reach the running task through it.
	 */
	private volatile Playlist.PlaylistStore loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by the CANCEL action; onHandleIntent checks it both before expanding and after
	 * loading.
	 */
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Static, so it is shared with package code through the accessors and outlives a single
	 * service instance. The broadcast helpers set it before sending.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio48810_PlaylistManager() {
		super("Audio48810_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = android.support.v4.content.LocalBroadcastManager
				.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent is queued. A CANCEL therefore takes effect at once
	 * instead of waiting behind the work it should stop. The intent is still passed to super, so
	 * onHandleIntent later sees CANCEL and does nothing with it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			if ((Audio48810_PlaylistManager.getPrefix() + "action.CANCEL")
					.equals(action)) {
				this.cancelled = true;
				// The loader is cancelled by writing its state directly, while the expander gets a
				// cancel() call.
				if (null != this.loader) {
					this.loader
							.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
				if (null != this.expander) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The loader is left alone while status is SAVING, so tearing the service down does not flag a
	 * save in progress. Only tasks that are pending or running are flagged.
	 */
	@Override
	public void onDestroy() {
		if ((this.status != PlaylistStatus.SAVING)
				&& (null != this.loader)) {
			if ((this.loader
					.isPending())
					|| (this.loader.isRunning())) {
				this.loader
						.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			}
		}
		if ((null != this.expander)
				&& ((this.expander
						.isPending()) || (this.expander
						.isRunning()))) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if ((Audio48810_PlaylistManager.getPrefix() + "action.LOAD")
					.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms (24 hours) applies only when the extra is absent.
				// createLoadIntent sends 0, which loadPlaylist treats as no age limit.
				final long maxAgeMillisecs = intent
						.getLongExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// With a null filename, broadcastError omits the FILENAME extra.
				if ((null == filename) || ("".equals(filename))) {
					this
							.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					final Playlist playlist = this
							.loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loading, through the flag or through the state
					// of either task, so a cancelled load reports CANCELLED_LOADING rather than
					// loaded or not loaded.
					if ((this.cancelled)
							|| ((null != this.loader) && (this.loader
									.isCancelled()))
							|| ((null != this.expander) && (this.expander
									.isCancelled()))) {
						this
								.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else {
						if (null != playlist) {
							this
									.broadcastPlaylistLoaded(playlist, filename);
						} else {
							this
									.broadcastPlaylistNotLoaded(filename);
						}
					}
				}
			} else if ((Audio48810_PlaylistManager.getPrefix() + "action.EXPAND")
					.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = Audio48810_PlaylistManager
						.getCurrentPlaylist();
				if (null == playlist) {
					this
							.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				} else {
					// Captured before expanding so the error broadcasts below can name the
					// playlist.
					final String playlistId = playlist.id;
					final int filesArrayResId = intent
							.getIntExtra("syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesArrayResId = intent
							.getIntExtra("syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsArrayResId = intent
							.getIntExtra("syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesArrayResId = intent
							.getIntExtra("syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent
							.getStringExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME");
					// A null filename passes this test. For example, a null FILENAME with
					// SAVE_AFTER_EXPANDING set gives shouldSave true, and savePlaylist then
					// reports ERROR_SAVING.
					final boolean shouldSave = ("".equals(filename) == false)
							&& (intent.getBooleanExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					Playlist expandedPlaylist = null;
					if (this.cancelled) {
						this.setStatus(
								PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
					} else if (null != playlist) {
						final Resources res = this.getResources();
						if (null != res) {
							this.expander = new Playlist.PlaylistExpander(
									playlist.id,
									playlist.folder);
							if (null != this.expander) {
								final String[] ItemFileNames = res
										.getStringArray(filesArrayResId);
								final String[] ItemTitles = res
										.getStringArray(titlesArrayResId);
								final String[] ItemDescriptions = res
										.getStringArray(descriptionsArrayResId);
								final String[] ItemTrackTypes = res
										.getStringArray(trackTypesArrayResId);
								// Metadata is copied onto the expander before expand(), so the
								// built playlist keeps the title, description, subtitle and
								// category of the current one.
								this.expander.title = playlist.title;
								this.expander.description = playlist.description;
								this.expander.subtitle = playlist.subtitle;
								this.expander.category = playlist.category;
								expandedPlaylist = this.expander
										.expand(ItemFileNames, ItemTitles, ItemDescriptions, ItemTrackTypes)
										.build();
							}
						}
					}

					// Only the early cancel branch sets CANCELLED_EXPANDING before this point, so
					// this check keeps that case from being broadcast a second time.
					if (PlaylistStatus.CANCELLED_EXPANDING == this.status) {
						// The cancel seen before expanding was already reported above.
					} else if ((null != this.expander) && (this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (null != expandedPlaylist) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist taken from currentPlaylist, while the
						// broadcast below carries expandedPlaylist.
						AudioService.onPlaylistExpanded(playlist);
						if (null != expandedPlaylist) {
							// The broadcast replaces currentPlaylist with the expanded playlist,
							// so a later SAVE action writes the expanded version.
							this.broadcastPlaylistExpanded(expandedPlaylist);
						}
						// Saving runs after the broadcast, so status moves from EXPANDED to SAVING
						// and then to SAVED or ERROR_SAVING.
						if (shouldSave) {
							this.savePlaylist(expandedPlaylist, filename);
						}
					} else {
						this
								.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
			} else if ((Audio48810_PlaylistManager.getPrefix() + "action.SAVE")
					.equals(action)) {
				// Saves whatever currentPlaylist holds. If it is null, savePlaylist reports
				// ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Audio48810_PlaylistManager
						.getCurrentPlaylist();
				final String filename = intent
						.getStringExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME");
				this.savePlaylist(playlist, filename);
			} else if ((Audio48810_PlaylistManager.getPrefix() + "action.CANCEL")
					.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when it was read and is fresh enough; otherwise it returns null with
	 * status set to NOT_FOUND, STALE or ERROR_LOADING, or leaves status unchanged on cancel. The
	 * store goes into this.loader first so that a CANCEL can reach it mid-read.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillisecs) {
		Playlist result = null;
		this.loader = new Playlist.PlaylistStore();
		if (null != this.loader) {
			try {
				// Taken before the read, so age is measured from the moment of the request.
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				// A cancelled read leaves status unchanged, a failed one sets ERROR_LOADING; both
				// return null.
				if ((this.loader
						.isCancelled()) || (this.loader
						.hasFailed())) {
					if (!this.loader.isCancelled()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// For example, with maxAgeMillisecs 86400000 and a timestamp 90000000 ms
					// before now, fileAge is 90000000, which exceeds the limit, so the result is
					// STALE. A timestamp later than now gives a negative age, which is also STALE
					// unless the limit is 0 or less.
					final long fileAge = now - this.loader
							.timestamp;
					if ((maxAgeMillisecs <= 0)
							|| ((fileAge >= 0L) && (fileAge <= maxAgeMillisecs))) {
						result = this.loader.getPlaylist(this);
						this
								.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						this
								.setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to map to NOT_FOUND.
				this
						.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				this
						.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(final Playlist playlist,
			final String filename) {
		if ((null == playlist) || (null == filename)
				|| ("".equals(filename))) {
			this
					.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			// Overwrites this.loader, which is why onDestroy checks for SAVING before cancelling
			// the loader.
			this.loader = new Playlist.PlaylistStore(playlist);
			if (null == this.loader) {
				return;
			} else {
				try {
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastSaved(filename);
				} catch (final IOException e) {
					e.printStackTrace();
					this
							.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field feeds the broadcast extras, and the preference entry serves readers outside this
	 * service.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences settings = this
				.getSharedPreferences("syvito.somaligabay.Audio48810.PlaylistManager", Context.MODE_PRIVATE);
		if (null != settings) {
			final SharedPreferences.Editor editor = settings.edit();
			if (null != editor) {
				editor.putString(key, status.name());
				// commit() writes synchronously on the worker thread, so the status is stored
				// before the next step runs.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. A stored string that matches no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = wrapper
				.getSharedPreferences("syvito.somaligabay.Audio48810.PlaylistManager", Context.MODE_PRIVATE);
		if (null != settings) {
			final String key = "STATUS";
			if (settings.contains(key)) {
				result = PlaylistStatus.valueOf(settings.getString(key,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	static boolean isExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = Audio48810_PlaylistManager
				.readStatus(wrapper);
		final boolean result = (PlaylistStatus.EXPANDING == status);
		return result;
	}

	/**
	 * Each helper reads the last persisted status, which may be left over from an earlier run.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = Audio48810_PlaylistManager
				.readStatus(wrapper);
		final boolean result = ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
		return result;
	}

	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = Audio48810_PlaylistManager
				.readStatus(wrapper);
		final boolean result = ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
		return result;
	}

	static Intent createLoadIntent(final Context packageContext,
			final String filename) {
		final Intent intent = new Intent(
				Audio48810_PlaylistManager.getPrefix() + "action.LOAD", null,
				packageContext, Audio48810_PlaylistManager.class);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", filename);
		// An age of 0 makes loadPlaylist accept the file however old its timestamp is.
		final long maxAgeMillisecs = 0L;
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		return intent;
	}

	private void broadcastSaved(final String filename) {
		final Intent saved = new Intent();
		saved.setAction(
				Audio48810_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED");
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", filename);
		this.broadcaster.sendBroadcast(saved);
	}

	/**
	 * STATUS is always included. FILENAME and PLAYLIST_ID are added only when non-null, so
	 * receivers must allow for either one being absent.
	 */
	private void broadcastError(final String filename,
			final String playlistId) {
		final Intent error = new Intent();
		error.setAction(
				Audio48810_PlaylistManager.getPrefix() + "broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("syvito.somaligabay.PlaylistManager.extra.STATUS", this.status
				.name());
		if (null != filename) {
			error.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (null != playlistId) {
			error.putExtra("syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		this.broadcaster.sendBroadcast(error);
	}

	private void broadcastPlaylistLoaded(final Playlist playlist,
			final String filename) {
		if (null != playlist) {
			final Intent loaded = new Intent();
			loaded
					.setAction(Audio48810_PlaylistManager.getPrefix()
							+ "broadcast.PLAYLIST_LOADED");
			loaded.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before sending, so receivers can fetch the playlist through
			// getCurrentPlaylist() when the broadcast arrives.
			Audio48810_PlaylistManager.setCurrentPlaylist(playlist);
			loaded.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", filename);
			loaded.putExtra("syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID",
					playlist.id);
			this.broadcaster.sendBroadcast(loaded);
		}
	}

	private void broadcastPlaylistNotLoaded(final String filename) {
		final Intent notLoaded = new Intent();
		notLoaded
				.setAction(Audio48810_PlaylistManager.getPrefix()
						+ "broadcast.PLAYLIST_NOT_LOADED");
		notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		// Unlike the loaded broadcast, this one carries the status explaining why no playlist is
		// available.
		notLoaded.putExtra("syvito.somaligabay.PlaylistManager.extra.STATUS", this.status
				.name());
		notLoaded.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME",
				filename);
		this.broadcaster.sendBroadcast(notLoaded);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (null != playlist) {
			final Intent expanded = new Intent();
			expanded
					.setAction(Audio48810_PlaylistManager.getPrefix()
							+ "broadcast.PLAYLIST_EXPANDED");
			expanded.addCategory(Intent.CATEGORY_DEFAULT);
			// This replaces the playlist that EXPAND read, so the next SAVE or EXPAND works on the
			// expanded result.
			Audio48810_PlaylistManager.setCurrentPlaylist(playlist);
			expanded.putExtra("syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID",
					playlist.id);
			this.broadcaster.sendBroadcast(expanded);
		}
	}
}
