/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and stores a PlaylistStatus in shared preferences,
 * so other components can read it through the static getStatus helpers. Cancel intents are seen
 * first in onStartCommand on the main thread: it sets a flag and cancels the current loader and
 * expander while a queued job may be running. The static currentPlaylist links the steps: a
 * successful load or expand replaces it, expand uses it as its source, and save writes it out.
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
 * Worker/helper class that manages asynchronous loading, expansion and saving
 * of playlists.
 */
public class Audio48806_PlaylistManager extends IntentService {
	/**
	 * Points to the store for the most recent load or save, because loadPlaylist and savePlaylist
	 * each replace it. It is volatile because onStartCommand and onDestroy read it on the main
	 * thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
    /**
     * Last status set by setStatus, kept in step with the preference value; its name goes into
     * EXTRA_STATUS of the error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared in this class, so any request handled later by
     * the same instance reports itself cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives service instances and is shared with callers of the static accessors.
     */
    private static Playlist currentPlaylist;

    public Audio48806_PlaylistManager() {
        super("Audio48806_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every send method uses this instance, so it must exist before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// Stop any in-progress loading unless a save is running
        if (status != PlaylistStatus.SAVING) {
        	if (loader != null) {
        		if (loader.isRunning() || loader.isPending()) {
                	loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            	}
        	}
        }
        // The expander is cancelled whatever the status, including during a save.
        if (expander != null) {
        	if (expander.isRunning() || expander.isPending()) {
            	expander.cancel();
        	}
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Because this runs before the intent is queued, a cancel takes effect while a long
            // load or expand is still running. The intent is still passed to super, so it also
            // reaches onHandleIntent, where it does nothing.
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

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
        	if (ACTION_LOAD.equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
                final String playlistName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent always sends 0,
                // which turns off the expiry check.
                final long expiryMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                if ((playlistName == null) || ("".equals(playlistName))) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
                	sendErrorBroadcast(playlistName, null);
                } else {
                	Playlist playlist = loadPlaylist(playlistName, expiryMillisecs);
                	// Cancellation is checked after loadPlaylist returns, so a cancelled load
                	// reports CANCELLED_LOADING even if a playlist came back.
                	if (cancelled || (loader != null && loader.isCancelled()) ||
                		(expander != null && expander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	sendErrorBroadcast(playlistName, null);
                	} else if (playlist != null) {
                		sendPlaylistLoadedBroadcast(playlist, playlistName);
                	} else {
                		// The status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) goes
                		// out in EXTRA_STATUS.
                		sendPlaylistNotLoadedBroadcast(playlistName);
                	}
                }
            } else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
    			// Copies the static into a local so that a concurrent setCurrentPlaylist cannot
    			// change the source partway through the expand.
    			final Playlist playlist = currentPlaylist;
    			if (playlist == null) {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				sendErrorBroadcast(null, null);
    				return;
    			}
                // Each id must name a string-array resource. Missing extras default to 0, and the
                // four arrays are passed to expand in this order.
                final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descrRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String playlistName = intent.getStringExtra(EXTRA_FILENAME);
                Playlist newPlaylist = null;
                // An empty name turns off saving. A null name leaves the choice to the extra, and
                // savePlaylist then rejects it and broadcasts ERROR_SAVING.
                boolean saveAfterExpand = "".equals(playlistName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		sendErrorBroadcast(null, playlist.id);
            		return;
                } else {
                	Resources resources = getResources();
                	if (resources != null) {
	                	expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
	                	if (expander != null) {
		                	String[] playlistEntries = resources.getStringArray(filesRes);
		                	String[] playlistTitles = resources.getStringArray(titlesRes);
		                	String[] playlistDescriptions = resources.getStringArray(descrRes);
		                	String[] playlistTrackTypes = resources.getStringArray(typesRes);
		                    expander.title = playlist.title;
		                    expander.description = playlist.description;
		                    expander.subtitle = playlist.subtitle;
		                    expander.category = playlist.category;
		                	newPlaylist = expander.expand(
		                		playlistEntries, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
	                	}
                	}
                }
	        	// The expander's cancel flag is checked before the result, so a cancelled expand
	        	// is reported as cancelled even when build returned a playlist.
	        	if (expander != null && expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		sendErrorBroadcast(null, playlist.id);
	        	} else if (newPlaylist != null) {
                	setStatus(PlaylistStatus.EXPANDED);
                	// AudioService is given the source playlist, while the broadcast below carries
                	// the expanded one and makes it currentPlaylist.
                	AudioService.onPlaylistExpanded(playlist);
                	sendPlaylistExpandedBroadcast(newPlaylist);
                	// The save runs only after the expanded broadcast, so the status moves
                	// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                	if (saveAfterExpand) {
                    	savePlaylist(newPlaylist, playlistName);
                	}
	        	} else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		sendErrorBroadcast(null, playlist.id);
            	}
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds when this intent is handled, not when it
                // was sent; a null playlist or name ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load succeeds and the copy is not expired; otherwise it
     * returns null with the reason in status. On cancellation the status is left as LOADING, and
     * the caller sees the cancel through loader.isCancelled().
     */
    private Playlist loadPlaylist(String playlistFileName, long expiryMillisecs) {
    	Playlist playlist = null;
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				// The time is taken before the load, so the age is measured from when loading
				// began.
				long loadTime = System.currentTimeMillis();
				loader.load(this, playlistFileName);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Nothing usable was loaded
					if (!loader.isCancelled()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long fileDate = loader.timestamp;
					// Example: with expiry 86,400,000 (one day) and a file timestamp 90,000,000 ms
					// before loadTime, the age exceeds the limit and the status is STALE. A
					// negative age, meaning a timestamp in the future, also counts as expired. An
					// expiry of 0 or less skips the check.
					long ageMillisecs = loadTime - fileDate;
					boolean expired = false;
					if (expiryMillisecs > 0) {
						expired = ((ageMillisecs < 0) || (ageMillisecs > expiryMillisecs));
					}
					if (expired) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about fresh loads, not stale ones.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
    }

    /**
     * A null playlist or a null or empty name skips the save and sends an error with the given
     * name. The store built here replaces loader, and onDestroy leaves it alone while status is
     * SAVING.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
    	boolean saved = false;
    	if ((playlist != null) && (playlistFileName != null) && !("".equals(playlistFileName))) {
        	this.setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistStore(playlist);
            if (loader != null) {
                try {
					loader.save(this, playlistFileName);
					// If save throws, these three steps are skipped and saved stays false, so
					// ERROR_SAVING replaces the SAVING status below.
					setStatus(PlaylistStatus.SAVED);
	            	sendSavedBroadcast(playlistFileName);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
    	}
    	if (!saved) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
        	sendErrorBroadcast(playlistFileName, null);
    	}
    }

	/**
	 * The field and the preference are both updated, and commit writes synchronously, so getStatus
	 * in another component sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPreference(KEY_STATUS, status);
	}

	private void putStatusPreference(String key, PlaylistStatus status) {
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, 0);
		if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
	   		if (editor != null) {
	    		editor.putString(key, status.name());
	    		editor.commit();
    		}
    	}
	}

	/**
	 * Reads the stored status, not the field, so it works without a running service instance and
	 * returns UNKNOWN only when no status was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, 0);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Prefix for action names, broadcast names and, without its trailing dot, the preferences file
	 * name.
	 */
	private static final String ACTION_PREFIX = "syvito.somaligabay.Audio48806.PlaylistManager.";
	
	static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";

    static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra keys use their own prefix, distinct from ACTION_PREFIX.
     */
    private final static String EXTRA_PREFIX = "syvito.somaligabay.PlaylistManager.";

    static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";

    static final String EXTRA_FILES_RES_ID =
    		EXTRA_PREFIX + "extra.FILES_RES_ID";
    
    static final String EXTRA_TITLES_RES_ID =
    		EXTRA_PREFIX + "extra.TITLES_RES_ID";
    
    static final String EXTRA_DESCRIPTIONS_RES_ID =
    		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    
    static final String EXTRA_TRACK_TYPES_RES_ID =
    		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    
    static final String EXTRA_MAX_AGE_MILLISECS =
    		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    
    static final String EXTRA_SAVE_AFTER_EXPANDING =
    		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    static final String EXTRA_PLAYLIST_ID =
    		EXTRA_PREFIX + "extra.PLAYLIST_ID";
    
    static final String EXTRA_STATUS =
    		EXTRA_PREFIX + "extra.STATUS";
    
	static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	static final String BROADCAST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * Drops the trailing dot from ACTION_PREFIX.
	 */
	private static final String SHARED_PREFS_NAME =
			ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	
	private static final String KEY_STATUS = "STATUS";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	private static final long MILLISECS_PER_DAY = 24L * 60 * 60 * 1000;

	private void sendPlaylistLoadedBroadcast(Playlist playlist, String playlistName) {
		if (playlist != null) {
	        Intent broadcast = new Intent();
	        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
	        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        // Besides broadcasting, this publishes the loaded playlist as currentPlaylist before
	        // receivers hear about it.
	        currentPlaylist = playlist;
	        broadcast.putExtra(EXTRA_FILENAME, playlistName);
	        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void sendPlaylistNotLoadedBroadcast(String playlistName) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, playlistName);
        broadcastManager.sendBroadcast(broadcast);
	}

    private void sendSavedBroadcast(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

	private void sendPlaylistExpandedBroadcast(Playlist playlist) {
		if (playlist != null) {
	        Intent broadcast = new Intent();
	        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        // The expanded playlist becomes currentPlaylist, so a later save without a new load
	        // writes the expanded version.
	        currentPlaylist = playlist;
	        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcastManager.sendBroadcast(broadcast);
		}
	}

	/**
	 * The name and the id are each added only when non-null: load and save errors pass the name,
	 * expand errors pass the playlist id.
	 */
	private void sendErrorBroadcast(String playlistName, String playlistId) {
		
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (playlistName != null) {
			broadcast.putExtra(EXTRA_FILENAME, playlistName);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio48806_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		// Set maximum age of cached playlist copy for next loading
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables expiry
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
