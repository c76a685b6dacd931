/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step records a PlaylistStatus both in a field and in SharedPreferences, so other components
 * can query progress through the static helpers. Results go out as local broadcasts. The static
 * current playlist links the steps: a successful load or expand replaces it, and expand and save
 * read it. CANCEL is intercepted on the main thread in onStartCommand, so it can flag the loader
 * and expander while they are running.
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

public class Audio537498_PlaylistManager extends IntentService {
    /**
     * Serves both as the namespace for actions and broadcasts and as the name of the
     * SharedPreferences file that holds the status.
     */
    private static final String PACKAGE_PREFIX = "syvito.somaligabay.Audio537498.PlaylistManager";
    private static final String STATUS_ATTR = "STATUS";
    private static final String ACTION_PREFIX = PACKAGE_PREFIX + ".action";

    // Actions this classes handles
    private static final String ACTION_LOAD = ACTION_PREFIX + ".LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";

    // Broadcast event classes
    private static final String BC_PREFIX = PACKAGE_PREFIX + ".broadcast";
    private static final String BC_PLAYLIST_LOADED = BC_PREFIX + ".PLAYLIST_LOADED";
    private static final String BC_PLAYLIST_NOT_LOADED = BC_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BC_PLAYLIST_EXPANDED = BC_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BC_PLAYLIST_SAVED = BC_PREFIX + ".PLAYLIST_SAVED";
    private static final String BC_PLAYLIST_ERROR = BC_PREFIX + ".ERROR";

    // Intent params and extra data
    private static final String PARAM_EXTRA_PREFIX = "syvito.somaligabay.PlaylistManager.extra";
    private static final String FILENAME_EXTRA = PARAM_EXTRA_PREFIX + ".FILENAME";
    private static final String PLAYLIST_ID_EXTRA = PARAM_EXTRA_PREFIX + ".PLAYLIST_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = PARAM_EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String FILES_RES_ID_EXTRA = PARAM_EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = PARAM_EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = PARAM_EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = PARAM_EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    private static final String MAX_AGE_EXTRA = PARAM_EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    private static final String STATUS_EXTRA = PARAM_EXTRA_PREFIX + ".STATUS";

