/*
 * An IntentService that loads, expands and saves a Playlist on its single worker thread, reporting
 * each outcome as a local broadcast and keeping a status enum in shared preferences.
 * onHandleIntent dispatches on the intent action. Loading reads through a PlaylistStore and checks
 * the file's age. Expanding builds a new playlist from four string-array resources with a
 * PlaylistExpander seeded from the current playlist. Saving writes the current playlist. The
 * static currentPlaylist is the shared state: successful loads and expansions replace it, and
 * expansions and saves read it. A cancel request is handled on the main thread in onStartCommand,
 * which sets flags that the worker checks after each long step.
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

/**
 * A service that manages playlists.
 * E.g. loading, expanding and saving of playlist.
 * It runs in background, using a separate thread, so UI is not blocked while playlist is loading or saving.
 * 
 */
public class Audio48809_PlaylistManager extends IntentService {
	
	/**
	 * Action to load the playlist.
	 * Requires extra {@link #EXTRA_FILENAME} and optional {@link #EXTRA_MAX_AGE_MILLISECS}.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	/**
	 * Action to expand the playlist.
	 * Requires extras {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_DESCRIPTIONS_RES_ID}
	 * and {@link #EXTRA_TRACK_TYPES_RES_ID} and optional {@link #EXTRA_SAVE_AFTER_EXPANDING} and {@link #EXTRA_FILENAME}.
	 */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	/**
	 * Action to save the playlist.
	 * Requires extra {@link #EXTRA_FILENAME}.
	 */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	/**
	 * Action to cancel any operation.
	 */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Results are sent only through LocalBroadcastManager, with category DEFAULT and, depending on
	 * the outcome, filename, playlist id or status-name extras.
	 */
	private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "syvito.somaligabay.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "syvito.somaligabay.PlaylistManager.extra.STATUS";
	
	/**
	 * Status is stored here as the enum name under PREF_STATUS, so any ContextWrapper can read it
	 * through getStatus while the service is working.
	 */
	private static final String PREFS_NAME = "syvito.somaligabay.Audio48809.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker. They hold the store and expander of the operation in
	 * progress so they can be cancelled from there.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and checked by the load and expand branches. Nothing shown sets it
	 * back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives any one service instance and other classes can reach it through the
	 * accessors.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	
	// setter & getter enable 'outer' classes to change and get the current playlist
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio48809_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio48809_PlaylistManager() {
		super("Audio48809_PlaylistManager");
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so every broadcast helper can rely on it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public void onDestroy() {
		// A store is left alone while SAVING, so only loads are cancelled here. A pending or
		// running expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
			}
 		}
			
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Cancel is handled here because onHandleIntent runs requests one at a time, so a
			// queued cancel would only run after the work it should stop. The intent is still
			// passed to super and queued, where onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(intent.getAction()) ) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
					
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	
	/**
	 * This method runs in a separate thread. Several runs can be queued.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 hours, 1000*60*60*24 = 86,400,000 ms, when the extra is
				// absent. createLoadIntent passes 0, which turns the age check off.
				final long maxMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L*60*60*24);
				
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxMillis);
					
					// Any cancellation seen after loading ends with CANCELLED_LOADING and an error
					// broadcast, instead of a loaded or not-loaded broadcast.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast is sent, so
							// receivers can read the new playlist through getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Reached on STALE, NOT_FOUND or ERROR_LOADING. The status name set by
						// loadPlaylist tells receivers which one.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// A null or empty filename is rejected before any store is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The reference is captured once, so replacing currentPlaylist later does not
				// change what the expander was seeded from or what AudioService is told.
				final Playlist referencePlaylist = getCurrentPlaylist(); // preserves the reference to the unexpanded playlist
				final String referencePlaylistId = referencePlaylist != null ? referencePlaylist.id : null;
				
				if (referencePlaylist != null) {
					
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. If the flag is true, savePlaylist then
					// rejects the null name and broadcasts ERROR_SAVING after EXPANDED.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, referencePlaylistId);
						return;
					} else if (referencePlaylist != null) { // still referencing unexpanded playlist!
						final Resources resources = getResources();
						if (resources != null) {
							// The expander is kept in the field so a cancel can reach it during
							// expand. The metadata is copied in before expand so the built
							// playlist keeps the reference's title, description, subtitle and
							// category.
							playlistExpander = new Playlist.PlaylistExpander(referencePlaylist.id, referencePlaylist.folder);
							if (playlistExpander != null) {
								final String files[] = resources.getStringArray(filesId);
								final String titles[] = resources.getStringArray(titlesId);
								final String descriptions[] = resources.getStringArray(descriptionsId);
								final String types[] = resources.getStringArray(typesId);
								
								playlistExpander.title = referencePlaylist.title;
								playlistExpander.description = referencePlaylist.description;
								playlistExpander.subtitle = referencePlaylist.subtitle;
								playlistExpander.category = referencePlaylist.category;
								playlist = playlistExpander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					
					// expand may be cancelled from the main thread while it runs, so cancellation
					// is checked only after it returns.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, referencePlaylistId);
						return;
					}
					
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the reference (unexpanded) playlist, not the
						// expanded one.
						AudioService.onPlaylistExpanded(referencePlaylist);
						
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// The save runs on the same worker thread right away, so status goes
						// EXPANDED, SAVING, then SAVED or ERROR_SAVING, and any SAVED broadcast
						// follows the EXPANDED one.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, referencePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);					
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Intents are queued, so a save queued after a load or expand writes that
				// operation's resulting playlist, or null, which savePlaylist reports as
				// ERROR_SAVING.
				final Playlist playlistToSave = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				; // handled in onStartCommand
			}
		}
	}
	
	
	/**
	 * A fresh store is made for each call and kept in the field for cancellation. A cancelled load
	 * returns null and leaves status at LOADING, and a failed one sets ERROR_LOADING. Otherwise
	 * the age test decides between FRESH (with a playlist) and STALE (null).
	 */
	private Playlist loadPlaylist(String filename, long maxMillis) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistStore();
		
