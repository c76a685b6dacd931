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
 * Acts as the click listener for the player buttons and as the row-click and context-menu listener
 * that PlaylistAdapter calls back, so one instance is passed three times to the adapter in
 * refreshPlaylistAdapter.
 */
public class Audio60196 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable only passes
     * it this activity and a fixed key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The array must exist in resources, otherwise getStringArray throws
        // Resources.NotFoundException.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio60196_activity_title);
    }

    @Override
    protected void setContentView() {
        // The audio_main layout has to provide the recycler view, because onCreate and several
        // handlers use recyclerView without a null check; the music_controls stub, contentAdLayout
        // and the player views are optional and are checked for null.
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means not resolved yet; onCreate fills it once from AppInfo.getAppId, and the share paths
     * later pass it to AppInfo.getAppName.
     */
    private int themeColor = -1;

    private static String getEventName() {
        // Lower-cases the fixed word, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Starts as STREAM and is overwritten in every onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created with the no-argument constructor while the activity is constructed, so it posts onto
     * the main thread's looper; the track-info callbacks use it to change dialogs from there.
     */
    private final Handler handler = new Handler();

    private LocalBroadcastManager broadcastManager;

    /**
     * Null until the binder arrives in onServiceConnected and again after onDestroy; the service
     * object comes from serviceRef.get(), so it can also be null right after connecting, which is
     * why its uses check it first.
     */
    private AudioService audioService;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            updatePlayerUi();

            // Restores the blinking time label when the activity reconnects to a service that is
            // paused on this same playlist, matching what the Paused broadcast would have done.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // Nothing is reconciled until a playlist exists here; when the manager is still
            // loading, the PLAYLIST_LOADED broadcast does the handover later through
            // syncServicePlaylist.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;

                        // startPosition is reset to 0 and auto-resume switched off whenever this
                        // activity hands over or adopts a playlist, here, in playTrackAt and in
                        // the context-menu track commands.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // Update the adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Auto-play if needed
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Both indicators go through the effective mode, which prefers the value saved in
            // preferences over the playlist's own field.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;

            // selectFile is called before mergeAndDelete, so the merge runs with "audio_cache.dat"
            // already selected.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio60196_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // metadataLoader is cleared together with the flag when the cache service goes away.
            cacheServiceBound = false;
            metadataLoader = null;
        }
    };
    /**
     * serviceBound is true only between onServiceConnected and the unbind in onStop; bindPending
     * marks a bindService call that has not yet connected, so onStart does not bind a second time
     * while the first is outstanding.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    private boolean bindPending = false;

    /**
     * Each receiver is null while unregistered; onStart registers one only when it is null and
     * onStop unregisters and nulls it, so the two calls stay paired.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * These flags gate the ringtone, notification, alarm and share entries of the row context menu
     * and the matching handlers in onContextItemSelected; shareMenuAllowed decides whether the
     * toolbar share action stays in the options menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuAllowed = false;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * -1 in both fields means no sound request is waiting. Codes 1 to 3 are used as the
     * runtime-permission request codes and pick the sound type in onRequestPermissionsResult; 50
     * is the separate request code for the system write-settings screen, so onActivityResult can
     * tell it apart.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Set in onCreate before anything else can use it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when the track arrays say the playlist has to be expanded by the playlist manager; it
     * decides whether onRestart reloads and onStop saves, and it survives recreation through the
     * saved state.
     */
    private boolean playlistExpandable;

    /**
     * Replaced as a whole when the manager broadcasts a loaded or expanded list; may stay null
     * until then, which most handlers check.
     */
    private Playlist playlist;

    private MetadataLoader metadataLoader;

    /**
     * One Toast is kept and reused, so a quick second message replaces the first instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * -1 means no track was requested for auto-play.
     */
    private int autoPlayIndex = -1;
    private boolean autoPlayPending;

    /**
     * Inflated by onCreateDialog(2) and read by onPrepareDialog(2) and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog is open; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled before showDialog(2), written into the saved state and read
     * back in onCreate, so the dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information is being fetched while the progress dialog (id 3) is shown; saved
     * as a parcelable so a recreated activity keeps the request.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, cancelled by onDestroy or by cancelling the progress dialog.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The stream address whose last info request failed; isDifferentFromLast compares against it
     * so the same failing address is not requested again. Declared volatile, so a write from any
     * thread is visible to later reads.
     */
    volatile String lastBadHtml;
    /**
     * Set by onCreateOptionsMenu only when the refresh action is kept; null otherwise.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to animate the refresh item that arrived before the menu existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh action stays in the options menu; true when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * The player views are looked up lazily and cached; onStop nulls seekBar and trackTitleView so
     * the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The last text put into the title slot, kept even when the view is missing so it can be saved
     * and restored.
     */
    private String statusText;
    private boolean blinkVisible = false;

    /**
     * Each run flips the time label between hidden and shown. blinkVisible starts false, so the
     * first run hides the label and sets the flag to true; the second run shows it again.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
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
     * Records the display rotation at creation; -1 until onCreate reads it.
     */
    private int lastRotation = -1;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheUpdateTask cacheTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio60196_activity_title);

        // With NO_ID as inflated id, the inflated root keeps whatever id the music_controls layout
        // gives it; if inflation returns nothing the stub is hidden.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Every control is optional, so a listener is only attached to the buttons this layout
        // actually contains.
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        boolean showingTrackInfoState = false;

        Intent startIntent;
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a recreated activity starts again at -1 and reads it again.
        if (themeColor == -1) {
            themeColor = AppInfo.getAppId(this);
        }

        // Restores the track-info dialog data and the refresh state. showingTrackInfoState becomes
        // true when the dialog was open or a fetch was pending, and then the saved playlist is
        // reloaded with maximum age 0 instead of one day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfoState = showingTrackInfo;

            // The key "LastBad7Html" has to match the one written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingTrackInfoState = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title text back into the player bar before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        startIntent = getIntent();
        // The auto-play extra is read only on a fresh start; after recreation the same intent
        // would otherwise start the track again.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading, no new request is sent; its broadcast will deliver
        // the list. On a fresh start the expandable flag is computed here, and an expansion
        // already in progress gets its refresh animation back.
        if (Audio60196_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio60196_track_types, R.array.Audio60196_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio60196_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Otherwise a new request is made: an expandable list is loaded from the saved file,
            // where 86400000 ms is 24 × 60 × 60 × 1000, one day; any other list is built directly
            // from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio60196_track_types, R.array.Audio60196_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Reload the saved playlist; allow it to be up to a day old unless track info is shown
                loadPlaylist(!showingTrackInfo && !showingTrackInfoState
                        ? 86400000L : 0L);
            } else {
                // The builder takes the asset folder, the four parallel resource arrays, the
                // effective modes and the class name as id, the same id expandPlaylist sets, so
                // both paths label the list alike.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.folder = "Audio60196/playlist_24";
                builder = builder.fromResources(this, R.array.Audio60196_track_files,
                        R.array.Audio60196_track_titles,
                        R.array.Audio60196_track_descriptions,
                        R.array.Audio60196_track_types
                );
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getEffectiveShuffleMode();
                builder.repeatMode = getEffectiveRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                // The list is ready at once here, so the adapter is filled without waiting for any
                // broadcast.
                refreshPlaylistAdapter();
            }
        }

        // While this activity is in front the volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // getDefaultDisplay can return null, so the rotation is only recorded when a display is
        // reported.
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // -1 asks applyToolbarColors to take its colors from the toolbar theme until a swatch
        // color arrives.
        applyToolbarColors(-1);
    }

    /**
     * The toolbar background color last passed to onToolbarSwatchReady.
     */
    private int toolbarSwatchColor;

    /**
     * ARGB defaults: 0xdf alpha over white, about 87 percent opaque. primaryColor tints the main
     * controls and active indicators, secondaryColor the inactive shuffle and repeat icons.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * Derives primaryColor from the toolbar theme when swatchColor is -1, or uses the swatch
     * color; secondaryColor starts equal to primary and is replaced by the theme's secondary color
     * when a toolbar theme is set. The colors are then applied to every control found, so the
     * indicator methods later tint with the same values.
     */
    private void applyToolbarColors(int swatchColor) {

        // Controls
        if (swatchColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = swatchColor;
        }
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prevTrack = (ImageView) findViewById(R.id.prev);
        if (prevTrack != null) {
            prevTrack.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextTrack = (ImageView) findViewById(R.id.next);
        if (nextTrack != null) {
            nextTrack.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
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

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchColor) {
        // A toolbar color of -1 leaves the control bar background as it is; the controls are still
        // recolored from swatchColor.
        if (toolbarColor != -1) {
            toolbarSwatchColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(swatchColor);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending blocks a second bind while the first has not connected yet; onStop clears it
        // together with serviceBound.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent serviceIntent = new Intent("syvito.somaligabay.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the result arrives in
            // playerConnection.
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for the service's state, now-playing text, position, track and error broadcasts;
        // AudioServiceReceiver ignores them while the service plays another playlist.
        if (audioServiceReceiver == null) {
            final IntentFilter playerFilter = new IntentFilter("syvito.somaligabay.broadcast.STATE_CHANGED");
            playerFilter.addAction("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("syvito.somaligabay.broadcast.POSITION_CHANGED");
            playerFilter.addAction("syvito.somaligabay.broadcast.TRACK_CHANGED");
            playerFilter.addAction("syvito.somaligabay.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, playerFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Listen for when we finish setting ringtone, notification sound or alarm sound
            final IntentFilter ringtoneFilter = new IntentFilter("syvito.somaligabay.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("syvito.somaligabay.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        // Receives the results of LOAD, SAVE and EXPAND requests sent to the playlist manager.
        if (playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("syvito.somaligabay.Audio60196.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("syvito.somaligabay.Audio60196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            playlistFilter.addAction("syvito.somaligabay.Audio60196.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("syvito.somaligabay.Audio60196.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("syvito.somaligabay.Audio60196.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio60196_PlaylistManager.getStatus(this);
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

        saveListState();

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
            if (!Audio60196_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbindService throws IllegalArgumentException for a connection that is not bound, so it
        // only runs while serviceBound is true.
        if (serviceBound) {
            unbindService(playerConnection);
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

        // The cached views are dropped so the next start looks them up again; a null
        // trackTitleView also lets updatePlayerUi refresh the title.
        trackTitleView = null;
        seekBar = null;

        stopTitleBlink();
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        String badHtml = lastBadHtml;
        state.putString("LastBad7Html", badHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Store the scroll position of the Track Info pop-up if it is on screen.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Store the values for the Track Info pop-up.
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // Save state of the refresh icon.
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        state.putBoolean("NeedRefreshAction", needRefreshAction);

        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {

        Intent intent;
        intent = new Intent("syvito.somaligabay.Audio60196.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio60196_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio60196/playlist_24";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.id = getClass().getName();
        Audio60196_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID", R.array.Audio60196_track_files);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio60196_track_titles);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio60196_track_descriptions);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio60196_track_types);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio60196_playlist.json");
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list and starts any pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        // Creates the adapter on first use and otherwise swaps the list into the existing one,
        // then scrolls back to the saved position.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio60196));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Auto-play only starts when the service is stopped, or paused on a different playlist (&&
        // binds tighter than ||). For example, with the service paused on this same list nothing
        // starts, but autoPlayIndex is still reset so the request is not repeated.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean isCurrent = playlist.isSamePlaylist(currentPlaylist);

                if (audioService.isStopped()
                        || audioService.isPaused() && !isCurrent) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean isCurrent = playlist.isSamePlaylist(currentPlaylist);
                if (audioService.isStopped()
                        || audioService.isPaused() && !isCurrent) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(final int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio60196");
    }

    private void playTrackAt(final int index) {
        // Moves the current index, then looks the item up through the adapter; nothing more
        // happens unless both the item and the service exist. The service gets this playlist and a
        // play intent with the row index; if the binding was lost the same intent is used to bind
        // again, and the UI refresh follows in onServiceConnected.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", index);
                startService(startIntent);

                // Clearing the cached title view makes updatePlayerUi take the service's
                // now-playing text instead of keeping the old title.
                trackTitleView = null;

                if (!serviceBound) {
                    bindPending = true;
                    bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A fixed file name rather than getPreferences, so these keys are not tied to this
        // activity's class name.
        return getSharedPreferences("syvito.somaligabay.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the playlist, redraws the indicator, stores the mode's
     * name under "REPEAT_MODE" with a synchronous commit, and shows the toast only when one was
     * given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Applies the mode to our playlist and to the service's list, reshuffling each when SHUFFLE is
     * chosen, then stores it under "PLAYLIST_MODE". Turning shuffle off only changes the mode
     * field; no order is restored here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;

            // Reshuffle the service's playlist unless it already has the same order as ours
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !currentPlaylist.hasSameOrder(playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * getSavedRepeatMode returns null only when no preferences object is available, so in practice
     * the stored mode, or OFF when none is stored, always wins; the playlist and service fallbacks
     * apply only without preferences.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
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
     * Same order as getEffectiveRepeatMode, with SEQUENTIAL as the stored and final default.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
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

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not one of the
            // enum's names.
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode =  Playlist.ShuffleMode.valueOf(name);
        }
        return shuffleMode;
    }

    /**
     * Reads "listIndex" from this activity's private preferences, 0 when never saved, and scrolls
     * the list there.
     */
    private void restoreListPosition() {
        // Restore last list view position

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) turned into 0, and, when
     * a list exists, its player state name and current index.
     */
    private void saveListState() {
        // Save last list view position and player state

        if (layoutManager != null) {
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == -1) {
                scrollPosition = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuAllowed) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sm = item.getSubMenu();
            if (sm != null) {
                MenuItem sub = sm.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (sub != null) {
                    sub.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sm = item.getSubMenu();
            if (sm != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem sub = sm.findItem(menuId);
                if (sub != null) {
                    sub.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry always answers with the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list, so the new
                // list opens at the same row.
                saveListState();

                // Start an expand
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio60196");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat changes need a playlist; without one the item is not marked handled.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                {
                    // Builds the share text from the service when it has a track: the now-playing
                    // text unless it is the no-track text, then a space and the item's URI when it
                    // is shareable. Without a service track it describes the playlist's current
                    // item. An empty result falls back to the app name inside the same
                    // listening_to string.
                    String description = "";

                    // If it's playing, use the now playing text.
                    if (audioService != null && audioService.hasTrack()) {
                        String now = audioService.getNowPlayingText();
                        if (now != null && now.length() > 0
                                && !now.equals(getString(R.string.no_track))
                                ) {
                            description = getString(R.string.listening_to, now);
                        }

                        AudioItem item2 = audioService.getCurrentItem();
                        if (item2 != null && item2.hasShareableUri()) {
                            if (description.length() > 0) {
                                description += " ";
                            }
                            description += item2.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        description = describeNowPlaying(playlist.getCurrentItem());
                    }

                    if (description.length() == 0) {
                        String appName = AppInfo.getAppName(this, themeColor);
                        description = getString(R.string.listening_to, appName);
                    }

                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, description);
                    startActivity(sharingIntent);
                }
                handled = true;
                break;
            // The two shuffle items do not set handled, so the superclass also sees them after the
            // mode is changed.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent myService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(myService);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound and holds a playlist that isSamePlaylist matches
        // ours; many handlers use it to decide between driving the service and changing only the
        // local list.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Fills the context menu for a playlist row.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemPosition) {
        // The group id of each entry encodes the action (6 track info, 1 ringtone, 2 notification
        // sound, 3 alarm sound, 4 share) and the item id carries the row position, which
        // onContextItemSelected reads back as the track index. Invalid positions produce no menu.
        if (playlist == null || !playlist.isValidIndex(itemPosition)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(itemPosition);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone radio, judged by hasTelephony.
        if (ringtoneAllowed) {
            if (hasTelephony()) {
                menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationSoundAllowed) {
            menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundAllowed) {
            menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                // Ringtone
                if (ringtoneAllowed) {
                    int permissionStatusWriteSettings = PackageManager.PERMISSION_GRANTED;
                    // From Android M on, changing the system sound needs the write-settings grant;
                    // earlier versions count it as granted. With the grant the storage step runs
                    // directly, otherwise the write-settings dialog comes first and resumes this
                    // step from onActivityResult.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.System.canWrite(this)) {
                            permissionStatusWriteSettings = PackageManager.PERMISSION_DENIED;
                        }
                    }
                    if (permissionStatusWriteSettings == PackageManager.PERMISSION_GRANTED) {
                        requestStorageAndSetSound(PERMISSION_REQUEST_RINGTONE, itemIndex);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_RINGTONE, itemIndex);
                    }
                }
                break;
            case 2:
                // Notification sound
                if (notificationSoundAllowed) {
                    int permissionStatusWriteSettings = PackageManager.PERMISSION_GRANTED;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.System.canWrite(this)) {
                            permissionStatusWriteSettings = PackageManager.PERMISSION_DENIED;
                        }
                    }
                    if (permissionStatusWriteSettings == PackageManager.PERMISSION_GRANTED) {
                        requestStorageAndSetSound(PERMISSION_REQUEST_NOTIFICATION_SOUND, itemIndex);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION_SOUND, itemIndex);
                    }
                }
                break;
            case 3:
                // Alarm sound
                if (alarmSoundAllowed) {
                    int permissionStatusWriteSettings = PackageManager.PERMISSION_GRANTED;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.System.canWrite(this)) {
                            permissionStatusWriteSettings = PackageManager.PERMISSION_DENIED;
                        }
                    }
                    if (permissionStatusWriteSettings == PackageManager.PERMISSION_GRANTED) {
                        requestStorageAndSetSound(PERMISSION_REQUEST_ALARM_SOUND, itemIndex);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_ALARM_SOUND, itemIndex);
                    }

                }
                break;
            case 4:
                // Share
                if (shareAllowed) {
                    // The share text comes from describeNowPlaying for the long-pressed row, not
                    // from what the service is playing.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null) {
                            String description = describeNowPlaying(audioItem);
                            if (description.length() == 0) {
                                String appName = AppInfo.getAppName(this, themeColor);
                                description = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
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
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        // Storing the item and opening the progress dialog is enough:
                        // onPrepareDialog(3) starts the fetch for pendingTrackInfoItem.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        // Downloads the track and plays it when done. The play intent carries the
                        // row index, the player type, the playlist id, the manager's action
                        // prefix, the title and a PendingIntent that loads the saved playlist file
                        // first; each PendingIntent gets its own request code from
                        // RequestCodes.next(), so the system does not treat them as the same
                        // PendingIntent. The bound cache service is used when present, otherwise a
                        // DOWNLOAD intent with the autoplay extras.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int autoPlayRequestId = RequestCodes.next();
                            Playlist newPlaylist = playlist;
                            String trackName = audioItem.title;
                            Intent autoPlayIntent = new Intent("syvito.somaligabay.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", itemIndex);

                            autoPlayIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                            if (newPlaylist != null) {
                                autoPlayIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_ID", newPlaylist.id);
                            }
                            autoPlayIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_MANAGER_PREFIX", Audio60196_PlaylistManager.getActionPrefix());
                            if (trackName != null && !trackName.isEmpty()) {
                                autoPlayIntent.putExtra("syvito.somaligabay.extra.TITLE", trackName);
                            }

                            Intent loadIntent = Audio60196_PlaylistManager.createLoadIntent(this, "Audio60196_playlist.json");
                            autoPlayIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, autoPlayRequestId, autoPlayIntent, 0);

                            if (pendingIntent != null) {
                                // Start a download that plays the track when done
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("syvito.somaligabay.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio60196");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    // Downloads without playing; live streams and items that are not downloadable
                    // are skipped.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Start a download
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("syvito.somaligabay.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null) {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

            case 14:
                playTrackAt(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio60196");
                break;

            case 15:
                playTrackAt(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio60196");
                break;

            case 16: {
                // Pause acts only when the row is the current track of the playlist the service is
                // playing.
                boolean isCurrent = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                if (isCurrent) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }

            case 17: {
                // Stop uses the same current-track check as pause.
                boolean isCurrent = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                if (isCurrent) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }

            case 18:
                if (audioService != null && playlist != null) {
                    // On the service's current track this seeks to 0 and clears the stored
                    // progress; for any other row only the stored progress is cleared, which needs
                    // the cache service. The rows are redrawn only if something changed.
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        // Restart the current track from the beginning
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemIndex), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(itemIndex), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                         // Deletes the cached file through the bound service, or through a DELETE
                         // intent when not bound.
                         if (audioCacheService != null) {
                             audioCacheService.deleteFile(audioItem.uri);
                         } else {
                             Intent cacheIntent = new Intent("syvito.somaligabay.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                             cacheIntent.putExtra("syvito.somaligabay.extra.FROM_URI", audioItem.uri);
                             startService(cacheIntent);
                         }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Stores the request first so it survives the dialog and the permission result. Without
     * WRITE_EXTERNAL_STORAGE it either shows the rationale dialog or asks directly, using the
     * permission type as request code, so onRequestPermissionsResult knows which sound to set.
     * With the permission it sets the sound now and clears the pending values.
     */
    private void requestStorageAndSetSound(final int permissionType, int itemIndex) {

        // Store info about the pending operation in case we resume later.
        pendingPermissionType = permissionType;
        pendingItemIndex = itemIndex;

        int permissionStatusRingtones = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatusRingtones != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation first, then request the permission if the user agrees.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType still holds the value stored above when
                                // the user agrees, so it works as the request code.
                                ActivityCompat.requestPermissions(Audio60196.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        } else {
            // We have permission to access the file system
            switch (permissionType) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM_SOUND:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    // Helper to show simple Continue / Cancel dialog
    private void showConfirmDialog(String message, DialogInterface.OnClickListener actionListener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument;
        // dismissing with back or a touch outside calls the cancel listener instead.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.yes, actionListener)
                .setNegativeButton(android.R.string.no, actionListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
                if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM_SOUND: {
                if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Opens the system screen that lets this package modify system settings after the user agrees;
     * the answer comes back through onActivityResult with code 50, which resumes the stored
     * request.
     */
    private void requestWriteSettings(final int permissionType, int itemIndex) {
        pendingPermissionType = permissionType;
        pendingItemIndex = itemIndex;

        // Show the confirmation dialog
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the system screen for modifying system settings
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:syvito.somaligabay"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;

                    default:
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        break;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Below Android M no runtime grant exists, so this is true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Clears the fetch state at once, then on the main thread replaces the progress dialog with
     * the info dialog. For a stream with a song title the title becomes the item title, two line
     * separators and the song, for example "Radio" and "Tune" give "Radio", a blank line, then
     * "Tune". The stream text lists online status, current and unique listeners, peak, maximum and
     * bitrate, one per line.
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo lastShoutcastInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Compared by reference with ShoutcastInfo.empty(), which the cached-failure
                    // path passes in; that object gets the same treatment as null.
                    if (lastShoutcastInfo != null && lastShoutcastInfo != ShoutcastInfo.empty()) {
                        String line_end = System.getProperty("line.separator");
                        if (lastShoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + line_end
                                    + line_end
                                    + lastShoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = getString(lastShoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line_end
                                + getString(R.string.metadata_current_listeners, lastShoutcastInfo.currentListeners, lastShoutcastInfo.uniqueListeners) + line_end
                                + getString(R.string.metadata_peak_listeners, lastShoutcastInfo.peakListeners) + line_end
                                + getString(R.string.metadata_max_listeners, lastShoutcastInfo.maxListeners) + line_end
                                + getString(R.string.metadata_bitrate, lastShoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream items have no artist, album or year, so those sections stay hidden in
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Reset the scroll location
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLast(item.uri);
                }
            });
        }
    }

    private boolean isDifferentFromLast(String currentHtml) {
        // A null address never counts as different. With lastBadHtml null, any non-null address
        // counts as different and gets fetched.
        return currentHtml != null && !currentHtml.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = b.setTitle(R.string.audio_track_info)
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
                  })
                  .create();
                break;
            case 3:
              ProgressDialog progressDialog = new ProgressDialog(this);
              dialog = progressDialog;
              progressDialog.setMessage(getString(R.string.getting_track_info));
              progressDialog.setIndeterminate(true);
              progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                      if (trackInfoTask != null) {
                          trackInfoTask.cancel(true);
                          trackInfoTask = null;
                          pendingTrackInfoItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text;
                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                View view;
                view = trackInfoView.findViewById(R.id.artist_heading);
                View cutView1 = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (cutView1 != null) {
                        cutView1.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (cutView1 != null) {
                        cutView1.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                View cutView2 = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (cutView2 != null) {
                        cutView2.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (cutView2 != null) {
                        cutView2.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                View cutView3 = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (cutView3 != null) {
                        cutView3.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (cutView3 != null) {
                        cutView3.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                View cutView4 = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (cutView4 != null) {
                        cutView4.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (cutView4 != null) {
                        cutView4.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                View cutView5 = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (cutView5 != null) {
                        cutView5.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Restore the scroll location of the ScrollView after layout
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (cutView5 != null) {
                        cutView5.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {

            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams go to StreamInfoTask unless their address failed last time, in
                // which case the dialog opens at once with the empty stream info.
                if (item.type.isLiveStream()) {
                    final String currentHtml = item.uri;
                    if (isDifferentFromLast(currentHtml)) {
                        final AudioItem item2 = item;
                        pendingTrackInfoItem = item;
                        StreamInfoTask.ResultCallback callback = new StreamInfoTask.ResultCallback() {
                            public void onError(String newHtml, int code) {
                                // Remember the failing address so it is not requested again
                                lastBadHtml = newHtml;
                            }

                            // A null result closes the progress dialog on the main thread without
                            // showing any info.
                            public void onResult(final ShoutcastInfo shoutcastInfo) {
                                if (shoutcastInfo != null) {
                                    lastBadHtml = null;

                                    showTrackInfoDialog(item2, shoutcastInfo);
                                } else {
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;

                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                            }
                                        });
                                    }
                                }
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{currentHtml});
                    } else {
                        showTrackInfoDialog(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    final AudioItem item2 = item;
                    TrackInfoListener callback = new TrackInfoListener() {
                        /**
                         * Called when the track info was retrieved or failed.
                         * @param info the track info, or null if it could not be retrieved.
                         */
                        public void onTrackInfo(TrackInfo info) {

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (info != null) {
                                removeDialog(3);

                                trackInfoTitle = item2.title;

                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;

                                trackInfoDescription = item2.description;

                                // Reset the scroll location
                                trackInfoScrollY = 0;

                                showingTrackInfo = true;
                                showDialog(2);
                            } else {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                    };
                    String name = item.uri;
                    // Asset tracks are read from a file descriptor of the app's assets; any other
                    // track is fetched from its URI.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;

                        try {
                            // The playlist's folder is put in front of the file name, for example
                            // "Audio60196/playlist_24" and "track.mp3" give
                            // "Audio60196/playlist_24/track.mp3".
                            String prefix = playlist != null ? playlist.folder : null;
                            if (prefix != null && !"".equals(prefix)) {
                                // Add the assets folder name
                                name = prefix + "/" + name;
                            }

                            // openFd throws an IOException subclass for a missing asset and also
                            // for an asset stored compressed; either case closes the progress
                            // dialog through the catch below.
                            AssetFileDescriptor afd = getAssets().openFd(name);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // Could not load it successfully
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Start the metadata task
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;

                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Nothing pending, so close the progress dialog.
                if (handler != null) {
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode ==  PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {

                // Resume the pending operation if there was one waiting.
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    requestStorageAndSetSound(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, a device without a
        // voice radio, returns false.
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsSound(int itemIndex, int ringtoneType) {
        // Checks in order: mounted external storage, a playlist, a valid row, not a live stream,
        // and a phone radio when a ringtone is asked for; each failure shows its own message.
        // Otherwise SetRingtoneService gets the item, the asset folder and the sound type, and
        // reports back through SetRingtoneReceiver.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // Send an intent to the SetRingtoneService
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneIntent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("syvito.somaligabay.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int ringtoneType) {
        // Only the three RingtoneManager types used in this class have names; any other value
        // throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Joins the non-empty artist, album and year in brackets after the title, for example title
     * "Song", artist "Ann", no album and year "1999" give "Song (Ann, 1999)"; a shareable URI is
     * appended after a space. Without a title the URI alone is used, and a null item gives an
     * empty description. The result is always wrapped in the listening_to string.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artistName = audioItem.artist;
                String albumName = audioItem.album;
                String albumYear = audioItem.year;
                boolean hasArtistName = artistName != null && artistName.length() > 0;
                boolean hasAlbumName = albumName != null && albumName.length() > 0;
                boolean hasAlbumYear = albumYear != null && albumYear.length() > 0;
                if (hasArtistName || hasAlbumName || hasAlbumYear) {
                    trackTitle += " (";
                    if (hasArtistName) {
                        trackTitle += artistName;
                        if (hasAlbumName) {
                            trackTitle += ", " + albumName;
                        }
                        if (hasAlbumYear) {
                            trackTitle += ", " + albumYear;
                        }
                    } else if (hasAlbumName) {
                        trackTitle += albumName;
                        if (hasAlbumYear) {
                            trackTitle += ", " + albumYear;
                        }
                    } else if (hasAlbumYear) {
                        trackTitle += albumYear;
                    }
                    trackTitle += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    description = trackTitle + audioItem.uri;
                } else {
                    description = trackTitle;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                description = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int i = view.getId();
        // Play hands the service our list and starts the current row of the playlist, or row 0
        // when there is no playlist.
        if (i == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                startIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", trackIndex);
                startIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                startService(startIntent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio60196");
            }
        } else if (i == R.id.pause) {
            if (audioService != null) {
                Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(startIntent);
            }

        } else if (i == R.id.stop) {
            if (audioService != null) {
                Intent myService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(myService);
            }

        } else if (i == R.id.prev) {
            // When the service is on our list, previous and next are sent to it; otherwise only
            // the local list's current index moves and the rows are redrawn, without starting
            // playback.
            if (isPlayingCurrentPlaylist()) {
                Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(startIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (i == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(startIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (i == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
            // new state.
            if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (i == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS
            // back to OFF.
            Playlist.RepeatMode mode = getEffectiveRepeatMode();

            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * If the menu is not built yet the request is stored and onCreateOptionsMenu starts it later.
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
     * Always clears the stored request, even when there is no menu item to collapse.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Polls the service's position once a second while it plays and reposts itself on the seek
     * bar; it stops reposting once the service is not playing. A position of -1 is passed to
     * setProgress, which clamps it to the bar's minimum, and the label shows "0:00".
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
                    // Schedule another call 1 second later
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Looks the seek bar up again on each call. When the service plays our list it enables the
     * bar, sets its maximum to the duration, updates the title, times and buttons, starts polling
     * if playing and attaches the drag listener; otherwise it shows the idle state with the
     * no-track text and redraws every row.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when the view is not cached, no
                    // text was set, or the text is still the no-track text, so an error message
                    // shown in the title is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String nowPlaying = audioService.getNowPlayingText();

                        setTrackTitle(nowPlaying);
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = audioService.getDuration();
                    // A duration of -1 shows "0:00" instead of a formatted time.
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Schedule a call to get progress 1 second later
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Replaced on each call. Only user drags seek, and only while the service plays
                // our list; the time label follows the drag in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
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
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // Refresh all rows
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager loads the saved file when it is not older than maxAge milliseconds and answers
     * with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter starts an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("syvito.somaligabay.Audio60196.PlaylistManager.action.LOAD", null, this, Audio60196_PlaylistManager.class);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio60196_playlist.json");
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("syvito.somaligabay.Audio60196.PlaylistManager.action.SAVE", null, this, Audio60196_PlaylistManager.class);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio60196_playlist.json");
        // The manager takes the list through its static current-playlist slot, so it must be set
        // before the SAVE intent is sent.
        Audio60196_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only when playing and the service is on our list; at most one
        // of the two buttons is visible.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it with the primary color; any other mode shows the
     * shuffle icon in the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in the secondary color, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and reused afterwards.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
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

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated before the view lookup, so the text is remembered and saved even
        // when the layout lacks the title view.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void stopTitleBlink() {
        // Leaves the label visible, so stopping during the hidden phase of a blink does not keep
        // the time hidden.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the path
     * the service reports exists on disk.
     */
    private boolean isCachedFile(String file) {
        return audioCacheService != null && file != null && file.length() > 0
                && new File(audioCacheService.getFilePath(file)).exists();
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the track it is currently on.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // When the service already holds our very list, the index search
                // below is skipped. Only the playback state is copied across.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int newTrackIndex = oldPlaylist.getCurrentIndex();
                    if (newTrackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            newTrackIndex = newPlaylist.indexOf(current);
                            if (newTrackIndex == -1) {
                                newTrackIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newTrackIndex)) {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }
                // The service's playback state is copied into the new list before the handover
                // whenever the service held a list.
                newPlaylist.playerState = audioService.getState();
            }
            // A service with no list also receives the new one here.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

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
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Reconciles cache entries with the playlist and the playback state off the main thread and
     * returns whether any row changed; onPostExecute redraws the rows only then, and not after
     * cancellation.
     */
    final class CacheUpdateTask extends AsyncTask {
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean listUpdated = (Boolean) result;
            if (!isCancelled() && listUpdated && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean listUpdated = false;
            if (playlist != null && audioCacheService != null) {
                // cacheUsable decides whether cached files may be kept; downloadAllowed decides
                // whether queued downloads may start.
                boolean cacheUsable = NetworkState.isCacheAllowed();
                boolean downloadAllowed = NetworkState.isAvailable();

                if (audioService != null) {
                    boolean isCurrentTrackList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, the empty item is used as target, so no
                    // row counts as the current track.
                    AudioItem target = isCurrentTrackList ? audioService.getCurrentItem() : AudioItem.empty();
                    int total = playlist.size();
                    for (int index = 0; index < total && !isCancelled(); index++) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameTrack(target);
                            // A retained entry loses retain when caching is not allowed or its
                            // file is gone; a downloaded entry not yet retained becomes retained
                            // if the file is there, or goes back to NONE.
                            if (audioCacheService.hasEntry(key)) {
                                CacheItem cacheItem = audioCacheService.getItem(key);
                                if (cacheItem.retain) {
                                    if (!(cacheUsable && isCachedFile(cacheItem.fileName))) {
                                        audioCacheService.setRetain(key, false);
                                        listUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && isCachedFile(cacheItem.fileName)) {
                                        audioCacheService.setRetain(key, true);
                                    } else {
                                        audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    listUpdated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start when the network allows it; a row still
                                // marked playing or streaming that is not the current track
                                // becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentTrackList || !isCurrentTrack)) {
                                    audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    listUpdated = true;
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while the service
                            // plays, PAUSED while paused; a stopped service leaves it unchanged
                            // and counts no update.
                            if (isCurrentTrackList && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                }
                                listUpdated = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the retain and downloaded states are
                    // reconciled; playback states are not touched.
                    int total = playlist.size();
                    for (int index = 0; index < total && !isCancelled(); index++) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            if (audioCacheService.hasEntry(key)) {
                                CacheItem cacheItem = audioCacheService.getItem(key);
                                if (cacheItem.retain) {
                                    if (cacheUsable && isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setRetain(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && isCachedFile(cacheItem.fileName)) {
                                        audioCacheService.setRetain(key, true);
                                    } else {
                                        audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                listUpdated = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return listUpdated;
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("syvito.somaligabay.Audio60196.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Is the audio service using the playlist we are replacing?
                boolean isCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    isCurrentPlaylist = currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist);
                }

                // Read before the switch so the new list gets the user's current modes rather than
                // the ones stored in the file.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                Playlist newPlaylist = Audio60196_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    // Save the playlist state that came from the loader
                    savePlaylist();

                    // isCurrentPlaylist can only be true when audioService was not null, so the
                    // service is set here as well.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("syvito.somaligabay.Audio60196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // The playlist was not loaded, so start an expand.
                expandPlaylist();
            } else if ("syvito.somaligabay.Audio60196.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as the loaded case, but without saving, since the expand request
                // already asked the manager to save afterwards.
                boolean isCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    isCurrentPlaylist = currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

                // Load the newly expanded playlist
                Playlist newPlaylist = Audio60196_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {

                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The animation stops whether or not a new list arrived.
                stopRefreshAnimation();
            } else if ("syvito.somaligabay.Audio60196.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("syvito.somaligabay.Audio60196.PlaylistManager.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.STATUS");
                if (message != null) {
                    // The status extra must be one of PlaylistStatus's names, or valueOf throws;
                    // only an expansion error stops the refresh animation.
                    switch (PlaylistStatus.valueOf(message)) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to service broadcasts only while the service plays our list, so another list's
         * playback does not overwrite this player bar.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Only report updates for the playlist the service is playing
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("syvito.somaligabay.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("syvito.somaligabay.extra.STATE");
                intent.getIntExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);

                // The state extra must be a PlaybackState name; a missing extra makes valueOf
                // throw NullPointerException.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button early, stops the blink and resets the
                    // position to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped resets the bar and blanks the title unless it already shows the
                    // no-track text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes the whole player bar, which also restarts the position
                    // polling.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Paused shows the play button and starts the time label blinking.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the adapter can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if ("syvito.somaligabay.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Jumps the bar and the label to the position in the broadcast, 0 when
                        // absent.
                        int position = intent.getIntExtra("syvito.somaligabay.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("syvito.somaligabay.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no-track text. For a stopped service a non-empty
                    // text is blanked when the title already shows something other than the
                    // no-track text, matching what the Stopped case does.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("syvito.somaligabay.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("syvito.somaligabay.broadcast.ERROR".equals(action)) {
                    // An error message takes the title slot; updatePlayerUi keeps it there because
                    // it only overwrites no-track or missing titles.
                    String message = intent.getStringExtra("syvito.somaligabay.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }
}
