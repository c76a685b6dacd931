/*
 * Shows one playlist of audio tracks with playback controls, a seek bar and per-track menus, while
 * AudioService does the playing and AudioCacheService keeps cache state, both reached by binding.
 * The playlist is either built directly from resource arrays or, when those arrays mark it
 * expandable, loaded, expanded and saved as JSON by Audio60192_PlaylistManager, which answers
 * through local broadcasts that PlaylistManagerReceiver turns into a new currentPlaylist. The
 * service connection and updateServicePlaylist reconcile currentPlaylist with the playlist the
 * service holds, and much of the UI only updates when both are the same playlist. Receivers and
 * the service binding live from onStart to onStop, and shuffle and repeat modes persist in shared
 * preferences. Track info, ringtone setting and download actions run through dialogs, async tasks
 * and other services.
 */
package syvito.somaligabay;

import android.annotation.SuppressLint;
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

import syvito.somaligabay.AudioService.PlaybackState;
import syvito.somaligabay.CacheItem.CacheState;
import syvito.somaligabay.Playlist.RepeatMode;
import syvito.somaligabay.Playlist.ShuffleMode;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Serves as click listener for the control bar buttons and as the playlist adapter's row-click and
 * context-menu listener, so row taps reach onItemClick and long presses reach onCreateContextMenu
 * with the row position.
 */
