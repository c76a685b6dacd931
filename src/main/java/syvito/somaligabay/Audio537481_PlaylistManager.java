/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The static currentPlaylist is the shared state: a
 * fresh load or a successful expand replaces it, and expand and save use it as their input, so an
 * expand needs a playlist to be loaded or set first. Each status change is kept in a volatile
 * field and also written to shared preferences, so the static is/readStatus helpers can query
 * progress without a service instance. Cancel requests bypass the queue in onStartCommand and work
 * through the cancelled flag and the store and expander fields.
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

public class Audio537481_PlaylistManager extends IntentService {

	public Audio537481_PlaylistManager() {
	    super("Audio537481_PlaylistManager");
    }

    //
    // Actions
    //

    public static String getActionPrefix()
		{
    		// Every action and broadcast name is built by appending to this dotted prefix, and the
    		// preferences file name below is this prefix with its trailing dot removed.
    		return "syvito.somaligabay.Audio537481.PlaylistManager.";
		}

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";


    //
    // Service intent extra attribute names
    //

    private static final String EXTRA_PREFIX =
				"syvito.somaligabay.PlaylistManager.extra.";
    /**
     * Extras use their own prefix, separate from the action prefix, so receivers must read them
     * through these constants; STATUS carries a PlaylistStatus name.
     */
    private static final String EXTRA_STATUS =
				EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist; if the extra is
     * absent, the one-day default applies.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	//
	// Constants
	//

	// Default maximum age is 1 day.
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECONDS = 86400000L;
    /**
     * The single preferences key where setStatus stores the latest status name, which readStatus
     * parses back with valueOf.
     */
    private static final String STATUS_KEY = "STATUS";

	//
	// State
	//

