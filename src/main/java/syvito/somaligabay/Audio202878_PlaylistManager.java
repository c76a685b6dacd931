/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to in-process receivers through local broadcasts. A successful load or
 * expand stores its result in a static field shared with the package, and expand and save both
 * start from that field, so a load or a call to setCurrentPlaylist has to come first. Every status
 * change is kept in a field and also written to shared preferences, so other components can query
 * progress through the static readers without binding to the service. A cancel request is acted on
 * in onStartCommand, on the main thread, by flagging whatever loader or expander the worker is
 * using.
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

/**
 * Loads, expands and saves playlist data, using an IntentService to perform actions asynchronously.
 */
public class Audio202878_PlaylistManager extends IntentService {
    /**
     * Serves both as the shared-preferences file name and as the root of every action and
     * broadcast name built below.
     */
    private static final String PREFS_NAME = "syvito.somaligabay.Audio202878.PlaylistManager";
    /**
     * Extras use a different root from actions and broadcasts, so senders and receivers must use
     * these constants rather than rebuilding the names.
     */
    private static final String EXTRA_PREFIX = "syvito.somaligabay.PlaylistManager";
    private static final String ACTION_PREFIX = PREFS_NAME + ".";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Key under which storeStatus writes the enum name and readStatus reads it back.
     */
    private static final String STATUS_KEY = "STATUS";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

    /**
     * Static, so it outlives any one service instance; it is replaced after each successful load
     * or expand, and it is the input to every expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile; its
     * name is also copied into PLAYLIST_NOT_LOADED and ERROR broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the store for a load and is then reused for a save, which is why onDestroy checks the
     * status before cancelling it; volatile so a cancel on the main thread reaches the instance
     * the worker holds.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set by a cancel request it stays true for the life of this instance, so later load and
     * expand requests handled by the same instance are reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate, so broadcasts stay inside this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * IntentService names its worker thread after this string; the platform instantiates the
     * service through this no-argument constructor.
     */
    public Audio202878_PlaylistManager() {
        super("Audio202878_PlaylistManager");
    }

    /**
     * Lets other package code seed the playlist that a later expand or save will work from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // kill any underway loader and expander
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // kill any underway loader and expander
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass call still queues every intent, including a cancel, which onHandleIntent
        // then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day;
                // createLoadIntent passes 0, which turns off the age check in loadPlaylist.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        1000 * 60 * 60 * 24);
                // A null or empty filename skips loading and yields ERROR_LOADING; the error
                // broadcast then omits the filename extra when it is null.
                if (filename != null && !"".equals(filename)) {
                    // Blocks this worker thread until the store finishes; afterwards the cancel
                    // flag and the loader and expander states override whatever was returned.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // only return playlist if we haven't been cancelled
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        // A null result means not found, stale or failed; PLAYLIST_NOT_LOADED
                        // carries the status name so the receiver can tell which, for example
                        // STALE.
                        if (playlist != null) {
                            // inform Activity playlist was loaded
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sending, so a receiver calling getCurrentPlaylist
                                // sees the playlist named in the broadcast.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Read once into a local so the whole expansion uses one base playlist even if the
                // static field is replaced meanwhile.
                Playlist basePlaylist = currentPlaylist;
                String playlistId = null;
                if (basePlaylist != null) {
                    playlistId = basePlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag plus a filename other than the empty string; a null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the expansion entirely.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander keeps the base id and folder, and the metadata copied
                            // next carries title, description, subtitle and category into the
                            // expanded playlist.
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.folder);
                            if (expander != null) {
                                // The four string arrays are handed to expand together as parallel
                                // inputs.
                                String[] fileUrls = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);
                                expander.title = basePlaylist.title;
                                expander.description = basePlaylist.description;
                                expander.subtitle = basePlaylist.subtitle;
                                expander.category = basePlaylist.category;
                                playlist = expander.expand(fileUrls, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Cancellation outranks a result: if the expander was cancelled, an error is
                    // broadcast and the static playlist is left unchanged.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            updateStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(basePlaylist);
                            if (playlist != null) {
                                // inform Activity playlist was expanded
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast for the same reason as after a
                                // load.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            // Runs after the EXPANDED broadcast on the same thread, so receivers
                            // see EXPANDED first and then SAVED or ERROR.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or an empty filename ends as ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancel action is handled in onStartCommand
            }
        }
    }

    /**
     * The new store goes into the field before loading so that a cancel from onStartCommand or
     * onDestroy can reach it. The time is taken before load, so load time does not count toward
     * age. Example: with a limit of 86,400,000 and a stored timestamp 90,000,000 ms old, the
     * result is STALE and null; a negative age, meaning a timestamp in the future, is also STALE.
     * A limit of 0 or less always accepts. A cancelled load returns null without changing the
     * status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();

        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                playlist = null;
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                    if (!loader.isCancelled()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    // if we were cancelled, don't try to determine what happened!
                } else {
                    long age = now - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * The new store replaces the loader field while the status is SAVING, so onDestroy leaves it
     * running. Success broadcasts SAVED and returns early; a null playlist, a missing filename or
     * an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                updateStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistStore(playlist);
                if (loader == null) {
                    return;
                }
                try {
                    loader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field serves this instance, and the preference serves the static readers in other
     * components.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS_KEY, status);
    }

    private void storeStatus(String field, PlaylistStatus status) {
        // Mode 0 is Context.MODE_PRIVATE; commit writes synchronously, so the status is on disk
        // before the worker moves on.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(field, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted value, so it reports the last recorded status even when no service
     * instance is running; with no stored key it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = wrapper.getSharedPreferences(PREFS_NAME, 0);
        if (settings != null && settings.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Also true while a save follows an expansion, since the status moves from EXPANDED to SAVING.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Passes a maximum age of 0, so the stored playlist is accepted however old it is; pass the
     * intent to startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Audio202878_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The status included is whatever the field holds at the time of the call; a null filename or
     * id is left out rather than sent as null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Every action and broadcast name starts with this prefix, so receivers can use it to match
     * them.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
