/*
 * Keeps one playlist in a static field and serves three jobs on it. LOAD reads a saved playlist
 * from a file and checks its age, EXPAND rebuilds the current playlist from four string-array
 * resources, and SAVE writes the current playlist to a file. onHandleIntent dispatches on the
 * action, and each job passes through setStatus and one of the broadcast helpers; loads and
 * expansions also notify AudioService. CANCEL works differently: onStartCommand sets the cancelled
 * flag and flags the live loader or expander at once, and the worker checks those flags after each
 * load or expand.
 */
package syvito.somaligabay;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * each outcome through a local broadcast. Every status change is also written to
 * SharedPreferences, so other components can query it through readStatus.
 */
public
class Audio59226_PlaylistManager
  extends
    IntentService
  {
    /**
     * Returns a constant. It is not derived from the class or package at run time.
     */
    public static
    String getActionPrefix()
      {
        // Every ACTION_ constant, including the broadcast actions, starts with this prefix. The
        // EXTRA_KEY_ constants do not, because they lack the Audio59226 segment.
        return "syvito.somaligabay.Audio59226.PlaylistManager.";
      }

    /**
     * The action string selects the job in onHandleIntent. In this class, only createLoadIntent
     * builds an intent with it.
     */
    private static final
    String ACTION_LOAD
      =   "syvito.somaligabay.Audio59226"
        + ".PlaylistManager.action.LOAD";
    /**
     * Saves currentPlaylist to the file named by EXTRA_KEY_FILENAME.
     */
    private static final
    String ACTION_SAVE
      =   "syvito.somaligabay.Audio59226"
        + ".PlaylistManager.action.SAVE";
    /**
     * Expands currentPlaylist, not a playlist named in the intent.
     */
    private static final
    String ACTION_EXPAND
      =   "syvito.somaligabay.Audio59226"
        + ".PlaylistManager.action.EXPAND";
    /**
     * Checked in onStartCommand on the main thread before queueing. onHandleIntent matches it only
     * to do nothing.
     */
    private static final
    String ACTION_CANCEL
      =   "syvito.somaligabay.Audio59226"
        + ".PlaylistManager.action.CANCEL";

    /**
     * This preference file holds only the "STATUS" key, written by persistStatus and read by
     * readStatus.
     */
    private static final
    String SHARED_PREFERENCES_NAME
      =   "syvito.somaligabay.Audio59226"
        + ".PlaylistManager";

    /**
     * Holds the name of a PlaylistStatus constant as a string. It appears on the NOT_LOADED and
     * ERROR broadcasts only.
     */
    private static final
    String EXTRA_KEY_STATUS
      =   "syvito.somaligabay"
        + ".PlaylistManager.extra.STATUS";
    /**
     * Read from LOAD, EXPAND and SAVE intents. Written to LOADED, NOT_LOADED and SAVED broadcasts,
     * and to ERROR broadcasts when not null.
     */
    private static final
    String EXTRA_KEY_FILENAME
      =   "syvito.somaligabay"
        + ".PlaylistManager.extra.FILENAME";
    /**
     * Outgoing only: the id of the playlist that was loaded or expanded, or that an expand failed
     * on.
     */
    private static final
    String EXTRA_KEY_PLAYLIST_ID
      =   "syvito.somaligabay"
        + ".PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A long in milliseconds, compared with the stored playlist's age in loadPlaylist. A value of
     * 0 or less turns the check off.
     */
    private static final
    String EXTRA_KEY_MAX_AGE_MILLISECS
      =   "syvito.somaligabay"
        + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The four resource ids name string arrays handed to PlaylistExpander.expand in the order
     * files, titles, descriptions, track types.
     */
    private static final
    String EXTRA_KEY_FILES_RES_ID
      =   "syvito.somaligabay"
        + ".PlaylistManager.extra.FILES_RES_ID";
    private static final
    String EXTRA_KEY_TITLES_RES_ID
      =   "syvito.somaligabay"
        + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final
    String EXTRA_KEY_DESCRIPTIONS_RES_ID
      =   "syvito.somaligabay"
        + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final
    String EXTRA_KEY_TRACK_TYPES_RES_ID
      =   "syvito.somaligabay"
        + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Boolean, default false. When true, a successful EXPAND goes on to savePlaylist with the
     * FILENAME extra.
     */
    private static final
    String EXTRA_KEY_SAVE_AFTER_EXPANDING
      =   "syvito.somaligabay.PlaylistManager.extra" +
          ".SAVE_AFTER_EXPANDING";

    /**
     * These go out through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in this
     * process get them.
     */
    private static final
    String ACTION_BROADCAST_PLAYLIST_LOADED
      =   "syvito.somaligabay.Audio59226"
        + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent after a successful expand, with the new playlist's id.
     */
    private static final
    String ACTION_BROADCAST_PLAYLIST_EXPANDED
      =   "syvito.somaligabay.Audio59226"
        + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final
    String ACTION_BROADCAST_PLAYLIST_SAVED
      =   "syvito.somaligabay.Audio59226"
        + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Sent when LOAD ends without a playlist and without any cancellation. The STATUS extra tells
     * why.
     */
    private static final
    String ACTION_BROADCAST_PLAYLIST_NOT_LOADED
      =   "syvito.somaligabay.Audio59226"
        + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Sent for failures and cancellations of all three jobs. The STATUS extra says which.
     */
    private static final
    String ACTION_BROADCAST_ERROR
      =   "syvito.somaligabay.Audio59226"
        + ".PlaylistManager.broadcast.ERROR";

    /**
     * Android creates services through a public no-argument constructor, so this one must stay.
     */
    public
    Audio59226_PlaylistManager()
      {
        // This is the name given to the IntentService worker thread.
        super("Audio59226_PlaylistManager");
      }

    /**
     * Static, so the playlist outlives each short-lived service instance. The worker thread
     * replaces it only after a successful load or expand.
     */
    private static
    Playlist            currentPlaylist;

    /**
     * Installs a playlist for a later EXPAND or SAVE, without any status change or broadcast.
     */
    static
    void setCurrentPlaylist(Playlist playlist)
      {
        currentPlaylist
          = playlist;
      }

    /**
     * Null until a successful load, a successful expand or setCurrentPlaylist stores a playlist.
     */
    static
    Playlist getCurrentPlaylist()
      {
        return currentPlaylist;
      }

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile
    PlaylistStatus      status
      = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by a CANCEL intent and never reset. Every later LOAD or EXPAND
     * handled by this instance then reports as cancelled.
     */
    private volatile
    boolean             cancelled;

    /**
     * Replaced by every load and every save. Kept in a field so CANCEL and onDestroy can flag it
     * while the worker is using it.
     */
    private volatile
    Playlist.PlaylistStore
                        playlistLoader;

    /**
     * Created anew for each EXPAND that reaches expansion and never cleared. A cancelled expander
     * therefore stays visible to the cancellation check in later LOAD requests handled by this
     * instance.
     */
    private volatile
    Playlist.PlaylistExpander
                        playlistExpander;

    /**
     * Set in onCreate and used by every broadcast helper on the worker thread.
     */
    private
    LocalBroadcastManager
                        broadcaster;

    /**
     * The broadcaster must exist before the first intent is handled, because every handler path
     * ends in a broadcast.
     */
    @Override
    public
    void onCreate()
      {
        // super.onCreate starts the IntentService worker thread that runs onHandleIntent.
        super.onCreate();

        broadcaster
          = LocalBroadcastManager
              .getInstance( this );
      }

    /**
     * A loader is left unflagged while the status is SAVING, so a save in progress is not asked to
     * stop. A pending or running expander is always cancelled.
     */
    @Override
    public
    void onDestroy()
      {
        // The isPending or isRunning test limits the flag to a loader that has not yet finished.
        if (    status
                  != PlaylistStatus.SAVING
             &&
                playlistLoader != null
             && (
                    playlistLoader.isPending()
                  ||
                    playlistLoader.isRunning()
                 )
             )
          {
            // Flag the playlist loader to cancel loading.
            playlistLoader.state
              = Playlist.PlaylistStore.LoaderState.CANCELLED;
          }

        // An expander that has already finished is left alone.
        if (    playlistExpander != null
             && (
                    playlistExpander.isPending()
                  ||
                    playlistExpander.isRunning()
                 )
           )
          {
            // Flag the playlist expander to cancel expanding.
            playlistExpander.cancel();
          }

        // Called last, so both flags are set before IntentService stops its worker.
        super.onDestroy();
      }

    /**
     * This runs on the main thread before the intent is queued. CANCEL is acted on here because
     * onHandleIntent handles intents one at a time and would see CANCEL only after the current job
     * ends.
     */
    @Override
    public
    int onStartCommand(
          Intent    intent,
          int       flags,
          int       startId
        )
      {
        if (    intent != null
             && ACTION_CANCEL.equals(
                    intent.getAction()
                  )
           )
          {
            // The flag is set first, so the worker's later checks see the cancel even if no loader
            // or expander exists yet.
            cancelled
              = true;

            if (playlistLoader != null)
              {
                // Flag the playlist loader to cancel loading.
                playlistLoader.state
                  = Playlist.PlaylistStore.LoaderState.CANCELLED;
              }

            if (playlistExpander != null)
              {
                // Flag the playlist expander to cancel expanding.
                playlistExpander.cancel();
              }

            // The CANCEL intent is still handed to super below and queued, and onHandleIntent
            // treats it as a no-op.
            stopSelf();
          }

        // IntentService queues the intent for onHandleIntent here, CANCEL included. Example: a
        // CANCEL arriving during a LOAD sets the flags now, and its queued copy reaches
        // onHandleIntent only after that LOAD ends, where it does nothing.
        return super.onStartCommand(
                          intent, flags, startId
                        );
      }

    /**
     * Runs on the worker thread and dispatches on the action; an unknown action does nothing. Each
     * branch sets a working status first and ends with a final status and a broadcast, unless an
     * exception such as a missing resource escapes.
     */
    @Override
    protected
    void onHandleIntent(Intent intent)
      {
        // A null intent is ignored.
        if (intent != null)
          {
            final String action
              = intent.getAction();

            if (ACTION_LOAD.equals(action))
              {
                // Stored before the filename is checked, so readStatus reports LOADING even for a
                // request that fails at once.
                setStatus
                  (
                    PlaylistStatus.LOADING
                  );

                // The same string goes back in every broadcast this branch sends.
                final String filename
                  = intent.getStringExtra
                      (
                        EXTRA_KEY_FILENAME
                      );

                // When the extra is absent, the limit is 86400000 ms, which is 24 h.
                // createLoadIntent passes 0, which turns the age check off.
                final long checkFreshMilliseconds
                  = intent.getLongExtra
                      (
                        EXTRA_KEY_MAX_AGE_MILLISECS,
                        86400000L
                      );

                // A null or empty filename skips loading and reports ERROR_LOADING. When the
                // filename is null, the error broadcast carries no filename extra.
                if (    filename != null
                     && !"".equals(filename)
                   )
                  {
                    // loadPlaylist installs a new playlistLoader, so the check below looks at the
                    // loader this call used, plus the shared cancelled flag and any earlier
                    // expander.
                    final Playlist playlist
                      = loadPlaylist
                          (
                            filename,
                            checkFreshMilliseconds
                          );

                    // Any cancellation, whether the flag, the loader or the expander, suppresses
                    // the result and reports CANCELLED_LOADING, even when a playlist was loaded.
                    // In that case loadPlaylist has already called AudioService.onPlaylistLoaded.
                    if (    !cancelled
                         && (
                                playlistLoader == null
                              ||
                                !playlistLoader.isCancelled()
                            )
                         && (
                                playlistExpander == null
                              ||
                                !playlistExpander.isCancelled()
                            )
                       )
                      {
                        // currentPlaylist is replaced only on this path. NOT_LOADED and cancelled
                        // loads keep the previous playlist, which a later EXPAND or SAVE then
                        // uses.
                        if (playlist != null)
                          {
                            if (playlist != null)
                              {
                                final Intent broadcast
                                  = new Intent();

                                broadcast
                                  .setAction
                                    (
                                      ACTION_BROADCAST_PLAYLIST_LOADED
                                    );

                                broadcast
                                  .addCategory
                                    (
                                      Intent.CATEGORY_DEFAULT
                                    );

                                // Replaced before the broadcast, so receivers calling
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;

                                broadcast.putExtra
                                  (
                                    EXTRA_KEY_FILENAME,
                                    filename
                                  );

                                broadcast.putExtra
                                  (
                                    EXTRA_KEY_PLAYLIST_ID,
                                    playlist.id
                                  );

                                broadcaster
                                  .sendBroadcast
                                    (
                                      broadcast
                                    );
                              }
                          }
             else         {
                            // Reached when loadPlaylist returned null and nothing was cancelled.
                            final Intent broadcast
                              = new Intent();

                            broadcast
                              .setAction
                                (
                                  ACTION_BROADCAST_PLAYLIST_NOT_LOADED
                                );

                            broadcast
                              .addCategory
                                (
                                  Intent.CATEGORY_DEFAULT
                                );

                            // The status here is whatever loadPlaylist left: NOT_FOUND, STALE or
                            // ERROR_LOADING.
                            broadcast.putExtra
                              (
                                EXTRA_KEY_STATUS,
                                status.name()
                              );

                            broadcast.putExtra
                              (
                                EXTRA_KEY_FILENAME,
                                filename
                              );

                            broadcaster
                              .sendBroadcast
                                (
                                  broadcast
                                );
                          }
                      }
         else         {
                        // Overwrites whatever status loadPlaylist set, FRESH included.
                        setStatus
                          (
                            PlaylistStatus
                              .CANCELLED_LOADING
                          );

                        // Send a reduced ERROR
                        // broadcast.
                        sendErrorBroadcast
                          (
                            filename,
                            (String)null
                          );
                      }
                  }
     else         {
                    setStatus
                      (
                        PlaylistStatus
                          .ERROR_LOADING
                      );

                    // Send a reduced ERROR
                    // broadcast.
                    sendErrorBroadcast
                      (
                        filename,
                        (String)null
                      );
                  }
              }
 else if    (ACTION_EXPAND.equals(action))
              {
                // isExpanding, isLoadingOrExpanding and isSavingOrExpanding all read this value
                // back from the stored copy.
                setStatus
                  (
                    PlaylistStatus.EXPANDING
                  );

                // Expands whatever currentPlaylist holds right now. The local copy keeps the
                // playlist fixed even if the field is reassigned. When it is null, the result is
                // ERROR_EXPANDING.
                final Playlist unexpandedPlaylist
                  = currentPlaylist;

                // Stays null unless expand builds a playlist. A null here leads to
                // ERROR_EXPANDING, or to CANCELLED_EXPANDING if a cancel was flagged.
                Playlist playlist
                  = null;

                String    playlistId
                  = null;

                // Example: an EXPAND sent before any playlist was loaded or set finds
                // currentPlaylist null and goes straight to ERROR_EXPANDING.
                if (unexpandedPlaylist != null)
                  {
                    // playlistId is set only here, so when there is no current playlist the error
                    // broadcast carries no playlist id.
                    playlistId
                      = unexpandedPlaylist.id;

                    // Get the parameters for
                    // expanding the playlist.

                    final int filesResId
                      = intent.getIntExtra
                          (
                            EXTRA_KEY_FILES_RES_ID,
                            0
                          );

                    // Each of the four ids defaults to 0 when its extra is missing.
                    final int titlesResId
                      = intent.getIntExtra
                          (
                            EXTRA_KEY_TITLES_RES_ID,
                            0
                          );

                    final int descriptionsResId
                      = intent.getIntExtra
                          (
                            EXTRA_KEY_DESCRIPTIONS_RES_ID,
                            0
                          );

                    final int trackTypesResId
                      = intent.getIntExtra
                          (
                            EXTRA_KEY_TRACK_TYPES_RES_ID,
                            0
                          );

                    // Used only by the optional save after expanding.
                    final String filename
                      = intent.getStringExtra
                          (
                            EXTRA_KEY_FILENAME
                          );

                    // Saving needs the extra set to true and a filename that is not empty. A null
                    // filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding
                      = (   !"".equals(filename)
                          &&
                            intent.getBooleanExtra
                              (
                                EXTRA_KEY_SAVE_AFTER_EXPANDING,
                                false
                              )
                        );

                    //
                    // Expand the playlist.
                    //

                    if (cancelled)
                      {
                        // A cancel that arrived before expansion started skips the expansion
                        // entirely.
                        setStatus
                          (
                            PlaylistStatus
                              .CANCELLED_EXPANDING
                          );

                        sendErrorBroadcast
                          (
                            (String)null,
                            unexpandedPlaylist.id
                          );

                        // Returning skips every later check, so this request sends exactly one
                        // broadcast.
                        return;
                      }
         else if    (unexpandedPlaylist != null)
                      {
                        // If getResources returns null, no playlist is built.
                        final Resources resources
                          = getResources();

                        if (resources != null)
                          {
                            // Stored in the field so CANCEL or onDestroy can cancel it while
                            // expand runs. The metadata copied below carries over into the built
                            // playlist.
                            playlistExpander
                              = new Playlist.PlaylistExpander
                                  (
                                    unexpandedPlaylist.id,
                                    unexpandedPlaylist.folder
                                  );

                            if (playlistExpander != null)
                              {
                                playlistExpander.title
                                  = unexpandedPlaylist.title;

                                playlistExpander.description
                                  = unexpandedPlaylist.description;

                                playlistExpander.subtitle
                                  = unexpandedPlaylist.subtitle;

                                playlistExpander.category
                                  = unexpandedPlaylist.category;

                                // Each of the four resource ids must name a string array. With the
                                // default 0, getStringArray throws Resources.NotFoundException,
                                // and nothing here catches it.
                                playlist
                                  = (
                                      playlistExpander
                                        .expand
                                          (
                                            resources
                                              .getStringArray
                                                (
                                                  filesResId
                                                ),
                                            resources
                                              .getStringArray
                                                (
                                                  titlesResId
                                                ),
                                            resources
                                              .getStringArray
                                                (
                                                  descriptionsResId
                                                ),
                                            resources
                                              .getStringArray
                                                (
                                                  trackTypesResId
                                                )
                                          )
                                        .build()
                                    );
                              }
                          }
                      }

                    // This is checked after expansion because cancel() may arrive from the main
                    // thread mid-run. A cancel takes precedence over a playlist that was built.
                    if (    playlistExpander != null
                         && playlistExpander
                              .isCancelled()
                       )
                      {
                        // The built playlist is dropped: currentPlaylist keeps the unexpanded one
                        // and AudioService is not told.
                        setStatus
                          (
                            PlaylistStatus
                              .CANCELLED_EXPANDING
                          );

                        sendErrorBroadcast
                          (
                            (String)null,
                            playlistId
                          );
                      }
         else if    (playlist != null)
                      {
                        // Status is stored before AudioService and the broadcast, so a receiver
                        // calling readStatus sees EXPANDED.
                        setStatus
                          (
                            PlaylistStatus
                              .EXPANDED
                          );

                        // AudioService receives the unexpanded playlist, before currentPlaylist is
                        // replaced.
                        AudioService
                          .onPlaylistExpanded(unexpandedPlaylist);

                        if (playlist != null)
                          {
                            final Intent broadcast
                              = new Intent();

                            broadcast
                              .setAction
                                (
                                  ACTION_BROADCAST_PLAYLIST_EXPANDED
                                );

                            broadcast
                              .addCategory
                                (
                                  Intent.CATEGORY_DEFAULT
                                );

                            // Replaced before the broadcast, so receivers see the expanded
                            // playlist.
                            currentPlaylist = playlist;

                            broadcast.putExtra
                              (
                                EXTRA_KEY_PLAYLIST_ID,
                                playlist.id
                              );

                            broadcaster
                              .sendBroadcast
                                (
                                  broadcast
                                );
                          }

                        // Optionally, save the expanded
                        // playlist to file.
                        if (saveAfterExpanding)
                          {
                            // Saving happens after the EXPANDED broadcast, so receivers get
                            // EXPANDED first and then SAVED or ERROR. The status moves from
                            // EXPANDED to SAVING.
                            savePlaylist
                              (
                                playlist,
                                filename
                              );
                          }
                      }
         else         {
                        // Reached when no playlist was built, for example when getResources
                        // returned null. An exception from expand or build leaves the method
                        // before this point.
                        setStatus
                          (
                            PlaylistStatus
                              .ERROR_EXPANDING
                          );

                        sendErrorBroadcast
                          (
                            (String)null,
                            unexpandedPlaylist.id
                          );
                      }
                  }
     else         {
                    // Reached when currentPlaylist was null at the start of EXPAND.
                    setStatus
                      (
                        PlaylistStatus
                          .ERROR_EXPANDING
                      );

                    sendErrorBroadcast
                      (
                        (String)null,
                        playlistId
                      );
                  }
              }
 else if    (ACTION_SAVE.equals(action))
              {
                // Saves whatever currentPlaylist holds. A null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                setStatus
                  (
                    PlaylistStatus.SAVING
                  );

                final String filename
                  = intent.getStringExtra
                      (
                        EXTRA_KEY_FILENAME
                      );

                // With valid inputs, savePlaylist sets SAVING again before writing.
                savePlaylist
                  (
                    currentPlaylist,
                    filename
                  );
              }
 else if    (ACTION_CANCEL.equals(action))
              {
                // Intentionally blank. This
                // is processed in
                // onStartCommand().
              }
          }
      }

    /**
     * Returns the playlist only when it loads and is fresh enough, with status FRESH. Otherwise it
     * returns null and leaves status STALE, NOT_FOUND or ERROR_LOADING, also when the loader
     * failed without throwing. If the loader was cancelled, the status stays LOADING for the
     * caller to report.
     */
    private
    Playlist loadPlaylist
      (
        final String    filename,
        final long      checkFreshMilliseconds
      )
      {
        // A new loader is created per call and stored in the field, so cancellation reaches the
        // one in use.
        playlistLoader
          = new Playlist.PlaylistStore();

        // Stays null on every path except a fresh, uncancelled and successful load.
        Playlist playlist
          = null;

        if (playlistLoader != null)
          {
            try
              {
                // The time is taken before loading, so the time spent loading does not count
                // toward the age.
                final long currentSystemTimeMillis
                  = System.currentTimeMillis();

                // load may throw FileNotFoundException or IOException, both caught below. Other
                // outcomes are read from isCancelled and hasFailed afterwards.
                playlistLoader.load
                  (
                    this,
                    filename
                  );

                if (    !playlistLoader
                          .isCancelled()
                     && !playlistLoader
                          .hasFailed()
                   )
                  {
                    // Example: saved 5000 ms before the start time gives an age of 5000. That age
                    // is fresh under the 86400000 default. A saved time later than now gives a
                    // negative age.
                    final long millisecondsAge
                      = (
                            currentSystemTimeMillis
                               -
                            playlistLoader.timestamp
                        );

                    // && binds tighter than ||. A limit of 0 or less accepts any age. Otherwise
                    // the age must lie in 0..limit, so a negative age counts as STALE.
                    if (    checkFreshMilliseconds
                              <= 0L
                        ||
                            millisecondsAge >= 0L
                          && millisecondsAge
                                <= checkFreshMilliseconds
                       )
                      {
                        // Read from the loader only after the freshness check has passed.
                        playlist
                          = playlistLoader
                              .getPlaylist
                                (
                                  this
                                );

                        setStatus
                          (
                            PlaylistStatus.FRESH
                          );

                        // AudioService is told here, before the caller checks for cancellation.
                        AudioService
                          .onPlaylistLoaded(playlist);
                      }
         else         {
                        // Example: an age of 90000000 ms, which is 25 h, exceeds the 86400000
                        // default and ends here, so the caller sends NOT_LOADED with STALE.
                        setStatus
                          (
                            PlaylistStatus.STALE
                          );
                      }
                  }
         else if    (!playlistLoader.isCancelled())
                  {
                    setStatus
                      (
                        PlaylistStatus.ERROR_LOADING
                      );
                  }
              }
      catch   (FileNotFoundException e)
              {
                // Caught before IOException, of which it is a subclass; the reverse order would
                // not compile.
                setStatus
                  (
                    PlaylistStatus.NOT_FOUND
                  );
              }
      catch   (IOException e)
              {
                e.printStackTrace();

                setStatus
                  (
                    PlaylistStatus.ERROR_LOADING
                  );
              }
          }

        return playlist;
      }

    /**
     * On success it sets SAVED and sends the saved broadcast. A null playlist, a null or empty
     * filename, or an IOException ends in ERROR_SAVING and an error broadcast.
     */
    private
    void savePlaylist
      (
        final Playlist  playlist,
        final String    filename
      )
      {
        if (    playlist != null
             && filename != null
             && !"".equals(filename)
           )
          {
            // Set again here because EXPAND calls this method while the status is EXPANDED.
            setStatus
              (
                PlaylistStatus.SAVING
              );

            // Replaces the loader. While the status is SAVING, onDestroy does not flag it.
            playlistLoader
              = new Playlist.PlaylistStore
                  (
                    playlist
                  );

            if (playlistLoader == null)
              {
                return;
              }

            try
              {
                // An IOException from save skips SAVED and falls through to the error path after
                // the try.
                playlistLoader.save
                  (
                    this,
                    filename
                  );

                setStatus
                  (
                    PlaylistStatus.SAVED
                  );

                sendSavedBroadcast(filename);

                // Returning skips the shared error path below.
                return;
              }
      catch   (IOException e)
              {
                e.printStackTrace();
              }
          }

        // Reached for invalid inputs and for a save that threw.
        setStatus
          (
            PlaylistStatus.ERROR_SAVING
          );

        sendErrorBroadcast
          (
            filename,
            (String)null
          );
      }

    /**
     * The field and the stored copy are updated together, so readStatus matches the last status
     * set by any instance.
     */
    private
    void setStatus(PlaylistStatus status)
      {
        this.status
          = status;

        persistStatus
          (
            "STATUS",
            status
          );
      }

    /**
     * Only setStatus calls this, always with the key STATUS that readStatus reads. The constant's
     * name is stored, and readStatus turns it back into the enum.
     */
    private
    void persistStatus
      (
        final String          key,
        final PlaylistStatus  status
      )
      {
        // MODE_PRIVATE makes the file readable only by this app.
        SharedPreferences prefs
          = getSharedPreferences
              (
                SHARED_PREFERENCES_NAME,
                MODE_PRIVATE
              );

        if (prefs != null)
          {
            SharedPreferences.Editor editor
              = prefs.edit();

            if (editor != null)
              {
                editor.putString
                  (
                    key,
                    status.name()
                  );

                // commit() writes synchronously on the worker thread, so readers see the new
                // status as soon as setStatus returns.
                editor.commit();
              }
          }
      }

    /**
     * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
     * stored name is no longer a PlaylistStatus constant.
     */
    static
    PlaylistStatus readStatus
      (
        final ContextWrapper  context
      )
      {
        PlaylistStatus status
          = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs
          = context.getSharedPreferences
              (
                SHARED_PREFERENCES_NAME,
                MODE_PRIVATE
              );

        // A missing key leaves status as UNKNOWN without calling valueOf.
        if (    prefs != null
             && prefs.contains
                  ("STATUS")
           )
          {
            status
              = PlaylistStatus
                  .valueOf
                    (
                      prefs.getString
                        (
                          "STATUS",
                          PlaylistStatus
                            .UNKNOWN
                            .name()
                        )
                    );
          }

        return status;
      }

    /**
     * This is based on the stored status. If the process stopped mid-job, EXPANDING stays stored
     * until the next setStatus.
     */
    static
    boolean isExpanding
      (
        final ContextWrapper  context
      )
      {
        return (
                    Audio59226_PlaylistManager
                      .readStatus(context)
                  ==
                    PlaylistStatus
                      .EXPANDING
                );
      }

    /**
     * This is based on the stored status, so a LOADING or EXPANDING left by an earlier process
     * still counts.
     */
    static
    boolean isLoadingOrExpanding
      (
        final ContextWrapper  context
      )
      {
        final PlaylistStatus status
          = Audio59226_PlaylistManager
              .readStatus(context);

        // Example: a stored SAVING returns false here but true from isSavingOrExpanding.
        return (
                    status
                      ==
                    PlaylistStatus
                      .LOADING
                  ||
                    status
                      ==
                    PlaylistStatus
                      .EXPANDING
                );
      }

    /**
     * This is based on the stored status, so a SAVING or EXPANDING left by an earlier process
     * still counts.
     */
    static
    boolean isSavingOrExpanding
      (
        final ContextWrapper  context
      )
      {
        final PlaylistStatus status
          = Audio59226_PlaylistManager
              .readStatus(context);

        return (
                    status
                      ==
                    PlaylistStatus
                      .SAVING
                  ||
                    status
                      ==
                    PlaylistStatus
                      .EXPANDING
                );
      }

    /**
     * The max age of 0 turns the freshness check off, so a saved playlist loads however old it is.
     */
    static
    Intent createLoadIntent
      (
        final Context         context,
        final String          filename
      )
      {
        // Builds an explicit intent for this service. The method only creates it and does not
        // start the service.
        final Intent intent
          = new Intent
                (
                  Audio59226_PlaylistManager.ACTION_LOAD,
                  (Uri)null,
                  context,
                  Audio59226_PlaylistManager.class
                );

        // With a null filename, the LOAD reads back no name and ends in ERROR_LOADING.
        intent.putExtra
          (
            Audio59226_PlaylistManager.EXTRA_KEY_FILENAME,
            filename
          );

        intent.putExtra
          (
            Audio59226_PlaylistManager
              .EXTRA_KEY_MAX_AGE_MILLISECS,
            0L
          );

        return intent;
      }

    /**
     * Sent only from savePlaylist after a successful save. It carries the filename but no status.
     */
    private
    void sendSavedBroadcast
      (
        final String  filename
      )
      {
        final Intent broadcast
          = new Intent();

        broadcast.setAction
          (
            ACTION_BROADCAST_PLAYLIST_SAVED
          );

        broadcast.addCategory
          (
            Intent.CATEGORY_DEFAULT
          );

        broadcast.putExtra
          (
            EXTRA_KEY_FILENAME,
            filename
          );

        broadcaster.sendBroadcast
          (
            broadcast
          );
      }

    /**
     * The current status is always included. The filename and playlist id extras are added only
     * when they are not null.
     */
    private
    void sendErrorBroadcast
      (
        final String  filename,
        final String  playlistId
      )
      {
        final Intent broadcast
          = new Intent();

        broadcast.setAction
          (
            ACTION_BROADCAST_ERROR
          );

        broadcast.addCategory
          (
            Intent.CATEGORY_DEFAULT
          );

        // status is read at send time, so every caller sets the final status before calling.
        broadcast.putExtra
          (
            EXTRA_KEY_STATUS,
            status.name()
          );

        if (filename != null)
          {
            broadcast.putExtra
              (
                EXTRA_KEY_FILENAME,
                filename
              );
          }

        if (playlistId != null)
          {
            broadcast.putExtra
              (
                EXTRA_KEY_PLAYLIST_ID,
                playlistId
              );
          }

        broadcaster.sendBroadcast
          (
            broadcast
          );
      }
  }
