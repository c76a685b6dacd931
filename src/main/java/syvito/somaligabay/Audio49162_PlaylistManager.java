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
 * A background service for running long running playlist manager tasks. This
 * class implements an IntentService, which is started up as needed. An
 * IntentService automatically stops itself if no more work is pending after
 * finishing its current task.
 * 
 * <p>Submit tasks to this service by calling startService with Intents whose
 * Actions indicate the desired task. The intent should include any other data
 * the task requires, such as filenames.
 * 
 * <p>onHandleIntent() handles work items, which execute sequentially in a
 * background thread. 
 * 
 * <p>Progress and results are communicated with callers via Broadcasts.
 */
public class Audio49162_PlaylistManager extends IntentService {
	
	/**
	 * Action and broadcast names start with this prefix, but extra keys use PARAM_PREFIX, which
	 * omits "Audio49162.". Callers must use these constants rather than building keys from one
	 * prefix.
	 */
	private final static String ACTION_PREFIX = "syvito.somaligabay.Audio49162.PlaylistManager.";
	// Intent actions
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	// Broadcast actions
	private final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	// Parameters
	private final static String PARAM_PREFIX = "syvito.somaligabay.PlaylistManager.";
	private final static String PARAM_FILES_RES_ID = PARAM_PREFIX + "extra.FILES_RES_ID";
	private final static String PARAM_TITLES_RES_ID = PARAM_PREFIX + "extra.TITLES_RES_ID";
	private final static String PARAM_DESCRIPTIONS_RES_ID = PARAM_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private final static String PARAM_TRACK_TYPES_RES_ID = PARAM_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private final static String PARAM_FILENAME = PARAM_PREFIX + "extra.FILENAME";
	private final static String PARAM_MAX_AGE_MILLISECS = PARAM_PREFIX + "extra.MAX_AGE_MILLISECS";
	private final static String PARAM_SAVE_AFTER_EXPANDING = PARAM_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private final static String PARAM_PLAYLIST_ID = PARAM_PREFIX + "extra.PLAYLIST_ID";
	private final static String PARAM_STATUS = PARAM_PREFIX + "extra.STATUS";
	// Preferences
	private final static String PREFERENCE_FILENAME = "syvito.somaligabay.Audio49162.PlaylistManager";
	private final static String PREFERENCE_STATUS = "STATUS";
	// Default maximum age of playlist data in milliseconds (in this case, 24 hours)
	private final static long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;
	/**
	 * A maximum age of 0 turns off the staleness check in loadPlaylist, because that check only
	 * runs when maximumAgeMs > 0.
	 */
	private final static long IGNORE_MAX_AGE_MILLISECS = 0L;
	
	// The currently loaded or expanded playlist.
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy cancel these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistStore store = null;
	private volatile Playlist.PlaylistExpander builder = null;
	// this flag is used to indicate that loading or expanding has
	// been cancelled
	private volatile boolean cancelled = false;
	
	/**
	 * Kept in memory for sendErrorBroadcast and onDestroy. setStatus also persists it so the
	 * static readers can see it without a service instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set in onCreate, so it exists before any intent reaches onHandleIntent. Broadcasts stay
	 * inside this app.
	 */
	private LocalBroadcastManager localBroacastManager;
	
	/*
	 * Sets the Playlist that's been most recently loaded or expanded.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		// Static so the playlist outlives this service, which stops itself once its queue is
		// empty. EXPAND and SAVE both work on this value.
		currentPlaylist = playlist;
	}
	
	/*
	 * Gets the playlist that's been most recently loaded or expanded.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	public Audio49162_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio49162_PlaylistManager");
    }
	
    /*
     * Called when the service is created.
     */
    @Override
    public void onCreate() {
        // Creates a new worker thread. The IntentService will shut down after it has
        // processed all incoming work requests.
        super.onCreate();    
        // Get a local broadcast manager for communicating with the activity that created this
        localBroacastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
    	// if this service is destroyed before a playlist has
    	// finished loading or saving, cancel it (unless we're saving)
    	if (status != PlaylistStatus.SAVING)
    	{
        	// A save in progress is not cancelled, so a file write runs to the end. An expand is
        	// cancelled whatever the status.
        	if (store != null && (store.isPending() || store.isRunning()))
        	{
        		store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        	}
    	}
    	if (builder != null && (builder.isRunning() || builder.isPending()))
    	{
    		builder.cancel();
    	}
    	// let the superclass do whatever it needs to do
    	super.onDestroy();
    }
    