	// Current playlist, shared with other components.
    static void setCurrentPlaylist(Playlist playlist) {
		// The worker thread also writes the field directly after a fresh load or a successful
		// expand.
		Audio537481_PlaylistManager.currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	private static Playlist currentPlaylist;
	// Do loading/expanding/saving and track in member variables
	// so they can be cancelled.
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * The flag is set by a cancel request and nothing resets it, so every later load or expand
	 * handled by this instance reports a cancelled status.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * broadcastError and the not-loaded broadcast send this value, so setStatus must run before
	 * them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	//
	// Lifecycle
	//

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so results are delivered only within the app
        // process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
		// While the status is SAVING, a pending or running store is not cancelled, so a save can
		// finish. The expander is cancelled whenever it is pending or running.
		if (status != PlaylistStatus.SAVING &&
				playlistStore != null && (
				playlistStore.isPending() ||
				playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (
				playlistExpander.isPending() ||
				playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
        super.onDestroy();
    }

	//
	// Intent handling
	//

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// the worker is still busy with an earlier request.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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
		// Cancel intents are still passed on and later reach onHandleIntent, where they do
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

            	// LOADING is stored first, so isLoadingOrExpanding reports true for the whole
            	// load.
            	setStatus(PlaylistStatus.LOADING);

            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECONDS);

				// A null filename adds no filename extra to the error broadcast, but an empty one
				// is sent as given.
				if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
				} else {
					// The result is non-null only on the FRESH path; in the other cases the status
					// is left as STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the store
					// was cancelled.
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

					// Checked after the load returns, because a cancel can arrive while the worker
					// is blocked in the load.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
            				Intent broadcast = new Intent();
            				broadcast.setAction(ACTION_PLAYLIST_LOADED);
            				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            				Audio537481_PlaylistManager.currentPlaylist = playlist;
            				broadcast.putExtra(EXTRA_FILENAME, filename);
            				broadcast.putExtra(EXTRA_PLAYLIST_ID,
            						playlist.id);
            				broadcastManager.sendBroadcast(broadcast);
						}
					} else {
            			// The status extra lets receivers tell the cases apart; for example, a
            			// file saved two days ago with the default one-day limit arrives with
            			// STATUS "STALE".
            			Intent broadcast = new Intent();
            			broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
            			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            			broadcast.putExtra(EXTRA_STATUS, status.name());
            			broadcast.putExtra(EXTRA_FILENAME, filename);
            			broadcastManager.sendBroadcast(broadcast);
					}
				}
            } else if (ACTION_EXPAND.equals(action)) {

            	setStatus(PlaylistStatus.EXPANDING);

            	// The playlist is read once into a local, so replacing currentPlaylist during the
            	// expand does not change its input.
            	final Playlist unexpandedPlaylist = currentPlaylist;

            	if (unexpandedPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}

            	final String unexpandedPlaylistId = unexpandedPlaylist.id;

            	Playlist playlist = null;

            	// Callers must supply all four array ids; the default 0 is not a valid resource
            	// id, and getStringArray would throw Resources.NotFoundException for it.
            	final int filenamesResId = intent.getIntExtra(
            			EXTRA_FILES_RES_ID, 0);
            	final int titlesResId = intent.getIntExtra(
            			EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsResId = intent.getIntExtra(
            			EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int trackTypesResId = intent.getIntExtra(
            			EXTRA_TRACK_TYPES_RES_ID, 0);
            	final String filename =
            			intent.getStringExtra(EXTRA_FILENAME);
            	// A missing (null) filename passes this check, and savePlaylist then reports
            	// ERROR_SAVING.
            	final boolean saveAfterExpanding =
            			(!"".equals(filename)) &&
            			intent.getBooleanExtra(
            					EXTRA_SAVE_AFTER_EXPANDING,
            					false);

            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, unexpandedPlaylist.id);
            		return;
            	} else if (unexpandedPlaylist != null) {

            		Resources resources = getResources();
            		if (resources != null) {

            			// The expander is stored in a field so that onStartCommand and onDestroy
            			// can cancel it while expand runs; it keeps the original id and folder.
            			playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id,
            					unexpandedPlaylist.folder);
            			if (playlistExpander != null) {
                			String[] filenameList = resources.getStringArray(
                					filenamesResId);
                			String[] titleList = resources.getStringArray(
                					titlesResId);
                			String[] descriptionList = resources
                					.getStringArray(descriptionsResId);
                			String[] trackTypeList = resources
                					.getStringArray(trackTypesResId);

                			// These are assigned as references, so the expanded playlist keeps the
                			// same title, description, subtitle and category.
                			playlistExpander.title = unexpandedPlaylist.title;
                			playlistExpander.description = unexpandedPlaylist.description;
                			playlistExpander.subtitle = unexpandedPlaylist.subtitle;
                			playlistExpander.category = unexpandedPlaylist.category;

	           				// expand takes four parallel arrays taken from resources, and build
	           				// produces the new playlist.
	           				playlist = playlistExpander.expand(
	           						filenameList,
	           						titleList,
	           						descriptionList,
	           						trackTypeList).build();
						}
            		}
            	}

				// The cancel request could have occurred after the playlist was
				// expanded, which would mean the expanded playlist is returned.
				// But a cancelled response should be given.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, unexpandedPlaylistId);
				} else if (playlist != null) {

            		// AudioService is given the unexpanded playlist before currentPlaylist is
            		// replaced below.
            		setStatus(PlaylistStatus.EXPANDED);

            		AudioService.onPlaylistExpanded(unexpandedPlaylist);

    				if (playlist != null) {
	            		Intent broadcast = new Intent();
	            		broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
	            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            		Audio537481_PlaylistManager.currentPlaylist = playlist;
	            		broadcast.putExtra(EXTRA_PLAYLIST_ID,
	            				playlist.id);
	            		broadcastManager.sendBroadcast(broadcast);
    				}

    				// The save runs on the same worker thread after the expanded broadcast, moving
    				// the status to SAVING and then to SAVED or ERROR_SAVING.
    				if (saveAfterExpanding) {
    					savePlaylist(playlist, filename);
    				}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, unexpandedPlaylistId);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// The save uses whatever playlist is current when this queued intent is handled;
            	// if it or the filename is null, the result is ERROR_SAVING.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand so that queued requests can be cancelled.
			}
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {

    	Playlist playlist = null;

    	playlistStore =
    			new Playlist.PlaylistStore();
    	if (playlistStore != null) {
        	try {

                // The time is taken before the load, so the time spent loading does not add to the
                // age. For example, now=100,000,000 and timestamp=10,000,000 give age 90,000,000,
                // which is above 86,400,000 and so STALE; a negative age (timestamp in the future)
                // is also stale.
                final long now = System.currentTimeMillis();
        		playlistStore.load(this, filename);

        		// If the store was cancelled, no status is set here; the caller detects the cancel
        		// through isCancelled.
        		if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
	                final long age = now - playlistStore.timestamp;
	                if (maxAgeMilliseconds > 0 && (
	                		age < 0 ||
							age > maxAgeMilliseconds)) {
	                	// Playlist is stale
	            		setStatus(PlaylistStatus.STALE);
	                } else {
	            		playlist = playlistStore.getPlaylist(this);
	            		setStatus(PlaylistStatus.FRESH);
	            		AudioService.onPlaylistLoaded(playlist);
	                }
        		} else if (!playlistStore.isCancelled()) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
        	} catch (FileNotFoundException e) {
        		// FileNotFoundException is an IOException, so it has to be caught first to get
        		// NOT_FOUND.
        		setStatus(PlaylistStatus.NOT_FOUND);
 			} catch (IOException e) {
 				e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
 			}
    	}
        return playlist;
    }

	private void savePlaylist(final Playlist unexpandedPlaylist, final String filename) {
		if (unexpandedPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field lets onDestroy see this store, and there the SAVING status keeps
			// it from being cancelled.
			playlistStore = new Playlist.PlaylistStore(unexpandedPlaylist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes the value synchronously, so readStatus called from another component sees
		// the new status right away.
		saveStatus(STATUS_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	//
	// Methods
	//

	static boolean isExpanding(ContextWrapper contextWrapper) {
    	// These helpers read the stored status, not the instance field, so they work from any
    	// component.
    	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING ||
						playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING ||
						playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * The max age is set to 0, which turns off the staleness check, so any file the store reads
	 * successfully loads as FRESH.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent serviceIntent = new Intent(
        		Audio537481_PlaylistManager.ACTION_LOAD,
        		null,
                context,
                Audio537481_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
	}

	//
	// Broadcasts
	//

    private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    private static final String ACTION_PREFIX = getActionPrefix();
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Cancel is handled in onStartCommand, and save is handled in onHandleIntent like load and
     * expand.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The status extra is read from the current field, and the filename and playlist id extras are
	 * added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) {
	    	broadcast.putExtra(EXTRA_FILENAME, filename);
	    }
	    if (playlistId != null) {
	    	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The action prefix without its trailing dot, e.g.
	 * "syvito.somaligabay.Audio537481.PlaylistManager".
	 */
	private static final String SHARED_PREFERENCES_NAME = getActionPrefix()
					.substring(0, getActionPrefix().lastIndexOf('.'));
}
