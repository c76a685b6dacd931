/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent picks a branch by intent action: loading goes
 * through loadPlaylist, expanding builds a full playlist from string-array resources, and saving
 * goes through savePlaylist. Every step records a PlaylistStatus with setStatus, which also writes
 * it to shared preferences so the static readStatus helpers can report progress to other
 * components. The result lives in the static currentPlaylist, which expand and save read, so a
 * playlist must be current before either runs. Cancel requests arrive on the main thread in
 * onStartCommand and set volatile fields that the worker checks after each step.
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

public class Audio59108_PlaylistManager extends IntentService {

    /** Actions */
    private static final String ACTION_PREFIX = "syvito.somaligabay.Audio59108.PlaylistManager.";
    /**
     * ACTION_CANCEL is acted on in onStartCommand rather than from the queue, so it takes effect
     * while another intent is still being processed.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /** Broadcasts */
    private static final String BROADCAST_PREFIX = "syvito.somaligabay.Audio59108.PlaylistManager.broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /** Extras */
    private static final String EXTRA_PREFIX = "syvito.somaligabay.PlaylistManager.";
    /**
     * These four resource ids default to 0 when absent, so an expand intent has to supply all of
     * them for the string arrays to be read.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * When absent, the maximum age defaults to one day in onHandleIntent. Zero or a negative value
     * turns off the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /** Members */
    private volatile boolean cancelled;
    /**
     * Holds the store from the most recent load or save. Cancel and onDestroy stop it by writing
     * its state field directly.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * The last status set here. setStatus also persists it so readStatus can see it from outside.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;


    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }


    /** The currently loaded playlist. */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }



    public Audio59108_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio59108_PlaylistManager");
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        // Broadcasts sent through this manager stay inside the app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish. The loader is only marked cancelled when the
        // status is not SAVING.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent != null ? intent.getAction() : null;

        // Intents are handled one at a time in onHandleIntent, so a queued cancel would only be
        // seen after the current job ends. Handling it here flags the running job at once, and
        // stopSelf then leads to onDestroy.
        if (ACTION_CANCEL.equals(action))
        {
            cancelled = true;

            if (loader != null)
            {
                loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }

            if (expander != null)
            {
                expander.cancel();
            }

            stopSelf();
        }

        // Super queues every intent, including a cancel, for onHandleIntent, which ignores the
        // cancel.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_LOAD.equals(action))
        {
            // LOADING is persisted before any checks, so isLoadingOrExpanding reports true for the
            // whole load.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default is 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int.
            // createLoadIntent passes 0 instead, which turns off the age check.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24) ;
            Playlist loaded = null;

            // A null or empty filename ends the load with ERROR_LOADING. The error broadcast
            // carries no filename extra when the name is null.
            if (filename != null && !"".equals(filename))
            {
                loaded = loadPlaylist(filename, maxAge);
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            // Cancellation can come from the flag, the loader, or an expander left over from an
            // earlier expand. Any of them turns the result into CANCELLED_LOADING, even if a
            // playlist was read.
            boolean processingCancelled = cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled());

            if (processingCancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
            }

            else
            {
                // loaded is non-null only when loadPlaylist reached FRESH.
                if (loaded != null)
                {
                    if (loaded != null)
                    {
                        Intent done = new Intent();
                        done.setAction(BROADCAST_PLAYLIST_LOADED);
                        done.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is made current before the broadcast, so receivers that
                        // call getCurrentPlaylist see the new one.
                        setCurrentPlaylist(loaded);
                        done.putExtra(EXTRA_FILENAME, filename);
                        done.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                        broadcastManager.sendBroadcast(done);
                    }
                }
                else
                {
                    Intent noPlaylist = new Intent();
                    noPlaylist.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    noPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells the receiver why nothing loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING as set by loadPlaylist.
                    noPlaylist.putExtra(EXTRA_STATUS, status.name());
                    noPlaylist.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(noPlaylist);
                }
            }
        }


        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // The current playlist acts as a stub that supplies the id, folder and metadata for
            // the expanded playlist.
            Playlist playlistStub = getCurrentPlaylist();

            Playlist playlist = null;
            String id;

            if (playlistStub != null)
            {
                id = playlistStub.id;
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }

            int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty string blocks saving here. An absent filename (null) still passes if
            // the save flag is true, and savePlaylist then ends with ERROR_SAVING.
            boolean saveExpandedPlaylist = !"".equals(expandedFilename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            boolean processingCancelled;

            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistStub.id);
                return;
            }
            else
            {
                if (playlistStub != null)
                {
                    Resources res = getResources();
                    if (res != null)
                    {
                        // Storing the expander in the field lets cancel and onDestroy reach it
                        // while expand runs.
                        expander = new Playlist.PlaylistExpander(playlistStub.id, playlistStub.folder);
                        if (expander != null)
                        {
                            // The four arrays are passed side by side to expand, which builds the
                            // track list from them.
                            String[] files = res.getStringArray(filesId);
                            String[] titles = res.getStringArray(titlesId);
                            String[] descriptions = res.getStringArray(descriptionsId);
                            String[] types = res.getStringArray(typesId);

                            expander.title = playlistStub.title;
                            expander.description = playlistStub.description;
                            expander.subtitle = playlistStub.subtitle;
                            expander.category = playlistStub.category;

                            playlist = expander.expand(files, titles, descriptions, types).build();
                        }
                    }
                }
            }

            // This is checked after expand returns, so a cancel during expansion discards any
            // playlist that build produced.
            processingCancelled = expander != null && expander.isCancelled();

            if (processingCancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, id);
                return;
            }
            else
            {
                if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the stub, not the expanded playlist.
                    AudioService.onPlaylistExpanded(playlistStub);

                    if (playlist != null)
                    {
                        Intent done = new Intent();
                        done.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        done.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the stub as the current playlist.
                        setCurrentPlaylist(playlist);
                        done.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(done);
                    }

                    // The save comes after the expanded broadcast. Because savePlaylist sets
                    // SAVING and then SAVED or ERROR_SAVING, the persisted status ends as a save
                    // status rather than EXPANDED.
                    if (saveExpandedPlaylist)
                    {
                        savePlaylist(playlist, expandedFilename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, id);
                }
            }
        }


        else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);

            // Whatever playlist is current gets saved. If there is none, or the filename is null
            // or empty, savePlaylist reports ERROR_SAVING.
            Playlist playlist = getCurrentPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);
        }

        else if (ACTION_CANCEL.equals(action))
        {
            // See onStartCommand()
        }
    }



    /**
     * Returns a playlist only when the load was not cancelled, did not fail and is fresh enough.
     * Otherwise it returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left
     * at LOADING after a cancel so the caller can mark it cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistStore();

        if (loader != null)
        {
            try
            {
                // The time is read before loading, so the time the load takes is not counted in
                // the playlist's age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled()
                        && !loader.hasFailed())
                {
                    // For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms before
                    // now, age exceeds maxAge and the result is STALE. A timestamp in the future
                    // gives a negative age, which is also STALE.
                    long age = now - loader.timestamp;

                    if (maxAgeMillis > 0 &&
                            (age < 0 || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (!loader.isCancelled())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }

            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }



    /**
     * On success the method returns early. Every other path, including invalid input and an
     * IOException, falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The new store replaces loader, so onDestroy sees status SAVING and leaves it
            // running.
            loader = new Playlist.PlaylistStore(playlist);

            if (loader == null)
            {
                return;
            }

            try
            {

                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }


    /**
     * Each transition is written out at once, so readStatus in other components reflects the
     * current step.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        persistStatus("STATUS", status);
    }


    private void persistStatus(String key, PlaylistStatus status)
    {
        SharedPreferences settings = getSharedPreferences(
                "syvito.somaligabay.Audio59108.PlaylistManager", MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor state = settings.edit();

            if (state != null)
            {
                state.putString(key, status.name());
                // commit writes synchronously on this worker thread, so the stored status is
                // current before the next step starts.
                state.commit();
            }
        }
    }


    /**
     * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException for a stored
     * name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(
                "syvito.somaligabay.Audio59108.PlaylistManager", MODE_PRIVATE);

        if (settings != null && settings.contains("STATUS"))
        {
            String statusName = settings.getString("STATUS", status.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }


    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    static Intent createLoadIntent(Context context, String filename)
    {
        // The explicit component routes the intent to this service. Max age 0 turns off the
        // staleness check, so a stored playlist loads no matter how old it is.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio59108_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }


    private void sendSavedBroadcast(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }


    private void sendErrorBroadcast(String filename, String id)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra carries whatever setStatus stored just before this call, which tells
        // receivers which operation failed or was cancelled.
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

}
