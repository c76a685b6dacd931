/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. The intent's action picks the job. LOAD reads a
 * stored playlist through a PlaylistStore. EXPAND rebuilds the current playlist from four
 * string-array resources. SAVE writes the current playlist. The static currentPlaylist links the
 * jobs: load and expand replace it, while expand and save read it. Every step records a
 * PlaylistStatus both in a field and in shared preferences, where readStatus and the is* helpers
 * can poll it. Cancel requests arrive on the main thread and flag the live loader or expander; the
 * worker checks those flags once each job returns.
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

public class Audio204066_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "syvito.somaligabay.Audio204066.PlaylistManager.";
    /**
     * Extra keys use a shorter prefix than the actions, so receivers must use these constants and
     * not build keys from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "syvito.somaligabay.PlaylistManager.";
    
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Milliseconds. A value of zero or less turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Protected so that broadcast receivers can read the playlist id and the status name from the
     * outgoing intents.
     */
    protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    protected static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    protected static final String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    protected static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    protected static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    protected static final String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    protected static final String ACTION_PLAYLIST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * ACTION_PREFIX without its trailing dot, giving
     * "syvito.somaligabay.Audio204066.PlaylistManager".
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    /**
     * A single key holds only the latest status, so each setStatus call overwrites the one before.
     */
    private static final String STATUS_PREFKEY = "STATUS";

    /**
     * Load and save each replace this field. It is volatile so that onStartCommand and onDestroy
     * on the main thread see the worker's current instance when they cancel it.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, in onStartCommand. A new service instance starts with false.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives this service instance for as long as the process lives. It
     * is set only after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist pl) { currentPlaylist = pl; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    public Audio204066_PlaylistManager() {
        super("Audio204066_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any job runs. Every broadcast helper below depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, but an expansion is still cancelled.
        if (status == PlaylistStatus.SAVING) {
            // Cannot safely cancel saving.
        } else {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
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
            // Cancel is handled here on the main thread because the worker would reach a queued
            // cancel only after the current job. Flagging the loader and expander lets a running
            // job stop early, and stopSelf then ends the service through onDestroy.
            if (ACTION_CANCEL.equals(action)) {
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
        // Every intent, cancel included, still goes to the worker queue. onHandleIntent does
        // nothing with a cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so pollers see the service as
                // busy straight away.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is 86400000 ms, which is 24 hours. createLoadIntent
                // passes 0 instead, which accepts a playlist of any age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

                // Load the playlist file.
                Playlist pl = null;
                // A null or empty filename fails at once with ERROR_LOADING, and the filename
                // stays off the error broadcast only when it is null.
                if (filename != null && !"".equals(filename)) {
                    pl = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                // A cancel from any source overrides the load's result, even if a playlist came
                // back.
                if (cancelled || 
                        (loader != null && loader.isCancelled()) || 
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                } else if (pl == null) {
                    // The status set by loadPlaylist travels in EXTRA_STATUS: NOT_FOUND, STALE
                    // or ERROR_LOADING.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory((Intent.CATEGORY_DEFAULT));
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                } else {
                    if (pl != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory((Intent.CATEGORY_DEFAULT));
                        // The shared playlist is replaced before the broadcast goes out, so a
                        // receiver that calls getCurrentPlaylist gets the new one.
                        currentPlaylist = pl;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = null;
                // The id stays empty only when there is no current playlist, and that branch sends
                // a null id in any case.
                String plid = "";
                Playlist origPl = getCurrentPlaylist();
                if (origPl != null) {
                    plid = origPl.id;
                    // Expand the playlist.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: with a null filename and the flag set, savePl is true, and
                    // savePlaylist then rejects the null filename with ERROR_SAVING.
                    final boolean savePl = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, origPl.id);
                        return;
                    } else {
                        if (origPl != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander takes origPl's id and folder, and the lines below
                                // copy its title, description, subtitle and category, so the
                                // expanded playlist keeps this metadata.
                                expander = new Playlist.PlaylistExpander(origPl.id, origPl.folder);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    expander.title = origPl.title;
                                    expander.description = origPl.description;
                                    expander.subtitle = origPl.subtitle;
                                    expander.category = origPl.category;
                                    pl = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expansion is
                    // reported as cancelled even if build() returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, plid);
                    } else if (pl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Both branches yield origPl, the playlist as it was before expansion,
                        // because when origPl equals pl the two are the same object.
                        AudioService.onPlaylistExpanded((origPl != pl) ? origPl : pl);
                        if (pl != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory((Intent.CATEGORY_DEFAULT));
                            // The expanded playlist replaces the shared one before the broadcast,
                            // as in the load branch.
                            currentPlaylist = pl;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the expanded broadcast, so receivers get EXPANDED
                        // first and then SAVED or an error, and the status moves on to SAVING.
                        if (savePl) {
                            savePlaylist(pl, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, plid);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist is current, savePlaylist reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Returns a playlist only when it loaded and is fresh enough. Otherwise it returns null, with
     * status set to ERROR_LOADING, STALE or NOT_FOUND, or left at LOADING when the loader was
     * cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist pl = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The clock is read before the load, so age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: maxAge 86400000 with a timestamp 10 hours old gives an age of
                    // 36000000, which is fresh, while 30 hours gives 108000000, which is stale. A
                    // timestamp in the future gives a negative age and counts as stale unless
                    // maxAge is 0 or less.
                    long age = now - loader.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        // Fresh enough.
                        pl = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(pl);
                    } else {
                        // Stale.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Only a completed save returns early. A null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A store that wraps the playlist replaces loader. While status is SAVING, onDestroy
            // leaves this store running.
            loader = new Playlist.PlaylistStore(pl);
            if (loader == null) {
                return;
            }
            try {
               loader.save(this, filename);
               setStatus(PlaylistStatus.SAVED);
               sendSavedBroadcast(filename);
               return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * The field feeds the outgoing broadcasts, and the preference lets other components read the
     * status without binding to the service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS_PREFKEY, status);
    }
    
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, which is acceptable on the worker thread, so the
                // stored status is current before the broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. A stored string that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREFKEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFKEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    /**
     * These helpers read the stored status, so they answer the same way whether or not the service
     * is running.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    
    /**
     * A max age of 0 turns off the staleness check, so any readable stored playlist is accepted.
     */
    static Intent createLoadIntent(Context ctx, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio204066_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    private void sendSavedBroadcast(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory((Intent.CATEGORY_DEFAULT));
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * The current status name goes into every error broadcast so that receivers can tell a
     * cancellation from a failure. The filename and id are added only when they are not null.
     */
    private void sendErrorBroadcast(String filename, String id) {
        Intent expandedIntent = new Intent();
        expandedIntent.setAction(ACTION_PLAYLIST_ERROR);
        expandedIntent.addCategory((Intent.CATEGORY_DEFAULT));
        expandedIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            expandedIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(expandedIntent);
    }
}
