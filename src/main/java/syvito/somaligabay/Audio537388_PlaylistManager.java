/*
 * Loads, expands and saves playlists on an IntentService worker thread, one request at a time, and
 * reports each outcome through local broadcasts whose actions share the prefix from
 * getActionPrefix. The playlist from the last successful load or expand is kept in a static field
 * that later EXPAND and SAVE requests read, so one of those (or setCurrentPlaylist) must run
 * first. Every state change goes through setStatus, which also writes the status name to shared
 * preferences so that the static helpers can query progress from other components. A CANCEL
 * request is acted on in onStartCommand on the main thread, where it flags the running store or
 * expander.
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

public class Audio537388_PlaylistManager extends IntentService {

    public Audio537388_PlaylistManager() {
        super("Audio537388_PlaylistManager");
    }

    /**
     * Used for action names, broadcast action names and, with the trailing dot removed, the
     * preferences file name; the extra keys are literal strings with a different prefix and do not
     * use it.
     */
    public static String getActionPrefix() {
        return "syvito.somaligabay.Audio537388.PlaylistManager.";
    }

    /**
     * Static, so it outlives each service instance, which stops once its queue is empty, and the
     * next EXPAND or SAVE in the same process still finds the playlist.
     */
    private static Playlist currentPlaylist = null;

    static void setCurrentPlaylist(Playlist state) { currentPlaylist = state; }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Volatile because the worker thread writes it while onDestroy and broadcastError read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread; nothing in this
     * class sets it back to false, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each request replaces these objects, and keeping them in fields lets onStartCommand and
     * onDestroy reach the work in progress; loader holds the store for both loading and saving.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile Playlist.PlaylistStore loader = null;

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the store is left alone, so a save in progress is not marked
        // cancelled when the service is destroyed; a pending or running load has its state field
        // set to CANCELLED directly.
        if (status != PlaylistStatus.SAVING &&
            loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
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
            // CANCEL is matched here because onHandleIntent takes queued intents one by one, so a
            // queued CANCEL would only be seen after the work it is meant to stop.
            if (
                    (action != null) &&
                            (action.equals(getActionPrefix() + "action.CANCEL"))
                    ) {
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

        // The intent still goes to super, which queues it; onHandleIntent then does nothing for
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("syvito.somaligabay.Audio537388.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 1000*60*60*24 = 86,400,000 ms, one day;
                // createLoadIntent passes 0, which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", (1000 * 60 * 60 * 24));

                // broadcastError leaves out FILENAME when it is null, so a missing name gives an
                // error broadcast with only STATUS, while an empty name is sent as an empty
                // string.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is tested before the result, so a playlist that finished
                    // loading just before the cancel is dropped and currentPlaylist stays as it
                    // was.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // From here on EXPAND and SAVE requests work on this playlist.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                    } else {

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Carries STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why.
                        broadcastIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }

            } else if ("syvito.somaligabay.Audio537388.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so the rest of this request uses one playlist even if the static
                // field is replaced through setCurrentPlaylist.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                } else {
                    Playlist playlist = null;
                    final String playlistId = sourcePlaylist.id;
                    // The four resource ids name string arrays that are read together and passed
                    // to expand in this order.
                    final int filesResId = intent.getIntExtra("syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME");
                    // A save needs the flag and a non-empty name; a null filename passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;

                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander gets the source playlist's id and folder, and the four
                            // header fields below are set on it before expand runs.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.title = sourcePlaylist.title;
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.subtitle = sourcePlaylist.subtitle;
                                playlistExpander.category = sourcePlaylist.category;
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that lands during expand wins over any result it produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told about the source playlist, not the expanded one,
                        // before the EXPANDED broadcast goes out.
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so the stored status ends as
                        // SAVED or ERROR_SAVING rather than EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

            } else if ("syvito.somaligabay.Audio537388.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds; if no load or expand has set it,
                // savePlaylist reports ERROR_SAVING with this filename.
                savePlaylist(currentPlaylist, filename);

            } else if ("syvito.somaligabay.Audio537388.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the store loaded without failing or being cancelled and its
     * timestamp is within the age limit; otherwise it returns null with the status set to STALE,
     * NOT_FOUND or ERROR_LOADING, or left at LOADING after a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stored in the field before load starts so that a CANCEL arriving during the read can
        // mark it.
        loader = new Playlist.PlaylistStore();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before the load, so the age is measured from when the request started, not
                // from after a slow read.
                final long nowMillisecs = System.currentTimeMillis();
                loader.load(Audio537388_PlaylistManager.this, filename);

                // A failed load that was not cancelled sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long timestampMillisecs = loader.timestamp;
                    final long ageMillisecs = (nowMillisecs - timestampMillisecs);

                    // a non-positive maximum age accepts a playlist of any age
                    if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);

                    } else {

                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist here, before onHandleIntent sends the
                        // LOADED broadcast.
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
     * Any null or empty input fails early with ERROR_SAVING and an error broadcast, without
     * touching the loader field.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Reuses the loader field, which onDestroy leaves untouched while the status is SAVING.
        loader = new Playlist.PlaylistStore(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(Audio537388_PlaylistManager.this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The in-memory value is set first, so broadcastError sent right after reads the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        // The file name is the prefix without its trailing dot; readStatus builds the same name,
        // and both must stay in step for the helpers to see what is written here. commit writes
        // synchronously, so the value is on disk before the request goes on.
        final SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, (getActionPrefix().endsWith(".") ? getActionPrefix().length() - 1 : getActionPrefix().length())), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, (getActionPrefix().endsWith(".") ? getActionPrefix().length() - 1 : getActionPrefix().length())), Context.MODE_PRIVATE);
        if (
                (prefs != null) &&
                        (prefs.contains("STATUS"))
                ) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * These helpers read the stored status, so they reflect the last value written even after the
     * service has stopped; onDestroy writes no status, so a service stopped during an expand
     * leaves EXPANDING stored.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * The explicit component sends the intent to this service, and the zero age limit lets a saved
     * playlist of any age load.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(Audio537388_PlaylistManager.getActionPrefix() +
                "action.LOAD", null, context, Audio537388_PlaylistManager.class);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * STATUS is taken from the in-memory field at call time, which is why each caller sets the
     * status before calling.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
