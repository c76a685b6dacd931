/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. ACTION_LOAD reads a
 * stored playlist and checks its age. ACTION_EXPAND builds a fuller playlist from the current one
 * plus four string-array resources. ACTION_SAVE writes the current playlist to a file. Each step
 * records a PlaylistStatus in a volatile field and in private shared preferences, so the static
 * helpers can read progress from any context. The static currentPlaylist links the steps: load and
 * expand set it, and save and expand read it, so both need a playlist left by an earlier load or
 * expand.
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
 * {@link IntentService} that loads, expands and saves playlists on a worker thread
 * and reports the results through local broadcasts.
 */
public class Audio59104_PlaylistManager extends IntentService
{
    /**
     * Static so the field initializers below can call it while the class initializes; the extra
     * names use their own fixed prefix instead.
     */
    public static String getActionPrefix()
    {
        return "syvito.somaligabay.Audio59104.PlaylistManager.";
    }

    // actions
    public static final String ACTION_LOAD 			= getActionPrefix() + "action.LOAD";
    public static final String ACTION_SAVE 			= getActionPrefix() + "action.SAVE";
    public static final String ACTION_EXPAND 		= getActionPrefix() + "action.EXPAND";
    /**
     * Intercepted in onStartCommand rather than onHandleIntent, because the worker thread handles
     * one queued intent at a time and a queued cancel would only run after the work it should
     * stop.
     */
    public static final String ACTION_CANCEL 		= getActionPrefix() + "action.CANCEL";

    // extras
    public static final String EXTRA_FILENAME 					= "syvito.somaligabay.PlaylistManager.extra.FILENAME";
    /**
     * A missing extra defaults to one day (1000*60*60*24 = 86,400,000 ms); a value of 0 or less
     * turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS 			= "syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID 				= "syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID 				= "syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID 		= "syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID 		= "syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID 				= "syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS 					= "syvito.somaligabay.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING		= "syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // broadcast events
    public static String BROADCAST_PLAYLIST_LOADED 		= getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static String BROADCAST_PLAYLIST_SAVED 		= getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static String BROADCAST_PLAYLIST_EXPANDED 	= getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static String BROADCAST_PLAYLIST_NOT_LOADED 	= getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static String BROADCAST_ERROR 				= getActionPrefix() + "broadcast.ERROR";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept in fields so onStartCommand and onDestroy, which run on the main thread, can stop the
     * task the worker thread is running; volatile makes each new instance visible across threads.
     */
    private volatile Playlist.PlaylistStore store = null;
    private volatile Playlist.PlaylistExpander builder = null;
    private volatile boolean cancelled = false;

    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent, so the broadcast
     * helpers never see null.
     */
    private LocalBroadcastManager broadcastManager = null;

    // The most recently loaded or expanded playlist, shared with the indexer (AudioService)
    // through the static setter and getter below.
    private static Playlist currentPlaylist = null;

