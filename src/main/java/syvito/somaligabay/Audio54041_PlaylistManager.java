/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the job from the intent's action string. A load reads a stored playlist through a
 * PlaylistStore and checks its age. An expand builds a new playlist from the current one plus four
 * string-array resources. A save writes the current or freshly expanded playlist. Results replace
 * the static current playlist and are announced as local broadcasts, and each status change is
 * also written to shared preferences so the static helpers can read it from any context. A CANCEL
 * intent is handled in onStartCommand on the main thread, so it can flag the running job before
 * the queue reaches it.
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
 * Loads, expands and saves playlists in the background, reporting progress through local
 * broadcasts and a status persisted in shared preferences.
 */
public class Audio54041_PlaylistManager extends IntentService {

    /**
     * Set in onCreate; every broadcast in this class goes through it, so intent handling relies on
     * onCreate having run first.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Hold the store and expander of the current job so a cancel from the main thread can reach
     * them; the same loader field serves both loading and saving.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Only ever set to true, by a CANCEL intent, so once set it stays set for the rest of this
     * service instance and makes later EXPAND requests stop early.
     */
    private volatile boolean cancelled;

    /**
     * Replaced after a successful load or expand, and read by the EXPAND and SAVE actions as their
     * input.
     */
    private static Playlist currentPlaylist;