    /*
     * Called for every start request, before the intent is queued for
     * onHandleIntent. A "cancel" intent is handled here right away.
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// if the intent is the special "cancel" intent, cancel any pending
    	// load, expand, or save tasks
    	if (intent != null)
    	{
	        final String action = intent.getAction();
	        // Cancel is handled here because onHandleIntent runs queued intents one at a time. A
	        // cancel queued behind a running load would only be seen after that load finished.
	        if (ACTION_CANCEL.equals(action))
	        {
	        	// The flag is set before the store and builder are cancelled, so a task that has
	        	// not yet created them still sees the cancel.
	        	cancelled = true;
	        	if (store != null)
	        	{
	        		store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
	        	}
	        	if (builder != null)
	        	{
	        		builder.cancel();
	        	}        	
	        	// this causes the the service to stop after we return
	        	this.stopSelf();
	        }
    	}
    	// let the superclass do whatever it needs to do
    	return super.onStartCommand(intent, flags, startId);
    }
    
    /*
     * Processes a task request.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is written before validation, so isLoadingOrExpanding reports true for
            	// the whole task. Failures replace it below.
            	setStatus(PlaylistStatus.LOADING);
                final String localFilename = intent.getStringExtra(PARAM_FILENAME);
                // Without the extra, files older than 24 hours (86,400,000 ms) count as STALE.
                // createLoadIntent passes 0, which skips the check.
                final long maximumAgeMs = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (localFilename == null || "".equals(localFilename))
                {
                	// invalid (empty) filename
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	// With a null filename, the error broadcast carries no filename extra.
                	sendErrorBroadcast(localFilename, null); // error status will be read from status field
                } else {
	                Playlist playlist = loadPlaylist(localFilename, maximumAgeMs);
                    // loadPlaylist does not report cancellation, so it is checked after it
                    // returns. A cancel flag from any of the three sources counts.
                    if (cancelled || (store != null && store.isCancelled()) 
                    		|| (builder != null && builder.isCancelled()))
                    {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		sendErrorBroadcast(localFilename, null); // cancel status will be read from status field
                    } else if (playlist != null) {
                    	if (playlist != null)
                    	{                    			
                			Intent broadcastIntent = new Intent();
                			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			// The current playlist is set before sending the broadcast, so
                			// receivers calling getCurrentPlaylist get this playlist.
                			Audio49162_PlaylistManager.setCurrentPlaylist(playlist);
                			broadcastIntent.putExtra(PARAM_FILENAME, localFilename);
                			broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                			localBroacastManager.sendBroadcast(broadcastIntent);
                    	}
                    } else {
                		// Neither cancelled nor loaded. PARAM_STATUS carries whatever loadPlaylist
                		// left, for example STALE or NOT_FOUND.
                		Intent broadcastIntent = new Intent();
                		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		broadcastIntent.putExtra(PARAM_STATUS, status.name()); // error status
                		broadcastIntent.putExtra(PARAM_FILENAME, localFilename);
                		localBroacastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expanding only works after a playlist has been loaded or expanded. With none,
            	// the task fails at the final else with no filename or id.
            	Playlist playlistToExpand = Audio49162_PlaylistManager.getCurrentPlaylist();
            	if (playlistToExpand != null)
            	{	
                	String playlistId = playlistToExpand.id;
	                // A missing extra gives 0, which is not a valid resource id, and
	                // getStringArray throws for it. All four ids must be supplied.
	                final int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
	                final int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
	                final int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(PARAM_FILENAME);
	                // A null filename still makes this true when the flag is set. savePlaylist
	                // then rejects it and reports ERROR_SAVING.
	                final boolean saveAfterExpanding = !"".equals(filename)
	                		&& (boolean) intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
		            Playlist expandedPlaylist = null;	                
	                // Checked before building, so a cancel that arrived during the load skips the
	                // expand entirely.
	                if (cancelled)
	                {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		sendErrorBroadcast(null, playlistId); // cancel status will be read from status field
	                    return;
	                } else if (playlistToExpand != null)
	                {
	                	String[] fileNames, titles, descriptions, trackTypes;
	                	Resources resources = getResources();
	                	if (resources != null)
	                	{
		                	// The builder is stored in the field before build() runs, so
		                	// onStartCommand and onDestroy can cancel it mid-build.
		                	builder = new Playlist.PlaylistExpander(playlistToExpand.id,
		                			playlistToExpand.folder);
		                	if (builder != null)
		                	{
			                	// get arrays of files, titles, and descriptions from Resources
			                	fileNames = resources.getStringArray(filesResId);
			                	titles = resources.getStringArray(titlesResId);
			                	descriptions = resources.getStringArray(descriptionsResId);
			                	trackTypes = resources.getStringArray(trackTypesResId);
			                    builder.title = playlistToExpand.title;
			                    builder.description = playlistToExpand.description;
			                    builder.subtitle = playlistToExpand.subtitle;
			                    builder.category = playlistToExpand.category;
			                    builder.expand(fileNames, titles, descriptions, trackTypes);
			                    expandedPlaylist = builder.build();
		                	}
	                	}
	                }
	                // After a cancelled build, the current playlist is left unchanged and nothing
	                // is saved.
	                if (builder != null && builder.isCancelled())
	                {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		sendErrorBroadcast(null, playlistId);
	                    return;
	                } else if (expandedPlaylist != null)
	                {
	            		setStatus(PlaylistStatus.EXPANDED);
	            		AudioService.onPlaylistExpanded(playlistToExpand);
                    	if (expandedPlaylist != null)
                    	{                    			
                			Intent broadcastIntent = new Intent();
                			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			// The expanded playlist replaces the current one before the broadcast
                			// goes out.
                			Audio49162_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                			broadcastIntent.putExtra(PARAM_PLAYLIST_ID, expandedPlaylist.id);
                			localBroacastManager.sendBroadcast(broadcastIntent);
                    	}
	                    // Saving runs after the EXPANDED broadcast, so receivers see EXPANDED,
	                    // then SAVING and SAVED or ERROR_SAVING.
	                    if (saveAfterExpanding)
	                    {
	                    	savePlaylist(expandedPlaylist, filename);
	                    }
                	} else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		sendErrorBroadcast(null, playlistId); // error status will be read from status field
	            		return;
	                }
                } else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		sendErrorBroadcast(null, null); // error status will be read from status field
            		return;
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                // A null current playlist, or a null or empty filename, ends in ERROR_SAVING.
                savePlaylist(Audio49162_PlaylistManager.getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// the cancel action is handled in onStartCommand
            }
        }
    }
    
    /**
     * Loads a playlist from a file.
     */
    private Playlist loadPlaylist(String localFilename, long maximumAgeMs)
    {
    	// The field is replaced on each load, so a cancel reaches the store that is actually
    	// working.
    	store = new Playlist.PlaylistStore();
    	Playlist playlist = null;
    	if (store != null)
    	{
    		// FileNotFoundException is a subclass of IOException, so its catch must stay first to
    		// report NOT_FOUND.
    		try {
    			// Taken before the load, so age is measured from when loading started.
    			long now = System.currentTimeMillis();
    			store.load(this, localFilename);
    			// A cancelled store returns null with status still LOADING, and a failed one
    			// returns null with ERROR_LOADING. onHandleIntent then decides between
    			// cancelled and not loaded.
    			if (store.isCancelled() || store.hasFailed())
    			{
    				if (!store.isCancelled())
    				{
    					setStatus(PlaylistStatus.ERROR_LOADING);
    				}
    			} else {
    				// Example: modified 25 h ago gives age 90,000,000 ms, over the 86,400,000
    				// default, so STALE. A future timestamp gives a negative age and is also
    				// STALE.
    				long age = now - store.timestamp;
    	    		if (maximumAgeMs > 0
    	    				&& (age < 0 || age > maximumAgeMs)) // negative age means last modified is in the future
    	    		{
    	    			setStatus(PlaylistStatus.STALE);
    	    		} else {
    	    			// FRESH is set only after read succeeds. If read throws, the status
    	    			// becomes ERROR_LOADING and null is returned.
    	    			playlist = store.getPlaylist(this);
    	    			setStatus(PlaylistStatus.FRESH);
    	    			AudioService.onPlaylistLoaded(playlist);
    	    		}
    			}
    		} catch (FileNotFoundException e) {
    			// file could not be found
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			// file exists but couldn't be read from
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
    }
    
    /**
     * Success returns early after SAVED. Every other path, including a rejected argument, falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String localFilename)
    {
    	if (playlist != null && localFilename != null && !"".equals(localFilename))
    	{
    		setStatus(PlaylistStatus.SAVING);
        	// While status is SAVING, onDestroy leaves this store running. Only an explicit cancel
        	// intent stops it.
        	store = new Playlist.PlaylistStore(playlist);
        	if (store == null)
        	{
        		return;
        	}
	    	try {
	    		// this blocks while saving
				store.save(this, localFilename);
				setStatus(PlaylistStatus.SAVED);
	    		sendSavedBroadcast(localFilename);
	    		return;
			} catch (IOException e) {
				// error saving file
				e.printStackTrace();
			}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	sendErrorBroadcast(localFilename, null);
    }
    
    /**
     * The field feeds broadcasts in this instance. The preference lets other components read the
     * status through readStatus.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	writeStatus(PREFERENCE_STATUS, status);
    }
    
    private void writeStatus(String param, PlaylistStatus value)
    {
    	SharedPreferences pref = getSharedPreferences(PREFERENCE_FILENAME, MODE_PRIVATE);
    	if (pref != null)
    	{
    		SharedPreferences.Editor editor = pref.edit();
    		if (editor != null)
			{
    			editor.putString(param, value.name());
    			// commit writes synchronously, so the status is stored before the following
    			// broadcast is sent.
    			editor.commit();
			}
    	}
    }
    
    /**
     * Static method for reading the PlaylistManager's "status" field
     * from the preferences.
     * 
     * @param withContext context used to open the preferences
     */
    static PlaylistStatus readStatus(ContextWrapper withContext)
    {
    	PlaylistStatus value = PlaylistStatus.UNKNOWN;
    	SharedPreferences pref = withContext.getSharedPreferences(PREFERENCE_FILENAME, MODE_PRIVATE);
		if (pref != null && pref.contains(PREFERENCE_STATUS))
    	{
			// valueOf throws IllegalArgumentException for any string that is not a PlaylistStatus
			// name. Renaming an enum constant breaks values already stored.
			value = PlaylistStatus.valueOf(pref.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return value;
    }
    
    /**
     * Reads the persisted status, which keeps the last value written, even by an earlier service
     * instance.
     */
    static boolean isExpanding(ContextWrapper withContext)
    {
    	return readStatus(withContext) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper withContext)
    {
        PlaylistStatus readStatus = readStatus(withContext);
        return (readStatus == PlaylistStatus.LOADING
        		|| readStatus == PlaylistStatus.EXPANDING);    	
    }
    
    static boolean isSavingOrExpanding(ContextWrapper withContext)
    {
        PlaylistStatus readStatus = readStatus(withContext);
        return (readStatus == PlaylistStatus.SAVING
        		|| readStatus == PlaylistStatus.EXPANDING);    	
    }
    
    /**
     * Static method for putting together an intent  that, when handled by this class,
     * will load a stored playlist from a file.
     * 
     * @param fileName local filename of the file to load
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
    	// Explicit component, so only this service receives the load request.
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio49162_PlaylistManager.class);
		intent.putExtra(PARAM_FILENAME, fileName);
		// A maximum age of 0 means a stored file is never reported as STALE.
		intent.putExtra(PARAM_MAX_AGE_MILLISECS, IGNORE_MAX_AGE_MILLISECS);
		return intent;
    }
    
    private void sendSavedBroadcast(String savedFilename)
    {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PARAM_FILENAME, savedFilename);
		localBroacastManager.sendBroadcast(broadcastIntent);
        return;
    }
    
    private void sendErrorBroadcast(String filename, String playlistId)
    {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PARAM_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(PARAM_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);
		}		
		localBroacastManager.sendBroadcast(broadcastIntent);
        return;
    }
    
    /**
     * Prefix shared by this service's actions and broadcasts.
     */
    public static String getActionPrefix()
    {
    	// Broadcast actions are built from this same prefix, so receivers can match them with it.
    	return ACTION_PREFIX;
    }
    
}