    static void setCurrentPlaylist(Playlist value)
    {
        currentPlaylist = value;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public Audio59104_PlaylistManager()
    {
        // The name given to super names the worker thread.
        super("Audio59104_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While status is SAVING the store is left alone, so a write in progress is not flagged
        // cancelled; a loading store is stopped by setting its state field directly.
        if (status != PlaylistStatus.SAVING && store != null )
            if( store.isPending() || store.isRunning() )
                // stop the loader task
                store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;

        if (builder != null)
            if (builder.isPending() || builder.isRunning())
                builder.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (store != null)
                    // stop the loader task
                    store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;

                if (builder != null)
                    builder.cancel();

                // Asks the service to stop; onDestroy then runs the same cancellation checks
                // again.
                stopSelf();
            }
        }

        // Every intent, ACTION_CANCEL included, still goes to super, which queues it for
        // onHandleIntent; there ACTION_CANCEL matches no branch and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                Playlist playlist = null;

                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if( filename != null && !"".equals(filename) )
                {
                    playlist = loadPlaylist(filename, maxAgeMilliSeconds);

                    // Checked after loadPlaylist returns, because a cancel arrives from the main
                    // thread while the load runs; a cancelled load returns null and leaves status
                    // at LOADING, which is replaced here.
                    if( cancelled || ( store != null && store.isCancelled() ) ||
                            (builder != null && builder.isCancelled()) )
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if( playlist != null )
                    {
                        // Send a broadcast message to let any applications or views know
                        // that a playlist has been loaded.
                        if( playlist != null )
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction( Audio59104_PlaylistManager.BROADCAST_PLAYLIST_LOADED );
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

                            // Set before the broadcast so a receiver that calls getCurrentPlaylist
                            // gets the new playlist.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Status stays FRESH, as set by loadPlaylist.
                        return;
                    }
                    else if( playlist == null )
                    {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction( Audio59104_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED );
                        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

                        // The status tells why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // send error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist the last load or expand left; if none, savePlaylist ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                Playlist playlist = currentPlaylist;

                savePlaylist(playlist, filename);
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // the loaded master playlist that is to be expanded
                Playlist pl = currentPlaylist;
                Playlist expanded = null;

                // Without a loaded playlist there is nothing to expand.
                if( pl == null )
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = pl.id;

                // Each resource ID defaults to 0 when the extra is missing.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename forces saveAfterExpanding to false whatever the extra says. A
                // null filename still reads the extra, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) ?
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                if( cancelled )
                {
                    // reported as cancelled, and nothing more
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                    return;
                }
                else
                {
                    Resources res = getResources();

                    if (res != null)
                    {
                        // Stored in the field before expanding so onStartCommand can cancel it
                        // partway through.
                        builder = new Playlist.PlaylistExpander(pl.id, pl.folder);

                        if (builder != null)
                        {
                            String[] convenience_files = res.getStringArray(filesResId);
                            String[] convenience_titles = res.getStringArray(titlesResId);
                            String[] convenience_descriptions = res.getStringArray(descriptionsResId);
                            String[] convenience_trackTypes = res.getStringArray(trackTypesResId);

                            // copy the master playlist's details to the expanded playlist
                            builder.title = pl.title;
                            builder.description = pl.description;
                            builder.subtitle = pl.subtitle;
                            builder.category = pl.category;

                            expanded = builder.expand(convenience_files, convenience_titles, convenience_descriptions, convenience_trackTypes).build();
                        }
                    }
                }

                // Checked before the result, so a cancelled expansion reports CANCELLED_EXPANDING
                // even if build returned a playlist.
                if( ( builder != null && builder.isCancelled() ) )
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expanded != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Receives the master playlist pl, not the expanded one.
                    AudioService.onPlaylistExpanded(pl);

                    // Send a broadcast message to let any applications or views know
                    // that a playlist has been expanded.
                    if( expanded != null )
                    {
                        // has to be done prior to broadcast
                        currentPlaylist = expanded;

                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction( Audio59104_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED );
                        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // used to save the expanded playlist under a new filename
                    if( saveAfterExpanding )
                        savePlaylist(expanded, filename);
                }
                else if (expanded == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }

        }
    }

    /**
     * Returns a playlist only when the load succeeds and passes the age check. Otherwise it
     * returns null and leaves the reason in status: STALE, NOT_FOUND or ERROR_LOADING, or LOADING
     * unchanged if cancelled.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSeconds)
    {
        Playlist p = null;

        // Each load gets a new store, replacing the field that onStartCommand and onDestroy flag
        // as cancelled.
        store = new Playlist.PlaylistStore();

        if( store != null )
            try
            {
                // Taken before loading, so time spent reading the file does not count toward the
                // playlist's age.
                final long start = System.currentTimeMillis();
                store.load( this, filename );

                if (!store.isCancelled() && !store.hasFailed())
                {
                    // Example: with the one-day default of 86,400,000 ms, a timestamp 90,000,000
                    // ms before start gives STALE. A timestamp after start gives a negative age,
                    // which is also STALE. With maxAge 0 any timestamp is accepted.
                    final long playlistTime = start - store.timestamp;
                    if( maxAgeMilliSeconds > 0 && // an age limit was given and is exceeded
                            (playlistTime < 0L || playlistTime > maxAgeMilliSeconds) )
                        // expired and needs to be updated
                        setStatus(PlaylistStatus.STALE);
                    else
                    {
                        // Only a fresh playlist is taken from the store and returned.
                        p = store.getPlaylist( this );
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(p);
                    }
                }
                else if( !store.isCancelled() )
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch( FileNotFoundException e )
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch( IOException e )
            {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        return p;
    }

    private void savePlaylist(final Playlist playlist, final String filename)
    {
        boolean error = false;

        if( playlist != null && filename != null && !"".equals(filename) )
        {
            setStatus(PlaylistStatus.SAVING);

            // A store wrapping the playlist to write replaces the field; because status is SAVING,
            // onDestroy leaves it running.
            store = new Playlist.PlaylistStore(playlist);
            if( store != null )
            {
                try
                {
                    store.save( this, filename );
                    setStatus(PlaylistStatus.SAVED);
                    // The SAVED status is set before the broadcast, so receivers that query
                    // getStatus see it.
                    broadcastSaved(filename);
                    return;
                }
                catch( IOException e )
                {
                    e.printStackTrace();

                    error = true;
                }
            }
        }

        // Reached only when the save threw or the input was invalid, since a successful save
        // returns above.
        if( error || ( filename == null || "".equals( filename ) ) || playlist == null )
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Must run before broadcastError, which puts the status field into the error broadcast.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        saveStatus( "STATUS", status );
    }

    private void saveStatus( final String key, final PlaylistStatus status )
    {
        // The same preferences name is read by getStatus; the two must match.
        SharedPreferences prefs = getSharedPreferences( "syvito.somaligabay.Audio59104.PlaylistManager", MODE_PRIVATE );
        if( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null )
            {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling thread, the worker thread here, so
                // the stored status is current when setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted value rather than the field, so callers need no service instance; it
     * returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus( final ContextWrapper ctx )
    {
        final SharedPreferences prefs = ctx.getSharedPreferences( "syvito.somaligabay.Audio59104.PlaylistManager", MODE_PRIVATE );
        if (prefs != null && prefs.contains("STATUS"))
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return PlaylistStatus.UNKNOWN;
    }

    static boolean isExpanding( final ContextWrapper ctx )
    {
        // True only while an expansion is recorded as in progress.
        return getStatus( ctx ) == PlaylistStatus.EXPANDING ? true : false;
    }

    static boolean isLoadingOrExpanding( final ContextWrapper ctx )
    {
        final PlaylistStatus status = getStatus( ctx );
        // True while a load or an expansion is recorded as in progress.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ? true : false;
    }

    static boolean isSavingOrExpanding( final ContextWrapper ctx )
    {
        final PlaylistStatus status = getStatus( ctx );
        // True while a save or an expansion is recorded as in progress.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ? true : false;
    }

    static Intent createLoadIntent( final Context ctx, final String playlist )
    {
        final Intent intent = new Intent( ACTION_LOAD, null, ctx, Audio59104_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlist);
        // A max age of 0 turns the age check off, so a load started this way accepts a stored
        // playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L );
        return intent;
    }

    private void broadcastSaved(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction( Audio59104_PlaylistManager.BROADCAST_PLAYLIST_SAVED );
        intent.addCategory( Intent.CATEGORY_DEFAULT );

        // The filename lets receivers tell which save finished.
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The current status is always included, while filename and id are added only when non-null;
     * expand errors pass a null filename, and load and save errors pass a null id.
     */
    private void broadcastError(final String filename, final String id)
    {
        final Intent intent = new Intent();
        intent.setAction( Audio59104_PlaylistManager.BROADCAST_ERROR );
        intent.addCategory( Intent.CATEGORY_DEFAULT );

        intent.putExtra(EXTRA_STATUS, status.name() );

        if( filename != null )
            intent.putExtra(EXTRA_FILENAME, filename);

        if( id != null )
            intent.putExtra(EXTRA_PLAYLIST_ID, id);

        broadcastManager.sendBroadcast(intent);
    }
}
