/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, seek and mode commands to a bound AudioService; the service's local
 * broadcasts come back here to update the controls and the list. The playlist comes straight from
 * parallel array resources unless Playlist.isExpandable says otherwise. In that case
 * Audio59162_PlaylistManager loads, expands and saves a JSON copy, reports through broadcasts, and
 * the activity swaps in the list it hands over and syncs it into the player. onStart binds the
 * player and registers three receivers and onStop undoes each of them, so service calls and
 * receivers are only live between those two calls. Row context menus open track info dialogs,
 * drive downloads through AudioCacheService, and set a track as ringtone, notification or alarm
 * sound after storage and system-settings permission checks.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Acts as both of PlaylistAdapter's listeners and as its context, so refreshList passes this
 * activity to the adapter three times; every row tap and long press lands in onItemClick or
 * onCreateContextMenu below.
 */
public class Audio59162 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;

    /**
     * Static, so one checker instance is shared by every instance of this screen;
     * isParentReachable asks it about the "material" parent for the current activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activities come from a string array resource rather than code, so
        // changing navigation parents needs only a resource edit.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio59162_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Each receiver is non-null only while registered, between onStart and onStop; onStart's null
     * checks stop a receiver from being registered twice, and onStop nulls them after
     * unregistering.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Looked up once in onCreate and assumed present afterwards; playTrack, refreshList and the
     * receivers call getAdapter on it without a null check on the view itself.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Holds the menu group id (1, 2 or 3) of a ringtone request that is waiting for a permission
     * answer, and doubles as the permission request code; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the list position of the track waiting to become a ringtone,
     * notification or alarm sound; -1 means nothing is pending, and every cancel, denial or
     * completion path resets it.
     */
    private int pendingRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting values only; applyThemeColors overwrites primaryColor when a toolbar theme resolves
     * or a theme color is passed in, and then derives secondaryColor from it.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound becomes true only inside onServiceConnected, while bindingPending is set as
     * soon as bindService is issued, so onStart does not bind a second time before the connection
     * callback arrives.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * Decides whether the refresh menu item survives onCreateOptionsMenu; it is true only for
     * expandable playlists and is kept across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Records that a refresh animation was asked for before the menu item existed;
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean progressPending;
    /**
     * True when the playlist is loaded and expanded through Audio59162_PlaylistManager rather than
     * built directly from resources; onRestart, onStop and the refresh path depend on it.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Track info dialog state. These fields are written by the info tasks or setTrackInfo, read by
     * onPrepareDialog, and saved and restored across recreation so a dialog that was open comes
     * back with its text and scroll position.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) is up; it is saved as
     * a Parcelable so a fetch interrupted by recreation can be detected in onCreate.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * Volatile because the stream info error callback may store it from another thread while the
     * main thread reads it in isNewMetadata; it is also saved under the "LastBad7Html" key.
     */
    volatile String lastHtml;
    /**
     * When true, refreshList and the service connection start track 0 once the player is
     * available; onCreate clears it, and each of those paths clears it again after starting
     * playback.
     */
    private boolean pendingPlaylistStart;
    /**
     * Set while the framework retains state for a configuration change and cleared in the next
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * The list this screen shows. The service connection can replace it with the service's own
     * instance, and the manager receiver can replace it with a freshly loaded or expanded list, so
     * other code should not hold on to an old reference.
     */
    private Playlist playlist;
    private MetadataLoader metadataLoader;
    /**
     * Display rotation captured in onCreate; stays -1 when no default display is available.
     */
    private int rotation = -1;
    /**
     * Track to start automatically, taken from the "AutoPlayTrack" extra on first creation only;
     * it is consumed once and set back to -1 after playTrack runs, whichever of refreshList or
     * onServiceConnected gets there first.
     */
    private int autoPlayIndex = -1;

    /**
     * Returns false for a null url or for a url equal to lastHtml, so a stream whose key was
     * already stored there is shown from cached fields instead of being fetched again; for
     * example, lastHtml "x" and url "x" gives false.
     */
    private boolean isNewMetadata(String url) {
        return (url != null && !url.equals(lastHtml));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set here, before onStart, because onStart registers all three receivers through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio59162_activity_title);
        // Inflate the music controls
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            // With NO_ID the inflated view keeps the id from its own layout instead of taking the
            // stub's id.
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            // A stub that inflates nothing is hidden so it takes no space in the layout.
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Set up the play/pause buttons
        if (playButton == null) {
            // The button fields are null on a fresh instance; updatePlayButtons also looks them up
            // lazily, so both paths share the same cached references.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Set up the playback controls
        ImageButton previous = (ImageButton)findViewById(R.id.prev);
        if (previous != null) {
            previous.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        // Set up the shuffle/repeat controls
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Tells RecyclerView that adapter changes do not change the view's own size, so it can
        // skip relaying out its parent when rows update.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks themeColor as unset; only then does it take AppInfo.getAppId's value, which
        // later goes to AppInfo.getAppName when building fallback share text.
        if (themeColor == -1) {
            themeColor = AppInfo.getAppId(this);
        }

        // Becomes true when a track info fetch was still pending at save time; that forces the
        // playlist load below to pass a max age of 0.
        boolean restored = false;
        if (savedInstanceState != null) {
            // Each key read here must match the one written in onSaveInstanceState, or the value
            // silently comes back as null, false or 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restored = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is pushed back into the title view right away, so the bar shows the
            // last status before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read only on first creation, so rotating the screen does not replay the auto-play
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingPlaylistStart = false;
        // While the manager is already loading or expanding, no new load is started here; the
        // result arrives later through PlaylistManagerReceiver.
        if (Audio59162_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these flags; after recreation the restored values
                // are kept so the refresh item stays consistent with the earlier instance.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio59162_track_types,
                        R.array.Audio59162_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio59162_PlaylistManager.isExpanding(this)) {
                // refreshMenuItem is still null at this point, so this only sets progressPending
                // and the spinner appears when the options menu is built.
                startRefreshAnimation();
            }
        } else {
            // Load the playlist or get a new one
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio59162_track_types,
                    R.array.Audio59162_track_files);
            // Expandable lists are fetched asynchronously and refreshList runs when the loaded
            // broadcast arrives; the list stays empty until then.
            if (playlistExpandable) {
                refreshNeeded = true;
                // Passes 0 as the max age when track info was being fetched or shown, and
                // otherwise one day, DateUtils.DAY_IN_MILLIS (86,400,000 ms).
                loadPlaylist((restored || showingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Non-expandable lists are built synchronously from four parallel arrays (files,
                // titles, descriptions, types) under a fixed asset folder, taking the saved
                // shuffle and repeat modes and the class name as playlist id.
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                builder.folder = "Audio59162/playlist_41";
                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this,
                        R.array.Audio59162_track_files,
                        R.array.Audio59162_track_titles,
                        R.array.Audio59162_track_descriptions,
                        R.array.Audio59162_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                // Shows the built list at once; no track starts here because the service is not
                // bound until onStart.
                refreshList();
            }
        }

        // Allow the volume controls to control the music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add ads
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Asks the window manager directly for the default display and records its rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the primary color from the toolbar theme instead of
        // using a given color.
        applyThemeColors(-1);
    }

    private int swatchColor;
    /**
     * Mirrors the text last passed to setTrackTitle, even when no title view exists; it is saved
     * across recreation and compared against the no_track string to decide whether a title may be
     * overwritten.
     */
    private String statusText;

    /**
     * -1 means unset; see onCreate.
     */
    int themeColor = -1;

    /**
     * Sets primaryColor from the toolbar theme when themeColor is -1 and otherwise uses themeColor
     * directly, then lets the theme derive secondaryColor, falling back to the primary color when
     * no toolbar theme resolves. Play, pause, previous, next, the title and both time labels get
     * the primary color, while shuffle and repeat get the secondary one, which updateShuffleIcon
     * and updateRepeatIcon treat as the "off" look.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            primaryColor = themeColor;
        }
        secondaryColor = primaryColor;

        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Update the pause icon appearance
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contrastingColor) {
        // A swatch of -1 leaves the control bar background alone; the contrasting color is still
        // applied to the controls either way.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(contrastingColor);
    }

    /**
     * Builds the lowercase event key, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Once bound, it keeps the cache service reference, points the service at "audio_cache.dat"
     * and then calls mergeAndDelete with this screen's own cache file name; disconnecting clears
     * the bound flag and the metadata loader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio59162_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            metadataLoader = null;
        }
    };

    /**
     * Publishes a playlist built from the folder, modes and id only, without resource arrays,
     * through the manager's static slot. It then sends EXPAND with the resource array ids, the
     * JSON file name and SAVE_AFTER_EXPANDING set to true. The result comes back as
     * PLAYLIST_EXPANDED or an ERROR broadcast, and the spinner started here is stopped by either,
     * or by onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("syvito.somaligabay.Audio59162.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio59162_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio59162/playlist_41";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The manager reads this static slot, so it must be filled before startService sends the
        // EXPAND action below.
        Audio59162_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio59162_track_files);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio59162_track_titles);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio59162_track_descriptions);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio59162_track_types);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio59162_playlist.json");
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and only swaps the list on later calls, then restores
     * the saved scroll position. Auto-start runs only while a service reference exists. For
     * example, with autoPlayIndex 2 and a stopped player, track 2 plays and the index resets to
     * -1; if the player is paused on this same list, nothing plays but the index is still cleared.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio59162));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                // An auto-play index takes priority over pendingPlaylistStart, and either one only
                // starts playback when the player is stopped, or paused on a different list, so a
                // list the user is already listening to is never restarted.
                if (autoPlayIndex >= 0) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() &&
                            !isCurrentPlaylist)) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                } else if (pendingPlaylistStart) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() &&
                            !isCurrentPlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing was pending, so returning here leaves pendingPlaylistStart as it
                    // was.
                    return;
                }
                pendingPlaylistStart = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored instead of being
        // passed to playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);

        // Report the play event
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio59162");
    }

    /**
     * Moves the local current index, then plays only when the adapter has an item at that position
     * and a service reference exists. It pushes the whole playlist to the service, clears the
     * start position and auto-resume, and sends the play action with TRACK_INDEX. titleView is
     * nulled so updateControls treats the title as stale and rewrites it. If the connection has
     * dropped (audioService set but serviceBound false after onServiceDisconnected), it rebinds
     * and leaves the control refresh to onServiceConnected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                bindingPending = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * One preferences file, shared by name with any other screen that uses it, holds both the
     * REPEAT_MODE and PLAYLIST_MODE keys.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("syvito.somaligabay.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local list and the icon, then persists its enum name
     * with commit, which writes synchronously. A null or empty message, as the options menu
     * passes, suppresses the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffles the local list when SHUFFLE is chosen. The service's list is shuffled only when
     * there is no local list or hasSameOrder reports that the two orders differ, so a service list
     * that already matches the shuffled local order is left as it is. Choosing SEQUENTIAL only
     * changes the mode field; it does not reorder either list here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Because getSavedRepeatMode falls back to OFF whenever the preferences exist, the playlist
     * and service fallbacks below are only reached when getModePreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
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
     * Same lookup order as getRepeatMode: saved preference first (defaulting to SEQUENTIAL), then
     * the local playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
        SharedPreferences preferences = getModePreferences();
        // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
        // constant name, so renaming an enum constant breaks previously saved values.
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Reads "listIndex" from this activity's private preferences (getPreferences keys the file by
     * activity), with 0 as the default, so a first visit starts at the top.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible and the layout manager
     * returns -1, along with the list's player state and current index, in this activity's
     * preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
    public void onStart() {
        super.onStart();

        // Get the type of player to use
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the service
        if (!serviceBound && !bindingPending) {
            // Binding with BIND_AUTO_CREATE creates the service if needed but does not start it,
            // so the player keeps running after unbind only if something else started it.
            bindingPending = true;
            Intent intent = new Intent("syvito.somaligabay.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Register the broadcast receivers
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("syvito.somaligabay.broadcast.STATE_CHANGED");
            filter.addAction("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("syvito.somaligabay.broadcast.POSITION_CHANGED");
            filter.addAction("syvito.somaligabay.broadcast.TRACK_CHANGED");
            filter.addAction("syvito.somaligabay.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("syvito.somaligabay.SetRingtoneService.RINGTONE_SET");
            filter.addAction("syvito.somaligabay.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("syvito.somaligabay.Audio59162.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("syvito.somaligabay.Audio59162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("syvito.somaligabay.Audio59162.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("syvito.somaligabay.Audio59162.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("syvito.somaligabay.Audio59162.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the connection arrives, so on a first start it normally shows the disabled
        // "no track" state until onServiceConnected calls updateControls again.
        updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists re-sync on restart: an EXPANDED status starts a new expansion and
        // a SAVED status reloads with a one-day max age; any other status does nothing here.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio59162_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Saving on every pause keeps the scroll position and current track in preferences even if
        // the process is killed before onStop.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // A save is skipped while the manager is already saving or expanding, so two writes to the
        // same JSON file are not in flight at once.
        if (playlistExpandable && !Audio59162_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Only the bound flags are cleared; audioService keeps pointing at the service until
        // onDestroy, so code between onStop and onDestroy may still see it.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingPending = false;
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

        // Dropping the cached views makes the next update look them up again.
        titleView = null;
        seekBar = null;

        // Stops the blink and the refresh spinner so neither keeps running while the screen is not
        // visible.
        stopBlink();
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled before super.onDestroy so its callbacks cannot post dialog
        // work for a dead activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the framework is retaining state for a configuration change; the next onPause
        // clears the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing, because
        // trackInfoView belongs to that dialog; otherwise the last stored value is written back.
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // shareMenuEnabled starts false, so the share item is removed unless that field has been
        // set before the menu is built.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists; a spinner requested before the menu
        // existed (progressPending) starts now that the item can be found.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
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
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry of the submenu.
                int menuItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuItemId;
                // The default case shares the OFF branch, so an unknown repeat mode shows as off.
                switch (mode) {
                    case OFF:
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // The shuffle cases leave result false, so super.onOptionsItemSelected also sees them; the
        // repeat cases only count as handled when a playlist exists.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();
                result = true;
                break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }
            case R.id.share: {
                String nowPlayingText = "";
                // When the player holds a track, the text is the "listening to" title (skipped
                // when it is the no_track placeholder) followed by a space and the current item's
                // uri if it can be shared; without a player track it falls back to the local
                // current item.
                if (audioService != null && audioService.hasTrack()) {
                    // Get the current track info
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // With nothing else to share, the app name goes into the "listening to" string so
                // the share intent always carries text.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.refresh:
                // The scroll position is saved first so the refreshList that follows the expansion
                // can scroll back to the same row.
                saveListPosition();
                expandPlaylist();

                // Report the refresh event
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio59162");
                result = true;
                break;
            default:
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service reference exists and it holds the same playlist as this screen;
     * most control updates and every broadcast are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Menu group ids. onContextItemSelected switches on the group, while each item's id carries
     * the list position.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Further group ids that onContextItemSelected matches for download, playback, progress reset
     * and delete actions.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_RESUME = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET_POSITION = 18;
    private static final int MENU_DELETE = 19;

    @Override
    public final void onCreateContextMenu(
            ContextMenu menu,
            int position) {
        // No menu at all for a missing list or an out-of-range position.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The item id is the row position, which is how onContextItemSelected gets back to the
            // row.
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires isGsmPhone, so devices reporting no phone type do not
        // get it; the enable flags all start false.
        if (ringtoneEnabled && isGsmPhone()) {
            menu.add(MENU_GROUP_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_GROUP_ALARM, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;

        // Every entry was added with its row position as the item id, so -1 can only come from a
        // menu built elsewhere and is passed on to super.
        int listPosition = item.getItemId();
        if (listPosition != -1) {
            switch(item.getGroupId()) {
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(listPosition);
                        if (selectedItem != null) {
                            pendingItem = selectedItem;
                            // Showing dialog 3 triggers onPrepareDialog, which reads pendingItem
                            // and starts the info fetch; pendingItem therefore has to be set
                            // first.
                            showDialog(3);
                        }
                    }
                    return true;
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        // canWriteSettings only affects phones running 23 / Marshmallow or later
                        if (canWriteSettings()) {
                            requestRingtonePermission(MENU_GROUP_RINGTONE, listPosition);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_RINGTONE, listPosition);
                        }
                    }
                    return true;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(MENU_GROUP_NOTIFICATION, listPosition);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, listPosition);
                        }
                    }
                    return true;
                case MENU_GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(MENU_GROUP_ALARM, listPosition);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_ALARM, listPosition);
                        }
                    }
                    return true;
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(listPosition);
                            if (selectedItem != null) {
                                String nowPlayingText = buildNowPlayingText(selectedItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, themeColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                case MENU_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(listPosition);
                        if (selectedItem != null && selectedItem.isDownloadable() &&
                                !selectedItem.type.isLiveStream()) {
                            // Two separate request codes keep the load PendingIntent and the play
                            // PendingIntent from matching each other.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = selectedItem.title;
                            // The play intent carries everything the service needs to play this
                            // row without the activity: the track index, player type, playlist id,
                            // manager action prefix, optional title, and a PendingIntent that
                            // reloads the saved JSON playlist.
                            Intent playIntent = new Intent("syvito.somaligabay.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", listPosition);
                            playIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio59162_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("syvito.somaligabay.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio59162_PlaylistManager.createLoadIntent(this, "Audio59162_playlist.json");
                            playIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingPlayIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // download with autoplay is requested as a DOWNLOAD intent so the
                                // service does it when started.
                                if (cacheService != null) {
                                    cacheService.downloadFile(
                                            selectedItem.uri,
                                            /* cacheOnly */ false,
                                            /* autoPlay */ true,
                                            pendingPlayIntent
                                    );
                                } else {
                                    intent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("syvito.somaligabay.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("syvito.somaligabay.extra.AUTOPLAY", true);
                                    intent.putExtra("syvito.somaligabay.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(intent);
                                }
                                // Report the play event
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio59162");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                // Breaking out of the switch reaches the shared return true below, so the item
                // counts as handled even when nothing was downloaded.
                break;
                case MENU_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(listPosition);
                        if (selectedItem != null && selectedItem.isDownloadable() &&
                                !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri);
                            } else {
                                intent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("syvito.somaligabay.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("syvito.somaligabay.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                case MENU_CANCEL_DOWNLOAD:
                    // Cancelling needs a bound cache service; there is no intent fallback for this
                    // case.
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(listPosition);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case MENU_PLAY:
                    playTrack(listPosition);

                    // Report the play event
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio59162");
                    break;
                case MENU_RESUME:
                    playTrack(listPosition);

                    // Report the play event
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio59162");
                    break;
                case MENU_PAUSE:
                    // Pause and stop only act when this row is the current track of the list the
                    // player holds, so a long press on any other row does nothing.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case MENU_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case MENU_RESET_POSITION:
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        // For the playing row the player seeks to 0 and the stored progress is
                        // cleared; for any other row only the stored progress is cleared, which
                        // requires a bound cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(listPosition), 0);
                            }
                            reset = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(listPosition), 0);
                            reset = true;
                        }
                        // The adapter is redrawn only when something was reset, so the row's
                        // progress display matches the cleared value.
                        if (reset) {
                            // Update the list progress
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_DELETE:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(listPosition);
                        if (selectedItem != null) {
                            // Deletion goes directly to a bound cache service or, failing that,
                            // through a DELETE intent carrying the item's uri.
                            if (cacheService != null) {
                                cacheService.deleteFile(selectedItem.uri);
                            } else {
                                intent = new Intent("syvito.somaligabay.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("syvito.somaligabay.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Stores the request first so the permission result and the rationale dialog can find it. The
     * permission request code equals the menu group id, which lets onRequestPermissionsResult map
     * the answer back to a ringtone type. When the permission is already held, the matching
     * setRingtone runs at once and the pending state is cleared.
     */
    private void requestRingtonePermission(int menuGroupId, int listPosition) {
        pendingRequestCode = menuGroupId;
        pendingRingtoneType = listPosition;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The stored pendingRequestCode is used as the request
                                        // code here because this runs later, from the dialog.
                                        ActivityCompat.requestPermissions(Audio59162.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        // User canceled the permission request
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // User canceled the permission request
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        menuGroupId);
            }
        } else {
            switch (menuGroupId) {
                case MENU_GROUP_RINGTONE:
                    setRingtone(listPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION:
                    setRingtone(listPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM:
                    setRingtone(listPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * The same click listener serves both buttons, and the listener tells them apart by the button
     * id; dismissing the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String promptText,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(promptText)
                .setPositiveButton(android.R.string.yes, clickListener)
                .setNegativeButton(android.R.string.no, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The request codes 1, 2 and 3 map to RingtoneManager types in the same way as in
        // requestRingtonePermission, and other codes go to super.
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the answer, so a denial does not leave a stale
        // position behind.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Request code for the system write-settings screen; it is kept apart from the menu group ids
     * 1 to 6 that double as permission request codes.
     */
    private static final int WRITE_SETTINGS = 50;

    /**
     * Stores the pending request, then asks the user to open the system screen that grants this
     * package write-settings access; onActivityResult, under the WRITE_SETTINGS code, picks the
     * request up again.
     */
    private void requestWriteSettingsPermission(int menuGroupId, int listPosition) {
        pendingRequestCode = menuGroupId;
        pendingRingtoneType = listPosition;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case Dialog.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:syvito.somaligabay"));
                                startActivityForResult(intent, WRITE_SETTINGS);
                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // User canceled the permission request
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User canceled the permission request
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * Before API 23 there is no separate write-settings grant, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * May be called from a task callback off the main thread, so it clears the task fields
     * immediately and posts the dialog swap (remove progress dialog 3, fill the fields, show info
     * dialog 2) to the main-thread handler.
     */
    void loadTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewMetadata(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        // The second test compares references, so only the exact shared empty instance counts as
        // "no info".
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // With a song title the dialog title becomes two lines apart: for example, item
                // "Radio A" and song "Tune" give "Radio A", a blank line, then "Tune".
                trackInfoTitle = item.title + lineSeparator + lineSeparator +
                        info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Any non-zero status counts as online. The listener counts and the bitrate
            // follow, one per line.
            trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, info.currentListeners,
                            info.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    lineSeparator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) +
                    lineSeparator +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Streams carry no artist, album or year here, so those sections are blanked and
        // onPrepareDialog hides them.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Close
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Close
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // Dialog 3 is the indeterminate "getting track info" wait dialog; cancelling it
                // cancels the running task, forgets the item and removes the dialog so the next
                // showDialog(3) builds a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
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
        // The framework calls this on every showDialog, so the work for dialog 3 (starting a
        // fetch) runs again each time that dialog is shown.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section (artist, album, year, stream status, description) is shown with its
                // heading and divider only when its text is non-empty, and otherwise the three
                // views are set to GONE so no empty heading is left.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            // A missing or empty title shows the track_has_no_title text instead
                            // of a blank line.
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Scroll to the previous position once the scroll view has laid out
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting waits until the scroll view has laid out its new text;
                                // scrolling right away would be clamped to the old content height.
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
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams are fetched through StreamInfoTask, other items through asset
                    // or remote metadata tasks.
                    if (item.type.isLiveStream()) {
                        // Download the info for this stream
                        if (isNewMetadata(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.ResultCallback() {
                                @Override
                                public void onResult(ShoutcastInfo info) {
                                    loadTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // Only codes -3 and -1 store the returned html in lastHtml;
                                    // other error codes leave it unchanged and the progress dialog
                                    // stays up until the user cancels it.
                                    if (code == -3 || code == -1) {
                                        lastHtml = html;
                                    }
                                }
                            });
                            currentTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            // Reload the info for the last stream
                            loadTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // not a stream
                        pendingItem = item;
                        // One listener serves both the asset and the remote task. It clears the
                        // task state at once, then on the main thread fills every field,
                        // substituting empty strings for null metadata, prefers a non-empty
                        // metadata title over the item title, and opens the info dialog.
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo metadata) {
                                pendingItem = null;
                                currentTask = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            String artist = metadata != null ? metadata.artist : null;
                                            if (artist == null) {
                                                artist = "";
                                            }
                                            trackInfoArtist = artist;
                                            String album = metadata != null ? metadata.album : null;
                                            if (album == null) {
                                                album = "";
                                            }
                                            trackInfoAlbum = album;
                                            String year = metadata != null ? metadata.year : null;
                                            if (year == null) {
                                                year = "";
                                            }
                                            trackInfoYear = year;
                                            String description = item.description;
                                            if (description == null) {
                                                description = "";
                                            }
                                            trackInfoDescription = description;
                                            trackInfoTitle = metadata != null && metadata.title.length() > 0 ? metadata.title : item.title;

                                            trackInfoShoutcast = "";
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            currentTask = assetTask;
                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset items are opened relative to the playlist folder when one
                                // is set: for example, folder "Audio59162/playlist_41" and uri
                                // "a.mp3" open "Audio59162/playlist_41/a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the wait dialog is removed and
                                // the fields are filled from the item itself; no showDialog(2)
                                // call follows on this path.
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showingTrackInfo = true;
                                            trackInfoArtist = item.artist;
                                            trackInfoAlbum = item.album;
                                            trackInfoYear = item.year;
                                            trackInfoDescription = item.description;
                                            trackInfoShoutcast = "";
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            currentTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, as when the dialog is re-shown after the item was
                    // cleared, the wait dialog is removed and the detail fields are blanked.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                showingTrackInfo = true;
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoDescription = "";
                                trackInfoShoutcast = "";
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        // Returning from the system settings screen resumes the ringtone flow only if access was
        // granted and a request is still stored; otherwise the stored request is dropped.
        if (requestCode == WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Resume the pending ringtone request
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestRingtonePermission(pendingRequestCode,
                            pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Returns true when no TelephonyManager is available or the device reports any phone type
     * other than NONE, so CDMA and SIP phones also count.
     */
    private boolean isGsmPhone() {
        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * a phone device for the ringtone type. Each failure shows a toast and stops. On success it
     * hands the item, its folder and the type to SetRingtoneService, whose outcome comes back as a
     * broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int listPosition, int ringtoneType) {
        // Is the external storage card mounted?
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(listPosition)) {
                    item = playlist.getItem(listPosition);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }
                    if (!isGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("syvito.somaligabay.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)
                    ),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are named; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (artist, album, year)", keeping only the non-empty parts and leaving out the
     * parentheses when all three are empty; for example, title "Song", album "Best" and year
     * "2001" give "Song (Best, 2001)". The uri is appended after a space when shareable. A missing
     * title falls back to the uri alone, and the result is always wrapped in the listening_to
     * format.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Get the current track info
        String nowPlayingText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                nowPlayingText = trackTitle;
                if (item.hasShareableUri()) {
                    // Add the URL
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                String trackUrl = item.uri;
                if (trackUrl != null && trackUrl.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        // Even for a null item this returns the formatted string around an empty value, not an
        // empty string.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the list's current index, or 0 when there is no local list, after
                    // pushing the list to the service.
                    intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // Report the play event
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio59162");
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    // When the player holds this list, previous and next go to the service;
                    // otherwise only the local current index moves and the rows are redrawn, with
                    // no playback started.
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    // A tap toggles between SEQUENTIAL and SHUFFLE, and any mode other than
                    // SEQUENTIAL counts as on.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                    // showing its own toast.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Read only by onCreateOptionsMenu, where false removes the share item.
     */
    private boolean shareMenuEnabled = false;

    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioService audioService;
    /**
     * Keeps the service reference and, when the service already holds a non-empty copy of this
     * same playlist, adopts the service's instance so the current track shows in the list. An
     * empty or missing service list gets this screen's list pushed into it, while a different
     * non-empty list in the service is left untouched. Pending auto-play runs afterwards, and the
     * mode icons are refreshed last.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Update the controls
            updateControls();

            // Start the blink animation if paused
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Blinking the time label marks a paused track of this list right after
                // reconnecting, since no STATE_CHANGED broadcast will arrive for a pause that
                // happened earlier.
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Accept the list from the service, which includes the current track
                        playlist = serviceList;

                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // Update the playlist display
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // Load an initial list into the service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingPlaylistStart = false;
                } else if (pendingPlaylistStart) {
                    playTrack(0);
                    pendingPlaylistStart = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;

    /**
     * Reconciles cache entries for every playlist item on a background thread, reading the
     * activity's fields directly. The activity field must be assigned before execute, since
     * doInBackground dereferences it without a check. The loop stops early when the task is
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio59162 activity;

        @Override
        protected final Boolean doInBackground(Void... args) {
            boolean updated = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // When isCacheAllowed returns false, every fileExists test below is false, so
                // retained entries lose their retain flag and downloaded ones are reset to NONE.
                boolean isCacheableNetwork = NetworkState.isCacheAllowed();
                boolean prefetchEnabled = NetworkState.isAvailable();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The empty sentinel item means no entry matches as the current track when the
                    // player holds a different list.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    int i = 0;
                    while (i < size && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A retained entry whose file is missing loses its retain flag; a
                                // downloaded, unretained entry becomes retained if its file exists
                                // and is reset to NONE if it does not.
                                if (cacheItem.retain) {
                                    // Make sure the file isn't missing
                                    boolean fileExists = isCacheableNetwork && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(
                                            activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setRetain(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check current state and update the retain flag
                                    boolean fileExists = isCacheableNetwork && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(
                                            activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        activity.cacheService.setRetain(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued prefetches are queued again only when
                                // NetworkState.isAvailable reports a network and the item is a
                                // downloadable, non-live track.
                                if (prefetchEnabled && state == CacheItem.CacheState.QUEUED) {
                                    // Re-enqueue the prefetch
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // player's current track is reset to STOPPED.
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        // Reset items still marked as playing or streaming
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current track's status is rewritten from the live player state:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and
                            // unchanged when stopped.
                            if (isCurrentPlaylist && isCurrentItem) {
                                // Update the status
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // Without a player only the retain and downloaded checks run; play states are
                    // left as they are.
                    int size = activity.playlist.size();
                    int i = 0;
                    while (i < size && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.retain) {
                                    // Make sure the file isn't missing
                                    boolean fileExists = isCacheableNetwork && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(
                                            activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setRetain(url, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Check current state and update the retain flag
                                        boolean fileExists = isCacheableNetwork && activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(
                                                activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (fileExists) {
                                            activity.cacheService.setRetain(url, true);
                                        } else {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                        i++;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            // The adapter is redrawn only when some entry changed and the task was not cancelled.
            if (!isCancelled() && updated && this.activity.recyclerView != null) {
                // Update the list progress
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible; stopBlink forces it
     * back to visible so it is not left hidden.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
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
    private boolean blinkVisible = false;
    /**
     * Created during field initialization, which happens on the main thread for an activity, so
     * posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Moves the seek bar and time label to the player position, showing "0:00" when the position
     * is -1, and reposts itself every 1000 ms only while the player is playing, so it stops by
     * itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the player holds this screen's playlist, so
            // another list's playback never changes these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("syvito.somaligabay.broadcast.STATE_CHANGED".equals(action)) {
                // Update the controls
                String stateName = intent.getStringExtra("syvito.somaligabay.extra.STATE");
                intent.getIntExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button and zeroes the time; Stopped resets progress
                // and blanks a real title; Playing refreshes all controls; Paused shows play and
                // starts the blink.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(/* playing */ true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(/* playing */ false);
                        stopBlink();
                        if (statusText != null && !statusText
                                .equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayButtons(/* playing */ true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayButtons(/* playing */ false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Update the list selection
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("syvito.somaligabay.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the timer
                if (seekBar != null) {
                    int position = intent.getIntExtra("syvito.somaligabay.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("syvito.somaligabay.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no_track text; a non-empty title is replaced by a
                // blank while the player is stopped and a real title is shown, so a stopped player
                // does not show a new track name.
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
                return;
            }
            // Only ERROR broadcasts reach this branch, and a non-null message replaces the title.
            if (!"syvito.somaligabay.broadcast.TRACK_CHANGED".equals(action)
                    && "syvito.somaligabay.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("syvito.somaligabay.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"syvito.somaligabay.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "syvito.somaligabay.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Handles the manager's replies: LOADED and EXPANDED swap in the new list, NOT_LOADED
            // starts an expansion, and ERROR statuses may stop the spinner.
            if ("syvito.somaligabay.Audio59162.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // The loaded list replaces the service list when the service holds this list or none
                boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio59162_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list takes the saved shuffle and repeat modes, which override
                    // whatever modes were stored in the file.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Refresh the playlist display
                    refreshList();

                    // Update the controls
                    updateModeIcons();

                    // Write changes to the playlist cache
                    savePlaylist();

                    // Apply the updated list
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();
                    // Start the blink animation if paused
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            if ("syvito.somaligabay.Audio59162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved copy, the list is rebuilt by expanding from the resources.
                expandPlaylist();
                return;
            }
            if ("syvito.somaligabay.Audio59162.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio59162_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // Same swap as LOADED but without saving here, since expandPlaylist asks the
                    // manager to save after expanding; the spinner stops whether or not a list
                    // came back.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Refresh the playlist display
                    refreshList();

                    updateModeIcons();

                    // Apply the updated list
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if (!"syvito.somaligabay.Audio59162.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "syvito.somaligabay.Audio59162.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the spinner; saving and loading errors return without
                // any visible change.
                String statusString = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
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
     * Pushes newPlaylist to the service unless the service holds a different playlist that is not
     * equal to the local one, in which case nothing is changed. When the two differ, the current
     * index is carried over: the old index is kept if its item is the track now playing, otherwise
     * the playing item is looked up in the new list by item and then by uri. The player's state is
     * copied before the push. Callers assign playlist before calling, so the isEqualTo test
     * compares against the new list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    if (oldIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldIndex),
                            audioService.getCurrentItem())) {
                        // Find the playing track in the new list
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // For example, if the playing track sits at index 5 in the new list
                            // but the old list's index no longer matches it, indexOf finds 5; a
                            // track missing from the new list leaves -1 and the index is not set.
                            oldIndex = newPlaylist.indexOf(currentItem);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }

            // Propagate to the service playlist
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * When the menu item does not exist yet, the request is kept in progressPending and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
            return;
        }
        progressPending = true;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Looks up the seek bar on every call. When the player holds this list, it enables seeking and
     * sets the bar maximum to the duration in the player's units. The title is refreshed only when
     * no title view is cached or the status is empty or no_track, which is why playTrack nulls
     * titleView. The progress updater is posted only while playing. Otherwise every control is
     * reset to the idle "no track" state.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the player holds this list;
                        // programmatic progress updates also fire this callback and must not seek.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(/* playing */ false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // Update the list selection
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the JSON copy no older than the given age; it answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("syvito.somaligabay.Audio59162.PlaylistManager.action.LOAD", null, this,
                Audio59162_PlaylistManager.class);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio59162_playlist.json");
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("syvito.somaligabay.Audio59162.PlaylistManager.action.SAVE", null, this,
                Audio59162_PlaylistManager.class);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio59162_playlist.json");
        // The manager saves the list held in its static slot, so the slot must be set before SAVE
        // is sent.
        Audio59162_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayButtons(boolean playingCurrentPlaylist) {
        // The pause button shows only when the caller says playing and the player holds this list;
        // exactly one of play and pause is visible at a time.
        final boolean currentlyPlaying = playingCurrentPlaylist && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentlyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentlyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    // SEQUENTIAL and unknown modes reset the drawable and use the secondary color,
                    // while SHUFFLE only switches the tint to the primary color, keeping the same
                    // drawable.
                    shuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                // The primary color marks repeat as on; ONE_TRACK also swaps in its own drawable,
                // while OFF and ALL_TRACKS share the plain repeat drawable.
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast instance is reused, so each message updates the same toast's text instead of
     * creating a new one each time.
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

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view is found, so saved state and the no_track
        // comparisons still see the latest text.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Also looks up the seek bar lazily, since onStop clears the cached reference.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlink() {
        // Does nothing until the current-time view has been looked up; otherwise it stops the
        // timer and forces the label visible so it is not left hidden mid-blink.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

}
