/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a stored playlist through
 * Playlist.PlaylistStore, accepts it only within the requested age, and makes it the shared static
 * current playlist. Expand and save both start from that current playlist, so a load or
 * setCurrentPlaylist must come first. Each status change goes both to a volatile field and to
 * private SharedPreferences, which the static query methods read from any context. A cancel
 * request is handled in onStartCommand, on the main thread, by flagging the running tasks.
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

/** An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 * Broadcasts results for the load, expand and save actions
 * as local broadcasts, intended to be received in an Activity
 * in the same package, using an IntentFilter.
 */
public class Audio48811_PlaylistManager extends IntentService {
	/**
	 * ACTION_CANCEL is acted on before queuing, in onStartCommand; the other three are handled in
	 * onHandleIntent.
	 */
	private static final String ACTION_LOAD = "syvito.somaligabay.Audio48811.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "syvito.somaligabay.Audio48811.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "syvito.somaligabay.Audio48811.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "syvito.somaligabay.Audio48811.PlaylistManager.action.CANCEL";
	/**
	 * Shared by every caller and not synchronized; a successful load or expand sets it, and expand
	 * and save read it as their input.
	 */
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These volatile fields are written on the worker thread and read by onStartCommand and
	 * onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Holds the store of the most recent load or save, so while status is SAVING this is a save in
	 * progress.
	 */
	private volatile Playlist.PlaylistStore loadTask;
	private volatile Playlist.PlaylistExpander expandTask;

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
    public void onDestroy() {
		// A store that is saving is left alone so the file write is not interrupted; only a
		// pending or running load is flagged cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loadTask != null) {
				if (this.loadTask.isPending() || this.loadTask.isRunning()) {
					this.loadTask.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
			}
		}
		if (this.expandTask != null) {
			if (this.expandTask.isPending() || this.expandTask.isRunning()) {
				this.expandTask.cancel();
			}
		}
		super.onDestroy();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs as soon as the intent arrives, even while onHandleIntent is busy
		// with an earlier request, so setting the flags here reaches the running task.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loadTask != null) {
					this.loadTask.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
				if (this.expandTask != null) {
					this.expandTask.cancel();
				}
				this.stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent then does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}	
	public Audio48811_PlaylistManager() {
		super("Audio48811_PlaylistManager");
	}
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME");
				// With the default of 86400000 ms, a playlist stored 3600000 ms ago is accepted
				// and one stored 90000000 ms ago is STALE.
				final long maxAgeMillis = intent.getLongExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // default to 1 day
				// A missing or empty filename fails at once; for null, the error broadcast carries
				// no filename extra.
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
				// Any cancellation, by the flag or by either task, sends control to the cancelled
				// branch even when a playlist was loaded.
				if (! this.cancelled && ((this.loadTask == null || ! this.loadTask.isCancelled()) && (this.expandTask == null || ! this.expandTask.isCancelled()))) {
					// completed successfully
					if (playlist != null) {
						if (playlist != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction("syvito.somaligabay.Audio48811.PlaylistManager.broadcast.PLAYLIST_LOADED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before broadcasting, so receivers
                            // can fetch it with getCurrentPlaylist.
                            currentPlaylist = playlist;
							resultIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", filename);
							resultIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcaster.sendBroadcast(resultIntent);
						}
						return;
					}
					else {
						// could not load playlist
						Intent resultIntent = new Intent();
						// The STATUS extra carries the reason set by loadPlaylist, such as
						// NOT_FOUND or STALE.
						resultIntent.setAction("syvito.somaligabay.Audio48811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.STATUS", this.status.name());
						resultIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", filename);
						this.broadcaster.sendBroadcast(resultIntent);
						return;
					}
				}
				// cancelled
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);
			}
			else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist inPlaylist = Audio48811_PlaylistManager.getCurrentPlaylist();
				if (inPlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				final String playlistId = inPlaylist.id;
				final int filesId = intent.getIntExtra("syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesId = intent.getIntExtra("syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsId = intent.getIntExtra("syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesId = intent.getIntExtra("syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME");
				// A null filename passes the empty-string test; savePlaylist then reports
				// ERROR_SAVING for it.
				final boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist playlist = null;
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				}
				else {
					// The do-while(false) lets each guard break out with playlist still null,
					// which falls through to the ERROR_EXPANDING branch.
					do {
						if (inPlaylist == null) {
							break;
						}
						Resources res = this.getResources();
						if (res == null) {
							break;
						}
						// Storing the expander in the field before expanding lets a cancel from
						// onStartCommand reach it mid-expansion.
						this.expandTask = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.folder);
						if (this.expandTask == null) {
							break;
						}
						String[] files = res.getStringArray(filesId);
						String[] titles = res.getStringArray(titlesId);
						String[] descriptions = res.getStringArray(descriptionsId);
						String[] trackTypes = res.getStringArray(trackTypesId);
						this.expandTask.title = inPlaylist.title;
						this.expandTask.description = inPlaylist.description;
						this.expandTask.subtitle  = inPlaylist.subtitle;
						this.expandTask.category = inPlaylist.category;
						// The new playlist takes its id, folder and header fields from the current
						// one and its tracks from the four resource arrays, which are read by the
						// ids the caller supplied.
						playlist = this.expandTask.expand(files, titles, descriptions, trackTypes).build();
					} while (false);
				}
				// Cancellation is checked before the result, so a cancelled expansion reports
				// CANCELLED_EXPANDING even if it built a playlist.
				if (this.expandTask != null && this.expandTask.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
				}
				else if (playlist != null) {
					// completed expansion successfully
					this.setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the input playlist, not the expanded one.
					AudioService.onPlaylistExpanded(inPlaylist);
					if (playlist != null) {
						Intent resultIntent = new Intent();
						resultIntent.setAction("syvito.somaligabay.Audio48811.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
						resultIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						this.broadcaster.sendBroadcast(resultIntent);
					}
					// Saving runs after the EXPANDED broadcast and moves status on to SAVING, then
					// SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						this.savePlaylist(playlist, filename);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				final Playlist inPlaylist = Audio48811_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME");
				// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
				this.savePlaylist(inPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// nothing to do - handled in onStartCommand()
			}
		}
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		this.loadTask = new Playlist.PlaylistStore();
		if (this.loadTask != null) {
			try {
				// The time is taken before loading, so the time spent reading does not count
				// toward the playlist's age.
				long asOf = System.currentTimeMillis();
				this.loadTask.load(this, filename);
				// A cancelled load sets no status here; onHandleIntent sets CANCELLED_LOADING
				// afterwards.
				if (! this.loadTask.isCancelled() && ! this.loadTask.hasFailed()) {
					long ageMillis = asOf - this.loadTask.timestamp;
					// A maxAgeMillis of zero or less skips the check; a stored timestamp later
					// than asOf gives a negative age and is treated as STALE.
					if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
						playlist = this.loadTask.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						// too old, no longer fresh
						this.setStatus(PlaylistStatus.STALE);
					}
				}
				else if (! this.loadTask.isCancelled()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Bad input breaks to the shared error tail; success returns early, so the tail runs only
		// on failure.
		do {
			if (playlist == null || filename == null || "".equals(filename)) {
				break;
			}
			this.setStatus(PlaylistStatus.SAVING);
			// The save reuses loadTask, which is why onDestroy checks for SAVING before cancelling
			// it.
			this.loadTask = new Playlist.PlaylistStore(playlist);
			if (this.loadTask == null) {
				return;
			}
			try {
				this.loadTask.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		} while (false);
		
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		// The field serves this instance, while the persisted copy is what the static getters
		// read.
		this.status = status;
		this.persistStatus("STATUS", status);
	}

	private void persistStatus(String name, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences("syvito.somaligabay.Audio48811.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(name, value.name());
				// commit writes synchronously, so a reader that calls getStatus right after sees
				// the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Because it reads the persisted value, this reports the last status written even after the
	 * service is destroyed, and UNKNOWN if none was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("syvito.somaligabay.Audio48811.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			final String statusName = "STATUS";
			if (settings.contains(statusName)) {
				String statusLabel = settings.getString(statusName, PlaylistStatus.UNKNOWN.name());
				// valueOf needs the stored label to match the name of a PlaylistStatus constant.
				status = PlaylistStatus.valueOf(statusLabel);
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Builds an intent for startService that loads the given file with the age check turned off.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio48811_PlaylistManager.class);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", filename);
		// zero disables the age check on the stored playlist
		final long maxAgeMillis = 0L;
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		return intent;
	}
	
	private void broadcastSaved(String filename) {
		Intent resultIntent = new Intent();
		resultIntent.setAction("syvito.somaligabay.Audio48811.PlaylistManager.broadcast.PLAYLIST_SAVED");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", filename);
		this.broadcaster.sendBroadcast(resultIntent);		
	}

	private void broadcastError(String filename, String playlistId) {
		Intent resultIntent = new Intent();
		resultIntent.setAction("syvito.somaligabay.Audio48811.PlaylistManager.broadcast.ERROR");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell error kinds apart by this status name, for example CANCELLED_EXPANDING
		// versus ERROR_EXPANDING.
		resultIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			resultIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			resultIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcaster.sendBroadcast(resultIntent);		
	}
	

	/**
	 * Every action and broadcast name in this class begins with this prefix; the extra keys use a
	 * different prefix.
	 */
	public static String getActionPrefix() {
		return "syvito.somaligabay.Audio48811.PlaylistManager.";
	}

}
