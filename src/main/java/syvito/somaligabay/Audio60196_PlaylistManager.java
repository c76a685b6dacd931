/*
 * Runs playlist load, expand and save requests on a background worker, records each status change
 * in shared preferences and reports results through in-process local broadcasts. onHandleIntent
 * dispatches by action: LOAD goes through loadPlaylist and its age check, EXPAND builds a larger
 * playlist from resource string arrays, and SAVE writes the static current playlist through
 * savePlaylist. Successful load and expand broadcasts replace the static current playlist, which
 * later EXPAND and SAVE requests read. Cancellation arrives through onStartCommand on the main
 * thread and sets flags that the worker checks after each long step. Other components read
 * progress through the static status getters, which consult the preferences rather than this
 * instance.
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
 * IntentService handles queued intents one at a time on its worker thread, while onStartCommand
 * and onDestroy run on the main thread. That split is why the fields shared between them are
 * volatile.
 */
public class Audio60196_PlaylistManager extends IntentService {

    // region Constants

    // Intent actions handled by this service
    private static final String ACTION_LOAD =
            "syvito.somaligabay.Audio60196.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "syvito.somaligabay.Audio60196.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "syvito.somaligabay.Audio60196.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "syvito.somaligabay.Audio60196.PlaylistManager.action.CANCEL";

    // Broadcast intent actions
    private static final String BROADCAST_PLAYLIST_LOADED =
            "syvito.somaligabay.Audio60196.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "syvito.somaligabay.Audio60196.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "syvito.somaligabay.Audio60196.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "syvito.somaligabay.Audio60196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR =
            "syvito.somaligabay.Audio60196.PlaylistManager.broadcast.ERROR";

    // Intent extra names
    private static final String EXTRA_FILENAME =
            "syvito.somaligabay.PlaylistManager.extra.FILENAME";
    /**
     * Read only by LOAD. It defaults to 86400000 ms (24 h × 3600 s × 1000 ms), and a value of zero
     * or less turns off the age check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID =
            "syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Carries PlaylistStatus.name() of the status at the moment the not-loaded or error broadcast
     * is sent.
     */
    private static final String EXTRA_STATUS =
            "syvito.somaligabay.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID";

    // Preferences file name
    private static final String PREFS_FILENAME =
            "syvito.somaligabay.Audio60196.PlaylistManager";

    // Preferences keys
    private static final String PREFS_KEY_STATUS = "STATUS";

    // endregion Constants
    private LocalBroadcastManager broadcaster;