    /**
     * Shared across service instances and callers. It is written on the worker thread by
     * broadcastLoaded and broadcastExpanded.
     */
    private static Playlist sCurrentPlaylist;

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio537498_PlaylistManager.sCurrentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return sCurrentPlaylist;
    }

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    private LocalBroadcastManager broadcaster;

    // Allow canceling the current operation
    private volatile boolean cancelled;

    /**
     * In-memory copy of the persisted status. The broadcast methods read it for the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio537498_PlaylistManager() {
        super("Audio537498_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A store created by savePlaylist is left alone while SAVING, so a save in progress is not
     * flagged as cancelled. The expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        // Cancel a running load or expansion when the service is destroyed
        if (status != PlaylistStatus.SAVING)
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
                playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
            playlistBuilder.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, which is why cancellation can
        // reach work already running. The CANCEL intent is still handed to super and queued, and
        // onHandleIntent ignores it.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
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
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Without the extra, a saved playlist older than 86400000 ms (24 hours) is treated
                // as stale. createLoadIntent passes 0, which turns the check off.
                final long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, 86400000);
                final Playlist toBroadcast;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    toBroadcast = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after loadPlaylist returns. playlistBuilder may
                    // still hold an expander from an earlier EXPAND in this instance.
                    if (!cancelled && !(playlistStore != null && playlistStore.isCancelled())
                            && !(playlistBuilder != null && playlistBuilder.isCancelled())) {
                        if (toBroadcast != null) {
                            broadcastLoaded(toBroadcast, filename);
                        } else {
                            // A null result covers stale, not found and load error. The status
                            // extra sent with it tells them apart.
                            broadcastNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once, so this run keeps working on one playlist even if
                // the field changes meanwhile.
                final Playlist currentPlaylist = sCurrentPlaylist;
                String sourcePlaylistId = null;
                Playlist expandedPlaylist = null;
                if (currentPlaylist != null) {
                    sourcePlaylistId = currentPlaylist.id;

                    // Which playlist resources will we use to expand
                    final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String filename = intent.getStringExtra(FILENAME_EXTRA);

                    // Saving happens only when the extra asks for it and the filename is not
                    // empty.
                    final boolean shouldSaveIt = (!"".equals(filename)
                            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));

                    // Checked before the string arrays are read, so a cancel that is already
                    // pending skips the resource work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in a field rather than a local so that onStartCommand and
                            // onDestroy can cancel it during expand().
                            this.playlistBuilder = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
                            if (this.playlistBuilder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander builder = this.playlistBuilder;
                                // Copies the source playlist's descriptive fields so the built
                                // playlist carries them over.
                                builder.title = currentPlaylist.title;
                                builder.description = currentPlaylist.description;
                                builder.subtitle = currentPlaylist.subtitle;
                                builder.category = currentPlaylist.category;
                                expandedPlaylist = builder.expand(files, titles, descs, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is tested before the result, so anything built after a cancel
                    // is discarded and never broadcast.
                    if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the source playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        // broadcastExpanded makes the expanded playlist current. The optional save
                        // that follows writes that same instance.
                        broadcastExpanded(expandedPlaylist);
                        if (shouldSaveIt) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Saves whatever is current at this moment. savePlaylist reports ERROR_SAVING if
                // it is null.
                savePlaylist(sCurrentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the stored playlist only if it loaded and is fresh enough, otherwise null, with the
     * reason left in status. For example, with maxAge 86400000 and a timestamp 25 hours old, age
     * is 90000000, which is greater than maxAge, so the status becomes STALE and null is returned.
     * A timestamp in the future gives a negative age and is also stale. A maxAge of 0 or less
     * accepts any age.
     */
    private Playlist loadPlaylist(String filename, final long maxAge) {
        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // Taken before load(), so age is measured from when the request started.
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    final long age = now - playlistStore.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!playlistStore.isCancelled()) {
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
     * A null playlist, a null or empty filename, or an IOException all fall through to the single
     * ERROR_SAVING path at the end. Only a successful save returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so that onDestroy sees it. onDestroy skips cancelling it because
            // the status is SAVING.
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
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
     * commit() writes synchronously, so a readStatus call made right after this returns sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(Audio537498_PlaylistManager.STATUS_ATTR, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PACKAGE_PREFIX, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the last persisted status, which outlives the service instance. It returns UNKNOWN if
     * no status was ever written. valueOf throws IllegalArgumentException for any name not in
     * PlaylistStatus, but this class only stores status.name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PACKAGE_PREFIX, 0);
        if (prefs != null && prefs.contains(STATUS_ATTR)) {
            String status = prefs.getString(STATUS_ATTR, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    /**
     * These helpers go through readStatus, so they reflect the last status written by any
     * instance, not a live check.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit intent aimed at this service. The caller still has to start it.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(
                Audio537498_PlaylistManager.ACTION_LOAD, null, context, Audio537498_PlaylistManager.class);
        intent.putExtra(Audio537498_PlaylistManager.FILENAME_EXTRA, filename);
        intent.putExtra(Audio537498_PlaylistManager.MAX_AGE_EXTRA, 0l); // never treat the saved playlist as stale
        return intent;
    }

    /**
     * Sets the current playlist before sending, so it is already in place when any receiver runs.
     */
    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BC_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            sCurrentPlaylist = playlist;
            intent.putExtra(FILENAME_EXTRA, filename);
            intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BC_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the reason the load produced nothing: STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra(STATUS_EXTRA, status.name());
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BC_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            sCurrentPlaylist = playlist;
            intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BC_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Reads the status field, so callers must call setStatus first, as every caller in this class
     * does. Filename and playlist id are added only when not null, so receivers have to allow for
     * either one being missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BC_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The returned prefix covers both the action and broadcast names. It does not cover the extra
     * keys, which use a different prefix.
     */
    public static String getActionPrefix() {
        return PACKAGE_PREFIX + ".";
    }
}
