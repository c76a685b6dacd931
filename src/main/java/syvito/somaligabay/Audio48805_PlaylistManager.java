/*
 * Runs playlist loading, expansion and saving on a background IntentService and reports each
 * outcome through local broadcasts. onHandleIntent handles one queued intent at a time on the
 * worker thread and passes it to loadPlaylist, the inline expansion code or savePlaylist.
 * Cancellation arrives through onStartCommand on the main thread, which sets the volatile flag and
 * cancels the store or expander the worker may be using. The current playlist sits in a static
 * field, so EXPAND and SAVE act on whatever the last load or expansion stored. Each setStatus call
 * also persists the status, so other components can query it through the static helpers without
 * binding.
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

public class Audio48805_PlaylistManager extends IntentService {
  /**
   * Replaced by each load and save; volatile because the main thread reads it to cancel while the
   * worker thread assigns it.
   */
  private volatile Playlist.PlaylistStore playlistFile;
  private volatile Playlist.PlaylistExpander playlistBuilder;
  /**
   * Set only by ACTION_CANCEL on the main thread; the worker reads it after a load and before an
   * expansion.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the persisted status, sent as EXTRA_STATUS in error and not-loaded
   * broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static so it outlives the service instance, which is destroyed when its queue empties; later
   * EXPAND and SAVE intents read it here.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;

  public Audio48805_PlaylistManager(){
    super("Audio48805_PlaylistManager");
  }

  static void setCurrentPlaylist(Playlist playlist){
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist(){
    return currentPlaylist;
  }
  
  @Override
  public void onCreate () {
    super.onCreate();  // Always call the superclass
    // All broadcasts go through this manager, so they reach only receivers registered in this app
    // process.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override 
  public void onDestroy() {
    // A load or expansion still running is cancelled, but a store that is saving is left alone so
    // its write is not cut short.
    if (status != PlaylistStatus.SAVING && playlistFile != null &&
        (playlistFile.isPending() || playlistFile.isRunning()))
      playlistFile.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
    if (playlistBuilder != null &&
        (playlistBuilder.isPending() || playlistBuilder.isRunning()))
      playlistBuilder.cancel();
    super.onDestroy();  // Always call the superclass
  }


  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so a cancel reaches work the worker
    // thread is already doing; the queued cancel intent itself does nothing later.
    if (intent != null) {
      final String action = intent.getAction();

      if (Audio48805_PlaylistManager.ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistFile != null) 
          playlistFile.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        if (playlistBuilder != null)
          playlistBuilder.cancel();
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (Audio48805_PlaylistManager.ACTION_LOAD.equals(action)){ 
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(Audio48805_PlaylistManager.EXTRA_FILENAME);
        // Without the extra the maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms;
        // createLoadIntent passes 0, which turns the age check off.
        final long maxAge = intent.getLongExtra(Audio48805_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

        // A missing or empty filename skips loading and reports ERROR_LOADING.
        if (filename != null && "".equals(filename) == false) {
          Playlist playlist = loadPlaylist (filename, maxAge);
          // Checked after loading, so a playlist read just before a cancel is discarded rather
          // than broadcast.
          if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
              (playlistBuilder != null && playlistBuilder.isCancelled())){
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null){
            if (playlist != null){
              Intent i = new Intent();
              i.setAction(Audio48805_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before the broadcast is sent, so a receiver can fetch it with
              // getCurrentPlaylist.
              Audio48805_PlaylistManager.setCurrentPlaylist(playlist);
              i.putExtra(Audio48805_PlaylistManager.EXTRA_FILENAME, filename);
              i.putExtra(Audio48805_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(i);
            }
          }
          else {
            // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
            Intent i = new Intent();
            i.setAction(Audio48805_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(Audio48805_PlaylistManager.EXTRA_STATUS, status.name());
            i.putExtra(Audio48805_PlaylistManager.EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(i);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (Audio48805_PlaylistManager.ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist playlist = Audio48805_PlaylistManager.getCurrentPlaylist();
        if (playlist != null){
          final String playlistID = playlist.id;
          // Each ID names a string-array resource; the four arrays are read in parallel by the
          // expander.
          final int fileRsrcID = intent.getIntExtra(Audio48805_PlaylistManager.EXTRA_FILES_RES_ID, 0);
          final int titleRsrcID = intent.getIntExtra(Audio48805_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
          final int descRsrcID = intent.getIntExtra(Audio48805_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int typesRsrcID = intent.getIntExtra(Audio48805_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(Audio48805_PlaylistManager.EXTRA_FILENAME);
          // A null filename passes this test, because "".equals(null) is false, but savePlaylist
          // then rejects it with ERROR_SAVING.
          final boolean savePlaylist = "".equals(filename) == false  && 
            intent.getBooleanExtra(Audio48805_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

          Playlist expandedPlaylist = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null) {
            final Resources res = getResources();
            if (res != null) {
              // Kept in the field rather than a local so onStartCommand or onDestroy can cancel it
              // while expand runs.
              playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
              if (playlistBuilder != null){
                final String[] files = res.getStringArray(fileRsrcID);
                final String[] titles = res.getStringArray(titleRsrcID);
                final String[] descriptions = res.getStringArray(descRsrcID);
                final String[] trackTypes = res.getStringArray(typesRsrcID);
                // The header fields are copied from the current playlist so the expanded playlist
                // keeps them.
                playlistBuilder.title = playlist.title;
                playlistBuilder.description = playlist.description;
                playlistBuilder.subtitle = playlist.subtitle;
                playlistBuilder.category = playlist.category;
                expandedPlaylist = playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Cancellation is checked before success, so a cancelled expansion never replaces the
          // current playlist.
          if (playlistBuilder != null && playlistBuilder.isCancelled()){
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
          }
          else if (expandedPlaylist != null){
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the playlist as it was before expansion; the expanded one
            // replaces it as current just below.
            AudioService.onPlaylistExpanded(playlist);
            if (expandedPlaylist != null){
              Intent i = new Intent();
              i.setAction(Audio48805_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              Audio48805_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
              i.putExtra(Audio48805_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(i);
            }
            // Saving follows the EXPANDED broadcast, so the status moves on to SAVING and then
            // SAVED or ERROR_SAVING.
            if (savePlaylist) 
              savePlaylist(expandedPlaylist, filename);
          }
          else{
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistID);
          }
        }
        else {
          // No current playlist exists, so there is nothing to expand and no ID to report.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (Audio48805_PlaylistManager.ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlist = Audio48805_PlaylistManager.getCurrentPlaylist();
        final String filename = intent.getStringExtra(Audio48805_PlaylistManager.EXTRA_FILENAME);
        // A null current playlist or a missing filename ends in ERROR_SAVING and an error
        // broadcast.
        savePlaylist(playlist, filename);
      }
      else if (Audio48805_PlaylistManager.ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  // Load a playlist from the given file.
  // If the file is older than maxAge (in milliseconds), then the playlist is regarded as stale.
  // Returns a Playlist on success. Returns null on failure.
  private Playlist loadPlaylist (String filename, long maxAge) {
    // Returns null without changing the LOADING status when the store is cancelled; a store that
    // fails sets ERROR_LOADING.
    Playlist playlist = null;
    // A new store for each load, so cancel flags and state from an earlier request do not carry
    // over.
    playlistFile = new Playlist.PlaylistStore();
    if (playlistFile != null) {
      long now;
      long fileAge;
      try {

        // Taken before load, so time spent reading the file does not count toward its age.
        now = System.currentTimeMillis();
        playlistFile.load(this, filename);
        if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
          // Check the age of the file
          fileAge = now - playlistFile.timestamp;
          // With maxAge 86,400,000 and a timestamp 90,000,000 ms old, fileAge exceeds maxAge, so
          // STALE is set and null is returned; a maxAge of 0 or less accepts any timestamp.
          if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) 
            // The file is older than the maximum age set by the caller, or its timestamp lies in the future
            setStatus(PlaylistStatus.STALE);
          else {
            playlist = playlistFile.getPlaylist(this);  
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (!playlistFile.isCancelled())
          setStatus(PlaylistStatus.ERROR_LOADING);
      }
      catch (FileNotFoundException e) {
        // FileNotFoundException extends IOException, so it must be caught first to give NOT_FOUND
        // rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  private void savePlaylist(Playlist playlist, final String filename){
    // Needs both a playlist and a non-empty filename; otherwise control falls through to
    // ERROR_SAVING.
    if (playlist != null && (filename != null && "".equals(filename) == false)) {
      setStatus(PlaylistStatus.SAVING);
      playlistFile = new Playlist.PlaylistStore(playlist);
      if (playlistFile == null)
        return;
      try {
        // Success returns early, so only a thrown IOException or a failed precondition reaches the
        // error status below.
        playlistFile.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }


  /**
   * Updates memory and preferences together, so the broadcast extras and getStatus agree.
   */
  private void setStatus(PlaylistStatus status){
    this.status = status;
    saveStatus(Audio48805_PlaylistManager.PREF_STATUS, status);
  }

  // Save the status to a persistent preference file
  private void saveStatus(String key, PlaylistStatus value) 
  {
    SharedPreferences sharedPref = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    if (sharedPref != null) {
      SharedPreferences.Editor editor = sharedPref.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously, so a getStatus call made after it returns sees the new
        // value.
        editor.commit();
      }
    }
  }

  static 
    PlaylistStatus getStatus(ContextWrapper context){
      // Gives UNKNOWN until a status has been saved; a stored name must match a PlaylistStatus
      // constant for valueOf.
      PlaylistStatus value = PlaylistStatus.UNKNOWN;
      SharedPreferences sharedPref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
      if (sharedPref != null &&  sharedPref.contains(PREF_STATUS)) {
        String name = sharedPref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
        value = PlaylistStatus.valueOf(name);
      }
      return value;
    }

  static
    boolean isExpanding (ContextWrapper context){
      // Reads the persisted status, so it works from any component with a context, even while the
      // service is not running.
      return getStatus(context) == PlaylistStatus.EXPANDING;
    }

  static
    boolean isLoadingOrExpanding (ContextWrapper context){
      PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

  static 
    boolean isSavingOrExpanding (ContextWrapper context){
      PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
  /**
   * Actions and broadcast names are built on PREFIX; the extras use their own fixed names.
   */
  private static final String PREFIX = "syvito.somaligabay.Audio48805.PlaylistManager.";
  private static final String PREF_FILE = "syvito.somaligabay.Audio48805.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";
  public static final String ACTION_LOAD = PREFIX + "action.LOAD";
  public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
  public static final String ACTION_SAVE = PREFIX + "action.SAVE";
  public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
  public static final String EXTRA_FILENAME = "syvito.somaligabay.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_PLAYLIST_ID = "syvito.somaligabay.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_FILES_RES_ID = "syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS= "syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_STATUS = "syvito.somaligabay.PlaylistManager.extra.STATUS";
  public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_ERROR= PREFIX + "broadcast.ERROR";
  public static String getPrefix() { return PREFIX; }

  /**
   * A max age of 0 turns off the staleness check, so any existing file loads.
   */
  static Intent createLoadIntent(Context context, String filename){
    Intent i = new Intent(ACTION_LOAD, null, context, Audio48805_PlaylistManager.class);
    i.putExtra(EXTRA_FILENAME, filename);
    i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return i;
  }

  /**
   * Carries only the filename, since a save changes no playlist ID.
   */
  private void broadcastSaved(final String filename){
    Intent i = new Intent();
    i.setAction(Audio48805_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(Audio48805_PlaylistManager.EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(i);
  }

  /**
   * Carries the current status so receivers can tell which stage failed; filename and ID are added
   * only when known.
   */
  private void broadcastError(final String filename, final String playlistID){
    Intent i = new Intent();
    i.setAction(Audio48805_PlaylistManager.BROADCAST_ERROR);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(Audio48805_PlaylistManager.EXTRA_STATUS, status.name());
    if (filename != null)
      i.putExtra(Audio48805_PlaylistManager.EXTRA_FILENAME, filename);
    if (playlistID != null)
      i.putExtra(Audio48805_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
    broadcastManager.sendBroadcast(i);
  }
}