    /**
     * Mirrors the last value passed to setStatus. The broadcasts copy it into EXTRA_STATUS, so it
     * must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save, so cancel and onDestroy reach whichever store is
     * currently in use.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so after a CANCEL every later LOAD or EXPAND handled by this instance
     * reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance. Load and expand broadcasts set it; EXPAND
     * and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Audio60196_PlaylistManager() {
        super("Audio60196_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist value) {
        Audio60196_PlaylistManager.currentPlaylist = value;
    }

    static Playlist getCurrentPlaylist() {
        return Audio60196_PlaylistManager.currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store in use while status is SAVING is left alone, so onDestroy interrupts an
        // in-progress load but not a save.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handling CANCEL here, before the intent reaches the worker queue, lets it act while a
        // long LOAD or EXPAND is still running. A CANCEL queued behind that work would only be
        // seen after it finished.
        if (intent != null) {
            // Identify the action of the Intent
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // After stopping, onDestroy also runs its own cancellation checks.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent then does nothing
        // for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty name is rejected before any file access. With a null name the
                // error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAge);

                // The load may have been cancelled while it ran, through the flag, the store or an
                // expander from an earlier EXPAND. Any of these sends the result down the
                // cancelled path.
                if (!cancelled && (loader == null || !loader.isCancelled())
                        && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        // Send a broadcast announcing that the playlist has been loaded
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // The status sent with this broadcast gives the reason set by
                        // loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    // This overwrites FRESH or STALE set by loadPlaylist, and a loaded playlist is
                    // discarded. Note that currentPlaylist has not been replaced on this path.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Taken as a local copy so the rest of EXPAND works on one playlist even if the
                // static field is reassigned.
                final Playlist playlist = currentPlaylist;

                // Nothing to expand without a current playlist
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist expandedPlaylist = null;

                final String playlistId = playlist.id;

                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a non-empty name. A null name passes this test, but
                // savePlaylist then rejects it and reports ERROR_SAVING.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);

                // If cancelled then don't expand
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }

                // If playlist is available then expand it
                else if (playlist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // Stored in the field rather than a local so onStartCommand and onDestroy
                        // can cancel it while expand runs.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);

                        if (expander != null) {
                            // Get the arrays of resources
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Expand the playlist with the extra tracks
                            expander.title = playlist.title;
                            expander.description = playlist.description;
                            expander.subtitle = playlist.subtitle;
                            expander.category = playlist.category;

                            // Build the expanded playlist
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // If the playlist expansion was cancelled then don't use the expanded playlist
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service is told about the source playlist, while the broadcast and
                        // the save below use the expanded one.
                        AudioService.onPlaylistExpanded(playlist);

                        // Send a broadcast announcing that the playlist has been expanded
                        broadcastPlaylistExpanded(expandedPlaylist);

                        // If specified, then save the playlist
                        if (save) {
                            // Runs after the EXPANDED broadcast, so listeners see EXPANDED before
                            // the status moves to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    // Save the playlist
    private void savePlaylist(Playlist playlist, String filename) {
        // Any failed precondition, or an IOException from the store, falls through to the error
        // status and error broadcast after the block.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Assigning the field lets a CANCEL reach this store. onDestroy skips it because
            // status is SAVING.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Send a broadcast announcing that the playlist has been saved
                    broadcastPlaylistSaved(filename);
                    // Returning here keeps a successful save from reaching the error path below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Load the playlist if it is not too old
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistStore();

        if (loader != null) {
            try {
                // Load the playlist
                final long now = System.currentTimeMillis();
                // A cancelled or failed load returns without throwing, which is why the store's
                // state is checked next.
                loader.load(this, filename);

                // A cancelled or failed load returns null. Only a failure that was not a cancel
                // changes the status here, to ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // How old is the loaded playlist?
                    final long age = now - loader.timestamp;

                    // Don't build it if it is too old
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }

                    // Otherwise build the playlist
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Runs before the caller's cancellation check, so the service is told
                        // about a playlist that a late CANCEL may still discard.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The field and the preferences are updated together. Broadcasts use the field, and other
     * components use getStatus.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatus(PREFS_KEY_STATUS, value);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            final String value = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(value);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expansion may be
     * followed by a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * commit writes synchronously before returning, so a getStatus call made after setStatus sees
     * the new value. Its boolean result is not checked.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The prefix is shared by all the ACTION_ and BROADCAST_ constants, but not by the EXTRA_
     * names, which use a different prefix.
     */
    public static String getActionPrefix() {
        return PREFS_FILENAME + ".";
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, so any stored playlist that
     * loads without error is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio60196_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    // Send a broadcast announcing that the playlist has been saved
    private void broadcastPlaylistSaved(String filename) {
        // Sent through LocalBroadcastManager, so only receivers registered in this app process
        // receive it.
        final Intent intent = new Intent();
        String action = BROADCAST_PLAYLIST_SAVED;
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    // Send a broadcast announcing that the playlist has been loaded
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        final Intent intent = new Intent();
        String action = BROADCAST_PLAYLIST_LOADED;
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Set the current playlist
        currentPlaylist = playlist;

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcaster.sendBroadcast(intent);
    }

    // Send a broadcast announcing that the playlist has been expanded
    private void broadcastPlaylistExpanded(Playlist playlist) {
        final Intent intent = new Intent();
        String action = BROADCAST_PLAYLIST_EXPANDED;
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Set the current playlist
        currentPlaylist = playlist;

        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcaster.sendBroadcast(intent);
    }

    // Send a broadcast announcing that the playlist has not been loaded
    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        String action = BROADCAST_PLAYLIST_NOT_LOADED;
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Receivers learn why nothing was loaded from this status: STALE, NOT_FOUND or
        // ERROR_LOADING, as set by loadPlaylist.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    // Send a broadcast announcing an error
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        String action = BROADCAST_ERROR;
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        // Each extra is added only when known, so receivers must handle a missing filename or
        // playlist id.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
}
