/*
 * An IntentService that loads, expands and saves one shared Playlist on a worker thread, and
 * reports each outcome through local broadcasts. onHandleIntent picks the job from the intent
 * action. LOAD reads a stored playlist with Playlist.PlaylistStore and checks its age. EXPAND
 * builds a new playlist from string-array resources with Playlist.PlaylistExpander, starting from
 * the playlist already loaded. SAVE writes the loaded playlist. The result lives in the static
 * loadedPlaylist, and each status change is written to shared preferences, where the static
 * getStatus helpers read it. onStartCommand acts on CANCEL as soon as it arrives, flagging the
 * running loader or expander so the job in progress can stop.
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

public class Audio59162_PlaylistManager extends IntentService
{

  /**
   * The store doing the current load or save; a new one replaces it on each job. Volatile because
   * onStartCommand and onDestroy touch it on the main thread while onHandleIntent runs on the
   * worker thread.
   */
  private volatile Playlist.PlaylistStore playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Static, so it outlives a service instance; it holds the last playlist that was loaded,
   * expanded or set, and it is the input to EXPAND and SAVE.
   */
  private static Playlist loadedPlaylist;
  /**
   * Set by CANCEL and not cleared afterwards, so later LOAD and EXPAND requests handled by the
   * same instance report a cancelled status.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * In-memory copy of the last status set through setStatus; broadcasts read it for their STATUS
   * extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Lets other code supply the playlist that EXPAND and SAVE work on without a LOAD.
   */
  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  public Audio59162_PlaylistManager()
  {
    super("Audio59162_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast goes through this manager, so it must exist before onHandleIntent runs.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While a save runs, the loader is left alone so that destroying the service does not cut the
    // write short. A pending or running load is marked cancelled, and an expander is cancelled
    // whatever the status.
    if (status != PlaylistStatus.SAVING)
    {
      if ((playlistLoader != null) && ((playlistLoader.isPending()) || (playlistLoader.isRunning())))
        playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
    }
    if ((playlistExpander != null) && ((playlistExpander.isRunning()) || (playlistExpander.isPending())))
      playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread when the intent arrives, so it can reach a job already running
    // in onHandleIntent. The intent still goes to super, and the CANCEL branch in onHandleIntent
    // does nothing.
    if ((intent != null) && ("syvito.somaligabay.Audio59162.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (playlistLoader != null)
        playlistLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
      if (playlistExpander != null)
        playlistExpander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      Intent broadcast;
      String action = intent.getAction();
      if ("syvito.somaligabay.Audio59162.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME");
        // The default limit, 86400000 ms, is one day. createLoadIntent passes 0, which turns the
        // age check in loadPlaylist off.
        long maxAgeMillis = intent.getLongExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // The result counts only if neither the service flag, the loader nor the expander was
          // cancelled. A cancelled loader makes loadPlaylist return null without changing the
          // status, and this branch then reports it.
          if ((!cancelled) && ((playlistLoader == null) || (!playlistLoader.isCancelled())) && ((playlistExpander == null) || (!playlistExpander.isCancelled())))
          {
            if (playlist != null)
            {
              broadcast = new Intent();
              broadcast.setAction("syvito.somaligabay.Audio59162.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcast.addCategory("android.intent.category.DEFAULT");
              // The static is set before the broadcast, so a receiver calling getLoadedPlaylist
              // sees the new playlist.
              loadedPlaylist = playlist;
              broadcast.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", filename);
              broadcast.putExtra("syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(broadcast);
              return;
            }
            // No playlist and no cancellation: STATUS carries what loadPlaylist left, such as
            // STALE, NOT_FOUND or ERROR_LOADING.
            Intent broadcast2 = new Intent();
            broadcast2.setAction("syvito.somaligabay.Audio59162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast2.addCategory("android.intent.category.DEFAULT");
            broadcast2.putExtra("syvito.somaligabay.PlaylistManager.extra.STATUS", status.name());
            broadcast2.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcast2);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // A null or empty filename never reaches the store.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      if ("syvito.somaligabay.Audio59162.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND needs a playlist that is already loaded or set; without one it reports
        // ERROR_EXPANDING with no filename or id.
        Playlist source = loadedPlaylist;
        if (source != null)
        {
          String playlistId = source.id;
          Resources resources = null;
          int fileListArrayId = intent.getIntExtra("syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID", 0);
          int titleListArrayId = intent.getIntExtra("syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionListArrayId = intent.getIntExtra("syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypeListArrayId = intent.getIntExtra("syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME");
          // Saving needs SAVE_AFTER_EXPANDING set to true and a filename that is not empty. A null
          // filename passes this test, and savePlaylist then rejects it with ERROR_SAVING.
          boolean save = (!"".equals(filename)) && (intent.getBooleanExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          Playlist playlist = null;
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            return;
          }
          else if (source != null)
          {
            resources = getResources();
            if (resources != null)
            {
              // A fresh expander replaces any earlier one, so CANCEL and onDestroy act on the
              // current run.
              playlistExpander = new Playlist.PlaylistExpander(source.id, source.folder);
              if (playlistExpander != null)
              {
                String[] files = resources.getStringArray(fileListArrayId);
                String[] titles = resources.getStringArray(titleListArrayId);
                String[] descriptions = resources.getStringArray(descriptionListArrayId);
                String[] trackTypes = resources.getStringArray(trackTypeListArrayId);

                playlistExpander.title = source.title;
                playlistExpander.description = source.description;
                playlistExpander.subtitle = source.subtitle;
                playlistExpander.category = source.category;
                // The new playlist keeps the source's title, description, subtitle and category,
                // which are copied into the expander before expand; build then produces the
                // result.
                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel during expansion is reported with the source playlist's id.
          if ((playlistExpander != null) && (playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told about the source playlist, not the expanded one.
            AudioService.onPlaylistExpanded(source);
            if (playlist != null)
            {
              broadcast = new Intent();
              broadcast.setAction("syvito.somaligabay.Audio59162.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory("android.intent.category.DEFAULT");
              loadedPlaylist = playlist;
              broadcast.putExtra("syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
            // The save runs after the EXPANDED broadcast and sends its own SAVED or ERROR
            // broadcast, so listeners get two messages.
            if (save)
              savePlaylist(playlist, filename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("syvito.somaligabay.Audio59162.PlaylistManager.action.SAVE".equals(action))
      {
        // The status becomes SAVING before the write starts, so onDestroy leaves the loader
        // running.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(loadedPlaylist, intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME"));
        return;
      }
      if ("syvito.somaligabay.Audio59162.PlaylistManager.action.CANCEL".equals(action));
    }
  }

  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    // Each load gets its own store, so CANCEL reaches the store of this request.
    playlistLoader = new Playlist.PlaylistStore();
    if (playlistLoader != null)
    {
      try
      {
        // The time is read before loading, so the age is measured from when the request began.
        long currentTimeMillis = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        // The store reports cancel and failure through flags; a missing file arrives as
        // FileNotFoundException instead.
        if ((!playlistLoader.isCancelled()) && (!playlistLoader.hasFailed()))
        {
          long age = currentTimeMillis - playlistLoader.timestamp;
          // a negative age means the stored timestamp lies in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (!playlistLoader.isCancelled())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        // This catch comes before the IOException catch because FileNotFoundException is a
        // subclass of it.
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

  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist or a null or empty filename ends the save here, with an ERROR broadcast.
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Storing the wrapper in playlistLoader lets CANCEL flag it, while onDestroy skips it because
    // the status is SAVING.
    playlistLoader = new Playlist.PlaylistStore(playlist);
    try
    {
      if (playlistLoader == null)
        return;
      playlistLoader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(filename);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Each status is both cached and persisted, so broadcasts and other components read the same
   * value.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    persistStatus("STATUS", status);
  }

  // the status is kept in shared preferences so that other components can query it
  private void persistStatus(String key, PlaylistStatus status)
  {
    // Mode 0 is Context.MODE_PRIVATE; getStatus must use this same file name.
    SharedPreferences prefs = getSharedPreferences("syvito.somaligabay.Audio59162.PlaylistManager", 0);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously on the worker thread, so the status is stored before the
        // broadcast that follows it.
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN until a status has been written; otherwise it returns the last persisted name
   * turned back into the enum.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("syvito.somaligabay.Audio59162.PlaylistManager", 0);
    if ((prefs != null) && (prefs.contains("STATUS")))
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    // Reads the persisted status, so it works from components that hold no service instance.
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * The max age is 0, so the loaded playlist is accepted however old it is.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("syvito.somaligabay.Audio59162.PlaylistManager.action.LOAD", null, context, Audio59162_PlaylistManager.class);
    intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  private void broadcastSaved(String filename)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("syvito.somaligabay.Audio59162.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * STATUS is always included; the filename and playlist id are added only when they are not null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("syvito.somaligabay.Audio59162.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("syvito.somaligabay.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
      broadcast.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      broadcast.putExtra("syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * The common start of the action and broadcast names this service uses.
   */
  public static String getActionPrefix()
  {
    return "syvito.somaligabay.Audio59162.PlaylistManager.";
  }
}
