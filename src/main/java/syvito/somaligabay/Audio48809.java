/*
 * Runs an audio playlist screen: a RecyclerView of tracks above a row of music controls, backed by
 * a bound AudioService that does the playback. onCreate builds the playlist from resource arrays,
 * or asks Audio48809_PlaylistManager to load or expand it. onStart binds the service and registers
 * local broadcast receivers for AudioService, SetRingtoneService and the playlist manager; onStop
 * saves the playlist and undoes both. State flows through the playlist and audioService fields:
 * receivers and callbacks replace the playlist, sync it into the service, refresh the adapter and
 * redraw the controls. isPlayingCurrentPlaylist decides whether service events belong to this
 * list. Context menus add track info dialogs, sharing, caching and setting a track as a ringtone,
 * notification or alarm sound.
 */
package syvito.somaligabay;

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
import android.support.v4.view.MenuItemCompat;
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
 * Audio activity
 */
public class Audio48809 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    // Decides whether the parent activity can be reached
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // The broadcast receiver for handling broadcasts from AudioService
    private AudioServiceReceiver audioServiceReceiver;
    // The broadcast receiver for handling broadcasts from SetRingtoneService
    private SetRingtoneReceiver ringtoneReceiver;
    // The broadcast receiver for handling broadcasts from PlaylistManager
    private PlaylistManagerReceiver playlistReceiver;
    // The LocalBroadcastManager for registering broadcast receivers
    private LocalBroadcastManager broadcastManager;

    // The recycler view with the audio list
    protected RecyclerView recyclerView;
    // The layout manager for the recycler
    protected LinearLayoutManager layoutManager;

    // Show the refresh spinner as soon as the refresh menu item exists
    private boolean startProgressWhenReady;
    // Do we need the refresh button
    private boolean needsRefresh;

    // The currently active playlist
    private Playlist playlist;

    // Color swatch
    private int swatchColor;
    // Value used to get the application name for sharing
    int accentColor = -1;

    // The request type we are handling
    private int pendingRequestType = -1;
    // The track index we are handling
    private int pendingTrackIndex = -1;

    // Is cache service bound?
    private boolean cacheBound;

    // Which player type to use
    private PlayerType playerType = PlayerType.STREAM;

    // The current audio service
    private AudioService audioService;
    // The seekbar for the current track
    private SeekBar seekBar;
    // The TextView that shows how much of the current track is played
    private TextView currentTimeView;
    // The TextView that shows the total length of the current track
    private TextView totalTimeView;
    // The button to play
    private ImageButton playButton;
    // The button to pause music playback
    private ImageButton pauseButton;

    // The toast used for short status messages
    private Toast toast = null;

    // The tintColor we use when colorizing icons
    private int tintColor = -536870913;
    // The tintColor we use when inactive colorizing icons
    private int inactiveTintColor = -536870913;

    // Did we actually bind to any AudioService instances?
    private boolean serviceBound = false;
    // Are we in process of binding?
    private boolean bindingInProgress = false;

    // Context menu options
    private boolean ringtoneEnabled = false;
    /**
     * Together with ringtoneEnabled, these flags gate both sides of the context menu:
     * onCreateContextMenu adds the matching entry only when its flag is true, and
     * onContextItemSelected checks the same flag again before acting on groups 1 to 4.
     */
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = false;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays in the toolbar as an
     * always-shown action or is removed from the menu.
     */
    private boolean shareMenuEnabled = false;

    // The metadata loader
    private MetadataLoader adController;
    // The cache sync task
    private CacheSyncTask cacheTask;

    // Global context menu options
    private MenuItem refreshMenuItem;
    // Are we retaining instance?
    private boolean retainingInstance;

    // Are we showing track info dialog?
    boolean showingTrackInfo;

    // Main handler
    private final Handler handler = new Handler();

    // Is the playlist expandable?
    private boolean playlistExpandable;

    // Are we waiting for autoplay?
    private boolean pendingAutoPlay;
    // The current display rotation
    private int rotation = -1;
    // The saved status text
    private String statusText;
    // The item with which we are getting track info
    AudioItem trackInfoItem;
    // The asynchronous task we use to get track information
    TrackInfoTask trackInfoTask;
    // The view we use in track info dialog
    private View trackInfoView;

    /**
     * Delegates to the shared static ParentChecker, passing this activity and the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent activities, read from a string array resource and used by the
        // base class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio48809_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // The layout must supply the recycler id, because onCreate dereferences recyclerView
        // without a null check. The control ids (play, pause, seekbar and the rest) are all looked
        // up with null checks.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before onStart, which registers the three receivers through it, and reused by
        // onStop to unregister them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio48809_activity_title);

        // The music controls come from a ViewStub. Setting the inflated id to NO_ID lets the
        // inflated root keep its own layout id instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

		/* The play button for the MusicControler view */
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Play and pause share one position on screen; updatePlayPauseButtons keeps exactly one of
        // them visible, and onClick tells them apart by view id.
        if (playButton != null) {
            // We manually manage PLAY/PAUSE and PAUSE/PLAY.
            // See updatePlayPauseButtons()
            playButton.setOnClickListener(this);
        }

		/* The pause button for the MusicControler view */
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            // We manually manage PLAY/PAUSE and PAUSE/PLAY.
            // See updatePlayPauseButtons()
            pauseButton.setOnClickListener(this);
        }

		/* The previous button for the MusicControler view */
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        // Every control button uses this activity as its click listener, so all presses end up in
        // the single switch in onClick.
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

		/* The next button for the MusicControler view */
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

		/* The shuffle mode ImageView for the MusicController view */
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

		/* The repeat mode ImageView for the MusicController view */
        ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

		/* Create recyclerview and set adapter */
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, which
        // lets notifyDataSetChanged skip a full relayout of the parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the value as not yet fetched. It is filled once from AppInfo.getAppId and later
        // passed to AppInfo.getAppName to build the fallback share text.
        if (accentColor == -1) {
            accentColor = AppInfo.getAppId(this);
        }

        // True when a restored state had the track info dialog open or a track info load pending.
        // A true value makes loadPlaylist below use a maximum age of 0 instead of the default.
        boolean playlistShownOnStart;

        // Every key read here is written by onSaveInstanceState under the same name, so the two
        // methods must change together.
        if (savedInstanceState != null) {
            playlistShownOnStart = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = playlistShownOnStart;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null item means a track info load was in progress when the state was saved.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                playlistShownOnStart = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Pushing the saved status back through setTrackTitle restores the controls' title
            // text after a configuration change.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            playlistShownOnStart = false;
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start. On a restore the autoplay request was
        // already handled, so it is not repeated. -1 means no track should autoplay.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // Check whether the playlist can be expanded
        if (!Audio48809_PlaylistManager.isLoadingOrExpanding(this)) {
            // Runs only when the manager is idle, to avoid a second load while one is running.
            // isExpandable checks the track type and file arrays to decide whether the list must
            // be built by the manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio48809_track_types,
                    R.array.Audio48809_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // Expandable lists come back asynchronously as a PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED broadcast. The maximum age is 86400000 ms (24 hours) on a
                // plain start and 0 when a track info state is being restored; the manager decides
                // what each value means.
                loadPlaylist((!showingTrackInfo && !playlistShownOnStart) ? 86400000L : 0L);
            } else {
                // Non-expandable lists are built synchronously from the resource arrays. The
                // folder is later prefixed to asset uris when track info is read, for example
                // "Audio48809/playlist_13/a.mp3" for uri "a.mp3".
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.folder = "Audio48809/playlist_13";
                Playlist.PlaylistExpander builder = pe.fromResources(this,
                        R.array.Audio48809_track_files, R.array.Audio48809_track_titles,
                        R.array.Audio48809_track_descriptions, R.array.Audio48809_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getEffectiveShuffleMode();
                builder.repeatMode = getEffectiveRepeatMode();
                // The class name becomes the playlist id. expandPlaylist uses the same id, so both
                // paths produce playlists for the same screen.
                builder.id = getClass().getName();
                playlist = builder.build();
                // No broadcast will arrive for a list built here, so the adapter is filled right
                // away.
                updateAdapter();
            }
        } else {
            // The manager is already busy. On a restore the flags came from the bundle; on a fresh
            // start they are recomputed here without starting a second load.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio48809_track_types, R.array.Audio48809_track_files);
                needsRefresh = playlistExpandable;
            }
            // PlaylistManager is already expanding; show the spinner.
            if (Audio48809_PlaylistManager.isExpanding(this)) {
                // If the menu does not exist yet, showRefreshSpinner only sets
                // startProgressWhenReady, and onCreateOptionsMenu expands the spinner once the
                // refresh item is created.
                showRefreshSpinner();
            }
        }

        // Ensure that media volume is used
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad
        AdManager.loadContentAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));

        // Get rotation
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the tint from the toolbar theme. onToolbarSwatchReady
        // calls it again later with a real color.
        applyThemeColors(-1);
    }

    /**
     * A tintColor of -1 means: derive the tint from the toolbar theme's primary color. If the
     * theme attribute is 0, the current field value is kept. The inactive tint starts equal to the
     * tint and becomes the theme's secondary color when a toolbar theme exists. Shuffle and repeat
     * indicators start inactive, and their update methods retint them later by mode.
     */
    private void applyThemeColors(int tintColor) {
        if (tintColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.tintColor = tintColor;
        }
        this.inactiveTintColor = this.tintColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    this.tintColor);

        }
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.tintColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.tintColor);
        }
        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(this.inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.tintColor);
        }
    }

    /**
     * -1 means no swatch was found: the controls background is left alone, but the tint is still
     * applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(tintColor);
    }

    /**
     * The receiver of broadcasts from AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * The method that we must implement to handle broadcasts
         *
         * @param context The context in which the receiver is running
         * @param intent  The intent being received
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Events are ignored unless the service is playing this activity's playlist, so a
            // service busy with another list cannot change these controls.
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("syvito.somaligabay.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("syvito.somaligabay.extra.STATE");
                intent.getIntExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException, or NullPointerException when the extra
                // is missing, unless the extra names a PlaybackState constant exactly.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        // While preparing, the controls show the service's now-playing text and
                        // the pause button (updatePlayPauseButtons(true) passes the playlist
                        // check, which already held above). The time display resets to 0:00.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here before it is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlinker();
                        // A real title is cleared to an empty string on stop, but the no_track
                        // placeholder is left as it is.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updatePlaybackUi also restarts the once-per-second progress updater,
                        // which stops itself whenever the service is not playing.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused, the blinker toggles the current-time view; the Preparing,
                        // Stopped and Playing cases stop it through resetBlinker.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so that each row's playing or paused
                // look follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("syvito.somaligabay.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is used both as the seek bar progress and, formatted, as the
                    // time text, so it is in the same unit as the duration given to setMax in
                    // updatePlaybackUi.
                    int position = intent.getIntExtra("syvito.somaligabay.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("syvito.somaligabay.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track placeholder. A non-empty text
                // while stopped is replaced by "" when a real title is showing, which matches the
                // clearing done in the Stopped case.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    // When stopped and a title is shown, clear the text instead of replacing it
                    if ((playbackState == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"syvito.somaligabay.broadcast.TRACK_CHANGED".equals(action)
                    && "syvito.somaligabay.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is in the filter but matches no branch, so it does nothing. Only
                // ERROR reaches this point, and it shows its message in the title area.
                String errorMessage = intent.getStringExtra("syvito.somaligabay.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * The receiver of broadcasts from AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * The method that we must implement to handle broadcasts
         *
         * @param context The context in which the receiver is running
         * @param intent  The intent being received
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The receiver of broadcasts from SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * The method that we must implement to handle broadcasts
         *
         * @param context The context in which the receiver is running
         * @param intent  The intent being received
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"syvito.somaligabay.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "syvito.somaligabay.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // Choose the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // bindingInProgress stops repeated binds while a connection is pending. onStop clears both
        // flags, so each start binds again. BIND_AUTO_CREATE creates the service if it is not
        // running.
        if ((!serviceBound) && (!bindingInProgress)) {
            bindingInProgress = true;
            Intent startIntent = new Intent("syvito.somaligabay.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null. onStop unregisters it and nulls
        // the field, so every start/stop pair registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("syvito.somaligabay.broadcast.STATE_CHANGED");
            audioFilter.addAction("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("syvito.somaligabay.broadcast.POSITION_CHANGED");
            audioFilter.addAction("syvito.somaligabay.broadcast.TRACK_CHANGED");
            audioFilter.addAction("syvito.somaligabay.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter =
                    new IntentFilter("syvito.somaligabay.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("syvito.somaligabay.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
            }
        }

        // These actions carry the playlist manager's results: load, expand, save and error.
        // PlaylistManagerReceiver below handles them.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "syvito.somaligabay.Audio48809.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("syvito.somaligabay.Audio48809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("syvito.somaligabay.Audio48809.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("syvito.somaligabay.Audio48809.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("syvito.somaligabay.Audio48809.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // At this point the bind has usually not finished and audioService may be null, so this
        // draws the idle controls. onServiceConnected calls updatePlaybackUi again once the
        // service is known.
        updatePlaybackUi();
    }

    /**
     * Hands the manager an empty playlist built with the current folder, modes and id. The manager
     * then fills it from the four resource arrays and saves it as Audio48809_playlist.json. The
     * result arrives as a PLAYLIST_EXPANDED broadcast, and the receiver reads the list back
     * through getCurrentPlaylist.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("syvito.somaligabay.Audio48809.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio48809_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.folder = "Audio48809/playlist_13";
        pe.loadMode = Playlist.LoadMode.AUTOMATIC;
        pe.shuffleMode = getEffectiveShuffleMode();
        pe.repeatMode = getEffectiveRepeatMode();
        pe.id = this.getClass().getName();
        Audio48809_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio48809_track_files);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio48809_track_titles);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio48809_track_descriptions);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio48809_track_types);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio48809_playlist.json");
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
        // hideRefreshSpinner.
        showRefreshSpinner();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only lists built by the manager are re-synced on restart. EXPANDED status triggers a
        // fresh expansion; SAVED reloads with the 24-hour maximum age. Other statuses leave the
        // list as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio48809_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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

        // Stores the scroll position, player state and current track in the activity's own
        // preferences; updateAdapter restores the scroll position.
        saveListState();

        // Cleared here and set in onRetainCustomNonConfigurationInstance, so the flag is true only
        // between a retain and the next pause.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Sync playlist with PlaylistManager
        if (playlistExpandable) {
            // The list is saved only when the manager is not already saving or expanding. This
            // keeps a save from overlapping another write of the same file.
            if (!Audio48809_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both flags so onStart binds again. The audioService reference itself is
        // kept until onDestroy.
        if (serviceBound) {
            // Unbind from the service
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title and seek bar views are dropped; setTrackTitle and updatePlaybackUi look
        // them up again on the next start. currentTimeView stays cached, so resetBlinker below can
        // still restore its visibility.
        trackTitleView = null;
        seekBar = null;
        resetBlinker();
        hideRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // Cancels a running track info load with interruption and clears the item, so a restore
        // does not see a stale pending request.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being retained across a configuration change; onPause
        // clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item is saved only when a track info load is in progress; onCreate takes its
        // presence as a reason to use a 0 maximum age.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while it is showing. Otherwise the last stored
        // trackInfoScrollY is not written, and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The saved values are read in onCreate instead, so nothing extra happens here.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /** Connects activity to AudioService */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Get local service instance of AudioService
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Update the UI
            updatePlaybackUi();

            // If the service is paused on this playlist, the time starts blinking again, as the
            // Paused broadcast would have done while the activity was away.
            if ((audioService != null) && (isPlayingCurrentPlaylist()) &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // The service keeps one playlist. If it has none, it gets this one. If it already
            // holds the same playlist, this activity adopts the service's instance, which has the
            // live current index and state. If it holds a different playlist, nothing is changed.
            if ((playlist != null) && (audioService != null)) {
                // If AudioService already holds the same playlist, use the service's playlist
                Playlist newPlaylist = audioService.getPlaylist();
                if ((newPlaylist == null) || (newPlaylist.size() == 0)) {
                    // AudioService has not loaded a playlist. Give it one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        // Use audioservice playlist
                        playlist = newPlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // An explicit track from the launching intent wins over the generic pending
                // autoplay, which plays track 0. Both requests are cleared after one use, so a
                // reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else {
                    if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }

            // Indicators are drawn from the saved preferences first, so they match what the menu
            // and buttons last stored.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps pointing at the old instance until a
            // new connection replaces it.
            serviceBound = false;
        }
    };

    /**
     * Connects activity to AudioCacheService
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Get local service instance of AudioCacheService
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Set the cache file
            cacheService.selectFile("audio_cache.dat");

            // Merge and delete older caches
            cacheService.mergeAndDelete("Audio48809_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and the metadata loader reference when the cache service
            // disconnects.
            cacheBound = false;
            adController = null;
        }
    };

    /** Updates PLAY and PAUSE buttons, depending on state of audioService */
    private void updatePlayPauseButtons(boolean updateControllers) {
        // The play state counts only when the caller passes true and the service holds this
        // playlist. For example, with true passed while the service plays another list, play is
        // shown and pause hidden. Lookups are cached in the fields once found.
        boolean isPlaying = ((updateControllers) &&
                (isPlayingCurrentPlaylist()));
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates shuffle indicator based on shuffle mode.
     * @param shuffleMode   The shuffle mode to use to update the icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE only changes the tint and keeps the current drawable. Any other mode resets the
        // shuffle icon and applies the inactive tint, so the indicator looks switched off.
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveTintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Update repeat indicator based on repeat mode.
     * @param repeatMode    The repeat mode to update
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ALL_TRACKS and OFF share one icon and differ only by tint; ONE_TRACK has its own icon.
        // In the ALL_TRACKS case the second setColorFilter replaces the first, so the icon ends up
        // with tintColor in SRC_IN mode.
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /** Display a toast message */
    private void showToast(String msg) {
        // Null or empty messages are skipped, so callers pass null to change a mode silently, as
        // the options menu does. One Toast instance is reused, so a new message replaces the one
        // still showing.
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The last time in the track. Displayed to the right of the seek bar
     */
    private void setTotalTime(String time) {
        // The view is looked up once and cached; nothing in this file clears totalTimeView.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The current location in the track.
     */
    private void setCurrentTime(String time) {
        // Cached like totalTimeView. resetBlinker and the blinker runnable depend on this field
        // being set, which happens on the first call here.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * The metadata for the current track. Usually it is the track name
     */
    private TextView trackTitleView;

    /** Sets the title of the track being displayed in MusicController */
    private void setTrackTitle(String title) {
        // Set the status text for after configuration changes
        statusText = title;

        // statusText is updated even when the view is missing, so onSaveInstanceState still keeps
        // the latest text. onStop and playTrack null the view, which forces the lookup again.
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Start playing a new track
     *
     * @param trackIndex The index to the track to play
     */
    private void playTrack(int trackIndex) {
        // The index is set even when nothing can play, so the list cursor moves anyway. The item
        // is read through the adapter, so a track plays only after updateAdapter has installed
        // one.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null);
        if (item != null) {
            if (audioService != null) {
                // The playlist is given to the service before the start command, so TRACK_INDEX
                // refers to the playlist that was just set.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Dropped so the next setTrackTitle looks the view up again.
                trackTitleView = null;

                // Starting the service first and then binding when unbound means
                // onServiceConnected will refresh the controls. When already bound, the controls
                // are refreshed here instead.
                if (!serviceBound) {
                    bindingInProgress = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /** The SeekBar Updater */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 from the service means no position is known. SeekBar clamps
                    // -1 to its minimum, so the bar shows the start and the text reads 0:00.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // The updater reschedules itself every 1000 ms only while the service plays,
                    // so pausing or stopping ends the loop without an explicit cancel.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000 /* milliseconds */);
                    }
                }
            }
        }
    };

    // Blinks the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each run flips the current-time view between visible and invisible, so the time
            // flashes while playback is paused. Nothing happens before the view has been looked
            // up.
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

    /** The actual state of the blinking text view, visible or invisible */
    private boolean blinkVisible = false;

    /** Resets blinker state */
    private void resetBlinker() {
        // Stops the blinking and forces the time back to visible. It does nothing until
        // currentTimeView has been cached by setCurrentTime.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Track index to use for autoplay, or -1 */
    private int autoPlayTrack = -1;

    /** Sets the adapter's playlist and starts any pending autoplay */
    private void updateAdapter() {
        // The first call creates the adapter with this activity as both its click and its context
        // menu listener; later calls swap only the playlist.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio48809));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved scroll position is reapplied every time the list changes, including after a
        // refresh.
        restoreListPosition();
        // Autoplay fires only when the service is stopped, or paused on a different playlist. For
        // example, with autoPlayTrack 2 and the service paused on this same list, nothing restarts
        // and autoPlayTrack is cleared. Requests stay pending while the service or playlist is
        // missing.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingAutoPlay) {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    @Override
    public final void onItemClick(int track) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (track < 0) {
            return;
        }
        playTrack(track);
        eventName();
        getActivityTitleForAnalytics();
        // Every play path in this file logs the same analytics event: category Audio, action Play,
        // label Audio48809.
        Analytics.logEvent("Audio", "Play", "Audio48809");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is forced onto the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keep the refresh item only when the playlist can be refreshed
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Marks the current shuffle and repeat modes in the options menu.
     *
     * @param menu The options menu in which you place your items.
     * @return You must return true for the menu to be displayed; if you return false it will not be
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle submenu entry that matches the effective mode: SEQUENTIAL checks
        // shuffle_mode_off and anything else checks shuffle_mode_on.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subShuffleMode = shuffleModeItem.getSubMenu();
            if (subShuffleMode != null) {
                Playlist.ShuffleMode curMode = getEffectiveShuffleMode();
                MenuItem shuffleModeOff = subShuffleMode.findItem(curMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeOff != null) {
                    shuffleModeOff.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subRepeatMode = repeatModeItem.getSubMenu();
            if (subRepeatMode != null) {
                // The repeat entry defaults to off and changes only for ONE_TRACK or ALL_TRACKS.
                // For example, a saved mode of ONE_TRACK checks repeat_mode_single.
                Playlist.RepeatMode curMode = getEffectiveRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (curMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeCur = subRepeatMode.findItem(itemId);
                if (repeatModeCur != null) {
                    repeatModeCur.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu items.
     *
     * @param item The selected menu item
     * @return true if the item was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so updateAdapter can bring the
                // list back to the same place once PLAYLIST_EXPANDED arrives.
                saveListState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio48809");
                handled = true;
                break;

            // Repeat changes are applied only when a playlist exists; otherwise handled stays
            // false and the item goes to the base class.
            case R.id.repeat_mode_all:
                // If user selects Repeat All, set to loop all songs
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                // If user turns it off, stop it
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                // If user selects Repeat Single, set to repeat current song
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                String shareText = "";
                // Share text is built in order of preference: the service's now-playing title
                // wrapped in listening_to plus the item's shareable uri; else the playlist's
                // current item through getNowPlayingText; else listening_to with the app name. For
                // example, title "Song" and uri "u" give the listening_to text for "Song", a
                // space, then "u".
                if ((audioService != null) && (audioService.hasTrack())) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            (!trackTitle.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && (item2.hasShareableUri())) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                } else if ((playlist != null) &&
                        (playlist.getCurrentIndex() != -1)) {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(i);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                // Stop goes to the service as a start command with its stop action; without a
                // service it is still reported as handled.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when both exist and the service's playlist is the same playlist as this
        // activity's. Broadcast handling, the control buttons and the seek bar all depend on this
        // check.
        return (audioService != null) && (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Fills the context menu for a track of the list.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int track) {
        // The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
        // and the item id carries the track index; onContextItemSelected decodes both. An invalid
        // index adds no entries.
        if ((playlist != null) && (playlist.isValidIndex(track))) {
            AudioItem item = playlist.getItem(track);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, track, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with a phone radio; setTrackAs repeats this
            // check.
            if ((ringtoneEnabled) && (hasPhoneService())) {
                menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, track, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Holds the uri of the last item whose info load failed, not HTML. hasStatusChanged compares
     * stream uris against it to skip a repeated request. It is saved and restored under the bundle
     * key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Handles the selected context menu item.
     *
     * @param item The context menu item that was selected.
     * @return boolean Return false to allow normal context menu processing to
     * proceed, true to consume it here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // The menu item id is the track index, written there by onCreateContextMenu; -1 goes
        // straight to the base class.
        final int track = item.getItemId();
        if (track != -1) {
            switch (item.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        AudioItem p = playlist.getItem(track);
                        if (p != null) {
                            // showDialog(3) creates the progress dialog, and its onPrepareDialog
                            // step starts the load for trackInfoItem.
                            trackInfoItem = p;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    // Set as ringtone
                    if (ringtoneEnabled) {
                        // On API 23 and later, the write-settings permission must be granted
                        // before the storage check. The group id (1, 2 or 3) is used as the
                        // pending request type and later as the permission request code.
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, track);
                        } else {
                            requestWriteSettingsPermission(1, track);
                        }
                    }
                    break;
                case 2:
                    // Set as notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, track);
                        } else {
                            requestWriteSettingsPermission(2, track);
                        }
                    }
                    break;
                case 3:
                    // Set as alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, track);
                        } else {
                            requestWriteSettingsPermission(3, track);
                        }
                    }
                    break;
                case 4: // Share
                    intent = null;
                    // Shares one track's details; errors are reported by toast, and the chooser
                    // starts only when an intent was built.
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem p = playlist.getItem(track);
                            if (p != null) {
                                String shareText = getNowPlayingText(p);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, accentColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Downloads a track through the cache and plays it when done; live streams are
                // skipped. The play intent carries the track, playlist id, manager prefix, title
                // and a PendingIntent that reloads the saved playlist file, so the service can
                // rebuild the list without this activity.
                case 11:
                    if (playlist != null) {
                        AudioItem p = playlist.getItem(track);
                        if ((p != null) && (p.isDownloadable())) {
                            if (!p.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                Playlist tempPlaylist = playlist;
                                String displayName = p.title;

                                Intent playIntent = new Intent("syvito.somaligabay.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                playIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", track);
                                playIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                                if (tempPlaylist != null) {
                                    playIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_ID",
                                            tempPlaylist.id);
                                }
                                playIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio48809_PlaylistManager.getActionPrefix());
                                if ((displayName != null) && (!displayName.isEmpty())) {
                                    playIntent.putExtra("syvito.somaligabay.extra.TITLE", displayName);
                                }
                                // Intent that reloads the playlist for the service
                                Intent loadIntent = Audio48809_PlaylistManager.createLoadIntent(
                                        this, "Audio48809_playlist.json");
                                // PendingIntents are matched on request code and intent fields,
                                // not on extras, and flag 0 returns an existing match unchanged.
                                // RequestCodes.next supplies the codes for both PendingIntents
                                // here, so each one keeps its own extras only as long as those
                                // codes differ.
                                PendingIntent loadPendingIntent =
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                                playIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_LOAD_INTENT",
                                        loadPendingIntent);

                                PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (pi != null) {
                                    // A bound cache service downloads directly. Otherwise
                                    // AudioCacheService is started with a DOWNLOAD intent carrying
                                    // the same autoplay PendingIntent.
                                    if (cacheService != null) {
                                        cacheService.downloadFile(p.uri, false,
                                                true, pi);
                                    } else {
                                        // Download through the cache service and play when done
                                        Intent cacheIntent = new Intent(
                                                "syvito.somaligabay.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                        cacheIntent.putExtra("syvito.somaligabay.extra.FROM_URI",
                                                p.uri);
                                        cacheIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY",
                                                true);
                                        cacheIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY_INTENT",
                                                pi);
                                        startService(cacheIntent);
                                    }

                                    eventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Audio", "Play", "Audio48809");
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Same download path as group 11, but without autoplay.
                case 12:
                    if (playlist != null) {
                        AudioItem p = playlist.getItem(track);
                        if ((p != null) && (p.isDownloadable())) {
                            if (!p.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(p.uri);
                                } else {
                                    Intent intent2 = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent2.putExtra("syvito.somaligabay.extra.FROM_URI", p.uri);
                                    intent2.putExtra("syvito.somaligabay.extra.AUTOPLAY", false);
                                    startService(intent2);
                                }
                            }
                        }
                    }
                    break;
                // Cancel works only through a bound cache service; there is no intent-based
                // fallback.
                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem p = playlist.getItem(track);
                        if (p != null) {
                            cacheService.cancelDownload(p.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(track);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio48809");
                    break;
                case 15:
                    playTrack(track);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio48809");
                    break;
                // Pause and stop act only when the service holds this playlist and the chosen
                // track is the current one, so a menu on another row cannot control playback.
                case 16:
                    if (audioService != null) {
                        if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                (playlist.isCurrentIndex(track))) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                (playlist.isCurrentIndex(track))) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass()));
                        }
                    }
                    break;
                // Restarting a track at position 0: for the current track the service seeks to 0
                // and the cache's stored progress is reset; for another track only the stored
                // progress is reset, which needs a bound cache service. Rows are redrawn only when
                // something changed.
                case 18:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean restartPlayer = false;
                            if ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                    (playlist.isCurrentIndex(track))) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress2(playlist.getUri(track), 0);
                                }
                                restartPlayer = true;
                            } else {
                                if (cacheService != null) {
                                    cacheService.setProgress2(playlist.getUri(track), 0);
                                    restartPlayer = true;
                                }
                            }
                            if (restartPlayer) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem p = playlist.getItem(track);
                        if (p != null) {
                            // Deletes the cached file directly, or through a DELETE intent to
                            // AudioCacheService when not bound.
                            if (cacheService != null) {
                                cacheService.deleteFile(p.uri);
                            } else {
                                Intent intent2 = new Intent("syvito.somaligabay.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent2.putExtra("syvito.somaligabay.extra.FROM_URI", p.uri);
                                startService(intent2);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Each known group reports the item as consumed; unknown groups go to the base class.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * We have to write to the sdcard. Does this app have the required permission? If not, request it
     *
     * @param requestType
     * @param track
     */
    private void ensureStoragePermission(final int requestType, final int track) {
        // The pending request is stored first, because the grant result arrives asynchronously and
        // onRequestPermissionsResult needs the track index.
        pendingRequestType = requestType;
        pendingTrackIndex = track;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio48809.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // We didn't need permission
            switch (requestType) {
                // Permission is already granted, so the action runs at once and the pending state
                // is cleared.
                case 1:
                    setTrackAs(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows a permission dialog
     *
     * @param msg
     * @param onClickListener
     * @param onCancelListener
     */
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        // One listener handles both buttons; its which argument tells the positive and negative
        // buttons apart.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.yes, onClickListener)
                .setNegativeButton(android.R.string.no, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    /**
     * Callback for the result from requesting permissions.
     *
     * @param requestCode  The request code passed when requesting the permission.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 come from ensureStoragePermission and map to ringtone, notification and
        // alarm. An empty result array means the request was cancelled, and nothing is set.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared after every result, granted or not, so a stale index
        // cannot be reused.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the pending request and offers to open the system write-settings screen. That
     * screen's result comes back to onActivityResult with code 50, which continues with the
     * storage permission check.
     */
    private void requestWriteSettingsPermission(final int requestType, final int track) {
        pendingRequestType = requestType;
        pendingTrackIndex = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the system screen for granting the write settings permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // ACTION_MANAGE_WRITE_SETTINGS takes a package: uri naming the app
                                // whose setting should be shown.
                                intent.setData(Uri.parse("package:syvito.somaligabay"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Can we write settings?
     *
     * @return True if we can write settings/
     */
    private boolean canWriteSettings() {
        boolean ret = true;
        // Before API 23, write-settings access is granted at install time, so the check only
        // applies from Marshmallow on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ret = Settings.System.canWrite(this);
        }
        return ret;
    }

    /**
     * Show track info
     *
     * @param p
     * @param info
     */
    void showTrackInfo(final AudioItem p, final ShoutcastInfo info) {
        // The task and item are cleared at once. The UI work is posted to the main handler, so
        // this method may be called from a task callback.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // ShoutcastInfo.empty() is compared by reference and counts as no info. For
                    // example, item title "Radio" with song "News" gives "Radio", two line
                    // separators, then "News".
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackTitle = p.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackTitle = p.title;
                        }
                        int status = info.status;
                        int currentListeners = info.currentListeners;
                        int peakListeners = info.peakListeners;
                        int maxListeners = info.maxListeners;
                        int averageListeners = info.uniqueListeners;
                        int bitrate = info.bitrate;
                        // A status of 0 shows offline and any other value online. The current
                        // listeners line also gets the unique listener count as its second
                        // argument.
                        trackShoutcast = getString((status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + lineSeparator +
                                getString(R.string.metadata_current_listeners, currentListeners, averageListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, bitrate);
                    } else {
                        trackTitle = p.title;
                        trackShoutcast = "";
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = p.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is filled from the track fields in onPrepareDialog, so they must be
                    // set before this call.
                    showDialog(2);
                    hasStatusChanged(p.uri);
                }
            });
        }
    }

    /**
     * Has status (a.k.a. html body) changed?
     *
     * @param url
     * @return true if status has changed, false if not
     */
    private boolean hasStatusChanged(String url) {
        // True when the uri is non-null and differs from the last failed uri. For example, after
        // stream "s" failed, a request for "s" returns false and the dialog shows without a
        // network call.
        return ((url != null) && (!url.equals(lastBadHtml)));
    }

    /**
     * Creates the track info dialog and the progress dialog.
     *
     * @param id the dialog ID
     * @return The dialog that was created.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog trackInfoDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                dialog = trackInfoDialog;
                break;

            case 3:
                // Shown while the track info is loaded
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog aborts the load. removeDialog makes the next
                // showDialog(3) build a fresh dialog, whose prepare step starts a new load.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Fills the track info dialog or starts loading the track info.
     *
     * @param id   the dialog ID
     * @param dlog The dialog being shown.
     */
    @Override
    protected void onPrepareDialog(int id, android.app.Dialog dlog) {
        super.onPrepareDialog(id, dlog);
        if (id == 2) {
            // Each section (artist, album, year, stream info, description) shows its heading,
            // divider and text only when its value is non-empty, and otherwise hides all three.
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        titleView.setText(trackTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The saved scroll offset is applied in a posted runnable, so it runs
                            // after the dialog has been laid out and the scroll range exists.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the load for trackInfoItem. The result arrives through showTrackInfo
            // or the file listener's null branch.
            final AudioItem p = trackInfoItem;
            if (p != null) {
                // Live streams query the stream for metadata unless the last attempt for this uri
                // failed. In that case the title-only dialog is shown at once through
                // ShoutcastInfo.empty().
                if (p.type.isLiveStream()) {
                    // Load the stream info unless the last attempt for this stream failed
                    if (hasStatusChanged(p.uri)) {
                        trackInfoItem = p;
                        StreamInfoTask task = new StreamInfoTask(
                                new StreamInfoTask.ResultCallback() {
                                    /** Called when metadata has been loaded */
                                    @Override
                                    public void onResult(ShoutcastInfo info) {
                                        showTrackInfo(p, info);
                                    }

                                    @Override
                                    public void onError(String html, int code) {
                                        // Recording the failed uri makes the next request
                                        // for this stream skip the network. onResult(null)
                                        // follows and shows the title-only dialog.
                                        lastBadHtml = p.uri;
                                    }
                                }
                        );
                        trackInfoTask = task;
                        task.execute(new String[]{p.uri});
                    } else {
                        showTrackInfo(p, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = p;
                    TrackInfoListener loader = new TrackInfoListener() {
                        /** Called when metadata has been loaded */
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            if (info != null) {
                                // Non-null info goes to TrackInfoReadyListener, which takes over
                                // from here. Only the null case is handled inside this method.
                                new TrackInfoReadyListener(Audio48809.this, p).onTrackInfo(info);
                                return;
                            }
                            // A null result shows a title-and-description-only dialog and records
                            // the uri as failed.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackTitle = p.title;
                                        trackArtist = "";
                                        trackAlbum = "";
                                        trackYear = "";
                                        trackDescription = p.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                        lastBadHtml = p.uri;
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened under the playlist folder when one is set, for example
                    // folder "f" and uri "a.mp3" open "f/a.mp3".
                    if (p.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(loader);
                        trackInfoTask = task;
                        try {
                            String assetPath = p.uri;
                            String basePath = (playlist != null) ? playlist.folder : null;
                            if ((basePath != null) && (!"".equals(basePath))) {
                                assetPath = basePath + "/" + assetPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {
                            // If the asset cannot be opened, the same title-only dialog is shown
                            // as for a null result, posted to the main handler.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // Let's do this in a Handler to force it on the UI thread
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        trackTitle = p.title;
                                        trackArtist = "";
                                        trackAlbum = "";
                                        trackYear = "";
                                        trackDescription = p.description;
                                        trackInfoScrollY = 0;
                                        removeDialog(3);
                                        showingTrackInfo = true;
                                        showDialog(2);
                                        lastBadHtml = p.uri;
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset items are read from their uri by RemoteInfoTask, and its
                        // result goes through the same listener.
                        RemoteInfoTask task = new RemoteInfoTask(loader);
                        trackInfoTask = task;
                        task.execute(new String[]{p.uri});
                    }
                }
            } else {
                // Let's do this in a Handler to force it on the UI thread
                if (handler != null) {
                    // With no item to load, the progress dialog is removed in a posted runnable,
                    // after the current show call has finished.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Content of the track info dialog. It is set by showTrackInfo and the fallback paths, read by
     * onPrepareDialog, and saved in the bundle.
     */
    String trackTitle, trackArtist, trackAlbum, trackYear;
    String trackShoutcast, trackDescription;
    int trackInfoScrollY;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen. The permission is checked again through
        // canWriteSettings instead of relying on resultCode; if it was granted, the stored request
        // continues with the storage check.
        if (requestCode == 50) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                    ensureStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; PHONE_TYPE_NONE, as on devices
        // without a radio, counts as none.
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /** Sets a track as ringtone, notification or alarm sound through SetRingtoneService */
    private void setTrackAs(int track, int type) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and a phone radio for the ringtone type. Only then is SetRingtoneService started with
        // the item, folder and type; each failure shows its own toast.
        boolean isMounted = isExternalStorageMounted();
        if (isMounted) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(track)) ? playlist.getItem(track) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if ((hasPhoneService()) || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("syvito.somaligabay.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets the ringtone name for the specified type
     */
    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types used in this file are accepted; any other value
        // throws.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * Is external storage mounted? (True means external storage is mounted, false means not)
     *
     * @return True if mounted, false otherwise
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds the share text for an item
     */
    private String getNowPlayingText(AudioItem p) {
        // Builds "title (artist, album, year)" from the parts that are present, for example "Song
        // (A, 1999)" when the album is empty, then appends a space and the uri if it is shareable.
        // Without a title, only the uri is used. The result is always passed through listening_to,
        // even when nothing was found.
        String playing = "";
        if (p != null) {
            String title = p.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = p.artist;
                String album = p.album;
                String year = p.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                boolean appendUri = p.hasShareableUri();
                if (appendUri) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += p.uri;
                }

                playing = title;
            } else {
                String url = p.uri;
                if ((url != null) && (url.length() > 0)) {
                    playing = p.uri;
                }
            }
        }
        return getString(R.string.listening_to, playing);
    }

    @Override
    public void onClick(View v) {
        // Handle MusicControllerView button clicks:
        // Play, Pause, Stop, Prev, Next, Shuffle, Repeat
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play gives the service this playlist and starts at its current index, or
                        // at 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        int trackIndex = 0;
                        if (playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        }
                        intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        eventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio48809");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    break;

                case R.id.prev:
                    // With this playlist active in the service, prev and next are sent to the
                    // service. Otherwise only the local cursor moves and the rows are redrawn, so
                    // the next play starts from the new position.
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // The shuffle button toggles between the two modes and shows a toast naming
                    // the new state.
                    Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                    // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    private AudioCacheService cacheService;

    /**
     * Applies the mode to the service, the playlist and the indicator, then stores its enum name
     * under REPEAT_MODE. Because the stored value comes first in getEffectiveRepeatMode, it
     * decides the mode on the next launch.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        showToast(msg);
    }

    /**
     * Reshuffles the local list. The service's list is reshuffled only when its order differs from
     * the local one, so when both fields hold the same instance it is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = ((audioService != null) ?
                audioService.getPlaylist() : null);
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || (!serviceList.hasSameOrder(playlist))) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE and read back by getSavedShuffleMode; commit writes
                // synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        showToast(msg);
    }

    private android.content.SharedPreferences getAudioPreferences() {
        return getSharedPreferences("syvito.somaligabay.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Since getSavedRepeatMode defaults to OFF, the playlist and
     * service fallbacks are reached only if getAudioPreferences returns null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as for repeat: saved preference, then playlist, then service, then SEQUENTIAL,
     * with the saved value defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name.
            mode = Playlist.RepeatMode.valueOf(
                    settings.getString(
                            "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    settings.getString(
                            "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private void restoreListPosition() {
        // getPreferences uses a file private to this activity, separate from the shared audio
        // preferences file.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, for example with an empty list,
            // is stored as 0.
            int curIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (curIndex == RecyclerView.NO_POSITION) {
                curIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", curIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /** Displays the refresh spinner */
    private void showRefreshSpinner() {
        // The refresh item's expanded action view acts as the spinner. Without the item, the
        // request is remembered in startProgressWhenReady until onCreateOptionsMenu runs.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /** Hides the refresh spinner */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /** Updates the music controls from the state of the audio service */
    private void updatePlaybackUi() {
        // The seek bar is looked up on every call, because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            // The active path requires the service to hold this playlist; otherwise the else
            // branch resets all the controls to idle with the no_track title.
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                // Playing audioService
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The duration sets the seek bar maximum, so progress values from the service
                    // and from the user are in the same unit.
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is replaced only when none is shown, or the placeholder is, so
                    // text set by broadcasts is not overwritten.
                    if ((trackTitleView == null) || (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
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

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000 /* milliseconds */);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on every call. User drags seek the service
                // only while it plays this playlist, but the time text follows the drag anyway.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                // Update play/pause/stop buttons
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinker();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /** Asks PlaylistManager to load the saved playlist */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the maximum age is
        // passed through unchanged.
        Intent intent = new Intent("syvito.somaligabay.Audio48809.PlaylistManager.action.LOAD", null, this,
                Audio48809_PlaylistManager.class);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio48809_playlist.json");
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /** Asks PlaylistManager to save the current playlist */
    private void savePlaylist() {
        // The SAVE intent carries only the file name. The list itself is handed over through
        // setCurrentPlaylist, which must be called before startService.
        Intent intent = new Intent("syvito.somaligabay.Audio48809.PlaylistManager.action.SAVE", null, this,
                Audio48809_PlaylistManager.class);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio48809_playlist.json");
        Audio48809_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Does a cached file with the given name exist? */
    private boolean cachedFileExists(String fileName) {
        // True only with a bound cache service, a non-empty name and an existing file at the path
        // the service gives for that name.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /** Hands a newly loaded playlist to the audio service, keeping its current track */
    private void syncServicePlaylist(Playlist newList) {
        // At both call sites playlist already equals newList, so isEqualTo compares the service's
        // list with the new list. A different playlist in the service leaves it untouched. For the
        // same playlist, the service's current index is checked against its current item and, on a
        // mismatch, found again in the new list by item, then by uri. For example, an item that
        // moved from index 3 to 5 makes 5 current.
        if ((audioService != null) && (newList != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newList)) {
                        return;
                    }
                    int curIndex = servicePlaylist.getCurrentIndex();
                    if ((curIndex == -1) ||
                            (!AudioItem.areSame(servicePlaylist.getItem(curIndex), audioService.getCurrentItem()))) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            curIndex = newList.indexOf(item);
                            if (curIndex == -1) {
                                curIndex = newList.indexOfUri(item.uri);
                            }
                        } else {
                            curIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(curIndex)) {
                        newList.setCurrentIndex(curIndex);
                    }
                }
                // The player state is copied onto the new list before the service receives it, so
                // rows can show the playing state right away.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    /**
     * The receiver of broadcasts from PlaylistManager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * The method that we must implement to handle broadcasts
         *
         * @param context The context in which the receiver is running
         * @param intent  The intent being received
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean serviceIsBoundToCurrentPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            if ("syvito.somaligabay.Audio48809.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Must be computed before playlist is replaced below: true when the service has no
                // list or holds the old one, which decides whether it is re-fed afterwards.
                serviceIsBoundToCurrentPlaylist =
                        ((audioService != null) && ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSamePlaylist(playlist))));

                // Save the repeat mode and shuffle mode
                repeatMode = getEffectiveRepeatMode();
                // Current modes are captured and applied to the loaded list, so a reload does not
                // reset the user's shuffle or repeat choice.
                shuffleMode = getEffectiveShuffleMode();

                Playlist loadedPlaylist = Audio48809_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Tell the adapter that the playlist has changed
                    updateAdapter();

                    // Update the shuffle indicator
                    shuffleMode = getEffectiveShuffleMode();
                    updateShuffleIndicator(shuffleMode);

                    // Update the repeat indicator
                    repeatMode = getEffectiveRepeatMode();
                    updateRepeatIndicator(repeatMode);

                    // Sync playlist to PlaylistManager
                    savePlaylist();

                    // If it was, set the service's playlist again
                    if (serviceIsBoundToCurrentPlaylist) {
                        // Setting the list again makes a service that had no list, or the old
                        // instance, hold the loaded one. startPosition is reset to 0 whenever the
                        // service gets a list from here.
                        audioService.setPlaylist(playlist);
                        // startPosition is reset to 0 whenever the service receives a list from
                        // here.
                        audioService.startPosition = 0;
                    }

                    // Update the UI
                    updatePlaybackUi();

                    if ((audioService != null) && (isPlayingCurrentPlaylist()) &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("syvito.somaligabay.Audio48809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list was found, so the list is built again through the manager.
                expandPlaylist();
            } else if ("syvito.somaligabay.Audio48809.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same sequence as PLAYLIST_LOADED, but with no save, since the expand request
                // asked the manager to save after expanding; the spinner is hidden in every case.
                serviceIsBoundToCurrentPlaylist =
                        ((audioService != null) && ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSamePlaylist(playlist))));
                // Save the repeat mode and shuffle mode
                repeatMode = getEffectiveRepeatMode();
                shuffleMode = getEffectiveShuffleMode();

                Playlist expandedPlaylist = Audio48809_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Tell the adapter that the playlist has changed
                    updateAdapter();

                    // Update the shuffle indicator
                    shuffleMode = getEffectiveShuffleMode();
                    updateShuffleIndicator(shuffleMode);

                    // Update the repeat indicator
                    repeatMode = getEffectiveRepeatMode();
                    updateRepeatIndicator(repeatMode);

                    // If it was, set the service's playlist again
                    if (serviceIsBoundToCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshSpinner();
            } else if (!"syvito.somaligabay.Audio48809.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "syvito.somaligabay.Audio48809.PlaylistManager.broadcast.ERROR".equals(action)) {
                // SAVED and the other statuses need no action; only ERROR_EXPANDING hides the
                // spinner, since an expansion had shown it. valueOf throws if the status text is
                // not a PlaylistStatus name.
                String statusString = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * This asynchronous task syncs the cache states of the playlist items
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since both the background work and onPostExecute read the
         * activity's playlist, services and recycler through it.
         */
        Audio48809 activity;

        /**
         * Called after {@link #doInBackground} method returns.
         *
         * @param result The result of the operation computed by {@link #doInBackground}.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean returned by doInBackground; rows are redrawn only when
            // something changed and the task was not cancelled.
            Boolean changedResult = (Boolean) result;
            if ((isCancelled()) || (!changedResult)) {
                return;
            }
            // Update UI
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Updates the cache state of every playlist item on a background thread.
         *
         * @return true if any state changed
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Reconciles each playlist item's cache entry with the file system, network state and
            // current playback, and returns whether any entry changed. Nothing happens without
            // both a playlist and a bound cache service.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean isMobileNetworkEnabled = NetworkState.isCacheAllowed();
                boolean isEitherNetworkEnabled = NetworkState.isAvailable();
                if (activity.audioService != null) {
                    // An item counts as current only when the service holds this activity's
                    // playlist. Otherwise items are compared with AudioItem.empty().
                    boolean isServiceBoundToCurrentPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentlyPlayingItem = isServiceBoundToCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem p = activity.playlist.getItem(i);
                        if (p != null) {
                            String key = p.uri;
                            boolean current = (p.isSameTrack(currentlyPlayingItem));
                            if (activity.cacheService.hasEntry(key)) {
                                CacheItem item = activity.cacheService.getItem(key);
                                // Retained entries lose retention when caching is not allowed or
                                // their file is gone. Downloaded entries gain retention when
                                // caching is allowed and the file exists, and otherwise drop back
                                // to NONE. For example, retain true with a missing file sets
                                // retain false and marks a change.
                                if (item.retain) {
                                    if (!(isMobileNetworkEnabled && activity.cachedFileExists(item.fileName))) {
                                        activity.cacheService.setRetain(key, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isMobileNetworkEnabled && activity.cachedFileExists(item.fileName)) {
                                        activity.cacheService.setRetain(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = item.state;

                                // Queued item, start downloading it
                                if ((isEitherNetworkEnabled) && (state == CacheItem.CacheState.QUEUED)) {
                                    if (p.isDownloadable() && !p.type.isLiveStream()) {
                                        activity.cacheService.download(p.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING))
                                        && ((!isServiceBoundToCurrentPlaylist) || (!current))) {
                                    // The item is marked as playing but the service no longer plays it
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state the item is
                            // skipped without marking a change.
                            if (isServiceBoundToCurrentPlaylist && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only retention and downloaded-file checks run;
                    // playback states are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem p = activity.playlist.getItem(i);
                        if (p != null) {
                            String key = p.uri;
                            if (activity.cacheService.hasEntry(key)) {
                                CacheItem item = activity.cacheService.getItem(key);
                                if (item.retain) {
                                    if (isMobileNetworkEnabled && activity.cachedFileExists(item.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setRetain(key, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isMobileNetworkEnabled && activity.cachedFileExists(item.fileName)) {
                                        activity.cacheService.setRetain(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.cacheService;
            }
            return changed;
        }
    }

    /**
     * Does not call super, so base-class handling of the user leaving does not run for this
     * activity.
     */
    @Override
    protected void onUserLeaveHint() {
        // Do nothing
    }
}
