/*
 * Shows a list of audio tracks and plays them through a bound AudioService, with a control bar
 * holding a seek bar, play/pause, previous/next, shuffle and repeat buttons that track the
 * service's state. The playlist is built from resource arrays. When it is expandable, it comes
 * instead from Audio544956_PlaylistManager, which loads, expands and saves it and reports back
 * through local broadcasts handled by PlaylistManagerReceiver. onStart binds the audio service and
 * registers three receivers, and onStop unbinds and unregisters them, so most code checks
 * audioService for null before using it. Shuffle and repeat modes are stored in shared preferences
 * and pushed to both the local and the service playlist. Context-menu actions set a track as
 * ringtone, notification or alarm sound after a write-settings step and a storage permission step,
 * share it, show track info dialogs filled by background tasks, or drive the cache service.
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
 * Handles clicks on the control-bar buttons and the adapter's item-click and context-menu
 * callbacks. setupPlaylistAdapter builds the adapter with this activity as both listeners, so row
 * taps land in onItemClick and long presses in onCreateContextMenu.
 */
public class Audio544956 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean autoPlayEnabled = true;
    /**
     * -1 means not yet resolved. onCreate fills it once from AppInfo.getAppId, and the share paths
     * pass it to AppInfo.getAppName when they need fallback text.
     */
    int themeIndex = -1;

    // Permission request codes for requestPermissions()
    private int pendingPermissionRequest = -1;
    /**
     * Holds the playlist row index that waits on a permission, paired with
     * pendingPermissionRequest (1 ringtone, 2 notification, 3 alarm). Both go back to -1 whenever
     * a dialog is declined or cancelled or a permission result arrives, so -1 in either means
     * nothing is pending.
     */
    private int pendingPermissionArg = -1;

    /**
     * Replaced on every onStart with the value from PodcastPreferences. STREAM is only the value
     * before the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Text shown in the track title view.
    private String statusText;

    /**
     * Set only when onToolbarSwatchReady receives a color other than -1. It is then used as the
     * control bar background.
     */
    private int toolbarColor;

    /**
     * The fields from here to trackInfoDescription feed the track info dialog (id 2). They are
     * written to the saved-instance bundle and read back in onCreate, so the dialog can be
     * refilled after a configuration change. onPrepareDialog hides any section whose field is null
     * or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Toast used for pop-up messages
    private Toast toast = null;

    // Drawable tints
    private int primaryTint = -536870913;
    /**
     * Both tints start at the same literal and are replaced by applyToolbarColors. The primary
     * tint marks active controls; the secondary tint marks the shuffle and repeat indicators while
     * their mode is off.
     */
    private int secondaryTint = -536870913;

    /**
     * Filled from the binder in onServiceConnected and cleared only in onDestroy. It can therefore
     * outlive the binding between onStop and the next connection.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set before bindService is called so a second onStart does not bind again while the first
     * bind is still in flight. onStop resets it together with serviceBound.
     */
    private boolean serviceBindPending = false;

    /**
     * Each of these flags gates both the context-menu entry for its action and the matching case
     * in onContextItemSelected, which checks the flag again before acting.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = false;

    /**
     * Asks the first service-connected or adapter-setup pass that finds both a playlist and a
     * service to start track 0. Both paths reset it to false afterwards.
     */
    private boolean autoPlayFirst;
    /**
     * Row index from the "AutoPlayTrack" intent extra, read only on a fresh launch. It takes
     * priority over autoPlayFirst and is reset to -1 once consumed, so a reconnect does not start
     * the track again.
     */
    private int autoPlayIndex = -1;

    /**
     * All three receivers are registered and unregistered through this local manager, so only
     * broadcasts sent inside this app process reach them.
     */
    private LocalBroadcastManager broadcastManager;

    private boolean canShareMenu = false;
    /**
     * Non-null only while the options menu contains the refresh item. startRefreshAnimation
     * depends on it, and when it is null it defers through startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was requested before the menu existed. onCreateOptionsMenu
     * replays the request, and the flag is kept in the saved-instance bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefresh;

    /**
     * The list the adapter shows. It can be replaced by the service's own instance on connect or
     * by the manager's playlist on a LOADED or EXPANDED broadcast, and it stays null until one of
     * those or the resource builder supplies it.
     */
    private Playlist playlist;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataLoader infoLoader;

    /**
     * Cancelled and set to null in onStop. doInBackground checks isCancelled between items, so
     * cancellation takes effect at item boundaries.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The content view of dialog 2. It is inflated in onCreateDialog and read in onPrepareDialog
     * to fill the sections and in onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;

    /**
     * True from the moment dialog 2 is shown until its OK button or cancel clears it. It is saved
     * so onCreate can tell the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * URI of the last stream whose info request reported an error. hasNewNowPlaying compares
     * against it so that stream is not queried again. It is volatile so a write from any thread is
     * seen by the UI thread.
     */
    volatile String lastBad7Html;
    /**
     * Item whose info is being fetched. While it is non-null, onSaveInstanceState stores it and
     * onCreate treats the progress dialog (id 3) as open.
     */
    AudioItem pendingItem;
    /**
     * The running info task. It is cancelled in onDestroy and when the progress dialog is
     * cancelled, and cleared by the callbacks when a result arrives.
     */
    TrackInfoTask pendingInfoTask;

    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * cleared in onPause.
     */
    private boolean retainingInstance;

    // Scrolling the list
    protected RecyclerView recyclerView;
    /**
     * Used to restore and save the first visible row through restoreListPosition and
     * saveListPosition.
     */
    protected LinearLayoutManager layoutManager;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Each receiver reference is non-null only between registration in onStart and unregistration
     * in onStop, which is how onStart knows whether to register again.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Flipped on every Blinker tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean blinkState = false;
    /**
     * Created on the thread that builds the activity, the UI thread, so posted runnables can touch
     * views and dialogs.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    // Current playback position indicator
    private SeekBar seekBar;
    /**
     * Views cached on first lookup by the set*Text helpers. titleView and seekBar are set back to
     * null in onStop and in playTrack, so the next use finds them again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    /**
     * Looked up again by updatePlayPauseButtons if still null. Exactly one of play and pause is
     * visible at a time.
     */
    private ImageButton pauseButton;

    // Updates the seek bar and the current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Without a service the runnable returns without posting itself again, which ends the
            // update loop.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                // -1 from the service means no position is known.
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    // ProgressBar clamps a negative progress to its minimum, so the bar shows the
                    // start while the text reads "0:00".
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                // If the player is still playing, perform another update in a second
                if (audioService.isPlaying()) {
                    // The loop runs on the seek bar's own message queue. After onStop sets seekBar
                    // to null, the next run skips this block and the loop stops.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // Check if the cached file for the given path exists.
    private boolean isCachedFile(String path) {
        // The checks run left to right, so a missing cache service or a null or empty path returns
        // false before the file path is asked for. Otherwise the cache service maps the name to a
        // file and the result is whether that file exists on disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    } // end isCachedFile method

    // Audio playback service connection
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Runs on the UI thread once the AudioService bind completes. It adopts or supplies a
        // playlist, consumes any pending auto-play request and brings the controls up to date.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and the service comes from a reference held
            // inside it. That reference can yield null, which is why every later step checks
            // audioService.
            ServiceBinder castedBinder = (ServiceBinder) binder;
            audioService = (AudioService) castedBinder.serviceRef.get();
            // Marked bound before updatePlaybackUi so the UI refresh sees the new state.
            serviceBound = true;

            // Ensure that the play/pause button is in the appropriate state for
            // the service's current state.
            updatePlaybackUi();

            if (audioService != null) {
                // A service paused on this activity's playlist resumes the blinking current-time
                // display, matching what the Paused broadcast does.
                if (isQueueActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                } // end if
            } // end if

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no playlist or an empty one is given ours, starting at position 0
                // with auto-resume off.
                if (serviceList == null || serviceList.size() == 0) {
                    // The service has no playlist; give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // Use the service's playlist if it contains the same tracks as ours.
                    if (playlist.isSamePlaylist(serviceList)) {
                        // The same tracks are already queued in the service, so this activity
                        // switches to the service's instance. Both then share one object, and the
                        // adapter shows the service's current index and state. A different
                        // playlist in the service is left untouched and ours is kept.
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // An explicit index wins over autoPlayFirst. Both requests are cleared after use
                // so a later reconnect does not restart playback.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    // autoPlayFirst starts track 0.
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Both indicators are redrawn from the current modes once the service is available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    }; // end audioConnection

    // Audio Cache Service
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Same binder pattern as the audio service, a ServiceBinder holding a reference to the
            // service.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;

            // The shared cache file is selected before the older per-activity file is merged and
            // deleted, so the merge has a target in place.
            audioCacheService.selectFile("audio_cache.dat");

            // Merge the old cache settings.
            audioCacheService.mergeAndDelete("Audio544956_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // The metadata loader is dropped along with the binding.
            infoLoader = null;
        } // end onServiceDisconnected
    }; // end cacheConnection

    // Blinks the current time while paused.
    private Blinker blinkTask = new Blinker(new Runnable() {
        // Tick body for the Blinker. blinkTask.start begins blinking on Paused, and stopBlink
        // stops it and forces the view visible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick shows the view if blinkState is true and hides it otherwise, then
                // flips the flag, so consecutive ticks alternate.
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                } // end if
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Asks the shared checker whether the parent activity is reachable, passing "material" as the
     * key.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    } // end isParentReachable method

    /**
     * Parent activity class names come from a string-array resource, not from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    } // end getParentClassNamesArray method

    /**
     * The same title string is used for the toolbar in onCreate.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio544956_activity_title);
    } // end getActivityTitleForAnalytics

    /**
     * Sets audio_main as the content layout; it holds the ViewStub and RecyclerView that onCreate
     * looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    } // end setContentView method

    /**
     * Builds the controls and list, restores saved state, reads any auto-play request, then either
     * builds the playlist from resources or asks the playlist manager to load it. Finally it tints
     * the controls and records the display rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here so the receivers registered in onStart have a manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Update the activity title.
        setToolbarTitle(R.string.Audio544956_activity_title);

        // Inflate the playback controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is inflated into the music_controls layout. If inflate returns null, the stub
        // is hidden instead.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            } // end if
        } // end if

        // Attach the listener to the play button.
        if (playButton == null) {
            // The field may already hold the button; otherwise it is found after the stub has been
            // inflated, because the button lives in music_controls.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Attach the listener to the pause button.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Attach the listener to the previous button.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        } // end if

        // Attach the listener to the next button.
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        } // end if

        // Attach the listener to the shuffle button.
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        } // end if

        // Attach the listener to the repeat button.
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        } // end if

        // Set up the track list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter content changes do not resize the RecyclerView itself, which lets
        // it skip relayout of its own bounds on data changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while still -1.
        if (themeIndex == -1) {
            themeIndex = AppInfo.getAppId(Audio544956.this);
        }
        // Becomes true when the saved state shows an info fetch was in progress. The playlist load
        // below then uses a max age of 0.
        boolean showingTrackInfoDialog = false;
        // Present only after recreation. Every track-info field, the title text and the
        // refresh-menu state are read back using the same keys onSaveInstanceState writes.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means the progress dialog was up when the activity was
            // destroyed.
            if (pendingItem != null) {
                showingTrackInfoDialog = true;
            } // end if
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to the top when no offset was saved.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title text is shown again and also stored back into statusText.
            if (statusText != null) {
                setTitleText(statusText);
            }

            // Restore the refresh action state.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            // Kept from before recreation, so a manager still busy below does not force a
            // recomputation.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } // end if

        Intent intent = getIntent();
        // Read only on a fresh launch. After recreation autoPlayIndex stays -1, so rotating the
        // screen does not restart the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        } // end if

        autoPlayFirst = false;

        // When the manager is idle the playlist is set up here; otherwise the running load or
        // expand delivers it later by broadcast.
        if (!Audio544956_PlaylistManager.isLoadingOrExpanding(Audio544956.this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio544956_track_types, R.array.Audio544956_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Max age is 0 when a track info dialog was open or loading, and otherwise
                // 86400000 ms, which is 24 × 60 × 60 × 1000, one day. The result comes back as a
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
                startPlaylistLoad(showingTrackInfo || showingTrackInfoDialog ? 0L : 86400000L);
            } else {
                // Non-expandable lists are built at once from four parallel resource arrays
                // (files, titles, descriptions, types) under the fixed asset folder, then given to
                // the adapter.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio544956/playlist_33";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio544956_track_files,
                        R.array.Audio544956_track_titles, R.array.Audio544956_track_descriptions,
                        R.array.Audio544956_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The class name becomes the playlist id, the value the auto-play path passes to
                // the service as PLAYLIST_ID.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                setupPlaylistAdapter();
            } // end if
        } else {
            // The manager is busy. On a fresh launch expandability is worked out again and the
            // refresh item follows it; after recreation the saved values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio544956_track_types, R.array.Audio544956_track_files);
                needRefresh = playlistExpandable;
            } // end if

            // Start the animation when onCreateOptionsMenu is called if the playlist is expanding.
            if (Audio544956_PlaylistManager.isExpanding(Audio544956.this)) {
                startRefreshAnimation();
            } // end if
        } // end if

        // Let the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad container is filled through AdManager once the content view exists;
        // onDelayedAdLoad repeats this call.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // The rotation is recorded only when a default display is available.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        } // end if

        // -1 asks for the theme-derived foreground color, since no toolbar swatch has arrived yet.
        applyToolbarColors(-1);

    } // end onCreate method

    /**
     * Computes the two tints and applies them to the controls. With -1 the primary tint comes from
     * the toolbar theme; if that theme attribute resolves to 0, the previous primaryTint stays.
     * Any other value is used as is. The secondary tint starts equal to the primary and is
     * replaced by a theme-derived secondary color when the theme exists.
     */
    private void applyToolbarColors(int foregroundColor) {
        if (foregroundColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            primaryTint = foregroundColor;
        }
        // Without a toolbar theme the secondary tint is simply the primary, so shuffle and repeat
        // look the same in both modes.
        secondaryTint = primaryTint;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryTint);
        }

        // Play, pause, previous, next, the title and both time labels take the primary tint.
        // Shuffle and repeat take the secondary tint here; updateShuffleIndicator and
        // updateRepeatIndicator switch them to primary when their mode is on.
        ImageView icon;
        icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        } // end if
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        } // end if

        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        } // end if
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        } // end if

        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        } // end if
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        } // end if
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        } // end if
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        } // end if

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        } // end if
    } // end applyToolbarColors method

    /**
     * Called with the swatch color and its matching foreground color. A color of -1 leaves the
     * control bar background as it was, and a foreground of -1 makes applyToolbarColors fall back
     * to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int foregroundColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            } // end if
        } // end if

        applyToolbarColors(foregroundColor);
    } // end onToolbarSwatchReady method

    /**
     * Lower-cases "Audio" and appends "_event", producing "audio_event".
     */
    private static String getEventName() {
        String result = ("Audio".toLowerCase()) + "_event";
        return result;
    } // end getEventName method

    /**
     * Re-reads the player type, binds the audio service if not already bound or binding, and
     * registers the three local receivers. It ends with a UI refresh.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get the player type.
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service if it is not bound.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;

            Intent startIntent =
                    new Intent(
                            "syvito.somaligabay.audio.action.START",
                            null,
                            this,
                            AudioService.class);
            startIntent.putExtra(
                    "syvito.somaligabay.extra.PLAYER_TYPE",
                    0);
            // BIND_AUTO_CREATE creates the service if it is not running. The connection's callback
            // then finishes the setup.
            bindService(startIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        } // end if

        // Register for audio service broadcasts.
        IntentFilter intentFilter;
        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and sets it to null, so every start registers exactly one instance.
        if (audioServiceReceiver == null) {
            // Covers state, now-playing text, position, track change and error broadcasts from the
            // audio service.
            intentFilter =
                    new IntentFilter("syvito.somaligabay.broadcast.STATE_CHANGED");

            intentFilter.addAction("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("syvito.somaligabay.broadcast.POSITION_CHANGED");
            intentFilter.addAction("syvito.somaligabay.broadcast.TRACK_CHANGED");
            intentFilter.addAction("syvito.somaligabay.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            } // end if
        } // end if

        // Register for set ringtone broadcasts.
        if (setRingtoneReceiver == null) {
            // Covers the success and error results from SetRingtoneService.
            intentFilter =
                    new IntentFilter("syvito.somaligabay.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("syvito.somaligabay.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            } // end if
        } // end if

        // Register for playlist manager broadcasts.
        if (playlistManagerReceiver == null) {
            // Covers loaded, not loaded, saved, expanded and error broadcasts from the playlist
            // manager.
            intentFilter =
                    new IntentFilter("syvito.somaligabay.Audio544956.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("syvito.somaligabay.Audio544956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("syvito.somaligabay.Audio544956.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("syvito.somaligabay.Audio544956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("syvito.somaligabay.Audio544956.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            } // end if
        } // end if

        // Runs before the bind callback, so it shows whatever audioService currently holds.
        // onServiceConnected refreshes again once the service is connected.
        updatePlaybackUi();
    } // end onStart method

    /**
     * Runs only when coming back from stopped. For expandable playlists it refreshes the ad and
     * then re-expands when the manager reports EXPANDED, or reloads with a one-day max age when it
     * reports SAVED. Any other status is left alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio544956_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            } // end if
        } // end if
    } // end onRestart method

    @Override
    public void onResume() {
        super.onResume();
    } // end onResume method

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    } // end onBackPressed method

    /**
     * Stores the scroll row, player state and current track before the activity leaves the
     * foreground. It also clears the configuration-change marker.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    } // end onPause method


    /**
     * Loads the content ad into the same container onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Show the ad.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    } // end onDelayedAdLoad method

    /**
     * The playlist is saved before the service is unbound. Receivers are removed, so broadcasts
     * sent while stopped are missed, and onRestart reloads to catch up.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist if it is expandable and not being saved or expanded already.
        if (playlistExpandable) {
            // Skipped while the manager is already saving or expanding, so two save requests do
            // not overlap.
            if (!Audio544956_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            } // end if
        } // end if

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service.
        if (serviceBound) {
            // Unbinds only when bound. serviceBindPending is reset too so the next onStart binds
            // again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindPending = false;
        } // end if

        // Unregister the receivers while the activity is in the background.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        } // end if

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        } // end if

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        } // end if

        // Clearing these forces fresh lookups later and ends the progress loop, which checks
        // seekBar each time.
        titleView = null;
        seekBar = null;

        // The current-time view is left visible and the refresh animation is collapsed, which also
        // clears any deferred start request.
        stopBlink();
        stopRefreshAnimation();
    } // end onStop method

    /**
     * The info task is cancelled before super.onDestroy, so its callbacks do not arrive for a
     * finished activity. The pending item and the service reference are dropped as well.
     */
    @Override
    public void onDestroy() {

        // Cancel the asynchronous task.
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        } // end if
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    } // end onDestroy method

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    } // end onRetainCustomNonConfigurationInstance method

    /**
     * Writes every value that onCreate reads back. The pending item is written only when non-null,
     * so its absence reads as null on restore.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save the track info dialog state in case the screen rotates
        // while getting or showing the track info.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        } // end if
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while dialog 2 is shown and its scroll view exists;
        // otherwise the key is left out and restore defaults to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            } // end if
        } // end if
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Save the refresh action state.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    } // end onSaveInstanceState method

    /**
     * Adds nothing to the superclass; restoration happens in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    } // end onRestoreInstanceState method

    /**
     * Starts a full rebuild of the playlist by the manager. It first stores in the manager a
     * playlist carrying only folder, modes and id, then sends the resource array ids and the JSON
     * file name with a request to save after expanding. The result arrives as a PLAYLIST_EXPANDED
     * broadcast, which stops the animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("syvito.somaligabay.Audio544956.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio544956_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio544956/playlist_33";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio544956_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID", R.array.Audio544956_track_files);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio544956_track_titles);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio544956_track_descriptions);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio544956_track_types);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio544956_playlist.json");
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    } // end expandPlaylist method

    /**
     * Creates the adapter on first use, or hands the current playlist to the existing one, then
     * scrolls to the saved row. It returns early when the RecyclerView is missing.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // Get the list adapter, create it if none.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio544956.this, Audio544956.this, Audio544956.this,
                    playlist, R.layout.audio_list_row_audio544956));
        } else {
            PlaylistAdapter list_adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (list_adapter != null) {
                list_adapter.setPlaylist(playlist);
            } // end if
        } // end if
        restoreListPosition();

        // Auto-play only starts a track when the service is stopped, or paused on a different
        // playlist. Example: autoPlayIndex 3 with the service paused on this same list plays
        // nothing, but the index is still reset to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isQueueActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isQueueActive)) {
                    playTrack(autoPlayIndex);
                } // end if
                autoPlayIndex = -1;
            } else if (autoPlayFirst) {
                boolean isQueueActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isQueueActive)) {
                    playTrack(0 /*position*/);
                } // end if
            } else {
                // With no auto-play request this returns before the reset below.
                return;
            } // end if
            autoPlayFirst = false;
        } // end if
    } // end setupPlaylistAdapter method

    /**
     * Negative positions, such as RecyclerView.NO_POSITION for a row that is being removed, are
     * ignored. A valid tap plays that row and logs a Play event.
     */
    @Override
    public final void onItemClick(final int position) {
        // Ignore invalid row positions.
        if (position < 0) {
            return;
        } // end if

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio544956");
    } // end onItemClick method

    /**
     * Marks the row current on the local playlist, then reads the item from the adapter at the
     * same position. Nothing is sent without an item or a service object. Otherwise the service
     * gets this playlist at position 0 with auto-resume off, and a play intent naming the row by
     * index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        } // end if
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null /*uri*/, this, audioService.getClass());
                playIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", position);
                startService(playIntent);

                // The title view is looked up again on the next setTitleText.
                titleView = null;
                // If the service object is known but no longer bound, the play intent doubles as
                // the bind intent. The connection callback then refreshes the UI.
                if (!serviceBound) {
                    serviceBindPending = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                } // end if
            } // end if
        } // end if
    } // end playTrack method

    /**
     * One private preferences file, mode 0 (MODE_PRIVATE), holds both the REPEAT_MODE and
     * PLAYLIST_MODE keys.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences result =
                getSharedPreferences("syvito.somaligabay.AudioActivity", 0);

        return result;
    } // end getPrefs method

    /**
     * Applies the mode to the service, the local playlist and the indicator, then stores its name
     * with commit, which writes synchronously. A toast appears only for a non-empty message; the
     * options menu passes null, so menu changes are silent.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode,
                               String message) {

        // Store the new mode in the playlist and service.
        Playlist.RepeatMode targetMode = repeatMode;
        if (audioService != null) {
            audioService.setRepeatMode(targetMode);
        } // end if
        if (playlist != null) {
            playlist.repeatMode = targetMode;
        } // end if
        updateRepeatIndicator(targetMode);

        // Store the new mode in the shared preferences file.
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", targetMode.name());
                editor.commit();
            } // end if
        } // end if

        if (message != null && message.length() > 0) {
            showToast(message);
        } // end if
    } // end setRepeatMode method

    /**
     * The local playlist is reshuffled when SHUFFLE is chosen. The service's list is reshuffled
     * only when its order differs from the local one. When both fields hold the same object, the
     * local shuffle already reordered it, so hasSameOrder is true and it is not shuffled twice.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String message) {
        // Store the new shuffle mode and reshuffle if needed.
        Playlist.ShuffleMode targetMode = shuffleMode;
        if (playlist != null) {
            playlist.shuffleMode = targetMode;
            if (targetMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        } // end if
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        } // end if
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = targetMode;
            // With no local playlist the order check is skipped and the service list is shuffled.
            if (targetMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            } // end if
        } // end if

        updateShuffleIndicator(targetMode);

        // Store the new mode in the shared preferences file.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", targetMode.name());
                editor.commit();
            } // end if
        }// end if

        if (message != null && message.length() > 0) {
            showToast(message);
        } // end if
    } // end setShuffleMode method

    /**
     * The stored preference wins. getSavedRepeatMode returns OFF by default whenever the
     * preferences object exists, so the playlist, service and OFF fallbacks apply only when
     * getPrefs yields null. getShuffleMode below follows the same order with SEQUENTIAL.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = getSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            } // end if
        } // end if
        return result;
    } // end getRepeatMode method

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = getSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            } // end if
        } // end if
        return result;
    } // end getShuffleMode method

    /**
     * Reads the stored name and converts it with Enum.valueOf, which throws
     * IllegalArgumentException for a name that matches no RepeatMode constant. getSavedShuffleMode
     * does the same for ShuffleMode.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {

        // Get the shared preferences file.
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {

            // Retrieve the mode.
            String mode =
                    prefs.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name());

            result = Playlist.RepeatMode.valueOf(mode);
        } // end if
        return result;
    } // end getSavedRepeatMode method

    private Playlist.ShuffleMode getSavedShuffleMode() {

        // Get the shared preferences file.
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {

            // Retrieve the mode.
            String mode =
                    prefs.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name());

            result = Playlist.ShuffleMode.valueOf(mode);
        } // end if
        return result;
    } // end getSavedShuffleMode method

    /**
     * Uses the activity's own preferences from getPreferences, a file separate from getPrefs. A
     * missing key scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    } // end restoreListPosition method

    /**
     * Stores the first fully visible row. RecyclerView.NO_POSITION, -1, which is returned when no
     * row is fully visible, is stored as 0. When a playlist exists, its player state name and
     * current index are saved in the same commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {

            // Find the first completely visible item in the list.
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }

            // Save the first visible row, the player state and the current track.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    } // end if

                    editor.commit();
                } // end if
            } // end if
        } // end if
    } // end saveListPosition method

    /**
     * The share item is removed unless canShareMenu allows it. The refresh item is kept only when
     * needRefresh is set, and a deferred animation request is replayed once the item exists. The
     * final call goes to the superclass's three-argument overload with the inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (canShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                } // end if
            } // end if
        } else {
            menu.removeItem(R.id.share);
        } // end if

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Start the animation only after the option menu items are created.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            } // end if
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } // end if

        return super.onCreateOptionsMenu(inflater, menu, true);
    } // end onCreateOptionsMenu method

    /**
     * Checks the submenu entry that matches the current mode each time the menu opens. Any shuffle
     * mode other than SEQUENTIAL checks "on"; repeat maps ONE_TRACK and ALL_TRACKS to their
     * entries and anything else to "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Show options for the shuffle mode in a submenu.
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();

                subMenuItem =
                        subMenu.findItem(
                                mode == Playlist.ShuffleMode.SEQUENTIAL ?
                                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                } // end if
            } // end if
        } // end if

        // Show options for the repeat mode in a submenu.
        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int modeItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                subMenuItem =
                        subMenu.findItem(modeItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                } // end if
            } // end if
        } // end if

        return super.onPrepareOptionsMenu(menu);
    } // end onPrepareOptionsMenu method

    /**
     * Handled items set result to true. Anything left false falls through to super, which includes
     * the repeat items when there is no playlist and both shuffle items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } // end if
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } // end if
                break;


            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } // end if
                break;

            // This entry always shows the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;


            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                } // end if
                result = true;
                break;

            case R.id.refresh:
                // The scroll row is saved before expanding so the rebuilt list restores it.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio544956");
                result = true;
                break;

            // Share text is built in order: the service's now-playing text (unless it equals the
            // no_track placeholder) plus the current item's URI when shareable. Without a service
            // track, the local current item goes through buildShareText. If the text is still
            // empty, the app name is shared in the "listening to" string.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String npt = audioService.getNowPlayingText();
                    if (npt != null && npt.length() > 0
                            && !npt.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, npt);
                    } // end if
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        } // end if
                        text = text + item2.uri;
                    } // end if
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildShareText(playlist.getCurrentItem());
                } // end if

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                } // end if

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                result = true;
                break;

            default:
                break;
        } // end switch
        return result || super.onOptionsItemSelected(item);
    } // end onOptionsItemSelected method

    /**
     * True only when both a service and a playlist exist and the service is playing from the same
     * playlist as this activity. Service commands such as previous, next and seek depend on this
     * check.
     */
    private boolean isQueueActive() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());

    } // end isQueueActive method

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the playlist index, which onContextItemSelected decodes. An invalid
     * index produces an empty menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        int index = position;

        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, ContextMenu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            } // end if
            // The ringtone entry also requires a phone-capable device as judged by isPhone.
            if (canSetRingtone && isPhone()) {
                menu.add(1, index, ContextMenu.NONE,
                        R.string.audio_context_menu_ringtone);
            } // end if
            if (canSetNotificationSound) {
                menu.add(2, index, ContextMenu.NONE,
                        R.string.audio_context_menu_notification_sound);
            } // end if
            if (canSetAlarmSound) {
                menu.add(3, index, ContextMenu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            } // end if
            if (canShare) {
                menu.add(4, index, ContextMenu.NONE,
                        R.string.audio_context_menu_share);
            } // end if
        } // end if
    } // end onCreateContextMenu method

    /**
     * The item id is the playlist index and the group id selects the action. Id -1 and unknown
     * groups go to super; every handled group returns true even if its guard skipped the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        } // end if

        int command = item.getGroupId();
        switch (command) {
            // Stores the item and shows the progress dialog. onPrepareDialog for id 3 reads
            // pendingItem and starts the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    } // end if
                } // end if
                break;

            // With write-settings access already granted, this goes straight to the storage
            // permission step. Without it, the system settings screen is offered first and
            // onActivityResult resumes with the same request code and index. Groups 2 and 3 follow
            // the same path.
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    } // end if
                } // end if
                break;

            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    } // end if
                } // end if
                break;

            case 3:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    } // end if
                } // end if
                break;

            // Builds the share text for the chosen row, falling back to the app name. Toasts
            // report a missing item or playlist, and the chooser starts only when an intent was
            // built.
            case 4:
                if (canShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = buildShareText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                            } // end if
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        } // end if
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    } // end if
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    } // end if
                } // end if
                break;

            case 11:
                // Download the track and play it when ready.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only downloadable items that are not live streams are fetched.
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        PendingIntent autoPlayIntent;
                        // Two request codes are taken from RequestCodes.next, one per
                        // PendingIntent. Because PendingIntents with equal intents and request
                        // codes are shared, distinct codes keep the play and load intents
                        // separate.
                        int requestCode = RequestCodes.next();
                        Playlist trackList = playlist;
                        String title = audioItem.title;
                        Intent playIntent =
                                new Intent("syvito.somaligabay.audio.action.PLAY",
                                        null /*uri*/,
                                        this,
                                        AudioService.class);
                        playIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", index);
                        playIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                        if (trackList != null) {
                            playIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_ID", trackList.id);
                        } // end if

                        // Provide the audio service with the means to reload the playlist.
                        playIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio544956_PlaylistManager.getActionPrefix());
                        // Provide the audio service with the title for the notification.
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("syvito.somaligabay.extra.TITLE", title);
                        }

                        Intent loadIntent =
                                Audio544956_PlaylistManager.createLoadIntent(this, "Audio544956_playlist.json");
                        playIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0/*flags*/));
                        // The play PendingIntent goes to the cache service, directly when bound or
                        // through a DOWNLOAD intent with AUTOPLAY true when not. A null
                        // PendingIntent shows an error toast instead.
                        autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0/*flags*/);
                        if (autoPlayIntent != null) {

                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri,
                                        false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent =
                                        new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null /*uri*/, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("syvito.somaligabay.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            } // end if

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio544956");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } // end if
                    } // end if
                } // end if
                break;

            case 12:
                // Download the track without playing it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        // Uses the bound cache service when available; otherwise the same download
                        // is requested by intent with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent =
                                    new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null /*uri*/, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("syvito.somaligabay.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } // end if
                    } // end if
                } // end if
                break;

            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    } // end if
                } // end if
                break;

            // Groups 14 and 15 both play the row and log a Play event.
            case 14:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio544956");
                break;

            case 15:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio544956");
                break;

            case 16:
                // Pause is sent only when the service plays this playlist and the row is its
                // current track. Group 17 applies the same rule to stop.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(
                            new Intent(audioService.getPauseAction(), null /*uri*/, this, audioService.getClass()));
                } // end if
                break;

            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(
                            new Intent(audioService.getStopAction(), null /*uri*/, this, audioService.getClass()));
                } // end if
                break;

            case 18:
                // Reset the playback position of the track.
                if (audioService != null && playlist != null) {
                    boolean doUpdate = false;
                    // For the playing track the service seeks to 0 and the stored progress is
                    // reset when the cache is bound. For any other row only the stored progress is
                    // reset, which needs the cache service. The rows are redrawn only if something
                    // was reset.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0 /*position*/);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0 /*position*/);
                        } // end if
                        doUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0 /*position*/);
                        doUpdate = true;
                    } // end if

                    if (doUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        } // end if
                    } // end if
                } // end if
                break;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletes the cached file through the bound service, or by a DELETE intent
                        // when unbound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent deleteIntent =
                                    new Intent("syvito.somaligabay.AudioCache.action.DELETE", null /*uri*/, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("syvito.somaligabay.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } // end if
                    } // end if
                } // end if
                break;

            default:
                return super.onContextItemSelected(item);
        } // end switch
        return true;
    } // end onContextItemSelected method

    /**
     * Records the pending request and row, then checks storage write permission. If it is missing,
     * a rationale dialog or the system prompt follows, and onRequestPermissionsResult completes
     * the request using the code passed here. If it is already granted, the sound is set at once
     * and the pending values are cleared.
     */
    private void requestRingtonePermission(final int requestCode, final int contextIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionArg = contextIndex;
        if (ContextCompat.checkSelfPermission(Audio544956.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio544956.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain why the permission is needed before requesting it.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field when Yes is
                                        // pressed, so it is the value stored at the start of this
                                        // method.
                                        ActivityCompat.requestPermissions(
                                                Audio544956.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    // No and any other button share the clearing branch with
                                    // cancel.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Fall through to default handler.
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionArg = -1;
                                        break;
                                } // end switch
                            } // end onClick
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                            } // end onCancel method
                        });

            } else {
                ActivityCompat.requestPermissions(Audio544956.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            } // end if
        } else {
            switch (requestCode) {
                case 1:
                    setAsSound(contextIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(contextIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(contextIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            } // end switch
            pendingPermissionRequest = -1;
            pendingPermissionArg = -1;
        } // end if
    } // end requestRingtonePermission method

    /**
     * The same listener serves Yes and No and tells them apart by the `which` argument. Back or a
     * tap outside goes to cancelHandler instead.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener buttonHandler, DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(Audio544956.this)
                .setMessage(question)
                .setPositiveButton(android.R.string.yes, buttonHandler)
                .setNegativeButton(android.R.string.no, buttonHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    } // end showConfirmDialog method

    /**
     * Codes 1 to 3 map to ringtone, notification and alarm for the stored row. An empty
     * grantResults array, as on a cancelled prompt, sets nothing. The pending values are cleared
     * after every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                } // end if
                break;
            case 2:
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                } // end if
                break;
            case 3:
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                } // end if
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        } // end switch
        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    } // end onRequestPermissionsResult method

    /**
     * Stores the pending request, then asks for confirmation. Yes opens the system write-settings
     * screen for this package with request code 50, which onActivityResult watches.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int contextIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionArg = contextIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the system screen for granting the write settings permission.
                                Intent writeIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeIntent.setData(Uri.parse("package:syvito.somaligabay"));
                                startActivityForResult(writeIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Fall through to default handler.
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;
                        } // end switch
                    } // end onClick
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                    } // end onCancel method
                });
    } // end requestWriteSettingsPermission

    /**
     * Before API 23 there is no runtime write-settings check, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = android.provider.Settings.System.canWrite(this);
        } // end if
        return result;
    } // end canWriteSettings method

    /**
     * On return from the settings screen (code 50) resultCode is not used. Access is checked again
     * with canWriteSettings: if granted and both pending values are set, the storage step
     * continues; otherwise the pending values are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionArg != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionArg);
                } // end if
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            } // end if
        } // end if
        super.onActivityResult(requestCode, resultCode, data);
    } // end onActivityResult method

    /**
     * A missing telephony manager counts as a phone; otherwise any phone type except
     * PHONE_TYPE_NONE does. Example: a device without telephony reports NONE and returns false.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    } // end isPhone method

    /**
     * Checks in order: mounted external storage, a playlist, a valid index, an item, not a live
     * stream, and a phone for ringtones. Each failure shows its own toast. Success sends the item,
     * the playlist folder and the sound type to SetRingtoneService, whose results come back as
     * RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsSound(final int contextIndex, final int ringtoneType) {

        // Ensure external storage is available.
        if (isStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(contextIndex)) {
                    item = playlist.getItem(contextIndex);
                } // end if
                if (item != null) {

                    // A live stream cannot be set as a sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE &&
                                !isPhone()) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // Let the service set the item as a ringtone or default sound.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("syvito.somaligabay.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } // end if
                    } // end if
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } // end if
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } // end if
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } // end if
    } // end setAsSound method

    /**
     * Maps the three RingtoneManager types to display strings and throws for any other value.
     * setAsSound only passes those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        String result;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        } // end switch
        return result;
    } // end getSoundTypeName method

    /**
     * Compares the external storage state with MEDIA_MOUNTED, so read-only or absent storage
     * returns false.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    } // end isStorageMounted method

    // Build the share text using whatever fields are available.
    private String buildShareText(AudioItem audioItem) {
        // With a title, artist, album and year are appended in brackets, comma-separated, skipping
        // empty ones. Example: title "Song", artist "A", album "B" gives "Song (A, B)". A
        // shareable URI is added after a space. Without a title only a non-empty URI is used and
        // shareability is not checked. The result is always wrapped in the listening_to string,
        // even when empty.
        String result = "";
        if (audioItem != null) {
            String part = audioItem.title;
            if (part != null && part.length() > 0) {
                String part_artist = audioItem.artist;
                String part_album = audioItem.album;
                String part_year = audioItem.year;
                boolean has_artist = (part_artist != null && part_artist.length() > 0);
                boolean has_album = (part_album != null && part_album.length() > 0);
                boolean has_year = (part_year != null && part_year.length() > 0);

                // Include the artist, album, and year if present.
                if (has_artist || has_album || has_year) {
                    part = part + " (";
                    if (has_artist) {
                        part = part + part_artist;
                        if (has_album) {
                            part = part + ", " + part_album;
                        } // end if
                        if (has_year) {
                            part = part + ", " + part_year;
                        } // end if
                    } else if (has_album) {
                        part = part + part_album;
                        if (has_year) {
                            part = part + ", " + part_year;
                        } // end if
                    } else if (has_year) {
                        part = part + part_year;
                    } // end if
                    part = part + ")";
                } // end if
                result = part;
                if (audioItem.hasShareableUri()) {
                    if (result.length() > 0) {
                        result = result + " ";
                    } // end if
                    result = result + audioItem.uri;
                } // end if
            } else {

                // No title; use the URI only.
                part = audioItem.uri;
                if (part != null && part.length() > 0) {
                    result = audioItem.uri;
                } // end if
            } // end if
        } // end if

        result = getString(R.string.listening_to, result);

        return result;
    } // end buildShareText method

    /**
     * Handles the control-bar buttons by view id. A null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int buttonID = v.getId();
            if (buttonID == R.id.play) {
                if (audioService != null) {
                    // Play gives the service this playlist at position 0 and starts the playlist's
                    // current index, or 0 with no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // Play the current track.
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null /*uri*/,
                            this /*context*/,
                            audioService.getClass());
                    playIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio544956");
                } // end if
            } else if (buttonID == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null /*uri*/, this, audioService.getClass()));
                } // end if
            } else if (buttonID == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null /*uri*/, this, audioService.getClass()));
                } // end if
            } else if (buttonID == R.id.prev) {
                // When the service plays this playlist, previous and next go to the service.
                // Otherwise only the local current index moves and the rows are redrawn, with no
                // playback.
                if (isQueueActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null /*uri*/, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    } // end if
                } else {
                    Toast.makeText(Audio544956.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } // end if
            } else if (buttonID == R.id.next) {
                if (isQueueActive()) {
                    startService(new Intent(audioService.getNextAction(), null /*uri*/, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    } // end if
                } else {
                    Toast.makeText(Audio544956.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } // end if
            } else if (buttonID == R.id.indicator_shuffle) {

                // Toggle the shuffle mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Shuffle toggles between SEQUENTIAL and SHUFFLE and confirms with a toast.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                } // end if
            } else if (buttonID == R.id.indicator_repeat) {

                // Cycle through the repeat modes.
                Playlist.RepeatMode mode = getRepeatMode();

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
                // each step.
                switch (mode) {

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;

                } // end switch
            } // end if
        } // end if
    } // end onClick method

    /**
     * Expands the refresh item's action view. When the menu has not been built yet, the request is
     * kept in startProgressWhenReady for onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Start once the menu item exists.
            startProgressWhenReady = true;
        } // end if
    } // end startRefreshAnimation method

    /**
     * Collapses the action view when it exists and always drops any deferred start request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        } // end if
        startProgressWhenReady = false;
    } // end stopRefreshAnimation method

    /**
     * Looks up the seek bar again on every call and does nothing without one. Only when the
     * service is playing this playlist are the controls enabled and filled from it; otherwise
     * everything resets to the idle state and the rows are redrawn.
     */
    private void updatePlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isQueueActive()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when no title view is cached, no
                    // title was set, or the title is the no_track placeholder, so newer text from
                    // broadcasts is not overwritten.
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    } // end if

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0 /*position*/);
                        setCurrentTimeText("0:00");
                    } // end if

                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows "0:00".
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    } // end if

                    // If the player is still playing, perform another update in a second.
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress loop while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    } // end if
                } else {
                    seekBar.setProgress(0 /*position*/);
                } // end if

                // A new listener is attached on every refresh, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int newPosition, boolean fromUser) {

                        // Only user drags act. The service seeks only while it plays this
                        // playlist, but the time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isQueueActive()) {
                                audioService.seekTo(newPosition);
                            } // end if
                            setCurrentTimeText(TimeFormatter.format(newPosition));
                        } // end if
                    } // end onProgressChanged

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false /*playing*/);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                } // end if
            } // end if
        } // end if
    } // end updatePlaybackUi method

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than maxAgeMilliseconds.
     * The receiver adopts the list on PLAYLIST_LOADED and starts an expand on PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(final long maxAgeMilliseconds) {
        Intent intent = new Intent("syvito.somaligabay.Audio544956.PlaylistManager.action.LOAD", null, this, Audio544956_PlaylistManager.class);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio544956_playlist.json");
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    } // end startPlaylistLoad method

    /**
     * The playlist reaches the manager through the static setter, not the intent, so it must be
     * set before the SAVE request is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("syvito.somaligabay.Audio544956.PlaylistManager.action.SAVE", null, this, Audio544956_PlaylistManager.class);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio544956_playlist.json");
        Audio544956_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    } // end savePlaylist method

    /**
     * Exactly one of the two buttons is visible. Pause shows only when playing and the service's
     * queue is this playlist. Example: the service plays another activity's list, so this screen
     * still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {

        // If this playlist is playing, show the pause button and hide the play button, else vice-versa.
        boolean playbackActive = (playing && isQueueActive());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playbackActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            } // end if
        }// end if

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playbackActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            } // end if
        }// end if
    } // end updatePlayPauseButtons method

    /**
     * SHUFFLE keeps the current image and tints it primary. SEQUENTIAL and any other value reset
     * the shuffle image and tint it secondary.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button =
                (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    // Fall through to the default case below.
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            } // end switch
        } // end if
    } // end updateShuffleIndicator method

    /**
     * ONE_TRACK shows the repeat-one image; ALL_TRACKS and OFF show the plain repeat image. Active
     * modes use the primary tint and OFF the secondary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // setColorFilter replaces any earlier filter, so the primaryTint call that
                    // follows decides the final color.
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    // Fall through to the default case below.
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;

            } // end switch
        } // end if
    } // end updateRepeatIndicator method

    /**
     * Ignores null or empty text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {

            // Reuse one toast so that frequent messages replace each other.
            if (toast == null) {
                // Created with empty text and short duration; later calls only change the text and
                // show it again.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            } // end if
            if (toast != null) {
                toast.setText(text);
                toast.show();
            } // end if
        } // end if
    } // end showToast method

    /**
     * Finds the view on first use and does nothing if the layout lacks it. setCurrentTimeText
     * below works the same way.
     */
    private void setTotalTimeText(String message) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        } // end if
        if (totalTimeView != null) {
            totalTimeView.setText(message);
        } // end if
    } // end setTotalTimeText method

    private void setCurrentTimeText(String message) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        } // end if
        if (currentTimeView != null) {
            currentTimeView.setText(message);
        } // end if
    } // end setCurrentTimeText method

    /**
     * statusText is updated even when no title view exists, so it is still saved in the bundle and
     * compared with the no_track placeholder elsewhere.
     */
    private void setTitleText(String message) {
        statusText = message;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        } // end if
        if (titleView != null) {
            titleView.setText(message);
        } // end if
    } // end setTitleText method

    /**
     * Needs a cached current-time view. Stopping leaves the view visible, whatever phase the blink
     * was in.
     */
    private void stopBlink() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        } // end if
    } // end stopBlink method

    // Dialogs
    void loadTrackInfo(AudioItem item, ShoutcastInfo shoutcast) {
        // Fills the dialog fields from a live-stream result and swaps the progress dialog for the
        // info dialog. The work is posted to the UI thread so it can run from a task callback. The
        // pending task and item are cleared right away.
        final AudioItem item_final = item;
        final ShoutcastInfo shoutcast_final = shoutcast;
        pendingInfoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Audio544956.this.removeDialog(3);
                    // ShoutcastInfo.empty() is compared by reference, so only the exact empty
                    // instance skips the status block.
                    if (shoutcast_final != null && shoutcast_final != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, two line
                        // breaks, then the song title. Without one it is the item title alone.
                        if (shoutcast_final.getSongTitle().length() > 0) {
                            trackInfoTitle = item_final.title + separator + separator + shoutcast_final.getSongTitle();
                        } else {
                            trackInfoTitle = item_final.title;
                        } // end if
                        // Status text is five lines: online when status is non-zero, otherwise
                        // offline, then current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        trackInfoShoutcast = getString(
                                (shoutcast_final.status != 0) ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                separator +
                                getString(
                                        R.string.metadata_current_listeners,
                                        shoutcast_final.currentListeners,
                                        shoutcast_final.uniqueListeners) +
                                separator +
                                getString(
                                        R.string.metadata_peak_listeners,
                                        shoutcast_final.peakListeners) +
                                separator +
                                getString(
                                        R.string.metadata_max_listeners,
                                        shoutcast_final.maxListeners) +
                                separator +
                                getString(
                                        R.string.metadata_bitrate,
                                        shoutcast_final.bitrate);
                    } else {
                        trackInfoTitle = item_final.title;
                        trackInfoShoutcast = "";
                    } // end if
                    // Artist, album and year are blanked so onPrepareDialog hides those sections.
                    // Showing dialog 2 then fills the view from these fields.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item_final.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio544956.this.showDialog(2);
                    hasNewNowPlaying(item_final.uri);
                } // end run
            });
        } // end if
    } // end loadTrackInfo

    // True if the stream URL is not the one that last failed to provide info.
    private boolean hasNewNowPlaying(String streamUrl) {
        // A null URL returns false, as does the URL that last failed.
        boolean hasNew = (streamUrl != null && !streamUrl.equals(lastBad7Html));
        return hasNew;
    } // end hasNewNowPlaying method

    /**
     * Dialog 2 is the track info dialog; its view is kept in trackInfoView and its OK button or
     * cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog. Other ids go
     * to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog result = null;

        switch (id) {
            case 2:
                trackInfoView =
                        LayoutInflater.from(this)
                                .inflate(R.layout.audio_track_info, null /*parent*/);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            } // end onClick
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            } // end onCancel
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog =
                        new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling dialog 3 stops the running task, drops the pending item and removes
                // the dialog, so the next showDialog(3) creates it anew. Nothing happens if no
                // task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingItem = null;
                            Audio544956.this.removeDialog(3);
                        } // end if
                    } // end onCancel method
                });
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        } // end switch
        return result;
    } // end onCreateDialog method

    /**
     * Runs on every show. For dialog 2 it copies the fields into the view. For dialog 3 it starts
     * the info fetch for pendingItem, so each showing, including after recreation, begins a new
     * fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each section follows one pattern: heading, separator and text are all shown when
                // the field is non-empty and all hidden otherwise. The title alone falls back to a
                // "no title" string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null &&
                                trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(
                                    getString(R.string.track_has_no_title));
                        } // end if
                    } // end if
                    View artistTextView =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistSeparator =
                            trackInfoView.findViewById(R.id.artist_line);
                    textView =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0) {
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.VISIBLE);
                        } // end if
                        if (artistSeparator != null) {
                            artistSeparator.setVisibility(View.VISIBLE);
                        } // end if
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        } // end if
                    } else {
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        } // end if
                        if (artistSeparator != null) {
                            artistSeparator.setVisibility(View.GONE);
                        } // end if
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        } // end if
                    } // end if

                    View albumTextView =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumSeparator =
                            trackInfoView.findViewById(R.id.album_line);
                    textView =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0) {
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.VISIBLE);
                        } // end if
                        if (albumSeparator != null) {
                            albumSeparator.setVisibility(View.VISIBLE);
                        } // end if
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        } // end if
                    } else {
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        } // end if
                        if (albumSeparator != null) {
                            albumSeparator.setVisibility(View.GONE);
                        } // end if
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        } // end if
                    } // end if

                    View yearTextView =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearSeparator =
                            trackInfoView.findViewById(R.id.year_line);
                    textView =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0) {
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.VISIBLE);
                        } // end if
                        if (yearSeparator != null) {
                            yearSeparator.setVisibility(View.VISIBLE);
                        } // end if
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        } // end if
                    } else {
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        } // end if
                        if (yearSeparator != null) {
                            yearSeparator.setVisibility(View.GONE);
                        } // end if
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        } // end if
                    } // end if
                    View shoutcastTextView =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastSeparator =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    textView =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        } // end if
                        if (shoutcastSeparator != null) {
                            shoutcastSeparator.setVisibility(View.VISIBLE);
                        } // end if
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        } // end if
                    } else {
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        } // end if
                        if (shoutcastSeparator != null) {
                            shoutcastSeparator.setVisibility(View.GONE);
                        } // end if
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        } // end if
                    } // end if
                    View descriptionTextView =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionSeparator =
                            trackInfoView.findViewById(R.id.description_line);
                    textView =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.VISIBLE);
                        } // end if
                        if (descriptionSeparator != null) {
                            descriptionSeparator.setVisibility(View.VISIBLE);
                        } // end if
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the view has been laid out.
                            ScrollView infoScrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (infoScrollView != null) {
                                final ScrollView scroll = infoScrollView;
                                infoScrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    } // end run
                                }); // end Runnable / post
                            } // end if
                        } // end if
                    } else {
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        } // end if
                        if (descriptionSeparator != null) {
                            descriptionSeparator.setVisibility(View.GONE);
                        } // end if
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        } // end if
                    } // end if
                } // end if
                break;
            // Live streams are queried with StreamInfoTask unless their URI is the one that last
            // failed, which gets empty info at once. Other items go through AssetInfoTask or
            // RemoteInfoTask. With no pending item, a failure toast is shown and the dialog
            // removed.
            case 3:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        if (hasNewNowPlaying(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.ResultCallback callback = new StreamInfoTask.ResultCallback() {
                                @Override
                                public void onResult(ShoutcastInfo info) {
                                    loadTrackInfo(item, info);
                                }

                                // Recording the URI makes later requests for this stream skip the
                                // network and show empty info.
                                @Override
                                public void onError(String html, int code) {
                                    // Skip this stream on later requests during this activity's lifetime.
                                    lastBad7Html = item.uri;
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingInfoTask = task;
                            task.execute(item.uri/*urls*/);

                        } else {
                            loadTrackInfo(item, ShoutcastInfo.empty());
                        } // end if
                    } else {
                        pendingItem = item;
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                pendingInfoTask = null;
                                pendingItem = null;
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        new TrackInfoCallback(Audio544956.this, item).onTrackInfo(info);
                                    } // end run
                                }); // end Runnable / post
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingInfoTask = task;
                            try {
                                String url = item.uri;
                                // Asset paths are prefixed with the playlist folder when it is
                                // non-empty. Example: folder "Audio544956/playlist_33" and uri
                                // "a.mp3" open "Audio544956/playlist_33/a.mp3".
                                String folder = (playlist != null ? playlist.folder : null);
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                } // end if
                                task.execute(getAssets().openFd(url));
                            } catch (IOException ioe) {
                                // If the asset cannot be opened, the pending state is cleared and
                                // an error toast replaces the progress dialog.
                                ioe.printStackTrace();
                                pendingInfoTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(Audio544956.this,
                                                    R.string.error_getting_audio_playback_info, Toast.LENGTH_LONG).show();
                                            Audio544956.this.removeDialog(3);
                                        } // end run
                                    }); // end Runnable / post
                                } // end if
                            } // end try
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            pendingInfoTask = task;
                            task.execute(item.uri/*urls*/);
                        } // end if
                    } // end if
                } else {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Audio544956.this,
                                        R.string.getting_track_info_failed, Toast.LENGTH_LONG).show();
                                Audio544956.this.removeDialog(3);
                            } // end run
                        }); // end Runnable / post
                    } // end if
                } // end if
                break;
            default:
                break;
        } // end switch
    } // end onPrepareDialog method

    // Hands the given playlist to the audio service, keeping the service's current track if it is in the new list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service list whose contents differ from the new list and whose identity does not match
        // it is left alone: the method returns before setPlaylist. Callers assign the playlist
        // field before calling, so the isEqualTo check compares the service's list against the new
        // one.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    } // end if

                    // Set the current item to the currently playing item if any.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // The playing item is found in the new list first by identity, then by URI.
                    // Example: the item at index 2 of the old list that sits at index 5 in the new
                    // one makes 5 current. An index that is not valid leaves the current index
                    // unchanged.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            } // end if
                        } else {
                            currentIndex = -1;
                        } // end if
                    } // end if
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    } // end if
                } // end if
                // The player state is copied whenever the service had a playlist, and the service
                // then takes the new list from position 0.
                newPlaylist.playerState = audioService.getState();
            } // end if

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        } // end if
    } // end syncServicePlaylist method

    /**
     * Fixed answers for the superclass: "Audio" as the analytics type, no custom window color, not
     * a detail screen, and the toolbar enabled.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    } // end isToolbarEnabled

    /**
     * Empty override; the superclass's version is not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"syvito.somaligabay.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "syvito.somaligabay.SetRingtoneService.ERROR".equals(action);
            } // end if
        } // end onReceive method
    } // end SetRingtoneReceiver


    /**
     * Applies the playlist manager's results: LOADED and EXPANDED adopt the manager's playlist,
     * NOT_LOADED starts an expand, and ERROR stops the animation when expanding failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // autoPlay is computed before the playlist field is replaced, so it compares the
            // service's list with the old local list. A service with no list also counts.
            String action = intent.getAction();

            // Give the new playlist to the service if it has none or is playing this one.
            boolean autoPlay =
                    audioService != null &&
                            (audioService.getPlaylist() == null ||
                                    audioService.getPlaylist().isSamePlaylist(playlist));
            if ("syvito.somaligabay.Audio544956.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // The modes are read before the field changes, because without preferences
                // getRepeatMode and getShuffleMode fall back to the current playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio544956_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The loaded list takes the current modes, is synced to the service and the
                    // adapter, and is saved again. It is handed to the service when autoPlay held,
                    // and blinking resumes if the service is paused on it.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    } // end if
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isQueueActive()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTask != null) {
                                    blinkTask.start();
                                } // end if
                            } // end if
                        } // end if
                    } // end if
                } // end if
            } else if ("syvito.somaligabay.Audio544956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("syvito.somaligabay.Audio544956.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio544956_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Same adoption as LOADED, but without saving, since the expand request asked
                    // the manager to save afterwards. The refresh animation stops whether or not a
                    // playlist arrived.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    } // end if
                } // end if

                stopRefreshAnimation();
            } else if ("syvito.somaligabay.Audio544956.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("syvito.somaligabay.Audio544956.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // The status extra is parsed with PlaylistStatus.valueOf. Only ERROR_EXPANDING
                    // acts, by stopping the refresh animation.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(error);
                    switch (errorStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    } // end switch
                } // end if
            } // end if
        } // end onReceive method
    } // end PlaylistManagerReceiver


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        } // end onReceive method
    } // end AudioCacheServiceReceiver


    /**
     * Receiver for broadcast intents sent by AudioService about its state, the playback
     * position, the now playing text, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every audio service broadcast is ignored unless the service is playing this activity's
         * playlist, so another screen's playback does not change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isQueueActive()) {
                return;
            } // end if

            if ("syvito.somaligabay.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("syvito.somaligabay.extra.STATE");
                intent.getIntExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                // The state extra is parsed with valueOf, which throws for a null or unknown name.
                // Preparing shows the service's title, the pause button and a zero position.
                // Stopped resets position and buttons and blanks a real title. Playing runs a full
                // refresh, which restarts the progress loop. Paused shows play and starts
                // blinking.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        } // end if
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0 /*seekPosition*/);
                        } // end if
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        } // end if
                        if (seekBar != null) {
                            seekBar.setProgress(0 /*position*/);
                        } // end if
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        } // end if
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        } // end if
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the adapter can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                } // end if
            } else if ("syvito.somaligabay.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0; nothing changes without a seek bar.
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("syvito.somaligabay.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } // end if
            } else if ("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String message =
                        intent.getStringExtra("syvito.somaligabay.extra.NOW_PLAYING_TEXT");
                // Missing text shows the no_track placeholder. While the service is stopped, real
                // text is replaced by an empty title, unless the title is already the placeholder.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    // Clear the title while stopped.
                    message = "";
                } // end if
                setTitleText(message);
            } else if ("syvito.somaligabay.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("syvito.somaligabay.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("syvito.somaligabay.extra.ERROR_MESSAGE");
                // Error text replaces the title; a missing message leaves the title as it was.
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                } // end if
            } // end if
        } // end onReceive method
    } // end AudioServiceReceiver

    // Cache Sync
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Must be assigned before execute, since doInBackground reads it without a null check.
         */
        Audio544956 owner;

        /**
         * Walks the playlist and reconciles each cache entry with the network policy and playback
         * state, stopping early when cancelled. It returns true if any entry changed. A retained
         * entry stays retained only if caching is allowed and its file exists. A downloaded entry
         * becomes retained under the same test, or is reset to NONE.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean autoDownload = NetworkState.isCacheAllowed();
                boolean resumeDownloads = NetworkState.isAvailable();
                if (owner.audioService != null) {
                    boolean isCurrentAudioList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // Outside the active list, AudioItem.empty() stands for the current item so no
                    // row matches the current track.
                    AudioItem currentItem =
                            (isCurrentAudioList ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    int itemCount = owner.playlist.size();

                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        } // end if
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        } // end if
                        String from = item.uri;
                        boolean isCurrentTrack = item.isSameTrack(currentItem);
                        if (owner.audioCacheService.hasEntry(from)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(from);
                            if (cacheItem.retain) {
                                if (!(autoDownload && owner.isCachedFile(cacheItem.fileName))) {
                                    owner.audioCacheService.setRetain(from, false);
                                    result = true;
                                } // end if
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (autoDownload && owner.isCachedFile(cacheItem.fileName)) {
                                    owner.audioCacheService.setRetain(from, true);
                                } else {
                                    owner.audioCacheService.setStatus(from, CacheItem.CacheState.NONE);
                                } // end if
                                result = true;
                            } // end if
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads resume only with a network available and only for
                            // downloadable, non-live items. Entries marked PLAYING or STREAMING
                            // that are not the active current track are set to STOPPED.
                            if (resumeDownloads && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable()) {
                                    if (!item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    } // end if
                                } // end if
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!isCurrentAudioList || !isCurrentTrack) {
                                    owner.audioCacheService.setStatus(from, CacheItem.CacheState.STOPPED);
                                    result = true;
                                } // end if
                            } // end if
                        } // end if

                        // The current track's status follows the playback state.
                        if (isCurrentAudioList) {
                            // The current track's entry then follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged when
                            // stopped.
                            if (isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(from, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(from, CacheItem.CacheState.PLAYING);
                                    } // end if
                                    result = true;

                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(from, CacheItem.CacheState.PAUSED);
                                    result = true;
                                } // end if
                            } // end if
                        } // end if
                    } // end for
                } else {

                    // The audio service is not bound but the cache service is.
                    // Update the retained and downloaded items.
                    int itemCount = owner.playlist.size();

                    // Without the audio service only the retain and downloaded rules apply; queue
                    // and playback states are left as they are.
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        } // end if
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        } // end if
                        String from = item.uri;
                        if (owner.audioCacheService.hasEntry(from)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(from);
                            if (cacheItem.retain) {
                                if (autoDownload && owner.isCachedFile(cacheItem.fileName)) {
                                    // Nothing changes for this entry, so the loop moves on without
                                    // marking a result.
                                    continue;
                                } else {
                                    owner.audioCacheService.setRetain(from, false);
                                } // end if
                                result = true;
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (autoDownload && owner.isCachedFile(cacheItem.fileName)) {
                                    owner.audioCacheService.setRetain(from, true);
                                } else {
                                    owner.audioCacheService.setStatus(from, CacheItem.CacheState.NONE);
                                } // end if
                                result = true;
                            } // end if
                        } // end if
                    } // end for
                } // end if
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            } // end if

            return result;
        } // end doInBackground method

        /**
         * The result is unboxed from the Boolean returned by doInBackground. Rows are redrawn only
         * if the task was not cancelled, something changed and the list still exists.
         */
        @Override
        protected void onPostExecute(Object result2) {
            Boolean result = (Boolean) result2;
            if (!isCancelled() && result && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    } // end CacheSyncTask class

    /**
     * Fills in and shows the track info dialog once track info has been fetched.
     */
    static final class TrackInfoCallback implements TrackInfoListener {

        /**
         * Removes the progress dialog, fills the owner's fields from the result and shows dialog 2
         * last, so onPrepareDialog sees the new values. A null result blanks artist, album and
         * year, which hides those sections.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            owner.removeDialog(3);
            owner.pendingInfoTask = null;
            owner.trackInfoTitle = item.title;
            if (trackInfo != null) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            }
            else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.pendingItem = null;
            owner.showDialog(2);
        }

        /**
         * Both are set once by the constructor. The owner is the activity whose fields and dialogs
         * are updated.
         */
        final Audio544956 owner;
        final AudioItem item;
        TrackInfoCallback(final Audio544956 owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }
    }

    /**
     * Closes the progress dialog and reports that track info could not be fetched.
     */
    static final class TrackInfoErrorTask implements Runnable {

        /**
         * Removes the progress dialog and shows a long toast. It does not clear the owner's
         * pending task or item.
         */
        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio544956 owner;
        TrackInfoErrorTask(final Audio544956 owner) {
            this.owner = owner;
        }
    }

    /**
     * Shows the track info dialog with only the item's own title and description.
     */
    static final class TrackInfoFallbackTask implements Runnable {

        /**
         * Builds the info dialog from the item alone: title and description, with every other
         * section blanked so it is hidden.
         */
        @Override
        public final void run() {
            // Unlike TrackInfoCallback, this clears the pending item before the fields are filled.
            // The scroll is reset after them.
            owner.removeDialog(3);
            owner.pendingInfoTask = null;
            owner.pendingItem = null;
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }

        /**
         * The owner receives the fields and dialog calls; the item supplies the title and
         * description.
         */
        final Audio544956 owner;
        final AudioItem item;
        TrackInfoFallbackTask(final Audio544956 owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }
    }
} // end Audio544956 class