    public Audio54041_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio54041_PlaylistManager");
    }

    /**
     * Replaces the playlist shared with the rest of the app.
     * @param playlist
     */
    /* package */static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The playlist is kept in a static field, so it lasts as long as the process is alive.
     *
     * @return the most recently loaded or expanded playlist, or null if there is none.
     */
    /* package */static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // A save is not interrupted when the service is destroyed, so only a running or pending
        // load is marked cancelled, by setting the store's state field directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }
        // An expansion is cancelled whatever the current status.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, which lets CANCEL take effect while an
     * earlier intent is still being handled on the worker thread.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("syvito.somaligabay.Audio54041.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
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
        // The CANCEL intent is still passed on to super; onHandleIntent treats that action as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the worker thread, one intent at a time; a null intent, a missing action or an
     * unknown action does nothing.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("syvito.somaligabay.Audio54041.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the file name is checked, so it is recorded even for
                // a request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                // Without a max-age extra the default is 86400000 ms, that is 24 hours;
                // createLoadIntent sets it to zero instead.
                final String filePath = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME");
                // A max age of zero skips the freshness check.
                final long freshnessMillis = intent.getLongExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty name fails at once with ERROR_LOADING and no store is created.
                if (filePath != null && (!"".equals(filePath))) {
                    Playlist playlist = loadPlaylist(filePath, freshnessMillis);
                    // Cancellation is checked whatever loadPlaylist returned, so a cancelled load
                    // is reported as CANCELLED_LOADING even if a playlist was read; the expander
                    // check also sees a cancel of an earlier expansion whose expander is still
                    // held.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filePath, null);
                        return;
                    }
                    // On success the status is already FRESH, set inside loadPlaylist.
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent innerIntent = new Intent();
                            innerIntent.setAction("syvito.somaligabay.Audio54041.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            innerIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast is sent, so
                            // receivers can fetch it with getCurrentPlaylist.
                            setCurrentPlaylist(playlist);
                            innerIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", filePath);
                            innerIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(innerIntent);
                        }
                    }
                    else {
                        // A failed load sends PLAYLIST_NOT_LOADED rather than the ERROR broadcast.
                        Intent innerIntent = new Intent();
                        innerIntent.setAction("syvito.somaligabay.Audio54041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        innerIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS says why the load failed: STALE, NOT_FOUND or ERROR_LOADING.
                        innerIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.STATUS", status.name());
                        innerIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", filePath);
                        broadcaster.sendBroadcast(innerIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                }
            }
            else if ("syvito.somaligabay.Audio54041.PlaylistManager.action.EXPAND".equals(action)) {
                // Works on the shared playlist; if there is none, it ends with ERROR_EXPANDING and
                // an error broadcast carrying neither file name nor id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    final String currentPlaylist = playlist.id;
                    Playlist expandedPlaylist = null;
                    // All four ids must name string-array resources; an id of 0, the default when
                    // an extra is absent, makes getStringArray throw Resources.NotFoundException.
                    final int filesResourceId = intent.getIntExtra("syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResourceId = intent.getIntExtra("syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResourceId = intent.getIntExtra("syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResourceId = intent.getIntExtra("syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filePath = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME");
                    // Needs both the flag and a name that is not empty; a missing name still
                    // passes this test, since the empty string does not equal null, and is then
                    // rejected by savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filePath) && intent.getBooleanExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel seen before expansion starts ends the request here with
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    }
                    else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding so a cancel from the main
                            // thread can reach it during expand.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                // The expander takes the current playlist's metadata before the
                                // resource arrays are given to it.
                                expander.title = playlist.title;
                                expander.description = playlist.description;
                                expander.subtitle = playlist.subtitle;
                                expander.category = playlist.category;
                                // expand returns an expander whose build produces the expanded
                                // playlist.
                                final Playlist.PlaylistExpander arrays = expander.expand(files, titles, descriptions, trackTypes);
                                expandedPlaylist = arrays.build();
                            }
                        }
                    }
                    // Checked after build, so a cancel during expansion discards any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        // AudioService is notified before the shared playlist is replaced and
                        // broadcast; an optional save then moves status on to SAVING and then
                        // SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent innerIntent = new Intent();
                            innerIntent.setAction("syvito.somaligabay.Audio54041.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            innerIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            innerIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcaster.sendBroadcast(innerIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filePath);
                        }
                    }
                    else {
                        // Reached when resources are null or build returns null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylist);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("syvito.somaligabay.Audio54041.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is current; a null playlist or a null or empty name ends
                // in ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filePath = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filePath);
            }
            else if ("syvito.somaligabay.Audio54041.PlaylistManager.action.CANCEL".equals(action)) {
                // CANCEL was already handled in onStartCommand, so nothing is left to do on the
                // worker thread.
                ;
            }
        }
    }

    /**
     * Reads a saved playlist from the given file.
     *
     * @param filePath
     * @param freshnessMillis maximum age of the saved playlist; zero or less accepts any age
     * @return the playlist, or null if it is stale, missing or could not be read
     */
    private Playlist loadPlaylist(String filePath, long freshnessMillis) {
        Playlist playlist = null;
        // The new store replaces the field before loading so a cancel or onDestroy can mark this
        // store.
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The clock is read before load, so time spent loading does not count toward the
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, filePath);
                // If the store is cancelled or failed without throwing, this returns null. A
                // failure that was not a cancel sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with max age 86400000 ms, a file stamped 90000000 ms before now is
                    // STALE, and a timestamp in the future gives a negative age, also STALE; with
                    // max age 0 any age is accepted.
                    final long loaderAge = now - loader.timestamp;
                    if (freshnessMillis > 0 && (loaderAge < 0 || loaderAge > freshnessMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Only a fresh playlist is fetched and passed to AudioService; a stale one
                        // leaves the result null.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException f) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist to the given file and broadcasts the outcome.
     *
     * @param playlist
     * @param filePath
     */
    private void savePlaylist(Playlist playlist, String filePath) {
        // A null playlist, or a null or empty file name, skips the write and falls through to the
        // error path below.
        if (playlist != null && filePath != null && !"".equals(filePath)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; onDestroy leaves this store alone because status is
            // SAVING.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filePath);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filePath);
                // Returning here keeps the success path from reaching the ERROR_SAVING lines
                // below.
                return;
            }
            catch (IOException io) {
                io.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filePath, null);
    }

    /**
     * The in-memory copy is what broadcasts carry; the persisted copy is what the static helpers
     * read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void persistStatus(final String key, final PlaylistStatus status) {
        // commit writes synchronously, so a getStatus call made after setStatus returns sees the
        // new value.
        final SharedPreferences prefs = getSharedPreferences("syvito.somaligabay.Audio54041.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edits = prefs.edit();
            if (edits != null) {
                edits.putString(key, status.name());
                edits.commit();
            }
        }
    }

    /**
     * Reads the persisted status, which outlives the service instance, and returns UNKNOWN if none
     * was ever stored; valueOf throws IllegalArgumentException if the stored string names no
     * constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("syvito.somaligabay.Audio54041.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        else {
            return status;
        }
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds a LOAD intent with max age 0, so the file is accepted whatever its age.
     */
    static Intent createLoadIntent(final Context context, final String filePath) {
        final Intent intent = new Intent("syvito.somaligabay.Audio54041.PlaylistManager.action.LOAD", null, context, Audio54041_PlaylistManager.class);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", filePath);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastSaved(final String filePath) {
        Intent intent = new Intent();
        intent.setAction("syvito.somaligabay.Audio54041.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", filePath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Each error broadcast carries the current status as its reason; file name and playlist id are
     * added only when given, so receivers must allow either to be missing.
     */
    private void broadcastError(final String filePath, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction("syvito.somaligabay.Audio54041.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.STATUS", status.name());
        if (filePath != null) {
            intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", filePath);
        }
        if (playlistId != null) {
            intent.putExtra("syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns {@code syvito.somaligabay.Audio54041.PlaylistManager.}.
     */
    public static String getActionPrefix() {
        // Every action and broadcast string in this class starts with this prefix; the extra keys
        // use a different one.
        return "syvito.somaligabay.Audio54041.PlaylistManager.";
    }
}
