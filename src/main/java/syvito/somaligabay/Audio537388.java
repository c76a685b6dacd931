/*
 * Shows one playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle,
 * repeat and seek controls, and drives playback through a bound AudioService. The playlist is
 * either built at once from resource arrays or requested from Audio537388_PlaylistManager with
 * LOAD and EXPAND intents; the manager answers with local broadcasts that PlaylistManagerReceiver
 * turns into a new playlist, merges into the service and shows in the list. Service state reaches
 * the screen both through audioServiceConnection and through AudioServiceReceiver broadcasts,
 * which only update the UI while the service is playing this activity's playlist. Binding and
 * receiver registration happen in onStart and are undone in onStop, so those two methods must stay
 * paired. Context menu actions for ringtone, notification and alarm sounds pass through the
 * write-settings and storage-permission prompts, with the pending request kept in fields across
 * those prompts.
 */
package syvito.somaligabay;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import syvito.somaligabay.AudioService.PlaybackState;
import syvito.somaligabay.Playlist.AdvanceReason;
import syvito.somaligabay.Playlist.RepeatMode;
import syvito.somaligabay.Playlist.ShuffleMode;

/**
 * Activity for one playlist screen; it is the click and context-menu listener for PlaylistAdapter
 * rows as well as the click listener for the control buttons.
 */
public class Audio537388 extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {
  /**
   * -1 means not yet resolved; onCreate fills it from AppInfo.getAppId, and the share paths pass
   * it to AppInfo.getAppName for the fallback share text.
   */
  int themeId = -1;
  /**
   * Static, so one checker is shared by every instance of this activity; isParentReachable asks it
   * with the "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Keys for the instance-state Bundle; onSaveInstanceState writes each one and onCreate reads the
   * same key back, so a renamed key silently loses that value on rotation.
   */
  private static final String LAST_BAD_7_HTML = "LastBad7Html";
  private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String STATUS_TEXT = "StatusText";
  private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static boolean sInitialAutoPlay = true;
  /**
   * Request type 1, 2 or 3 (ringtone, notification, alarm) and the track position it applies to;
   * -1 in both means nothing pending. They must survive the confirm dialog, the system
   * write-settings screen and the permission callback, which is why they live in fields rather
   * than locals.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  /**
   * Read again on every onStart from PodcastPreferences.
   */
  private PlayerType playerType = PlayerType.STREAM;

  private LocalBroadcastManager broadcastManager;
  private Toast toast = null;
  private int toolbarColor;
  /**
   * Placeholder tint until applyThemeColors replaces both values from the toolbar theme or the
   * swatch accent.
   */
  private int primaryColor = 0xdfffffff;
  private int secondaryColor = 0xdfffffff;
  /**
   * serviceBound becomes true only in onServiceConnected; bindingStarted is set as soon as
   * bindService is called, so a second onStart before the connection arrives does not bind twice.
   * onStop clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindingStarted = false;
  /**
   * Set when the activity hands out a non-configuration instance (a configuration change is under
   * way) and cleared again in onPause.
   */
  private boolean retainingInstance;
  /**
   * Each flag gates one menu entry; onContextItemSelected checks the flag a second time before
   * acting on groups 1 to 4.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = false;
  private boolean shareMenuEnabled = false;

  /**
   * Remembers a request to show the refresh progress made before the refresh menu item existed;
   * onCreateOptionsMenu replays it and showRefreshAction clears it once applied.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; true only for playlists that go
   * through the playlist manager.
   */
  private boolean needRefreshAction;

  /**
   * True when the playlist is loaded or expanded by Audio537388_PlaylistManager instead of being
   * built in place from resource arrays; it also decides whether onStop saves and onRestart
   * reloads.
   */
  private boolean playlistExpandable;
  /**
   * Asks refreshAdapter or the service connection to start track 0; reset to false in onCreate, so
   * only code that sets it later can trigger that.
   */
  private boolean autoPlayFirst;
  /**
   * Phase of the paused-state blink: each blinker tick shows the current-time view when true,
   * hides it when false, then flips the flag.
   */
  private boolean blinkVisible = false;

  /**
   * Created with the activity on the main thread, so posted runnables (dialog and toast work from
   * info-task callbacks) run on that thread.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation at creation time; stays -1 if no default display was returned.
   */
  private int initialRotation = -1;
  /**
   * Track index from the "AutoPlayTrack" extra, -1 for none; read only on a fresh start and
   * consumed once, by refreshAdapter or by the service connection, whichever has both a playlist
   * and a service first.
   */
  private int autoPlayTrack = -1;

  /**
   * The list shown by the adapter; it may be replaced by the service's own Playlist object in
   * onServiceConnected or by the manager's result in PlaylistManagerReceiver.
   */
  private Playlist playlist;

