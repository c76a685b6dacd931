/*
 * Shows one playlist of tracks and controls its playback through a bound AudioService. onCreate
 * builds the playlist directly from resource arrays, or asks Audio48800_PlaylistManager to load or
 * expand it; later PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts replace the playlist field.
 * onStart binds the audio service and registers three local broadcast receivers, and onStop
 * unbinds and unregisters them. Commands go to the service as intents, and its state, position,
 * now-playing text and errors come back as broadcasts that drive the seek bar, time labels, title
 * and play/pause buttons. Shuffle and repeat modes persist in shared preferences, and ringtone
 * actions pass through storage and write-settings permission steps before SetRingtoneService is
 * started.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

/**
 * The activity is its own click listener for the player buttons, and its own item-click and
 * context-menu listener for the PlaylistAdapter. The adapter is built in refreshPlaylistAdapter
 * with this activity passed three times.
 */
public class Audio48800 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Delegates to the static ParentChecker shared by every instance of this class, using the key
     * "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    private static boolean initialized = true;

    /**
     * Static, so every instance of this activity uses the same checker object.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Reads the parent class names from the activity_000_classes string-array resource on each
     * call.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio48800_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Supplies the audio_main layout as the screen content. The view lookups in onCreate rely on
     * this layout being in place.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Set from a non-negative swatch in onToolbarSwatchReady and used as the music controls
     * background.
     */
    private int toolbarSwatchColor;
    /**
     * Created and registered in onStart, then unregistered and set back to null in onStop. The
     * null check in onStart keeps it from being registered twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation, and updatePlayerUi and the receivers compare it with the no_track string
     * to decide whether to overwrite the title.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Filled in onServiceConnected from the binder, and cleared only in onDestroy. Every caller
     * checks it for null, because commands can arrive before the bind completes.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts, and
     * removed in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * The view inflated for dialog 2 in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onPrepareDialog restores it with a posted
     * scrollTo, and each newly loaded result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * This field and the five below fill the sections of dialog 2. A null or empty value hides
     * that section's heading, line and text. All six survive recreation through the saved instance
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information is being fetched. Non-null means progress dialog 3 is in flight.
     * It is saved as a parcelable so a recreated activity knows a fetch was running, and it is
     * cleared when a result arrives or the fetch is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running info lookup (stream, asset or remote task). It is cancelled in onDestroy and
     * when the progress dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Records a stream URI whose lookup failed with code -1 or -3. A later request for the same
     * URI skips the network task and shows empty stream data. It is written from a task callback
     * and read on the UI thread, and volatile makes those writes visible across threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must be expanded by the playlist manager. In that case the
     * playlist arrives asynchronously through broadcasts, onStop saves it, and onRestart reloads
     * or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshPlaylistAdapter and onServiceConnected start track 0. onCreate sets it to
     * false.
     */
    private boolean autoPlayPending;
    /**
     * Set to true when the framework asks to retain a non-configuration instance, and to false in
     * every onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation request made before the refresh menu item exists.
     * onCreateOptionsMenu starts the animation once the item is found. It is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True from showDialog(2) until that dialog is confirmed or cancelled. It is saved so the
     * scroll offset is only captured while the dialog is open.
     */
    boolean showingTrackInfo;
    /**
     * -1 means not yet set. onCreate replaces it with AppInfo.getAppId, and it is passed to
     * AppInfo.getAppName to build the fallback share text.
     */
    int defaultTint = -1;
    /**
     * The list this screen shows. It is replaced by the manager's playlist on LOADED or EXPANDED
     * broadcasts. When the bound service already holds a list with the same identity,
     * onServiceConnected replaces it with the service's object.
     */
    private Playlist playlist;
    private MetadataLoader adController;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The ringtone request (menu type 1 to 3) waiting on a permission. It is carried across the
     * rationale dialog, the settings screen and the permission result, and -1 means nothing is
     * pending. The next field holds the matching track index.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrackId = -1;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Overwritten in each onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Cancelled and set to null in onStop.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheService audioCacheService;
    /**
     * A single Toast reused by showToast, so quick repeated toggles replace the shown text instead
     * of queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Placeholder colours until applyThemeColors derives them from the toolbar theme or the swatch
     * ink colour. Primary tints the active controls, and secondary tints the idle shuffle and
     * repeat icons.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected. bindPending is set as soon as bindService
     * is called, so a second onStart before the connection arrives does not bind again. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These five flags start false here. While false, the context menu leaves out the ringtone,
     * notification, alarm and share entries, and the options menu removes its share item.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;
    /**
     * Flipped on every run of the blink runnable. It decides whether the next run shows or hides
     * the current-time label.
     */
    private boolean trackInfoBlinkVisible = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread. Runnables
     * posted to it from task callbacks therefore touch dialogs and views on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * The AutoPlayTrack extra from the launching intent, read only on first creation. It is
     * consumed once by refreshPlaylistAdapter or onServiceConnected and then reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * The display rotation recorded in onCreate, or -1 when no display is available.
     */
    private int lastRotation = -1;

    /**
     * Builds the controls, restores saved state and then decides where the playlist comes from.
     * Restoring comes first because flags such as showingTrackInfo and playlistExpandable change
     * the load request made below.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio48800_activity_title);
        // The optional controls stub is inflated with the music_controls layout. If inflation
        // yields nothing, the stub is hidden.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // taking a new one.
            musicControlsStub.setInflatedId(-1);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Each control is optional. A failed lookup is skipped, so a layout without a button still
        // works, and the fields are reused if they were already set.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is not null-checked here or in later calls such as playTrack and
        // updatePlayerUi, so audio_main must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolves the -1 placeholder only once per instance.
        if (defaultTint == -1) {
            defaultTint = AppInfo.getAppId(this);
        }

        // Set when a track info fetch was running at save time. The load request below then passes
        // 0 instead of the 24 hour age.
        boolean showProgress = false;
        // A non-null bundle means recreation. Every key read here is written by
        // onSaveInstanceState, and getString yields null for a missing key.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showProgress = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back on the control bar before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read only on first creation, so rotating the screen does not trigger the auto-play a
        // second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If the manager is already loading or expanding for this screen, no new request is sent.
        // The result arrives through PlaylistManagerReceiver once onStart registers it.
        if (!Audio48800_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio48800_track_types, R.array.Audio48800_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The MAX_AGE_MILLISECS extra is 0 while track info is shown or being fetched.
                // Otherwise it is 86,400,000 ms, which is 24 hours.
                requestPlaylistLoad(showingTrackInfo || showProgress ? 0L : 86400000L);
            } else {
                // A list that needs no expansion is built synchronously from the four resource
                // arrays. It takes the stored shuffle and repeat modes and is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio48800/playlist_5";
                Playlist.PlaylistExpander tracksExpander =
                    expander.fromResources(this, R.array.Audio48800_track_files, R.array.Audio48800_track_titles,
                        R.array.Audio48800_track_descriptions, R.array.Audio48800_track_types);
                tracksExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                // The class name is the playlist id, and the same id is set in expandPlaylist, so
                // both build paths give this screen's list the same identity.
                tracksExpander.id = getClass().getName();
                playlist = tracksExpander.build();

                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start both flags are computed here. After recreation the restored values
            // are kept.
            if (savedInstanceState == null) {
                playlistExpandable =
                    needRefreshAction =
                        Playlist.isExpandable(this, R.array.Audio48800_track_types, R.array.Audio48800_track_files);
            }
            // Restarts the refresh animation for an expansion that outlived the previous instance.
            if (Audio48800_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is sampled once per creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the primary colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * With -1 the primary colour comes from the toolbar theme attribute, and if that theme is
     * absent the current primaryColor is kept. Any other value is used directly, as with the ink
     * colour from onToolbarSwatchReady. Primary tints play, pause, previous, next and the title
     * and time labels, while secondary tints the shuffle and repeat icons.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = toolbarColor;
        }

        // Secondary defaults to primary, so without a toolbar theme both icon groups get the same
        // tint.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // SRC_IN paints the filter colour wherever the icon has pixels and keeps the icon's alpha,
        // so each icon shows in a single colour.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
                prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
                next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the secondary tint. updateShuffleButton and
        // updateRepeatButton switch them to primary when a mode is active.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
                shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
                repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * A swatch of -1 leaves the control bar background alone. The colours are reapplied with
     * inkColor either way, and an inkColor of -1 falls back to the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int inkColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColors(inkColor);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Left empty, and the base implementation is not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Runs before every visible period. It binds the service, registers receivers and redraws the
     * player, and onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding uses the START action with PLAYER_TYPE 0. The connection callback fills
        // audioService asynchronously.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent serviceIntent = new Intent("syvito.somaligabay.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // All three receivers go through LocalBroadcastManager, so only broadcasts sent within
        // this app's process reach them. Each is guarded by a null check, so it is registered once
        // per start.
        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("syvito.somaligabay.broadcast.STATE_CHANGED");
            filter.addAction("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("syvito.somaligabay.broadcast.POSITION_CHANGED");
            filter.addAction("syvito.somaligabay.broadcast.TRACK_CHANGED");
            filter.addAction("syvito.somaligabay.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("syvito.somaligabay.SetRingtoneService.RINGTONE_SET");
            filter.addAction("syvito.somaligabay.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("syvito.somaligabay.Audio48800.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("syvito.somaligabay.Audio48800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("syvito.somaligabay.Audio48800.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("syvito.somaligabay.Audio48800.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("syvito.somaligabay.Audio48800.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // If the service has not connected yet, audioService is null and this draws the disabled
        // state with the no_track title. onServiceConnected redraws later.
        updatePlayerUi();
    }

    /**
     * Runs only when coming back from stopped. For expandable lists it refreshes ads and acts on
     * the stored manager status: EXPANDED runs the expansion again, and SAVED reloads the file
     * with a 24 hour age limit. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio48800_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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

    /**
     * Saves the list scroll position, player state and current track on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Cleared on each pause. onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The order matters: the playlist is saved while it is still intact, then background work, the
     * service binding and the receivers are released.
     */
    @Override
    public void onStop() {
        super.onStop();

        // A save is skipped while the manager is still saving or expanding.
        if (playlistExpandable) {
            if (!Audio48800_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // cancel(true) may interrupt the cache task's background thread, and onPostExecute will
        // not run for a cancelled task.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Clearing bindPending together with serviceBound lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Forgetting these cached views makes updatePlayerUi look them up again. A null
        // trackTitleText also makes updatePlayerUi refresh the title from the service.
        trackTitleText = null;
        seekBar = null;

        stopTitleBlink();
        stopRefreshAnimation();
    }

    /**
     * Cancels any info lookup before teardown, so no result is posted to a dead activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Records that the activity is being kept across a configuration change, then defers to the
     * base class for the returned object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only written while a fetch is running. Its presence makes the recreated activity pass 0
        // as the load age.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is open. Otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollview = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollview != null) {
                trackInfoScrollY = trackInfoScrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts an asynchronous expansion of the resource arrays. The result comes back as a
     * PLAYLIST_EXPANDED or ERROR broadcast, and either one stops the refresh animation started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("syvito.somaligabay.Audio48800.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio48800_PlaylistManager.class);

        // This shell list is built without fromResources. It carries only the folder, modes and
        // id, and is published through setCurrentPlaylist before the service is started.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio48800/playlist_5";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Playlist playlist = expander.build();
        // Static hand-off: the manager's current playlist is replaced before the EXPAND intent is
        // sent.
        Audio48800_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID", R.array.Audio48800_track_files);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio48800_track_titles);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio48800_track_descriptions);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio48800_track_types);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio48800_playlist.json");
        // With SAVE_AFTER_EXPANDING set, the expanded list is written to Audio48800_playlist.json,
        // so the PLAYLIST_EXPANDED handler does not save again.
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list view and carries out any pending auto-play. It does
     * nothing without a recycler view.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with the audio_list_row_audio48800 row layout. Later
        // calls only swap the playlist, so the list keeps its adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio48800));
        } else {
            PlaylistAdapter audioListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the index saved by saveListState, or 0 if none was saved.
        restoreListScrollPosition();

        if (playlist != null && audioService != null) {
            boolean alreadyPlayingSame;

            // An explicit auto-play index wins over the pending flag. For example, a launch with
            // AutoPlayTrack 3 while the service is stopped plays track 3 and resets the index to
            // -1.
            if (autoPlayTrackIndex >= 0) {
                alreadyPlayingSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // A track starts only when the service is stopped, or paused on a different
                // playlist. A paused session of this same list is left to resume on its own.
                if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlayingSame)) {
                    playTrack(autoPlayTrackIndex);
                }

                // The index is consumed even if nothing was started, so it never fires twice.
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                alreadyPlayingSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlayingSame)) {
                    playTrack(0);
                }
            } else {
                // With nothing to auto-play, the method returns without touching autoPlayPending.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio48800");
        }
    }

    /**
     * Makes index the current track and asks the service to play it. The item is looked up through
     * the adapter, so the recycler view must exist. Nothing is sent when that lookup or
     * audioService is null, although the playlist's current index has already moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The adapter's items come from the same playlist, so index refers to the same entry in
        // both.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // A new play starts from position 0 with auto-resume off.
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlayerUi fetch the new now-playing text.
            trackTitleText = null;

            // If the service is not yet bound, the play intent is reused to bind, and
            // onServiceConnected then redraws the UI. Otherwise the UI is redrawn now.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * A named file opened with mode 0 (private), shared by every screen that uses this name. It
     * holds REPEAT_MODE and PLAYLIST_MODE. The activity's own preference file holds list state
     * instead.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("syvito.somaligabay.AudioActivity", 0);
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, the local playlist, the indicator
     * and the stored preference. A null or empty message suppresses the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatButton(repeatMode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously, so a following getRepeatMode already reads the new
                // value.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null here. Toolbar button clicks pass a confirmation string.
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's copy, updates the
     * indicator and stores the choice under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // Choosing SHUFFLE reorders the local list immediately. Switching back to SEQUENTIAL
            // only sets the mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // the service's copy is only reshuffled when it differs from this activity's playlist
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        // The indicator reflects the requested mode even when no playlist exists yet.
        updateShuffleButton(shuffleMode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * The stored preference wins. getSavedRepeatMode falls back to OFF when nothing is stored, so
     * the playlist, service and OFF fallbacks here are reached only when getAudioPreferences
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored preference, then the playlist, then the service,
     * then SEQUENTIAL. In practice the preference default of SEQUENTIAL covers the first-run case.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Enum valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
     * name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null
            ? Playlist.RepeatMode.valueOf(
                preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
            : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode =
            preferences != null
                ? Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;

        return shuffleMode;
    }

    /**
     * Uses the activity's own preference file, opened with mode 0. A missing listIndex scrolls to
     * the top.
     */
    private void restoreListScrollPosition() {
        SharedPreferences preferences = getPreferences(0);

        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the list position plus the playlist's player state and current index in the
     * activity's own preference file. Nothing is written without a layout manager.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, and is stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Player state and current index are written only when a playlist exists.
                        // The list index is always written.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the menu, then removes the items this screen has disabled. The refresh item is
     * remembered so the refresh animation can expand and collapse it later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is kept and forced onto the toolbar only when sharing is enabled.
        // Otherwise it is removed.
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
        // A refresh item missing from the menu leaves refreshMenuItem null, and
        // startRefreshAnimation then only sets the flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs each time the menu opens. It checks the submenu items that match the current shuffle
     * and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                MenuItem shuffleSubMenuItem = shuffleSubMenu.findItem(
                    getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (shuffleSubMenuItem != null) {
                    shuffleSubMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatSubMenuId = R.id.repeat_mode_off;
                // ONE_TRACK maps to single and ALL_TRACKS to all. OFF and any other value keep the
                // "off" item.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatSubMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatSubMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatSubMenuItem = repeatSubMenu.findItem(repeatSubMenuId);
                if (repeatSubMenuItem != null) {
                    repeatSubMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for items handled here. The shuffle items leave processed false, so they are
     * also passed on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            // The shuffle items act even without a playlist, because setShuffleMode still updates
            // the indicator and the preference.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_all:
                // The repeat items act only when a playlist exists. Otherwise the selection falls
                // through to the base class.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }

                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            // Share text prefers what the service is playing. For example, now-playing "Song A"
            // with a shareable URI gives the listening_to text for "Song A", a space, then the
            // URI.
            case R.id.share:
                Intent intent;
                String shareText = "";
                // The now-playing text is skipped when empty or equal to the no_track string.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null
                        && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }

                // If nothing could be built, the text names the app instead.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTint));
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                processed = true;
                break;
            // Stop is sent to the service when bound, and the item counts as handled either way.
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                processed = true;
                break;
            // Saves the list position first, because the expanded list will replace the adapter
            // contents.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio48800");

                processed = true;
                break;
            // Only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is bound and its playlist has the same identity as this screen's.
     * It gates seeking, previous and next, and every broadcast handled by AudioServiceReceiver.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each entry encodes its action in the group id and the track index in the item id.
     * onContextItemSelected decodes both. An invalid index leaves the menu empty.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track info dialog. It is offered only when the item exists,
                // and the item's title becomes the menu header.
                menu.add(6, trackIndex, 0,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Group 1 (ringtone) also requires hasTelephony to report a phone radio.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0,
                    R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, trackIndex, 0,
                    R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, trackIndex, 0,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, trackIndex, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group id as the action and the item id as the track index from
     * onCreateContextMenu. Handled groups return true, and other groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int track = item.getItemId();
        // An item id of -1 carries no track, so it is passed straight to the base class.
        if (track != -1) {
            Intent intent = null;

            switch (item.getGroupId()) {
                // Groups 1 to 3 share one path. If system settings are writable, the flow moves to
                // the storage permission check. Otherwise it first asks for write-settings access,
                // and onActivityResult resumes afterwards.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(1, track);
                        } else {
                            handleSettingsPermission(1, track);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, track);
                        } else {
                            handleSettingsPermission(2, track);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, track);
                        } else {
                            handleSettingsPermission(3, track);
                        }
                    }
                    break;
                // Shares the text for one track, or shows an error toast when there is no playlist
                // or the item cannot be read.
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(track);
                            if (audioItem != null) {
                                String shareText = buildShareText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, defaultTint));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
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
                // Stores the item and shows progress dialog 3. onPrepareDialog starts the actual
                // lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads a track, then plays it. Only downloadable, non-live items qualify. A
                // PLAY intent for AudioService is wrapped in a PendingIntent that the cache
                // service can fire once the download finishes.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from
                            // RequestCodes.next(). PendingIntents with equal intents and the same
                            // code would otherwise be treated as one and reused.
                            int autoplayReqCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent =
                                new Intent("syvito.somaligabay.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", track);
                            playIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio48800_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("syvito.somaligabay.extra.TITLE", title);
                            }

                            // The play intent also carries a PendingIntent that reloads
                            // Audio48800_playlist.json through the playlist manager.
                            Intent loadIntent = Audio48800_PlaylistManager.createLoadIntent(
                                this, "Audio48800_playlist.json");
                            playIntent.putExtra(
                                "syvito.somaligabay.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                                RequestCodes.next(), loadIntent, 0));

                            PendingIntent autoplayIntent =
                                PendingIntent.getService(this, autoplayReqCode, playIntent, 0);
                            // The download goes straight to the bound cache service when
                            // available. Otherwise a DOWNLOAD intent with AUTOPLAY true and the
                            // PendingIntent is started.
                            if (autoplayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true,
                                        autoplayIntent);
                                } else {
                                    intent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("syvito.somaligabay.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("syvito.somaligabay.extra.AUTOPLAY", true);
                                    intent.putExtra(
                                        "syvito.somaligabay.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio48800");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Same as group 11, but downloads without auto-play.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                intent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("syvito.somaligabay.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("syvito.somaligabay.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service. Without one, nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen track and log a Play event.
                case 14:
                case 15:
                    playTrack(track);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio48800");
                    break;
                case 16:
                    // Pause acts only when the service is playing this activity's list and the
                    // track is the current one, so it cannot affect playback of another list.
                    if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(track)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Stop uses the same guard as pause: the service must be playing this playlist and
                // the track must be its current one.
                case 17:
                    if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(track)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Rewinds a track to the beginning. For the service's current track it seeks to 0
                // and also resets the cached progress. For any other track only the cached
                // progress is reset, which needs the cache service. The list is redrawn only when
                // something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean refreshNeeded = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(track), 0);
                            }

                            refreshNeeded = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(track), 0);
                            refreshNeeded = true;
                        }

                        if (refreshNeeded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file, through the bound cache service or with a DELETE
                // intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                intent = new Intent("syvito.somaligabay.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("syvito.somaligabay.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Unknown groups go to the base class, which decides the return value.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Records the pending request, then checks WRITE_EXTERNAL_STORAGE (0 means granted). If
     * granted, the ringtone is set at once. If not, a rationale dialog or a direct request
     * follows, and onRequestPermissionsResult finishes the job using the menu type as the request
     * code.
     */
    private void handleStoragePermission(int ringtoneType, int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrackId = trackIndex;
        // A value other than 0 (PERMISSION_GRANTED) means the permission is still missing.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
            != 0) {
            // When the system wants a rationale, the app explains first. Only the Yes button goes
            // on to the permission request, while No and cancel clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener buttonListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            switch (whichButton) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is pendingPermissionType (1 to 3), which
                                    // onRequestPermissionsResult maps back to a ringtone type.
                                    ActivityCompat.requestPermissions(
                                        Audio48800.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionTrackId = -1;
                            }
                        }
                    };

                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionTrackId = -1;
                        }
                    };

                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    buttonListener,
                    cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // Maps menu types to ringtone types 1, 2 and 4, the values that getRingtoneTypeLabel
            // names as ringtone, notification sound and alarm sound. Menu type 3 therefore becomes
            // 4.
            switch (ringtoneType) {
                case 1:
                    setRingtoneForTrack(trackIndex, 1);
                    break;
                case 2:
                    setRingtoneForTrack(trackIndex, 2);
                    break;
                case 3:
                    setRingtoneForTrack(trackIndex, 4);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrackId = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by whichButton. Cancelling the dialog
     * goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, buttonListener)
            .setNegativeButton(android.R.string.no, buttonListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Request codes 1 to 3 are the menu types from handleStoragePermission. Each proceeds only
     * when results are non-empty and the first one is 0 (granted), using the stored track index.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        switch (requestCode) {
            case 1:
                // An empty result array, which can happen when the request is interrupted, is
                // treated as a denial.
                if ((grantResult.length > 0) && (grantResult[0] == 0)) {
                    setRingtoneForTrack(pendingPermissionTrackId, 1);
                }
                break;
            case 2:
                if ((grantResult.length > 0) && (grantResult[0] == 0)) {
                    setRingtoneForTrack(pendingPermissionTrackId, 2);
                }
                break;
            case 3:
                if ((grantResult.length > 0) && (grantResult[0] == 0)) {
                    setRingtoneForTrack(pendingPermissionTrackId, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResult);
                break;
        }

        // The pending request is cleared after every result, whether granted, denied or for an
        // unrelated request code.
        pendingPermissionType = -1;
        pendingPermissionTrackId = -1;
    }

    /**
     * Asks the user to allow modifying system settings. Yes opens the system screen for this
     * package with request code 50, and onActivityResult resumes the ringtone flow when the user
     * returns.
     */
    private void handleSettingsPermission(int ringtoneType, int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrackId = trackIndex;
        DialogInterface.OnClickListener clickListener =
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int whichButton) {
                    switch (whichButton) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent permissionsIntent =
                                new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The data URI names this app's package, so the settings screen opens
                            // directly on its toggle.
                            permissionsIntent.setData(Uri.parse("package:syvito.somaligabay"));
                            startActivityForResult(permissionsIntent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrackId = -1;
                    }
                }
            };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionTrackId = -1;
                }
            };

        showPermissionDialog(
            getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * The write-settings check exists from API 23 on. Older versions report true without asking.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Completes a live-stream info lookup. The task fields are cleared at once, and the dialog
     * work is posted to the main thread because the caller may be a task callback.
     */
    void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        trackInfoItem = null;

        // The runnable replaces progress dialog 3 with the info dialog 2.
        if (handler != null) {
            handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            if (shoutcastInfo != null
                                                && shoutcastInfo != ShoutcastInfo.empty()) {
                                                String newLine = System.getProperty("line.separator");
                                                // With a song title, the dialog title is the item
                                                // title, two line breaks, then the song. For
                                                // example, "Radio X" and "Tune" become "Radio X", a
                                                // blank line, then "Tune".
                                                if (shoutcastInfo.getSongTitle().length() > 0) {
                                                    trackInfoTitle =
                                                        item.title + newLine + newLine + shoutcastInfo.getSongTitle();
                                                } else {
                                                    trackInfoTitle = item.title;
                                                }

                                                // A status of 0 shows offline and any other
                                                // value shows online. The listener, peak, max and
                                                // bitrate lines follow, joined with the platform
                                                // line separator.
                                                trackInfoShoutcast =
                                                    getString(
                                                        shoutcastInfo.status != 0 ? R.string.metadata_status_online
                                                            : R.string.metadata_status_offline)
                                                        + newLine
                                                        + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                                                        + newLine
                                                        + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                                                        + newLine
                                                        + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                                                        + newLine
                                                        + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                                            } else {
                                                // Without stream data, only the item title is shown
                                                // and the stream section stays hidden.
                                                trackInfoTitle = item.title;
                                                trackInfoShoutcast = "";
                                            }

                                            // Stream results have no artist, album or year, so
                                            // those sections are hidden.
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                            isDifferentFromLastHtml(item.uri);
                                        }
                                    });
        }
    }

    /**
     * True for a non-null URI that differs from the last failed stream lookup. For example, while
     * lastBadHtml is null, any non-null URI returns true.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Managed dialogs: showDialog creates each id once through this method and reuses it, and
     * removeDialog discards it so the next show creates a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it. OK and
            // cancel both clear showingTrackInfo.
            case 2:
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.audio_track_info)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public final void onClick(DialogInterface dialog, int whichButton) {
                                                showingTrackInfo = false;
                                            }
                                        })
                                .setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                            @Override
                                            public final void onCancel(DialogInterface dialog) {
                                                showingTrackInfo = false;
                                            }
                                        })
                                .create();
                break;
            // Cancelling the indeterminate progress dialog aborts the running lookup and removes
            // the dialog, so the next request builds a new one.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        // If no task is running when cancelled, the dialog is left
                                        // for the framework to dismiss.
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
                break;
        }

        return dialog;
    }

    /**
     * Called before each showing. Dialog 2 gets the stored track info, and dialog 3 starts the
     * lookup that will later replace it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView titleText;
        // Each section (heading, divider line, text) is visible only when its string is non-empty.
        // The title falls back to the track_has_no_title string.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the fallback string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The album, year and stream sections below follow this same show-or-hide pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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

                View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView scText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.VISIBLE);
                    }

                    if (scLine != null) {
                        scLine.setVisibility(View.VISIBLE);
                    }

                    if (scText != null) {
                        scText.setText(trackInfoShoutcast);
                        scText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.GONE);
                    }

                    if (scLine != null) {
                        scLine.setVisibility(View.GONE);
                    }

                    if (scText != null) {
                        scText.setVisibility(View.GONE);
                    }
                }
                final View descHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }

                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }

                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out.
                        // Restoring the offset happens only when there is a description.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }

                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }

                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Starts one of three lookups for the stored item: a stream query for live streams, an
            // asset read for bundled files, or a remote read for the rest. Without an item, the
            // progress dialog is removed.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams go through StreamInfoTask, and its result reaches
                // onTrackInfoLoaded.
                if (item.type.isLiveStream()) {
                    // A URI that failed before skips the network call and shows the dialog with
                    // empty stream data.
                    if (isDifferentFromLastHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask.ResultCallback listener =
                            new StreamInfoTask.ResultCallback() {
                                @Override
                                public final void onResult(
                                    final ShoutcastInfo shoutcastInfo) {
                                    onTrackInfoLoaded(item, shoutcastInfo);
                                }

                                @Override
                                public final void onError(String html, int code) {
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = html;
                                    }
                                }
                            };

                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        onTrackInfoLoaded(item, ShoutcastInfo.empty());
                    }
                } else {
                    // Non-stream items read embedded tags through a TrackInfoListener whose result
                    // is posted to the main thread.
                    trackInfoItem = item;
                    TrackInfoListener listener =
                        new TrackInfoListener() {
                            @Override
                            public final void onTrackInfo(final TrackInfo trackInfo) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // A null TrackInfo falls back to the item title with blank artist,
                                // album and year.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            if (trackInfo != null) {
                                                trackInfoTitle = trackInfo.title;
                                                trackInfoArtist = trackInfo.artist;
                                                trackInfoAlbum = trackInfo.album;
                                                trackInfoYear = trackInfo.year;
                                            } else {
                                                trackInfoTitle = item.title;
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";
                                            }

                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                    // Bundled assets are opened with the playlist folder as a prefix. For example,
                    // folder "Audio48800/playlist_5" and URI "a.mp3" open
                    // "Audio48800/playlist_5/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;

                        try {
                            String uri = item.uri;
                            // A null or empty folder leaves the URI unchanged.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        onTrackInfoLoaded(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Everything else is read from its URI by RemoteInfoTask.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by handleSettingsPermission. If access
     * was granted and a request is still pending, the flow continues with the storage check.
     * Otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrackId != -1) {
                    handleStoragePermission(pendingPermissionType, pendingPermissionTrackId);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrackId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE. A missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != 0;
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a phone radio exists for ringtone type 1. Only then does
     * SetRingtoneService receive the item, folder and type. Each failed check shows its own toast.
     */
    private void setRingtoneForTrack(int track, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }

                if (item != null) {
                    // Live streams have no fixed file, so they are refused with a message naming
                    // the requested sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                            this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(
                            this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("syvito.somaligabay.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                        this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Labels exist for types 1, 2 and 4. Type 3 and any other value throw
     * IllegalArgumentException. The default label sits above case 4, but a switch matches case 4
     * regardless of order.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 4:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState()) ? true : false;
    }

    /**
     * Builds the title, then a bracketed, comma-joined list of the artist, album and year that are
     * present, then a space and the URI if it is shareable. With no title, the URI alone is used.
     * For example, title "Song", artist "A", year "1999" and no album give "Song (A, 1999)". The
     * result is wrapped in the listening_to string.
     */
    private String buildShareText(AudioItem item) {
        String shareText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                shareText = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The brackets appear only when at least one of the three details is present, so a
                // bare title gets none.
                if (hasArtist || hasAlbum || hasYear) {
                    shareText += " (";

                    if (hasArtist) {
                        shareText += artist;

                        if (hasAlbum) {
                            shareText += ", " + album;

                            if (hasYear) {
                                shareText += ", " + year;
                            }
                        } else if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        shareText += album;
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasYear) {
                        shareText += year;
                    }

                    shareText += ")";
                }

                // The URI is appended only when the item allows sharing it.
                if (item.hasShareableUri()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    shareText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, shareText);
    }

    /**
     * Dispatches the player buttons by view id. Commands go to the service as intents, and the UI
     * catches up when its broadcasts arrive.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this screen's playlist to the service and starts its current index,
                // or 0 without a playlist, from position 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio48800");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // If the service is playing this list, it moves to the previous track itself.
                // Otherwise only the local cursor moves, and the list is redrawn so the highlight
                // follows. The same applies to next below.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The button toggles between SEQUENTIAL and SHUFFLE and confirms the change with a
                // toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each step.
                switch (getRepeatMode()) {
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
                }
            }
        }
    }

    /**
     * If the refresh item is not in the menu yet, the request is remembered and
     * onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the remembered request, so a menu built later does not restart a finished
     * refresh.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. The seek bar is looked up
     * again on each call because onStop drops it, and nothing is drawn if the layout has no seek
     * bar.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The live state applies only when the service is playing this playlist. Any other
            // case shows the idle, disabled state.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, so its progress and seekTo use the
                    // same units as getCurrentPosition.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached, no text was set, or it
                    // still shows no_track. A specific message set by a receiver is kept
                    // otherwise.
                    if (trackTitleText == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentTimeMillis = audioService.getCurrentPosition();
                    String progressText;
                    // The service reports -1 for an unknown position. That shows as 0 and "0:00",
                    // and the total time is handled the same way.
                    if (currentTimeMillis != -1) {
                        seekBar.setProgress(currentTimeMillis);
                        progressText = TimeFormatter.format(currentTimeMillis);
                        setCurrentTimeText(progressText);
                    } else {
                        seekBar.setProgress(0);
                        progressText = "0:00";
                        setCurrentTimeText(progressText);
                    }

                    currentTimeMillis = audioService.getDuration();
                    if (currentTimeMillis != -1) {
                        progressText = TimeFormatter.format(currentTimeMillis);
                        setTotalTimeText(progressText);
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // The progress updater is scheduled one second ahead only while playing, and
                    // it keeps re-posting itself from there.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each redraw and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags seek, and only while the service still plays this
                            // list. Programmatic setProgress calls report fromUser as false, so
                            // they do not seek.
                            if (fromUser && audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                String timeCurrent = TimeFormatter.format(progress);
                                setCurrentTimeText(timeCurrent);
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                String timeCurrent = "0:00";
                setCurrentTimeText(timeCurrent);
                timeCurrent = "0:00";
                setTotalTimeText(timeCurrent);
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load Audio48800_playlist.json with the given maximum age in
     * milliseconds. PLAYLIST_LOADED hands over the list, and PLAYLIST_NOT_LOADED makes the
     * receiver expand the resources instead.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent =
            new Intent(
                "syvito.somaligabay.Audio48800.PlaylistManager.action.LOAD", null, this, Audio48800_PlaylistManager.class);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio48800_playlist.json");
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The SAVE intent carries only the file name. The list itself goes through the static
     * setCurrentPlaylist, so that call must come before startService.
     */
    private void savePlaylist() {
        Intent intent =
            new Intent(
                "syvito.somaligabay.Audio48800.PlaylistManager.action.SAVE",
                null,
                this,
                Audio48800_PlaylistManager.class);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio48800_playlist.json");
        Audio48800_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is playing this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * SHUFFLE keeps the current drawable and tints it with the primary colour. Every other mode
     * resets the shuffle icon and tints it with the secondary colour.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                        shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary colour, ONE_TRACK shows the repeat-one icon
     * in the primary colour, and ALL_TRACKS shows the plain icon in the primary colour.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case OFF:
                        button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                        button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The second setColorFilter call replaces the first, so the colour shown is
                // primaryColor with SRC_IN.
                case ALL_TRACKS:
                        button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(
                        ThemeUtils.getAttrColor(this, R.attr.colorPrimary));

                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                        button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty text is ignored. The single Toast is created once with empty text and then
     * reused.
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

    /**
     * The view is looked up lazily and cached. If the layout lacks it, nothing is shown.
     * setCurrentTimeText below works the same way.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * statusText is updated before the view check, so the value is saved and compared even when no
     * title view exists.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    /**
     * After stopping the blinker, the time label is forced visible so it cannot stay hidden in the
     * middle of a blink.
     */
    private void stopTitleBlink() {
        if (blinkController != null && currentTimeText != null) {
            blinkController.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each run flips the current-time label between visible and invisible. The Blinker is started
     * when playback pauses and stopped by stopTitleBlink.
     */
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                if (trackInfoBlinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }

                trackInfoBlinkVisible = !trackInfoBlinkVisible;
            }
        }
    });

    /**
     * The binder must be a ServiceBinder whose serviceRef yields the AudioService. The cast fails
     * for any other binder.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceRef.get() can yield null, and the null checks below cover that case.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // A service already paused on this playlist starts the blinking time label straight
            // away.
            if (audioService != null && isPlayingCurrentPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // Reconciles the two lists. If the service holds a non-empty list with the same
            // identity, this screen adopts that object, so both share one current index and state.
            // If the service has no list or an empty one, it receives this screen's list.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // A non-empty service list for a different playlist is left untouched, so
                    // connecting never interrupts other playback.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no list or an empty one, so it receives this screen's list
                    // with position 0 and auto-resume off.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Auto-play waits for the connection if refreshPlaylistAdapter ran before the
                // service was bound. Both triggers are reset once they are used.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        // Only the flag is cleared. audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection it selects audio_cache.dat as the cache file and calls mergeAndDelete with
     * this screen's Audio48800_cache.dat. On disconnection adController is cleared along with the
     * bound flag.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio48800_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            adController = null;
        }
    };

    /**
     * Polls the service position once per second while it plays. The chain ends when playback
     * stops, the seek bar is gone, or the service is null.
     */
    private Runnable progressUpdater =
        new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getCurrentPosition();
                        String timeCurrent;
                        if (position != -1) {
                            seekBar.setProgress(position);
                            timeCurrent = TimeFormatter.format(position);
                            setCurrentTimeText(timeCurrent);
                        } else {
                            seekBar.setProgress(position);
                            timeCurrent = "0:00";
                            setCurrentTimeText(timeCurrent);
                        }

                        // Rescheduling only while playing means a pause or stop ends the loop.
                        // updatePlayerUi starts it again.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };

    // Hands a loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist currentPlaylist) {
        // If the service holds no playlist, the new list is handed over directly. Otherwise the
        // service list is compared with the current playlist field, which the receivers set to
        // currentPlaylist before calling, so isEqualTo decides whether the index needs carrying
        // over.
        if (audioService != null && currentPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                int currentIndex;
                // An equal list needs no index work, and only the player state is copied.
                if (!audioPlaylist.isEqualTo(playlist)) {
                    // A list with a different identity means the service is playing something
                    // else. It is left alone and the method returns without handing anything over.
                    if (!audioPlaylist.isSamePlaylist(currentPlaylist)) {
                        return;
                    }

                    // The service list's index is trusted when it points at the item the service
                    // reports as current. Otherwise the item is searched for in the new list,
                    // first as an item and then by URI. For example, an index of -1 with current
                    // URI "u" gives the new list's position of "u".
                    currentIndex = audioPlaylist.getCurrentIndex();
                    if (currentIndex == -1
                        || !AudioItem.areSame(
                            audioPlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = currentPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = currentPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index that is -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (currentPlaylist.isValidIndex(currentIndex)) {
                        currentPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new list takes on the service's playback state before replacing the
                // service's list.
                currentPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Background pass that reconciles cache entries with the playlist and redraws the list when
     * anything changed. The activity field must be set before execute, because doInBackground
     * dereferences it without a null check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio48800 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task does not redraw. dirty tells whether any cache entry was changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean) result;
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Walks every item, stopping early if cancelled. It checks retained and downloaded files
         * on disk and, when a service is bound, updates the playback status of the current track.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dirty = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean good;
                String key;
                String uri;
                CacheItem cacheItem;
                // Two separate gates are read once per pass. NetworkState.isCacheAllowed controls
                // the on-disk file checks, and NetworkState.isAvailable controls re-queueing.
                boolean wifiConnected = NetworkState.isCacheAllowed();
                boolean mobileConnected = NetworkState.isAvailable();
                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, items are compared against
                    // AudioItem.empty(), so good reflects a match with that empty item rather than
                    // with a playing track.
                    AudioItem currentItem =
                            playingCurrentPlaylist
                                    ? activity.audioService.getCurrentItem()
                                    : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            key = uri;
                            // good marks the item that the service is currently on.
                            good = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasEntry(key)) {
                                cacheItem = activity.audioCacheService.getItem(key);
                                boolean goodFile = false;
                                // A retained entry keeps its retain flag only while cache storage is
                                // usable and its cached file exists. In every other case the
                                // flag is cleared and the list is marked dirty.
                                if (cacheItem.retain) {
                                    if (wifiConnected) {
                                        if (activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));

                                            if (file.exists()) {
                                                goodFile = true;
                                            }
                                        }
                                    }

                                    if (!goodFile) {
                                        activity.audioCacheService.setRetain(key, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiConnected) {
                                        if (activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));

                                            if (file.exists()) {
                                                goodFile = true;
                                            }
                                        }
                                    }

                                    if (goodFile) {
                                        activity.audioCacheService.setRetain(key, true);
                                    } else {
                                        activity.audioCacheService.setStatus(
                                                key, CacheItem.CacheState.NONE);
                                    }

                                    dirty = true;
                                }

                                // The status is read from cacheItem after the updates above, so
                                // whether it reflects them depends on whether the cache service
                                // changes this object.
                                CacheItem.CacheState status = cacheItem.state;
                                // While a network is connected, queued entries for remote, non-live
                                // items are queued again.
                                if (mobileConnected && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING status on anything other than the
                                    // service's current track of this list is reset to STOPPED.
                                    if (!playingCurrentPlaylist || !good) {
                                        activity.audioCacheService.setStatus(
                                                key, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }

                            // The service's current track receives STREAMING, PLAYING or PAUSED
                            // from the service state. A stopped service leaves the status as it
                            // was.
                            if (playingCurrentPlaylist && good) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(
                                                key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(
                                                key, CacheItem.CacheState.PLAYING);
                                    }

                                    dirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(
                                            key, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the retained and downloaded checks run.
                    // Playback statuses are not touched.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            key = uri;
                            if (activity.audioCacheService.hasEntry(key)) {
                                cacheItem = activity.audioCacheService.getItem(key);
                                boolean goodFile = false;
                                if (cacheItem.retain) {
                                    if (wifiConnected) {
                                        if (activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));

                                            if (file.exists()) {
                                                goodFile = true;
                                            }
                                        }
                                    }

                                    if (!goodFile) {
                                        activity.audioCacheService.setRetain(key, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiConnected) {
                                        if (activity.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));

                                            if (file.exists()) {
                                                goodFile = true;
                                            }
                                        }
                                    }

                                    if (goodFile) {
                                        activity.audioCacheService.setRetain(key, true);
                                    } else {
                                        activity.audioCacheService.setStatus(
                                                key, CacheItem.CacheState.NONE);
                                    }

                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return dirty;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"syvito.somaligabay.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "syvito.somaligabay.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED swap in the manager's list,
     * NOT_LOADED starts an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean doUpdate;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist currentPlaylist;
            if ("syvito.somaligabay.Audio48800.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // doUpdate is computed before the playlist field is replaced, so it asks whether
                // the service had no list or was on the old list of this screen.
                doUpdate =
                    audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // The loaded list comes from the manager's static slot. If that slot is null, the
                // broadcast changes nothing.
                currentPlaylist = Audio48800_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // The stored shuffle and repeat modes, read before the swap, replace whatever
                    // modes the loaded list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    // The adopted list is written straight back to the playlist file.
                    savePlaylist();
                    if (doUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("syvito.somaligabay.Audio48800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be loaded, so the list is built by expanding the resources.
                expandPlaylist();
            } else if ("syvito.somaligabay.Audio48800.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as LOADED, but without saving, since the expansion request already
                // asked for a save. It also stops the refresh animation even when no list arrived.
                doUpdate =
                    audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                currentPlaylist = Audio48800_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    // The list is handed to the service only when it had no list or was on this
                    // screen's list.
                    if (doUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("syvito.somaligabay.Audio48800.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("syvito.somaligabay.Audio48800.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf, which throws IllegalArgumentException
                // for a name that is not a PlaylistStatus constant. Only ERROR_EXPANDING has a
                // visible effect.
                String statusIdent = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.STATUS");
                if (statusIdent != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusIdent);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this screen's playlist, so another
     * list's playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String state;
            String action = intent.getAction();
            // Read at delivery time, so a broadcast that arrives before the service connects is
            // dropped.
            if (isPlayingCurrentPlaylist()) {
                if ("syvito.somaligabay.broadcast.STATE_CHANGED".equals(action)) {
                    state = intent.getStringExtra("syvito.somaligabay.extra.STATE");
                    intent.getIntExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlaybackState constant name. A null or unknown
                    // name makes valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updatePlayerUi();
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        // Stopped zeroes the position, shows play and stops blinking. The title is
                        // blanked unless it already shows no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopTitleBlink();
                            // A null title or one already showing no_track is left unchanged.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the list so each row's playing marker follows the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("syvito.somaligabay.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("syvito.somaligabay.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        state = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(state);
                    }
                } else if ("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text shows no_track. While the service is stopped, non-empty text
                    // shows as blank unless the current title is null or no_track.
                    state = intent.getStringExtra("syvito.somaligabay.extra.NOW_PLAYING_TEXT");
                    if (state != null && state.length() != 0) {
                        // This applies only when the service reports Stopped and the current title
                        // is neither null nor no_track.
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                state = "";
                            }
                        }
                    } else {
                        state = getString(R.string.no_track);
                    }

                    setTrackTitle(state);
                } else if ("syvito.somaligabay.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("syvito.somaligabay.broadcast.ERROR".equals(action)) {
                    // An error message from the service replaces the title. A broadcast without a
                    // message changes nothing.
                    String errorMessage = intent.getStringExtra("syvito.somaligabay.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
}
