/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome through in-process local broadcasts. The intent's action picks the job;
 * onStartCommand handles CANCEL at once on the main thread by flagging the running store or
 * expander, while onHandleIntent does the work. The static currentPlaylist is the shared hand-off:
 * a successful load or expand sets it, and expand and save read it. Every status change is
 * mirrored into shared preferences, so other components can poll it through the static getStatus
 * helpers. AudioService is told after a fresh load and after an expand.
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio537421_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it to
     * decide whether a save is in progress; broadcastError copies its current value into the error
     * intent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The store in use, replaced for every load and every save; the main thread reads it to mark
     * it CANCELLED.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    /**
     * Set by each EXPAND before expanding, and read on the main thread by onStartCommand and
     * onDestroy to cancel a running expansion.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared here, so it stays true for
     * the rest of this service instance; LOAD checks it after loading, EXPAND before starting.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance; the worker writes it after a successful
     * load or expand, and EXPAND and SAVE start from it.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio537421_PlaylistManager() {
        super("Audio537421_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance; every broadcast from the handlers goes through it, so
        // receivers must register with the same local manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel the store operation unless we're saving
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status, since only the store is spared during a
        // save.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService queues intents for the worker one by one, so a CANCEL queued behind a long
     * load would arrive too late; handling it here on the main thread lets it reach the running
     * store or expander at once. The intent still goes to super, so it is also queued and then
     * ignored in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Audio537421_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping the service leads to onDestroy, which again cancels whatever is still
                // pending or running.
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

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 hours; createLoadIntent passes 0, which turns the age check
                // off in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty filename fails before any store is created; when it was null
                // the error broadcast carries no filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation wins over the load result: a playlist that finished loading is
                // still dropped and reported as CANCELLED_LOADING if any cancel arrived meanwhile.
                if (cancelled
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        final Intent successIntent = new Intent();
                        successIntent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
                        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static current playlist is replaced only on success, so a failed
                        // load leaves the previous one in place for EXPAND and SAVE.
                        currentPlaylist = playlist;
                        successIntent.putExtra(EXTRA_FILENAME, filename);
                        successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(successIntent);
                    }
                } else {
                    final Intent loadFailedIntent = new Intent();
                    loadFailedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
                    loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here status is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING, including when the store reported an error without
                    // throwing.
                    loadFailedIntent.putExtra(EXTRA_STATUS, status.name());
                    loadFailedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(loadFailedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read the static once so the whole expansion works on one playlist even if
                // setCurrentPlaylist replaces it meanwhile.
                final Playlist basePlaylist = currentPlaylist;

                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = basePlaylist.id;
                // Each resource id names a string array; absent extras read as 0.
                final int fileListResourceId = intent.getIntExtra(Audio537421_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                final int titlesListResourceId = intent.getIntExtra(Audio537421_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int descriptionListResourceId = intent.getIntExtra(Audio537421_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypeListResourceId = intent.getIntExtra(Audio537421_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // True only when the SAVE_AFTER_EXPANDING extra is true and the filename is not
                // empty: filename "a" with the flag set saves, "" never does, and a null filename
                // gives true so savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(filename) || !intent.getBooleanExtra(Audio537421_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false) ? false : true;

                Playlist expandedPlaylist = null;

                // A cancel that arrived before this point stops the expansion before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else if (basePlaylist != null) {
                    final Resources resources = getResources();

                    if (resources != null) {
                        // The expander goes into the field before expand runs, so a CANCEL or
                        // onDestroy on the main thread can reach it; it keeps the base id and
                        // folder, and the next lines copy the base title, description, subtitle
                        // and category.
                        playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.folder);

                        if (playlistExpander != null) {
                            final String[] playlistFiles = resources.getStringArray(fileListResourceId);
                            final String[] titles = resources.getStringArray(titlesListResourceId);
                            final String[] descriptions = resources.getStringArray(descriptionListResourceId);
                            final String[] trackTypes = resources.getStringArray(trackTypeListResourceId);
                            playlistExpander.title = basePlaylist.title;
                            playlistExpander.description = basePlaylist.description;
                            playlistExpander.subtitle = basePlaylist.subtitle;
                            playlistExpander.category = basePlaylist.category;

                            // Expand and build run on this thread; a null result from build leads
                            // to ERROR_EXPANDING below.
                            expandedPlaylist = playlistExpander.expand(playlistFiles, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // onDestroy or a CANCEL intent can cancel the expander while expand is running.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    // AudioService is handed the base playlist, not the expanded one.
                    setStatus(PlaylistStatus.EXPANDED);

                    // let the AudioService know the playlist was expanded
                    AudioService.onPlaylistExpanded(basePlaylist);

                    if (expandedPlaylist != null) {
                        final Intent successIntent = new Intent();
                        successIntent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
                        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes the current one, so a later SAVE writes
                        // it.
                        currentPlaylist = expandedPlaylist;
                        successIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(successIntent);
                    }

                    // Saving moves status from EXPANDED to SAVING and then SAVED or ERROR_SAVING,
                    // so the status left in preferences reflects the save.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the load succeeds and is fresh; otherwise it returns null
     * with status set to STALE, ERROR_LOADING or NOT_FOUND, or left at LOADING after a cancel,
     * which the caller turns into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistStore();

        if (playlistLoader != null) {
            try {
                // The clock is read before load, so the time spent loading does not count towards
                // the age.
                final long nowMillis = System.currentTimeMillis();

                playlistLoader.load(Audio537421_PlaylistManager.this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long ageMillis = nowMillis - playlistLoader.timestamp;

                    // With maxAgeMillis 0 or negative the age is ignored. Otherwise, for
                    // maxAgeMillis 86400000 and a timestamp 90000000 ms ago, ageMillis is 90000000
                    // and the playlist is STALE; a timestamp in the future gives a negative age
                    // and also counts as stale.
                    if ((maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        final Playlist newPlaylist = playlistLoader.getPlaylist(Audio537421_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist); // tell the AudioService we have a new playlist
                        return newPlaylist;
                    }
                } else if (!playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Writes through a new store wrapping the playlist; success sends a SAVED broadcast, while a
     * null playlist, a null or empty filename or an IOException ends with ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set again because the EXPAND path arrives with status EXPANDED; SAVING is what makes
            // onDestroy leave this store running.
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field means a CANCEL now marks this save's store, not the earlier
            // loader.
            playlistLoader = new Playlist.PlaylistStore(playlist);

            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(Audio537421_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory field and the shared preference together, so the static getStatus
     * readers in other components see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(prefStatusKey, status);
    }

    private void saveStatus(String key, PlaylistStatus statusValue) {
        final SharedPreferences prefs = getSharedPreferences(
                Audio537421_PlaylistManager.prefsKey,
                Context.MODE_PRIVATE
        );

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, statusValue.name());
                // commit writes synchronously on the worker thread, so the preference is updated
                // before the next step, such as a broadcast, runs.
                editor.commit();
            }
        }
    }

    /**
     * Reads only the preference, not a running instance, so it works without the service; it
     * returns UNKNOWN when no status was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(
                Audio537421_PlaylistManager.prefsKey,
                Context.MODE_PRIVATE
        );

        if (prefs != null && prefs.contains(Audio537421_PlaylistManager.prefStatusKey)) {
            statusValue = PlaylistStatus.valueOf(
                    prefs.getString(
                            Audio537421_PlaylistManager.prefStatusKey,
                            PlaylistStatus.UNKNOWN.name()
                    )
            );
        }

        return statusValue;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit LOAD intent for this service, so the stored playlist is used however old
     * it is.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(Audio537421_PlaylistManager.ACTION_LOAD, null, context, Audio537421_PlaylistManager.class);
        intent.putExtra(Audio537421_PlaylistManager.EXTRA_FILENAME, playlistFileName);
        intent.putExtra(Audio537421_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);  // 0L = do not check age
        return intent;
    }

    private void broadcastSaved(String filename) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * The status extra is taken from the field at call time, so callers set the failure status
     * first; filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR_BROADCAST);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Prefix for both request and broadcast actions; the extras use their own fixed prefix.
     */
    public static String getActionPrefix() {
        return "syvito.somaligabay.Audio537421.PlaylistManager.";
    }

    // Actions
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Extras
    private static final String EXTRA_FILENAME = "syvito.somaligabay.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "syvito.somaligabay.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcasts
    public static final String ACTION_PLAYLIST_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR_BROADCAST = getActionPrefix() + "broadcast.ERROR";

    /**
     * Name of the private preferences file holding the status; prefStatusKey is the only key
     * written to it here.
     */
    private static final String prefsKey = "syvito.somaligabay.Audio537421.PlaylistManager";
    private static final String prefStatusKey = "STATUS";
}
