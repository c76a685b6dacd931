/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is caught on the main thread in onStartCommand so it can act during a
 * running task. Each step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so static helpers such as readStatus can report progress without a service
 * instance. A successful load or expand replaces the static current playlist and sends a local
 * broadcast with its id, while failures and cancellations send an ERROR broadcast with the status
 * name. Expanding builds on the current playlist, so a load has to succeed first.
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
 * <p/>
 * Supports the following commands (invoked by sending an Intent to the
 * service):
 * <ul>
 * <li>load</li>
 * <li>expand</li>
 * <li>save</li>
 * <li>cancel</li>
 * </ul>
 * The manager runs asynchronously in the background. Callers should use
 * {@link #readStatus} to know the current status and the results of the previous operation. The convenience methods are available just for
 * a simpler, boolean interface.
 * <p>
 * For most use cases, callers shall use the {@link #isLoadingOrExpanding} and
 * {@link #isSavingOrExpanding} to follow up the results. First callers send a
 * request to load, then occasionally they check
 * with isLoadingOrExpanding until the operation completes. Then they know they can query
 * for the current playlist.
 */
public class Audio48800_PlaylistManager extends IntentService 
{


	// ==============================================================
	// STATIC
	// ==============================================================


	private static Playlist currentPlaylist;

	/** Sets the current playlist */
	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}
	
	/**@return The current playlist, whatever it is. It could be null. */
	static Playlist getCurrentPlaylist()
	{
		// Null until it is set here or by a successful load or expand.
		return currentPlaylist;
	}

	
	// ==============================================================
	// NON-STATIC
	// ==============================================================


	/** Stores the current status of the manager. */
	private volatile PlaylistStatus status;

	/** Local broadcast events manager */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/** Allows to cancel loading and expanding. */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and save, and read from the main thread by onStartCommand and
	 * onDestroy to cancel it, hence volatile.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	/**
	 * Created for each expand request; the main thread may cancel it, and the expand branch checks
	 * isCancelled after expand returns.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;


	public Audio48800_PlaylistManager() 
	{
		// The name passed to super names the worker thread. The status starts as UNKNOWN in memory
		// only, so readStatus keeps returning the last persisted value until the first setStatus
		// call.
		super("Audio48800_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Obtained here because the service's Context is only usable once onCreate runs; every
		// broadcast method depends on it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy()
	{
		// If a task is still running, cancel it.
		if( status != PlaylistStatus.SAVING )
		{
			// While the status is SAVING the store is left to finish; otherwise a pending or
			// running store is marked cancelled.
			if( playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()) )
				playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
		}

		if( playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()) )
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if( intent != null )
		{
			final String action = intent.getAction();
			// Cancel is handled here on the main thread because onHandleIntent takes intents one
			// at a time, so a queued cancel would only run after the task it targets had finished.
			if( "syvito.somaligabay.Audio48800.PlaylistManager.action.CANCEL".equals( action ) )
			{
				cancelled = true;
				if( playlistStore != null )
					playlistStore.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
				if( playlistExpander != null )
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// Every intent, cancel included, is still queued, and the cancel branch in onHandleIntent
		// does nothing.
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if( intent != null )
		{
			final String action = intent.getAction();
			if( "syvito.somaligabay.Audio48800.PlaylistManager.action.LOAD".equals( action ) )
			{
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( "syvito.somaligabay.PlaylistManager.extra.FILENAME" );
				// Without the extra the maximum age is 86400000 ms, that is 24 hours;
				// createLoadIntent sends 0, which accepts a stored playlist of any age.
				final long maxAgeMs = intent.getLongExtra( "syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
				if( filename == null || "".equals( filename ) )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
					return;
				}
				Playlist playlist = loadPlaylist( filename, maxAgeMs );
				// loadPlaylist returns null on cancel without setting a status, so all three
				// cancel sources are checked here and this branch sets CANCELLED_LOADING.
				if( cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
				    (playlistExpander != null && playlistExpander.isCancelled()) )
				{
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( filename, null );
				}
				else if( playlist != null )
				{
					if (playlist != null)
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( "syvito.somaligabay.Audio48800.PlaylistManager.broadcast.PLAYLIST_LOADED" );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// The status stays as loadPlaylist set it, FRESH, and the playlist becomes
						// current before the broadcast so receivers can fetch it with
						// getCurrentPlaylist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra( "syvito.somaligabay.PlaylistManager.extra.FILENAME", filename );
						broadcastIntent.putExtra( "syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
						broadcastManager.sendBroadcast( broadcastIntent );
					}
				}else
				{
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( "syvito.somaligabay.Audio48800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell why nothing loaded.
					broadcastIntent.putExtra( "syvito.somaligabay.PlaylistManager.extra.STATUS", status.name() );
					broadcastIntent.putExtra( "syvito.somaligabay.PlaylistManager.extra.FILENAME", filename );
					broadcastManager.sendBroadcast( broadcastIntent );
				}
			}
			else if( "syvito.somaligabay.Audio48800.PlaylistManager.action.EXPAND".equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );
				final Playlist previousPlaylist = currentPlaylist;
				if( previousPlaylist != null )
				{
					final String previousPlaylistId = previousPlaylist.id;

					Playlist playlist = null;

					final int filesResId = intent.getIntExtra( "syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID", 0 );
					final int titlesResId = intent.getIntExtra( "syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID", 0 );
					final int descriptionsResId = intent.getIntExtra( "syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					final int trackTypesResId = intent.getIntExtra( "syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );

					final String filename = intent.getStringExtra( "syvito.somaligabay.PlaylistManager.extra.FILENAME" );
					// Saving afterwards needs SAVE_AFTER_EXPANDING set to true and a filename that
					// is not empty; a null filename passes this test and savePlaylist then ends
					// with ERROR_SAVING.
					boolean saveAfterExpand = (!"".equals( filename )) && intent.getBooleanExtra( "syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
					// A cancel that arrived before this point ends the request before any expander
					// is created.
					if( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, previousPlaylist.id );
						return;
					}
					else if( previousPlaylist != null )
					{
						final Resources resources = getResources();
						if( resources != null )
						{
							// The expander starts from the previous playlist's id and folder, and
							// its title, description, subtitle and category are copied over below
							// before expand runs.
							playlistExpander = new Playlist.PlaylistExpander( previousPlaylist.id, previousPlaylist.folder );
							if( playlistExpander != null )
							{
								// Load the arrays from resources
								final String[] filesArray = resources.getStringArray( filesResId );
								final String[] titlesArray = resources.getStringArray( titlesResId );
								final String[] descriptionsArray = resources.getStringArray( descriptionsResId );
								final String[] trackTypesArray = resources.getStringArray( trackTypesResId );

								playlistExpander.title = previousPlaylist.title;
								playlistExpander.description = previousPlaylist.description;
								playlistExpander.subtitle = previousPlaylist.subtitle;
								playlistExpander.category = previousPlaylist.category;

								playlist = playlistExpander.expand( filesArray, titlesArray, descriptionsArray, trackTypesArray ).build();
							}
						}
					}

					// The expander's own flag is checked first, so a cancel that reached it wins
					// over any playlist that was built.
					if( playlistExpander != null && playlistExpander.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, previousPlaylistId );
					}
					else if( playlist != null )
					{
						setStatus( PlaylistStatus.EXPANDED );
						// AudioService receives the playlist that was current before expansion,
						// not the new one.
						AudioService.onPlaylistExpanded( previousPlaylist );
						if( playlist != null )
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( "syvito.somaligabay.Audio48800.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							currentPlaylist = playlist;
							broadcastIntent.putExtra( "syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
							broadcastManager.sendBroadcast( broadcastIntent );
						}
						if( saveAfterExpand )
						{
							// Runs on the same worker thread before the next queued intent and
							// moves the status from EXPANDED to SAVING, then SAVED or
							// ERROR_SAVING.
							savePlaylist( playlist, filename );
						}
					}
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, previousPlaylistId );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if( "syvito.somaligabay.Audio48800.PlaylistManager.action.SAVE".equals( action ) )
			{
				// Set here so readers see SAVING even when savePlaylist rejects its arguments and
				// goes straight to ERROR_SAVING.
				setStatus( PlaylistStatus.SAVING );
				savePlaylist( currentPlaylist, intent.getStringExtra( "syvito.somaligabay.PlaylistManager.extra.FILENAME" ) );
			}
			else if( "syvito.somaligabay.Audio48800.PlaylistManager.action.CANCEL".equals( action ) )
			{
				// Cancellation is handled in onStartCommand.
			}

		}
	}

	/**
	 * Returns null on cancel, failure, a stale file, a missing file or an IOException. Each of
	 * these except cancel sets its own status.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMs )
	{
		playlistStore = new Playlist.PlaylistStore();
		Playlist result = null;
		if( playlistStore != null )
		{
			try
			{
				// The time is taken before loading, so the age is measured from when the request
				// started.
				final long now = System.currentTimeMillis();
				
				playlistStore.load( this, filename );

				if( playlistStore.isCancelled() )
					return null;
				if( playlistStore.hasFailed() )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					return null;
				}

				// For example, with maxAgeMs 86400000 and a timestamp 3600000 ms before now, age
				// is 3600000 and the playlist is fresh; a future timestamp gives a negative age,
				// which is stale unless maxAgeMs is 0 or less.
				final long age = now - playlistStore.timestamp;
				// A non-positive maximum age accepts any stored playlist.
				final boolean isFresh = maxAgeMs <= 0 || (age >= 0 && age <= maxAgeMs);

				if( isFresh )
				{
					// Construct a playlist from the loaded PlaylistStore.
					result = playlistStore.getPlaylist( this );
					setStatus( PlaylistStatus.FRESH );
					AudioService.onPlaylistLoaded( result );
				}
				else
				{
					setStatus( PlaylistStatus.STALE );
				}
			}
			catch( FileNotFoundException e )
			{
				// FileNotFoundException must be caught before IOException, its superclass, or the
				// second catch would be unreachable and not compile.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch( IOException e )
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return result;
	}

	private void savePlaylist( Playlist playlist, String filename )
	{
		if( playlist != null && filename != null && !"".equals( filename ) )
		{
			setStatus( PlaylistStatus.SAVING );
			// The new store replaces the field while the status is SAVING, so onDestroy leaves it
			// running.
			playlistStore = new Playlist.PlaylistStore( playlist );
			if( playlistStore == null )
				return;
			try
			{
				playlistStore.save( this, filename );
				setStatus( PlaylistStatus.SAVED );
				broadcastSaved( filename );
				// Returning here skips the error report below, which invalid arguments and an
				// IOException reach.
				return;
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}

	private void setStatus( PlaylistStatus aStatus )
	{
		status = aStatus;
		// Every change is persisted so that the static readStatus, called from other components,
		// sees the worker thread's progress.
		persistStatus( "STATUS", aStatus );
	}


	// ==============================================================
	// UTILITY METHODS
	// ==============================================================


	/**
	 * Persists a value to the manager's shared preferences.
	 *
	 * @param key   The key to change
	 * @param value The value to change to
	 */
	private void persistStatus( final String key, final PlaylistStatus value )
	{
		final SharedPreferences preferences = getSharedPreferences( "syvito.somaligabay.Audio48800.PlaylistManager", Context.MODE_PRIVATE );
		if( preferences != null )
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if( editor != null )
			{
				// Store in shared preferences.
				editor.putString( key, value.name() );
				// commit writes synchronously, so the stored status is in place before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Reads only the persisted value and returns UNKNOWN when none has been written.
	 */
	static PlaylistStatus readStatus( ContextWrapper aContext )
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = aContext.getSharedPreferences( "syvito.somaligabay.Audio48800.PlaylistManager", Context.MODE_PRIVATE );
		if( preferences != null )
			if( preferences.contains( "STATUS" ) )
				result = PlaylistStatus.valueOf( preferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		return result;
	}

	static boolean isExpanding( ContextWrapper aContext )
	{
		return readStatus( aContext ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( ContextWrapper aContext )
	{
		final PlaylistStatus status = readStatus( aContext );
		// A finished load leaves FRESH, STALE, NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING, so
		// false means no load or expand is in progress.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper aContext )
	{
		final PlaylistStatus status = readStatus( aContext );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent( Context aContext, String filename )
	{
		final Intent intent = new Intent( "syvito.somaligabay.Audio48800.PlaylistManager.action.LOAD", null, aContext, Audio48800_PlaylistManager.class );
		intent.putExtra( "syvito.somaligabay.PlaylistManager.extra.FILENAME", filename );
		intent.putExtra( "syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
		return intent;
	}

	private void broadcastSaved( String filename )
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( "syvito.somaligabay.Audio48800.PlaylistManager.broadcast.PLAYLIST_SAVED" );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( "syvito.somaligabay.PlaylistManager.extra.FILENAME", filename );
		broadcastManager.sendBroadcast( broadcastIntent );
	}

	private void broadcastError( String filename, String playlistId )
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( "syvito.somaligabay.Audio48800.PlaylistManager.broadcast.ERROR" );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		// The status name lets one ERROR action cover load, expand and save failures and
		// cancellations; filename and playlist id are added only when known.
		broadcastIntent.putExtra( "syvito.somaligabay.PlaylistManager.extra.STATUS", status.name() );
		if( filename != null )
			broadcastIntent.putExtra( "syvito.somaligabay.PlaylistManager.extra.FILENAME", filename );
		if( playlistId != null )
			broadcastIntent.putExtra( "syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		broadcastManager.sendBroadcast( broadcastIntent );
	}

	/**
	 * @return the prefix of the manager's action and broadcast names
	 */
	public static String getActionPrefix()
	{
		// Action and broadcast names here begin with this prefix, but extra keys use
		// syvito.somaligabay.PlaylistManager.extra. instead.
		return "syvito.somaligabay.Audio48800.PlaylistManager.";
	}
}
