/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is acted on at once from onStartCommand. Load, expand and save each
 * record their progress as a PlaylistStatus, kept in a volatile field and also committed to
 * SharedPreferences, so static helpers can check progress without a service instance. A loaded or
 * expanded playlist is put in a static field before a local broadcast announces it, and receivers
 * read it back through getLoadedPlaylist. Expansion works on the last loaded playlist and can save
 * the result; failures and cancellations go out as BROADCAST_ERROR carrying the current status
 * name.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio48889_PlaylistManager
	extends IntentService
    {
    /**
     * Static, so the result outlives this service instance, which IntentService stops once its
     * queue is empty. Broadcast intents carry only the filename and id, so receivers must fetch
     * the playlist object from here.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Written on the worker thread and read from onDestroy, so it is volatile. broadcastError and
     * the not-loaded broadcast copy its name, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set from onStartCommand and read by the worker between steps. Nothing here clears it, so it
     * stays set for the rest of this instance's life.
     */
    private volatile boolean cancelRequested;
    /**
     * Holds the store of the current load or save so the main thread can mark it cancelled by
     * writing its state field directly. Each load or save replaces it.
     */
    private volatile Playlist.PlaylistStore playlistFile;
    /**
     * Assigned before expansion starts so onStartCommand and onDestroy can call cancel() on it
     * while expand() is still running.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    //------------------------------------------------------------------------
	public Audio48889_PlaylistManager()
	    {
		super("Audio48889_PlaylistManager");
	    }

    //------------------------------------------------------------------------
    static void setLoadedPlaylist(Playlist p)
        {
        loadedPlaylist = p;
        }

    //------------------------------------------------------------------------
    static Playlist getLoadedPlaylist()
        {
        return loadedPlaylist;
        }

    //------------------------------------------------------------------------
	@Override
    public void onCreate()
	    {
		super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
	    }

    //------------------------------------------------------------------------
	@Override
    public void onDestroy()
	    {
        // A store in use for saving is left alone so a write in progress is not marked cancelled;
        // a pending or running load is cancelled.
        if (status != PlaylistStatus.SAVING)
            {
            if (playlistFile != null)
                {
                if (playlistFile.isPending() || playlistFile.isRunning())
                    {
                    playlistFile.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                    }
                }
            }

        // Cancel expansion.
        if (expander != null)
            {
            if (expander.isPending() || expander.isRunning())
                {
                expander.cancel();
                }
            }

		super.onDestroy();
	    }

    //------------------------------------------------------------------------
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
        {
        // If the intent is the cancel intent, then cancel right away.
        final String action = intent != null ? intent.getAction() : null;

        // onStartCommand runs before the intent is queued, so a cancel reaches a running load or
        // expansion without waiting behind it. The intent is still passed to super below and later
        // reaches onHandleIntent, which ignores it.
        if ((intent != null) && ACTION_CANCEL.equals(action))
            {
            cancelRequested = true;

            if (playlistFile != null)
                {
                playlistFile.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
            if (expander != null)
                {
                expander.cancel();
                }

            // Stops the service; onDestroy then repeats the cancellation checks for any store or
            // expander still pending or running.
            stopSelf();
            }

        return super.onStartCommand(intent, flags, startId);
        }

    //------------------------------------------------------------------------
	@Override
    protected void onHandleIntent(Intent intent)
	    {
		if (intent != null)
            {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
				{
                setStatus(PlaylistStatus.LOADING);

                // Load the playlist from the specified file.

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default of 1000*60*60*24 = 86,400,000 ms, i.e. one day, when the extra is
                // absent.
                long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
				if ((filename == null) || ("".equals(filename)))
					{
					setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
					return;
				    }

                // Sets status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING) and returns null
                // unless the file was fresh.
                Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);

                // Checked after loading returns, so a cancel that arrives after a successful load
                // still reports CANCELLED_LOADING. By then loadPlaylist may already have set FRESH
                // and called AudioService.onPlaylistLoaded.
                if ((cancelRequested)
                || ((playlistFile != null) && (playlistFile.isCancelled()))
                || ((expander != null) && (expander.isCancelled())))
                    {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                    }

                if (playlist != null)
                    {
                    // Broadcast that the playlist has been loaded.
                    if (playlist != null)
                        {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending so that a receiver calling getLoadedPlaylist
                        // during the broadcast sees the new playlist.
                        setLoadedPlaylist(playlist);
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                        }
                    }
                else
                    {
                    // Reached when loadPlaylist returned null. EXTRA_STATUS then tells why, e.g.
                    // STALE, NOT_FOUND or ERROR_LOADING.
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                    }
                }

            else if (ACTION_EXPAND.equals(action))
				{
                setStatus(PlaylistStatus.EXPANDING);

                // Expand the currently loaded playlist.

                Playlist originalPlaylist = getLoadedPlaylist();
                // Expansion needs a previous load or expansion in this process to have filled the
                // static field.
                if (originalPlaylist == null)
                    {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                    }

                Playlist playlist = null;
                String originalPlaylistId = originalPlaylist.id;

                // Each id defaults to 0 and names a string array passed to getStringArray below.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filenameForExpanded = intent.getStringExtra(EXTRA_FILENAME);
                // Needs both a non-empty filename and the flag. A null filename passes this test,
                // but savePlaylist then rejects it and reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filenameForExpanded) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelRequested)
                    {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                    }
                else if (originalPlaylist != null)
                    {
                    Resources res = getResources();
                    if (res != null)
                        {
                        // Copies the id and folder now; the other header fields are copied from
                        // the original just before expanding.
                        expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.folder);

                        if (expander != null)
                            {
                            String files[] = res.getStringArray(filesResId);
                            String titles[] = res.getStringArray(titlesResId);
                            String descrs[] = res.getStringArray(descriptionsResId);
                            String types[] = res.getStringArray(trackTypesResId);

                            expander.title = originalPlaylist.title;
                            expander.description = originalPlaylist.description;
                            expander.subtitle = originalPlaylist.subtitle;
                            expander.category = originalPlaylist.category;
                            playlist = expander
                                .expand(files, titles, descrs, types)
                                .build();
                            }
                        }
                    }

                // Checked after expand and build return, because a cancel from the main thread can
                // land while they run.
                if ((expander != null) && (expander.isCancelled()))
                    {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                    }

                if (playlist != null)
                    {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Called while the static field still holds the original; it is replaced with
                    // the expanded playlist just before the broadcast.
                    AudioService.onPlaylistExpanded(originalPlaylist);

                    // Broadcast that the playlist has been expanded.
                    if (playlist != null)
                        {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        setLoadedPlaylist(playlist);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                        }

                    if (saveAfterExpanding)
                        {
                        // Runs on the same worker thread straight after the expanded broadcast, so
                        // status moves from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filenameForExpanded);
                        }
                    }
                else
                    {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    }
				}

            else if (ACTION_SAVE.equals(action))
                {
                // If nothing has been loaded, or the filename is missing or empty, savePlaylist
                // reports ERROR_SAVING with BROADCAST_ERROR.
                setStatus(PlaylistStatus.SAVING);

                // Save the playlist to the specified file.
                savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
                }

            // Cancellation itself is handled in onStartCommand.
            if (ACTION_CANCEL.equals(action))
                {
                }
        }
    }

    //------------------------------------------------------------------------
    private Playlist loadPlaylist(String filename, long maxCacheAgeInMillisecs)
        {
        Playlist playlist = null;

        // Load the playlist file.

        playlistFile = new Playlist.PlaylistStore();

        if (playlistFile != null)
            {
            try
                {
                // Taken before load so time spent reading the file does not count toward the
                // file's age.
                long currentTimeInMillisecs = System.currentTimeMillis();
                playlistFile.load(this, filename);

                // A cancelled store leaves playlist null and status still LOADING; a failed one
                // leaves playlist null and sets ERROR_LOADING.
                if ((!playlistFile.isCancelled())
                && (!playlistFile.hasFailed()))
                    {
                    // Worked example: with maxAge 86,400,000 and a timestamp 100,000 ms before
                    // now, age is 100,000 and the playlist is FRESH. A timestamp 5,000 ms in the
                    // future gives age -5,000, which counts as STALE.
                    long fileAgeInMillisecs = currentTimeInMillisecs - playlistFile.timestamp;

                    // A maxAge of zero or less turns the age check off, so any file that loads is
                    // accepted. createLoadIntent relies on this by sending 0.
                    if ((maxCacheAgeInMillisecs > 0)
                    && ((fileAgeInMillisecs < 0) || (fileAgeInMillisecs > maxCacheAgeInMillisecs)))
                        {
                        setStatus(PlaylistStatus.STALE);
                        }
                    else
                        {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                else if (!playlistFile.isCancelled())
                    {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            catch (FileNotFoundException e)
                {
                // FileNotFoundException is a subclass of IOException, so it must be caught first;
                // the reverse order would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
                }
            catch (IOException e)
                {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }

        return playlist;
        }

    //------------------------------------------------------------------------
	private void savePlaylist(Playlist playlist, String filename)
	    {
        if ((playlist != null)
		&& (filename != null)
		&& (!"".equals(filename)))
			{
            setStatus(PlaylistStatus.SAVING);

            // Replacing the field lets onDestroy see this store; while status is SAVING, onDestroy
            // does not mark it cancelled.
            playlistFile = new Playlist.PlaylistStore(playlist);
            if (playlistFile == null)
                {
                return;
                }

            try
                {
                playlistFile.save(this, filename);
                // SAVED is set before the broadcast so receivers that check getStoredStatus see
                // the final state.
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);

                return;
                }
            catch (IOException e)
                {
                e.printStackTrace();
                }
			}

        // Something went wrong.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	    }

    //------------------------------------------------------------------------
    private void setStatus(PlaylistStatus newStatus)
        {
        status = newStatus;
        // The field is updated before the preference write, so the broadcast helpers and the
        // static queries agree after this returns.
        saveStatus(KEY_STATUS, newStatus);
        }

    //------------------------------------------------------------------------
    private void saveStatus(String key, PlaylistStatus status)
        {
        SharedPreferences p = getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
        if (p != null)
            {
            SharedPreferences.Editor e = p.edit();
            if (e != null)
                {
                e.putString(key, status.name());
                // commit writes synchronously, so a getStoredStatus call right after sees the new
                // value. It blocks only the calling thread, normally the worker.
                e.commit();
                }
            }
        }

    //------------------------------------------------------------------------
    static PlaylistStatus getStoredStatus(ContextWrapper context)
        {
        // Returned when no status was ever written. valueOf throws IllegalArgumentException if the
        // stored text names no PlaylistStatus constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences p = context.getSharedPreferences(PREF_ID, Context.MODE_PRIVATE);
        if ((p != null)
        && (p.contains(KEY_STATUS)))
            {
            status = PlaylistStatus.valueOf(p.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }

        return status;
        }

    //------------------------------------------------------------------------
    static boolean isExpanding(ContextWrapper context)
        {
        // These queries read the persisted value, not the instance field, so any component with a
        // context can call them even when no service instance exists.
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
        }

    //------------------------------------------------------------------------
    static boolean isLoadingOrExpanding(ContextWrapper context)
        {
        PlaylistStatus status = getStoredStatus(context);

        return (status == PlaylistStatus.LOADING)
            || (status == PlaylistStatus.EXPANDING);
        }

    //------------------------------------------------------------------------
    static boolean isSavingOrExpanding(ContextWrapper context)
        {
        PlaylistStatus status = getStoredStatus(context);

        return (status == PlaylistStatus.SAVING)
            || (status == PlaylistStatus.EXPANDING);
        }

    //------------------------------------------------------------------------
    private void broadcastPlaylistSaved(String filename)
        {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
        }

    //------------------------------------------------------------------------
    private void broadcastError(String filename, String playlistId)
        {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set last, so callers set an error or cancelled status before
        // calling this.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            {
            i.putExtra(EXTRA_FILENAME, filename);
            }
        if (playlistId != null)
            {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            }
        broadcastManager.sendBroadcast(i);
        }

    //------------------------------------------------------------------------
    // API.

    public static String getActionPrefix()
	    {
		return intentActionPrefix;
	    }

    //------------------------------------------------------------------------
	public static final String intentActionPrefix = "syvito.somaligabay.Audio48889.PlaylistManager.";

	/**
	 * Indicates that a playlist should be loaded from the specified file.
	 * Loading should be done from persistent storage using
	 * intent parameters that specify the filename used, and controls over whether
	 * the file should be refreshed.
	 */
    public static final String ACTION_LOAD = intentActionPrefix + "action.LOAD";

    /**
	 * Indicates that a playlist should be expanded from the currently
     * loaded playlist, using the supplied expansion parameters.
	 * Expansion action completion is broadcast using the {@link android.support.v4.content.LocalBroadcastManager}.
     * Expansion should be done from the existing values of the playlist information
     * and expanded values saved back to that structure.
	 */
    public static final String ACTION_EXPAND = intentActionPrefix + "action.EXPAND";

    /**
	 * Indicates that a playlist should be saved to the specified file.
     * Saving should be done to persistent storage using
     * intent parameters that specify the filename used.
	 */
    public static final String ACTION_SAVE = intentActionPrefix + "action.SAVE";

    /**
	 * Indicates that any playlist loading or expansion currently in progress should be cancelled.
	 */
    public static final String ACTION_CANCEL = intentActionPrefix + "action.CANCEL";

    //------------------------------------------------------------------------
    public static final String BROADCAST_PLAYLIST_LOADED = intentActionPrefix + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent only by the load path when no playlist came back and no cancel was seen; empty
     * filenames and cancellations go out as BROADCAST_ERROR.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = intentActionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = intentActionPrefix + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = intentActionPrefix + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = intentActionPrefix + "broadcast.ERROR";


    // Preference info.
    private static final String PREF_ID = "syvito.somaligabay.Audio48889.PlaylistManager";
    /**
     * The single preference key under PREF_ID where setStatus stores the status name.
     */
    private static final String KEY_STATUS = "STATUS";

    //------------------------------------------------------------------------
    /** Creates an Intent used to launch a playlist load. */
    static Intent createLoadIntent(Context context, String filename)
    	{
    	// Explicit component intent, so it is delivered only to this service and handled by the
    	// ACTION_LOAD branch.
    	Intent intent = new Intent(ACTION_LOAD, // Action
    							   null, // Data
    							   context, // Context
    							   Audio48889_PlaylistManager.class);

    	intent.putExtra(EXTRA_FILENAME, filename);

        // Zero turns off the staleness check in loadPlaylist, so a stored file loads whatever its
        // age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    	return intent;
    	}

    //------------------------------------------------------------------------
	public static final String EXTRA_FILENAME = "syvito.somaligabay.PlaylistManager.extra.FILENAME";
	//------------------------------------------------------------------------
	public static final String EXTRA_PLAYLIST_ID = "syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID";
	//------------------------------------------------------------------------
	public static final String EXTRA_MAX_AGE_MILLISECS = "syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS";

	//------------------------------------------------------------------------
	// Extras used to specify the data used to expand a playlist.
	public static final String EXTRA_FILES_RES_ID = "syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * The four arrays are passed to expand in the order files, titles, descriptions, track types.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	//------------------------------------------------------------------------
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	//------------------------------------------------------------------------
	public static final String EXTRA_STATUS = "syvito.somaligabay.PlaylistManager.extra.STATUS";
	//------------------------------------------------------------------------
	}