  public Audio537388() {
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio537388_activity_title);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Order matters here: views and listeners are wired first, saved state is restored before the
   * playlist source is chosen because the restored dialog flags change the load age, and theme
   * colors come last once every view exists.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio537388_activity_title);
    // The stub is swapped for the music_controls layout; an inflated id of -1 (View.NO_ID) leaves
    // the inflated root with the id its own layout gives it. If inflation yields nothing the stub
    // is hidden.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(-1);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // playButton and pauseButton are looked up lazily and cached; setPlayPauseVisible uses the
    // same null-check pattern, so either place may find them first.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prev = (ImageButton) findViewById(R.id.prev);
    if (prev != null) {
      prev.setOnClickListener(this);
    }
    ImageButton next = (ImageButton) findViewById(R.id.next);
    if (next != null) {
      next.setOnClickListener(this);
    }

    ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setOnClickListener(this);
    }
    ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Fixed size tells RecyclerView that adapter changes do not alter its own size, so
    // notifyDataSetChanged does not force a relayout of the parent.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeId == -1) {
      themeId = AppInfo.getAppId(this);
    }

    // restoreOk is true only when a saved Bundle exists; later it decides whether
    // playlistExpandable must be recomputed or was already restored.
    final boolean restoreOk;
    boolean popupDialog = false;
    if (savedInstanceState != null) {
      restoreOk = true;
      // Restores the track-info dialog state; a non-null pendingItem means the "getting track
      // info" progress dialog was up, which popupDialog records for the load age below.
      showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
      lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
      pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
      if (pendingItem != null) {
        popupDialog = true;
      }

      trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
      trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
      trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
      trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
      trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
      trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

      // Puts the last title text back into the title view so rotation does not flash the
      // placeholder.
      statusText = savedInstanceState.getString(STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
      needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
    } else {
      restoreOk = false;
    }

    Intent intent = getIntent();
    // Extras are read only on a fresh start, so a rotation does not replay the autoplay request.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayFirst = false;
    // When the manager is idle the playlist source is chosen now. Expandable playlists are
    // requested with a maximum age of 0 ms while a track-info dialog is shown or pending,
    // otherwise 86400000 ms (24 × 60 × 60 × 1000, one day); the answer arrives later as a
    // broadcast.
    if (!Audio537388_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio537388_track_types,
          R.array.Audio537388_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        loadPlaylist(showingTrackInfo || popupDialog ? 0L : 86400000L);
      } else {
        // Non-expandable playlists are built synchronously from the four resource arrays, with
        // shuffle and repeat taken from saved preferences and the class name as the playlist id,
        // then shown at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio537388/playlist_15";
        expander =
            expander.fromResources(this, R.array.Audio537388_track_files, R.array.Audio537388_track_titles, R.array.Audio537388_track_descriptions,
                R.array.Audio537388_track_types);
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        playlist = expander.build();
        refreshAdapter();
      }
    } else {
      // The manager is already busy, so no second request is sent; the result of the running one
      // reaches PlaylistManagerReceiver. On a fresh start the flags are recomputed here, and an
      // expansion in progress shows the refresh spinner.
      if (restoreOk == false) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio537388_track_types,
            R.array.Audio537388_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio537388_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      initialRotation = display.getRotation();
    }

    // -1 selects the theme-derived colors; onToolbarSwatchReady later calls again with a real
    // accent.
    applyThemeColors(-1);
  }

  /**
   * accentColor -1 means "derive from the toolbar theme"; any other value becomes primaryColor.
   * secondaryColor is derived from primaryColor, so it must be computed after it. Playback
   * buttons, title and times use the primary tint; the shuffle and repeat indicators start with
   * the secondary one, which their update methods treat as the "off" look.
   */
  private void applyThemeColors(int accentColor) {
    if (accentColor == -1) {
      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    } else {
      primaryColor = accentColor;
    }

    // Falls back to the primary tint when the activity has no toolbar theme attribute (resource id
    // 0).
    secondaryColor = primaryColor;
    int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
    }

    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle1 = (TextView) findViewById(R.id.track_title);
    if (trackTitle1 != null) {
      trackTitle1.setTextColor(primaryColor);
    }
    TextView currentTime1 = (TextView) findViewById(R.id.time_current);
    if (currentTime1 != null) {
      currentTime1.setTextColor(primaryColor);
    }
    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (indicatorShuffle != null) {
      indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicatorRepeat != null) {
      indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView time2 = (TextView) findViewById(R.id.time_total);
    if (time2 != null) {
      time2.setTextColor(primaryColor);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(this.toolbarColor);
      }
    }

    applyThemeColors(accentColor);
  }

  private static String getEventKey() {
    // Returns "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindingStarted) {
      bindingStarted = true;
      Intent serviceIntent = new Intent("syvito.somaligabay.audio.action.START", null, this, AudioService.class);
      serviceIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      // LocalBroadcastManager only delivers broadcasts sent inside this process, so these
      // receivers hear the app's own services and nothing else.
      IntentFilter filter = new IntentFilter("syvito.somaligabay.broadcast.STATE_CHANGED");
      filter.addAction("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("syvito.somaligabay.broadcast.POSITION_CHANGED");
      filter.addAction("syvito.somaligabay.broadcast.TRACK_CHANGED");
      filter.addAction("syvito.somaligabay.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("syvito.somaligabay.SetRingtoneService.RINGTONE_SET");
      filter.addAction("syvito.somaligabay.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("syvito.somaligabay.Audio537388.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("syvito.somaligabay.Audio537388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("syvito.somaligabay.Audio537388.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("syvito.somaligabay.Audio537388.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("syvito.somaligabay.Audio537388.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Paints the idle state immediately; the full state follows when onServiceConnected calls
    // updatePlaybackUi again.
    updatePlaybackUi();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio537388_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onPause() {
    super.onPause();
    saveListPosition();
    retainingInstance = false;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable) {
      if (!Audio537388_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (serviceBound) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindingStarted = false;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Dropping trackTitleView makes setTrackTitle look the view up again, and lets
    // updatePlaybackUi replace the title after restart; dropping seekBar stops progressUpdater
    // from rescheduling and makes POSITION_CHANGED broadcasts ignored.
    trackTitleView = null;
    seekBar = null;

    stopBlink();
    hideRefreshAction();
  }

  @Override
  public void onDestroy() {
    // A running info lookup is cancelled so its callback does not post dialog work to a destroyed
    // activity.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that a configuration change is under way before the base class builds the retained
    // object.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle icicle) {
    super.onSaveInstanceState(icicle);
    if (pendingItem != null) {
      icicle.putParcelable(GETTING_TRACK_INFO, pendingItem);
    }
    icicle.putString(LAST_BAD_7_HTML, lastBadHtml);

    icicle.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View tmp = trackInfoView.findViewById(R.id.scrollview);
      if (tmp != null) {
        trackInfoScrollY = tmp.getScrollY();
        icicle.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    icicle.putString(TRACK_INFO_TITLE, trackTitle);
    icicle.putString(TRACK_INFO_ALBUM, trackAlbum);
    icicle.putString(TRACK_INFO_ARTIST, trackArtist);
    icicle.putString(TRACK_INFO_YEAR, trackYear);
    icicle.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
    icicle.putString(TRACK_INFO_DESCRIPTION, trackDescription);
    icicle.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
    icicle.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
    icicle.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    icicle.putString(STATUS_TEXT, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Registers an expander-built playlist (folder, modes and id, no tracks from resources) as the
   * manager's current playlist before starting the service, then passes the resource array ids and
   * the JSON file name. SAVE_AFTER_EXPANDING asks the manager to save after expanding; the result
   * arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("syvito.somaligabay.Audio537388.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio537388_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.folder = "Audio537388/playlist_15";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.id = getClass().getName();
    Audio537388_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID", R.array.Audio537388_track_files);
    intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio537388_track_titles);
    intent.putExtra("syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio537388_track_descriptions);
    intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio537388_track_types);
    intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio537388_playlist.json");
    intent.putExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // Shows the refresh progress now, or records the request if the menu does not exist yet;
    // PLAYLIST_EXPANDED and ERROR_EXPANDING hide it again.
    showRefreshAction();
  }

  /**
   * Creates the adapter the first time and afterwards swaps the playlist into the existing one,
   * then restores the scroll position. Autoplay runs only once the service is connected:
   * autoPlayTrack takes priority over autoPlayFirst, and either only starts playback when the
   * service is stopped, or paused on a different playlist, so current playback is not interrupted.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio537388));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    if (playlist != null) {
      if (audioService == null) {
        return;
      }

      if (autoPlayTrack >= 0) {
        boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !isPlayingPlaylist)) {
          playTrackAt(autoPlayTrack);
        }
        // The requested track is consumed even when playback was not started, so a later refresh
        // does not start it unexpectedly.
        autoPlayTrack = -1;
      } else if (autoPlayFirst) {
        boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !isPlayingPlaylist)) {
          playTrackAt(0);
        }
      } else {
        // No autoplay request: autoPlayFirst is left untouched.
        return;
      }
      autoPlayFirst = false;
    }
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions (RecyclerView.NO_POSITION is -1) come from rows no longer bound and are
    // ignored.
    if (position < 0) {
      return;
    }
    playTrackAt(position);

    getEventKey();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Audio", "Play", "Audio537388");
  }

  /**
   * Moves the local cursor first, then hands the whole playlist to the service with start position
   * 0 and auto-resume off before sending PLAY with the index. The item is read through the
   * adapter, so an index the adapter cannot resolve sends nothing. Without a bound service the
   * same intent is used to bind; with one the UI is refreshed at once.
   */
  private void playTrackAt(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
    if (item != null) {
      if (audioService == null) {
        return;
      }

      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);

      Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      serviceIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", position);
      startService(serviceIntent);
      // Clearing the cached title view lets updatePlaybackUi overwrite whatever title is shown
      // with the new track's text.
      trackTitleView = null;
      if (!serviceBound) {
        bindingStarted = true;
        bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; it is separate from the
   * per-activity preferences that store the list position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("syvito.somaligabay.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Applies the mode to the service and the local playlist, updates the icon and persists the enum
   * name with commit, which writes synchronously. An empty or null message shows no toast.
   */
  private void setRepeatMode(RepeatMode mode, String msg) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  /**
   * The local playlist is shuffled first; the service's playlist is shuffled only if its order
   * differs from the local one, so when both fields point at one object after onServiceConnected
   * it is not shuffled twice. The choice is then persisted as PLAYLIST_MODE.
   */
  private void setShuffleMode(ShuffleMode mode, String msg) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist p = audioService != null ? audioService.getPlaylist() : null;
    if (p != null) {
      p.shuffleMode = mode;
      if (mode == ShuffleMode.SHUFFLE) {
        if (playlist != null ? !p.hasSameOrder(playlist) : true) {
          p.shuffle();
        }
      }
    }
    updateShuffleIcon(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  /**
   * Saved preference first; since the read defaults to OFF it is null only when no preferences
   * object is returned, and only then do the playlist, the service and finally OFF decide.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode repeat = null;
    repeat = readSavedRepeatMode();
    if (repeat == null) {
      if (playlist != null) {
        repeat = playlist.repeatMode;
      } else if (audioService != null) {
        repeat = audioService.getRepeatMode();
      } else {
        repeat = RepeatMode.OFF;
      }
    }
    return repeat;
  }

  /**
   * Same lookup order as getRepeatMode, with SEQUENTIAL as the read default and the last fallback.
   */
  private ShuffleMode getShuffleMode() {
    ShuffleMode shuffleMode = null;
    shuffleMode = readSavedShuffleMode();
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private RepeatMode readSavedRepeatMode() {
    RepeatMode repeat = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
      String name = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
      repeat = RepeatMode.valueOf(name);
    }
    return repeat;
  }

  private ShuffleMode readSavedShuffleMode() {
    ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode constant.
      String name = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
      shuffleMode = ShuffleMode.valueOf(name);
    }
    return shuffleMode;
  }

  private void restoreListPosition() {
    // getPreferences uses a file private to this activity class; "listIndex" defaults to 0, the
    // top of the list.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  private void saveListPosition() {
    if (layoutManager != null) {
      // -1 means no row is completely visible (for example one very tall row), so position 0 is
      // stored instead.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
          edit.putInt("listIndex", index);
          // The player state and current track are stored beside the scroll index only when a
          // playlist exists.
          if (playlist != null) {
            edit.putString("playerState", playlist.playerState.name());
            edit.putInt("currentTrack", playlist.getCurrentIndex());
          }
          edit.commit();
        }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuEnabled) {
      final MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      MenuItem refreshItem = menu.findItem(R.id.refresh);
      refreshMenuItem = refreshItem;
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    boolean superResult = super.onCreateOptionsMenu(inflater, menu, true);

    return superResult;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
    if (shuffle != null) {
      SubMenu shuffleMenu = shuffle.getSubMenu();
      if (shuffleMenu != null) {
        ShuffleMode mode = getShuffleMode();
        int id = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem shuffleItem = shuffleMenu.findItem(id);
        if (shuffleItem != null) {
          shuffleItem.setChecked(true);
        }
      }
    }
    MenuItem repeat = menu.findItem(R.id.repeat_mode);
    if (repeat != null) {
      SubMenu repeatMenu = repeat.getSubMenu();
      if (repeatMenu != null) {
        RepeatMode mode = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (mode) {
        case ONE_TRACK:
          id = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          id = R.id.repeat_mode_all;
          break;
        case OFF:
        default:
          id = R.id.repeat_mode_off;
          break;
        }
        MenuItem repeatItem = repeatMenu.findItem(id);
        if (repeatItem != null) {
          repeatItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // superResult stays false for cases that must also reach the base class; the shuffle cases
    // never set it, and the repeat cases set it only when a playlist exists.
    boolean superResult = false;
    switch (item.getItemId()) {
    case R.id.stop:
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      superResult = true;
      break;
    case R.id.goto_current_track:
      // This screen has no jump to the current track; the item only tells the user so.
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      superResult = true;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(ShuffleMode.SHUFFLE, null);
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(RepeatMode.ONE_TRACK, null);
        superResult = true;
      }
      break;
    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(RepeatMode.ALL_TRACKS, null);
        superResult = true;
      }
      break;
    case R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode(RepeatMode.OFF, null);
        superResult = true;
      }
      break;
    case R.id.refresh:
      // The scroll position is saved before expanding, since the adapter will be given a new
      // playlist and restoreListPosition runs again.
      saveListPosition();
      expandPlaylist();
      getEventKey();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Audio", "Refresh", "Audio537388");
      superResult = true;
      break;
    case R.id.share: {
      // Builds the share text from the service when it has a track: its now-playing text unless it
      // is the "no track" placeholder, then the track URI if shareable, joined by a space.
      // Otherwise the local current item is formatted, and an empty result falls back to the app
      // name.
      String extraText = "";
      if (audioService != null && audioService.hasTrack()) {
        String str = audioService.getNowPlayingText();
        if (str != null && str.length() > 0 && !str.equals(getString(R.string.no_track))) {
          extraText = getString(R.string.listening_to, str);
        }
        AudioItem track = audioService.getCurrentItem();
        if (track != null && track.hasShareableUri()) {
          if (extraText.length() > 0) {
            extraText += " ";
          }
          extraText += track.uri;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        AudioItem track2 = playlist.getCurrentItem();
        extraText = formatNowPlaying(track2);
      }
      if (extraText.length() == 0) {
        extraText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
      }
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
      startActivity(shareIntent);
      superResult = true;
      break;
    }
    }
    if (superResult == false) {
      superResult = super.onOptionsItemSelected(item);
    }
    return superResult;
  }

  /**
   * True only when both exist and the service's playlist is this one; most UI updates and
   * broadcast handling are gated on it.
   */
  private boolean isPlayingPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position) {

    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && isPhone()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The position travels as the menu item id; -1 skips the switch and goes to the base class.
    final int position = item.getItemId();
    if (position != -1) {
      switch (item.getGroupId()) {
      case 1:
        // Sound assignments first need WRITE_SETTINGS on API 23 and later; once granted,
        // ensureStoragePermission checks storage and performs the assignment.
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            ensureStoragePermission(1, position);
          } else {
            ensureSettingsPermission(1, position);
          }
        }
        break;
      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            ensureStoragePermission(2, position);
          } else {
            ensureSettingsPermission(2, position);
          }
        }
        break;
      case 3:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            ensureStoragePermission(3, position);
          } else {
            ensureSettingsPermission(3, position);
          }
        }
        break;
      case 4:
        if (shareEnabled) {
          // Shares one row without playing it; formatNowPlaying wraps the text in the "listening
          // to" string.
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              String nowPlaying = formatNowPlaying(audioItem);
              String extraText = nowPlaying;
              if (extraText.length() == 0) {
                extraText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      // Download with autoplay: a PLAY intent for AudioService carries the index, player type,
      // playlist id, manager action prefix, title and a PendingIntent that reloads the playlist
      // file, so playback can start after the download finishes even if this activity is gone.
      // Fresh request codes keep PendingIntents with different extras from being merged, since
      // PendingIntent matching ignores extras.
      case 11:
        if (playlist != null) {
          final AudioItem item2 = playlist.getItem(position);
          if ((item2 != null) && item2.isDownloadable()) {
            if (!item2.type.isLiveStream()) {
              int requestCode = RequestCodes.next();
              Playlist currentPlaylist = playlist;
              String autoplayTitle = item2.title;
              Intent autoplayIntent = new Intent("syvito.somaligabay.audio.action.PLAY", null, this, AudioService.class);
              autoplayIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", position);
              autoplayIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
              if (currentPlaylist != null) {
                autoplayIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_ID", currentPlaylist.id);
              }
              autoplayIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_MANAGER_PREFIX", Audio537388_PlaylistManager.getActionPrefix());
              if (autoplayTitle != null && !autoplayTitle.isEmpty()) {
                autoplayIntent.putExtra("syvito.somaligabay.extra.TITLE", autoplayTitle);
              }
              Intent managerLoadIntent = Audio537388_PlaylistManager.createLoadIntent(this, "Audio537388_playlist.json");
              autoplayIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), managerLoadIntent, 0));
              PendingIntent playIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
              if (playIntent != null) {
                // A bound cache service takes the call directly; otherwise AudioCacheService is
                // started with the DOWNLOAD action and the same PendingIntent.
                if (cacheService != null) {
                  cacheService.downloadFile(item2.uri, false, true, playIntent);
                } else {
                  Intent cacheServiceIntent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  cacheServiceIntent.putExtra("syvito.somaligabay.extra.FROM_URI", item2.uri);
                  cacheServiceIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY", true);
                  cacheServiceIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY_INTENT", playIntent);
                  startService(cacheServiceIntent);
                }
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio537388");
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
        }
        break;
      // Plain download with autoplay off; live streams and items that are not downloadable are
      // skipped.
      case 12:
        if (playlist != null) {
          final AudioItem item2 = playlist.getItem(position);
          if (item2 != null && item2.isDownloadable()) {
            if (!item2.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(item2.uri);
              } else {
                Intent cacheServiceIntent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheServiceIntent.putExtra("syvito.somaligabay.extra.FROM_URI", item2.uri);
                cacheServiceIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY", false);
                startService(cacheServiceIntent);
              }
            }
          }
        }
        break;
      case 13:
        // Cancelling needs the bound cache service; there is no intent fallback here.
        if (playlist != null && cacheService != null) {
          AudioItem item2 = playlist.getItem(position);
          if (item2 != null) {
            cacheService.cancelDownload(item2.uri);
          }
        }
        break;
      case 19:
        // Deletes the cached file, through the bound service or a DELETE intent to
        // AudioCacheService.
        if (playlist != null) {
          final AudioItem item2 = playlist.getItem(position);
          if (item2 != null) {
            if (cacheService != null) {
              cacheService.deleteFile(item2.uri);
            } else {
              Intent cacheServiceIntent = new Intent("syvito.somaligabay.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              cacheServiceIntent.putExtra("syvito.somaligabay.extra.FROM_URI", item2.uri);
              startService(cacheServiceIntent);
            }
          }
        }
        break;
      case 14:
      case 15:
        playTrackAt(position);
        getEventKey();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio537388");
        break;
      case 16:
        // Pause and stop apply only when the row is the current track of the playlist the service
        // is playing.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case 17:
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      case 18:
        // Restart from the beginning: for the playing row the service seeks to 0 and the stored
        // progress is reset; for other rows only the stored progress is reset, and only with a
        // bound cache service. The list is redrawn when something changed.
        if (audioService != null && playlist != null) {
          boolean updateAdapter = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);

            if (cacheService != null) {
              cacheService.setProgress2(playlist.getUri(position), 0);
            }
            updateAdapter = true;
          } else if (cacheService != null) {
            cacheService.setProgress2(playlist.getUri(position), 0);
            updateAdapter = true;
          }
          if (updateAdapter) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 6:
        // Stores the item and opens dialog 3; onPrepareDialog then starts the info lookup for
        // pendingItem.
        if (playlist != null) {
          final AudioItem item2 = playlist.getItem(position);
          if (item2 != null) {
            pendingItem = item2;
            showDialog(3);
          }
        }
        break;
      default:
        boolean superResult = super.onContextItemSelected(item);
        return superResult;
      }
      // Every handled group consumes the event; unknown groups return the base class result.
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Records the request first so the dialog callbacks and onRequestPermissionsResult can finish it
   * later. When storage permission is missing, a rationale dialog or a direct request is used,
   * with the request code equal to the type (1, 2 or 3) so the result callback can map it back.
   * With permission granted the sound is set at once and the pending state cleared.
   */
  private void ensureStoragePermission(int requestType, int trackIndex) {
    pendingRequestType = requestType;
    pendingTrackIndex = trackIndex;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int buttonId) {
            switch (buttonId) {
            case DialogInterface.BUTTON_POSITIVE:
              // The request code is read from the field, which still holds requestType unless the
              // user cancelled in between.
              ActivityCompat.requestPermissions(Audio537388.this, new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
              }, pendingRequestType);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequestType = -1;
              pendingTrackIndex = -1;
              break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(this, new String[] {
          Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, requestType);
      }
    } else {
      switch (requestType) {
      case 1:
        setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      }
      pendingRequestType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * One listener serves both buttons and switches on the button id; back or outside touches go to
   * the cancel listener, which also clears the pending request.
   */
  private void showConfirmDialog(String msg,
      DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(msg)
        .setPositiveButton(android.R.string.yes, listener)
        .setNegativeButton(android.R.string.no, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults) {
    switch (requestCode) {
    case 1:
      if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2:
      if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3:
      if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Sends the user to the system write-settings screen for this package with request code 50;
   * onActivityResult checks the grant and continues with ensureStoragePermission. Declining or
   * cancelling clears the pending request.
   */
  private void ensureSettingsPermission(int requestType, int trackIndex) {
    pendingRequestType = requestType;
    pendingTrackIndex = trackIndex;
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int buttonId) {
        switch (buttonId) {
        case DialogInterface.BUTTON_POSITIVE:
          Intent writeSettingsIntent = new Intent(
              Settings.ACTION_MANAGE_WRITE_SETTINGS);
          writeSettingsIntent.setData(Uri.parse("package:syvito.somaligabay"));
          startActivityForResult(writeSettingsIntent, 50);
          break;
        case DialogInterface.BUTTON_NEGATIVE:
        default:
          pendingRequestType = -1;
          pendingTrackIndex = -1;
          break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        listener, cancelListener);
  }

  /**
   * Before API 23 the write-settings permission is granted at install time, so true is returned
   * without asking.
   */
  private boolean canWriteSettings() {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= 23) {
      result = Settings.System.canWrite(this);
    }

    return result;
  }

  /**
   * May be called from an info task's callback; the pending fields are cleared at once and all
   * dialog work is posted to the handler: close the progress dialog, fill the cached fields, reset
   * the scroll and open dialog 2.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    pendingTask = null;
    pendingItem = null;

    if (handler != null) {
      handler.post(new Runnable() {

        @Override
        public void run() {
          removeDialog(3);
          applyTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewStatus(item.uri);
        }
      });
    }
  }

  /**
   * True when the location is non-null and differs from the last location recorded by
   * StreamInfoCallback for error codes -1 or -3. Example: if lastBadHtml equals an item's uri, the
   * next lookup for that stream shows empty info instead of retrying.
   */
  private boolean isNewStatus(String location) {
    boolean result;
    result = location != null && !location.equals(lastBadHtml) ? true : false;
    return result;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
    case 3: {
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface di) {
          if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
            pendingItem = null;
            removeDialog(3);
          }
        }
      };
      progressDialog.setOnCancelListener(cancelListener);
      break;
    }
    case 2:

      // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
      // onSaveInstanceState reads its scroll offset.
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

      dialog = new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.audio_track_info)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int buttonId) {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface di) {
              showingTrackInfo = false;
            }
          })
          .create();
      break;
    default:
      dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
    case 2:
      // Each optional field is shown with its heading and divider only when non-empty and hidden
      // as a group otherwise; the title falls back to a "no title" string.
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          if (trackTitle != null && trackTitle.length() > 0) {
            titleText.setText(trackTitle);
          } else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackArtist != null && trackArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackAlbum != null && trackAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackYear != null && trackYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackShoutcast != null && trackShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackDescription != null && trackDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackDescription);
            descriptionText.setVisibility(View.VISIBLE);

            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted because the ScrollView has not been laid out yet, so
              // scrolling immediately would be clamped to 0.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
      break;
    case 3:
      // Picks the lookup for the pending item: live streams use StreamInfoTask unless the stream's
      // last lookup was recorded as bad, assets are read from an AssetFileDescriptor, and other
      // items use RemoteInfoTask. Results and failures come back through the callbacks, which
      // close this dialog.
      if (pendingItem != null) {
        AudioItem audioItem = pendingItem;
        if (audioItem.type.isLiveStream()) {
          if (isNewStatus(audioItem.uri)) {
            pendingItem = audioItem;
            StreamInfoCallback callback = new StreamInfoCallback(this, audioItem);
            StreamInfoTask streamTask = new StreamInfoTask(callback);
            pendingTask = streamTask;
            streamTask.execute(new String[] { audioItem.uri });
          } else {
            ShoutcastInfo info = ShoutcastInfo.empty();
            showTrackInfo(audioItem, info);
          }
        } else {
          pendingItem = audioItem;
          MetadataCallback callback = new MetadataCallback(this, audioItem);
          if (audioItem.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(callback);
            pendingTask = assetTask;
            try {
              String assetFile = audioItem.uri;
              String folder = playlist != null ? playlist.folder : null;
              // Example: folder "Audio537388/playlist_15" and uri "a.mp3" give
              // "Audio537388/playlist_15/a.mp3"; a null or empty folder uses the uri alone.
              String path = folder == null || ("").equals(folder) ? assetFile : folder + "/" + assetFile;
              assetTask.execute(new AssetFileDescriptor[] {
                getAssets().openFd(path)
              });
            } catch (IOException ie) {
              ie.printStackTrace();

              pendingTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new TrackInfoFailedRunnable(this, audioItem));
              }
            }
          } else {
            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
            pendingTask = remoteTask;
            remoteTask.execute(new String[] { audioItem.uri });
          }
        }
      } else {
        // No item to look up: the posted runnable closes the dialog and shows an error.
        if (handler != null) {
          handler.post(new NoItemRunnable(this));
        }
      }
      break;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Check which request we're responding to
    switch (requestCode) {
    // 50 is the request code used for the write-settings screen; the result code is not used,
    // because canWriteSettings is checked directly. If granted, the stored request continues to
    // the storage-permission step.
    case 50:
      if (canWriteSettings()) {
        if (pendingRequestType != -1 && pendingTrackIndex != -1) {
          ensureStoragePermission(pendingRequestType, pendingTrackIndex);
        }
      } else {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
      break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Devices reporting PHONE_TYPE_NONE (no telephony) are not phones; a missing TelephonyManager is
   * treated as a phone.
   */
  private boolean isPhone() {
    boolean result = true;
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (manager != null) {
      result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return result;
  }

  /**
   * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
   * and for ringtones a phone; each failure shows its own toast. The work itself goes to
   * SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
   */
  private void setTrackAsSound(int trackIndex, int type) {
    final boolean isStorageMounted = isStorageMounted();
    if (isStorageMounted) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
          }
          boolean isPhone = isPhone();
          if (!isPhone && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("syvito.somaligabay.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the three RingtoneManager types used by setTrackAsSound are accepted; any other value
   * throws IllegalArgumentException.
   */
  private String getSoundTypeLabel(int type) {
    String label = null;
    switch (type) {
    case RingtoneManager.TYPE_RINGTONE:
      label = getString(R.string.ringtone);
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      label = getString(R.string.notification_sound);
      break;
    case RingtoneManager.TYPE_ALARM:
      label = getString(R.string.alarm_sound);
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }
    return label;
  }

  private static boolean isStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Example: title "Song", album "A", year "1999", artist "B" gives "Song (A, 1999, B)"; only a
   * year gives "Song (1999)"; no extras give "Song". A shareable URI is appended after a space.
   * Without a title the uri, or "", is used. The result is always wrapped in the listening_to
   * string.
   */
  private String formatNowPlaying(AudioItem item) {
    String str = "";
    if (item != null) {
      str = item.title;
      if (str != null && str.length() > 0) {
        String album = item.album;
        String year = item.year;
        String artist = item.artist;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        if (hasAlbum || hasYear || hasArtist) {
          str += " (";
          if (hasAlbum) {
            str += album;
            if (hasYear) {
              str += ", " + year;
            }
            if (hasArtist) {
              str += ", " + artist;
            }
          } else if (hasYear) {
            str += year;
            if (hasArtist) {
              str += ", " + artist;
            }
          } else if (hasArtist) {
            str += artist;
          }
          str += ")";
        }
        if (item.hasShareableUri()) {
          if (str.length() > 0) {
            str += " ";
          }
          str += item.uri;
        }
      } else {
        str = item.uri;
        if (str != null && str.length() > 0) {
          str = item.uri;
        } else {
          str = "";
        }
      }
    }
    return getString(R.string.listening_to, str);
  }

  @Override
  public void onClick(View v) {
    Intent i = null;
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService == null) {
          return;
        }
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        i.putExtra("syvito.somaligabay.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        i.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
        startService(i);

        getEventKey();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio537388");
      } else if (id == R.id.pause) {
        if (audioService == null) {
          return;
        }
        i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(i);
      } else if (id == R.id.stop) {
        if (audioService == null) {
          return;
        }
        i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(i);
      } else if (id == R.id.prev) {
        if (isPlayingPlaylist()) {
          i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(i);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingPlaylist()) {
          i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(i);
        } else if (playlist != null) {
          playlist.next(AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode.
        ShuffleMode mode = getShuffleMode();
        if (mode == ShuffleMode.SEQUENTIAL) {
          setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // don't repeat -> repeat one -> repeat list -> don't repeat -> ...
        RepeatMode mode = getRepeatMode();
        // Cycle example: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS back to OFF.
        switch (mode) {
        case OFF:
          setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ALL_TRACKS:
          setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        case ONE_TRACK:
          setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        }
      }
    }
  }

  /**
   * The refresh menu item while it exists; null before the menu is created and when the menu omits
   * refresh.
   */
  private MenuItem refreshMenuItem;

  /**
   * Expands the item's action view to show progress when the menu item exists; otherwise it
   * records the request for onCreateOptionsMenu.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Collapses the action view if present and drops any recorded request.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Without a service, or while the service plays another playlist, the controls are reset to an
   * idle state and the list redrawn. Otherwise the seek bar takes the track duration as its
   * maximum, the current position (-1 means unknown, shown as 0:00) and the title, and
   * progressUpdater is started while playing.
   */
  private void updatePlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService == null || !isPlayingPlaylist()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        setPlayPauseVisible(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }

      seekBar.setEnabled(true);
      if (audioService.hasTrack()) {
        int max = audioService.getDuration();
        seekBar.setMax(max);

        // keep a title that is already shown unless it is the "no track" placeholder
        if (trackTitleView == null || statusText == null || (statusText != null && statusText
            .equals(getString(R.string.no_track)))) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int position = audioService.getCurrentPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
        int duration = audioService.getDuration();
        if (duration != -1) {
          setTotalTime(TimeFormatter.format(duration));
        } else {
          setTotalTime("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else {
        seekBar.setProgress(0);
      }
      // Only user drags seek, and only while the service plays this playlist; the time label
      // follows the drag either way.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
          if (fromUser && audioService != null) {
            if (isPlayingPlaylist()) {
              audioService.seekTo(progress);
            }
            setCurrentTime(TimeFormatter.format(progress));
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });
      setPlayPauseVisible(audioService.isPlaying());
    }
  }

  /**
   * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes
   * PlaylistManagerReceiver expand from resources instead.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("syvito.somaligabay.Audio537388.PlaylistManager.action.LOAD", null, this, Audio537388_PlaylistManager.class);
    intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio537388_playlist.json");
    intent.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * The playlist is placed in the manager's static slot before the SAVE intent is sent, so the
   * save request has it available.
   */
  private void savePlaylist() {
    Intent intent = new Intent("syvito.somaligabay.Audio537388.PlaylistManager.action.SAVE", null, this, Audio537388_PlaylistManager.class);
    intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio537388_playlist.json");
    Audio537388_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Exactly one of the two buttons is visible: pause only when visible is true and the service
   * plays this playlist, play in every other case.
   */
  private void setPlayPauseVisible(boolean visible) {
    boolean isPlayingPlaylist = visible && isPlayingPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlayingPlaylist) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlayingPlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * SHUFFLE keeps the current drawable and tints it primary; every other mode resets the drawable
   * and uses the secondary tint.
   */
  private void updateShuffleIcon(ShuffleMode mode) {
    final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      switch (mode) {
      case SHUFFLE:
        shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case SEQUENTIAL:
        shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * The second setColorFilter in the ALL_TRACKS case replaces the first, so the primary tint is
   * the one that shows.
   */
  private void updateRepeatIcon(RepeatMode mode) {
    final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      switch (mode) {
      case ONE_TRACK:
        repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
      case OFF:
        repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * One Toast is reused, so rapid mode changes replace the visible text instead of queueing
   * several toasts.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  private void setTotalTime(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Last text passed to setTrackTitle; saved in the Bundle and compared with the "no track"
   * placeholder to decide whether a title may be replaced or blanked.
   */
  private String statusText;

  private void setCurrentTime(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Only acts once currentTimeView has been found; the view is forced visible because the blink
   * may have stopped in its hidden phase.
   */
  private void stopBlink() {
    if (blinker != null) {
      if (currentTimeView != null) {
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * True only when the cache service is bound, the name is non-empty and the file at the service's
   * path exists.
   */
  private boolean isCachedFile(String filename) {
    return cacheService != null && filename != null && filename.length() > 0 ? new File(
        cacheService.getFilePath(filename)).exists()
        : false;
  }

  /**
   * Registered in onStart for the ringtone service's success and error actions.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    public SetRingtoneReceiver() {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("syvito.somaligabay.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("syvito.somaligabay.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {

    public PlaylistManagerReceiver() {
      super();
    }

    /**
     * On PLAYLIST_LOADED the merge decision is taken before the field is replaced, comparing the
     * service's playlist with the old local one. Modes are captured before the swap so the saved
     * choices carry over, then the new playlist is merged, shown, saved and given to the service.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("syvito.somaligabay.Audio537388.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean merge = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        // get the current repeat mode and shuffle mode
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();

        // The local variable shadows the field, which is why the field is written as
        // Audio537388.this.playlist.
        Playlist playlist = Audio537388_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          Audio537388.this.playlist = playlist;
          // initialize the repeat and shuffle mode of the playlist
          Audio537388.this.playlist.repeatMode = repeatMode;
          Audio537388.this.playlist.shuffleMode = shuffleMode;

          mergePlaylist(Audio537388.this.playlist);

          refreshAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          savePlaylist();
          if (merge) {
            audioService.setPlaylist(Audio537388.this.playlist);
            audioService.startPosition = 0;
          }
          updatePlaybackUi();
          // Restarts the paused-state blink that updatePlaybackUi's stopBlink may have ended.
          if (Audio537388.this.audioService != null && isPlayingPlaylist()) {
            if (Audio537388.this.audioService.getState() == PlaybackState.Paused) {
              if (Audio537388.this.blinker != null) {
                Audio537388.this.blinker.start();
              }
            }
          }
        }
      } else if ("syvito.somaligabay.Audio537388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved file: the playlist is expanded from the resource arrays instead.
        expandPlaylist();
      } else if ("syvito.somaligabay.Audio537388.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handling as PLAYLIST_LOADED except that no save is sent, since expandPlaylist asked
        // the manager to save after expanding, and the refresh progress is hidden.
        boolean merge = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        // get the current repeat mode and shuffle mode
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();

        Playlist playlist = Audio537388_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          // initialize the repeat and shuffle mode of the playlist
          Audio537388.this.playlist = playlist;
          Audio537388.this.playlist.repeatMode = repeatMode;
          Audio537388.this.playlist.shuffleMode = shuffleMode;

          mergePlaylist(Audio537388.this.playlist);

          refreshAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (merge) {
            audioService.setPlaylist(Audio537388.this.playlist);
            audioService.startPosition = 0;
          }
        }

        hideRefreshAction();
      } else if ("syvito.somaligabay.Audio537388.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("syvito.somaligabay.Audio537388.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status travels as an enum name; only an expansion error changes the UI, by hiding
        // the refresh progress.
        String statusString = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
          case ERROR_LOADING:
            break;
          case ERROR_SAVING:
            break;
          case ERROR_EXPANDING:
            hideRefreshAction();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {

    public AudioServiceReceiver() {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingPlaylist()) {
        return;
      }
      if ("syvito.somaligabay.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("syvito.somaligabay.extra.STATE");
        intent.getIntExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
        PlaybackState state = PlaybackState.valueOf(stateName);
        switch (state) {
        // Stopped resets position and buttons; a real title is blanked but the "no track"
        // placeholder is kept.
        case Stopped:
          if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
          }
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          setPlayPauseVisible(false);

          stopBlink();
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            setTrackTitle("");
          }

          break;
        case Preparing:
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          setPlayPauseVisible(true);

          stopBlink();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTime("0:00");
          break;
        // Paused shows the play button and starts blinking the current time; Playing does a full
        // refresh and stops the blink.
        case Paused:
          setPlayPauseVisible(false);

          // launch a blinker to indicate that we're paused
          if (blinker != null) {
            blinker.start();
          }
          break;
        case Playing:
          updatePlaybackUi();
          setPlayPauseVisible(true);

          stopBlink();
          break;
        default:
          break;
        }
        // Rows are redrawn after every state change so each row can show the new playback state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("syvito.somaligabay.broadcast.POSITION_CHANGED".equals(action)) {
        // seekBar is null after onStop, so position updates arriving then are dropped.
        if (seekBar == null) {
          return;
        }
        int position = intent.getIntExtra("syvito.somaligabay.extra.SEEK_POSITION", 0);
        seekBar.setProgress(position);
        setCurrentTime(TimeFormatter.format(position));
      } else if ("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED"
          .equals(action)) {
        String trackTitle = intent
            .getStringExtra("syvito.somaligabay.extra.NOW_PLAYING_TEXT");
        // An empty text becomes the placeholder; while the service is stopped and a real title is
        // shown, incoming text blanks it instead.
        if (trackTitle == null || trackTitle.length() == 0) {
          trackTitle = getString(R.string.no_track);
        } else if (audioService != null
            && audioService.getState() == PlaybackState.Stopped
            && statusText != null
            && !statusText.equals(getString(R.string.no_track))) {
          trackTitle = "";
        }
        setTrackTitle(trackTitle);
      } else if ("syvito.somaligabay.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("syvito.somaligabay.broadcast.ERROR".equals(action)) {
        String errorMessage = intent
            .getStringExtra("syvito.somaligabay.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    public AudioCacheServiceReceiver() {
      super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Background pass that reconciles cache entries with files on disk, network state and current
   * playback; the activity field must be set before execute. Retained entries lose retain when
   * caching is not allowed or the file is gone; downloaded entries become retained or reset to
   * NONE. With a service, queued downloads restart when online, stale PLAYING or STREAMING entries
   * become STOPPED and the current track gets STREAMING, PLAYING or PAUSED.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    Audio537388 activity;

    @Override
    protected Boolean doInBackground(Void... unused) {
      Playlist playlist = activity.playlist;
      boolean changed = false;
      if (playlist != null && activity.cacheService != null) {
        final boolean isWiFi = NetworkState.isCacheAllowed();
        final boolean isOnline = NetworkState.isAvailable();

        if (activity.audioService != null) {
          boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // AudioItem.empty() stands in when another playlist is playing, so nowPlayingThis is not
          // true for any row because of a track that does not belong to this playlist.
          AudioItem track = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
          final int count = activity.playlist.size();
          for (int index = 0; index < count && !isCancelled(); index++) {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null) {
              String fromUri = item.uri;
              boolean nowPlayingThis = item.isSameTrack(track);
              if (activity.cacheService.hasEntry(fromUri)) {
                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                if (cacheItem.retain) {
                  // Example: a retained entry while isCacheAllowed returns false gives cached
                  // false, so retain is cleared even if the file exists.
                  boolean cached = isWiFi && activity.isCachedFile(cacheItem.fileName);
                  if (!cached) {
                    activity.cacheService.setRetain(fromUri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean cached = isWiFi && activity.isCachedFile(cacheItem.fileName);
                  if (cached) {
                    activity.cacheService.setRetain(fromUri, true);
                  } else {
                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                if (isOnline && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.cacheService.download(item.uri);
                  }
                } else if (state == CacheItem.CacheState.PLAYING
                    || state == CacheItem.CacheState.STREAMING) {
                  if (!isPlaylistPlaying || !nowPlayingThis) {
                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // if item is playing, make sure the cache state reflects it
              if (isPlaylistPlaying && nowPlayingThis) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a service only the retain and downloaded rules apply; no status is set from
          // playback.
          final int count = activity.playlist.size();
          for (int index = 0; index < count && !isCancelled(); index++) {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null) {
              String fromUri = item.uri;
              if (activity.cacheService.hasEntry(fromUri)) {
                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                if (cacheItem.retain) {
                  boolean cached = isWiFi && activity.isCachedFile(cacheItem.fileName);
                  if (!cached) {
                    activity.cacheService.setRetain(fromUri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean cached = isWiFi && activity.isCachedFile(cacheItem.fileName);
                  if (cached) {
                    activity.cacheService.setRetain(fromUri, true);
                  } else {
                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      }
      return changed;
    }

    @Override
    protected void onPostExecute(Boolean changed) {
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected void onCancelled() {
    }
  }

  /**
   * Cancelled and cleared in onStop.
   */
  private CacheSyncTask cacheTask = null;

  /**
   * Closes the progress dialog and reports that there was no item to look up.
   */
  public class NoItemRunnable implements Runnable {
    Audio537388 activity;

    NoItemRunnable(Audio537388 activity) {
      this.activity = activity;
    }

    @Override
    public void run() {
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.error_gettting_empty_audio_item,
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Gives the service the new playlist. When the service already has one, its player state is
   * copied over; if that playlist is not isEqualTo the local field, the merge goes ahead only for
   * the same playlist identity, and the current index is carried across. Called after the receiver
   * has stored newPlaylist in the field, so both checks compare the service's playlist with the
   * new one.
   */
  private void mergePlaylist(Playlist newPlaylist) {
    if (audioService == null || newPlaylist == null) {
      return;
    }

    Playlist oldPlaylist = audioService.getPlaylist();

    if (oldPlaylist != null) {
      boolean sameAsPref = oldPlaylist.isEqualTo(playlist);
      if (!sameAsPref) {
        boolean sameAsNew = oldPlaylist.isSamePlaylist(newPlaylist);
        if (!sameAsNew) {
          return;
        }

        // since we're going to merge these playlists, make sure the
        // new current track index matches the old one.
        int index = oldPlaylist.getCurrentIndex();
        // The old index is trusted only if its item is the service's current item; otherwise the
        // current item is searched in the new playlist by identity, then by uri. Example: a track
        // moved from index 3 to 5 is found at 5.
        if (index == -1 || !AudioItem.areSame(
            oldPlaylist.getItem(index), audioService.getCurrentItem())) {
          AudioItem track = audioService.getCurrentItem();
          if (track != null) {
            index = newPlaylist.indexOf(track);
            if (index == -1) {
              index = newPlaylist.indexOfUri(track.uri);
            }
          } else {
            index = -1;
          }
        }
        // An index not found (-1) or out of range leaves the new playlist's own current index
        // unchanged.
        if (newPlaylist.isValidIndex(index)) {
          newPlaylist.setCurrentIndex(index);
        }
      }
      newPlaylist.playerState = audioService.getState();
    }
    audioService.setPlaylist(newPlaylist);
    audioService.startPosition = 0;
  }

  /**
   * Bridges StreamInfoTask results to the activity for one live-stream item.
   */
  public class StreamInfoCallback implements StreamInfoTask.ResultCallback {
    Audio537388 activity;
    AudioItem item;

    public StreamInfoCallback(Audio537388 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public void onResult(ShoutcastInfo info) {
      activity.showTrackInfo(item, info);
    }

    @Override
    public void onError(String html, int code) {
      // For codes -1 and -3 the reported string is stored in lastBadHtml, which isNewStatus
      // compares with an item's uri to skip later lookups.
      if (code == -3 || code == -1) {
        setLastBadHtml(html);
      }
      showTrackInfoFailed(code);
    }

    /**
     * All work is posted to the handler, so it runs on the main thread; a positive code is
     * appended, for example 404 adds " (error: 404)".
     */
    public void showTrackInfoFailed(final int statusCode) {
      final Runnable runnable = new Runnable() {

        @Override
        public void run() {
          pendingTask = null;
          pendingItem = null;

          removeDialog(3);
          StringBuffer error = new StringBuffer(
              item.uri + ": " + getString(R.string.error_getting_stream_info));
          if (statusCode > 0) {
            error.append(" (error: " + statusCode + ")");
          }
          Toast.makeText(activity, error.toString(), Toast.LENGTH_LONG).show();
        }
      };
      if (handler != null) {
        handler.post(runnable);
      }
    }

    public void setLastBadHtml(String location) {
      lastBadHtml = location;
    }
  }

  /**
   * Bridges metadata lookups for one non-stream item: a null TrackInfo reports failure, anything
   * else goes to Audio537388_TrackInfoListener.
   */
  public class MetadataCallback implements TrackInfoListener {
    Audio537388 activity;
    AudioItem item;

    public MetadataCallback(Audio537388 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

    // A null result (nothing could be read) reports the failure.
    @Override
    public void onTrackInfo(TrackInfo info) {
      if (info == null) {
        showTrackInfoFailed(0);
      } else {
        new Audio537388_TrackInfoListener(activity, item).onTrackInfo(info);
      }
    }

    public void showTrackInfo(ShoutcastInfo info) {
      activity.showTrackInfo(item, info);
    }

    /**
     * The pending fields are cleared immediately; the dialog and toast work is posted to the main
     * thread.
     */
    public void showTrackInfoFailed(int statusCode) {
      pendingTask = null;
      pendingItem = null;
      if (handler != null) {
        handler.post(new TrackInfoFailedRunnable(activity, item));
      }
    }
  }

  /**
   * Asset items are named by the message alone, since their uri is a relative asset path; other
   * items are prefixed with their uri.
   */
  public class TrackInfoFailedRunnable implements Runnable {
    Audio537388 activity;
    AudioItem item;

    TrackInfoFailedRunnable(Audio537388 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public void run() {
      activity.removeDialog(3);

      StringBuffer error = new StringBuffer();

      if (!item.isAsset()) {
        error.append(item.uri + ": ");
      }
      error.append(getString(R.string.error_getting_metadata));

      Toast.makeText(activity, error.toString(), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Item whose info is being fetched; saved in the Bundle, and a non-null value makes
   * onPrepareDialog for dialog 3 start a lookup.
   */
  AudioItem pendingItem;

  /**
   * Info counts as absent when null or the exact object returned by ShoutcastInfo.empty()
   * (compared by reference). With a song title the dialog title becomes the item title, a blank
   * line, then the song; the Shoutcast block lists status, listeners, peak, maximum and bitrate.
   * Artist, album and year are cleared here, and the description comes from the item.
   */
  private void applyTrackInfo(AudioItem item, ShoutcastInfo info) {
    if (info != null && info != ShoutcastInfo.empty()) {
      String newline = System.getProperty("line.separator");
      if (info.getSongTitle().length() > 0) {
        trackTitle = item.title
            + newline + newline
            + info.getSongTitle();
      } else {
        trackTitle = item.title;
      }
      trackShoutcast =
          getString(info.status != 0 ? R.string.metadata_status_online
              : R.string.metadata_status_offline)
              + newline
              + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
              + newline
              + getString(R.string.metadata_peak_listeners, info.peakListeners)
              + newline
              + getString(R.string.metadata_max_listeners, info.maxListeners)
              + newline
              + getString(R.string.metadata_bitrate, info.bitrate);
    } else {
      trackTitle = item.title;
      trackShoutcast = "";
    }
    trackArtist = "";
    trackAlbum = "";
    trackYear = "";
    trackDescription = item.description;
  }

  /**
   * volatile because StreamInfoCallback may write it from the task's thread while isNewStatus
   * reads it on the main thread.
   */
  volatile String lastBadHtml;
  boolean showingTrackInfo;
  private View trackInfoView;
  /**
   * The running info lookup; cancelled from dialog 3's cancel listener and in onDestroy.
   */
  TrackInfoTask pendingTask;
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Vertical scroll of the description, saved only while the dialog is shown and reapplied by a
   * posted scrollTo.
   */
  int trackInfoScrollY;

  /**
   * Set from the binder in onServiceConnected and nulled in onDestroy; null until the first
   * connection, so callers check it before use.
   */
  private AudioService audioService;

  private ImageButton playButton;

  private ImageButton pauseButton;

  private TextView trackTitleView;

  private TextView currentTimeView;

  private TextView totalTimeView;

  protected LinearLayoutManager layoutManager;

  protected RecyclerView recyclerView;

  private boolean cacheBound;

  /**
   * Set only by cacheServiceConnection; while null, download and delete actions fall back to
   * starting AudioCacheService with intents.
   */
  private AudioCacheService cacheService;

  private PlaylistManagerReceiver playlistManagerReceiver;

  private SeekBar seekBar;

  private AudioServiceReceiver audioServiceReceiver;

  private MetadataLoader pendingLoad;

  private SetRingtoneReceiver setRingtoneReceiver;

  /**
   * On connect the service is taken from the binder's serviceRef and selects "audio_cache.dat"
   * before mergeAndDelete is called with this activity's own cache file name; the calls run in
   * that order.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName arg0, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      cacheService.selectFile("audio_cache.dat");
      cacheService.mergeAndDelete("Audio537388_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName comp) {
      cacheBound = false;
      pendingLoad = null;
    }
  };

  /**
   * Each tick flips the current-time view between visible and invisible to mark the paused state;
   * stopBlink stops it and leaves the view visible.
   */
  private Blinker blinker = new Blinker(
      new Runnable() {
        @Override
        public void run() {
          if (currentTimeView != null) {
            if (blinkVisible) {
              currentTimeView.setVisibility(View.VISIBLE);
            } else {
              currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
          }
        }
      });

  /**
   * Polls the service once a second and reschedules itself only while playing; with seekBar nulled
   * in onStop, the chain also ends then.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            // schedule itself again in 1 second
            seekBar.postDelayed(this, 1000);
          }
        }
      }
    }
  };

  private ServiceConnection audioServiceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName arg0, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

      serviceBound = true;

      updatePlaybackUi();
      if (audioService != null && isPlayingPlaylist()) {
        if (audioService.getState() == PlaybackState.Paused) {
          if (blinker != null) {
            blinker.start();
          }
        }
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            // Adopting the service's object keeps the list's current row in step with what the
            // service actually plays.
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }

        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayFirst = false;
        } else if (autoPlayFirst) {
          playTrackAt(0);
          autoPlayFirst = false;
        }
      }

      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName comp) {
      serviceBound = false;
    }
  };

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Empty body with no super call, so whatever AndromoActivity does on a leave hint does not run
   * for this screen.
   */
  @Override
  protected void onUserLeaveHint() {
  }

}
