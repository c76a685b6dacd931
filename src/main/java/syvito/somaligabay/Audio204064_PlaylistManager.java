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
 * Runs each intent on one worker thread, one at a time. Status is also written to shared
 * preferences so other components can read it through getStatus() without binding, and results go
 * out as local broadcasts.
 */
public class Audio204064_PlaylistManager extends IntentService {


	/**
	 * Currently active playlist
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * PlaylistStore instance used to load/save playlists
	 */
	private volatile Playlist.PlaylistStore store = null;

	/**
	 * PlaylistExpander instance used to build playlists from resources
	 */
	private volatile Playlist.PlaylistExpander builder = null;

	/**
	 * Status of the playlist manager
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Local broadcast manager used to send broadcasts
	 */
	private LocalBroadcastManager broadcastManager = null;

	/**
	 * Whether the current operation has been cancelled
	 */
	private volatile boolean cancelled = false;

	/**
	 * Key used for storing playlist information in preferences
	 */
	private static final String PLAYLIST_PREFERENCES = "syvito.somaligabay.Audio204064.PlaylistManager";

	/**
	 * Key used for storing playlist status information in preferences
	 */
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Prefix for the class' action and broadcast names
	 */
	private static final String PREFIX = "syvito.somaligabay.Audio204064.PlaylistManager.";

	/**
	 * Prefix for class action constants
	 */
	private static final String ACTION_PREFIX = PREFIX + "action.";

	/**
	 * Prefix for class broadcast constants
	 */
	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";

	/**
	 * Prefix for class extra constants
	 */
	private static final String EXTRA_PREFIX = "syvito.somaligabay.PlaylistManager.extra.";

	/**
	 * Intent action used to indicate that the playlist manager should load
	 * a playlist from a file.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";

	/**
	 * Intent action used to indicate that the playlist manager should save the
	 * current playlist to a file.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

	/**
	 * Intent action used to indicate that the playlist manager should expand
	 * the current playlist from arrays of track and metadata resource ids.
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

	/**
	 * Intent action sent by the playlist manager that indicates that a
	 * playlist has been loaded.
	 */
	private static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX
		+ "PLAYLIST_LOADED";

	/**
	 * Intent action sent by the playlist manager that indicates that a
	 * playlist has failed to load.
	 */
	private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
		+ "PLAYLIST_NOT_LOADED";

	/**
	 * Intent action sent by the playlist manager that indicates that a
	 * playlist has been expanded.
	 */
	private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX
		+ "PLAYLIST_EXPANDED";

	/**
	 * Intent action sent by the playlist manager that indicates that a
	 * playlist has been saved to a file.
	 */
	private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX
		+ "PLAYLIST_SAVED";

	/**
	 * Intent action sent by the playlist manager to indicate an error.
	 */
	private static final String ACTION_ERROR = BROADCAST_PREFIX
		+ "ERROR";

	/**
	 * Intent action used to indicate that the playlist manager should terminate the
	 * current operation.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	/**
	 * Intent extra used to store a playlist filename.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	/**
	 * Intent extra used to store the ID of a playlist.
	 */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Intent extra used to transmit the PlaylistManager status. Only applies to
	 * ERROR and PLAYLIST_NOT_LOADED intents.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Intent extra used to transmit maximum allowable age of a playlist. Only applies to
	 * LOAD intents.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Resource array of track files in a playlist. Only applies to EXPAND intents.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	/**
	 * Resource array of track titles in a playlist. Only applies to EXPAND intents.
	 */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	/**
	 * Resource array of track descriptions in a playlist. Only applies to EXPAND intents.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	/**
	 * Resource array of track types in a playlist. Only applies to EXPAND intents.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Intent extra used to indicate whether a playlist should be saved to a file after
	 * being expanded. Only applies to EXPAND intents.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";


	/**
	 * Constructor
	 */
	public Audio204064_PlaylistManager() {
		super("Audio204064_PlaylistManager");
	}


	/**
	 * Sets the current playlist
	 * @param p The new current playlist
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}


	/**
	 * Returns the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Return prefix for actions and broadcasts
	 */
	public static String getActionPrefix() {
		return PREFIX;
	}


