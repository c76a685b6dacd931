/*
 * Loads a saved playlist file, expands the current playlist from string-array resources and saves
 * it, handling one queued intent at a time on the IntentService worker thread. The playlist itself
 * moves between these steps through the static currentPlaylist field: a successful load sets it,
 * an expansion reads and replaces it, and a save writes whatever it holds. Every step records a
 * status in a volatile field and in private shared preferences, so other components can query
 * progress through readStatus and its helpers. Results go out as local broadcasts that carry only
 * the filename, the playlist id or the status name. Cancellation arrives through onStartCommand on
 * the main thread, which sets flags that the worker checks after loading and around expansion.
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

public class Audio60208_PlaylistManager extends IntentService {
    /**
     * The trailing dot lets action and broadcast names be appended directly; the extras below use
     * a different prefix and do not derive from this one.
     */
    private static final String ACTION_PREFIX = "syvito.somaligabay.Audio60208.PlaylistManager.";

    /**
     * Drops the trailing dot, so the preferences file is named by the prefix without its final
     * separator.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String STATUS_KEY = "STATUS";
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save, so it always refers to the most recent store, whichever
     * operation created it.
     */
    private volatile Playlist.PlaylistStore playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by ACTION_CANCEL and never cleared in this class, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static String getActionPrefix() { return ACTION_PREFIX; }


    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = "syvito.somaligabay.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_PLAYLIST_ID = "syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_STATUS = "syvito.somaligabay.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS";


    public Audio60208_PlaylistManager() {
        super("Audio60208_PlaylistManager");
    }

    // The playlist last loaded or expanded is shared through this field instead of the intents.
    static void setCurrentPlaylist(Playlist playlist) {
        // Called after a successful load or expansion; receivers of the loaded and expanded
        // broadcasts read the playlist back through getCurrentPlaylist.
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast helper relies on it, and the lifecycle guarantees
        // onCreate runs before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop a running load unless a save is in progress
        if (status != PlaylistStatus.SAVING) {
            // During SAVING, playlistFile holds the store being written, so it is left untouched
            // to let the save finish.
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
                playlistFile.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }
        // cancel a running expansion

        if (playlistExpander != null && (playlistExpander.isPending()  || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // earlier work is still running instead of waiting behind it. The intent is still passed
        // to super, so it also reaches onHandleIntent later, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            // stop any running load or expansion and the service itself

            cancelled = true;

            if (playlistFile != null)
                playlistFile.state = Playlist.PlaylistStore.LoaderState.CANCELLED;

            if (playlistExpander != null)
                playlistExpander.cancel();

            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so that isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // A missing or empty name ends the load with ERROR_LOADING; broadcastError leaves
                // out the null filename extra.
                if ( filename == null || "".equals(filename) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Returns null when the file is stale, not found, failed or cancelled, and
                // loadPlaylist has already set the matching status, except on cancellation.
                Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);

                // Checked after loading because a cancel can arrive from the main thread mid-load.
                // A leftover cancelled expander from an earlier expansion also makes this load
                // report CANCELLED_LOADING.
                if (cancelled ||
                        (playlistFile != null && playlistFile.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())  ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // the playlist itself is not put into the intent, only its id
                        setCurrentPlaylist(playlist);

                        loadedIntent.putExtra(Audio60208_PlaylistManager.EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(Audio60208_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                    // apart.
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(Audio60208_PlaylistManager.EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(Audio60208_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs an earlier load or expansion to have set the current playlist;
                // otherwise it falls through to the bare ERROR_EXPANDING broadcast further down.
                Playlist playlist = getCurrentPlaylist();

                if (playlist != null) {
                    String playlistID = playlist.id;

                    // resource ids of the string arrays the playlist is expanded from

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // A missing extra leaves 0, which is never a valid resource id, so the
                    // matching getStringArray call would throw Resources.NotFoundException.
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test when the flag is set; savePlaylist then
                    // rejects it and broadcasts ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources r = getResources();
                        if ( r!= null) {
                            // Stored in the field so that onDestroy and onStartCommand can cancel
                            // this expansion while it runs.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                            if ( playlistExpander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResID);
                                String[] descriptions = r.getStringArray(descriptionsResID);
                                String[] trackTypesStrings = r.getStringArray(trackTypesResID);

                                // The expander is built from only the id and folder, so the
                                // remaining metadata is copied over from the loaded playlist.
                                playlistExpander.title = playlist.title;
                                playlistExpander.description = playlist.description;
                                playlistExpander.subtitle = playlist.subtitle;
                                playlistExpander.category = playlist.category;

                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypesStrings).build();
                            }
                        }
                    }

                    // Cancellation wins even if expand produced a result, so a cancelled expansion
                    // never replaces the current playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // The listener receives the playlist read at the start, not
                        // expandedPlaylist.
                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // same as above:
                            setCurrentPlaylist(expandedPlaylist);
                            expandedIntent.putExtra(Audio60208_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the expanded broadcast, so receivers get EXPANDED
                        // first and then either SAVED or an ERROR_SAVING broadcast.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the last load or expansion left; if nothing was loaded,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }


    /**
     * Sets the status on every path except cancellation and returns a playlist only when the file
     * loaded and is fresh enough.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistStore();
        if (playlistFile != null) {
            try {
                // Taken before the load, so the age is measured against the moment the request
                // started.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // On cancellation the status stays LOADING; the caller then sees isCancelled and
                // switches it to CANCELLED_LOADING.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    if (!playlistFile.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long elapsedTimeSinceLastUpdate = now - playlistFile.timestamp;
                // With maxAge 86400000 (24 × 3600 × 1000 ms) and a timestamp 25 hours old, the
                // elapsed time is 90000000, which is more than the limit, so the result is STALE
                // and null is returned. A timestamp in the future gives a negative elapsed time
                // and is stale too. A maxAge of 0 or less skips the check, so any loaded file
                // counts as FRESH.
                if ( maxAgeMillisecs > 0 &&
                        ( elapsedTimeSinceLastUpdate < 0 || elapsedTimeSinceLastUpdate > maxAgeMillisecs) ) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The audio service is told before the loaded broadcast goes out in
                    // onHandleIntent.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnfe) {
                // This catch must come before IOException because FileNotFoundException is a
                // subclass and would otherwise be unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Only a successful write returns early; a null playlist, a null or empty filename or an
     * IOException all fall through to ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistFile here is why onDestroy leaves the store alone while the status
            // is SAVING.
            playlistFile = new Playlist.PlaylistStore(playlist);
            if (playlistFile == null)
                return;
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * The field and the preferences are updated together, so the in-process value and readStatus
     * agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_KEY, status);
    }


    private void persistStatus(String key, PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, which is acceptable on the worker thread and makes
                // the value visible to readStatus as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    // Reads the last persisted status, for components that have not received the corresponding broadcast.
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Reads the persisted value rather than the field, so callers need no reference to a running
     * service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||  status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, so a file loaded through this
     * intent is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(Audio60208_PlaylistManager.ACTION_LOAD, null, context, Audio60208_PlaylistManager.class);
        intent.putExtra(Audio60208_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio60208_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    private void broadcastSaved(String filename) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Reads the status field, so callers must call setStatus before this; every call site in
     * onHandleIntent and savePlaylist does.
     */
    private void broadcastError(String filename, String playlistID) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(errorIntent);
    }

}
