/*
 * Loads, expands and saves playlists as an IntentService, handling one queued request at a time on
 * its worker thread. A load reads a PlaylistStore file, rejects it when older than a maximum age,
 * and publishes it as the static current playlist. An expand builds a new playlist from the
 * current one plus four string-array resources, optionally saving it, and a save writes the
 * current playlist to a file. Each step records a PlaylistStatus both in a field and in shared
 * preferences, so other components can query progress with readStatus. Results go out as local
 * broadcasts, and a cancel request sets volatile flags that the worker checks after loading or
 * expanding.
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
import syvito.somaligabay.Playlist.PlaylistStore.LoaderState;

/**
 * For loading, expanding and saving playlists.
 */
public class Audio48804_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcast actions are built on ACTION_PREFIX and extras on EXTRA_PREFIX, so a
	 * receiver must match these exact strings.
	 */
	private static final String ACTION_PREFIX = "syvito.somaligabay.Audio48804.PlaylistManager.";
	private static final String EXTRA_PREFIX = "syvito.somaligabay.PlaylistManager.";
	/**
	 * Key under which setStatus stores the status name in shared preferences.
	 */
	public static final String STATUS = "STATUS";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
    /**
     * Broadcasts are sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    public static final String BCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BCAST_AUDIO_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLIS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	    
	private static final String PLAYLIST_MANAGER = "syvito.somaligabay.Audio48804.PlaylistManager";
	
	/**
	 * Static, so it outlives any one service instance; it is replaced after a successful load or
	 * expand and read by expand and save.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Mirrored into shared preferences by setStatus; broadcastError reads this field, so setStatus
	 * must run before broadcastError to report the right status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread; nothing here
	 * sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and save; onDestroy and a cancel request mark it cancelled.
	 */
	private volatile PlaylistStore playlistFile;
	private volatile PlaylistExpander expander;
	
	private LocalBroadcastManager broadcaster;
	
	public Audio48804_PlaylistManager() {
		super("Audio48804_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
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
		
		// A store in use while the status is SAVING is not marked cancelled; any other pending or
		// running store is.
		if(status != PlaylistStatus.SAVING) {
			if(playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = LoaderState.CANCELLED;
			}
		}
		
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Cancel is handled here because onStartCommand runs at once on the main thread,
            // whereas onHandleIntent would only see it after the running job finished.
            if (ACTION_CANCEL.equals(intent.getAction())) {
            	cancelled = true;
            	if(playlistFile != null) playlistFile.state = LoaderState.CANCELLED;
            	if(expander != null) expander.cancel();
            	stopSelf();
            }
        }
		
		// The cancel intent is still queued by super; onHandleIntent then returns without doing
		// anything for it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		Playlist playlist;
		
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
        	
        	String fileName = intent.getStringExtra(EXTRA_FILENAME);
        	// When the extra is absent, the age limit defaults to one day; createLoadIntent passes
        	// 0, which turns the age check off.
        	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 86400000L);  // 24 hours
        	
        	// A missing or empty name fails before any store is created; broadcastError then omits
        	// the filename extra because it is null.
        	if(fileName == null || "".equals(fileName)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(fileName, null);
        		return;
        	}
        	
        	playlist = loadPlaylist(fileName, maxAgeMillis);
        	
        	// A cancel can arrive while load runs, so all three cancel signals are checked before
        	// a result is published.
        	if(cancelled || (playlistFile != null && playlistFile.isCancelled())
        			|| (expander != null && expander.isCancelled())) {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
            	broadcastError(fileName, null);
        		return;
        	}
        	
        	if(playlist != null) {
        		if(playlist != null) {
        			Intent broadcast = new Intent();
        			broadcast.setAction(BCAST_PLAYLIST_LOADED);
        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        			// The current playlist is set before the broadcast, so receivers calling
        			// getCurrentPlaylist see the new one.
        			currentPlaylist = playlist;
        			broadcast.putExtra(EXTRA_FILENAME, fileName);
        			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        			broadcaster.sendBroadcast(broadcast);
        		}
        	}
        	else {
        		Intent broadcast = new Intent();
        		broadcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        		// This may be STALE, NOT_FOUND or ERROR_LOADING, including when the store
        		// reported its own error.
        		broadcast.putExtra(EXTRA_STATUS, status.name());
        		broadcast.putExtra(EXTRA_FILENAME, fileName);
        		broadcaster.sendBroadcast(broadcast);
        	}
        	return;
        }
        
        else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	
        	// Expanding needs a playlist that was already loaded, expanded or set; without one the
        	// request fails with ERROR_EXPANDING.
        	Playlist srcPlaylist = currentPlaylist;
        	String sourceId = null;
        	if(srcPlaylist != null) {
        		sourceId = srcPlaylist.id;
        	}
        	else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
        	}
        	
        	// All four resource ids must be supplied, because 0 is not a valid resource id and
        	// getStringArray throws for it.
        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	String fileName = intent.getStringExtra(EXTRA_FILENAME);
        	// Saving needs the flag and a non-empty name; a null name passes this test, but
        	// savePlaylist then rejects it with ERROR_SAVING.
        	boolean save = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

        	if(cancelled) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, sourceId);
            	playlist = null;
            	return;
        	}
        	else if(srcPlaylist != null) {
                Resources res = getResources();
                if(res != null) {
                	// The expander takes the source id and folder, and copies the title,
                	// description, subtitle and category so the expanded playlist keeps them.
                	expander = new PlaylistExpander(srcPlaylist.id, srcPlaylist.folder);
                	if(expander != null) {
                		String[] files = res.getStringArray(filesResId);
                		String[] titles = res.getStringArray(titlesResId);
                		String[] descriptions = res.getStringArray(descriptionsResId);
                		String[] trackTypes = res.getStringArray(trackTypesResId);
                    	expander.title = srcPlaylist.title;
                    	expander.description = srcPlaylist.description;
                    	expander.subtitle = srcPlaylist.subtitle;
                    	expander.category = srcPlaylist.category;
                    	playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                	}
                	else {
                		playlist = null;
                	}
                }
                else {
                	playlist = null;
                }
        	}
        	else {
            	playlist = null;
        	}
        	
        	// A cancel during expand discards the result without changing the current playlist.
        	if(expander != null && expander.isCancelled()) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, sourceId);
        		return;
        	}
        	
        	if(playlist != null) {
        		setStatus(PlaylistStatus.EXPANDED);
	        	// AudioService is given the source playlist, not the expanded one.
	        	AudioService.onPlaylistExpanded(srcPlaylist);
	        	if(playlist != null) {
	        		Intent broadcast = new Intent();
	        		broadcast.setAction(BCAST_PLAYLIST_EXPANDED);
	        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        		currentPlaylist = playlist;
	        		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        		broadcaster.sendBroadcast(broadcast);
	        	}
            	// The save runs after the expanded broadcast, so listeners see EXPANDED first and
            	// then SAVED or an error.
            	if(save) savePlaylist(playlist, fileName);
            	
        	}
        	else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, sourceId);
        	}
        	return;
        }
        
        else if (ACTION_SAVE.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
        	
        	String fileName = intent.getStringExtra(EXTRA_FILENAME);
        	
    		// Saves whatever playlist is current; a null playlist or a null or empty name ends in
    		// ERROR_SAVING.
    		savePlaylist(currentPlaylist, fileName);
    		return;
        }
        
        else if (ACTION_CANCEL.equals(action)) {
        	return;
        }
	}
	
	/**
	 * Returns a playlist only when the file loads and is fresh; otherwise it returns null, with
	 * the status set to NOT_FOUND, STALE or ERROR_LOADING, or left at LOADING after a cancel.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		
		this.playlistFile = new PlaylistStore();
		if(playlistFile == null) return playlist;
		
		try {
			// The time is taken before the load, so the time spent reading is not counted in the
			// file's age.
			long now = System.currentTimeMillis();
			playlistFile.load(this, fileName);
			
			// A failed load ends in ERROR_LOADING; a cancelled one is marked by the caller.
			if(playlistFile.isCancelled() || playlistFile.hasFailed()) {
				if(!playlistFile.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			// With a limit of 86400000 and a timestamp 25 hours old, age is 90000000, above the
			// limit, so the playlist is STALE; a timestamp in the future gives a negative age,
			// which is also STALE.
			long age = now - playlistFile.timestamp;
			if(maxAgeMillis > 0
					&& (age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			playlist = playlistFile.getPlaylist(this);
    		setStatus(PlaylistStatus.FRESH);
    		// The status becomes FRESH before AudioService is told about the loaded playlist.
    		AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Success ends in SAVED and a saved broadcast; a null playlist, a null or empty name, or an
	 * IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if(p != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);

	    	this.playlistFile = new PlaylistStore(p);
	    	if(playlistFile == null) return;
	    	
			try {
				playlistFile.save(this, filename);
	    		setStatus(PlaylistStatus.SAVED);
	        	broadcastPlaylistSaved(filename);
	        	// This return skips the shared error path below.
	        	return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	

	/**
	 * The field is set first and then persisted, so both readers see the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(STATUS, status);
	}
	
	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER, 0);
		if(settings == null) return;
		SharedPreferences.Editor editor = settings.edit();
		if(editor == null) return;
		// commit writes synchronously on the worker thread, so readStatus sees the value as soon
		// as this returns.
		editor.putString(key, value.name());
		editor.commit();
	}

	/**
     * Check <code>PlaylistStatus</code> saved in shared preferences.
     * @return <code>PlaylistStatus</code>
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
    	// Returns UNKNOWN when there are no preferences or no stored key; a stored name that is
    	// not a PlaylistStatus constant makes valueOf throw.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences settings = c.getSharedPreferences(PLAYLIST_MANAGER, 0);
    	if(settings == null) {
    		return status;
    	}
    	
		if(settings.contains(STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
    }
    
    /**
     * These helpers read the persisted status, so they reflect the last step recorded by any
     * instance of the service.
     */
    static boolean isExpanding(ContextWrapper c) {
    	return (readStatus(c) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper c) {
    	PlaylistStatus status = readStatus(c);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper c) {
    	PlaylistStatus status = readStatus(c);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * A max age of 0 makes the load accept a file of any age.
     */
    static Intent createLoadIntent(Context c, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, c, Audio48804_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
		return intent;
    }
    
    private void broadcastPlaylistSaved(String filename) {
    	Intent intent = new Intent();
    	intent.setAction(BCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	broadcaster.sendBroadcast(intent);
   }
    
    /**
     * The status extra carries the reason for the failure; filename and playlist id are added only
     * when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(BCAST_AUDIO_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    	if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	broadcaster.sendBroadcast(intent);
    }
}
