/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through in-process local broadcasts. The intent action picks the branch
 * in onHandleIntent. Loading and saving go through a PlaylistStore, and expanding goes through a
 * PlaylistExpander fed from four string-array resources. The loaded or expanded playlist is kept
 * in a static field that outlives the service instance. Each status set through setStatus is also
 * written to shared preferences, so other components can query progress with the static read
 * helpers. A cancel intent acts at once in onStartCommand on the main thread by flagging the
 * running store or expander, and the worker checks those flags after each step.
 */
package syvito.somaligabay;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

import syvito.somaligabay.Playlist.PlaylistExpander;
import syvito.somaligabay.Playlist.PlaylistStore;
import syvito.somaligabay.Playlist.PlaylistStore.LoaderState;

/**
 * This class handles the loading, expanding and saving of the playlist in a
 * background thread and notifies registered {@link android.content.BroadcastReceiver
 * BroadcastReceiver} about the status.
 */
public class Audio59224_PlaylistManager extends IntentService {

    /**
     * Shared by the request actions and the broadcast actions, and PREFS_NAME is cut from it, so
     * changing it also moves the stored status to a different preferences file.
     */
    private static final String ACTION_PREFIX = "syvito.somaligabay.Audio59224.PlaylistManager.";

    /**
     * Extra keys use a shorter prefix than the actions, so senders and receivers must use these
     * constants rather than rebuild the strings.
     */
    private static final String EXTRA_PREFIX = "syvito.somaligabay.PlaylistManager.";

    /**
     * Action to load playlist.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Action to expand playlist.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Action to save playlist.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Action to cancel loading or expanding of playlist.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers registered in this process
     * get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_LOADED";

    /**
     * Sent when a load ends without a playlist, and the status extra says why: STALE, NOT_FOUND or
     * ERROR_LOADING.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX
            + "broadcast.PLAYLIST_SAVED";

    /**
     * Error broadcasts carry the status name plus the filename and playlist id when they are
     * known.
     */
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
            + "extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Age limit in milliseconds; zero or a negative value accepts a stored playlist of any age.
     */
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX
            + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
            + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
            + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "extra.TRACK_TYPES_RES_ID";

    /**
     * Ignored when the filename extra is an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "extra.SAVE_AFTER_EXPANDING";

    /**
     * The preferences file is the action prefix without its trailing dot:
     * "syvito.somaligabay.Audio59224.PlaylistManager".
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0,
            ACTION_PREFIX.length() - 1);

    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static, so the playlist survives between intents and between service instances; load and
     * expand write it on the worker thread.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read or use these fields on the main thread
     * while onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on every load and every save, so cancel and onDestroy act only on the most recent
     * store.
     */
    private volatile PlaylistStore playlistStorage;

    private volatile PlaylistExpander playlistExpander;

    /**
     * Set only by a cancel intent; it is checked after a load and before an expansion starts.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audio59224_PlaylistManager() {
        super("Audio59224_PlaylistManager");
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
        // Created before any intent is handled, since every branch of onHandleIntent can
        // broadcast.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store is left alone while the status is SAVING, so a write in progress is not cut off;
        // only load-side stores get cancelled here.
        if (status != PlaylistStatus.SAVING && playlistStorage != null) {
            if (playlistStorage.isPending() || playlistStorage.isRunning()) {
                playlistStorage.state = LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here because the worker takes intents in order and would only see the cancel
            // after the current job had finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStorage != null) {
                    playlistStorage.state = LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent then does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first, so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
                final long maxAge = intent
                        .getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // && binds tighter than ||, so any of the three cancel sources wins, even when
                    // a playlist was loaded.
                    if (cancelled || playlistStorage != null
                            && playlistStorage.isCancelled()
                            || playlistExpander != null
                            && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent msg = new Intent();
                        msg.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        msg.putExtra(EXTRA_STATUS, status.name());
                        msg.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(msg);
                    } else if (playlist != null) {
                        Intent msg = new Intent();
                        msg.setAction(ACTION_PLAYLIST_LOADED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers can fetch it through
                        // getCurrentPlaylist.
                        setCurrentPlaylist(playlist);
                        msg.putExtra(EXTRA_FILENAME, filename);
                        msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(msg);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlist.id;
                    // Missing extras default to 0, which Resources.getStringArray rejects with
                    // NotFoundException, so a caller must supply all four array ids.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // Example: a null filename with the flag true gives true, and savePlaylist
                    // then reports ERROR_SAVING; an empty filename always gives false.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // Catches a cancel that arrived before expansion began.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new PlaylistExpander(playlist.id, playlist.folder);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander gets only the id and folder from its constructor,
                                // so the remaining metadata is copied here to carry over into the
                                // built playlist.
                                playlistExpander.title = playlist.title;
                                playlistExpander.description = playlist.description;
                                playlistExpander.subtitle = playlist.subtitle;
                                playlistExpander.category = playlist.category;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked even when expand returned a result, so a cancel during expansion
                    // discards the result.
                    if (playlistExpander != null) {
                        if (playlistExpander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        }
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and before the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent msg = new Intent();
                            msg.setAction(ACTION_PLAYLIST_EXPANDED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            msg.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(msg);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers see that
                        // broadcast first, then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; when there is none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // the cancel is already handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Assigned to the field before loading, so a cancel or onDestroy can reach it while the
        // load runs.
        playlistStorage = new PlaylistStore();
        if (null != playlistStorage) {
            try {
                // Taken before the load, so the time spent reading does not count toward the age.
                long now = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
                    long millis = now - playlistStorage.timestamp;
                    // Example with maxAge 86,400,000: stored one hour ago (3,600,000 ms) gives
                    // FRESH; stored two days ago gives STALE; a timestamp in the future gives
                    // negative millis and STALE, unless maxAge <= 0.
                    if (maxAge <= 0 || millis >= 0 && millis <= maxAge) {
                        playlist = playlistStorage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!playlistStorage.isCancelled()) {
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

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Assigned to the field while the status is SAVING, which keeps onDestroy from
            // cancelling it.
            playlistStorage = new PlaylistStore(playlist);
            if (playlistStorage == null) {
                return;
            }
            try {
                playlistStorage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error report below, which is reached only after an
                // IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds the broadcasts, and the preference feeds the static helpers used by other
     * components.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        putStatus(PREFS_STATUS, value);
    }

    private void putStatus(String key, PlaylistStatus value) {
        android.content.SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes at once, so the new status can be read before any broadcast that
                // follows.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored; a stored string that is not a constant name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        android.content.SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                String statusValue = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusValue);
            }
        }
        return status;
    }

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
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent retval = new Intent(Audio59224_PlaylistManager.ACTION_LOAD, null, context,
                Audio59224_PlaylistManager.class);
        retval.putExtra(Audio59224_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 accepts the stored playlist however old it is.
        retval.putExtra(Audio59224_PlaylistManager.EXTRA_MAX_AGE, 0L);
        return retval;
    }

    private void broadcastSaved(String filename) {
        Intent msg = new Intent();
        msg.setAction(ACTION_PLAYLIST_SAVED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(msg);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent msg = new Intent();
        msg.setAction(ACTION_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status at the moment of the call, which the callers set just before.
        msg.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            msg.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(msg);
    }

    /**
     * Lets outside code build or match the action strings.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
