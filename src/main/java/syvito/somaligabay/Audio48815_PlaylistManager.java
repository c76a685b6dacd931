/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread. It reports results through local broadcasts and writes its status to shared preferences,
 * where the static readers below poll it. onHandleIntent dispatches on the action: load runs
 * loadPlaylist, expand builds a new playlist from four string-array resources with
 * Playlist.PlaylistExpander, and save runs savePlaylist. The static currentPlaylist is shared
 * state: setCurrentPlaylist sets it, the loaded and expanded broadcasts replace it, and expand and
 * save read it. Cancel requests arrive on the main thread through onStartCommand, which flags the
 * volatile fields that the worker checks.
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

public class Audio48815_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any single service instance; expand and save read it, and
     * broadcastLoaded and broadcastExpanded replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread. savePlaylist reuses loader for saving, which is why onDestroy
     * checks the status before cancelling it.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set on the main thread by a cancel request and read by the worker in onHandleIntent.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value setStatus writes to shared preferences; the error and not-loaded
     * broadcasts copy its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    public Audio48815_PlaylistManager() {
        super("Audio48815_PlaylistManager");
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

        // The broadcast helpers need this, and onCreate runs before any intent reaches
        // onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While the status is SAVING, loader holds the saver, so it is left running rather than
        // marked CANCELLED.
        if (this.status != PlaylistStatus.SAVING &&
                this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }

        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Requests queue behind the running one in onHandleIntent, so a cancel is acted on here,
        // where it can reach the running work. It is still passed to super and later reaches
        // onHandleIntent, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) this.loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            if (this.expander != null) this.expander.cancel();
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the default of 86400000 ms (24 hours) applies;
                // createLoadIntent passes 0, which turns the age check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                // The error broadcast then carries no filename extra, because broadcastError skips
                // null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist p = loadPlaylist(filename, maxAge);
                // Cancellation is checked on the flag, the loader and the expander, so a cancel
                // that lands during the load is reported as CANCELLED_LOADING even if a playlist
                // came back.
                if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) &&
                        (this.expander == null || !this.expander.isCancelled())) {
                    // Load finished normally.
                    if (p != null) {
                        broadcastLoaded(filename, p);
                        return;
                    }
                    // The not-loaded broadcast carries the status loadPlaylist left behind: STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    broadcastNotLoaded(filename);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so this run keeps working on the same playlist
                // even if the static is replaced meanwhile.
                final Playlist p = currentPlaylist;
                Playlist p2 = null;
                String playlistId = null;
                if (p == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = p.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check; with the save extra set, savePlaylist then
                // rejects it and broadcasts ERROR_SAVING.
                final boolean saveAfterExp = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (this.cancelled) {
                    p2 = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
                } else if (p != null) {

                    final Resources res = getResources();
                    if (res != null) {

                        // The expander takes the old playlist's id and folder, so the expanded
                        // playlist keeps the same id.
                        this.expander = new Playlist.PlaylistExpander(p.id, p.folder);
                        if (this.expander != null) {

                            // The four arrays are passed to expand side by side as parallel lists.
                            final String[] filenames = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Inherit some attributes from the old playlist.
                            this.expander.title = p.title;
                            this.expander.description = p.description;
                            this.expander.subtitle = p.subtitle;
                            this.expander.category = p.category;

                            p2 = this.expander.expand(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after building, so a cancel during expansion discards p2 instead of
                // broadcasting it.
                if (this.expander != null && this.expander.isCancelled()) {
                    // User cancelled.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (p2 != null) {
                    // Expanding finished normally.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the old playlist p; the broadcast on the next line
                    // then replaces currentPlaylist with p2.
                    AudioService.onPlaylistExpanded(p);
                    if (p2 != null) {
                        broadcastExpanded(p2);
                    }
                } else {
                    // Expanding finished abnormally.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Save if the "Save" option was specified.
                if (saveAfterExp) {
                    // The save runs after the expanded broadcast, so the status goes EXPANDED,
                    // then SAVING, then SAVED or ERROR_SAVING.
                    savePlaylist(p2, filename);
                }
                return;
            }

            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds now; savePlaylist reports ERROR_SAVING if
                // it is null or the filename is null or empty.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }

            if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Returns the playlist only when it is fresh. Otherwise it returns null and leaves the reason
     * in status, except on cancel, where the status stays LOADING and onHandleIntent sets
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        this.loader = new Playlist.PlaylistStore();
        if (this.loader != null) {
            try {
                // The time is taken before the load, so the age is measured from when the request
                // started.
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled()) {
                    return null;
                }
                if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                final long lastModified = this.loader.timestamp;
                Playlist p = null;
                final long age = now - lastModified;
                // && binds tighter than ||, so maxAge <= 0 accepts any age. With maxAge 86400000
                // and a timestamp 90000000 ms old, age exceeds maxAge and the result is STALE. A
                // timestamp in the future gives a negative age, which is also STALE.
                if (maxAge <= 0 || age >= 0 && age <= maxAge) {
                    p = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(p);
                } else {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                return p;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces loader with a saver. onStartCommand would still mark it CANCELLED, but
        // onDestroy skips it while the status is SAVING.
        this.loader = new Playlist.PlaylistStore(p);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the stored preference together, so in-process fields and other
     * components' readers agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PLAYLIST_MGR_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {

        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs == null) return;

        final SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;

        // commit() writes synchronously, so a reader right after setStatus sees the new value;
        // blocking is acceptable on the worker thread.
        editor.putString(key, status.name()).commit();
    }

    /**
     * The stored value outlives the service, so this returns the last status written, or UNKNOWN
     * if nothing has been stored. saveStatus stores enum names, so valueOf maps them back.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs == null || !prefs.contains(PLAYLIST_MGR_STATUS)) return s;
        s = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MGR_STATUS,
                PlaylistStatus.UNKNOWN.name()));

        return s;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus s = readStatus(cw);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus s = readStatus(cw);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * An explicit intent aimed at this service; a max age of 0 means any existing file is accepted
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {

        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio48815_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastLoaded(String filename, Playlist p) {

        if (p == null) return;

        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_LOADED);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before the broadcast, so receivers calling getCurrentPlaylist see
        // the new playlist; the intent itself carries only its id.
        currentPlaylist = p;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String filename) {

        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status name tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist p) {

        if (p == null) return;

        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_EXPANDED);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with loading, the static is replaced before receivers are told, and only the id
        // travels in the intent.
        currentPlaylist = p;
        intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {

        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The status name identifies which operation failed; null arguments are left out as extras, so
     * receivers must allow for missing filename or id.
     */
    private void broadcastError(String filename, String playlistId) {

        final Intent intent = new Intent();
        intent.setAction(ERROR);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Matches the start of the action and broadcast strings below; the extra keys use a different
     * prefix without the Audio48815 segment.
     */
    public static String getActionPrefix() {
        return "syvito.somaligabay.Audio48815.PlaylistManager.";
    }

    private static final String PREFS_NAME = "syvito.somaligabay.Audio48815.PlaylistManager";

    private static final String ACTION_LOAD = "syvito.somaligabay.Audio48815.PlaylistManager.action.LOAD";
    private static final String EXTRA_FILENAME = "syvito.somaligabay.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 24 hours in milliseconds, used only when a load intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    private static final String ACTION_EXPAND = "syvito.somaligabay.Audio48815.PlaylistManager.action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_SAVE = "syvito.somaligabay.Audio48815.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL = "syvito.somaligabay.Audio48815.PlaylistManager.action.CANCEL";
    private static final String EXTRA_STATUS = "syvito.somaligabay.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PLAYLIST_LOADED =
            "syvito.somaligabay.Audio48815.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED =
            "syvito.somaligabay.Audio48815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED =
            "syvito.somaligabay.Audio48815.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED =
            "syvito.somaligabay.Audio48815.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR = "syvito.somaligabay.Audio48815.PlaylistManager.broadcast.ERROR";

    /**
     * Key inside the PREFS_NAME preferences file; saveStatus writes it and readStatus reads it.
     */
    private static final String PLAYLIST_MGR_STATUS = "STATUS";
}
