/*
 * Shows an audio playlist in a RecyclerView with transport controls and plays it through a bound
 * AudioService, which it binds and feeds receivers for in onStart and releases in onStop. The
 * playlist is either built directly from four parallel resource arrays or obtained from
 * Audio204066_PlaylistManager through LOAD, EXPAND and SAVE intents, whose results come back as
 * local broadcasts. Service broadcasts and the progressUpdater runnable keep the seek bar, times,
 * title, play/pause buttons and the paused-time blink in step with playback, but only while the
 * service is playing this activity's playlist. Shuffle and repeat modes are stored in a named
 * preferences file, while scroll position and the current track go to the activity's own
 * preferences in onPause. A per-track context menu fetches track info behind a progress dialog,
 * shares a track, and sets it as a system sound after walking the write-settings and storage
 * permission steps.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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

/**
 * Receives clicks from the transport buttons and item clicks and context-menu requests from
 * PlaylistAdapter; refreshPlaylistView passes this activity to the adapter three times, once for
 * each listener role.
 */
public class Audio204066 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
   // ==================== CONSTANTS ====================

   private static final String PLAYLIST_JSON_FILENAME = "Audio204066_playlist.json";

   /**
    * REPEAT_MODE and PLAYLIST_MODE hold enum name() strings in the file returned by
    * getAudioPreferences; loadSavedRepeatMode and loadSavedShuffleMode turn them back with
    * valueOf.
    */
   private static final String SHAREDPREFS_REPEAT_MODE   = "REPEAT_MODE";
   private static final String SHAREDPREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
   /**
    * These three keys go to getPreferences instead; saveListState writes all of them, but
    * restoreListPosition reads back only listIndex.
    */
   private static final String SHAREDPREFS_LIST_INDEX    = "listIndex";
   private static final String SHAREDPREFS_PLAYER_STATE  = "playerState";
   private static final String SHAREDPREFS_CURRENT_TRACK = "currentTrack";

   /**
    * Bundle keys written in onSaveInstanceState and read in onCreate, so the track info dialog,
    * the refresh indicator, the title text and the expandable flag survive activity recreation.
    */
   private static final String STATE_SHOWING_TRACK_INFO          = "ShowingTrackInfo";
   private static final String STATE_LAST_BAD_7_HTML             = "LastBad7Html";
   private static final String STATE_GETTING_TRACK_INFO          = "GettingTrackInfo";
   private static final String STATE_TRACK_INFO_TITLE            = "TrackInfoTitle";
   private static final String STATE_TRACK_INFO_ALBUM            = "TrackInfoAlbum";
   private static final String STATE_TRACK_INFO_ARTIST           = "TrackInfoArtist";
   private static final String STATE_TRACK_INFO_YEAR             = "TrackInfoYear";
   private static final String STATE_TRACK_INFO_SHOUTCAST        = "TrackInfoShoutcast";
   private static final String STATE_TRACK_INFO_DESCRIPTION      = "TrackInfoDescription";
   private static final String STATE_TRACK_INFO_SCROLL_Y         = "TrackInfoScrollY";
   private static final String STATE_START_PROGRESS_WHEN_READY   = "StartProgressWhenActionReady";
   private static final String STATE_NEED_REFRESH_ACTION         = "NeedRefreshAction";
   private static final String STATE_PLAYLIST_IS_EXPANDABLE      = "PlaylistIsExpandable";
   private static final String STATE_STATUS_TEXT                 = "StatusText";

   /**
    * Passed to every Analytics.logEvent call; the title constant is the literal class name, not
    * the localised activity title.
    */
   private static final String ANALYTICS_ACTIVITY_TYPE = "Audio";
   private static final String ANALYTICS_ACTIVITY_TITLE = "Audio204066";
   private static final String ANALYTICS_ACTION_PLAY = "Play";
   private static final String ANALYTICS_ACTION_REFRESH = "Refresh";

   /**
    * A context menu item carries one of these as its group id and the track position as its item
    * id; onContextItemSelected switches on the group, so each value must stay unique among the
    * groups.
    */
   private static final int CONTEXT_GROUP_RINGTONE        = 1;
   private static final int CONTEXT_GROUP_NOTIFICATION    = 2;
   private static final int CONTEXT_GROUP_ALARM           = 3;
   private static final int CONTEXT_GROUP_SHARE           = 4;
   private static final int CONTEXT_GROUP_TRACK_INFO      = 6;
   private static final int CONTEXT_GROUP_PLAY_OFFLINE    = 11;
   private static final int CONTEXT_GROUP_CACHE_DOWNLOAD  = 12;
   private static final int CONTEXT_GROUP_CACHE_CANCEL    = 13;
   private static final int CONTEXT_GROUP_PLAY_STREAMING  = 14;
   private static final int CONTEXT_GROUP_PLAY_BACKGROUND = 15;
   private static final int CONTEXT_GROUP_PAUSE           = 16;
   private static final int CONTEXT_GROUP_STOP            = 17;
   private static final int CONTEXT_GROUP_SET_PROGRESS_0  = 18;
   private static final int CONTEXT_GROUP_CACHE_DELETE    = 19;

   /**
    * Used both as the request code for ActivityCompat.requestPermissions and as the selector that
    * picks the RingtoneManager type once permission is granted.
    */
   private static final int PERMISSION_REQUEST_RINGTONE     = 1;
   private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
   private static final int PERMISSION_REQUEST_ALARM        = 3;

   /**
    * Request code for the system write-settings screen; onActivityResult matches it to resume a
    * pending system-sound request.
    */
   private static final int REQUEST_WRITE_SETTINGS = 50;

   /**
    * Managed dialog ids shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog.
    */
   private static final int DLG_ID_TRACK_INFO      = 2;
   private static final int DLG_ID_PROGRESS        = 3;

   /**
    * Actions that onStart registers SetRingtoneReceiver for on the local broadcast manager.
    */
   public static final String BROADCAST_SET_RINGTONE_SERVICE_RINGTONE_SET =
           "syvito.somaligabay.SetRingtoneService.RINGTONE_SET";
   public static final String BROADCAST_SET_RINGTONE_SERVICE_ERROR =
           "syvito.somaligabay.SetRingtoneService.ERROR";

   // ==================== STATIC VARIABLES ====================

   private static boolean firstStart = true;
   /**
    * Static, so all instances of this activity share one checker; isParentReachable passes it this
    * activity and the "material" key.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   // ==================== PRIVATE FIELDS ====================

   int themeId = -1;

   /**
    * Last text given to setTitleText; saved in the bundle, and compared with the no_track string
    * to decide whether the title may be overwritten.
    */
   private String statusText;

   /**
    * True when the playlist comes from the playlist manager rather than being built in place; it
    * decides whether onCreate loads, onRestart reloads and onStop saves.
    */
   private boolean playlistExpandable;
   /**
    * When set, onServiceConnected or refreshPlaylistView plays track 0 once both the service and
    * the playlist are present; onCreate resets it to false.
    */
   private boolean startPlayPending;
   private boolean configChanging;

   // Colour of the player controls and of the muted (inactive) indicators
   private int primaryColor = -536870913;
   private int secondaryColor = -536870913;

   /**
    * Background colour of the control strip, taken from the toolbar swatch when one is available.
    */
   private int controlColor;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * May be replaced by the service's copy in onServiceConnected or by the manager's result in
    * PlaylistManagerReceiver; the adapter is then pointed at the new object.
    */
   private Playlist playlist;
   /**
    * Obtained from the binder in onServiceConnected and cleared in onDestroy; most methods test it
    * for null before use.
    */
   private AudioService audioService;
   /**
    * Set only through cacheConnection; while it is null, the download and delete paths fall back
    * to starting AudioCacheService with an intent.
    */
   private AudioCacheService cacheService;

   /**
    * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set for
    * expandable playlists and restored from the bundle.
    */
   private boolean refreshNeeded;
   /**
    * Records that the refresh animation was requested before the menu item existed, so
    * onCreateOptionsMenu can start it later.
    */
   private boolean progressPending;
   /**
    * Null both before the menu is built and when the refresh item has been removed;
    * startRefreshAnimation and stopRefreshAnimation check it.
    */
   private MenuItem refreshItem;

   /**
    * True while the track info dialog is up; it is cleared by the dialog's OK and cancel handlers
    * and saved so the dialog can be reopened after recreation.
    */
   boolean showingTrackInfo;
   private View trackInfoView;
   /**
    * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied in
    * onPrepareDialog; showTrackInfo resets it to 0 for each new dialog.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   /**
    * Track whose info is being fetched; a non-null value after restore tells onCreate that a track
    * info request was interrupted.
    */
   AudioItem pendingItem;
   /**
    * Running info task; cancelled by the progress dialog's cancel handler and in onDestroy.
    */
   TrackInfoTask pendingTask;
   /**
    * Written from the stream info error callback and read by isNewStatusText; volatile makes a
    * write from another thread visible to later reads.
    */
   volatile String lastBadHtml;
   private MetadataLoader pendingState;

   private boolean cacheBound;

   private SetRingtoneReceiver ringtoneReceiver;
   private AudioServiceReceiver audioServiceReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager broadcastManager;

   /**
    * Created with the no-argument constructor while the activity is constructed on the main
    * thread, so runnables posted to it run on the UI thread.
    */
   private final Handler uiHandler = new Handler();

   private CacheSyncTask cacheSyncTask;

   /**
    * A value of -1 means no system-sound request is pending; the code and track position must
    * survive the rationale dialog, the settings screen and the permission callback, which is why
    * they live in fields.
    */
   private int permissionRequestCode = -1;
   private int permissionRequestExtra = -1;
   /**
    * Read from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Created on first use by showToast and reused afterwards, so a new message replaces the text
    * shown instead of queueing another toast.
    */
   private Toast toast = null;

   /**
    * serviceBinding stays true after the connection is made; onStart checks both flags so it never
    * issues a second bindService, and onStop resets both together.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;

   /**
    * Each flag starts false; onCreateContextMenu and onCreateOptionsMenu add the matching entries
    * only when the flag is true.
    */
   private boolean ringtoneEnabled = false;
   private boolean notificationEnabled = false;
   private boolean alarmEnabled = false;
   private boolean shareEnabled = false;
   private boolean shareActionEnabled = false;

   /**
    * Flipped on every blinker tick and decides the visibility applied by the following tick.
    */
   private boolean blinkVisible = false;

   private int displayRotation = -1;
   /**
    * Track index from the launching intent's "AutoPlayTrack" extra, or -1; it is consumed by
    * whichever of onServiceConnected and refreshPlaylistView first finds both the service and the
    * playlist ready.
    */
   private int autoPlayTrack = -1;

   // ==================== BOUND SERVICE IMPLEMENTATION ====================

   private ServiceConnection serviceConnection = new ServiceConnection()
   {
      // Runs once the bind completes: it shows the service state, restarts the blink if paused,
      // and reconciles the two playlists before starting any requested track, so playback always
      // uses the reconciled playlist.
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service)
      {
         // Get the audio service from the binder
         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
         serviceBound = true;
         refreshPlayerUi();

         // If player was paused when we went to background, keep on blinking
         if ((audioService != null) && isPlayingThisPlaylist()
                 && audioService.getState() == AudioService.PlaybackState.Paused)
         {
            startBlink();
         }

         // Reconciling needs both objects; without a playlist yet, the PlaylistManagerReceiver
         // path does the hand-over later.
         if ((playlist != null) && (audioService != null))
         {
            Playlist serviceList = audioService.getPlaylist();
            if ((serviceList != null) && (serviceList.size() != 0))
            {
               // Same playlist as the service: use the service's copy
               if (playlist.isSamePlaylist(serviceList))
               {
                  // Adopting the service's object means the list and the service share one current
                  // index and player state, and the adapter below is switched to the same object.
                  playlist = serviceList;
                  // The startPosition 0 and setAutoResume(false) pair is written everywhere this
                  // activity hands a playlist to the service.
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.setPlaylist(serviceList);
               }
            }
            else
            {
               // The service has no playlist yet, so give it ours
               audioService.setPlaylist(playlist);
               // Same reset pair as in the adopt branch, applied after the service takes this
               // activity's playlist.
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
            }

            // Play a specific track if one was requested, or the first one if a
            // start is pending
            if (autoPlayTrack >= 0)
            {
               // An explicit track request wins over the pending start of track 0; both flags are
               // cleared so that neither fires again in refreshPlaylistView.
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               startPlayPending = false;
            }
            else if (startPlayPending)
            {
               playTrack(0);
               startPlayPending = false;
            }
         }

         // Run after a possible playlist swap, so the icons reflect getShuffleMode and
         // getRepeatMode at this point.
         updateModeIcons();
      }

      // Only the bound flag is cleared here; the audioService reference itself is dropped in
      // onDestroy.
      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         serviceBound = false;
      }
   };

   /**
    * Handles the binding to AudioCacheService; cacheService is non-null only after this connection
    * has completed.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service)
      {
         cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         cacheBound = true;
         // selectFile is given the shared "audio_cache.dat" name, then mergeAndDelete is given the
         // activity-specific file name, in that order.
         cacheService.selectFile("audio_cache.dat");
         cacheService.mergeAndDelete("Audio204066_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         cacheBound = false;
         // Clearing pendingState together with the bound flag leaves no loader state tied to a
         // disconnected cache service.
         pendingState = null;
      }
   };

   // Toggles the visibility of the current time while paused
   private Blinker blinker = new Blinker(new Runnable()
   {
      // Tick applied by the Blinker: with blinkVisible false it hides the time and sets the flag,
      // then the next tick shows it again, so the time alternates on every tick.
      @Override
      public final void run()
      {
         if (currentTimeView != null)
         {
            if (blinkVisible)
               currentTimeView.setVisibility(View.VISIBLE);
            else
               currentTimeView.setVisibility(View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   // Updates the seek bar and current time once a second while playing
   private Runnable progressUpdater = new Runnable()
   {
      // Reads the service position into the seek bar and current-time text, then posts itself
      // again 1000 ms later only while the service reports playing, so the chain stops by itself
      // on pause or stop.
      @Override
      public final void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int position = audioService.getCurrentPosition();
               // -1 is the service's "no position" value; the text then reads 0:00.
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               }
               else
               {
                  // -1 is passed to setProgress unchanged; ProgressBar clamps progress into its
                  // min..max range.
                  seekBar.setProgress(position);
                  setCurrentTime("0:00");
               }
               if (audioService.isPlaying())
                  seekBar.postDelayed(Audio204066.this.progressUpdater, 1000L);
            }
         }
      }
   };

   // ==================== OVERRIDDEN FUNCTIONS ====================

   @Override
   protected boolean isParentReachable()
   {
      // Delegates to the shared static ParentChecker with the "material" key.
      return parentChecker.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      // Parent activity class names come from the activity_000_classes string-array resource.
      final String[] theActivityClassNames = getResources(
              ).getStringArray(R.array.activity_000_classes);
      return theActivityClassNames;
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio204066_activity_title);
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      // Same literal as ANALYTICS_ACTIVITY_TYPE.
      return "Audio";
   }

   /**
    * Empty override: the superclass version is not called, so leaving through Home triggers
    * nothing here.
    */
   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void setContentView()
   {
      // Sets the audio_main layout; the music controls are inflated into its ViewStub in onCreate.
      setContentView(R.layout.audio_main);
   }

   /**
    * Builds the controls and the list, restores saved dialog and indicator state, then either
    * starts the playlist manager or builds a static playlist; binding to the service is left to
    * onStart.
    */
   @Override
   public void onCreate(Bundle icicle)
   {
      super.onCreate(icicle);

      // Set before onStart runs, which uses it to register all three receivers.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio204066_activity_title);

      ViewStub stubAudioControls = (ViewStub)findViewById(R.id.music_controls);
      if (stubAudioControls != null)
      {
         // Inflate and display the audio transport controls
         stubAudioControls.setLayoutResource(R.layout.music_controls);
         // NO_ID keeps the id defined inside the music_controls layout on the inflated view
         // instead of replacing it with the stub's id.
         stubAudioControls.setInflatedId(-1);
         if (stubAudioControls.inflate() == null)
            stubAudioControls.setVisibility(View.GONE);
      }

      // Each control is looked up with a null check, so a controls layout without some of these
      // buttons still works.
      if (this.playButton == null)
         this.playButton = (ImageButton)findViewById(R.id.play);
      if (this.playButton != null)
         this.playButton.setOnClickListener(this);

      if (this.pauseButton == null)
         this.pauseButton = (ImageButton)findViewById(R.id.pause);
      if (this.pauseButton != null)
         this.pauseButton.setOnClickListener(this);

      ImageButton buttonPrev = (ImageButton)findViewById(R.id.prev);
      if (buttonPrev != null)
         buttonPrev.setOnClickListener(this);

      ImageButton buttonNext = (ImageButton)findViewById(R.id.next);
      if (buttonNext != null)
         buttonNext.setOnClickListener(this);

      ImageButton buttonShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (buttonShuffle != null)
         buttonShuffle.setOnClickListener(this);

      ImageButton buttonRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
      if (buttonRepeat != null)
         buttonRepeat.setOnClickListener(this);

      this.recyclerView = (RecyclerView)findViewById(R.id.recycler);

      // improve performance if you know that changes in content do not
      // change the child layout size in the RecyclerView
      this.recyclerView.setHasFixedSize(true);

      // use linear layout manager
      this.layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(this.layoutManager);

      // -1 marks a theme id that has not been read yet; it is later used to get the app name for
      // share text.
      if (this.themeId == -1)
         this.themeId = AppInfo.getAppId(this);

      boolean trackInfoPending;
      // trackInfoPending starts from the saved dialog flag and is forced true below when a fetch
      // was interrupted, which makes the playlist reload without a cached copy.
      if (icicle != null) // Restoring saved state
      {
         trackInfoPending = icicle.getBoolean(STATE_SHOWING_TRACK_INFO);
         this.showingTrackInfo = trackInfoPending;
         this.lastBadHtml = icicle.getString(STATE_LAST_BAD_7_HTML);

         // Restoring pendingItem lets onPrepareDialog resume the fetch when the managed progress
         // dialog is shown again.
         this.pendingItem = (AudioItem) icicle.getParcelable(STATE_GETTING_TRACK_INFO);
         if (this.pendingItem != null)
            trackInfoPending = true;

         this.trackInfoTitle = icicle.getString(STATE_TRACK_INFO_TITLE);
         this.trackInfoAlbum = icicle.getString(STATE_TRACK_INFO_ALBUM);
         this.trackInfoArtist = icicle.getString(STATE_TRACK_INFO_ARTIST);
         this.trackInfoYear = icicle.getString(STATE_TRACK_INFO_YEAR);
         this.trackInfoShoutcast = icicle.getString(STATE_TRACK_INFO_SHOUTCAST);
         this.trackInfoDescription = icicle.getString(STATE_TRACK_INFO_DESCRIPTION);
         this.trackInfoScrollY = icicle.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

         // Restore the title bar
         this.statusText = icicle.getString(STATE_STATUS_TEXT);
         if (this.statusText != null)
            setTitleText(this.statusText);

         // Start the spinning progress indicator if it was running
         this.progressPending = icicle.getBoolean(STATE_START_PROGRESS_WHEN_READY);

         // Get the "refresh indicator needed" settings
         this.refreshNeeded = icicle.getBoolean(STATE_NEED_REFRESH_ACTION);
         // On restore the expandable flag comes from the bundle; the branches below recompute it
         // only when the manager is idle or the instance is new.
         this.playlistExpandable = icicle.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
      }
      else // New instance
      {
         trackInfoPending = false;
      }

      // See if we need to start a track when the service binds
      Intent intent = getIntent();
      // Read only on a fresh start, so a recreated activity does not restart the requested track.
      if (intent != null && icicle == null)
      {
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      // A fresh or restored instance never starts track 0 on its own; only the auto-play extra can
      // start playback.
      this.startPlayPending = false;

      // See if another playlist is being loaded or expanded
      if (!Audio204066_PlaylistManager.isLoadingOrExpanding(this))
      {
         // Decided from the track type and file arrays; the expandable path hands the work to the
         // playlist manager.
         this.playlistExpandable = Playlist.isExpandable(this,
               R.array.Audio204066_track_types, R.array.Audio204066_track_files);

         if (this.playlistExpandable)
         {
            // Load the saved playlist; it is expanded if the load fails or is
            // outdated. Reload at once if track info was being shown, otherwise
            // accept a playlist up to 24 hours old.
            this.refreshNeeded = true;
            // Worked values: with no dialog showing or pending, the maximum age is 86400000 ms,
            // which is 24 × 60 × 60 × 1000, one day; otherwise 0 ms is passed.
            loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
         }
         else // static playlist
         {
            // Fill in the playlist items from the array resources
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            // Asset paths for this playlist are resolved under this folder, for example in
            // onPrepareDialog's asset branch.
            expander.folder = "Audio204066/playlist_6";
            Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Audio204066_track_files,
                    R.array.Audio204066_track_titles,
                    R.array.Audio204066_track_descriptions,
                    R.array.Audio204066_track_types);
            tracksExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
            tracksExpander.shuffleMode = getShuffleMode();    // Load previous shuffle mode
            tracksExpander.repeatMode = getRepeatMode();      // Load previous repeat mode
            // The class name also serves as the id in expandPlaylist, so playlists built on either
            // path carry the same id.
            tracksExpander.id = getClass().getName();

            // The static playlist exists at once, so the adapter is attached without waiting for a
            // broadcast.
            this.playlist = tracksExpander.build();
            this.refreshPlaylistView();
         }
      }
      else // will get playlist when the playlist manager is done
      {
         // Only a new instance recomputes these; a restored one keeps the bundled values while the
         // manager finishes.
         if (icicle == null)
         {
            this.playlistExpandable = Playlist.isExpandable(this,
                  R.array.Audio204066_track_types, R.array.Audio204066_track_files);
            // An expandable playlist keeps the refresh item so the in-progress expansion can show
            // its animation.
            this.refreshNeeded = this.playlistExpandable;
         }

         // If the playlist is in the middle of expanding, make sure the
         // refresh progress indicator is being animated
         if (Audio204066_PlaylistManager.isExpanding(this))
            startRefreshAnimation();
      }

      // Routes the hardware volume keys to the music stream while this activity is in front.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      // The rotation value is stored once, at creation.
      if (display != null)
         this.displayRotation = display.getRotation();

      // -1 asks applyToolbarColors to read the primary colour from the toolbar theme.
      this.applyToolbarColors(-1);
   }

   /**
    * Colour the player controls
    *
    * @param primary the control colour, or -1 to take it from the toolbar theme
    */
   private void applyToolbarColors(int primary)
   {
      // -1 is the "use the theme" sentinel; when the toolbar_theme attribute resolves to 0,
      // primaryColor keeps its previous value.
      if (primary == -1)
      {
         int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0)
            this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
      else
         this.primaryColor = primary;
      // The secondary colour starts equal to the primary and is then derived from it when a
      // toolbar theme exists.
      this.secondaryColor = this.primaryColor;

      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
         this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                 this.primaryColor);

      ImageView iv;
      iv = (ImageView)findViewById(R.id.play);
      // SRC_IN keeps each icon's alpha mask and replaces its colour; play, pause, prev, next and
      // the two time and title texts use the primary colour.
      if (iv != null)
         iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      iv = (ImageView)findViewById(R.id.pause);
      if (iv != null)
         iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

      TextView titleText = (TextView)findViewById(R.id.track_title);
      if (titleText != null)
         titleText.setTextColor(primaryColor);
      TextView currentTimeText = (TextView)findViewById(R.id.time_current);
      if (currentTimeText != null)
         currentTimeText.setTextColor(primaryColor);

      iv = (ImageView)findViewById(R.id.prev);
      if (iv != null)
         iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      iv = (ImageView)findViewById(R.id.next);
      if (iv != null)
         iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

      iv = (ImageView)findViewById(R.id.indicator_shuffle);
      // The shuffle and repeat indicators start in the secondary colour; updateShuffleIcon and
      // updateRepeatIcon switch them to primary when their mode is active.
      if (iv != null)
         iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      iv = (ImageView)findViewById(R.id.indicator_repeat);
      if (iv != null)
         iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

      TextView totalTimeText = (TextView)findViewById(R.id.time_total);
      if (totalTimeText != null)
         totalTimeText.setTextColor(primaryColor);
   }

   /**
    * A swatch primary of -1 leaves the control background unchanged; primaryDark is passed on and
    * falls back to the theme colour when it is also -1.
    */
   @Override
   protected void onToolbarSwatchReady(int primary, int primaryDark)
   {
      if (primary != -1)
      {
         controlColor = primary;
         LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
         if (linearLayout != null)
            linearLayout.setBackgroundColor(controlColor);
      }

      this.applyToolbarColors(primaryDark);
   }

   private static String getEventName()
   {
      // Worked value: "Audio".toLowerCase() gives "audio", so the result is "audio_event".
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Binds to the service and registers the three local receivers; onStop undoes each of these
    * steps, so the two methods must stay paired.
    */
   @Override
   public void onStart()
   {
      super.onStart();

      // Get the player type
      this.playerType = PodcastPreferences.getPlayerType(this);

      // Bind to the music playback service
      if (!this.serviceBound && !this.serviceBinding)
      {
         // Set before bindService so that a second onStart before the connection completes does
         // not bind again.
         this.serviceBinding = true;

         // The START action carries PLAYER_TYPE 0; BIND_AUTO_CREATE creates the service if it is
         // not running.
         Intent bindIntent = new Intent("syvito.somaligabay.audio.action.START",
                 null, this, AudioService.class);
         bindIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
         bindService(bindIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
      }

      // Register the audio service receiver
      if (this.audioServiceReceiver == null)
      {
         // A receiver registered through LocalBroadcastManager only gets broadcasts sent through
         // that manager within this process.
         IntentFilter filter = new IntentFilter(
                 "syvito.somaligabay.broadcast.STATE_CHANGED");
         filter.addAction("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("syvito.somaligabay.broadcast.POSITION_CHANGED");
         filter.addAction("syvito.somaligabay.broadcast.TRACK_CHANGED");
         filter.addAction("syvito.somaligabay.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         this.audioServiceReceiver = new AudioServiceReceiver();
         if (this.audioServiceReceiver != null)
            this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }

      // Register the SetRingtoneService receiver
      if (this.ringtoneReceiver == null)
      {
         // Listens for the result broadcasts from SetRingtoneService.
         IntentFilter filter = new IntentFilter(
                 BROADCAST_SET_RINGTONE_SERVICE_RINGTONE_SET);
         filter.addAction(BROADCAST_SET_RINGTONE_SERVICE_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         this.ringtoneReceiver = new SetRingtoneReceiver();
         if (this.ringtoneReceiver != null)
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }

      // Register the playlist manager receiver
      if (this.playlistReceiver == null)
      {
         // Covers every result the playlist manager can report; PlaylistManagerReceiver handles
         // each of them.
         IntentFilter filter = new IntentFilter(
                 "syvito.somaligabay.Audio204066.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("syvito.somaligabay.Audio204066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("syvito.somaligabay.Audio204066.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("syvito.somaligabay.Audio204066.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("syvito.somaligabay.Audio204066.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         this.playlistReceiver = new PlaylistManagerReceiver();
         if (this.playlistReceiver != null)
            this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
      }

      // Runs before the service connects, so it usually shows the idle state until
      // onServiceConnected refreshes again.
      refreshPlayerUi();
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();

      // Only manager-driven playlists can change while the activity is stopped.
      if (this.playlistExpandable)
      {
         // App may have been off for a while, so update the banner ad
         AdManager.refresh();

         // See if the daily update has been done in another Activity while the
         // app was in the background
         PlaylistStatus playlistStatus  = Audio204066_PlaylistManager.readStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED)
         {
            // EXPANDED means a newer playlist is waiting; returning skips the load, since the
            // expansion result arrives as a broadcast.
            expandPlaylist(); // Triggers a UI refresh
            return;
         }
         if (playlistStatus == PlaylistStatus.SAVED)
         {
            // A saved playlist up to one day old (86,400,000 ms) is accepted.
            final long MILLISECONDS_PER_DAY = 24L * 60L * 60L * 1000L;
            loadPlaylist(MILLISECONDS_PER_DAY);
         }
      }
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Persists the scroll position and current track on every pause, including a pause before a
    * rotation.
    */
   @Override
   public void onPause()
   {
      super.onPause();
      this.saveListState();
      // Cleared here; onRetainCustomNonConfigurationInstance sets it during a configuration
      // change.
      this.configChanging = false;
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   @Override
   public void onStop()
   {
      super.onStop();

      // The save is skipped while the manager is already saving or expanding, so two writes to the
      // JSON file are not started together.
      if (this.playlistExpandable &&
            !Audio204066_PlaylistManager.isSavingOrExpanding(this))
         savePlaylist();

      // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so the adapter is
      // not refreshed after the stop.
      if (this.cacheSyncTask != null)
      {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      // Unbind from the music service when we aren't in the foreground
      if (this.serviceBound)
      {
         // Unbinding only when connected; both flags are reset so the next onStart binds again.
         unbindService(this.serviceConnection);
         this.serviceBound = false;
         this.serviceBinding = false;
      }

      // Unregister the audio service receiver
      if (this.audioServiceReceiver != null)
      {
         // Each receiver is unregistered and nulled, which is what lets onStart register it again.
         this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      // Unregister the SetRingtoneService receiver
      if (this.ringtoneReceiver != null)
      {
         this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      // Unregister the playlist manager broadcast receiver
      if (this.playlistReceiver != null)
      {
         this.broadcastManager.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      // A null titleView makes refreshPlayerUi take the title from the service again, and a null
      // seekBar makes the next lookup fetch the view afresh.
      this.titleView = null;
      this.seekBar = null;

      // Stops the blinker and makes the time visible, so the activity does not come back with the
      // text hidden.
      stopBlink();
      stopRefreshAnimation();
   }

   @Override
   public void onDestroy()
   {
      // Cancelling the fetch means its result callback does not go on to show dialogs for a
      // destroyed activity.
      if (this.pendingTask != null)
      {
         this.pendingTask.cancel(true);
         this.pendingTask = null;
      }

      this.pendingItem = null;

      // From here on, service calls in this instance's code paths see null.
      this.audioService = null;

      super.onDestroy();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Marks a configuration change in progress; onPause clears the flag.
      this.configChanging = true; // screen is rotating
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      // Written only when a fetch is pending, and onCreate treats its presence as "track info
      // pending".
      if (this.pendingItem != null)
         outState.putParcelable(STATE_GETTING_TRACK_INFO, this.pendingItem);

      // lastBadHtml is saved so isNewStatusText still skips the same value after recreation.
      outState.putString(STATE_LAST_BAD_7_HTML, this.lastBadHtml);
      outState.putBoolean(STATE_SHOWING_TRACK_INFO, this.showingTrackInfo);

      // The scroll offset is refreshed only while the dialog is showing; otherwise no key is
      // written and onCreate reads the default 0.
      if (this.showingTrackInfo && (this.trackInfoView != null))
      {
         View scrollerView = this.trackInfoView.findViewById(R.id.scrollview);
         if (scrollerView != null)
         {
            this.trackInfoScrollY = scrollerView.getScrollY();
            outState.putInt(STATE_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
         }
      }
      outState.putString(STATE_TRACK_INFO_TITLE, this.trackInfoTitle);
      outState.putString(STATE_TRACK_INFO_ALBUM, this.trackInfoAlbum);
      outState.putString(STATE_TRACK_INFO_ARTIST, this.trackInfoArtist);
      outState.putString(STATE_TRACK_INFO_YEAR, this.trackInfoYear);
      outState.putString(STATE_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
      outState.putString(STATE_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);

      // Keeps an animation that was requested before the menu existed, so it still starts after
      // recreation.
      outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, this.progressPending);
      outState.putBoolean(STATE_NEED_REFRESH_ACTION, this.refreshNeeded);
      outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);

      outState.putString(STATE_STATUS_TEXT, this.statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   // ==================== PRIVATE FUNCTIONS ====================

   /**
    * Tell PlaylistManager to expand the playlist
    */
   private void expandPlaylist()
   {
      // Uses the application context so the request is not tied to this activity instance.
      Intent expanderIntent = new Intent("syvito.somaligabay.Audio204066.PlaylistManager.action.EXPAND",
              null, getApplicationContext(), Audio204066_PlaylistManager.class);

      // The template carries the folder, load mode, current modes and id; the manager gets it
      // through setCurrentPlaylist and the track arrays through the extras below.
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.folder = "Audio204066/playlist_6";
      expander.loadMode = Playlist.LoadMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();    // Load previous shuffle mode
      expander.repeatMode = getRepeatMode();      // Load previous repeat mode
      expander.id = getClass().getName();
      // Must happen before startService so the manager can see the template when it handles
      // EXPAND.
      Audio204066_PlaylistManager.setCurrentPlaylist(expander.build());

      // The four array ids are the same parallel arrays used to build the static playlist in
      // onCreate.
      expanderIntent.putExtra(
              "syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID",
              R.array.Audio204066_track_files);
      expanderIntent.putExtra(
              "syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID",
              R.array.Audio204066_track_titles);
      expanderIntent.putExtra(
              "syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
              R.array.Audio204066_track_descriptions);
      expanderIntent.putExtra(
              "syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID",
              R.array.Audio204066_track_types);
      expanderIntent.putExtra(
              "syvito.somaligabay.PlaylistManager.extra.FILENAME",
              PLAYLIST_JSON_FILENAME);
      // Asks the manager to save after expanding, which is why the EXPANDED handler does not call
      // savePlaylist.
      expanderIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
              true);
      startService(expanderIntent);

      // The animation stops on PLAYLIST_EXPANDED or on an ERROR broadcast with ERROR_EXPANDING.
      startRefreshAnimation();
   }

   /**
    * Create the playlist adapter and attach it to the recycler view
    */
   private void refreshPlaylistView()
   {
      // Called from onCreate, where the recycler view is already set, and from the playlist
      // broadcasts.
      if (this.recyclerView == null)
         return;

      // The adapter is created once; later calls only swap its playlist, so the same adapter keeps
      // its listeners.
      if (this.recyclerView.getAdapter() == null)
      {
         this.recyclerView.setAdapter(new PlaylistAdapter(
                 this, this, this, this.playlist,
                 R.layout.audio_list_row_audio204066));
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
         if (adapter != null)
            adapter.setPlaylist(this.playlist);
      }

      // Scrolls to the saved first-visible index each time the list is refreshed; saveListState in
      // the refresh menu path keeps that index current.
      restoreListPosition();

      // Auto-play needs both the service and the playlist; the pending flags stay set until both
      // are present.
      if ((this.playlist == null) || (this.audioService == null))
         return;

      if (this.autoPlayTrack >= 0)
      {
         // Worked cases: a stopped service plays the track; a service paused on another playlist
         // plays it; a service paused on this playlist or already playing is left alone.
         final boolean playlistIsLoaded = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
         if (this.audioService.isStopped() ||
                 (this.audioService.isPaused() && !playlistIsLoaded))
         {
            playTrack(this.autoPlayTrack);
         }
         // Cleared even when nothing was played, so the request is used at most once.
         this.autoPlayTrack = -1;
      }
      else if (this.startPlayPending)
      {
         final boolean playlistIsLoaded = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
         if (this.audioService.isStopped() ||
                 (this.audioService.isPaused() && !playlistIsLoaded))
         {
            playTrack(0);
         }
      }
      else
         return;
      // Reached only from the two play branches; the plain else returned above without touching
      // the flag.
      this.startPlayPending = false;
   }

   // ==================== LIST IMPLEMENTATION ====================

   /**
    * ItemClickListener implementation: play the clicked track
    *
    * @param position playlist position
    */
   @Override
   public final void onItemClick(int position)
   {
      // RecyclerView.NO_POSITION is -1, so clicks that resolve to no position are ignored.
      if (position < 0)
         return;

      playTrack(position);

      // Log an event in the app usage log
      getEventName();
      getActivityTitleForAnalytics();
      // Logs a Play event only after the play request has been made.
      Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE, ANALYTICS_ACTION_PLAY,
              ANALYTICS_ACTIVITY_TITLE);
   }

   /**
    * Sets the current index, hands the playlist to the service and starts the track by intent;
    * without a bound service only the index changes.
    */
   private void playTrack(int position)
   {
      if (this.playlist != null)
         this.playlist.setCurrentIndex(position);
      // The item comes from the adapter, so a position outside the adapter's items yields no
      // playback.
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
      if ((item != null) && (this.audioService != null))
      {
         // Write the playlist to the service
         this.audioService.setPlaylist(this.playlist);
         // Same reset pair as in onServiceConnected, so the service starts at the start of the
         // chosen track.
         this.audioService.startPosition = 0;
         this.audioService.setAutoResume(false);

         // Start the audio service with the selected track
         Intent bindIntent = new Intent(this.audioService.getPlayAction(),
                 null, this, this.audioService.getClass());
         // The service reads the track from TRACK_INDEX; startService delivers it whether or not
         // the activity is bound.
         bindIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", position);
         startService(bindIntent);

         // Forces refreshPlayerUi to replace the title with the new track's now-playing text.
         this.titleView = null;

         // Bind to the music service if we aren't bound yet
         if (!this.serviceBound)
         {
            this.serviceBinding = true;
            bindService(bindIntent, this.serviceConnection,
                    Context.BIND_AUTO_CREATE);
            // onServiceConnected calls refreshPlayerUi itself, so returning here avoids refreshing
            // before the service exists.
            return;
         }

         refreshPlayerUi();
      }
   }

   private SharedPreferences getAudioPreferences()
   {
      // A named, private file rather than getPreferences, so the mode keys are not stored in this
      // activity's own preferences file.
      return getSharedPreferences("syvito.somaligabay.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Save the repeat mode. Optionally show a "mode changed" Toast
    *
    * @param repeatMode The new repeat mode
    * @param message    Toast message to show
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
   {
      // Set it in the service, if we can
      if (this.audioService != null)
         this.audioService.setRepeatMode(repeatMode);
      // Set in the playlist, regardless
      if (this.playlist != null)
         this.playlist.repeatMode = repeatMode;
      // Set in the icon
      updateRepeatIcon(repeatMode);
      // Persist the setting
      SharedPreferences preferences = getAudioPreferences();
      // The mode is pushed to the service, the playlist and the icon before it is stored, so the
      // UI changes even if storing fails.
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putString(SHAREDPREFS_REPEAT_MODE, repeatMode.name());
            // commit writes synchronously on the calling thread; its boolean result is not
            // checked.
            editor.commit();
         }
      }
      // Show a change notification
      if ((message != null) && (message.length() > 0))
         showToast(message);
   }

   /**
    * Save the shuffle mode. Optionally show a "mode changed" Toast
    *
    * @param playlistMode The new shuffle mode
    * @param message      Toast message to show
    */
   private void setShuffleMode(Playlist.ShuffleMode playlistMode, String message)
   {
      // Set in the playlist, regardless
      if (this.playlist != null)
      {
         // Only the activity's playlist gets the mode unconditionally; entering SHUFFLE reshuffles
         // it at once.
         this.playlist.shuffleMode = playlistMode;

         // Reshuffle the playlist if the new mode is "shuffle"
         if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
            this.playlist.shuffle();
      }
      // Set it in the service's playlist, reshuffling it unless it already has
      // our order
      Playlist servicePlaylist = null;
      if (this.audioService != null)
         servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
         // When the service's playlist is the same object as this.playlist, this repeats the mode
         // set above.
         servicePlaylist.shuffleMode = playlistMode;
         if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
         {
            // The service copy is reshuffled only when its order differs from this.playlist or
            // when there is no local playlist, which avoids a second reorder of a list that has
            // already been shuffled.
            if ((this.playlist != null) ? !servicePlaylist.hasSameOrder(this.playlist) : true)
               servicePlaylist.shuffle();
         }
      }
      // Set in the icon
      updateShuffleIcon(playlistMode);
      // Persist the setting
      SharedPreferences preferences = getAudioPreferences();
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            // Stores the mode under PLAYLIST_MODE with the same commit pattern as setRepeatMode.
            editor.putString(SHAREDPREFS_PLAYLIST_MODE, playlistMode.name());
            editor.commit();
         }
      }
      // Show a change notification
      if ((message != null) && (message.length() > 0))
         showToast(message);
   }

   /**
    * Get the repeat mode from the shared preferences, the playlist or the service
    *
    * @return the current repeat mode, or OFF
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      // Get saved mode from shared preferences
      Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
      // loadSavedRepeatMode returns null only when getAudioPreferences gives null; otherwise a
      // missing key yields OFF, so the stored value takes priority over the playlist and the
      // service.
      if (repeatMode == null)
      {
         // Get mode from playlist or service
         if (this.playlist != null)
            repeatMode = this.playlist.repeatMode;
         else if (this.audioService != null)
            repeatMode = this.audioService.getRepeatMode();
         else
            repeatMode = Playlist.RepeatMode.OFF;
      }
      return repeatMode;
   }

   /**
    * Get the shuffle mode from the shared preferences, the playlist or the service
    *
    * @return the current shuffle mode, or SEQUENTIAL
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      // Get saved mode from shared preferences
      Playlist.ShuffleMode playlistMode = loadSavedShuffleMode();
      // Same order as getRepeatMode: the stored mode, then the playlist, then the service, then
      // SEQUENTIAL.
      if (playlistMode == null)
      {
         // Get mode from playlist or service
         if (this.playlist != null)
            playlistMode = this.playlist.shuffleMode;
         else if (this.audioService != null)
            playlistMode = this.audioService.getShuffleMode();
         else
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return playlistMode;
   }

   /**
    * Get the repeat mode setting from the shared preferences. Decodes the
    * saved string to a RepeatMode value
    *
    * @return A RepeatMode enum, or null if there are no preferences
    */
   private Playlist.RepeatMode loadSavedRepeatMode()
   {
      SharedPreferences preferences = getAudioPreferences();
      if (preferences != null)
      {
         // When the key is absent, the default string "OFF" is decoded.
         String defaultString = Playlist.RepeatMode.OFF.name();
         String repeatModeString = preferences.getString(
                 SHAREDPREFS_REPEAT_MODE, defaultString);

         // Enum.valueOf throws IllegalArgumentException for a string that names no constant.
         return Playlist.RepeatMode.valueOf(repeatModeString);
      }
      return null;
   }

   /**
    * Get the shuffle mode setting from the shared preferences. Decodes the
    * saved string to a ShuffleMode value
    *
    * @return A ShuffleMode enum, or null if there are no preferences
    */
   private Playlist.ShuffleMode loadSavedShuffleMode()
   {
      SharedPreferences preferences = getAudioPreferences();
      if (preferences != null)
      {
         // When the key is absent, the default string "SEQUENTIAL" is decoded.
         String defaultString = Playlist.ShuffleMode.SEQUENTIAL.name();
         String playlistModeString = preferences.getString(
                 SHAREDPREFS_PLAYLIST_MODE, defaultString);

         // Enum.valueOf throws IllegalArgumentException for a string that names no constant.
         return Playlist.ShuffleMode.valueOf(playlistModeString);
      }
      return null;
   }

   /**
    * Read the list index from the shared preferences for this Activity, and tell
    * the view to scroll to that index
    */
   private void restoreListPosition()
   {
      // Activity.getPreferences uses a file named after this activity's class, apart from the mode
      // file.
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
         // Defaults to 0, the top of the list, when nothing has been saved.
         int listIndex = preferences.getInt(SHAREDPREFS_LIST_INDEX, 0);

         if (this.layoutManager != null)
            this.layoutManager.scrollToPosition(listIndex);
      }
   }

   /**
    * Save the track list index from the view's scroll position, as well as the
    * state and index of the current track
    */
   private void saveListState()
   {
      if (this.layoutManager != null)
      {
         // Saves the first completely visible row, so a partly scrolled row is not restored as the
         // top.
         int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();

         // NO_POSITION (-1) occurs when no row is fully visible, for example on an empty list; it
         // is stored as 0.
         if (position == RecyclerView.NO_POSITION)
            position = 0;

         SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (preferences != null)
         {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
               editor.putInt(SHAREDPREFS_LIST_INDEX, position);

               if (this.playlist != null)
               {
                  // The player state is stored as an enum name, next to the current index.
                  editor.putString(SHAREDPREFS_PLAYER_STATE,
                          this.playlist.playerState.name());
                  editor.putInt(SHAREDPREFS_CURRENT_TRACK,
                          playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   // ------------------ Activity Menu ------------------

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // The share action is shown in the toolbar only when shareActionEnabled is set; otherwise
      // the item is removed.
      if (this.shareActionEnabled)
      {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null)
         {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null)
            {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
         menu.removeItem(R.id.share);

      // Keeps the refresh item only when it is needed, and starts any animation that was requested
      // before the menu existed.
      if (this.refreshNeeded)
      {
         this.refreshItem = menu.findItem(R.id.refresh);

         // Apply the pending state of the progress indicator
         if (this.progressPending)
            startRefreshAnimation();
      }
      else
      {
         // Clearing refreshItem makes startRefreshAnimation record a pending request instead of
         // touching a removed item.
         this.refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      // The base overload takes the inflater and true so the default menu options are added.
      return super.onCreateOptionsMenu(inflater, menu, true); // enable default menu options
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // Tick correct playlist mode
      MenuItem playlistModeItem = menu.findItem(R.id.shuffle_mode);
      if (playlistModeItem != null)
      {
         SubMenu sub = playlistModeItem.getSubMenu();
         if (sub != null)
         {
            // Any mode other than SEQUENTIAL ticks the "on" item.
            MenuItem checkedItem = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (checkedItem != null)
               checkedItem.setChecked(true);
         }
      }
      // Tick correct repeat mode
      MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
      if (repeatModeItem != null)
      {
         SubMenu sub = repeatModeItem.getSubMenu();
         if (sub != null)
         {
            Playlist.RepeatMode currentRepeatMode = getRepeatMode();
            int checkedId = R.id.repeat_mode_off;

            // ONE_TRACK and ALL_TRACKS map to their own items; any other mode leaves
            // repeat_mode_off ticked.
            switch (currentRepeatMode)
            {
               case ONE_TRACK:
                  checkedId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  checkedId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }
            MenuItem checkedItem = sub.findItem(checkedId);
            if (checkedItem != null)
               checkedItem.setChecked(true);
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Items left unhandled fall through to the superclass in the final return.
      boolean handled = false;

      switch (item.getItemId())
      {
         // Shows the no_current_track toast whatever the playlist state is.
         case R.id.goto_current_track:
         {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         }

         case R.id.refresh:
         {
            // Try to update the playlist
            saveListState();
            // saveListState runs first so that refreshPlaylistView, after PLAYLIST_EXPANDED,
            // scrolls back to the current position.
            expandPlaylist(); // Triggers a UI refresh

            // Log an event in the app usage log
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE,
                    ANALYTICS_ACTION_REFRESH, ANALYTICS_ACTIVITY_TITLE);
            handled = true;
            break;
         }

         case R.id.repeat_mode_all:
         {
            // Without a playlist, handled stays false and the superclass receives the item.
            if (playlist == null)
               break;
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
            break;
         }

         case R.id.repeat_mode_off:
         {
            if (playlist == null)
               break;
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
            break;
         }

         case R.id.repeat_mode_single:
         {
            if (playlist == null)
               break;
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
            break;
         }

         case R.id.share:
         {
            // Worked case: with a service track whose text is "Song", the share text is
            // listening_to formatted with "Song", followed by a space and the URI when the item
            // has a shareable one.
            String nowPlayingText = "";
            // If there is a track loaded, use its "Now Playing" text
            if ((this.audioService != null) && this.audioService.hasTrack())
            {
               String nowPlaying = this.audioService.getNowPlayingText();
               // The no_track placeholder is excluded so it is never shared as a title.
               if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                       (!nowPlaying.equals(getString(R.string.no_track))))
                  nowPlayingText = getString(R.string.listening_to, nowPlaying);

               AudioItem currentItem = this.audioService.getCurrentItem();
               if ((currentItem != null) && currentItem.hasShareableUri())
               {
                  if (nowPlayingText.length() > 0)
                     nowPlayingText += " ";
                  nowPlayingText += currentItem.uri;
               }
            }
            // Otherwise use the playlist's current track, if there is one
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
               nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
            }
            // An empty text falls back to listening_to formatted with the app name for themeId.
            String shareText = (nowPlayingText.length() == 0)
                    ? getString(R.string.listening_to, AppInfo.getAppName(this, this.themeId))
                    : nowPlayingText;
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            handled = true;
            break;
         }

         case R.id.shuffle_mode_off:
         {
            // The shuffle cases leave handled false, so the superclass also receives these items.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         }

         case R.id.shuffle_mode_on:
         {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         }

         case R.id.stop:
         {
            if (this.audioService != null)
            {
               startService(new Intent(this.audioService.getStopAction(),
                       null, this, this.audioService.getClass()));
            }
            handled = true;
            break;
         }

         default:
            break;
      }

      // Short-circuit: the superclass is asked only when no case above handled the item.
      return handled || super.onOptionsItemSelected(item);
   }

   // ------------------ CONTEXT MENU ----------------------

   private boolean isPlayingThisPlaylist()
   {
      // True only when both objects exist and the playlists match; it gates every UI update driven
      // by the service.
      return (this.audioService != null) && (this.playlist != null)
              && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
   }

   @Override
   public final void onCreateContextMenu(ContextMenu menu, int position)
   {
      // Invalid positions get no menu at all, so onContextItemSelected only sees valid positions
      // from this method.
      if ((this.playlist == null) || !this.playlist.isValidIndex(position))
         return;
      AudioItem item = this.playlist.getItem(position);
      if (item != null)
      {
         menu.setHeaderTitle(item.title);
         // The item id is the track position, which onContextItemSelected reads back with
         // getItemId.
         menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0,
                 R.string.audio_context_menu_track_info);
      }
      else
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      // Ringtones can only be set on phones
      if (this.ringtoneEnabled && isPhoneDevice())
      {
         // Ringtones need a phone radio; isPhoneDevice also treats a missing TelephonyManager as a
         // phone.
         menu.add(CONTEXT_GROUP_RINGTONE, position, 0,
                 R.string.audio_context_menu_ringtone);
      }
      if (this.notificationEnabled)
      {
         menu.add(CONTEXT_GROUP_NOTIFICATION, position, 0,
                 R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmEnabled)
      {
         menu.add(CONTEXT_GROUP_ALARM, position, 0,
                 R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareEnabled)
      {
         menu.add(CONTEXT_GROUP_SHARE, position, 0,
                 R.string.audio_context_menu_share);
      }
   }

   /**
    * Handle context menu selections
    *
    * @param item the menu item that was selected
    * @return true to stop processing of this event, false otherwise
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // The item id holds the track position; -1 marks an item created without one, which the
      // superclass handles.
      int position = item.getItemId();
      if (position == -1)
         return super.onContextItemSelected(item);

      int groupId = item.getGroupId();
      switch (groupId)
      {
         case CONTEXT_GROUP_TRACK_INFO:
            // Get the track info in a background task and show it when it returns
            if (this.playlist != null)
            {
               AudioItem audioItem = this.playlist.getItem(position);
               if (audioItem != null)
               {
                  // pendingItem must be set before showDialog, because onPrepareDialog reads it to
                  // start the fetch.
                  this.pendingItem = audioItem;
                  showDialog(DLG_ID_PROGRESS);
               }
            }
            break;

         case CONTEXT_GROUP_RINGTONE:
         {
            if (this.ringtoneEnabled)
            {
               // The write-settings grant comes before the storage request; when it is missing,
               // the flow continues through onActivityResult.
               if (canWriteSettings())
                  requestStorageAccess(PERMISSION_REQUEST_RINGTONE, position);
               else
                  requestWriteSettingsAccess(PERMISSION_REQUEST_RINGTONE, position);
            }
            break;
         }

         case CONTEXT_GROUP_NOTIFICATION:
         {
            if (this.notificationEnabled)
            {
               if (canWriteSettings())
                  requestStorageAccess(PERMISSION_REQUEST_NOTIFICATION, position);
               else
                  requestWriteSettingsAccess(PERMISSION_REQUEST_NOTIFICATION, position);
            }
            break;
         }

         case CONTEXT_GROUP_ALARM:
         {
            if (this.alarmEnabled)
            {
               if (canWriteSettings())
                  requestStorageAccess(PERMISSION_REQUEST_ALARM, position);
               else
                  requestWriteSettingsAccess(PERMISSION_REQUEST_ALARM, position);
            }
            break;
         }

         case CONTEXT_GROUP_SHARE:
         {
            if (this.shareEnabled)
            {
               Intent shareIntent = null;
               if (this.playlist != null)
               {
                  AudioItem audioItem = this.playlist.getItem(position);
                  if (audioItem != null)
                  {
                     String nowPlayingText = getNowPlayingText(audioItem);
                     // getNowPlayingText already wraps its text in listening_to; an empty result
                     // falls back to the app name.
                     String shareText = (nowPlayingText.length() == 0)
                             ? getString(R.string.listening_to, AppInfo.getAppName(this, this.themeId))
                             : nowPlayingText;

                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                  }
                  else
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
               else
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

               if (shareIntent != null)
                  startActivity(shareIntent);
            }
            break;
         }

         case CONTEXT_GROUP_PLAY_OFFLINE:
         {
            if (this.playlist != null)
            {
               AudioItem audioItem = this.playlist.getItem(position);
               // Only downloadable, non-live tracks can be downloaded for offline play.
               if ((audioItem != null) && audioItem.isDownloadable() &&
                       !audioItem.type.isLiveStream())
               {
                  // Unique request code for the "play when downloaded" intent
                  int requestCode = RequestCodes.next();

                  // The playlist id and title let the service resolve the track once the download
                  // has finished.
                  Playlist pl = this.playlist;
                  String title = audioItem.title;

                  // Intent that plays the track once the download has finished
                  Intent autoPlayIntent = new Intent("syvito.somaligabay.audio.action.PLAY",
                          null, this, AudioService.class);
                  // The autoplay intent is built like a normal play request: it targets
                  // AudioService directly with PLAYER_TYPE 0.
                  autoPlayIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", position);
                  autoPlayIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                  if (pl != null)
                     autoPlayIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_ID", pl.id);
                  // The prefix lets the service match the playlist manager's broadcasts.
                  autoPlayIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_MANAGER_PREFIX",
                          Audio204066_PlaylistManager.getActionPrefix());
                  if ((title != null) && !title.isEmpty())
                     autoPlayIntent.putExtra("syvito.somaligabay.extra.TITLE", title);

                  // Tell the music service how to load the saved playlist
                  Intent loadIntent = Audio204066_PlaylistManager.createLoadIntent(this,
                          PLAYLIST_JSON_FILENAME);
                  // The service can load the saved JSON playlist through this PendingIntent when
                  // it has no playlist in memory.
                  autoPlayIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_LOAD_INTENT",
                          PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                  PendingIntent pendingIntent = PendingIntent.getService(this,
                          requestCode, autoPlayIntent, 0);

                  if (pendingIntent != null)
                  {
                     // A bound cache service is called directly; otherwise the same request is
                     // sent through a DOWNLOAD intent with the autoplay extras.
                     if (this.cacheService != null)
                     {
                        this.cacheService.downloadFile(audioItem.uri,
                                false, true, pendingIntent);
                     }
                     else
                     {
                        // Start the cache service with the download request
                        Intent serviceIntent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("syvito.somaligabay.extra.FROM_URI", audioItem.uri);
                        serviceIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY", true);
                        serviceIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(serviceIntent);
                     }

                     // Log an event in the app usage log
                     getEventName();
                     getActivityTitleForAnalytics();
                     Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE,
                             ANALYTICS_ACTION_PLAY, ANALYTICS_ACTIVITY_TITLE);
                  }
                  else
                  {
                     Toast.makeText(this,
                             R.string.error_unable_to_start_audio_service,
                             Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         }

         case CONTEXT_GROUP_CACHE_DOWNLOAD:
         {
            if (this.playlist != null)
            {
               AudioItem audioItem = this.playlist.getItem(position);
               if ((audioItem != null) && audioItem.isDownloadable() &&
                       !audioItem.type.isLiveStream())
               {
                  // Same bound-or-intent split as play-offline, but with AUTOPLAY false and no
                  // autoplay intent.
                  if (this.cacheService != null)
                     this.cacheService.download(audioItem.uri);
                  else
                  {
                     Intent serviceIntent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD",
                             null, getApplicationContext(), AudioCacheService.class);
                     serviceIntent.putExtra("syvito.somaligabay.extra.FROM_URI", audioItem.uri);
                     serviceIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY", false);
                     startService(serviceIntent);
                  }
               }
            }
            break;
         }

         case CONTEXT_GROUP_CACHE_CANCEL:
         {
            // Cancelling needs a bound cache service; there is no intent fallback here.
            if ((this.playlist != null) && (this.cacheService != null))
            {
               AudioItem audioItem = this.playlist.getItem(position);
               if (audioItem != null)
                  this.cacheService.cancelDownload(audioItem.uri);
            }
            break;
         }

         // Both groups start the track the same way through playTrack and log a Play event.
         case CONTEXT_GROUP_PLAY_STREAMING:
         case CONTEXT_GROUP_PLAY_BACKGROUND:
         {
            playTrack(position);

            // Log an event in the app usage log
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE, ANALYTICS_ACTION_PLAY,
                    ANALYTICS_ACTIVITY_TITLE);

            break;
         }

         case CONTEXT_GROUP_PAUSE:
            // Pausing applies only when the service plays this playlist and the selected row is
            // its current track.
            if ((this.audioService != null) && (this.playlist != null) &&
                    this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                    this.playlist.isCurrentIndex(position))
            {
               // Resets the start position and auto-resume before the pause action is sent.
               this.audioService.startPosition = 0;
               this.audioService.setAutoResume(false);
               startService(new Intent(this.audioService.getPauseAction(),
                       null, this, this.audioService.getClass()));
            }
            break;

         case CONTEXT_GROUP_STOP:
            if ((this.audioService != null) && (this.playlist != null) &&
                    this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                    this.playlist.isCurrentIndex(position))
            {
               this.audioService.startPosition = 0;
               this.audioService.setAutoResume(false);
               startService(new Intent(this.audioService.getStopAction(),
                       null, this, this.audioService.getClass()));
            }
            break;

         case CONTEXT_GROUP_SET_PROGRESS_0:
            if ((this.audioService != null) && (this.playlist != null))
            {
               boolean updated = false;
               // For the current track, the player seeks to 0 and the cache progress is also set
               // to 0; for any other track, only the cache progress is reset.
               if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                       this.playlist.isCurrentIndex(position))
               {
                  this.audioService.startPosition = 0;
                  this.audioService.setAutoResume(false);
                  this.audioService.seekTo(0);
                  if (this.cacheService != null)
                     this.cacheService.setProgress2(this.playlist.getUri(position), 0);
                  updated = true;
               }
               else if (this.cacheService != null)
               {
                  // Setting progress for a track that is not playing requires a bound cache
                  // service.
                  this.cacheService.setProgress2(this.playlist.getUri(position), 0);
                  updated = true;
               }

               if (updated)
               {
                  // The rows are redrawn so the reset progress shows.
                  RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
            }
            break;

         case CONTEXT_GROUP_CACHE_DELETE:
         {
            if (this.playlist != null)
            {
               AudioItem audioItem = this.playlist.getItem(position);
               if (audioItem != null)
               {
                  // Same bound-or-intent split as download, using the DELETE action.
                  if (this.cacheService != null)
                     this.cacheService.deleteFile(audioItem.uri);
                  else
                  {
                     Intent serviceIntent = new Intent("syvito.somaligabay.AudioCache.action.DELETE",
                             null, getApplicationContext(), AudioCacheService.class);
                     serviceIntent.putExtra("syvito.somaligabay.extra.FROM_URI", audioItem.uri);
                     startService(serviceIntent);
                  }
               }
            }
            break;
         }

         default:
            return super.onContextItemSelected(item);
      }

      // Every handled group consumes the event, even when its checks let nothing happen.
      return true;
   }

   /**
    * Get the android.permission.WRITE_EXTERNAL_STORAGE permission, showing an
    * explanation first if needed, then set the system sound
    *
    * @param requestCode the permission request code, one of the
    *                    PERMISSION_REQUEST_* codes
    * @param position    the position of the track in the playlist
    */
   private void requestStorageAccess(final int requestCode, int position)
   {
      // Stored before any dialog or request, because the dialog callbacks and
      // onRequestPermissionsResult read the pending request from these fields.
      this.permissionRequestCode = requestCode;
      this.permissionRequestExtra = position;

      // Without the storage grant, either a rationale is shown first or the system prompt is
      // raised at once.
      if (ContextCompat.checkSelfPermission(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         // When a rationale is due, only a positive answer leads to the system permission prompt.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                 Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            DialogInterface.OnClickListener onClickListener =
                    new DialogInterface.OnClickListener()
                    {
                       @Override
                       public final void onClick(DialogInterface dialog, int id)
                       {
                          // The positive button requests the permission with the stored code; the
                          // negative button and any other id clear the pending request.
                          switch (id)
                          {
                             case DialogInterface.BUTTON_POSITIVE:
                                // Prompt the user once the explanation has been shown
                                ActivityCompat.requestPermissions(Audio204066.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                return;
                             case DialogInterface.BUTTON_NEGATIVE:
                             default:
                                // Cancel the setSystemSound operation
                                permissionRequestCode = -1;
                                permissionRequestExtra = -1;
                                return;
                          }
                       }
                    };

            DialogInterface.OnCancelListener onCancelListener =
                    new DialogInterface.OnCancelListener()
                    {
                       @Override
                       public final void onCancel(DialogInterface dialog)
                       {
                          // Cancel the setSystemSound operation
                          permissionRequestCode = -1;
                          permissionRequestExtra = -1;
                       }
                    };

            // The result arrives later through the dialog listeners, so this method returns
            // without setting a sound.
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    onClickListener, onCancelListener);
            return;
         }

         // The grant result arrives in onRequestPermissionsResult, which reads the stored
         // position.
         ActivityCompat.requestPermissions(this,
                 new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                 requestCode);
         return;
      }

      // Permission is granted
      switch (requestCode)
      {
         // With the permission already granted, the sound is set at once; any unknown code sets
         // nothing.
         case PERMISSION_REQUEST_RINGTONE:
            setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
            break;

         case PERMISSION_REQUEST_NOTIFICATION:
            setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
            break;

         case PERMISSION_REQUEST_ALARM:
            setSystemSound(position, RingtoneManager.TYPE_ALARM);
            break;

         default:
            break;
      }

      // The pending request is cleared once it has been served.
      this.permissionRequestCode = -1;
      this.permissionRequestExtra = -1;
   }

   /**
    * Create and show a confirmation dialog which uses the passed message and
    * listeners
    *
    * @param message                  the message to be displayed
    * @param positiveNegativeListener listener for the dialog's buttons
    * @param cancelListener           listener for dialog cancellation
    */
   private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener positiveNegativeListener,
                                  DialogInterface.OnCancelListener cancelListener)
   {
      // Yes and No share one click listener that tells them apart by button id; Back or a touch
      // outside goes to the cancel listener.
      new AlertDialog.Builder(this)
              .setMessage(message)
              .setPositiveButton(android.R.string.yes, positiveNegativeListener)
              .setNegativeButton(android.R.string.no, positiveNegativeListener)
              .setOnCancelListener(cancelListener)
              .create()
              .show();
   }

   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String permissions[], int[] grantResults)
   {
      // The request code picks the ringtone type, and the position comes from
      // permissionRequestExtra.
      switch (requestCode)
      {
         case PERMISSION_REQUEST_RINGTONE:
            // The grant arrays are empty when the request is interrupted, so the length check
            // comes first.
            if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
               setSystemSound(this.permissionRequestExtra,
                       RingtoneManager.TYPE_RINGTONE);
            break;

         case PERMISSION_REQUEST_NOTIFICATION:
            if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
               setSystemSound(this.permissionRequestExtra,
                       RingtoneManager.TYPE_NOTIFICATION);
            break;

         case PERMISSION_REQUEST_ALARM:
            if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
               setSystemSound(this.permissionRequestExtra,
                       RingtoneManager.TYPE_ALARM);
            break;

         default:
            // Codes that are not system-sound requests go to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      // The pending request is cleared in every case, whether the grant succeeded or not.
      this.permissionRequestCode = -1;
      this.permissionRequestExtra = -1;
   }

   private void requestWriteSettingsAccess(final int requestCode, int position)
   {
      // Stored so that onActivityResult can resume the request after the settings screen.
      this.permissionRequestCode = requestCode;
      this.permissionRequestExtra = position;

      DialogInterface.OnClickListener onClickListener =
              new DialogInterface.OnClickListener()
              {
                 @Override
                 public final void onClick(DialogInterface dialog, int id)
                 {
                    switch (id)
                    {
                       case DialogInterface.BUTTON_POSITIVE:
                       {
                          // Let the user grant the "modify system settings" permission
                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                          // The package URI opens the write-settings page for this app only.
                          intent.setData(Uri.parse("package:syvito.somaligabay"));
                          // The result comes back in onActivityResult under
                          // REQUEST_WRITE_SETTINGS.
                          startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                          return;
                       }

                       // Declining clears the pending request, so a later onActivityResult has
                       // nothing to resume.
                       case DialogInterface.BUTTON_NEGATIVE:
                       default:
                          // Cancel the setSystemSound operation
                          permissionRequestCode = -1;
                          permissionRequestExtra = -1;
                          return;
                    }
                 }
              };

      DialogInterface.OnCancelListener onCancelListener =
              new DialogInterface.OnCancelListener()
              {
                 @Override
                 public final void onCancel(DialogInterface dialog)
                 {
                    // Cancel the setSystemSound operation
                    permissionRequestCode = -1;
                    permissionRequestExtra = -1;
                 }
              };

      // Same yes/no dialog as the storage rationale, with the write-settings message.
      showConfirmDialog(getString(R.string.write_settings_permission_request),
              onClickListener, onCancelListener);
   }

   private boolean canWriteSettings()
   {
      // Below API 23 (M) there is no runtime write-settings check, so the answer is true.
      return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
   }

   /**
    * Show the track info dialog for the passed item
    *
    * @param item the track
    * @param info the stream's Shoutcast info, if any
    */
   void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
   {
      // Clearing the task and item first means a later cancel of the progress dialog finds nothing
      // to cancel.
      this.pendingTask = null;
      this.pendingItem = null;

      // May be called from a task callback, so the UI work is posted to the main-thread handler.
      if (this.uiHandler != null)
         this.uiHandler.post(new Runnable()
         {
            @Override
            public final void run()
            {
               // The progress dialog is removed before the info dialog is shown, so the two never
               // appear together.
               removeDialog(DLG_ID_PROGRESS);
               setTrackInfo(item, info);
               // A new dialog starts at the top; only a restored dialog uses a saved scroll
               // offset.
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DLG_ID_TRACK_INFO);
               isNewStatusText(item.uri);
            }
         });
   }

   /**
    * Fill in the track info fields shown by the track info dialog
    */
   private void setTrackInfo(AudioItem item, ShoutcastInfo info)
   {
      // info is compared by reference with ShoutcastInfo.empty(); null or that value means no
      // stream details.
      if ((info != null) && (info != ShoutcastInfo.empty()))
      {
         String newline = System.getProperty("line.separator");
         // Worked case: item title "Station" and song title "Live" give "Station", two line
         // separators, then "Live".
         if (info.getSongTitle().length() > 0)
            this.trackInfoTitle = item.title + newline + newline + info.getSongTitle();
         else
            this.trackInfoTitle = item.title;

         // Builds five lines: online when status is non-zero and offline otherwise, then current
         // and unique listeners, peak, maximum and bitrate.
         this.trackInfoShoutcast = new StringBuilder()
                 .append(getString(info.status != 0 ? R.string.metadata_status_online
                         : R.string.metadata_status_offline)).append(newline)
                 .append(getString(R.string.metadata_current_listeners,
                         Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
                 .append(getString(R.string.metadata_peak_listeners,
                         Integer.valueOf(info.peakListeners))).append(newline)
                 .append(getString(R.string.metadata_max_listeners,
                         Integer.valueOf(info.maxListeners))).append(newline)
                 .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                 .toString();
      }
      else
      {
         this.trackInfoTitle = item.title;
         this.trackInfoShoutcast = "";
      }

      // Artist, album and year are always empty here, so onPrepareDialog hides those three rows.
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = item.description;
   }

   private boolean isNewStatusText(String statusText)
   {
      // False for null or for a value equal to the remembered lastBadHtml; any other string counts
      // as new.
      return ((statusText != null) &&
              !statusText.equals(this.lastBadHtml));
   }

   @Override
   protected Dialog onCreateDialog(int dlgId)
   {
      Dialog dialog;

      switch (dlgId)
      {
         case DLG_ID_TRACK_INFO:
            // The inflated view is kept in a field so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            this.trackInfoView = LayoutInflater.from(this).
                    inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_track_info)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                       @Override
                       public final void onClick(DialogInterface dialog, int id)
                       {
                          // OK and cancel both clear showingTrackInfo, so a later save does not
                          // reopen the dialog.
                          showingTrackInfo = false;
                       }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                       @Override
                       public final void onCancel(DialogInterface dialog)
                       {
                          showingTrackInfo = false;
                       }
                    })
                    .create();
            break;

         case DLG_ID_PROGRESS:
         {
            // Indeterminate progress dialog; the fetch itself is started in onPrepareDialog.
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(
                    R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                       @Override
                       public final void onCancel(DialogInterface dialog)
                       {
                          // Cancelling stops the running fetch and drops the pending item, so no
                          // info dialog follows.
                          if (Audio204066.this.pendingTask != null)
                          {
                             Audio204066.this.pendingTask.cancel(true);
                             Audio204066.this.pendingTask = null;
                             Audio204066.this.pendingItem = null;
                             removeDialog(DLG_ID_PROGRESS);
                          }
                       }
                    });
            break;
         }

         default:
            dialog = super.onCreateDialog(dlgId);
            break;
      }
      return dialog;
   }

   @Override
   protected void onPrepareDialog(int dlgId, Dialog dlg)
   {
      super.onPrepareDialog(dlgId, dlg);

      if (dlgId == DLG_ID_TRACK_INFO)
      {
         // Fills the dialog only while showingTrackInfo is set and the view exists; each optional
         // row below shows its heading, divider and text only when its string is non-empty, and
         // otherwise all three are GONE.
         if (this.showingTrackInfo && (this.trackInfoView != null))
         {
            TextView textView;
            View view;

            textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
            {
               // An empty or missing title shows the track_has_no_title text instead.
               if ((this.trackInfoTitle != null) &&
                       (this.trackInfoTitle.length() > 0))
                  textView.setText(this.trackInfoTitle);
               else
                  textView.setText(getString(R.string.track_has_no_title));
            }

            view = this.trackInfoView.findViewById(R.id.artist_heading);
            View viewY = this.trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            // setTrackInfo leaves the artist empty, so this row stays hidden for info it builds.
            if ((this.trackInfoArtist != null) &&
                    (this.trackInfoArtist.length() > 0))
            {
               if (view != null)
                  view.setVisibility(View.VISIBLE);
               if (viewY != null)
                  viewY.setVisibility(View.VISIBLE);
               if (textView != null)
               {
                  textView.setText(this.trackInfoArtist);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (view != null)
                  view.setVisibility(View.GONE);
               if (viewY != null)
                  viewY.setVisibility(View.GONE);
               if (textView != null)
                  textView.setVisibility(View.GONE);
            }

            view = this.trackInfoView.findViewById(R.id.album_heading);
            viewY = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if ((this.trackInfoAlbum != null) &&
                    (this.trackInfoAlbum.length() > 0))
            {
               if (view != null)
                  view.setVisibility(View.VISIBLE);
               if (viewY != null)
                  viewY.setVisibility(View.VISIBLE);
               if (textView != null)
               {
                  textView.setText(this.trackInfoAlbum);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (view != null)
                  view.setVisibility(View.GONE);
               if (viewY != null)
                  viewY.setVisibility(View.GONE);
               if (textView != null)
                  textView.setVisibility(View.GONE);
            }

            view = this.trackInfoView.findViewById(R.id.year_heading);
            viewY = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if ((this.trackInfoYear != null) &&
                    (this.trackInfoYear.length() > 0))
            {
               if (view != null)
                  view.setVisibility(View.VISIBLE);
               if (viewY != null)
                  viewY.setVisibility(View.VISIBLE);
               if (textView != null)
               {
                  textView.setText(this.trackInfoYear);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (view != null)
                  view.setVisibility(View.GONE);
               if (viewY != null)
                  viewY.setVisibility(View.GONE);
               if (textView != null)
                  textView.setVisibility(View.GONE);
            }

            view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            viewY = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if ((this.trackInfoShoutcast != null) &&
                    (this.trackInfoShoutcast.length() > 0))
            {
               if (view != null)
                  view.setVisibility(View.VISIBLE);
               if (viewY != null)
                  viewY.setVisibility(View.VISIBLE);
               if (textView != null)
               {
                  textView.setText(this.trackInfoShoutcast);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (view != null)
                  view.setVisibility(View.GONE);
               if (viewY != null)
                  viewY.setVisibility(View.GONE);
               if (textView != null)
                  textView.setVisibility(View.GONE);
            }

            view = this.trackInfoView.findViewById(R.id.description_heading);
            viewY = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if ((this.trackInfoDescription != null) &&
                    (this.trackInfoDescription.length() > 0))
            {
               if (view != null)
                  view.setVisibility(View.VISIBLE);
               if (viewY != null)
                  viewY.setVisibility(View.VISIBLE);
               if (textView != null)
               {
                  textView.setText(this.trackInfoDescription);
                  textView.setVisibility(View.VISIBLE);
                  // The scroll is posted so it runs after the text is laid out; an earlier scroll
                  // would be clamped to the old content height.
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                  {
                     scrollView.post(new Runnable()
                     {
                        @Override
                        public final void run()
                        {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else
            {
               if (view != null)
                  view.setVisibility(View.GONE);
               if (viewY != null)
                  viewY.setVisibility(View.GONE);
               if (textView != null)
                  textView.setVisibility(View.GONE);
            }
         }
      }
      else if (dlgId == DLG_ID_PROGRESS)
      {
         // The progress dialog's fetch is driven by pendingItem; without it, the branch at the end
         // removes the dialog and shows an error toast.
         final AudioItem item = this.pendingItem;
         if (item != null)
         {
            // Live streams fetch Shoutcast status, while other tracks read the file's own tags
            // through an asset or a remote task.
            if (item.type.isLiveStream())
            {
               // A URI equal to lastBadHtml skips the network call and shows only the basic info.
               if (isNewStatusText(item.uri))
               {
                  this.pendingItem = item;
                  StreamInfoTask.ResultCallback listener = new StreamInfoTask.ResultCallback()
                  {
                     @Override
                     public void onResult(ShoutcastInfo info)
                     {
                        showTrackInfo(item, info);
                     }

                     @Override
                     public void onError(String html, int code)
                     {
                        // Remember a page that could not be parsed so it isn't
                        // requested again
                        if (html != null)
                           lastBadHtml = html;
                     }
                  };
                  // The task is kept in pendingTask so the progress dialog's cancel handler or
                  // onDestroy can stop it.
                  StreamInfoTask task = new StreamInfoTask(listener);
                  this.pendingTask = task;
                  task.execute(item.uri);
                  return;
               }
               // ShoutcastInfo.empty() makes setTrackInfo fill in only the title and description.
               showTrackInfo(item, ShoutcastInfo.empty());
               return;
            }

            this.pendingItem = item;
            // One callback serves both the asset and the remote task.
            TrackInfoListener listener = new TrackInfoCallback(this, item);
            // Assets are opened through AssetManager, and other items are fetched by URI.
            if (item.isAsset())
            {
               AssetInfoTask task = new AssetInfoTask(listener);
               this.pendingTask = task;
               try
               {
                  // Prefix the playlist's folder, if there is one
                  String filePath = item.uri;
                  // Worked case: folder "Audio204066/playlist_6" and uri "a.mp3" open
                  // "Audio204066/playlist_6/a.mp3"; an empty or null folder leaves the uri as it
                  // is.
                  String musicFolder = this.playlist != null ? this.playlist.folder : null;
                  if (musicFolder != null && !"".equals(musicFolder))
                     filePath = musicFolder + "/" + filePath;

                  // openFd throws IOException when the asset is missing, which leads to the catch
                  // below.
                  AssetFileDescriptor fd = getAssets().openFd(filePath);
                  task.execute(fd);
                  return;
               }
               catch (IOException e)
               {
                  e.printStackTrace();
                  // On failure, the pending state is cleared and info without stream details is
                  // shown, so the progress dialog still closes.
                  this.pendingTask = null;
                  this.pendingItem = null;
                  if (this.uiHandler != null)
                  {
                     this.uiHandler.post(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           showTrackInfo(item, null);
                        }
                     });
                  }
                  return;
               }
            }

            // Other tracks are fetched by URI on a RemoteInfoTask.
            RemoteInfoTask task = new RemoteInfoTask(listener);
            this.pendingTask = task;
            task.execute(item.uri);
            return;
         }

         // Reached only when pendingItem is null; the dialog is removed and an error toast is
         // shown.
         if (this.uiHandler != null)
            this.uiHandler.post(new Runnable()
            {
               @Override
               public void run()
               {
                  removeDialog(DLG_ID_PROGRESS);
                  Toast.makeText(Audio204066.this,
                          R.string.error_could_not_get_selected_item,
                          Toast.LENGTH_LONG).show();
               }
            });
      }
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Resumes the pending system-sound request after the write-settings screen, but only if the
      // grant is now present.
      if (requestCode == REQUEST_WRITE_SETTINGS)
      {
         if (canWriteSettings())
         {
            // Continue with the pending request
            if ((this.permissionRequestCode != -1) &&
                    (this.permissionRequestExtra != -1))
               requestStorageAccess(this.permissionRequestCode,
                       this.permissionRequestExtra);
         }
         else
         {
            // Without the grant, the pending request is dropped.
            this.permissionRequestCode = -1;
            this.permissionRequestExtra = -1;
         }
      }

      // The superclass still receives every result, including this one.
      super.onActivityResult(requestCode, resultCode, data);
   }

   private boolean isPhoneDevice()
   {
      // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules one out.
      TelephonyManager telephonyManager = (TelephonyManager)
              getSystemService(Context.TELEPHONY_SERVICE);
      // assume phone unless proven otherwise
      return (telephonyManager == null) ||
              (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   /**
    * Set the ringtone, notification sound, or alarm sound to the selected
    * playlist item
    *
    * @param position     the position of the track in the playlist
    * @param ringtoneType RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
    *                     or RingtoneManager.TYPE_ALARM
    */
   private void setSystemSound(int position, int ringtoneType)
   {
      // The checks run in order: storage mounted, playlist present, valid index, not a live
      // stream, and a phone for ringtones; each failure shows its own toast.
      if (!isStorageMounted())
      {
         Toast.makeText(this, getString(
                 R.string.unable_to_set_no_external_storage,
                 getRingtoneTypeName(ringtoneType)),
                 Toast.LENGTH_LONG).show();
         return;
      }

      if (this.playlist != null)
      {
         // An invalid index yields null and the could-not-get-item toast.
         AudioItem audioItem = (this.playlist.isValidIndex(position)) ?
               this.playlist.getItem(position) : null;
         if (audioItem != null)
         {
            if (audioItem.type.isLiveStream())
            {
               Toast.makeText(this, getString(
                       R.string.unable_to_set_live_stream,
                       getRingtoneTypeName(ringtoneType)),
                       Toast.LENGTH_LONG).show();
               return;
            }

            // Checked again here because this method is also reached from the permission
            // callbacks, not only from the context menu.
            if (!isPhoneDevice() &&
                    (ringtoneType == RingtoneManager.TYPE_RINGTONE))
            {
               Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                       Toast.LENGTH_LONG).show();
               return;
            }

            // The item, the playlist folder and the ringtone type go to SetRingtoneService; its
            // result comes back as a broadcast to SetRingtoneReceiver.
            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
            serviceIntent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_ITEM", audioItem);
            serviceIntent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_FOLDER",
                    this.playlist.folder);
            serviceIntent.putExtra("syvito.somaligabay.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

            startService(serviceIntent);
         }
         else
         {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         Toast.makeText(this, R.string.error_no_playlist,
                 Toast.LENGTH_LONG).show();
      }
   }

   private String getRingtoneTypeName(int ringtoneType)
   {
      switch (ringtoneType)
      {
         case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
         case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
         case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
         default:
            // In this file, callers pass only the three RingtoneManager types handled above.
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
   }

   private static boolean isStorageMounted()
   {
      // Compares the external storage state with MEDIA_MOUNTED.
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   private String getNowPlayingText(final AudioItem audioItem)
   {
      String nowPlayingText = "";
      boolean isStream;
      // A null item gives listening_to formatted with an empty string.
      if (audioItem != null)
      {
         String itemTitle = audioItem.title;
         if ((itemTitle != null) && (itemTitle.length() > 0))
         {
            String album = audioItem.album;
            String artist = audioItem.artist;
            // The year field is held as the third optional part.
            String category = audioItem.year;

            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasCategory = ((category != null) &&
                    (category.length() > 0));

            // If there are any optional metadata strings, add them to the
            // track title string
            if (hasAlbum || hasArtist || hasCategory)
            {
               // Worked case: title "Song", no album, artist "Band", year "1999" gives "Song
               // (Band, 1999)"; with an album present, the album comes first.
               itemTitle += " (";
               if (hasAlbum)
               {
                  itemTitle += album;
                  if (hasArtist)
                     itemTitle += ", " + artist;
                  if (hasCategory)
                     itemTitle += ", " + category;
               }
               else if (hasArtist)
               {
                  itemTitle += artist;
                  if (hasCategory)
                     itemTitle += ", " + category;
               }
               else if (hasCategory)
                  itemTitle += category;
               itemTitle += ")";
            }
            nowPlayingText = itemTitle;

            // Items with a shareable URI get it appended after a space.
            isStream = audioItem.hasShareableUri();
            if (isStream)
            {
               if (nowPlayingText.length() > 0)
                  nowPlayingText += " ";
               // Append the URL
               nowPlayingText += audioItem.uri;
            }
         }
         else // track title is missing, so use the URL
         {
            // Without a title, the URI alone is used when it is non-empty.
            String uri = audioItem.uri;
            if ((uri != null) && (uri.length() > 0))
               nowPlayingText = audioItem.uri;
         }
      }
      // Every result is wrapped in listening_to, so callers receive the final share text.
      nowPlayingText = getString(R.string.listening_to, nowPlayingText);
      return nowPlayingText;
   }

   // ==================== INTERFACE IMPLEMENTATION ====================

   // -------------------- onClick implementation --------------------

   @Override
   public void onClick(View view)
   {
      // Each branch needs the service or a playlist; missing ones make the click do nothing,
      // except prev and next, which show a toast.
      if (view == null)
         return;

      String playMessage = null;
      int viewId = view.getId();

      // Play hands the whole playlist to the service and starts the current index, or 0 when there
      // is no playlist.
      if (viewId == R.id.play)
      {
         if (this.audioService != null)
         {
            // Write the playlist to the service
            this.audioService.setPlaylist(this.playlist);
            // Unlike playTrack, this branch does not call setAutoResume.
            this.audioService.startPosition = 0;

            // Start the audio service with the current track index
            Intent bindIntent = new Intent(this.audioService.getPlayAction(),
                    null, this, this.audioService.getClass());
            bindIntent.putExtra(
                    "syvito.somaligabay.extra.TRACK_INDEX",
                    (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
            bindIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
            startService(bindIntent);

            // Log an event in the app usage log
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE,
                    ANALYTICS_ACTION_PLAY, ANALYTICS_ACTIVITY_TITLE);
         }
      }

      else if (viewId == R.id.pause)
      {
         if (this.audioService != null)
         {
            startService(new Intent(this.audioService.getPauseAction(),
                    null, this, this.audioService.getClass()));
         }
      }

      else if (viewId == R.id.stop)
      {
         if (this.audioService != null)
         {
            startService(new Intent(this.audioService.getStopAction(),
                    null, this, this.audioService.getClass()));
         }
      }

      else if (viewId == R.id.prev)
      {
         // While the service plays this playlist, prev is sent to it; otherwise only the local
         // index moves and the list is redrawn.
         if (this.isPlayingThisPlaylist())
         {
            startService(new Intent(this.audioService.getPreviousAction(),
                    null, this, this.audioService.getClass()));
         }
         else if (this.playlist != null)
         {
            // Moves only the local index; nothing plays until Play is pressed.
            this.playlist.previous();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }

      else if (viewId == R.id.next)
      {
         if (this.isPlayingThisPlaylist())
         {
            startService(new Intent(this.audioService.getNextAction(),
                    null, this, this.audioService.getClass()));
         }
         else if (this.playlist != null)
         {
            // The MANUAL reason is passed when the user steps through a playlist that is not
            // playing.
            this.playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }

      else if (viewId == R.id.indicator_shuffle)
      {
         Playlist.ShuffleMode shuffleMode = getShuffleMode();
         // Toggles between the two modes, and the toast names the new state.
         if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
         {
            playMessage = getString(R.string.audio_shuffle_is_on);
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, playMessage);
         }
         else
         {
            playMessage = getString(R.string.audio_shuffle_is_off);
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, playMessage);
         }
      }

      else if (viewId == R.id.indicator_repeat)
      {
         Playlist.RepeatMode repeatMode = getRepeatMode();
         // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast at each step.
         switch (repeatMode)
         {
            case OFF:
               playMessage = getString(R.string.repeating_current_song);
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, playMessage);
               break;

            case ONE_TRACK:
               playMessage = getString(R.string.repeating_all_songs);
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, playMessage);
               break;

            case ALL_TRACKS:
               playMessage = getString(R.string.repeat_is_off);
               setRepeatMode(Playlist.RepeatMode.OFF, playMessage);
               break;

            default:
               break;
         }
      }
   }

   /**
    * Start the refresh action's progress animation, or remember to start it
    * once the menu has been created
    */
   private void startRefreshAnimation()
   {
      // With no refresh item yet, the request is recorded, and onCreateOptionsMenu starts the
      // animation once the item exists.
      if (this.refreshItem != null)
      {
         // Expanding the action view shows the refresh item's progress animation.
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
         this.progressPending = false;
      }
      else // not created yet
         this.progressPending = true;
   }

   /**
    * Stop the refresh action's progress animation
    */
   private void stopRefreshAnimation()
   {
      if (this.refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
      }
      // Cleared even without a menu item, so a menu built later does not start an animation that
      // has already finished.
      this.progressPending = false;
   }

   /**
    * Update the seek bar, times, title and player buttons from the state of
    * the music service
    */
   private void refreshPlayerUi()
   {
      // The seek bar is looked up afresh on every call; without it, nothing else in the player UI
      // is updated here.
      this.seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (this.seekBar == null)
         return;

      // Service state is shown only for this playlist; otherwise the controls drop to the idle
      // state below.
      if ((this.audioService != null) && isPlayingThisPlaylist())
      {
         this.seekBar.setEnabled(true);

         if (this.audioService.hasTrack())
         {
            // The maximum is the service duration, so progress and time use the same units as
            // getCurrentPosition.
            this.seekBar.setMax(this.audioService.getDuration());

            // The title is replaced only after a reset (titleView null), with no text yet, or over
            // the no_track placeholder, so an error text set by the receiver stays.
            if ((this.titleView == null) ||
                    (this.statusText == null) ||
                    this.statusText.equals(getString(R.string.no_track)))
               setTitleText(this.audioService.getNowPlayingText());

            // -1 means no position is known yet and shows as 0:00.
            int trackPosition = this.audioService.getCurrentPosition();
            if (trackPosition != -1)
            {
               this.seekBar.setProgress(trackPosition);
               setCurrentTime(TimeFormatter.format(trackPosition));
            }
            else
            {
               this.seekBar.setProgress(0);
               setCurrentTime("0:00");
            }

            // A duration of -1 shows as 0:00.
            int totalTime = this.audioService.getDuration();
            if (totalTime != -1)
               setTotalTime(TimeFormatter.format(totalTime));
            else
               setTotalTime("0:00");

            // Start the position updates if the service is playing
            if (this.audioService.isPlaying())
               this.seekBar.postDelayed(this.progressUpdater, 1000L);
         }
         else
            this.seekBar.setProgress(0);

         // If the user moves the seek bar, update the audio service
         this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
         {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
               // fromUser filters out the programmatic setProgress calls from the updater and the
               // receivers, so only a drag seeks the service.
               if (fromUser && Audio204066.this.audioService != null)
               {
                  if (isPlayingThisPlaylist())
                     Audio204066.this.audioService.seekTo(progress);
                  setCurrentTime(TimeFormatter.format(progress));
               }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar)
            {
            }
         });

         // The buttons follow the service's playing state, limited again to this playlist inside
         // updatePlayButtons.
         updatePlayButtons(this.audioService.isPlaying());
         return;
      }

      // Idle state: the seek bar is disabled and zeroed, the times read 0:00, the no_track title
      // is shown and the blink stops.
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTitleText(getString(R.string.no_track));
      stopBlink();

      // The rows are redrawn so no row keeps a playing indicator.
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null)
         adapter.notifyDataSetChanged();
   }

   /**
    * Ask the playlist manager to load the saved playlist
    *
    * @param maxAgeInMillis maximum age of the saved playlist
    */
   private void loadPlaylist(long maxAgeInMillis)
   {
      // The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second one makes the
      // receiver request an expansion.
      Intent loaderIntent = new Intent("syvito.somaligabay.Audio204066.PlaylistManager.action.LOAD",
              null, this, Audio204066_PlaylistManager.class);
      loaderIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
      // A maximum age of 0 rejects any saved copy, and 86400000 accepts one up to a day old.
      loaderIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
      startService(loaderIntent);
   }

   /**
    * Save the current playlist to a file which can be loaded later
    */
   private void savePlaylist()
   {
      Intent saverIntent = new Intent("syvito.somaligabay.Audio204066.PlaylistManager.action.SAVE",
              null, this, Audio204066_PlaylistManager.class);
      saverIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
      // The playlist is set on the manager before startService, so the SAVE action has it
      // available.
      Audio204066_PlaylistManager.setCurrentPlaylist(this.playlist);
      startService(saverIntent);
   }

   /**
    * Show either the play or the pause button
    *
    * @param isPlaying true if the service is playing
    */
   private void updatePlayButtons(boolean isPlaying)
   {
      // Only show "pause" if the service is playing this playlist
      isPlaying = isPlaying && isPlayingThisPlaylist();
      if (this.playButton == null)
         this.playButton = (ImageButton) findViewById(R.id.play);
      if (this.playButton != null)
      {
         // Exactly one of play and pause is visible: pause while this playlist is playing, play
         // otherwise.
         this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
      }

      if (this.pauseButton == null)
         this.pauseButton = (ImageButton) findViewById(R.id.pause);
      if (this.pauseButton != null)
      {
         this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
      }
   }

   private void updateModeIcons()
   {
      // Reads both modes through the preference-first getters, not from the service.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
   }

   private void updateShuffleIcon(Playlist.ShuffleMode playlistMode)
   {
      ImageButton iv = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (iv != null)
      {
         // SHUFFLE keeps the current drawable and uses the primary colour; any other mode resets
         // the drawable and uses the secondary colour.
         switch (playlistMode)
         {
            case SEQUENTIAL:
               iv.setImageDrawable(getResources().getDrawable(
                       R.drawable.ic_shuffle_black_24dp));
               iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               return;

            case SHUFFLE:
               iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               return;

            default:
               iv.setImageDrawable(getResources().getDrawable(
                       R.drawable.ic_shuffle_black_24dp));
               iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
   {
      ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
      if (iv != null)
      {
         // ONE_TRACK uses the repeat-one drawable; ALL_TRACKS uses the normal one in the primary
         // colour; OFF uses the secondary colour.
         switch (repeatMode)
         {
            case OFF:
               iv.setImageDrawable(getResources().getDrawable(
                       R.drawable.ic_repeat_black_24dp));
               iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               return;
            case ONE_TRACK:
               iv.setImageDrawable(getResources().getDrawable(
                       R.drawable.ic_repeat_one_black_24dp));
               iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               return;
            case ALL_TRACKS:
               iv.setImageDrawable(getResources().getDrawable(
                       R.drawable.ic_repeat_black_24dp));
               iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               return;
            default:
               iv.setImageDrawable(getResources().getDrawable(
                       R.drawable.ic_repeat_black_24dp));
               iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Display a message in a Toast, reusing the same Toast
    *
    * @param message the string to be displayed
    */
   private void showToast(String message)
   {
      if ((message != null) && (message.length() > 0))
      {
         // The toast is created with empty text on first use and updated afterwards, so quick taps
         // replace the message.
         if (this.toast == null)
         {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (this.toast != null)
         {
            this.toast.setText(message);
            this.toast.show();
         }
      }
   }

   /**
    * Set the formatted total time string, e.g. 4:10 or 2:36:44
    *
    * @param time the total time as a formatted string
    */
   private void setTotalTime(String time)
   {
      // The view is looked up once and cached; a missing view makes the call do nothing.
      if (this.totalTimeView == null)
         this.totalTimeView = (TextView) findViewById(R.id.time_total);
      if (this.totalTimeView != null)
         this.totalTimeView.setText(time);
   }

   /**
    * Set the formatted current time string, e.g. 4:10 or 2:36:44
    *
    * @param time the current time as a formatted string
    */
   private void setCurrentTime(String time)
   {
      if (this.currentTimeView == null)
         this.currentTimeView = (TextView) findViewById(R.id.time_current);
      if (this.currentTimeView != null)
         this.currentTimeView.setText(time);
   }

   /**
    * Set the track title text and remember it as the status text
    *
    * @param text the title
    */
   private void setTitleText(String text)
   {
      // statusText is updated even when the view is missing, so the saved state and the
      // comparisons still see the new text.
      this.statusText = text;
      if (this.titleView == null)
         this.titleView = (TextView)findViewById(R.id.track_title);
      if (this.titleView != null)
         this.titleView.setText(text);
   }

   /**
    * Stop the blink animation of the play time text
    */
   private void stopBlink()
   {
      // Without a current-time view there is nothing to unhide, so the blinker is left as it is.
      if ((this.blinker != null) && (this.currentTimeView != null))
      {
         this.blinker.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Start the blink animation of the play time text
    */
   private void startBlink()
   {
      if (this.blinker != null)
         this.blinker.start();
   }

   private void resetSeekBar()
   {
      // Looks up the seek bar if needed and zeroes it along with the current time.
      if (this.seekBar == null)
         this.seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (this.seekBar != null)
         this.seekBar.setProgress(0);
      setCurrentTime("0:00");
   }

   private boolean isCachedFileAvailable(String fileName)
   {
      // True only with a bound cache service, a non-empty name and an existing file at the path
      // the service reports.
      return (this.cacheService != null) && (fileName != null) && (fileName.length() > 0)
              && new File(this.cacheService.getFilePath(fileName)).exists();
   }

   /**
    * Bring the new playlist in line with the music service's playlist: keep the
    * service's current track and state, then hand the playlist to the service
    *
    * @param newPlaylist the new playlist from the playlist manager
    */
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      if ((this.audioService != null) && (newPlaylist != null))
      {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            // Worked cases: when the service's playlist differs from the old one and is not the
            // same playlist as newPlaylist, the method returns without a hand-over; when it is the
            // same, its current track is carried over.
            if (!servicePlaylist.isEqualTo(this.playlist))
            {
               if (!servicePlaylist.isSamePlaylist(newPlaylist))
                  return;

               // Find the service's current track in the new playlist
               int trackIndex = servicePlaylist.getCurrentIndex();
               // The service playlist's own index is trusted only while its item still matches the
               // track the service is on.
               if ((trackIndex == -1) ||
                       !AudioItem.areSame(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem()))
               {
                  AudioItem currentAudioItem = this.audioService.getCurrentItem();
                  if (currentAudioItem != null)
                  {
                     // The track is searched by item first and then by URI; -1 from both leaves
                     // newPlaylist's index unchanged.
                     trackIndex = newPlaylist.indexOf(currentAudioItem);
                     if (trackIndex == -1)
                        trackIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                  }
                  else
                     trackIndex = -1;
               }

               // The index is applied only when it is valid in the new playlist.
               if (newPlaylist.isValidIndex(trackIndex))
                  newPlaylist.setCurrentIndex(trackIndex);
            }

            // The player state is copied even when the playlists were already equal.
            newPlaylist.playerState = this.audioService.getState();
         }

         // Reached also when the service has no playlist, which gives the service the new one.
         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startPosition = 0;
      }
   }

   // -------------------- Ringtone logic --------------------

   /**
    * Broadcast Receiver to signal us when the ringtone is set or set failed
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // Both the success and the error action are received and ignored.
         String action = intent.getAction();
         if (BROADCAST_SET_RINGTONE_SERVICE_RINGTONE_SET.equals(action))
         {
            // Nothing to do
         }
         else if (BROADCAST_SET_RINGTONE_SERVICE_ERROR.equals(action))
         {
            // Nothing to do
         }
      }
   }

   // -------------------- Broadcast Receiver logic --------------------

   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("syvito.somaligabay.Audio204066.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Read before the playlist is replaced: true when the service has no playlist or is on
            // the old one.
            final boolean isPlaying = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                            audioService.getPlaylist().isSamePlaylist(playlist));

            // Keep the current playlist settings
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // The loaded playlist is read from the manager's static slot.
            Playlist loadedPlaylist = Audio204066_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null)
            {
               // The current repeat and shuffle modes are applied to the loaded playlist, so a
               // reload keeps the user's choice.
               playlist = loadedPlaylist;

               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // Runs before refreshPlaylistView, so the list shows the carried-over current
               // index.
               syncServicePlaylist(playlist);
               refreshPlaylistView();
               updateModeIcons();
               // The loaded copy is written back at once, together with the modes just applied.
               savePlaylist();

               // Give the service the new playlist if it was using this one
               if (isPlaying)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
               // The player UI is refreshed after the hand-over, so it compares the service with
               // the new playlist.
               refreshPlayerUi();

               // Keep blinking if the player is paused
               if ((audioService != null) && isPlayingThisPlaylist() &&
                       audioService.getState() ==
                               AudioService.PlaybackState.Paused)
               {
                  startBlink();
               }
            }
         }
         else if ("syvito.somaligabay.Audio204066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // With no usable saved copy, the playlist is rebuilt through the manager.
            expandPlaylist();
         }
         else if ("syvito.somaligabay.Audio204066.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            final boolean isPlaying = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                            audioService.getPlaylist().isSamePlaylist(playlist));

            // Keep the current playlist settings
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // Same hand-over as the load branch, but without a save, since SAVE_AFTER_EXPANDING
            // was requested.
            Playlist expandedPlaylist = Audio204066_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null)
            {
               playlist = expandedPlaylist;

               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);
               refreshPlaylistView();
               updateModeIcons();

               // Give the service the new playlist if it was using this one
               if (isPlaying)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }

            // Stops the animation even when no expanded playlist was available.
            stopRefreshAnimation();
         }
         else if ("syvito.somaligabay.Audio204066.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
            // Nothing to do
         }
         else if ("syvito.somaligabay.Audio204066.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String statusMessageType = intent.getStringExtra(
                    "syvito.somaligabay.PlaylistManager.extra.STATUS");
            if (statusMessageType != null)
            {
               // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING changes
               // anything, by stopping the animation.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(
                       statusMessageType);
               switch (playlistStatus)
               {
                  case ERROR_SAVING:
                     break;

                  case ERROR_LOADING:
                     break;

                  case ERROR_EXPANDING:
                     // Stop the refresh progress indicator
                     stopRefreshAnimation();
                     break;

                  default:
                     break;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         // Broadcasts are ignored unless the service is playing this activity's playlist.
         if (!isPlayingThisPlaylist())
            return;

         if ("syvito.somaligabay.broadcast.STATE_CHANGED".equals(action))
         {
            String state = intent.getStringExtra("syvito.somaligabay.extra.STATE");
            intent.getIntExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
            // The STATE extra is converted with PlaybackState.valueOf.
            switch (AudioService.PlaybackState.valueOf(state))
            {
               case Preparing:
                  if (audioService != null)
                     setTitleText(audioService.getNowPlayingText());
                  // Preparing shows the pause button before sound starts and resets the time to
                  // 0:00.
                  updatePlayButtons(true);
                  stopBlink();
                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTime("0:00");
                  break;

               case Stopped:
                  resetSeekBar();
                  updatePlayButtons(false);
                  stopBlink();
                  // A real title is cleared to an empty string on stop; the no_track placeholder
                  // is left.
                  if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                     setTitleText("");
                  break;

               case Playing:
                  // refreshPlayerUi sets the duration and restarts the once-a-second updater.
                  refreshPlayerUi();
                  updatePlayButtons(true);
                  stopBlink();
                  break;

               case Paused:
                  updatePlayButtons(false);
                  // Paused keeps the play button and blinks the frozen time.
                  startBlink();
                  break;

               default:
                  break;
            }
            // Every state change redraws the rows so their state indicators follow.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
            return;
         }

         if ("syvito.somaligabay.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar != null)
            {
               // A missing SEEK_POSITION extra reads as 0.
               int position = intent.getIntExtra("syvito.somaligabay.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            }
            return;
         }

         if ("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String nowPlayingText = intent.getStringExtra("syvito.somaligabay.extra.NOW_PLAYING_TEXT");
            if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
            {
               // Worked case: a stopped service sending "Song" while the title shows real text
               // yields "", so a stopped player keeps an empty title.
               if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                       && (statusText != null)
                       && !statusText.equals(getString(R.string.no_track)))
                  nowPlayingText = "";
            }
            else
               nowPlayingText = getString(R.string.no_track);
            // A null or empty text becomes the no_track placeholder.
            setTitleText(nowPlayingText);
            return;
         }

         if (!"syvito.somaligabay.broadcast.TRACK_CHANGED".equals(action)
                 && "syvito.somaligabay.broadcast.ERROR".equals(action))
         {
            // The service's error message replaces the title when present.
            String errorMessage = intent.getStringExtra("syvito.somaligabay.extra.ERROR_MESSAGE");
            if (errorMessage != null)
               setTitleText(errorMessage);
         }
      }
   }

   /**
    * Brings the cache states of the playlist's tracks up to date
    */
   final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
   {
      /**
       * The activity whose playlist and services the background pass reads.
       */
      Audio204066 owner;

      /**
       * Runs off the UI thread and returns true when any cache entry changed, which makes
       * onPostExecute redraw the list.
       */
      @Override
      protected final Boolean doInBackground(Void... args)
      {
         boolean updated = false;

         Playlist playlist = owner.playlist;
         if ((playlist != null) && (owner.cacheService != null))
         {
            // isCacheAllowed decides whether downloaded files are retained, and isAvailable
            // decides whether queued downloads restart.
            boolean hasInternetAccess = NetworkState.isCacheAllowed();
            boolean hasMandatoryNetworkType = NetworkState.isAvailable();

            if (owner.audioService != null)
            {
               // With a different playlist playing, AudioItem.empty() stands in for the playing
               // item, so no row counts as now playing.
               boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

               AudioItem nowPlayingItem = (samePlaylist) ?
                       owner.audioService.getCurrentItem() : AudioItem.empty();

               final int count = owner.playlist.size();
               // The loop checks isCancelled on each step, so onStop's cancel ends it between
               // items.
               for (int i = 0; (i < count) && !isCancelled(); ++i)
               {
                  AudioItem audioItem = owner.playlist.getItem(i);
                  if (audioItem == null)
                     continue;
                  String uri = audioItem.uri;
                  // Marks the row the service is currently on.
                  boolean nowPlaying = audioItem.isSameTrack(nowPlayingItem);

                  if (owner.cacheService.hasEntry(uri))
                  {
                     CacheItem cacheItem = owner.cacheService.getItem(uri);

                     // A retained entry loses retain when caching is not allowed or its file is
                     // gone.
                     if (cacheItem.retain)
                     {
                        if (!(hasInternetAccess && owner.isCachedFileAvailable(cacheItem.fileName)))
                        {
                           owner.cacheService.setRetain(uri, false);
                           updated = true;
                        }
                     }
                     else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                     {
                        // A downloaded entry becomes retained when caching is allowed and its file
                        // exists, and is reset to NONE otherwise.
                        if (hasInternetAccess && owner.isCachedFileAvailable(cacheItem.fileName))
                           owner.cacheService.setRetain(uri, true);
                        else
                           owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);

                        updated = true;
                     }

                     // Reads the state from the same cacheItem object fetched above.
                     CacheItem.CacheState cacheState = cacheItem.state;
                     // A queued download is restarted only when the required network is present
                     // and the track can be downloaded.
                     if (hasMandatoryNetworkType &&
                             (cacheState == CacheItem.CacheState.QUEUED))
                     {
                        // Restart the queued download
                        if (audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream())
                        {
                           owner.cacheService.download(audioItem.uri);
                        }
                     }
                     else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                             (cacheState == CacheItem.CacheState.STREAMING)) &&
                             (!samePlaylist || !nowPlaying))
                     {
                        // A row marked playing or streaming that is not the current track is set
                        // to STOPPED.
                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                        updated = true;
                     }
                  }

                  // For the current track, the cache state follows the service: STREAMING or
                  // PLAYING while it plays, PAUSED while it is paused.
                  if (samePlaylist && nowPlaying)
                  {
                     if (owner.audioService.isPlaying())
                     {
                        if (owner.audioService.isStreaming())
                           owner.cacheService.setStatus(uri,
                                   CacheItem.CacheState.STREAMING);
                        else
                           owner.cacheService.setStatus(uri,
                                   CacheItem.CacheState.PLAYING);
                     }
                     else
                     {
                        // Neither playing nor paused leaves the entry as it is and does not count
                        // as an update.
                        if (!owner.audioService.isPaused())
                           continue;
                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                     }
                     updated = true;
                  }
               }
            }
            else // music service has not started
            {
               // Without the service, only the retain and downloaded checks run; no row is treated
               // as playing.
               final int count = owner.playlist.size();
               for (int i = 0; (i < count) && !isCancelled(); ++i)
               {
                  AudioItem audioItem = owner.playlist.getItem(i);
                  if (audioItem == null)
                     continue;
                  String uri = audioItem.uri;

                  if (owner.cacheService.hasEntry(uri))
                  {
                     CacheItem cacheItem = owner.cacheService.getItem(uri);

                     // Retained entries with an allowed, present file are skipped; the rest lose
                     // retain.
                     if (cacheItem.retain)
                     {
                        if (hasInternetAccess && owner.isCachedFileAvailable(cacheItem.fileName))
                           continue;
                        owner.cacheService.setRetain(uri, false);
                     }
                     else
                     {
                        // Only DOWNLOADED entries are checked; any other state is left as it is.
                        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                           continue;
                        if (hasInternetAccess && owner.isCachedFileAvailable(cacheItem.fileName))
                           owner.cacheService.setRetain(uri, true);
                        else
                           owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                     }
                     updated = true;
                  }
               }
            }
         }
         else if (owner.playlist != null)
         {
            AudioCacheService cacheService = owner.cacheService;
         }

         return updated;
      }

      @Override
      protected final void onPostExecute(Boolean updated)
      {
         // The list is redrawn only for a completed pass that changed something and while the
         // recycler view exists.
         if (!isCancelled() && updated && (owner.recyclerView != null))
         {
            RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }

      @Override
      protected final void onCancelled()
      {
      }
   }
}
