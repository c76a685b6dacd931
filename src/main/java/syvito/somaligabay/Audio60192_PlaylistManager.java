/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the latest playlist in a static field that other classes read and replace. Each
 * request moves the status from LOADING, EXPANDING or SAVING to an outcome. The status is written
 * to a volatile field and to shared preferences, so the static queries can read it from any
 * context. Results go out as local broadcasts: loaded, not loaded, expanded, saved, or an error
 * that carries the status name. EXPAND works on the current static playlist, so a load or
 * setCurrentPlaylist must come first.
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

public class Audio60192_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it lasts beyond one service instance; a successful LOAD or EXPAND replaces it, and
   * EXPAND reads it as its source.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcaster;
  /**
   * This and the next three fields are volatile because onStartCommand and onDestroy run on the
   * main thread while onHandleIntent runs on the worker thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistStore fileLoader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Only a CANCEL intent sets this, and nothing clears it, so it stays true for every request this
   * instance handles afterwards.
   */
  private volatile boolean cancelled;
  
  public Audio60192_PlaylistManager()
  {
    super("Audio60192_PlaylistManager");
  }
  
  /**
   * Lets callers without a service reference read the persisted status; when no status has been
   * stored yet, the result is UNKNOWN.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus fallback = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences("syvito.somaligabay.Audio60192.PlaylistManager", 0);
    return (prefs != null) && (prefs.contains("STATUS"))
        ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : fallback;
  }
  
  /**
   * EXPANDING counts as busy both here and in isBusySaving, because an expand can end with a save.
   */
  static boolean isBusyLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = getStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isBusySaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = getStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  public static String getActionPrefix()
  {
    return "syvito.somaligabay.Audio60192.PlaylistManager.";
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("syvito.somaligabay.Audio60192.PlaylistManager.action.LOAD".equals(action))
      {
        // The status is set before the filename is checked, so the error path below already
        // records an outcome.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME");
        // The default max age is 86400000 ms, which is 24 hours; createLoadIntent passes 0, which
        // turns off the staleness check in loadPlaylist.
        long maxAgeMillis = intent.getLongExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
        // Cancellation is checked only after loadPlaylist returns, so a cancel during the load
        // still ends here rather than in a success broadcast.
        if ((cancelled) || ((fileLoader != null) && (fileLoader.hasFailed())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        if (loadedPlaylist != null)
        {
          if (loadedPlaylist != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("syvito.somaligabay.Audio60192.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            // The static playlist is updated before the broadcast, so receivers that call
            // getCurrentPlaylist see the new playlist.
            currentPlaylist = loadedPlaylist;
            loadedIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", fileName);
            loadedIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
            this.broadcaster.sendBroadcast(loadedIntent);
          }
          return;
        }
        // A null result without cancellation means STALE, NOT_FOUND or ERROR_LOADING, and the
        // STATUS extra tells receivers which one.
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("syvito.somaligabay.Audio60192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        notLoadedIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(notLoadedIntent);
        return;
      }
      if ("syvito.somaligabay.Audio60192.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // A local snapshot, so a concurrent setCurrentPlaylist cannot swap the source partway
        // through the expansion.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = sourcePlaylist.id;
        // Each of the four array resource ids defaults to 0 and is passed straight to
        // getStringArray, so callers must supply all four.
        int filesResId = intent.getIntExtra("syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME");
        // A null filename passes this test because "".equals(null) is false; savePlaylist then
        // rejects it and broadcasts ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        Playlist expandedPlaylist = null;
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylist.id);
          return;
        }
        else if (sourcePlaylist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // Stored in the field so a CANCEL or onDestroy on the main thread can cancel it while
            // expand runs.
            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander newExpander = this.expander;
              newExpander.title = sourcePlaylist.title;
              newExpander.description = sourcePlaylist.description;
              newExpander.subtitle = sourcePlaylist.subtitle;
              newExpander.category = sourcePlaylist.category;
              expandedPlaylist = newExpander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // A cancel that arrived during expand is reported with the id of the source playlist.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the source playlist, not the expanded one.
          AudioService.onPlaylistExpanded(sourcePlaylist);
          if (expandedPlaylist != null)
          {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("syvito.somaligabay.Audio60192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = expandedPlaylist;
            expandedIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcaster.sendBroadcast(expandedIntent);
          }
          // The save runs on the same worker thread, so the status goes EXPANDED, SAVING, then
          // SAVED or ERROR_SAVING, and the saved broadcast follows the expanded one.
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, fileName);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if ("syvito.somaligabay.Audio60192.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current at that moment; a null playlist or filename ends in
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME"));
        return;
      }
      "syvito.somaligabay.Audio60192.PlaylistManager.action.CANCEL".equals(action);
    }
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created before any queued intent is handled; every broadcast from this class goes through
    // this app-local manager.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader is left alone while the status is SAVING, so destroying the service does not mark a
    // save in progress as cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.fileLoader != null) && ((this.fileLoader.isPending()) || (this.fileLoader.isRunning()))) {
      this.fileLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("syvito.somaligabay.Audio60192.PlaylistManager.action.CANCEL".equals(action))
      {
        this.cancelled = true;
        if (this.fileLoader != null) {
          this.fileLoader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  /**
   * Returns the playlist only when the load succeeds, is not cancelled and is fresh enough.
   * Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with LOADING left
   * in place when the loader fails or is cancelled without throwing.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.fileLoader = new Playlist.PlaylistStore();
    Playlist.PlaylistStore newLoader = this.fileLoader;
    Playlist playlist = null;
    if (newLoader != null)
    {
      try
      {
        // The time is taken before loading. For example, with maxAgeMillis 86400000 and a file
        // timestamp 90000000 ms before now, the age is larger than the limit, so the result is
        // STALE.
        long now = System.currentTimeMillis();
        this.fileLoader.load(this, fileName);
        if ((!this.fileLoader.hasFailed()) && (!this.fileLoader.isCancelled()))
        {
          long age = now - this.fileLoader.timestamp;
          // a positive max age makes an outdated (or future-dated) file count as stale
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = this.fileLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before onHandleIntent publishes it and
            // broadcasts.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }
      catch (FileNotFoundException notFound)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * On success the status becomes SAVED and a saved broadcast is sent. Invalid arguments or an
   * IOException fall through to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.fileLoader = new Playlist.PlaylistStore(playlist);
      if (this.fileLoader == null) {
        return;
      }
      try
      {
        this.fileLoader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * The field and the preferences are updated together. commit writes synchronously, so getStatus
   * sees the new value once this returns.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    putStatus("STATUS", newStatus);
  }
  
  private void putStatus(String key, PlaylistStatus value)
  {
    SharedPreferences prefs = getSharedPreferences("syvito.somaligabay.Audio60192.PlaylistManager", 0);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Max age 0 makes loadPlaylist accept a stored file whatever its timestamp.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent loadIntent = new Intent("syvito.somaligabay.Audio60192.PlaylistManager.action.LOAD", null, context, Audio60192_PlaylistManager.class);
    loadIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", fileName);
    loadIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return loadIntent;
  }
  
  private void broadcastSaved(String fileName)
  {
    Intent savedIntent = new Intent();
    savedIntent.setAction("syvito.somaligabay.Audio60192.PlaylistManager.broadcast.PLAYLIST_SAVED");
    savedIntent.addCategory("android.intent.category.DEFAULT");
    savedIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", fileName);
    this.broadcaster.sendBroadcast(savedIntent);
  }
  
  /**
   * The STATUS extra holds the current status name so receivers can tell which failure happened;
   * filename and id are added only when they are not null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("syvito.somaligabay.Audio60192.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    errorIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      errorIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      errorIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcaster.sendBroadcast(errorIntent);
  }
}