@SuppressWarnings("deprecation")
public class Audio60192 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it whether
     * the parent named "material" can be reached from here.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * The recycler view shows currentPlaylist through a PlaylistAdapter; the layout manager is
     * also used to save and restore the first fully visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; each pair must use the
     * same constant or the value comes back on recreation as null, false or 0.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Permission request codes, also stored in pendingRingtoneType. setAudioWithPermission and
     * onRequestPermissionsResult map them to the ringtone types passed on: 1 to 1, 2 to 2 and 3 to
     * 4.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_ALARM = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult resumes the pending ringtone request when it sees this code.
     */
    private static final int REQUEST_PERMISSION_SETTINGS = 50;

    /**
     * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
     * switch on them and hand any other id to the superclass.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO_PROGRESS = 3;

    /**
     * -1 means not looked up yet; onCreate fills it from AppInfo.getAppId, and the share paths
     * pass it to AppInfo.getAppName for a fallback text.
     */
    int appKey = -1;

    /**
     * Hold a ringtone request across the confirm dialog, the system permission prompt and the
     * write-settings screen. -1 in either field means nothing is pending, and each outcome path
     * sets both back to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    private Playlist currentPlaylist;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Looked up lazily and kept; setPlayPauseVisible keeps exactly one of the two visible when
     * both exist.
     */
    private ImageButton playButton, pauseButton;
    /**
     * One Toast is reused by showToast, so quick toggles replace the shown text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Background for the control bar, set from the toolbar swatch in onToolbarSwatchReady.
     */
    private int toolbarSwatch;
    /**
     * Tints used by the icons and labels; applyColors replaces both starting values, and
     * updateShuffleIcon and updateRepeatIcon choose between them by mode.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Obtained in onCreate; the three receivers below are registered with it in onStart and
     * unregistered in onStop, where each is set back to null, so a null receiver means not
     * registered.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set in onServiceConnected; many methods check it for null because binding is asynchronous
     * and the service can be absent right after onStart.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set before bindService so a second onStart does not bind again while the first connection is
     * still pending; both flags are reset in onStop after unbinding.
     */
    private boolean serviceBinding = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service through serviceRef; the result is checked for null
            // below before use.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Refreshes the seek bar, title and buttons against the service first, so they reflect
            // its state before any playlist handoff below.
            updatePlaybackUi();
            // A paused session of this same playlist makes the current time label blink, as the
            // Paused broadcast does when the pause happens while this activity is visible.
            if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getState() == PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if ((currentPlaylist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Null or empty counts as "no playlist". Handing over a list also zeroes
                // startPosition and turns off auto-resume, so the service starts on it from the
                // beginning.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance so its current index and player state are the ones shown,
                    // and the adapter is pointed at that instance too. A different non-empty
                    // playlist in the service is left untouched.
                    currentPlaylist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track index from the launch intent wins over playFromStart. Both are cleared
                // after use so a later reconnection, such as after onStop and onStart, does not
                // restart playback; for example AutoPlayTrack 2 plays the third row once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFromStart = false;
                } else if (playFromStart) {
                    playTrack(0);
                    playFromStart = false;
                }
            }
            // Icons are redrawn here because, when preferences are unavailable, the modes are read
            // from the playlist or the service that is now attached.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Null until its connection arrives; the context-menu download and delete actions fall back to
     * starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Background reconciliation of cache entries against the playlist; onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first and then mergeAndDelete is handed the
            // activity-specific file; keep this order so the merge acts after the selection.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio60192_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // metadataLoader is cleared together with the connection.
            cacheBound = false;
            metadataLoader = null;
        }
    };
    private MetadataLoader metadataLoader;

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills its views and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Track info dialog content, filled by showTrackInfo or the TrackInfoListener, saved to the
     * bundle and restored in onCreate so a recreated dialog shows the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null from the context-menu choice until a result,
     * an asset error or a cancel. It is parcelled into the bundle so a recreated activity can
     * restart the fetch in onPrepareDialog.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running info task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info fetch failed with code -3 or -1; onPrepareDialog does
     * not fetch that uri again and shows the item without stream details. volatile makes a write
     * from the task callback visible to the main thread whichever thread makes it.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays mark the playlist expandable, which routes loading, expanding
     * and saving through Audio60192_PlaylistManager instead of building the list in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or service connection starts track 0, then clears
     * it.
     */
    private boolean playFromStart;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared against the no_track string to tell the placeholder from
     * other text.
     */
    private String statusText;

    /**
     * The refresh menu item whose action view shows refresh progress; null before the menu is
     * built or when the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Set when refresh progress was requested before refreshItem existed; onCreateOptionsMenu
     * starts it once the item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be on screen; its OK button and cancel clear
     * it, and onCreate uses it to force a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * seekBar and trackTitleView are cleared in onStop; updatePlaybackUi and setTrackTitle look
     * them up again when needed.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Capabilities that gate which context menu entries are added and which selections are acted
     * on.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = false;
    private boolean showShareAction = false;
    /**
     * Flipped on every blinker tick so the current time label alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread and so bound to it; task callbacks post dialog
     * work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display as read in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Row to play once the playlist and service are both ready; read from the AutoPlayTrack intent
     * extra on a fresh launch, -1 for none.
     */
    private int autoPlayTrack = -1;

    /**
     * Polls the service once a second to move the seek bar and current time while playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getCurrentPosition returns -1 when no position is available; the label then
                    // shows 0:00.
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    // Reschedules itself only while playing, so the polling chain ends on its own
                    // after pause or stop; updatePlaybackUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Blink step for a paused track. With blinkOn false the first tick hides the label and sets
     * blinkOn, the next tick shows it again, and so on.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // No-op until setCurrentTime has looked up the time label.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reachability is decided by the shared checker for the parent named "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Class names listed in the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio60192_activity_title);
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
     * Layout holding the recycler view, the control bar stub and the ad container.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the control bar and list, restores saved state, and starts getting a playlist: from
     * the playlist manager when expandable, or built straight from resources otherwise.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio60192_activity_title);
        // The control bar layout is inflated into the stub. setInflatedId(-1) leaves the inflated
        // root with the id from its own layout, which onToolbarSwatchReady later finds as
        // R.id.music_controls.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            final View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is optional; missing ones are skipped so layouts without them still work.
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Fixed size lets the recycler view skip re-measuring itself when adapter contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only once per instance.
        if (appKey == -1) {
            appKey = AppInfo.getAppId(this);
        }
        boolean needToFetchMetadata = false;
        Intent intent;
        long maxAge;
        // needToFetchMetadata records that a track info dialog was open or a fetch was in
        // progress, which forces a fresh playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            needToFetchMetadata |= showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            needToFetchMetadata |= (gettingTrackInfo != null);
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Re-shows the last title; setTrackTitle also stores statusText again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        intent = getIntent();
        // Only read on a fresh launch, so recreation after rotation does not start the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFromStart = false;
        // When the manager is not busy the playlist is requested or built now. When it is busy its
        // broadcast will deliver the playlist, so only the flags are settled and progress is shown
        // if it is expanding.
        if (!Audio60192_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio60192_track_types, R.array.Audio60192_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age in milliseconds: 24 × 60 × 60 × 1000 = 86400000, one day. A value of 0
                // is passed when a track info dialog was showing or being fetched.
                maxAge = (showingTrackInfo || needToFetchMetadata) ? 0 : 86400000; // One day
                loadPlaylist(maxAge);
            } else {
                // Non-expandable playlists are built right here from the resource arrays, with the
                // saved modes and the activity class name as id, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio60192/playlist_31";
                expander = expander.fromResources(this, R.array.Audio60192_track_files, R.array.Audio60192_track_titles, R.array.Audio60192_track_descriptions, R.array.Audio60192_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                currentPlaylist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation the flags restored from the bundle are kept; only a fresh launch
            // recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio60192_track_types, R.array.Audio60192_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio60192_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 selects the theme's colors until a toolbar swatch arrives.
        applyColors(-1);
    }

    /**
     * Sets activeColor and inactiveColor and tints the controls. A swatch of -1 means the primary
     * color of the toolbar theme, or the current activeColor when there is no theme; inactiveColor
     * is the theme's secondary color for that base, or the same color without a theme. Shuffle and
     * repeat are tinted inactive here; updateShuffleIcon and updateRepeatIcon apply the
     * mode-dependent tint.
     */
    private void applyColors(int swatch) {
        int defaultActiveColor;
        if (swatch == -1) {
            int baseTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            defaultActiveColor = (baseTheme != 0) ? ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, baseTheme)) : activeColor;
        } else {
            defaultActiveColor = swatch;
        }
        activeColor = defaultActiveColor;
        inactiveColor = defaultActiveColor;
        int baseTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (baseTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, baseTheme), defaultActiveColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(defaultActiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(defaultActiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(defaultActiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(defaultActiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * swatch paints the control bar background when it is not -1; swatchTitle becomes the control
     * tint, with -1 falling back to the theme as in onCreate.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int swatchTitle) {
        if (swatch != -1) {
            toolbarSwatch = swatch;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatch);
            }
        }
        applyColors(swatchTitle);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds to AudioService with the START action and player type 0, then registers the three
     * local receivers. Each receiver is created only when null, so a repeated onStart without
     * onStop does not register twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("syvito.somaligabay.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Only playback broadcasts in the default category reach AudioServiceReceiver.
            final IntentFilter filter = new IntentFilter("syvito.somaligabay.broadcast.STATE_CHANGED");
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
            final IntentFilter filter = new IntentFilter("syvito.somaligabay.SetRingtoneService.RINGTONE_SET");
            filter.addAction("syvito.somaligabay.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("syvito.somaligabay.Audio60192.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("syvito.somaligabay.Audio60192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("syvito.somaligabay.Audio60192.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("syvito.somaligabay.Audio60192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("syvito.somaligabay.Audio60192.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Shows the idle state until the service connection arrives, since audioService may still
        // be unbound.
        updatePlaybackUi();
    }

    /**
     * Coming back from stopped, an expandable playlist is brought up to date from the manager's
     * last status: EXPANDED triggers a new expansion, SAVED a load that accepts a file up to one
     * day old; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio60192_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // One day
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
     * Saves the first visible row and the current track; retainingConfig ends here.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels cache syncing,
     * unbinds and unregisters what onStart set up, and drops view references so the next start
     * looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio60192_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // With trackTitleView null, the next updatePlaybackUi rewrites the title from the service.
        trackTitleView = null;
        seekBar = null;
        // The label is left visible and the refresh action collapsed, so nothing keeps animating
        // while stopped.
        stopBlink();
        stopRefreshProgress();
    }

    /**
     * Cancels a running track info fetch; audioService is dropped because the binding ended in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * All track info text, the progress flags and the status text are saved. The scroll offset is
     * only written while the dialog shows and its view exists; otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, gettingTrackInfo);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            final View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A shell playlist
     * with folder, modes and id is handed over first as the manager's current playlist, then the
     * EXPAND intent carries the array ids and the JSON file name with SAVE_AFTER_EXPANDING set.
     * The answer arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and PlaylistManagerReceiver
     * stops the progress started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("syvito.somaligabay.Audio60192.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio60192_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio60192/playlist_31";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio60192_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID", R.array.Audio60192_track_files);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio60192_track_titles);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio60192_track_descriptions);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio60192_track_types);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio60192_playlist.json");
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Shows currentPlaylist, creating the adapter on the first call and swapping its playlist
     * afterwards, then restores the saved scroll row. An auto-play request starts only when the
     * service is stopped, or paused on a different playlist, so an existing session is not
     * interrupted; the request is cleared either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio60192));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        restoreListPosition();
        if ((currentPlaylist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!playFromStart) {
                    return;
                }
                boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            playFromStart = false;
        }
    }

    /**
     * A row tap plays that row and logs a Play event.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio60192");
    }

    /**
     * Marks the row current, hands the whole playlist to the service and asks it to play that
     * index. Nothing is sent when the adapter has no item at that index or the service is not
     * bound yet.
     */
    private void playTrack(int trackIndex) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // startService keeps the service started independently of the binding, which onStop
            // drops.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Cleared so updatePlaybackUi replaces the title with the new track's text.
            trackTitleView = null;
            // Binding is requested here too when the connection is missing; onServiceConnected
            // then refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the playlist, the icon and preferences. commit writes
     * synchronously, so the mode is stored before the next getRepeatMode reads it. A null or empty
     * message shows no toast, which is how the options menu calls it.
     */
    @SuppressLint("ApplySharedPref")
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to the activity's and the service's playlists. SHUFFLE reorders
     * currentPlaylist, and the service's playlist is shuffled only when hasSameOrder reports a
     * different order from currentPlaylist, or when there is no currentPlaylist. SEQUENTIAL only
     * changes the mode field here. The mode is stored under PLAYLIST_MODE.
     */
    @SuppressLint("ApplySharedPref")
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        Playlist tempPlaylist = null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        if (audioService != null) {
            tempPlaylist = audioService.getPlaylist();
        }
        if (tempPlaylist != null) {
            tempPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if ((currentPlaylist != null) ? !tempPlaylist.hasSameOrder(currentPlaylist) : true) {
                    tempPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Preferences come first. getSavedRepeatMode returns OFF as default whenever preferences
     * exist, so the playlist and service fallbacks apply only when getPrefs yields null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * RepeatMode.valueOf throws IllegalArgumentException if the stored string is not a constant
     * name, for example after a constant is renamed.
     */
    private RepeatMode getSavedRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * A named preferences file for the modes; the list position uses getPreferences instead, a
     * separate file private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("syvito.somaligabay.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Scrolls to the row saved by saveListPosition, 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first completely visible row, or 0 when none is: an empty list gives -1, stored
     * as 0. The playlist's player state and current index go in the same commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) {
                first = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The share item is promoted to an action only when showShareAction is set, otherwise removed.
     * The refresh item is kept only for expandable playlists, and progress requested before the
     * menu existed is started now that refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int whichMode = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(whichMode);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                // OFF has no case below, so it keeps this default.
                int whichMode = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        whichMode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        whichMode = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(whichMode);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * result true marks an item handled here; anything else, including the shuffle entries which
     * leave it false, also goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // Saves the scroll row before re-expanding so the refreshed list can return to it.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio60192");
                result = true;
            }
            break;
            // Builds the share text in order of preference. The service's current track gives its
            // now-playing text, unless that is the no_track placeholder, followed by its uri when
            // shareable. Otherwise the playlist's current item goes through describeItem. If the
            // text is still empty, the app name fills the listening_to format.
            case R.id.share: {
                String text = "";
                String fileName;
                AudioItem selectedItem;
                if ((audioService != null) && audioService.hasTrack()) {
                    fileName = audioService.getNowPlayingText();
                    // The "no track" placeholder is never shared as a title. The item uri is
                    // appended only when hasShareableUri allows it.
                    if ((fileName != null) && (fileName.length() > 0) && !fileName.equals(Audio60192.this.getString(R.string.no_track))) {
                        text = Audio60192.this.getString(R.string.listening_to, fileName);
                    }
                    selectedItem = audioService.getCurrentItem();
                    if ((selectedItem != null) && selectedItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += selectedItem.uri;
                    }
                } else if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1)) {
                    selectedItem = currentPlaylist.getCurrentItem();
                    text = describeItem(selectedItem);
                }
                if (text.length() == 0) {
                    fileName = AppInfo.getAppName(this, appKey);
                    text = getString(R.string.listening_to, fileName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
            }
            break;
            // Repeat entries are ignored while there is no playlist; the shuffle entries below are
            // applied regardless.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            // Stop goes to the service as an intent; when the service is not bound the item still
            // counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                result = true;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * True when the service is bound and holds the same playlist as the activity, whatever its
     * playback state; much of the UI updates only in that case.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) && (currentPlaylist != null) && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each entry carries its action in the group id and the row position as its item id, which
     * onContextItemSelected reads back. The header uses the track title when the item exists; the
     * ringtone entry also needs a phone device.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if ((currentPlaylist != null) && currentPlaylist.isValidIndex(position)) {
            AudioItem audioItem = currentPlaylist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone) {
                if (isPhoneDevice()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (canSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row position and the group id picks the action; onContextItemSelected
     * also handles groups 11 to 19, which onCreateContextMenu does not add. Handled groups return
     * true, others go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int group = item.getGroupId();
            boolean processed = true;
            AudioItem audioItem;
            String describedItem;
            switch (group) {
                // Groups 1 to 3 set the track as ringtone, notification or alarm sound. Without
                // permission to write system settings the user is first sent to the settings
                // screen, and onActivityResult continues from there.
                case 1:
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_ALARM, trackIndex);
                        } else {
                            requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_ALARM, trackIndex);
                        }
                    }
                    break;
                // Shares the described row, or the app-name text when describeItem returned an
                // empty string.
                case 4:
                    if (canShare) {
                        Intent intent = null;
                        if (currentPlaylist != null) {
                            audioItem = currentPlaylist.getItem(trackIndex);
                            if (audioItem != null) {
                                describedItem = describeItem(audioItem);
                                if (describedItem.length() == 0) {
                                    String appName = AppInfo.getAppName(this, appKey);
                                    describedItem = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, describedItem);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Stores the row and opens the progress dialog; onPrepareDialog starts the fetch
                // from gettingTrackInfo.
                case 6:
                    if (currentPlaylist != null) {
                        audioItem = currentPlaylist.getItem(trackIndex);
                        if (audioItem != null) {
                            gettingTrackInfo = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                // Downloads the track and plays it when done. The play intent names the playlist,
                // the manager's action prefix, the title and a PendingIntent that reloads the
                // playlist JSON, and is itself wrapped as a PendingIntent for the cache service to
                // fire. Live streams and items that are not downloadable are skipped.
                case 11:
                    if (currentPlaylist != null) {
                        audioItem = currentPlaylist.getItem(trackIndex);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code, because with flags 0 a
                            // matching existing PendingIntent would be returned with its old
                            // extras.
                            int requestCode = RequestCodes.next();
                            Playlist playlist = currentPlaylist;
                            String title = audioItem.title;
                            Intent serviceIntent = new Intent("syvito.somaligabay.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                serviceIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_ID", playlist.id);
                            }
                            serviceIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_MANAGER_PREFIX", Audio60192_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                serviceIntent.putExtra("syvito.somaligabay.extra.TITLE", title);
                            }
                            Intent managerIntent = Audio60192_PlaylistManager.createLoadIntent(this, "Audio60192_playlist.json");
                            PendingIntent playlistLoadIntent = PendingIntent.getService(this, RequestCodes.next(), managerIntent, 0);
                            serviceIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                            if (pendingIntent != null) {
                                // The bound cache service is called directly; otherwise a DOWNLOAD
                                // intent starts the service with the same autoplay PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("syvito.somaligabay.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio60192");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download without playback, with the same stream and downloadable checks as group
                // 11.
                case 12:
                    if (currentPlaylist != null) {
                        audioItem = currentPlaylist.getItem(trackIndex);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("syvito.somaligabay.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; nothing happens without it.
                case 13:
                    if ((currentPlaylist != null) && (audioCacheService != null)) {
                        audioItem = currentPlaylist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row and log the event.
                case 14: {
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio60192");
                }
                break;
                case 15: {
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio60192");
                }
                break;
                // Pause applies only to the row that is the current track of the playlist the
                // service holds.
                case 16: {
                    if ((audioService != null) && (currentPlaylist != null)) {
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                }
                break;
                // Stop has the same current-row condition as pause.
                case 17: {
                    if ((audioService != null) && (currentPlaylist != null)) {
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                }
                break;
                // Resets playback progress for the row. For the service's current track it also
                // seeks the player to 0; for other rows only the cache's saved progress is
                // cleared. The list is redrawn when either happened.
                case 18: {
                    if ((audioService != null) && (currentPlaylist != null)) {
                        boolean refresh = false;
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(currentPlaylist.getUri(trackIndex), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(currentPlaylist.getUri(trackIndex), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                // Deletes the cached file through the bound service or a DELETE intent.
                case 19:
                    if (currentPlaylist != null) {
                        audioItem = currentPlaylist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("syvito.somaligabay.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("syvito.somaligabay.extra.FROM_URI", audioItem.uri);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                default:
                    processed = false;
                    break;
            }
            if (processed) {
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Records the request, then either asks for storage permission or, when already granted, sets
     * the track at once. When a rationale should be shown, a confirm dialog comes first and the
     * system prompt follows only a yes. The system prompt's result arrives in
     * onRequestPermissionsResult with the request code stored here.
     */
    private void setAudioWithPermission(int permissionRequest, int itemIndex) {
        pendingRingtoneType = permissionRequest;
        pendingTrackIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio60192.this, new String[]{WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, permissionRequest);
            }
        } else {
            // Ringtone types: 1 ringtone, 2 notification sound, 4 alarm sound
            switch (permissionRequest) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_RINGTONE:
                    setTrackAs(itemIndex, 1);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_NOTIFICATION:
                    setTrackAs(itemIndex, 2);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_ALARM:
                    setTrackAs(itemIndex, 4);
                    break;
            }
            // Cleared after the immediate path so a later result callback cannot replay it.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; cancel
     * goes to the separate listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener resultListner, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message);
        builder.setPositiveButton(android.R.string.yes, resultListner)
                .setNegativeButton(android.R.string.no, resultListner)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * An empty grantResults, as when the prompt is interrupted, counts as denied. Pending values
     * are cleared after every request code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingTrackIndex, 1);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingTrackIndex, 2);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingTrackIndex, 4);
                }
                break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Keeps the request pending and asks the user to open the system screen for writing settings.
     * A yes starts it for a result with REQUEST_PERMISSION_SETTINGS; no or cancel clears the
     * pending request.
     */
    private void requestWriteSettings(int permissionRequest, int itemIndex) {
        pendingRingtoneType = permissionRequest;
        pendingTrackIndex = itemIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the settings screen open for this package
                                // rather than a list of apps.
                                intent.setData(Uri.parse("package:syvito.somaligabay"));
                                startActivityForResult(intent, REQUEST_PERMISSION_SETTINGS);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Before API 23 there is no runtime grant for writing system settings, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Shows the track info dialog for an item, with stream details when given. The task references
     * are cleared at once, and the dialog work is posted to the main-thread handler because this
     * can be called from a task callback.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
                    String nl = System.getProperty("line.separator");
                    // Without stream details only the item title shows and the stream section
                    // stays empty. With a song title, for example item "Radio" and song "Tune",
                    // the title becomes "Radio", two line separators, then "Tune".
                    if ((shoutcastInfo == null) || (shoutcastInfo == ShoutcastInfo.empty())) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + nl + nl + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A non-zero status reads as online. The five formatted lines, status,
                        // current and unique listeners, peak, maximum and bitrate, are joined by
                        // line separators into one block.
                        String serverStatus = getString(shoutcastInfo.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline
                        );
                        String listeners = getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                        trackInfoShoutcast = serverStatus + nl + listeners + nl + peakListeners + nl + maxListeners + nl + bitrate;
                    }
                    // Artist, album and year are cleared so values from an earlier dialog do not
                    // show for this item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * The info dialog wraps trackInfoView, which onPrepareDialog fills. The progress dialog is
     * indeterminate and, when cancelled, cancels the running task and drops the request.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                int layoutId = R.layout.audio_track_info;
                trackInfoView = inflater.inflate(layoutId, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_track_info);
                builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
            }
            break;
            case DIALOG_GETTING_TRACK_INFO_PROGRESS: {
                int Message = R.string.getting_track_info;
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(Message));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Nothing is cancelled when no task is running, for example when the fetch
                        // already finished.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
                        }
                    }
                });
            }
            break;
            default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }
        return dialog;
    }

    /**
     * For the progress dialog this starts the fetch for gettingTrackInfo each time the dialog is
     * shown: StreamInfoTask for live streams, AssetInfoTask for assets and RemoteInfoTask
     * otherwise; without a pending item the progress dialog is removed. For the info dialog it
     * fills the sections from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != DIALOG_TRACK_INFO) {
            if (id == DIALOG_GETTING_TRACK_INFO_PROGRESS) {
                if (gettingTrackInfo != null) {
                    final AudioItem audioItem = gettingTrackInfo;
                    if (audioItem.type.isLiveStream()) {
                        String html = audioItem.uri;
                        // A uri that failed before is not fetched again; the item shows at once
                        // without stream details.
                        boolean isNew = isNewHtml(html);
                        if (isNew) {
                            gettingTrackInfo = audioItem;
                            StreamInfoTask.ResultCallback listener = new StreamInfoTask.ResultCallback() {
                                @Override
                                public void onResult(ShoutcastInfo info) {
                                    showTrackInfo(audioItem, info);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // Only codes -3 and -1 mark the uri as bad; other errors leave
                                    // lastBadHtml as it was, so the next try fetches again.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = html;
                                    }
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        gettingTrackInfo = audioItem;
                        // Results for non-stream items post back to the main thread; a null info
                        // leaves artist, album and year empty.
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
                                            trackInfoTitle = audioItem.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = info != null ? info.artist : "";
                                            trackInfoAlbum = info != null ? info.album : "";
                                            trackInfoYear = info != null ? info.year : "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String filename = audioItem.uri;
                                String audioDir = currentPlaylist != null ? currentPlaylist.folder : null;
                                // The asset path is prefixed with the playlist's folder when
                                // that is non-empty. For example, folder "audio" and uri "a.mp3"
                                // give "audio/a.mp3".
                                if ((audioDir != null) && !"".equals(audioDir)) {
                                    filename = audioDir + "/" + filename;
                                }
                                AssetFileDescriptor file = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[]{file});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Removal is posted so it runs after this prepare call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
                return;
            }
        } else if ((showingTrackInfo) &&
                (trackInfoView != null)) {
            // Each section below, artist, album, year, stream and description, is visible only
            // when its text is non-empty; otherwise its heading, divider line and text are all
            // GONE. A missing title shows the track_has_no_title string instead.
            TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (view != null) {
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    view.setText(trackInfoTitle);
                } else {
                    view.setText(getString(R.string.track_has_no_title));
                }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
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
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // Posted so the scroll runs after layout; scrolling before the content is
                    // measured would be clamped to 0.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                    // Description is the last section, so returning here skips only the hiding
                    // code below.
                    return;
                }
                return;
            }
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

    /**
     * Returning from the write-settings screen, a granted permission continues the pending request
     * into the storage permission step; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_PERMISSION_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                        setAudioWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * No TelephonyManager counts as a phone; PHONE_TYPE_NONE marks a device without telephony,
     * such as a Wi-Fi-only tablet.
     */
    private boolean isPhoneDevice() {
        final TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Sends the track to SetRingtoneService after checks that each end in a toast on failure:
     * external storage must be mounted, a playlist and a valid item must exist, live streams are
     * refused, and ringtone type 1 is refused on devices without telephony. The playlist folder
     * goes along with the item and type.
     */
    private void setTrackAs(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem audioItem = null;
                if (currentPlaylist.isValidIndex(trackIndex)) {
                    audioItem = currentPlaylist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && (ringtoneType == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("syvito.somaligabay.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Types 1, 2 and 4 match the values setTrackAs receives; any other value throws.
     */
    private String getRingtoneName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * For example, title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)",
     * followed by a space and the uri when hasShareableUri allows it. Without a title the uri is
     * used alone. The result is always passed through the listening_to format.
     */
    private String describeItem(AudioItem audioItem) {
        String describedItem = "";
        if (audioItem != null) {
            describedItem = audioItem.title;
            if ((describedItem != null) && (describedItem.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                // Only present parts go in the parentheses, joined by commas in the order artist,
                // album, year; for example album "B" alone gives "Song (B)", and no parts add no
                // parentheses.
                if (haveArtist || haveAlbum || haveYear) {
                    describedItem += " (";
                    if (haveArtist) {
                        describedItem += artist;
                        if (haveAlbum) {
                            describedItem += ", " + album;
                        }
                        if (haveYear) {
                            describedItem += ", " + year;
                        }
                    } else if (haveAlbum) {
                        describedItem += album;
                        if (haveYear) {
                            describedItem += ", " + year;
                        }
                    } else if (haveYear) {
                        describedItem += year;
                    }
                    describedItem += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (describedItem.length() > 0) {
                        describedItem += " ";
                    }
                    describedItem += audioItem.uri;
                }
            } else if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                describedItem = audioItem.uri;
            } else {
                describedItem = "";
            }
        }
        return getString(R.string.listening_to, describedItem);
    }

    /**
     * Dispatches the control bar buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the whole playlist to the service and plays its current index, or
                    // 0 without a playlist. If the service is not bound yet the tap does nothing.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio60192");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // While the service holds this playlist it moves to the previous track itself.
                // Otherwise only the playlist's current index moves and the rows are redrawn,
                // without starting playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Taps cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
                // each new mode.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view, or defers it to
     * onCreateOptionsMenu when the item does not exist yet.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view and cancels any deferred start.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. The seek bar is looked up
     * every time, and nothing happens if the layout lacks it.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Not bound, or bound to another playlist: the controls go back to the idle state with
            // the no_track title, and the rows are redrawn.
            if ((audioService == null) || !isCurrentPlaylistPlaying()) {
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
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was cleared, no text was recorded,
                    // or the placeholder shows, so an error text set by a broadcast survives this
                    // refresh.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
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
                    // -1 means the duration is not known yet.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the one-second polling; progressRunnable continues it while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the player only while the service holds this playlist; the time
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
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
    }

    /**
     * Asks the playlist manager to load the saved JSON, passing the maximum accepted age in
     * milliseconds. PlaylistManagerReceiver handles the reply: a loaded playlist is shown, and
     * PLAYLIST_NOT_LOADED triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent serviceIntent = new Intent("syvito.somaligabay.Audio60192.PlaylistManager.action.LOAD", null, this, Audio60192_PlaylistManager.class);
        serviceIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio60192_playlist.json");
        serviceIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * The playlist to save is handed over as the manager's current playlist before the SAVE intent
     * is started.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("syvito.somaligabay.Audio60192.PlaylistManager.action.SAVE", null, this, Audio60192_PlaylistManager.class);
        serviceIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio60192_playlist.json");
        Audio60192_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(serviceIntent);
    }

    /**
     * The pause button shows only while the service plays this playlist; in every other case the
     * play button shows.
     */
    private void setPlayPauseVisible(boolean isPlaying) {
        isPlaying = isPlaying && isCurrentPlaylistPlaying();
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
     * SHUFFLE only changes the tint and keeps the current drawable; every other mode resets the
     * drawable and uses the inactive tint.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. In ALL_TRACKS the second setColorFilter call
     * replaces the first, so the icon ends up with the SRC_IN activeColor tint.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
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
     * The label is looked up once and cached.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view exists, so it is still saved and compared
     * later.
     */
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
     * Only acts once the time label is known; the label is forced visible so a stop mid-blink does
     * not leave it hidden.
     */
    private void stopBlink() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the new playlist to the service, keeping the service's current track and state when it plays the same list.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Nothing is handed over without a service or a new playlist.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's playlist matches currentPlaylist, the index is left alone and
                // only the player state is copied. A service playlist that is not the same
                // playlist as the new one is left in place and the method returns.
                if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service index is kept when it still points at the service's current
                    // item. Otherwise the current item is searched in the new list, first as an
                    // item and then by uri. For example service index 3 with the current item
                    // found at 5 in the new list gives 5; an item missing from the new list gives
                    // -1.
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    if ((serviceTrackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            serviceTrackIndex = newPlaylist.indexOf(audioItem);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            serviceTrackIndex = -1;
                        }
                    }
                    // An invalid index leaves the new playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, so the new one is handed over
            // directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("syvito.somaligabay.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("syvito.somaligabay.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns the playlist manager's broadcasts into a new currentPlaylist and matching UI state.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("syvito.somaligabay.Audio60192.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before currentPlaylist is replaced: the service should get the new list
                // when it has none or holds the old current one.
                boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                // Modes are read before the swap and applied to the loaded playlist, so stored
                // user choices override the ones saved with it.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio60192_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    updateServicePlaylist(currentPlaylist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Persists the loaded playlist with the modes just applied.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // A paused session of this playlist makes the time label blink, as on service
                    // connection.
                    if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getState() == PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("syvito.somaligabay.Audio60192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved was usable, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("syvito.somaligabay.Audio60192.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except that no save is started here, since the expansion
                // was requested with SAVE_AFTER_EXPANDING, and refresh progress stops even when no
                // playlist arrived.
                boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio60192_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    updateServicePlaylist(currentPlaylist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("syvito.somaligabay.Audio60192.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("syvito.somaligabay.Audio60192.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as a PlaylistStatus name; valueOf throws on an unknown name.
                // Only an expansion error stops the refresh progress.
                String statusString = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, ignoring all of them while the service
     * holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("syvito.somaligabay.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("syvito.somaligabay.extra.STATE");
                intent.getIntExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button already and resets the position; Paused shows
                // play and starts the blink; Playing runs a full refresh; Stopped resets to 0:00
                // and blanks the title.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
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
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing: {
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        stopBlink();
                    }
                    break;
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
                        // The no_track placeholder is kept; any other title is blanked.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Rows are redrawn after every state change so per-row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("syvito.somaligabay.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("syvito.somaligabay.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String msg = intent.getStringExtra("syvito.somaligabay.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text arriving while
                // stopped is blanked whenever the shown text is not the placeholder; after Stopped
                // set the title to "", statusText is "", so later text stays blank too.
                if ((msg == null) || (msg.length() == 0)) {
                    msg = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if ((audioService.getState() == PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            msg = "";
                        }
                    }
                }
                setTrackTitle(msg);
            } else if ("syvito.somaligabay.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("syvito.somaligabay.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; updatePlaybackUi leaves it in place unless
                // the title view was cleared.
                String message = intent.getStringExtra("syvito.somaligabay.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles cache entries with the playlist in the background; the activity field must be set
     * before execute. Retained entries lose retain when caching is not allowed or their file is
     * gone, and unretained DOWNLOADED entries become retained when the file exists and caching is
     * allowed, else NONE. With a bound player it also downloads QUEUED entries when the network is
     * available and marks playing state from the player's current track. The result says whether
     * any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio60192 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean isChanged = false;
            boolean keepFile;
            if ((activity.currentPlaylist != null) && (activity.audioCacheService != null)) {
                // Both network answers are read once per run, so a change during the loop is only
                // seen by the next run.
                boolean useCaching = NetworkState.isCacheAllowed();
                boolean needToDownload = NetworkState.isAvailable();
                String uri;
                AudioItem audioItem;
                if (activity.audioService != null) {
                    boolean forCurrentPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist a placeholder from AudioItem.empty() stands in, and the
                    // current-track branches below also require forCurrentPlaylist.
                    AudioItem currentTrack = forCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    boolean isCurrent;
                    int count = activity.currentPlaylist.size();
                    // isCancelled is checked before each item so cancel(true) from onStop stops
                    // the loop between items.
                    for (int index = 0; (index < count) && (!isCancelled()); index++) {
                        audioItem = activity.currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            isCurrent = audioItem.isSameTrack(currentTrack);
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A retained file is kept only with caching allowed, a non-empty
                                // file name and the file present on disk.
                                if (cacheItem.retain) {
                                    keepFile = false;
                                    if (useCaching) {
                                        if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            String fileName = cacheItem.fileName;
                                            String path = activity.audioCacheService.getFilePath(fileName);
                                            if (new File(path).exists()) {
                                                keepFile = true;
                                            }
                                        }
                                    }
                                    if (!keepFile) {
                                        activity.audioCacheService.setRetain(uri, false);
                                        isChanged = true;
                                    }
                                } else {
                                    CacheState cacheState = cacheItem.state;
                                    if (cacheState == CacheState.DOWNLOADED) {
                                        keepFile = false;
                                        if (useCaching) {
                                            if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                                String fileName = cacheItem.fileName;
                                                String path = activity.audioCacheService.getFilePath(fileName);
                                                if (new File(path).exists()) {
                                                    keepFile = true;
                                                }
                                            }
                                        }
                                        if (keepFile) {
                                            activity.audioCacheService.setRetain(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheState.NONE);
                                        }
                                        isChanged = true;
                                    }
                                }
                                CacheState cacheState = cacheItem.state;
                                // Reads cacheItem.state as fetched before the updates above.
                                if (needToDownload && (cacheState == CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING)) {
                                    // A playing or streaming mark on anything other than the
                                    // player's current track becomes STOPPED.
                                    if (!forCurrentPlaylist || !isCurrent) {
                                        activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                        isChanged = true;
                                    }
                                }
                            }
                            // The current track's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, otherwise unchanged.
                            if (forCurrentPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
                                    }
                                    isChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
                                    isChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the retain and DOWNLOADED checks run.
                    int count = activity.currentPlaylist.size();
                    for (int index = 0; (index < count) && (!isCancelled()); index++) {
                        audioItem = activity.currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.retain) {
                                    keepFile = false;
                                    if (useCaching) {
                                        if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            String fileName = cacheItem.fileName;
                                            String path = activity.audioCacheService.getFilePath(fileName);
                                            if (new File(path).exists()) {
                                                keepFile = true;
                                            }
                                        }
                                    }
                                    if (!keepFile) {
                                        activity.audioCacheService.setRetain(uri, false);
                                        isChanged = true;
                                    }
                                } else {
                                    CacheState cacheState = cacheItem.state;
                                    if (cacheState == CacheState.DOWNLOADED) {
                                        keepFile = false;
                                        if (useCaching) {
                                            if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                                String fileName = cacheItem.fileName;
                                                String path = activity.audioCacheService.getFilePath(fileName);
                                                if (new File(path).exists()) {
                                                    keepFile = true;
                                                }
                                            }
                                        }
                                        if (keepFile) {
                                            activity.audioCacheService.setRetain(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheState.NONE);
                                        }
                                        isChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return isChanged;
        }

        @Override
        protected void onPostExecute(Object object) {
            // The background result is the boxed isChanged flag; the list redraws only for a
            // changed, uncancelled run.
            Boolean result = (Boolean) object;
            if (!isCancelled()) {
                if (result && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
