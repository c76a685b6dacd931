/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread. Each
 * job is chosen by an intent whose action string and extras are the constants defined below. Each
 * job records its progress through setStatus, which also writes the status name to private
 * SharedPreferences so other components can poll it with readStatus and the is-helpers, and ends
 * by sending a local broadcast. The static currentPlaylist links the jobs: a successful load or
 * expand replaces it, and expand and save read it as their input. A cancel intent is caught in
 * onStartCommand on the main thread, which flags the running job and stops its loader or expander.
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

public class Audio478893_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any single service instance; expand and save read it as input, while
     * the broadcast methods and setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the last value passed to setStatus and is copied into the not-loaded and error
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Holds whichever store the latest load or save created; volatile because onStartCommand and
     * onDestroy read it on the main thread while the worker thread assigns it.
     */
    private volatile PlaylistStore loader;
    private volatile PlaylistExpander expander;

    /**
     * Set only by a cancel intent; the load and expand paths check it after their work returns.
     */
    private volatile boolean cancelled;

    public Audio478893_PlaylistManager() {
        // The name given to the superclass names the worker thread that runs onHandleIntent.
        super("Audio478893_PlaylistManager");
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

        // LocalBroadcastManager delivers broadcasts only to receivers registered in this app's
        // process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Cancel the loader (unless saving) and the expander if they are running.
        if (status != PlaylistStatus.SAVING) {
            // savePlaylist reuses this same field for its store, so the SAVING check leaves an
            // in-progress save untouched.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = PlaylistStore.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect at once instead of waiting behind the running job; the intent is still
            // passed on and later reaches onHandleIntent, where it does nothing.
            if (Audio478893_PlaylistManager.actionCancel.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = PlaylistStore.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf with no start id requests a stop regardless of other queued intents,
                // which leads to onDestroy.
                this.stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent and returns IntentService's restart
        // mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (actionLoad.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(Audio478893_PlaylistManager.extraFileName);

                // Defaults to one day
                long maxAgeMilliseconds
                        = intent.getLongExtra(extraMaxAgeMilliseconds,
                        86400000L);

                // A null or empty filename skips loading and reports ERROR_LOADING with the
                // filename as given.
                if (filename != null && !("".equals(filename))) {
                    Playlist p = loadPlaylist(filename, maxAgeMilliseconds);

                    // Cancellation is checked only after loadPlaylist returns, so any of the three
                    // signals turns the result into CANCELLED_LOADING even if a playlist was
                    // produced.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // A null result covers the stale, not-found and failed cases; the status
                    // loadPlaylist set tells them apart and is sent in the not-loaded broadcast.
                    if (p != null) {
                        broadcastPlaylistLoaded(filename, p);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (actionExpand.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so a later setCurrentPlaylist cannot swap the source
                // partway through the expansion.
                final Playlist source = currentPlaylist;
                if (source != null) {
                    final String pid = source.id;

                    // Each resource id defaults to 0 when the sender omits it.
                    final int filesId = intent.getIntExtra(extraFilesResId, 0);
                    final int titlesId = intent.getIntExtra(extraTitlesResId, 0);
                    final int descriptionsId = intent.getIntExtra(extraDescriptionsResId, 0);
                    final int trackTypesId = intent.getIntExtra(extraTrackTypesResId, 0);
                    final String filename = intent.getStringExtra(extraFileName);
                    // Example: filename "a.json" with the extra true saves; "" never saves; null
                    // passes this test, so the extra decides, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean save = !("".equals(filename)) && intent.getBooleanExtra(extraSaveAfterExpanding, false);

                    Playlist expanded = null;

                    // A cancel that arrived before this job started ends it here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            expander = new PlaylistExpander(source.id, source.folder);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesId);
                                final String[] titles = resources.getStringArray(titlesId);
                                final String[] descriptions = resources.getStringArray(descriptionsId);
                                final String[] trackTypes = resources.getStringArray(trackTypesId);

                                // The source's metadata is copied onto the expander so the
                                // expanded playlist keeps the same title, description, subtitle
                                // and category.
                                expander.title = source.title;
                                expander.description = source.description;
                                expander.subtitle = source.subtitle;
                                expander.category = source.category;

                                expanded = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation wins over a result, so a playlist built after a cancel is
                    // discarded.
                    if (expander != null && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pid);
                    } else if (expanded != null) {
                        // Status is set before the broadcast so receivers that call readStatus see
                        // EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(source);
                        broadcastPlaylistExpanded(expanded);

                        // The save runs on the same worker thread, moving the status on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, pid);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (actionSave.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(extraFileName);
                // Saves whatever currentPlaylist holds now; a null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (actionCancel.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist p = null;

        // Assigned to the field before load so a cancel from the main thread can reach this store
        // while it runs.
        loader = new PlaylistStore();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time the load takes is not counted in
                // the file's age.
                final long timeAtStartOfLoad = System.currentTimeMillis();

                loader.load(this, filename);

                if (!(loader.isCancelled()) && !(loader.hasFailed())) {

                    // Example: a start time of 1,000,000 and a stored timestamp of 400,000 give an
                    // age of 600,000 ms, well under the one-day default, so the playlist is FRESH.
                    final long ageMilliseconds = timeAtStartOfLoad - loader.timestamp;

                    // A max age of 0 or less turns the check off, as createLoadIntent does; a
                    // negative age, from a timestamp later than the start time, counts as STALE.
                    if (maxAgeMilliseconds <= 0
                            || ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds) {
                        p = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!(loader.isCancelled())) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the loader field here is what lets onDestroy's SAVING check spare this
            // store.
            loader = new PlaylistStore(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // -------------------------------------------------------------------------
    // ---------- Access the current PlaylistManager status
    // -------------------------------------------------------------------------
    private void setStatus(PlaylistStatus s) {
        status = s;
        // Every status change is persisted immediately under the single key "STATUS", so only the
        // latest value survives.
        persistStatus("STATUS", status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs
                = this.getSharedPreferences(Audio478893_PlaylistManager.agentPrefix,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so once setStatus returns the value is on disk for
                // readStatus; blocking is acceptable on the worker thread.
                editor.commit();
            }
        }
    }

    // -------------------------------------------------------------------------
    // ---------- Static methods
    // -------------------------------------------------------------------------
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs
                = context.getSharedPreferences(Audio478893_PlaylistManager.agentPrefix, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // Enum valueOf throws IllegalArgumentException if the stored string is not the
                // name of a PlaylistStatus constant.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    // -------------------------------------------------------------------------
    // ---------- Intent factories
    // -------------------------------------------------------------------------
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 disables the freshness check, so a cached playlist of any age is
        // accepted.
        Intent i = new Intent(Audio478893_PlaylistManager.actionLoad, null, context, Audio478893_PlaylistManager.class);
        i.putExtra(Audio478893_PlaylistManager.extraFileName, filename);
        i.putExtra(Audio478893_PlaylistManager.extraMaxAgeMilliseconds, 0L);

        return i;
    }

    // -------------------------------------------------------------------------
    // ---------- Action strings
    // -------------------------------------------------------------------------
    private static final String actionPrefix = "syvito.somaligabay.Audio478893.PlaylistManager.";
    /**
     * Each action is compared with equals in onStartCommand and onHandleIntent, so senders must
     * use these constants.
     */
    public static final String actionLoad = actionPrefix + "action.LOAD";
    public static final String actionExpand = actionPrefix + "action.EXPAND";
    public static final String actionSave = actionPrefix + "action.SAVE";
    public static final String actionCancel = actionPrefix + "action.CANCEL";

    public static String getActionPrefix() {
        return actionPrefix;
    }

    public static final String agentPrefix = "syvito.somaligabay.Audio478893.PlaylistManager";
    /**
     * Extras use their own prefix, not actionPrefix, so keys must come from these constants rather
     * than be built from the action prefix.
     */
    public static final String extraPrefix = "syvito.somaligabay.PlaylistManager.extra.";
    public static final String extraFileName = extraPrefix + "FILENAME";
    public static final String extraFilesResId = extraPrefix + "FILES_RES_ID";
    public static final String extraTitlesResId = extraPrefix + "TITLES_RES_ID";
    public static final String extraDescriptionsResId = extraPrefix + "DESCRIPTIONS_RES_ID";
    public static final String extraTrackTypesResId = extraPrefix + "TRACK_TYPES_RES_ID";
    public static final String extraPlaylistId = extraPrefix + "PLAYLIST_ID";
    public static final String extraMaxAgeMilliseconds = extraPrefix + "MAX_AGE_MILLISECS";
    public static final String extraSaveAfterExpanding = extraPrefix + "SAVE_AFTER_EXPANDING";
    public static final String extraStatus = extraPrefix + "STATUS";

    // -------------------------------------------------------------------------
    // ---------- Broadcast methods
    // -------------------------------------------------------------------------
    private void broadcastPlaylistLoaded(String filename, Playlist p) {
        final Intent intent = new Intent();

        // This string equals broadcastPlaylistLoaded below; receivers should filter on that
        // constant.
        intent.setAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The static is updated before sending, so receivers can call getCurrentPlaylist when the
        // broadcast arrives.
        if (p != null) {
            currentPlaylist = p;
        } else {
            currentPlaylist = null;
        }

        intent.putExtra(extraFileName, filename);
        intent.putExtra(extraPlaylistId, p.id);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();

        intent.setAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the status loadPlaylist set, so receivers can tell STALE from NOT_FOUND or
        // ERROR_LOADING.
        intent.putExtra(extraStatus, status.name());
        intent.putExtra(extraFileName, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist p) {
        final Intent intent = new Intent();

        intent.setAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (p != null) {
            currentPlaylist = p;
        } else {
            currentPlaylist = null;
        }

        intent.putExtra(extraPlaylistId, p.id);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();

        intent.setAction(actionPrefix + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(extraFileName, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();

        intent.setAction(actionPrefix + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status extra is the only way a receiver can tell which job failed, since the error
        // action is shared by load, expand and save.
        intent.putExtra(extraStatus, status.name());

        // Filename and playlist id are added only when present: load and save errors pass a
        // filename, expand errors a playlist id.
        if (filename != null) {
            intent.putExtra(extraFileName, filename);
        }
        if (playlistId != null) {
            intent.putExtra(extraPlaylistId, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These constants must stay in step with the action strings built inline in the broadcast
     * methods above.
     */
    public static final String broadcastPrefix = actionPrefix + "broadcast.";
    public static final String broadcastPlaylistLoaded = broadcastPrefix + "PLAYLIST_LOADED";
    public static final String broadcastPlaylistNotLoaded = broadcastPrefix + "PLAYLIST_NOT_LOADED";
    public static final String broadcastPlaylistExpanded = broadcastPrefix + "PLAYLIST_EXPANDED";
    public static final String broadcastPlaylistSaved = broadcastPrefix + "PLAYLIST_SAVED";
    public static final String broadcastError = broadcastPrefix + "ERROR";
}
