/*
 * Runs playlist loading, expansion and saving as queued work on an IntentService worker thread,
 * one intent at a time, and reports each outcome through local broadcasts. A playlist held in a
 * static field links the three actions: a successful load or expansion replaces it, expansion
 * builds from it, and a save writes it. Each step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so package callers can read the state through the static
 * helpers without reaching the service instance. A cancel intent is caught in onStartCommand on
 * the main thread, ahead of the queue, and flags the current store or expander, which the worker
 * checks after each step returns.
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
 * Broadcast actions are the action prefix plus broadcast.PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
 * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR, and their extras carry the filename, playlist id or
 * status name.
 */
public class Audio60195_PlaylistManager extends IntentService
{
    public Audio60195_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super( "Audio60195_PlaylistManager" );
    }

    // ------------------------------------------------------------
    
    private static Playlist currentPlaylist;
   
    /*package*/ static void setCurrentPlaylist( final Playlist playlist )
    {
        // Static, so it outlives any one service instance; onHandleIntent replaces it after a
        // successful load or expansion, and the expand and save actions read it.
        currentPlaylist = playlist;
    }    
   
    /*package*/ static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }    
   
    // ------------------------------------------------------------
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the main thread, in onStartCommand and onDestroy, writes to the store and
     * expander that the worker thread is using; loader holds whichever store the latest load or
     * save created.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent; the load and expand paths check it after their work returns.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    // ------------------------------------------------------------
    
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Local broadcasts stay inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    /**
     * Runs when the queue has drained or stopSelf is called; status is SAVING from savePlaylist
     * until the write ends, so a store created for saving is left alone, while an unfinished load
     * is marked CANCELLED.
     */
    @Override
    public void onDestroy()
    {   
        // A save operation should not be interrupted.
        //
        if ( status != PlaylistStatus.SAVING && loader != null &&
                ( loader.isPending() || loader.isRunning() ) ) 
            loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            
        // An unfinished expander is cancelled whatever the status.
        if ( expander != null && ( expander.isPending() || expander.isRunning() ) )
            expander.cancel();

        super.onDestroy();
    }

    // ------------------------------------------------------------
    
    @Override
    public int onStartCommand( final Intent intent, final int flags, final int startId )
    {
        if ( intent != null ) 
        {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while onHandleIntent is still busy with an earlier intent.
            if ( ACTION_CANCEL.equals( action ) )
            {
                cancelled = true;

                if ( loader != null )
                    loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                
                if ( expander != null )
                    expander.cancel();
                
                // The cancel intent is still passed to super below and queued; onHandleIntent does
                // nothing with it.
                stopSelf();
            }
        }

        return super.onStartCommand( intent, flags, startId );
    }
    
    // ------------------------------------------------------------       

    @Override
    protected void onHandleIntent( final Intent intent )
    {
        if ( intent != null ) 
        {
            final String action = intent.getAction();
            
            // ACTION_LOAD
            //
            if ( ACTION_LOAD.equals( action ) )
            {
                // Status goes to LOADING first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus( PlaylistStatus.LOADING );
                
                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                // Without the extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day;
                // createLoadIntent sends 0 instead.
                final long maxAgeMs = intent.getLongExtra( EXTRA_MAX_AGE_MS, DEFAULT_MAX_AGE_MS );
                
                // A null or empty name skips loading and ends with ERROR_LOADING and an error
                // broadcast.
                if ( filename != null && !"".equals( filename ) ) 
                {
                    // Note: may return null if loader was cancelled.
                    //
                    final Playlist playlist = loadPlaylist( filename, maxAgeMs );
                
                    // Cancellation is checked before the result: a cancelled load returns null
                    // from loadPlaylist with status still LOADING, and this branch turns that into
                    // CANCELLED_LOADING.
                    if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) 
                    {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    }
                    else if ( playlist != null )
                    {
                        // Send PLAYLIST_LOADED local broadcast event.
                        //
                        if ( playlist != null ) 
                        {
                            final Intent bcast = new Intent();
                            bcast.setAction( ACTION_PREFIX + "broadcast.PLAYLIST_LOADED" );
                            bcast.addCategory( Intent.CATEGORY_DEFAULT );
                            // The static playlist is replaced before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist see the loaded one.
                            currentPlaylist = playlist;  
                            bcast.putExtra( EXTRA_FILENAME, filename);
                            bcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                            broadcastManager.sendBroadcast( bcast );
                        }                       
                    }
                    else // (playlist == null)
                    {
                        // Send PLAYLIST_NOT_LOADED local broadcast event.
                        //
                        {
                            final Intent bcast = new Intent();
                            bcast.setAction( ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED" );
                            bcast.addCategory( Intent.CATEGORY_DEFAULT );
                            // This is the status loadPlaylist left behind: NOT_FOUND, STALE or
                            // ERROR_LOADING.
                            bcast.putExtra( EXTRA_STATUS, status.name() );
                            bcast.putExtra( EXTRA_FILENAME, filename );
                            broadcastManager.sendBroadcast( bcast );
                        }
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                }
            }
            
            // ACTION_EXPAND
            //
            else if ( ACTION_EXPAND.equals( action ) )
            {
                setStatus( PlaylistStatus.EXPANDING );
                
                // Expansion builds from the playlist loaded or expanded last; with none, it ends
                // with ERROR_EXPANDING and an error broadcast carrying neither filename nor id.
                final Playlist relativePlaylist = currentPlaylist;

                if ( relativePlaylist != null )
                {
                    final String id = relativePlaylist.id;
                    
                    // Each resource id defaults to 0 when its extra is missing.
                    final int nFileResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    final int nTitleResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    final int nDescResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    final int nTypeResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    
                    final String filename = intent.getStringExtra( EXTRA_FILENAME );
                    
                    // Saving after expansion needs the extra set to true and a filename that is
                    // not empty; a null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean store = !"".equals( filename ) && 
                        intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
                    
                    Playlist playlist = null;

                    // A cancel that arrived before this intent was handled stops it here, before
                    // any work.
                    if ( cancelled ) 
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, relativePlaylist.id );
                        return;
                    }
                    else if ( relativePlaylist != null )
                    {
                        final Resources res = getResources();
                    
                        if ( res != null ) 
                        {
                            // The new expander replaces the field before the arrays are read, so a
                            // cancel from now on reaches this expansion.
                            expander = new Playlist.PlaylistExpander( relativePlaylist.id, relativePlaylist.folder );
                            
                            if ( expander != null )
                            {
                                String[] files  = res.getStringArray( nFileResId );
                                String[] titles = res.getStringArray( nTitleResId );
                                String[] desc   = res.getStringArray( nDescResId );
                                String[] types  = res.getStringArray( nTypeResId );
                
                                // Title, description, subtitle and category carry over from the
                                // source playlist; expand takes the four resource arrays and build
                                // yields the new playlist.
                                expander.title = relativePlaylist.title;
                                expander.description = relativePlaylist.description;
                                expander.subtitle = relativePlaylist.subtitle;
                                expander.category = relativePlaylist.category;
                
                                playlist = expander.expand( files, titles, desc, types ).build();
                            }
                        }
                    }

                    // Note: the expansion may have been cancelled.
                    //
                    if ( expander != null && expander.isCancelled() ) 
                    {
                        // Checked before the result, so a cancelled expansion reports
                        // CANCELLED_EXPANDING even if build returned a playlist.
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, id );
                    }
                    else if ( playlist != null )
                    {                   
                        setStatus( PlaylistStatus.EXPANDED );
                        
                        // Notify the player service that the playlist was expanded.
                        //
                        AudioService.onPlaylistExpanded( relativePlaylist );

                        // Send PLAYLIST_EXPANDED local broadcast event.
                        //
                        if ( playlist != null ) 
                        {
                            final Intent bcast = new Intent();
                            bcast.setAction( ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED" );
                            bcast.addCategory( Intent.CATEGORY_DEFAULT );
                            // The expanded playlist replaces the static one before the broadcast,
                            // so the next expand or save uses it.
                            currentPlaylist = playlist;  
                            bcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                            broadcastManager.sendBroadcast( bcast );
                        }
                        
                        // Saving runs after the EXPANDED broadcast and moves status on to SAVED or
                        // ERROR_SAVING.
                        if ( store )
                            savePlaylist( playlist, filename );
                    }
                    else // (playlist == null)
                    {
                        // Reached when resources were unavailable or build returned null.
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, id );
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            }
            
            // ACTION_SAVE
            //
            else if ( ACTION_SAVE.equals( action ) )
            {
                setStatus( PlaylistStatus.SAVING );
                
                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                // savePlaylist sets SAVING again itself; with no current playlist or no filename
                // it ends in ERROR_SAVING.
                savePlaylist( currentPlaylist, filename );
            }
            
            // ACTION_CANCEL
            //
            else if ( ACTION_CANCEL.equals( action ) )
            {
                // Handled in onStartCommand.
            }
        }
    }

    // ------------------------------------------------------------     
    
    private Playlist loadPlaylist( final String filename, final long maxAgeMs ) 
    {
        Playlist playlist = null;
        
        // A new store replaces the field, so onStartCommand and onDestroy cancel this load rather
        // than an earlier one.
        loader = new Playlist.PlaylistStore();
        
        if ( loader != null )
        {
            try 
            {
                // The time is taken before the read, so a slow load does not add to the measured
                // age.
                final long now = System.currentTimeMillis();                
                loader.load( this, filename );
                
                // A cancelled load sets no status here, leaving LOADING for the caller's cancel
                // check; a failed one becomes ERROR_LOADING.
                if ( !loader.isCancelled() && !loader.hasFailed() ) 
                {
                    final long age = now - loader.timestamp;
                    
                    // With the one-day default of 86,400,000 ms and a timestamp two hours old, age
                    // is 7,200,000 and the playlist is FRESH; a timestamp in the future gives a
                    // negative age and STALE, and a maxAgeMs of 0 or less skips the age test.
                    if ( maxAgeMs <= 0L || ( age >= 0L && age <= maxAgeMs ) ) 
                    {
                        playlist = loader.getPlaylist( this );                
                        
                        // Only this branch returns a playlist; every other outcome returns null
                        // and leaves its status for onHandleIntent to broadcast.
                        setStatus( PlaylistStatus.FRESH );

                        // Notify the player service that the playlist loaded.
                        //
                        AudioService.onPlaylistLoaded( playlist );
                    }
                    else
                        setStatus( PlaylistStatus.STALE );
                }
                else if ( !loader.isCancelled() )
                    setStatus( PlaylistStatus.ERROR_LOADING );
            }
            catch ( final FileNotFoundException e )
            { 
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to report NOT_FOUND rather than ERROR_LOADING.
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch ( final IOException e )
            { 
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        
        return playlist;
    }
    
    private void savePlaylist( final Playlist playlist, final String filename ) 
    {
        // notice gathers both failure routes, bad arguments and a failed write, into one
        // ERROR_SAVING status and error broadcast.
        boolean notice = false;
        
        if ( playlist != null && filename != null && !"".equals( filename ) ) 
        {
            setStatus( PlaylistStatus.SAVING );

            // The store built for saving replaces loader; a cancel intent still sets its state to
            // CANCELLED.
            loader = new Playlist.PlaylistStore( playlist );
        
            if ( loader != null )
            {
                try
                {
                    loader.save( this, filename );
                    // SAVED and the PLAYLIST_SAVED broadcast follow only a save call that returned
                    // without throwing.
                    setStatus( PlaylistStatus.SAVED );
                    broadcastSaved( filename );
                }
                catch ( final IOException e )
                { 
                    e.printStackTrace();
                    notice = true;
                }
            }
        }
        else
            notice = true;
        
        if ( notice ) 
        {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        }
    }
    
    private void setStatus( final PlaylistStatus status )
    {
        // The field serves this instance's broadcasts and onDestroy; the stored copy serves the
        // static helpers.
        this.status = status;
        persistStatus( "STATUS", status );
    }
    
    private void persistStatus( final String name, final PlaylistStatus status )
    {
        final SharedPreferences shared = getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );

        if ( shared != null ) 
        {
            final SharedPreferences.Editor ed = shared.edit();
            
            if ( ed != null )
            {
                ed.putString( name, status.name() );
                // commit writes synchronously on the worker thread, so the stored status is
                // current before the next step runs.
                ed.commit();
            }
        }
    }
    
    /*package*/ static PlaylistStatus getStatus( final ContextWrapper wrapper )
    {
        // UNKNOWN is returned when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences shared = wrapper.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
        
        // The stored value is a name written by persistStatus, so valueOf maps it back to its
        // constant.
        if ( shared != null && shared.contains( "STATUS" ) ) 
            status = PlaylistStatus.valueOf( 
                    shared.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
        
        return status;
   }
    
    /*package*/ static boolean isExpanding( final ContextWrapper wrapper )
    {
        // Each helper reads the persisted status, so it reflects the latest setStatus call of any
        // service instance.
        return getStatus( wrapper ) == PlaylistStatus.EXPANDING;
    }

    /*package*/ static boolean isLoadingOrExpanding( final ContextWrapper wrapper )
    {
        final PlaylistStatus status = getStatus( wrapper );
        
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /*package*/ static boolean isSavingOrExpanding( final ContextWrapper wrapper )
    {
        final PlaylistStatus status = getStatus( wrapper );
        
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    // ------------------------------------------------------------
    
    public static String getActionPrefix() 
    {
        // Every broadcast action starts with this prefix, so receivers can build their filters
        // from it.
        return ACTION_PREFIX;
    }  

    /*package*/ static Intent createLoadIntent( final Context context, final String filename ) 
    {
        // The explicit component routes the intent to this service; a max age of 0 makes
        // loadPlaylist accept the stored playlist however old it is.
        Intent intent = new Intent( ACTION_LOAD, null, context, Audio60195_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        intent.putExtra( EXTRA_MAX_AGE_MS, 0L );

        return intent;
    }  
    
    // ------------------------------------------------------------
    
    private static final long DEFAULT_MAX_AGE_MS = 24 * 60 * 60 * 1000;
    
    /**
     * Name of the private preferences file that holds the STATUS key.
     */
    private static final String PREFERENCES_NAME = "syvito.somaligabay.Audio60195.PlaylistManager";
    
    private static final String ACTION_PREFIX = "syvito.somaligabay.Audio60195.PlaylistManager.";
    
    private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    /**
     * Extra keys use this prefix, which differs from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX             = "syvito.somaligabay.PlaylistManager.";
    
    private static final String EXTRA_STATUS             = EXTRA_PREFIX + "extra.STATUS";
    
    private static final String EXTRA_PLAYLIST_ID        = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String EXTRA_FILENAME           = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MS         = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";   

    private static final String EXTRA_FILES_RES_ID                 = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID                = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID          = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID           = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Read only by the expand action; defaults to false.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING         = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    // ------------------------------------------------------------
    
    private void broadcastSaved( final String filename )
    {
        // Reports a finished save with its filename.
        final Intent bcast = new Intent();
        bcast.setAction( ACTION_PREFIX + "broadcast.PLAYLIST_SAVED" );
        bcast.addCategory( Intent.CATEGORY_DEFAULT );
        bcast.putExtra( EXTRA_FILENAME, filename );
        broadcastManager.sendBroadcast( bcast );
    }
    
    private void broadcastError( final String filename, final String id )
    {
        final Intent bcast = new Intent();
        bcast.setAction( ACTION_PREFIX + "broadcast.ERROR" );
        bcast.addCategory( Intent.CATEGORY_DEFAULT );
        // status holds whatever the failing path set just before, such as CANCELLED_LOADING or
        // ERROR_SAVING, which tells receivers which operation failed.
        bcast.putExtra( EXTRA_STATUS, status.name() );
        // Filename and id are added only when known; expansion errors carry the id, load and save
        // errors the filename.
        if ( filename != null )
            bcast.putExtra( EXTRA_FILENAME, filename );
        if ( id != null )
            bcast.putExtra( EXTRA_PLAYLIST_ID, id );
        broadcastManager.sendBroadcast( bcast );                                    
    }        
}