		if (playlistStore != null) {
			try {
				// Time is taken before load, so the time spent reading is not counted as age.
				final long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					if (!playlistStore.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				
				long millisElapsedSinceLastAccess = now - playlistStore.timestamp;
				
				// Example: with maxMillis 86,400,000 and a timestamp 3,600,000 ms before now,
				// elapsed is 3,600,000, within range, so FRESH. A timestamp later than now gives a
				// negative elapsed and counts as STALE.
				if (maxMillis <= 0L || // ignore time check 
					millisElapsedSinceLastAccess >= 0L && millisElapsedSinceLastAccess <= maxMillis) { // only read a file when not too long ago accessed
					playlist = playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (maxMillis > 0L) {
					setStatus(PlaylistStatus.STALE);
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
	

	/**
	 * Every failure path falls through to ERROR_SAVING plus an error broadcast: a null playlist, a
	 * null or empty filename, or an IOException. Only success returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy can see it, though it skips stores while SAVING.
			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore == null) {
				return;
			}
			
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * The field feeds broadcast extras in this instance, and the preference serves other
	 * components. commit writes synchronously, so a getStatus right after sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(PREF_STATUS, newStatus);
	}


	private void putStatus(String name, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}
	
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus r = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(PREF_STATUS)) {
				// UNKNOWN is returned when nothing was ever stored. Enum valueOf throws
				// IllegalArgumentException for a stored name that no longer matches a constant.
				r = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return r;
	}
	
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Signals whether a loading activity is active, either loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * A max age of 0 makes the load accept the file whatever its timestamp.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio48809_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	private void broadcastSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name lets receivers tell a cancel from each kind of error. Filename
		// and playlist id are added only when non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	/**
	 * Every action and broadcast constant is built from this prefix when the class is initialised.
	 * The extras use a different, fixed prefix.
	 */
	public static String getActionPrefix() {
		return "syvito.somaligabay.Audio48809.PlaylistManager.";
	}	
}
