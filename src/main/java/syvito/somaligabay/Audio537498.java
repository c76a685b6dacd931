/*
 * Shows a playlist of audio tracks in a RecyclerView with transport controls (play, pause,
 * previous, next, shuffle, repeat and a seek bar), and drives playback by binding to AudioService
 * and sending it intents. For fixed playlists the list is built from resource arrays in onCreate;
 * for expandable ones Audio537498_PlaylistManager loads or expands it, and its broadcasts come
 * back through PlaylistManagerReceiver, which swaps in the new list and reconciles it with the
 * list the service holds. Service broadcasts update the title, seek bar and buttons through
 * AudioServiceReceiver, and a one-second runnable polls the position while a track plays.
 * Long-pressing a row opens a menu that can set a ringtone, notification or alarm sound after
 * storage and write-settings permission steps, share a track, download or delete cached audio, or
 * show a track info dialog that background lookups fill in. Receivers and the service binding are
 * set up in onStart and released in onStop.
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
 * The activity passes itself three times to PlaylistAdapter in refreshAdapter, which covers the
 * context and the two adapter listener interfaces. Row clicks arrive in onItemClick and long
 * presses in onCreateContextMenu. The View.OnClickListener role serves the transport buttons
 * registered in onCreate.
 */
public class Audio537498 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    
    /**
     * Background colour for the music controls strip, taken from the toolbar swatch in
     * onToolbarSwatchReady; it stays unset when that callback reports -1.
     */
    private int toolbarColor;
    /**
     * Resource value passed to AppInfo.getAppName when share text falls back to the app name; -1
     * marks it as not yet read, and onCreate fills it from AppInfo.getAppId.
     */
    int toolbarThemeRes = -1;
    
    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable delegates
     * to it with the key "material" for Up navigation.
     */
    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker(); // for Up button handling

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Obtained in onCreate. All three receivers register with this local manager, so they hear
     * only broadcasts sent through LocalBroadcastManager inside this app process, not global
     * broadcasts.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects. Together with
     * bindPending it keeps onStart from binding again while a binding exists or is still on its
     * way; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindPending = false;
    /**
     * Created in onCreate; the layout manager also supplies and restores the scroll position
     * through saveListPosition and restoreListPosition.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true the options menu keeps its refresh item. It is set for expandable playlists and
     * carried through saved instance state, so a recreated activity keeps the item.
     */
    private boolean needRefresh;
    /**
     * Holds the refresh item only while the menu shows it; null otherwise, in which case
     * startRefreshAnimation records the request in progressWhenReady instead of animating.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was requested before any refresh item existed;
     * onCreateOptionsMenu starts the animation once it finds the item, and the flag survives
     * recreation through the saved state.
     */
    private boolean progressWhenReady;
    /**
     * The running cache reconciliation task, if any; onStop cancels it with interruption and drops
     * the reference, and onPostExecute skips the redraw for a cancelled run.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Text and scroll offset of the track info dialog. onTrackInfoLoaded or TrackInfoFallbackTask
     * fill them before showing the dialog, onPrepareDialog copies them into the views, and
     * onSaveInstanceState and onCreate carry them across recreation so a reopened dialog shows the
     * same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info lookup is in progress. onContextItemSelected sets it before showing the
     * progress dialog, onPrepareDialog starts the lookup for it, and the result paths clear it. It
     * is saved as a parcelable so onCreate can tell that a lookup was interrupted.
     */
    AudioItem pendingItem;
    /**
     * The lookup started for pendingItem; kept so that cancelling the progress dialog or
     * destroying the activity can call cancel(true) on it.
     */
    TrackInfoTask pendingTask;
    /**
     * Written by the stream info error callback for error codes -3 and -1 and read by
     * isNewNowPlaying, which treats a uri equal to it as already handled and skips a new stream
     * lookup. Being volatile, a write from another thread is visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be showing; its OK button and cancel clear it.
     * onPrepareDialog fills the views only while it is set, and onCreate lowers the playlist age
     * limit to 0 when it was saved as true.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the info dialog, inflated in onCreateDialog; onPrepareDialog looks up its
     * parts and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * True when the track resources describe a playlist that the playlist manager must expand
     * rather than one built directly; it decides whether onRestart and onStop talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * Player views looked up lazily and cached. onStop clears seekBar and titleView so they are
     * looked up again after a restart; a null seekBar also ends the progress polling at its next
     * tick.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The last text passed to setTrackTitle, recorded even when no title view exists. Comparing it
     * with the no_track string decides whether refreshPlayerUi or a broadcast may overwrite the
     * title, and it is saved across recreation.
     */
    private String statusText;
    /**
     * The playlist this activity shows. onCreate builds it for fixed playlists,
     * PlaylistManagerReceiver replaces it with the manager's list after a load or expansion, and
     * onServiceConnected may replace it with the service's own instance when both describe the
     * same playlist.
     */
    private Playlist playlist;
    private MetadataLoader playerBridge;
    /**
     * Request to start track 0 once both playlist and service are present; refreshAdapter and
     * onServiceConnected consume and clear it, and onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Track index from the AutoPlayTrack extra on a fresh launch, or -1 for none; consumed by
     * refreshAdapter or onServiceConnected, whichever finds playlist and service ready first, and
     * reset to -1 there.
     */
    private int autoPlayTrack = -1;
    private boolean configChanging;
    /**
     * Each flag gates one context menu entry in onCreateContextMenu and is checked again in
     * onContextItemSelected before acting; all start false.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareMenuAllowed;
    /**
     * The ringtone request that waits on a permission round trip: permissionType is 1, 2 or 3 for
     * ringtone, notification or alarm, and permissionItem is the playlist index. Both are -1 when
     * nothing is pending and are reset after each outcome, whether granted, denied or dismissed.
     */
    private int permissionType = -1;
    private int permissionItem = -1;
    /**
     * One Toast reused by showToast, so a quick series of mode changes replaces the text on screen
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Tints for the player controls, replaced by applyThemeColors. The indicators use
     * secondaryColor for an inactive shuffle or repeat mode and primaryColor for an active one.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Service objects taken from the binders in the connection callbacks, null until the first
     * connection. onStop unbinds but keeps audioService, and onDestroy clears it.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    
    /**
     * Visibility the blink tick applies next; each tick applies it and then flips it.
     */
    private boolean blinkVisible;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * lookup callbacks run on the UI thread, where dialogs may be touched.
     */
    private final Handler uiHandler = new Handler();
    /**
     * A non-null receiver is registered. onStart creates and registers the missing ones, and
     * onStop unregisters them and clears the fields, so registration matches the started lifetime.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private int lastRotation = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio537498_activity_title);
    }
    
    @Override
    protected void onUserLeaveHint() {
        // No extra processing needed
    }
    
    /**
     * Lowercases the fixed name and appends "_event": "Audio" becomes "audio" and then
     * "audio_event".
     */
    private static String currentEventName() {
        String eventName = "Audio";
        return eventName.toLowerCase() + "_event";
    }

    /**
     * Builds the controls, restores saved state, and then either starts a playlist load for
     * expandable playlists or builds the playlist from resources at once. The service binding and
     * receivers come later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set when a saved track info lookup is found, so the playlist load below asks for a zero
        // age limit instead of 24 hours.
        boolean showIndicator = false;

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio537498_activity_title);

        // The controls live in a ViewStub. An inflated id of -1, View.NO_ID, leaves the inflated
        // root with the id from its own layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayButtons toggles their visibility
        // on each state change; the other buttons only need their click listener.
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

        // From here on playlistView is used without null checks, so the layout must contain the
        // recycler.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that item changes do not alter its own size, letting it skip some
        // relayout work.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // The -1 sentinel keeps a value already set and fills it otherwise.
        if (toolbarThemeRes == -1) {
            toolbarThemeRes = AppInfo.getAppId(this);
        }

        // The keys read here must match those written in onSaveInstanceState, including the
        // "LastBad7Html" spelling; a mismatch silently restores null, false or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) { showIndicator = true; }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Routed through setTrackTitle so the title view shows the saved text before the
            // service reconnects and refreshPlayerUi runs.
            if (statusText != null) setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        // Extras are read only on a fresh launch, so recreating the activity, for example after
        // rotation, does not autoplay the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Initialize the Playlist
        boolean managePlaylist = Audio537498_PlaylistManager.isLoadingOrExpanding(this);

        // When the manager is already loading or expanding, onCreate starts no new request and
        // waits for the manager's broadcast, which PlaylistManagerReceiver handles once onStart
        // has registered it.
        if (!managePlaylist) {
            // The expandability test looks at the track types and track files arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio537498_track_types,
                    R.array.Audio537498_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86,400,000 ms is 24 × 60 × 60 × 1000, the maximum age passed with the load
                // request. A restored info dialog or an interrupted lookup lowers it to 0.
                long cutoffMillis = 86400000L; // 24 hours
                if (showingTrackInfo) { cutoffMillis = 0L; }
                if (showIndicator) { cutoffMillis = 0L; }
                requestPlaylistLoad(cutoffMillis);
            } else {
                // A fixed playlist is built straight from the four resource arrays with the stored
                // shuffle and repeat modes, and with the same folder and class-name id that
                // expandPlaylist uses. It is shown at once, without involving the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio537498/playlist_18";
                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this, R.array.Audio537498_track_files,
                        R.array.Audio537498_track_titles,
                        R.array.Audio537498_track_descriptions, R.array.Audio537498_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh launch the flags are recomputed; after recreation the restored values are
            // kept.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio537498_track_types,
                        R.array.Audio537498_track_files);
            }

            // The menu does not exist yet at this point, so this only sets progressWhenReady, and
            // onCreateOptionsMenu starts the animation.
            if (Audio537498_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
        
        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        
        // -1 tells applyThemeColors to read the primary colour from the toolbar theme.
        applyThemeColors(-1);
    }
    
    /**
     * With -1 the primary colour comes from the toolbar theme, and any other value is used as
     * given; with -1 and no toolbar theme the previous primary colour stays. The secondary colour
     * starts as the primary and is derived from it when a toolbar theme exists. Transport buttons
     * and the time and title texts take the primary colour, and the shuffle and repeat indicators
     * take the secondary one.
     */
    private void applyThemeColors(int newPrimaryColor) {
        if (newPrimaryColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            primaryColor = newPrimaryColor;
        }
        secondaryColor = primaryColor;
        
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
        }
        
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
     * A toolbar swatch of -1 leaves the controls background unchanged. textSwatch goes to
     * applyThemeColors, where -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int textSwatch) {
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textSwatch);
    }
    
    /**
     * Binds to AudioService, registers the three receivers and redraws the player. Each step is
     * guarded, so a repeated onStart adds nothing twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Bind to the audio service
        playerType = PodcastPreferences.getPlayerType(this);
        // The START action with player type 0 reaches the service through the binding.
        // BIND_AUTO_CREATE creates the service if it is not running, and the result arrives in
        // serviceConnection.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("syvito.somaligabay.audio.action.START", null, this, AudioService.class);
            intent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up receivers
        if (audioServiceReceiver == null) {
            // The actions listed here must match the ones AudioServiceReceiver compares against;
            // an action missing from the filter never reaches it.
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

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("syvito.somaligabay.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("syvito.somaligabay.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter managerFilter = new IntentFilter(
                    "syvito.somaligabay.Audio537498.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("syvito.somaligabay.Audio537498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("syvito.somaligabay.Audio537498.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("syvito.somaligabay.Audio537498.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("syvito.somaligabay.Audio537498.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
            }
        }

        // Runs before the binding completes. With no service yet the controls show the no-track
        // state, and onServiceConnected redraws them once the service is there.
        refreshPlayerUi();

    }

    /**
     * Only expandable playlists react. An EXPANDED status starts a fresh expansion, a SAVED status
     * reloads the saved playlist with the 24-hour age limit, and any other status leaves the
     * playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio537498_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long cutoffMillis = 86400000L; // 24 hours
                requestPlaylistLoad(cutoffMillis);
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
     * Saves the list scroll position and current track before the activity leaves the foreground,
     * and clears the flag that onRetainCustomNonConfigurationInstance set.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }
    
    /**
     * Undoes onStart: saves an expandable playlist, cancels the cache task, unbinds from the
     * service, unregisters the receivers and stops the blink and refresh animations.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Skipped while the manager is saving or expanding, so a second save request does not
            // overlap one already running.
            if (!Audio537498_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToService();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Clearing bindPending lets the next onStart bind again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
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

        // Cleared views are looked up again on next use. A null seekBar also stops the progress
        // poll, which checks it before posting again.
        titleView = null;
        seekBar = null;
        
        // Both stops run while the cached time view and refresh item still exist, so the elapsed
        // time is left visible.
        stopTitleBlink();
        stopRefreshAnimation();
    }
    
    /**
     * Cancels a running info lookup and drops the item and service references this instance holds.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // Release Activity-specific resources.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Writes the keys that onCreate reads back. The info dialog's scroll offset is taken from the
     * live view only while the dialog is showing; otherwise no offset is written and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is written only when set, so onCreate's null check tells whether a lookup
        // was under way.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands the manager a playlist built without track arrays, carrying folder, modes and id,
     * through the static setCurrentPlaylist. It then starts the EXPAND action with the resource
     * array ids and the JSON file name, and asks the manager to save afterwards. The result
     * returns as a PLAYLIST_EXPANDED or ERROR broadcast, which stops the refresh animation started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("syvito.somaligabay.Audio537498.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio537498_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio537498/playlist_18";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio537498_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio537498_track_files);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio537498_track_titles);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio537498_track_descriptions);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio537498_track_types);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio537498_playlist.json");
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    
    /**
     * Creates the adapter on the first call, with this activity in its listener roles, and
     * afterwards only swaps in the current playlist. Then it restores the scroll position and
     * serves any pending autoplay request.
     */
    private void refreshAdapter() {
        if (playlistView == null) return;
        
        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio537498);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Start playing the track if requested
        if ((playlist != null) && (audioService != null)) {
            // Autoplay starts a track only when the service is stopped, or paused on a different
            // playlist, so a paused track of this same playlist is not interrupted. The request is
            // consumed either way: with autoPlayTrack 3 and the service paused on this playlist,
            // nothing plays and autoPlayTrack becomes -1.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()
                        && (!samePlaylist))) {
                    playIndex(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;

            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()
                        && (!samePlaylist))) {
                    playIndex(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int itemIndex) {
        // Negative indices, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (itemIndex < 0) return;
        playIndex(itemIndex);
        
        currentEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio",
                "Play",
                "Audio537498");
    }

    /**
     * Marks the index as current, then starts playback only when the adapter returns an item and
     * the service object is known. The service gets this playlist, start position 0, auto resume
     * off, and a play intent carrying the index.
     */
    private void playIndex(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing titleView makes the next setTrackTitle look the view up again.
                titleView = null;
                // audioService survives onStop, so it can be set while unbound. In that case,
                // binding with the play intent reconnects, and onServiceConnected redraws the
                // player.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * A named preferences file, unlike getPreferences in the list-position methods, which is
     * private to this activity class; the shuffle and repeat modes are stored here.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("syvito.somaligabay.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, stores the
     * mode name with a synchronous commit, and shows the message if one is given; a null or empty
     * message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Switching to SHUFFLE reshuffles the local playlist. The service's list is reshuffled only
     * when hasSameOrder reports that it differs from the local one, so a list already in the new
     * local order is left as it is.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            boolean doNotReshuffle = false;
            if (playlist != null) {
                doNotReshuffle = audioServicePlaylist
                        .hasSameOrder(playlist);
            }
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && (!doNotReshuffle)) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The stored preference comes first. Since getRepeatModeSetting turns a missing key into OFF,
     * the fallbacks to playlist, service and OFF apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getRepeatModeSetting();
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
     * Same order as getRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = getPlaylistModeSetting();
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

    private Playlist.RepeatMode getRepeatModeSetting() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // Enum.valueOf throws IllegalArgumentException when the stored name is not a
            // RepeatMode constant, so renaming a constant breaks settings already stored.
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.ShuffleMode getPlaylistModeSetting() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // The same rule applies to stored ShuffleMode names.
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    private void restoreListPosition() {
        int listIndex = 0;
        // getPreferences uses a file private to this activity class; the index is 0 when nothing
        // has been saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", listIndex);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // instance with an empty list, and that is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    // With a playlist, the player state name and current index are saved in the
                    // same preferences file as the scroll position.
                    if (playlist != null) {
                        AudioService.PlaybackState playerState = playlist.playerState;
                        prefsEditor.putString("playerState", playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is kept, as a toolbar action with the share icon, only when
        // shareMenuAllowed is set; otherwise it is removed.
        if (shareMenuAllowed) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh the menu
        if (needRefresh) {
            // The refresh item exists only for refreshable playlists. Keeping its reference lets a
            // deferred request from progressWhenReady start the animation now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current modes. Any shuffle mode other than
        // SEQUENTIAL checks "on"; repeat OFF, or any mode not listed, checks "off".
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                int shuffleMenuId = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleMenu.findItem(shuffleMenuId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatMenuId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(repeatMenuId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The position is saved first because the expansion result later runs
                // refreshAdapter, which scrolls back to the saved index.
                saveListPosition();
                expandPlaylist();

                currentEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio",
                        "Refresh",
                        "Audio537498");
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The service's now-playing text is used unless it is empty or equals the no_track
            // string, and a shareable uri of the service's current item is appended after a space.
            // Example: now-playing "Song A" with uri U gives listening_to("Song A") + " " + U.
            // Without a service track, the local current item goes through buildNowPlayingText,
            // and an empty result falls back to listening_to with the app name.
            case R.id.share: {
                String shareText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                            (!nowPlaying.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(audioItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, toolbarThemeRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // The repeat entries act only when a playlist exists; without one they fall through to
            // the base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
        }
         
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both exist and the service holds the same playlist. Seeking, previous/next
     * and the service broadcasts act on the service only in that case.
     */
    private boolean isPlaylistActive() {
        boolean result = false;
        if ((audioService != null) && (playlist != null)) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    /*
     * Create the Context Menu for the list entries
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // The group id of each menu item names the action, and its item id carries the playlist
        // index; onContextItemSelected decodes both. Group 6 is track info, 1 ringtone, 2
        // notification sound, 3 alarm sound and 4 share. Without a playlist, or for an invalid
        // index, no entries are added.
        if (playlist == null) return;
            
        if (playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The info entry is offered only for a non-null item, whose title heads the menu.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices that isCellularPhone reports as having a
            // phone radio.
            if (ringtoneAllowed && (isCellularPhone())) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed) menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed) menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist index set in onCreateContextMenu. An id of -1 did
        // not come from that menu and goes to super.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            default:
                switch (item.getGroupId()) {
                    default:
                        return super.onContextItemSelected(item);

                    // Without a playlist or an item, this case breaks out and the method still
                    // returns true at the end.
                    case 6: {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                pendingItem = selectedItem;
                                // Its onPrepareDialog starts the lookup for pendingItem.
                                showDialog(DIALOG_TRACK_INFO);
                                return true;
                            }
                        }
                        break;
                    }
                    // Group 18 rewinds the item to 0 when it is the service's current track. It
                    // then sets the item's cached progress to 0 ms, and redraws the list when
                    // either change happened.
                    case 18:
                        if (audioService != null) {
                            if (playlist != null) {
                                boolean playingContextItem = playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(index);
                                if (playingContextItem) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoResume(false);
                                    audioService.seekTo(0);
                                }
                                int cacheMSecs = 0;

                                if (audioCacheService != null) {
                                    audioCacheService.setProgress2(playlist.getUri(index), cacheMSecs);
                                }
                                
                                if ((audioCacheService != null) || playingContextItem) {
                                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                        break;
                    // Group 19 deletes the item's cached file through the connected cache service,
                    // or, when no connection exists, through a DELETE intent that starts the cache
                    // service.
                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteFile(audioItem.uri);
                                } else {
                                    Intent deleteIntent = new Intent("syvito.somaligabay.AudioCache.action.DELETE",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    deleteIntent.putExtra("syvito.somaligabay.extra.FROM_URI",
                                            audioItem.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        break;

                    // Groups 1 to 3 share one flow. With write-settings access the storage
                    // permission step follows at once; without it, requestSettingsPermission first
                    // sends the user to the system screen, and onActivityResult resumes with the
                    // stored type and index.
                    case 1:
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(1, index);
                            } else {
                                requestSettingsPermission(1, index);
                            }
                        }
                        break;

                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(2, index);
                            } else {
                                requestSettingsPermission(2, index);
                            }
                        }
                        break;

                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(3, index);
                            } else {
                                requestSettingsPermission(3, index);
                            }
                        }
                        break;

                    case 4:
                        if (shareAllowed) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null) {
                                    String shareText = buildNowPlayingText(
                                            audioItem);
                                    if (shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to,
                                                AppInfo.getAppName(this, toolbarThemeRes));
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    
                    // Group 11 downloads a non-live item and asks for playback once the download
                    // completes. The PLAY intent for AudioService carries the index, player type
                    // 0, playlist id, the manager's action prefix, the title, and a PendingIntent
                    // that reloads the saved playlist JSON. It is wrapped in a second
                    // PendingIntent and handed to the cache, either directly or through a DOWNLOAD
                    // intent.
                    case 11:
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if ((selectedItem != null) && (selectedItem.isDownloadable())) {
                                if (!selectedItem.type.isLiveStream()) {
                                    // Each PendingIntent gets its own request code from
                                    // RequestCodes.next. With flags 0, a matching earlier
                                    // PendingIntent would otherwise be returned with its old
                                    // extras, so a later selection could reuse another track's
                                    // index.
                                    int reqCode = RequestCodes.next();
                                    Playlist downloadPlaylist = playlist;
                                    String title = selectedItem.title;

                                    Intent downloadIntent = new Intent("syvito.somaligabay.audio.action.PLAY",
                                            null,
                                            this,
                                            AudioService.class);
                                    downloadIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX",
                                            index);
                                    downloadIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                                    if (downloadPlaylist != null) {
                                        downloadIntent.putExtra(
                                                "syvito.somaligabay.extra.PLAYLIST_ID",
                                                downloadPlaylist.id);
                                    }
                                    downloadIntent.putExtra(
                                            "syvito.somaligabay.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio537498_PlaylistManager.getActionPrefix());
                                    if ((title != null) && (!title.isEmpty())) {
                                        downloadIntent.putExtra(
                                                "syvito.somaligabay.extra.TITLE",
                                                title);
                                    }
                                    Intent plmIntent = Audio537498_PlaylistManager.createLoadIntent(
                                            this,
                                            "Audio537498" + "_playlist.json");
                                    downloadIntent.putExtra(
                                            "syvito.somaligabay.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(),
                                                    plmIntent, 0));

                                    PendingIntent autoplayIntent = PendingIntent.getService(this,
                                            reqCode,
                                            downloadIntent,
                                            0);
                                    if (autoplayIntent != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.downloadFile(selectedItem.uri,
                                                    false, true, autoplayIntent);
                                        } else {
                                            downloadIntent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    this.getApplicationContext(),
                                                    AudioCacheService.class);
                                            downloadIntent.putExtra("syvito.somaligabay.extra.FROM_URI",
                                                    selectedItem.uri);
                                            downloadIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY",
                                                    true);
                                            downloadIntent.putExtra(
                                                    "syvito.somaligabay.extra.AUTOPLAY_INTENT",
                                                    autoplayIntent);
                                            startService(downloadIntent);
                                        }

                                        currentEventName();
                                        getActivityTitleForAnalytics();
                                        Analytics.logEvent("Audio",
                                                "Play",
                                                "Audio537498");
                                    } else {
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        break;
                    
                    // Group 12 downloads a non-live downloadable item without autoplay, through
                    // the connected cache service or through a DOWNLOAD intent with AUTOPLAY
                    // false.
                    case 12:
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if ((selectedItem != null) && (selectedItem.isDownloadable())) {
                                if (!selectedItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(selectedItem.uri);
                                    } else {
                                        Intent downloadIntent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra("syvito.somaligabay.extra.FROM_URI",
                                                selectedItem.uri);
                                        downloadIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY",
                                                false);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                        }
                        break;
                    
                    // Cancelling a download needs a connected cache service; without one the
                    // selection does nothing.
                    case 13:
                        if ((playlist != null) && (audioCacheService != null)) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                audioCacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                        break;
                    
                    // Groups 14 and 15 both play the item and log a Play event.
                    case 14:
                        playIndex(index);
                        
                        currentEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio",
                                "Play",
                                "Audio537498");
                        break;
                    
                    case 15: {
                        playIndex(index);
                        
                        currentEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio",
                                "Play",
                                "Audio537498");
                    }
                        break;
                    
                    // Groups 16 and 17 pause or stop only when the item is the current track of
                    // the playlist the service holds; the start position is reset to 0 and auto
                    // resume turned off first.
                    case 16:
                        if ((audioService != null) && (playlist != null) && (playlist
                                .isSamePlaylist(audioService.getPlaylist())
                                && (playlist.isCurrentIndex(index)))) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                
                    case 17:
                        if ((audioService != null) && (playlist != null) && (playlist
                                .isSamePlaylist(audioService.getPlaylist())
                                && (playlist.isCurrentIndex(index)))) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                }
        }
        // Every group that reaches this point counts as handled, including those that did nothing.
        return true;
    }

    /**
     * Stores the pending type and index, then checks the storage permission. If it is granted, the
     * menu type maps to a RingtoneManager constant (1 → TYPE_RINGTONE 1, 2 → TYPE_NOTIFICATION 2,
     * 3 → TYPE_ALARM 4) and the sound is set at once. If not, a rationale dialog comes first when
     * the system asks for one; otherwise the permission is requested with the type as request
     * code, which onRequestPermissionsResult switches on.
     */
    private void requestRingtonePermission(int permission, int index) {
        permissionType = permission;
        permissionItem = index;

        final Runnable action = new Runnable() {
            @Override
            public void run() {
                ActivityCompat.requestPermissions(Audio537498.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        };

        boolean readExternalStorage = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        if (!readExternalStorage) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: //Yes button clicked
                                action.run();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE: //No button clicked
                            default:
                                // Declining or dismissing the rationale drops the pending request.
                                permissionType = -1;
                                permissionItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener abortListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionType = -1;
                        permissionItem = -1;
                    }
                };
                showConfirmDialog(message, okButtonListener, abortListener);

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permission);
            }
        } else {
            switch (permission) {
                case 1:
                    setRingtone(index, 1);
                    break;
                case 2:
                    setRingtone(index, 2);
                    break;
                case 3:
                    setRingtone(index, 4);
                    break;
            }
            permissionType = -1;
            permissionItem = -1;
        }
    }
    
    /**
     * One listener serves both buttons and tells them apart by the which argument; leaving the
     * dialog with back goes to abortListener instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener okButtonListener,
            DialogInterface.OnCancelListener abortListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, okButtonListener)
                .setNegativeButton(android.R.string.no, okButtonListener)
                .setOnCancelListener(abortListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes 1 to 3 come from requestRingtonePermission and map to ringtone types 1, 2
        // and 4. An empty grantResults array, which Android delivers when the request is
        // interrupted, counts as denied. The pending fields are cleared afterwards for every code.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItem, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItem, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItem, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionType = -1;
        permissionItem = -1;
    }

    /**
     * Records the pending request and asks the user to open the system screen that grants this
     * package write-settings access. That screen is started with request code 50 so
     * onActivityResult can resume the request; declining or dismissing clears the pending fields.
     */
    private void requestSettingsPermission(int permission, int index) {
        permissionType = permission;
        permissionItem = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: //Yes button clicked
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:syvito.somaligabay"));
                        startActivityForResult(intent, MY_PERMISSIONS_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE: //No button clicked
                    default:
                        permissionType = -1;
                        permissionItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener abortListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionType = -1;
                permissionItem = -1;
            }
        };
        showConfirmDialog(message, okButtonListener, abortListener);
    }

    private static final int MY_PERMISSIONS_WRITE_SETTINGS = 50;
    /**
     * Below API 23 the answer is true, since the permission is granted at install; from API 23 on,
     * Settings.System.canWrite reports the per-app grant.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Clears the pending fields on the calling thread, then posts the rest to the UI thread: it
     * removes the progress dialog, fills the info fields and shows the info dialog.
     */
    void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo metadata) {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler == null) { return; }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_TRACK_INFO);

                // Empty metadata is detected by comparing against the ShoutcastInfo.empty()
                // instance.
                if ((metadata != null) && (metadata != ShoutcastInfo.empty())) {
                    String newLine = System.getProperty("line.separator");

                    // A non-empty song title goes two line breaks below the item title, so
                    // "Station" and "Tune" give "Station", a blank line, then "Tune", using the
                    // platform line separator.
                    trackInfoTitle = item.title + ((metadata.getSongTitle().length() > 0)
                            ? (newLine + newLine + metadata.getSongTitle())
                            : "");

                    // Builds the listener summary one line each: online or offline for a non-zero
                    // or zero status, then current and unique listeners, peak listeners, maximum
                    // listeners and bitrate.
                    trackInfoShoutcast = getString((metadata.status != 0)
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline) +
                            newLine + getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners) +
                            newLine + getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners) +
                            newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                            newLine + getString(R.string.metadata_bitrate, metadata.bitrate);

                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }

                // Artist, album and year are blank here, so onPrepareDialog hides those sections;
                // the scroll offset starts at 0.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_ARTIST_INFO);

                isNewNowPlaying(item.uri);
            }
        });
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null, any
     * non-null uri counts as new.
     */
    private boolean isNewNowPlaying(String nowPlaying) {
        boolean result = (nowPlaying != null) && (!nowPlaying.equals(lastBadHtml));
        return result;
    }

    /**
     * Ids of the managed dialogs. onCreateDialog builds each one once, onPrepareDialog runs on
     * every show, and removeDialog discards the cached dialog so the next showDialog builds it
     * again.
     */
    private static final int DIALOG_ARTIST_INFO = 2;
    private static final int DIALOG_TRACK_INFO = 3;
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_ARTIST_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the dialog supplies the container; the
                // reference is kept for onPrepareDialog and onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onPrepareDialog from filling the views
                                // and onSaveInstanceState from reading the scroll offset.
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
                break;
            }
            
            case DIALOG_TRACK_INFO: {
                // An indeterminate progress dialog shown while the lookup for pendingItem runs.
                dialog = new ProgressDialog(this);
                ProgressDialog progress = (ProgressDialog) dialog;
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the cached dialog, so the next
                        // request builds a fresh one; with no task running, the dialog just
                        // closes.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_ARTIST_INFO: {
                // The artist, album, year, listener and description sections are each shown, with
                // heading and divider, only when their text is non-empty, and set to GONE
                // otherwise; the title falls back to track_has_no_title.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(
                            R.id.title_text);
                    if (titleText != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeader = trackInfoView.findViewById(
                            R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(
                            R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(
                            R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeader = trackInfoView.findViewById(
                            R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(
                            R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(
                            R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeader = trackInfoView.findViewById(
                            R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(
                            R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(
                            R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeader = trackInfoView.findViewById(
                            R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(
                            R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(
                            R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeader = trackInfoView.findViewById(
                            R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(
                            R.id.description_line);
                    TextView descriptionText = (TextView)
                            trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The saved offset is applied in a posted runnable, after the new text
                            // has been laid out; scrolling before layout would be clamped to the
                            // old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id
                                    .scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.GONE);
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
            }
            
            case DIALOG_TRACK_INFO: {
                // A prepare without a pending item removes the dialog. The removal is posted so it
                // runs after the showDialog call in progress returns.
                if (pendingItem == null) {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                    return;
                }
                final AudioItem item = pendingItem;

                // Live streams query the stream's status with StreamInfoTask, unless
                // isNewNowPlaying reports the uri as already handled; in that case the info dialog
                // opens at once with empty metadata, showing only title and description.
                if (item.type.isLiveStream()) { // Live stream
                    if (isNewNowPlaying(item.uri)) { // This is a new nowPlaying text
                        pendingItem = item;
                        StreamInfoTask.ResultCallback callback
                                = new StreamInfoTask.ResultCallback() {
                            @Override
                            public void onResult(ShoutcastInfo metadata) {
                                onTrackInfoLoaded(item, metadata);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Codes -3 and -1 record the returned text, so isNewNowPlaying can
                                // skip a repeat lookup for the same value.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = html;
                                }
                            }
                        };
                        StreamInfoTask metadataTask = new StreamInfoTask(callback);
                        pendingTask = metadataTask;
                        metadataTask.execute(item.uri);

                    } else { // We have already shown this nowPlaying info
                        onTrackInfoLoaded(item, ShoutcastInfo.empty());
                    }

                } else if (item.isAsset()) {
                    // Asset tracks read their tags from the asset file. The path is the item uri
                    // prefixed with the playlist folder, so folder "Audio537498/playlist_18" and
                    // uri "a.mp3" give "Audio537498/playlist_18/a.mp3"; an empty or null folder
                    // leaves the uri unchanged.
                    pendingItem = item;
                    TrackInfoListener callback
                            = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo metadata) {
                            new TrackInfoResultListener(Audio537498.this, item).onTrackInfo(metadata);
                        }
                    };
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    pendingTask = assetTask;

                    try {
                        String filename = item.uri;
                        String prefix = playlist != null ? playlist.folder : null;
                        if ((prefix != null) && (!"".equals(prefix))) {
                            filename = prefix + "/" + filename;
                        }
                        // openFd throws an IOException when the asset is missing or stored
                        // compressed; the catch then clears the lookup and posts the removal of
                        // the progress dialog.
                        AssetFileDescriptor fd = getAssets().openFd(filename);
                        assetTask.execute(fd);

                    } catch (IOException e) {
                        /* File not found; no metadata */
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (uiHandler == null) { return; }
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }

                } else {
                    // Any other item is treated as remote, and RemoteInfoTask reads its tags from
                    // the uri.
                    pendingItem = item;
                    TrackInfoListener callback
                            = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo metadata) {
                            new TrackInfoResultListener(Audio537498.this, item).onTrackInfo(metadata);
                        }
                    };
                    RemoteInfoTask metadataTask = new RemoteInfoTask(callback);
                    pendingTask = metadataTask;
                    String[] params = {item.uri};
                    metadataTask.execute(params);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if access is now granted and a request is still
        // pending, the storage permission step follows; without access the pending request is
        // dropped.
        if (requestCode == MY_PERMISSIONS_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionType != -1 && permissionItem != -1) {
                    requestRingtonePermission(permissionType, permissionItem);
                }
            } else {
                permissionType = -1;
                permissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isCellularPhone() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; PHONE_TYPE_NONE means the device has no
        // phone radio.
        boolean isCellPhone = ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
        return isCellPhone;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index and item are
     * valid, the item is not a live stream, and a phone radio exists when the type is
     * TYPE_RINGTONE; each failure shows a toast. When all pass, SetRingtoneService receives the
     * item, the playlist folder and the type, and reports back through SetRingtoneReceiver.
     */
    private void setRingtone(int itemIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // live stream
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        this.getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra("syvito.somaligabay.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException, so only 1, 2 and 4 may reach the toasts in setRingtone.
     */
    private String getRingtoneTypeName(int type) {
        String ringtoneType;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneType = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneType = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneType = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return ringtoneType;
    }

    private static boolean isExternalStorageMounted() {
        boolean result = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return result;
    }

    /**
     * Title with optional details in parentheses, then a shareable uri, all wrapped in
     * listening_to. Example: title "Song", artist "A", no album, year "1999" and uri U give "Song
     * (A, 1999) U". An item without a title uses its uri alone, and a null item passes an empty
     * string to listening_to.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                boolean publisherNotEmpty = (audioItem.artist != null)
                        && (audioItem.artist.length() > 0);
                boolean directorNotEmpty = (audioItem.album != null)
                        && (audioItem.album.length() > 0);
                boolean locationNotEmpty = (audioItem.year != null)
                        && (audioItem.year.length() > 0);
                if (publisherNotEmpty || directorNotEmpty || locationNotEmpty) {
                    trackTitle += " (";
                    if (publisherNotEmpty) {
                        trackTitle += audioItem.artist;
                        if (directorNotEmpty) {
                            trackTitle += ", " + audioItem.album;
                        }
                        if (locationNotEmpty) {
                            trackTitle += ", " + audioItem.year;
                        }
                    } else if (directorNotEmpty) {
                        trackTitle += audioItem.album;
                        if (locationNotEmpty) {
                            trackTitle += ", " + audioItem.year;
                        }
                    } else if (locationNotEmpty) {
                        trackTitle += audioItem.year;
                    }
                    trackTitle += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (trackTitle.length() > 0) trackTitle += " ";
                    trackTitle += audioItem.uri;
                }
                shareText = trackTitle;
            } else {
                String audioUrl = audioItem.uri;
                if ((audioUrl != null) && (audioUrl.length() > 0)) {
                    shareText = audioItem.uri;
                }
            }
        }
        shareText = getString(R.string.listening_to, shareText);
        return shareText;
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;
        switch (v.getId()) {
            // Play hands this playlist to the service, resets the start position and starts the
            // playlist's current index.
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int startIndex = 0;
                    if (playlist != null) {
                        startIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    
                    currentEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio",
                            "Play",
                            "Audio537498");
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // When the service plays this playlist, previous and next go to the service; otherwise
            // only the local current index moves and the list is redrawn, without starting
            // playback.
            case R.id.prev: {
                if (this.isPlaylistActive()) {
                    startService(new Intent(
                            audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.next: {
                if (this.isPlaylistActive()) {
                    startService(new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
                break;
            }
            case R.id.indicator_shuffle: {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
            }
        }
    }

    /**
     * expandActionView on the refresh item shows its progress view; without the item, the request
     * waits in progressWhenReady.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh item's action view if the item exists, and drops any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Looks up the seek bar again on each call. When the service plays this playlist, it enables
     * the bar, sets range, title, position and total time, starts polling while playing, and
     * installs a listener that seeks on user drags. Otherwise it resets the controls to the
     * no-track state and redraws the list.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && this.isPlaylistActive()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Range and position use the service's duration and position values directly;
                    // -1 stands for unknown and is shown as "0:00".
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached, no status exists, or the
                    // status is no_track, so an error message or other text set by a broadcast
                    // stays.
                    if ((titleView == null) || (statusText == null)
                            || (statusText.equals(
                            getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        long pollTimeMs = 1000;
                        // Posting on the seek bar runs progressRunnable on the UI thread after
                        // 1000 ms, and it posts itself again while playing.
                        seekBar.postDelayed(progressRunnable, pollTimeMs);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser excludes progress set by code, so only user drags seek; the
                        // time text follows the thumb even when the seek itself is skipped.
                        if (fromUser && (audioService != null)) {
                            if (Audio537498.this.isPlaylistActive()) {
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

                // The play or pause button is shown depending on whether the service is playing.
                updatePlayButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than the given age. The
     * reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void requestPlaylistLoad(long modifiedSinceMillis) {
        Intent intent = new Intent(
                "syvito.somaligabay.Audio537498.PlaylistManager.action.LOAD", null, this, Audio537498_PlaylistManager
                .class);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME",
                "Audio537498_playlist.json");
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS",
                modifiedSinceMillis);
        startService(intent);
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent,
     * since the intent carries only the file name.
     */
    private void savePlaylistToService() {
        Intent intent = new Intent(
                "syvito.somaligabay.Audio537498.PlaylistManager.action.SAVE", null, this, Audio537498_PlaylistManager
                        .class);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME",
                "Audio537498_playlist.json");
        Audio537498_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayButtons(boolean show) {
        // Pause is shown instead of play only when show is true and the service holds this
        // playlist; when both buttons exist, exactly one of them is visible.
        boolean playing = show && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary colour; SEQUENTIAL and any
     * other mode set the shuffle icon with the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK gets the repeat-one icon. ONE_TRACK and ALL_TRACKS are tinted primary to show an
     * active mode, and OFF and any other mode secondary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast's text is replaced and the
     * toast shown.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * statusText is recorded before the view lookup, so it holds the intended title even when the
     * view is absent.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Each tick flips the elapsed-time view between visible and invisible. The Paused state starts
     * the timer, and stopTitleBlink stops it.
     */
    private Blinker blinkTimer
            = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The tick does nothing until setCurrentTime has cached the time view.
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
     * Stops the timer only once the time view is known, and then sets the view visible, so
     * stopping mid-blink leaves the time showing.
     */
    private void stopTitleBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service position every 1000 ms while it plays; refreshPlayerUi starts it.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            // A missing service or a null seekBar ends the polling at once; a service that is no
            // longer playing ends it after this tick.
            if (audioService == null) return;
            if (seekBar != null) {
                int currentTime = audioService.getCurrentPosition();
                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    setCurrentTime(TimeFormatter.format(currentTime));
                } else {
                    seekBar.setProgress(currentTime);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    long pollTimeMs = 1000;
                    seekBar.postDelayed(progressRunnable, pollTimeMs);
                }
            }
        }
    };
    
    /**
     * Applies service broadcasts to the player controls while this activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this activity's playlist, so
            // playback of another playlist does not show here.
            if (!isPlaylistActive()) return;
            if ("syvito.somaligabay.broadcast.STATE_CHANGED".equals(action)) {
                String statusString = intent.getStringExtra("syvito.somaligabay.extra.STATE");
                intent.getIntExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                // valueOf parses the state name and throws on an unknown or missing name.
                AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(statusString);
                switch (status) {
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    // Stopped resets the position, shows the play button, ends the blink, and
                    // blanks the title unless it already shows no_track.
                    case Stopped: {
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayButtons(false);
                        // A pause starts the blinking of the elapsed time. Playing, Stopped and
                        // Preparing all end it through stopTitleBlink.
                        if (blinkTimer != null) blinkTimer.start();
                        
                        break;
                    }
                    // Preparing shows the service's now-playing text and the pause button, with
                    // the position at 0 while the track loads.
                    case Preparing: {
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                }
                // Every state change redraws the rows, so the list reflects the new state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("syvito.somaligabay.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("syvito.somaligabay.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String currentString = TimeFormatter.format(position);
                    setCurrentTime(currentString);
                }
            } else if ("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("syvito.somaligabay.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text that arrives while the service is
                // stopped and the title is not no_track is replaced by an empty string, matching
                // the Stopped case: "Song" arriving while stopped with title "Old" shows "".
                if (nowPlaying == null || nowPlaying.length() == 0) nowPlaying = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) nowPlaying = "";
                setTrackTitle(nowPlaying);
            } else if ("syvito.somaligabay.broadcast.TRACK_CHANGED".equals(action)) {
                /* Not implemented for this Activity */
            } else if ("syvito.somaligabay.broadcast.ERROR".equals(action)) {
                String errortext = intent.getStringExtra("syvito.somaligabay.extra.ERROR_MESSAGE");
                // An error message replaces the title until the next title change.
                if (errortext != null) setTrackTitle(errortext);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both ringtone outcomes are received and left without visible effect.
            String action = intent.getAction();
            if ("syvito.somaligabay.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            } else if ("syvito.somaligabay.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // PLAYLIST_LOADED: playlistActive is judged against the old playlist, before the
            // manager's list is adopted with the stored modes. The do/while(false) acts as a
            // breakable block: when the service holds a different list with the same identity, the
            // current track is located in the new list; when it holds another playlist altogether,
            // the break skips handing this list over. Afterwards the adapter, indicators, saved
            // file and player UI are refreshed.
            if ("syvito.somaligabay.Audio537498.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistActive = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist managedPlaylist = Audio537498_PlaylistManager.getCurrentPlaylist();
                if (managedPlaylist != null) {
                    playlist = managedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    do {
                        if (audioService != null) {
                            if (playlist != null) {
                                Playlist serviceList = audioService.getPlaylist();
                                if (serviceList != null) {
                                    if (!serviceList.isEqualTo(playlist)) {
                                        if (!serviceList.isSamePlaylist(playlist)) break;
                                        int currentIndex = serviceList.getCurrentIndex();
                                        // When the service list's own index does not point at the
                                        // service's current item, that item is searched in the new
                                        // list, first as an item and then by uri. Example: the
                                        // service plays item X, which sits at 7 in the new list,
                                        // so 7 becomes current; if it is not found, the index
                                        // stays -1 and is not applied.
                                        if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex),
                                                audioService.getCurrentItem())) {
                                            // Try to find the current track in this playlist
                                            AudioItem audioItem = audioService.getCurrentItem();
                                            if (audioItem != null) {
                                                currentIndex = playlist.indexOf(audioItem);
                                                if (currentIndex == -1) currentIndex = playlist.indexOfUri(audioItem.uri);
                                            } else currentIndex = -1;
                                        }
                                        if (playlist.isValidIndex(currentIndex)) playlist.setCurrentIndex(currentIndex);
                                    }
                                    // The service's playback state is copied so the list can show
                                    // the right state for the current row.
                                    playlist.playerState = audioService.getState();
                                }
                                audioService.setPlaylist(playlist);
                                audioService.startPosition = 0;
                                break;
                            }
                        }
                    } while (false);
                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saves the loaded playlist back through the manager.
                    savePlaylistToService();
                    if (playlistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    // A paused service on this playlist restarts the blink, since refreshPlayerUi
                    // does not start it.
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            } else if ("syvito.somaligabay.Audio537498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is built by expansion.
                expandPlaylist();
            } else if ("syvito.somaligabay.Audio537498.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // PLAYLIST_EXPANDED follows the loaded path with two differences: nothing is saved
                // here, because the expansion request asked the manager to save, and the player UI
                // is not redrawn. The refresh animation stops even when no playlist came back.
                boolean playlistActive = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist managedPlaylist = Audio537498_PlaylistManager.getCurrentPlaylist();
                if (managedPlaylist != null) {
                    playlist = managedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    do {
                        if (audioService != null) {
                            if (playlist != null) {
                                Playlist serviceList = audioService.getPlaylist();
                                if (serviceList != null) {
                                    if (!serviceList.isEqualTo(playlist)) {
                                        if (!serviceList.isSamePlaylist(playlist)) break;
                                        int currentIndex = serviceList.getCurrentIndex();
                                        if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex),
                                                audioService.getCurrentItem())) {
                                            // Try to find the current track in this playlist
                                            AudioItem audioItem = audioService.getCurrentItem();
                                            if (audioItem != null) {
                                                currentIndex = playlist.indexOf(audioItem);
                                                if (currentIndex == -1) currentIndex = playlist.indexOfUri(audioItem.uri);
                                            } else currentIndex = -1;
                                        }
                                        if (playlist.isValidIndex(currentIndex)) playlist.setCurrentIndex(currentIndex);
                                    }
                                    playlist.playerState = audioService.getState();
                                }
                                audioService.setPlaylist(playlist);
                                audioService.startPosition = 0;
                                break;
                            }
                        }
                    } while (false);
                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("syvito.somaligabay.Audio537498.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("syvito.somaligabay.Audio537498.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf, which throws on an unknown name. Saving
                // and loading errors are ignored, and an expansion error stops the refresh
                // animation.
                String statusString = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING: {
                            return;
                        }
                        case ERROR_LOADING: {
                            return;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * False without a cache service or for a null or empty path; otherwise the cache service maps
     * the name to a file path, and the file is checked on disk.
     */
    private boolean fileExistsInCache(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }
    
    /**
     * A background pass that reconciles cache entries with files on disk and with playback.
     * Retained entries lose retention when their file is gone or caching is disabled; downloaded
     * entries gain retention when their file exists and are reset to NONE otherwise. With a
     * service, queued items are downloaded while the network is up, stale PLAYING or STREAMING
     * marks become STOPPED, and the current track is marked PLAYING, STREAMING or PAUSED. The
     * result is true when anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            if ((playlist != null) && (audioCacheService != null)) {
                boolean audioCacheEnabled = NetworkState.isCacheAllowed();
                boolean audioQueueEnabled = NetworkState.isAvailable();

                if (audioService != null) {
                    // When the service plays another playlist, no item counts as current and
                    // currentTrackItem is the empty item.
                    boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentTrackItem = currentTrack ? audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        // Checked for each item, so cancel(true) from onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String filePath = item.uri;
                            boolean compareResult = item.isSameTrack(currentTrackItem);
                            if (audioCacheService.hasEntry(filePath)) {
                                CacheItem cacheItem = audioCacheService.getItem(filePath);
                                if (cacheItem.retain) {
                                    boolean needsReset = !(audioCacheEnabled &&
                                            fileExistsInCache(cacheItem.fileName));

                                    if (needsReset) {
                                        audioCacheService.setRetain(filePath, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validFilepath = audioCacheEnabled &&
                                            fileExistsInCache(cacheItem.fileName);

                                    if (validFilepath) {
                                        audioCacheService.setRetain(filePath, true);
                                    } else {
                                        audioCacheService.setStatus(filePath, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Only non-live downloadable items are downloaded, and only while
                                // the network is available.
                                if (audioQueueEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    boolean needToDownload = ((item.isDownloadable()
                                            && (!item.type.isLiveStream())));

                                    if (needToDownload) {
                                        audioCacheService.download(item.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!currentTrack || !compareResult)) {
                                    audioCacheService.setStatus(filePath, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track's entry mirrors the service: streaming or playing
                            // while it plays, PAUSED when paused; any other state leaves the entry
                            // as it is.
                            if (currentTrack && compareResult) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheState newState;
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                    audioCacheService.setStatus(filePath, newState);
                                    result = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(filePath, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only the retention and downloaded checks run.
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String filePath = item.uri;
                            if (audioCacheService.hasEntry(filePath)) {
                                CacheItem cacheItem = audioCacheService.getItem(filePath);
                                if (cacheItem.retain) {
                                    boolean exists = audioCacheEnabled
                                            && fileExistsInCache(cacheItem.fileName);

                                    if (!exists) {
                                        audioCacheService.setRetain(filePath, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = audioCacheEnabled
                                            && fileExistsInCache(cacheItem.fileName);
                                    if (exists) {
                                        audioCacheService.setRetain(filePath, true);
                                    } else {
                                        audioCacheService.setStatus(filePath, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Cancelled runs and runs that changed nothing skip the redraw.
            if (isCancelled() || !result) return;
            if (playlistView != null) {
                RecyclerView.Adapter adapter = playlistView.getAdapter();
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
     * On connect, the service reference is taken from the binder, the player UI redrawn, and the
     * blink started for a paused track of this playlist. The playlists are then reconciled,
     * pending autoplay is served, and the indicators are updated.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            
            serviceBound = true;

            refreshPlayerUi();

            if ((audioService != null) && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {

                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service without tracks takes this playlist, with start position 0 and auto
                // resume off.
                if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0)) {

                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                } else {
                    // When both describe the same playlist, this activity adopts the service's
                    // instance and gives it to the adapter, so both fields hold one object and
                    // index and state changes the service makes show up in this list.
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {

                        // Use this playlist
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        
                        PlaylistAdapter existingAdapter = (PlaylistAdapter)
                                playlistView.getAdapter();
                        if (existingAdapter != null) {
                            existingAdapter.setPlaylist(playlist);
                        }
                    }
                }

                // Autoplay here starts without the stopped-or-paused check that refreshAdapter
                // applies.
                if (autoPlayTrack >= 0) {
                    playIndex(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playIndex(0);
                    autoPlayPending = false;
                }
            }
            
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    // Connection for locating the Audio Cache Service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Selects the shared cache file, then passes the activity's own cache file name to
            // mergeAndDelete.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio537498_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Clears cacheBound and playerBridge; audioCacheService keeps its reference.
            playerBridge = null;
        }
    };

    /**
     * A runnable that ends a lookup without metadata: it closes the progress dialog, clears the
     * lookup and opens the info dialog with only the item's title and description, writing the
     * activity's package-private fields directly.
     */
    static final class TrackInfoFallbackTask implements Runnable {
        final Audio537498 activity;
        final AudioItem item;

        TrackInfoFallbackTask(Audio537498 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(DIALOG_TRACK_INFO);
            activity.pendingTask = null;
            // Here the item is cleared before the fields are set.
            activity.pendingItem = null;
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_ARTIST_INFO);
        }
    }

    /**
     * Removes the track-info progress dialog and shows a long toast instead of track info.
     */
    static final class TrackInfoErrorTask implements Runnable {
        final Audio537498 activity;

        TrackInfoErrorTask(Audio537498 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(DIALOG_TRACK_INFO);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