	 /**
	  * Called when the service is created
	  */
	@Override
	public void onCreate() {
		super.onCreate();
	
		// Get local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * Called when the service is destroyed
	 */
	@Override
	public void onDestroy() {
		// Unless saving, cancel a running load or save of the store
		if (status != PlaylistStatus.SAVING) {
			if (store != null) {
				if (store.isPending() || store.isRunning()) {
					store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
			}
		}

		// Cancel a running expansion
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}

		super.onDestroy();
	}


	/**
	 * Called when the service receives an intent
	 * @param intent The extracted intent
	 * @param flags Additional data about the request (see startService())
	 * @param startId A unique integer representing this specific request to start (see startService())
	 * @return Integer indicating how the system should respond if it kills the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued. CANCEL has to act here because
		// onHandleIntent would only reach it after the running load or expansion finished.
		String action;

		// Check if we received a null intent
		if (intent != null) {

			// Get action
			action = intent.getAction();

			// If cancel was requested, cancel the current operation
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// The CANCEL intent is still passed to super below and queued, but onHandleIntent
				// ignores it.
				stopSelf();
			}


		}

		// Go on and process the intent
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Called when the worker thread runs. Handles intents.
	 * @param intent The extracted intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Process intent
		if (intent != null) {

			String action = intent.getAction();

			// Load playlist
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 1000*60*60*24 = 86,400,000 ms (one day) applies only when the
				// extra is absent. createLoadIntent always passes 0, which turns the age check
				// off.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);

				if ((filename != null) && (!"".equals(filename))) {
					Playlist p = loadPlaylist(filename, maxAge);
					
					// Any of the three cancel sources discards the result, even when p was loaded.
					if (!cancelled && (store == null || !store.isCancelled()) && (builder == null || !builder.isCancelled())) {
						if (p != null) {
							// If we've successfully loaded the playlist, set currentPlaylist to it and send a broadcast
							if (p != null) {
								Intent broadcast = new Intent();

								broadcast.setAction(ACTION_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = p;
								
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
								

								// Send the broadcast
								broadcastManager.sendBroadcast(broadcast);
							}
					
						} else {
							// Otherwise send an error broadcast
							Intent broadcast = new Intent();
							// EXTRA_STATUS is whatever loadPlaylist left behind: NOT_FOUND, STALE
							// or ERROR_LOADING.
							broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);

							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Add extras providing details about the error
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);

							// Send the broadcast
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
		
			// Expand playlist
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);

				// Reads the static once, so a concurrent setCurrentPlaylist cannot change which
				// playlist this expansion uses.
				Playlist current = currentPlaylist;

				if (current != null) {

					String playlistId = current.id;

					// Get resource array ids
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					// Get additional flags
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, and !"".equals(null) is true. The save flag can
					// therefore be set; savePlaylist then rejects the null and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

					Playlist p = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {

						// Get resources
						Resources r = getResources();
						if (r != null) {

							// Expand playlist
							builder = new Playlist.PlaylistExpander(current.id, current.folder);
							if (builder != null) {
								// Get resource arrays
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);

								builder.title = current.title;
								builder.description = current.description;
								builder.subtitle = current.subtitle;
								builder.category = current.category;
								p = builder.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if p was built.
					if ((builder != null) && (builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (p != null) {
						
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the playlist as it was before expansion.
						// currentPlaylist switches to p only below.
						AudioService.onPlaylistExpanded(current);
						
						// If we've successfully expanded the playlist, set currentPlaylist to it and send a broadcast
						if (p != null) {
							Intent broadcast = new Intent();

							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = p;
							
							broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);

							// Send the broadcast
							broadcastManager.sendBroadcast(broadcast);
						}

						// Save the playlist to a file
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast and moves status on to SAVING,
							// then SAVED or ERROR_SAVING. After that, getStatus no longer reports
							// EXPANDED.
							savePlaylist(p, filename);
						}

					} else {
						// Otherwise send an error broadcast

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			// Save Playlist
			} else if (ACTION_SAVE.equals(action)) {

				// Set before savePlaylist so onDestroy, which skips store cancellation while
				// SAVING, leaves this save running.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(Audio204064_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			// Cancel operation
			} else if (ACTION_CANCEL.equals(action)) {
				// Request to cancel was handled by onStartCommand()
			}
		}
	}


	/**
	 * Loads a playlist from a file
	 * @param filename Source filename/path for the playlist
	 * @param maxAge Maximum allowable age of the file (in milliseconds). 0 or less = ignore age
	 * @return If loading was successful, the playlist; otherwise null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;
		long age;
		
		// A new store per load, held in the field so CANCEL can reach it.
		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				// Sampled before loading, so time spent reading the file does not count toward the
				// age.
				long ct = System.currentTimeMillis();
				
				store.load(this, filename);
				// On cancellation no status is set here; a store error sets ERROR_LOADING. p
				// stays null.
				if (!store.isCancelled() && !store.hasFailed()) {
					// age = ct - timestamp. A file written two days earlier gives 172,800,000 ms,
					// which exceeds the one-day default, so the result is STALE.
					age = ct - store.timestamp;
					// A file dated in the future counts as stale too
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						p = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					} else {
						// A stale file yields null, and the caller broadcasts PLAYLIST_NOT_LOADED
						// with STALE.
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!store.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}	
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}


	/**
	 * Saves a playlist to a file
	 * @param p Playlist to save
	 * @param filename File path of playlist
	 */
	private void savePlaylist(Playlist p, String filename) {
		// Check parameters
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Create a store for the playlist
			store = new Playlist.PlaylistStore(p);

			// Check if that worked
			if (store == null) {
				return;
			}

			// Try saving the playlist
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Send a broadcast indicating that the playlist has been saved
				broadcastSaved(filename);

				// Returning here keeps the success path away from the error broadcast below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// If we got here, something went wrong.
	
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Also reached when p or filename is null or empty.
		broadcastError(filename, null);
	}


	/**
	 * Sets the status
	 * @param s The new status
	 */
	private void setStatus(PlaylistStatus s) {
		// The field and the persisted copy change together. Broadcasts read the field, while other
		// components read preferences.
		status = s;
		saveStatus(STATUS_KEY, s);
	}


	/**
	 * Saves a key-value pair to preferences
	 * @param key The key to save
	 * @param value The value to associate
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences s = getSharedPreferences(PLAYLIST_PREFERENCES, MODE_PRIVATE);
		if (s != null) {
			SharedPreferences.Editor e = s.edit();
			if (e != null) {
				e.putString(key, value.name());
				// commit() writes synchronously, so the new status is stored before the worker
				// thread continues.
				e.commit();
			}
		}
	}


	/**
	 * Retrieves the playlist status from the shared preferences
	 * @return The saved playlist status
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;

		SharedPreferences p = c.getSharedPreferences(PLAYLIST_PREFERENCES, MODE_PRIVATE);

		if (p != null) {
			// Get saved status, if any
			if (p.contains(STATUS_KEY)) {
				// Stored names must match PlaylistStatus constants. If a constant is renamed,
				// valueOf throws IllegalArgumentException for a value saved under the old name.
				s = PlaylistStatus.valueOf(p.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return s;
	}


	/**
	 * Checks if the current playlist is being expanded
	 * @return true if the current playlist is being expanded, false if not
	 */
	static boolean isExpanding(ContextWrapper c) {
		// Reads the persisted status, so it reflects the last setStatus call even from outside the
		// service.
		return (getStatus(c) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks if the currently loaded playlist is being loaded or expanded
	 * @return true if a playlist is being loaded or expanded, false if not
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
	}


	/**
	 * Checks if the current playlist is being saved or expanded
	 * @return true if the current playlist is being saved or expanded, false if not
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
	}


	/**
	 * Creates a loading intent for the specified playlist filename
	 * @param c Application context
	 * @param filename Filename of the playlist to load
	 * @return The desired intent
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, c, Audio204064_PlaylistManager.class);

		i.putExtra(EXTRA_FILENAME, filename);
		// Loads started through this method therefore never report STALE.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // Set max age to zero (0)==ignore

		return i;
	}


	/**
	 * Send a broadcast indicating that the playlist was saved
	 */
	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();

		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_FILENAME, filename);

		// Send the broadcast
		broadcastManager.sendBroadcast(broadcast);
	}


	/**
	 * Send a broadcast with error information
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();

		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// Reports the status set most recently, so callers must call setStatus before
		// broadcasting.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// Send the broadcast
		broadcastManager.sendBroadcast(broadcast);
	}
}
