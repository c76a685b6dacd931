/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every status change is both kept in a field and
 * written to SharedPreferences, so other components can read it through the static status helpers.
 * The current playlist sits in a static field: loading sets it, expanding replaces it, and saving
 * writes it out, so expand and save requests only work after a successful load. A cancel request
 * is seen on the main thread in onStartCommand, which flags the service and cancels whichever
 * loader or expander is active.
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
 * Responsible for loading playlists, expanding them, and storing them.
 */
public class Audioplayer_1580138025_62394847bb_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names are built from this prefix, while the extra keys use their own
     * fixed prefix.
     */
    private static final String ACTION_PREFIX = "syvito.somaligabay.Audioplayer_1580138025_62394847bb.PlaylistManager.";

    //
    // Intent actions.
    //

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    //
    // Broadcasts.
    //

    private static final String PLAYLIST_LOADED_BROADCAST =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String PLAYLIST_NOT_LOADED_BROADCAST =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String PLAYLIST_EXPANDED_BROADCAST =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String PLAYLIST_SAVED_BROADCAST =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String ERROR_BROADCAST =
            ACTION_PREFIX + "broadcast.ERROR";

    //
    // Intent extras.
    //

    private static final String EXTRA_FILENAME =
            "syvito.somaligabay.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID =
            "syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            "syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS =
            "syvito.somaligabay.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID =
            "syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            "syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; used when a load intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS =
            1000 * 60 * 60 * 24;

    private static final String SHARED_PREFERENCES_NAME = "syvito.somaligabay.Audioplayer_1580138025_62394847bb.PlaylistManager";

    /**
     * Single SharedPreferences key under which the latest status name is stored.
     */
    private static final String STATUS = "STATUS";

    /**
     * These fields are volatile because the worker thread assigns them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistStore loader;

    private volatile Playlist.PlaylistExpander expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    /**
     * Checked by the worker after loading and before expanding.
     */
    private volatile boolean cancelled;

    // The current playlist; broadcasts carry only its id.
    private static Playlist loadedPlaylist;

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1580138025_62394847bb_PlaylistManager() {
        super("Audioplayer_1580138025_62394847bb_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts stay inside the app process; the manager must exist before onHandleIntent
        // sends anything.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While a save is in progress the store is left alone; any running expander is still
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles a cancel request right away, before any queued intents are
     * processed.
     *
     * @param intent  typically indicates: cancel
     * @param flags   passed on
     * @param startId passed on
     * @return the result of the superclass
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent,
                              int          flags,
                              int          startId) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs before the intent is queued, so the flag and cancel calls
                // reach work that the worker thread is already doing.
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

        // The cancel intent is still handed to the superclass, so it is queued and later reaches
        // onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Processes load, expand and save requests on the worker thread.
     *
     * @param intent the intent indicating what to do.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) { }
        else {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                final long maxAge =
                        intent.getLongExtra(
                                EXTRA_MAX_AGE_MILLISECS,
                                DEFAULT_MAX_AGE_MILLISECS);

                // A missing or empty name is reported as ERROR_LOADING without touching the store.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist =
                            loadPlaylist(
                                    filename,
                                    maxAge);

                    // The cancellation checks come after the load, so a cancel that arrived during
                    // loadPlaylist wins even if a playlist was read.
                    if (!cancelled &&
                        (loader == null || !loader.isCancelled()) &&
                        (expander == null || !expander.isCancelled())) {

                        if (playlist != null) {
                            if (playlist != null) {
                                Intent playlistLoadedIntent = new Intent();

                                playlistLoadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The playlist is stored before the broadcast, so a receiver that
                                // looks it up by the broadcast id finds it.
                                loadedPlaylist = playlist;
                                playlistLoadedIntent.putExtra(
                                        EXTRA_FILENAME,
                                        filename);

                                playlistLoadedIntent.putExtra(
                                        EXTRA_PLAYLIST_ID,
                                        playlist.id);

                                broadcaster.sendBroadcast(
                                        playlistLoadedIntent);
                            }
                        }
                        else {
                            Intent loadFinishedIntent = new Intent();

                            loadFinishedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                            loadFinishedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The status names the reason the load failed: NOT_FOUND, STALE or
                            // ERROR_LOADING, as set by loadPlaylist.
                            loadFinishedIntent.putExtra(EXTRA_STATUS, status.name());
                            loadFinishedIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcaster.sendBroadcast(loadFinishedIntent);
                        }
                    }
                    else {
                        // A cancelled load is reported through the error broadcast with the
                        // CANCELLED_LOADING status.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Working on a snapshot keeps this run consistent if setLoadedPlaylist replaces
                // the static field meanwhile.
                final Playlist existingPlaylist = loadedPlaylist;

                if (existingPlaylist == null) {
                    // Nothing loaded that could be expanded.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist newPlaylist = null;

                // Kept separately so error broadcasts after the expansion can still name the
                // playlist being expanded.
                final String playlistId =
                        ((existingPlaylist != null ? existingPlaylist.id : null));

                // The four resource ids default to 0, which is no valid resource, so
                // getStringArray throws Resources.NotFoundException unless the caller supplies
                // every id.
                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                // Only an empty name is filtered here; a missing name still reaches savePlaylist,
                // which rejects it and reports ERROR_SAVING.
                boolean saveAfterExpanding =
                        (!"".equals(filename) &&
                                intent.getBooleanExtra(
                                        EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existingPlaylist.id);
                    return;
                }
                else if (existingPlaylist == null) {
                    // Already checked above.
                }
                else {
                    final Resources resources =
                            this.getResources();

                    // The expander is stored in the field, so a cancel request can stop it while
                    // expand runs.
                    if (resources != null) {
                        expander =
                                new Playlist.PlaylistExpander(
                                        existingPlaylist.id,
                                        existingPlaylist.folder);

                        if (expander != null) {
                            final String[] files =
                                    resources.getStringArray(filesResId);

                            final String[] titles =
                                    resources.getStringArray(titlesResId);

                            final String[] descriptions =
                                    resources.getStringArray(descriptionsResId);

                            final String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);

                            // The metadata is copied so the expanded playlist keeps the title,
                            // description, subtitle and category of the existing one.
                            expander.title =
                                    existingPlaylist.title;
                            expander.description =
                                    existingPlaylist.description;
                            expander.subtitle =
                                    existingPlaylist.subtitle;
                            expander.category =
                                    existingPlaylist.category;

                            newPlaylist = expander.expand(
                                    files,
                                    titles,
                                    descriptions,
                                    trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked before success, so a cancelled expansion is reported as
                // CANCELLED_EXPANDING even if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told with the old playlist, before the static field is
                    // switched to the new one.
                    AudioService.onPlaylistExpanded(
                            existingPlaylist);

                    if (newPlaylist != null) {
                        Intent playlistExpandedIntent = new Intent();

                        playlistExpandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced before broadcasting, so receivers resolving the new id find the
                        // expanded playlist.
                        loadedPlaylist = newPlaylist;
                        playlistExpandedIntent.putExtra(
                                EXTRA_PLAYLIST_ID,
                                newPlaylist.id);

                        broadcaster.sendBroadcast(playlistExpandedIntent);
                    }

                    // Saving happens only after the expanded broadcast, so listeners see
                    // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is currently loaded; savePlaylist reports an error when nothing
                // is loaded or the name is missing.
                setStatus(PlaylistStatus.SAVING);
                final Playlist existingPlaylist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(existingPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the stored playlist only when it loads and is fresh; otherwise it returns null and
     * the status field gives the reason.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist result = null;

        // Kept in the field so onStartCommand and onDestroy can mark it cancelled during load.
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            // FileNotFoundException is caught before IOException because it is a subclass, so a
            // missing file gives NOT_FOUND instead of ERROR_LOADING.
            try {
                // The time is taken before loading, so the time spent reading does not count
                // toward the age.
                long now =
                        System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled load leaves the status at LOADING here; the caller then sets
                // CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Nothing loaded.
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    // For example, with maxAge 86,400,000 and a store written 90,000,000 ms ago,
                    // age exceeds maxAge, so the result stays null and the status becomes STALE.
                    long age = now - loader.timestamp;

                    // A maxAge of 0 or less turns the check off, and a negative age means the
                    // timestamp is in the future, which also counts as stale.
                    boolean stale =
                            (maxAge > 0 &&
                                    (age < 0 || age > maxAge));

                    if (stale) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(
                                result);
                    }
                }
            }
            catch (FileNotFoundException ex) {
                // Playlist file doesn't exist.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Every path that does not reach SAVED ends in ERROR_SAVING plus an error broadcast: a null
     * playlist, a missing or empty name, or an IOException.
     */
    private void savePlaylist(Playlist playlist,
                              String fileName) {
        boolean ok = false;

        if (playlist != null &&
                fileName != null &&
                !"".equals(fileName)) {

            setStatus(PlaylistStatus.SAVING);

            // The store wrapping the playlist replaces the field, and onDestroy does not cancel it
            // while the status is SAVING.
            loader = new Playlist.PlaylistStore(playlist);

            if (loader != null) {
                try {
                    loader.save(this, fileName);

                    ok = true;

                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    //
    // Status accessors.
    //

    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it right after callers change the
        // status.
        this.status = status;
        saveStatus(STATUS, status);
    }

    /**
     * Mode 0 is MODE_PRIVATE; commit writes synchronously, so readStatus sees the new value once
     * setStatus returns.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences =
                this.getSharedPreferences(
                        SHARED_PREFERENCES_NAME, 0);

        if (preferences != null) {
            SharedPreferences.Editor editor =
                    preferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted value rather than the field, so it works from any ContextWrapper and
     * reflects the last status even after the service is gone.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences =
                contextWrapper.getSharedPreferences(
                        SHARED_PREFERENCES_NAME, 0);

        // Without a stored value the result is UNKNOWN; a stored string must be a PlaylistStatus
        // name, since valueOf throws IllegalArgumentException for anything else.
        if (preferences != null && preferences.contains(STATUS)) {
            result =
                    PlaylistStatus.valueOf(
                            preferences.getString(STATUS,
                                    PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    // Utility functions to expose to other classes.
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean result = false;

        PlaylistStatus playlistStatus =
                readStatus(contextWrapper);

        // Each helper re-reads SharedPreferences on every call.
        result = (playlistStatus == PlaylistStatus.EXPANDING);

        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean result = false;

        PlaylistStatus playlistStatus =
                readStatus(contextWrapper);

        // True while a load request is running or an expansion has started.
        result =
                (playlistStatus == PlaylistStatus.LOADING ||
                        playlistStatus == PlaylistStatus.EXPANDING);

        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean result = false;

        PlaylistStatus playlistStatus =
                readStatus(contextWrapper);

        // True during a save request, including the save after an expansion.
        result =
                (playlistStatus == PlaylistStatus.SAVING ||
                        playlistStatus == PlaylistStatus.EXPANDING);

        return result;
    }

    //
    // Extra intent creators.
    //

    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD,
                null,
                context,
                Audioplayer_1580138025_62394847bb_PlaylistManager.class);

        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check in loadPlaylist, so loads started through
        // this helper never report STALE.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return result;
    }

    //
    // Broadcasters.
    //

    private void broadcastSaved(String originalSourceFilename) {
        Intent resultIntent = new Intent();

        resultIntent.setAction(PLAYLIST_SAVED_BROADCAST);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Receivers can match the saved broadcast to their request by this name.
        resultIntent.putExtra(EXTRA_FILENAME, originalSourceFilename);

        broadcaster.sendBroadcast(resultIntent);
    }

    private void broadcastError(String originalSourceFilename,
                                String playlistId) {
        Intent resultIntent = new Intent();

        resultIntent.setAction(ERROR_BROADCAST);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the status name, so receivers can tell cancellation from failure, for example
        // CANCELLED_EXPANDING versus ERROR_EXPANDING.
        resultIntent.putExtra(EXTRA_STATUS, status.name());

        // The name and id extras are added only when non-null, so receivers must handle either
        // being absent.
        if (originalSourceFilename != null) {
            resultIntent.putExtra(EXTRA_FILENAME, originalSourceFilename);
        }

        if (playlistId != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(resultIntent);
    }

    /**
     * Lets other classes build or match the action and broadcast names that start with this
     * prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
