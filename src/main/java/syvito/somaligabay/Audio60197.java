/*
 * An Android screen that lists the tracks of one audio playlist and drives their playback through
 * a bound AudioService. On a plain setup, onCreate builds the playlist straight from resource
 * arrays. On an expandable setup, it sends LOAD or EXPAND intents to Audio60197_PlaylistManager,
 * which answers with local broadcasts. PlaylistManagerReceiver then swaps in the new playlist,
 * merges it into the service's state and redraws the list. onStart binds the audio service and
 * registers three local receivers, and onStop saves the playlist, unbinds and unregisters them, so
 * the two methods must stay paired. The context menu and the shuffle and repeat controls reach the
 * same Playlist and service objects, and the chosen modes are kept in SharedPreferences.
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
 * Acts as the click listener for every control button and as both adapter callbacks, so
 * refreshList passes this object to PlaylistAdapter three times.
 */
public class Audio60197 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Holds the last text passed to setTitle. It is saved and restored with the instance state and
     * compared against the no_track string to decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * Looked up again by updateControls and cleared in onStop; progressUpdater and the receivers
     * check it for null, which is how the once-per-second progress loop stops after the screen is
     * hidden.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Play and pause share one slot in the controls: updatePlayPauseButtons shows exactly one of
     * them, and both references are found lazily the first time they are needed.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Obtained in onCreate; onStart registers all three receivers through it and onStop
     * unregisters them, so it has to exist before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * True when the track resources describe a playlist that Audio60197_PlaylistManager must load
     * or expand. It gates the reload in onRestart and the save in onStop, and it survives
     * recreation through the saved bundle.
     */
    private boolean expandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
     * playlists.
     */
    private boolean needRefresh;

    /**
     * The refresh menu item whose action view is expanded to show progress. It is null until the
     * menu is created, and also when the refresh item was removed.
     */
    private MenuItem refreshItem;

    // Shorthand for loadPlaylist() callers
    private static final long EXPIRE_IN_24_HOURS = DateUtils.DAY_IN_MILLIS;

    /**
     * Remembers a request to show refresh progress that arrived before refreshItem existed;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean startProgressOnReady;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused for shuffle and repeat notices, so quick repeated taps replace the text
     * instead of queuing a new toast each time.
     */
    private Toast toast = null;

    // Control colors
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their off state. applyColors derives it from
     * primaryColor and the toolbar theme, and it equals primaryColor when the theme gives no
     * secondary colour.
     */
    private int secondaryColor = -536870913;

    private static boolean firstRun = true;

    private boolean autoPlayFirst;    // auto-play the first track in the list

    /**
     * Compares only playlist identity through isSamePlaylist; it does not look at playback state,
     * so a paused or stopped service holding this list still counts. The receivers, updateControls
     * and the prev and next buttons all use it as their guard.
     */
    private boolean currentPlaylistIsPlaying()
    {
        return audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Maximum playlist age handed to loadPlaylist from onRestart; the value equals
     * DateUtils.DAY_IN_MILLIS, 24 × 60 × 60 × 1000 ms.
     */
    private static final int MAX_AGE_MS   = 86400000;

    /**
     * Dialog id passed to showDialog; onCreateDialog builds the dialog for it and onPrepareDialog
     * fills in its content.
     */
    private static final int DLG_TRACK_INFO = 2;
    /**
     * Id of the progress dialog; preparing it is what starts the info fetch for pendingItem.
     */
    private static final int DLG_GETTING_INFO = 3;

    /**
     * Each of these codes is used three ways: it is stored in pendingType, sent as the permission
     * request code, and mapped back to a RingtoneManager type in onRequestPermissionsResult and
     * requestStoragePermission.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult uses it to continue the
     * permission chain.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * A non-null receiver field means the receiver is registered. onStart registers only when the
     * field is null and onStop nulls it after unregistering, which prevents a second registration.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop so it does not outlive the visible screen.
     */
    private SyncCacheTask syncCacheTask;

    /**
     * Holds a stream uri that isNewHtml treats as already seen. A track-info request for that uri
     * skips the StreamInfoTask and shows the dialog with empty Shoutcast info; the value is saved
     * under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    @Override
    protected boolean isDetailActivity()
    {
        return false;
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

    /**
     * Delegates to the shared static ParentChecker, passing "material" together with this
     * activity.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Static, so every instance of this screen shares one checker.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio60197_activity_title);
    }

    @Override
    protected void setContentView()
    {
        // The base class calls this to inflate the layout. The layout must contain R.id.recycler,
        // because onCreate dereferences it without a null check.
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls, restores the saved state and loads or builds the playlist.
     *
     * @param savedInstanceState A bundle that contains previously stored dynamic state data, or null
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base onCreate runs first so the layout exists before any findViewById below.
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio60197_activity_title);

        // The controls come from a ViewStub; setInflatedId(-1) is View.NO_ID, so the inflated view
        // keeps the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View layout = stub.inflate();
            if (layout == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set listeners for the play, pause, prev, next, shuffle, and repeat controls
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        // Each control that exists in the layout is wired to onClick, which tells them apart by
        // view id; ids missing from the layout are skipped without error.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setOnClickListener(this);
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setOnClickListener(this);

        // setHasFixedSize lets RecyclerView skip re-measuring itself when the adapter contents
        // change.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // themeId stays at its -1 sentinel only until the first onCreate resolves the app id;
        // buildListeningText and the share fallbacks use it to look up the app name.
        if (themeId == -1) themeId = AppInfo.getAppId(this);

        boolean startDialog = false;

        // A saved bundle means the activity is being recreated, for example after rotation, so
        // dialog and refresh state are restored instead of recomputed.
        boolean restoredState = savedInstanceState != null;
        if (restoredState) {
            startDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = startDialog;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A pending item means the progress dialog was open when the state was saved;
            // startDialog then forces a fresh playlist load below.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                startDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 because onSaveInstanceState writes this key only when the track-info
            // dialog was showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTitle both records the text in statusText and puts it on screen, so a restored
            // status survives rotation.
            if (statusText != null) {
                setTitle(statusText);
            }
            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get intent parameters
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a rotation does not trigger auto-play
        // again; -1 means no track was requested.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // When the manager is already loading or expanding, no second request is sent; its
        // broadcast will deliver the playlist to PlaylistManagerReceiver.
        if (!Audio60197_PlaylistManager.isLoadingOrExpanding(this)) {
            expandable = Playlist.isExpandable(this,
                R.array.Audio60197_track_types, R.array.Audio60197_track_files);

            if (expandable) {
                needRefresh = true;
                // If the config supports playlist expansion, we check its age to avoid loading it
                // over and over. Playlist load will trigger refresh if needed.
                long age = showingTrackInfo || startDialog ? 0 : EXPIRE_IN_24_HOURS;
                // Example: a normal launch passes 86,400,000 ms, while restoring with the
                // track-info dialog showing or pending passes 0.
                loadPlaylist(age);
            }
            else {
                // The non-expandable path builds the playlist synchronously from four parallel
                // resource arrays under the folder "Audio60197/playlist_38".
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio60197/playlist_38";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                    R.array.Audio60197_track_files,
                    R.array.Audio60197_track_titles,
                    R.array.Audio60197_track_descriptions,
                    R.array.Audio60197_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                // getShuffleMode and getRepeatMode read the saved preferences here, because the
                // playlist field is still null at this point.
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                // The id is the class name, the same as in expandPlaylist, so both ways of
                // building the list give the same id.
                tracks.id = getClass().getName();
                playlist = tracks.build();
                // Installs the adapter and runs any auto-play request once the list exists.
                refreshList();
            }
        }
        else {
            // On recreation the restored expandable and needRefresh values are kept; they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null
            ) {
                expandable = Playlist.isExpandable(this,
                    R.array.Audio60197_track_types, R.array.Audio60197_track_files);
                needRefresh = expandable;
            }

            // Show the refresh progress while the playlist is being expanded
            if (Audio60197_PlaylistManager.isExpanding(this)) {
                // Only expansion shows refresh progress; if the menu is not created yet, the
                // request is remembered in startProgressOnReady.
                refreshMenuItem();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	// Stores the current rotation in displayRotation.
        	displayRotation = display.getRotation();
        }

        // -1 tells applyColors to take the primary colour from the toolbar theme.
        applyColors(-1);
    }

    private int toolbarColor;

    /**
     * A color of -1 means the primary colour comes from the toolbar theme; any other value is used
     * as given. If the theme attribute resolves to 0 while color is -1, primaryColor keeps its
     * previous value. Play, pause, prev, next and the time and title texts get the primary tint.
     * Shuffle and repeat get the secondary tint whatever the current mode; updateShuffleIcon and
     * updateRepeatIcon later apply the tint that matches the mode.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int isLightTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (isLightTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, isLightTheme));
            }
        }
        else {
            primaryColor = color;
        }

        // The secondary colour starts as the primary and is replaced only when a toolbar theme
        // exists to derive it from.
        secondaryColor = primaryColor;
        int isLightTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (isLightTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, isLightTheme), primaryColor);
        }

        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }

        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    /**
     * Called when the Activity is about to be displayed (typically starts, followed by onResume()).
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Bind the audio service to this activity
        playerType = PodcastPreferences.getPlayerType(this);
        // Both flags are checked so a bind already in flight, for example one started by
        // playTrack, is not repeated before onServiceConnected sets serviceBound.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
                Intent serviceIntent = new Intent("syvito.somaligabay.audio.action.START", null,
                this, AudioService.class);
            // BIND_AUTO_CREATE creates the service if needed; the service reference arrives later
            // in audioConnection.onServiceConnected.
            serviceIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // One receiver handles all five playback broadcasts; AudioServiceReceiver ignores them
            // unless the service holds this screen's playlist.
            IntentFilter filter = new IntentFilter("syvito.somaligabay.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            // Listens for the ringtone service's outcome after setAsSound starts it.
            IntentFilter filter = new IntentFilter("syvito.somaligabay.SetRingtoneService.RINGTONE_SET");
            filter.addAction("syvito.somaligabay.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // The manager answers load, save, expand and error requests with these broadcasts; the
            // action strings must match what Audio60197_PlaylistManager sends.
            IntentFilter filter = new IntentFilter("syvito.somaligabay.Audio60197.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("syvito.somaligabay.Audio60197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("syvito.somaligabay.Audio60197.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("syvito.somaligabay.Audio60197.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("syvito.somaligabay.Audio60197.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On a first start audioService is still null, so this only resets the controls;
        // onServiceConnected calls updateControls again once the service is bound.
        updateControls();
    }

    /**
     * Called when the Activity becomes visible again after being stopped.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Reload or re-expand the playlist (saved state is only for expandable sources)
        if (expandable) {
            // Only expandable playlists are reloaded here; a resource-built list needs nothing on
            // restart.
            AdManager.refresh();

            // EXPANDED re-runs the expansion and SAVED reloads the file with a one-day age limit;
            // any other status, such as an error, leaves the list as it is.
            PlaylistStatus status = Audio60197_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_AGE_MS);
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
     * Called when the Activity is going into the background.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        // saveScroll stores the first fully visible row so restoreScroll can return to it after
        // the list is rebuilt.
        saveScroll();
        retainingInstance = false;
    }

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the content ad into the same container that onCreate used.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
     * Called when the Activity is no longer visible to the user.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save the playlist
        if (expandable && !Audio60197_PlaylistManager.isSavingOrExpanding(this)) {
            // The save is skipped while the manager is saving or expanding, since expansion
            // already saves when it finishes (SAVE_AFTER_EXPANDING).
            savePlaylist();
        }

        if (syncCacheTask != null) {
            // Cancelling stops the loop in doInBackground at the next item and suppresses
            // onPostExecute's redraw.
            syncCacheTask.cancel(true);
            syncCacheTask = null;
        }

        if (serviceBound) {
            // Both flags are reset so the next onStart binds again; audioService itself is kept
            // until onDestroy.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            // Each receiver is unregistered and nulled so onStart's null checks register it again
            // next time.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing the cached views makes the next setTitle and updateControls look them up again,
        // and a null seekBar stops progressUpdater from posting itself again.
        titleView = null;
        seekBar = null;
        // Leaves the current-time text visible and collapses any refresh progress while the screen
        // is hidden.
        stopBlinking();
        stopRefresh();
    }

    /**
     * Called before the activity is destroyed.
     */
    @Override
    public void onDestroy()
    {
        // The info task is cancelled and its pending item dropped so its result cannot reach a
        // destroyed activity through showTrackInfo.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // retainingInstance is set true here and false again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // Saving the pending item makes onCreate treat the progress dialog as still open after
        // recreation.
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read only while the dialog is visible; otherwise the key is left
        // out and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
            	state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // These keys must match the ones read in onCreate; a mismatch silently restores null or
        // false.
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", expandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
            super.onRestoreInstanceState(inState);
    }

    private void expandPlaylist()
    {
        // Uses the application context for the service intent; the manager's answer arrives as a
        // PLAYLIST_EXPANDED or ERROR broadcast to PlaylistManagerReceiver.
        Intent intent = new Intent("syvito.somaligabay.Audio60197.PlaylistManager.action.EXPAND", null, getApplicationContext(),
            Audio60197_PlaylistManager.class);

        // The manager is first given a template playlist carrying the folder, modes and id,
        // because the resource ids sent below carry only the track data.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio60197/playlist_38";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio60197_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID", R.array.Audio60197_track_files);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio60197_track_titles);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio60197_track_descriptions);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio60197_track_types);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio60197_playlist.json");
        // Expansion also writes "Audio60197_playlist.json", which is the file loadPlaylist reads
        // later.
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows progress in the refresh item until stopRefresh runs on PLAYLIST_EXPANDED or
        // ERROR_EXPANDING.
        refreshMenuItem();
    }

    /**
     * The first call creates the adapter; later calls only swap the playlist so the same adapter
     * is reused. An explicit autoPlayIndex takes precedence over autoPlayFirst. Either starts a
     * track only when the service is stopped, or paused on a different playlist, so a paused track
     * of this list is never replaced. Example: AutoPlayTrack=3 while the service is paused on this
     * list plays nothing, but the index is still reset to -1 so it cannot fire later.
     */
    private void refreshList()
    {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio60197));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolling is restored after the adapter has its data, otherwise there would be no
        // position to scroll to.
        restoreScroll();

        if (playlist != null && audioService != null) {
            // Has an auto-play index been set?
            if (autoPlayIndex >= 0) {
                // isSame is true when the service already holds this playlist; a paused service on
                // the same list is left alone.
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            }
            else {
                // Has the autoPlayFirst flag been set?
                if (!autoPlayFirst) return;

                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * The ItemClickListener receiver. This method occurs when a list item is clicked.
     */
    @Override
    public final void onItemClick(int id)
    {
        // Negative ids are ignored, so nothing plays and nothing is logged.
        if (id < 0) return;
        playTrack(id);

		// Track audio playbacks
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio60197");
    }

    /**
     * Sets the current index first so the playlist the service receives already points at trackId.
     * The item is looked up through the adapter, so with no adapter or no item at that position
     * nothing is sent to the service. After startService it binds when not yet bound, otherwise it
     * refreshes the controls directly.
     */
    private void playTrack(int trackId)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackId);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackId) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // startPosition 0 and setAutoResume(false) make the service start the chosen track
                // from the beginning.
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
                intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", trackId);
                startService(intent);
                // Nulling titleView makes updateControls replace the title with the new track's
                // text.
                titleView = null;

                // audioService can be non-null while unbound after onServiceDisconnected, so the
                // play intent is also used to bind again.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateControls();
                }
            }
        }
    }

    private static String getEventName()
    {
        // Lowercasing gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private SharedPreferences getPrefs()
    {
        // One private preferences file holds both REPEAT_MODE and PLAYLIST_MODE. It is separate
        // from the activity preferences that getPreferences(0) uses for the scroll position.
        final String PREFS_NAME = "syvito.somaligabay.AudioActivity";
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Updates the service, the local playlist, the icon and the stored preference together so they
     * cannot drift apart. Menu choices pass a null notice, which shows no toast; the repeat button
     * passes a message.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String notice)
    {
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
                // commit writes synchronously, so getSavedRepeatMode sees the new value straight
                // away.
                editor.commit();
            }
        }

        if (notice != null && notice.length() > 0) {
            showToast(notice);
        }
    }

    /**
     * The local playlist is reshuffled at once. The service's playlist is shuffled only when
     * hasSameOrder reports that its order differs from the local list, or when there is no local
     * list.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String notice)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                p.shuffleMode = mode;
                // Shuffle the audioService playlist if the order differs from the local playlist
                if (mode == Playlist.ShuffleMode.SHUFFLE
                    && ((playlist != null) ? !p.hasSameOrder(playlist) : true)) {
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
                // Stored under the enum name; getSavedShuffleMode parses it back with valueOf.
                editor.commit();
            }
        }

        if (notice != null && notice.length() > 0) {
            showToast(notice);
        }
    }

    /**
     * getSavedRepeatMode returns OFF by default whenever preferences exist, so the playlist and
     * service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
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
     * Resolved the same way as getRepeatMode: the saved preference wins, and the playlist, the
     * service and then SEQUENTIAL are used only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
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

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for a stored string that is not a RepeatMode
            // name; only applyRepeatMode writes this key, always using name().
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Defaults to SEQUENTIAL when the key is absent, so a fresh install starts unshuffled.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private void restoreScroll()
    {
        // getPreferences(0) is this activity's own private preferences file; with no saved index
        // the list scrolls to row 0.
        SharedPreferences settings = getPreferences(0);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScroll()
    {
        if (layoutManager != null) {
            // NO_POSITION, for example with an empty list or a row taller than the screen, is
            // stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state and current index are written in the same commit as the
                        // scroll index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, the share item is forced into the toolbar with its own icon; otherwise it
        // is removed from the menu.
        if (showShareAction) {
            MenuItem actionItem = menu.findItem(R.id.share);
            if (actionItem != null) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (actionItem != null) {
                    actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. Progress requested before the
        // menu existed is replayed here, and refreshMenuItem then clears the flag.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady) {
                refreshMenuItem();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument overload with the inflater and the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the current shuffle and repeat modes in their submenus.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffles = menu.findItem(R.id.shuffle_mode);
        if (shuffles != null) {
            SubMenu shuffleMenu = shuffles.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                int shuffleItemId = (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(shuffleItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeats = menu.findItem(R.id.repeat_mode);
        if (repeats != null) {
            SubMenu repeatMenu = repeats.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                // Starts from OFF so any mode not listed in the switch checks the "off" item.
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatMenu.findItem(repeatItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when the user has made a menu selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // consumed decides whether the base class also sees the selection.
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expansion replaces the list, so refreshList
                // can return to it.
                saveScroll();
                expandPlaylist();
                consumed = true;

				// Track playlist refreshes
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio60197");
            	break;

            case R.id.goto_current_track:
                // This option always answers with the no_current_track toast.
                Toast.makeText(this,
                    R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent it = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(it);
                }
                consumed = true;
                break;

            case R.id.share:
                String message = "";
                // The message starts with the service's now-playing text, unless it is the
                // no_track placeholder, and the shareable uri is appended after a space. Without a
                // service track, the local current item is formatted by buildListeningText.
                // Example: now-playing "Song" with a shareable uri u gives listening_to("Song") +
                // " " + u.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingTitle = audioService.getNowPlayingText();
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0
                        && !nowPlayingTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlayingTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item3 = playlist.getCurrentItem();
                    message = buildListeningText(item3);
                }
                // An empty message falls back to sharing the app name.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                consumed = true;
                break;

            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the selection falls through to the
                // base class.
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
              if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.shuffle_mode_off:
                // consumed stays false for both shuffle items, so the base handler also receives
                // them.
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            default:
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        // The group id encodes the action and the item id encodes the row position;
        // onContextItemSelected decodes both. Only valid positions get a menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is track info, and it is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Group 1 (ringtone) also requires telephony; groups 2, 3 and 4 depend only on their
            // show flags.
            if (showRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called when an item in the context menu, created by a previous call to onCreateContextMenu(),
     * is selected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the list position set in onCreateContextMenu.
        int index = item.getItemId();

        // Don't crash if no item is selected
        if (index == -1) return super.onContextItemSelected(item);

        int type = item.getGroupId();

        switch(type) {
            case 1:     // Ringtone
                if (showRingtone) {
                    // With write-settings access granted, the chain goes on to the storage
                    // permission; otherwise the user is first sent to the system settings screen,
                    // and onActivityResult resumes from there.
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_PERMISSION_RINGTONE, index);
                    }
                    else {
                        requestSettingsPermission(REQUEST_PERMISSION_RINGTONE, index);
                    }
                }
                break;

            case 2:     // Notification
                if (showNotification) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_PERMISSION_NOTIFICATION, index);
                    }
                    else {
                        requestSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, index);
                    }
                }
                break;

            case 3:     // Alarm
                if (showAlarm) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_PERMISSION_ALARM, index);
                    }
                    else {
                        requestSettingsPermission(REQUEST_PERMISSION_ALARM, index);
                    }
                }
                break;

            case 11: {    // Download and play
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    // Only downloadable items that are not live streams can be downloaded before
                    // playing.
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code, so the play and load
                        // intents are kept as separate PendingIntents rather than merged as equal.
                        int requestCode = RequestCodes.next();
                        Playlist playlistToLoad = playlist;
                        String title = item2.title;
                        // This play intent is what runs once the download completes; it carries
                        // the track index, the playlist id, the manager prefix and the title so
                        // the service can rebuild its state.
                        Intent playIntent = new Intent("syvito.somaligabay.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", index);
                        playIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                        if (playlistToLoad != null) {
                            playIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_ID", playlistToLoad.id);
                        }
                        playIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio60197_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("syvito.somaligabay.extra.TITLE", title);
                        }
                        // The nested load intent lets the playback side reload
                        // "Audio60197_playlist.json" through the manager.
                        Intent loadIntent = Audio60197_PlaylistManager.createLoadIntent(this, "Audio60197_playlist.json");
                        playIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                            RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this,
                            requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service receives the request directly; otherwise
                            // AudioCacheService is started with the same uri and an autoplay
                            // intent.
                            if (cacheService != null) {
                                cacheService.downloadFile(item2.uri, false, true, playPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("syvito.somaligabay.extra.FROM_URI", item2.uri);
                                cacheIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cacheIntent);
                            }

                            // Track audio playbacks
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio60197");
                        } else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {  // Download
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Plain download, with autoplay explicitly false when it goes through the
                        // service intent.
                        if (cacheService != null) {
                            cacheService.download(item2.uri);
                        } else {
                            Intent cacheIntent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("syvito.somaligabay.extra.FROM_URI", item2.uri);
                            cacheIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case 13: {  // Cancel download
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if (playlist != null && cacheService != null) {
                	AudioItem item2 = playlist.getItem(index);
                	if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            }

            case 14:    // Play
            case 15: {  // Play
                playTrack(index);

				// Track audio playbacks
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio60197");
                break;
            }
            case 16:    // Pause when this track is playing
                if (audioService != null && playlist != null) {
                    // Pause acts only when the row is the current track of the playlist the
                    // service holds; any other row is ignored.
                    boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (currentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent it = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                        startService(it);
                    }
                }
                break;
            case 17: {  // Stop when this track is loaded
                if (audioService != null && playlist != null) {
                    // Same guard as the pause case: only the service's current track of this
                    // playlist can be stopped from its row.
                    boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (currentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent it = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                        startService(it);
                    }
                }
                break;
            }
            case 18: {  // Reset the track position
                boolean consumed = false;
                boolean isCurrentList = false;
                boolean isCurrentTrack = false;

                // For the playing track the service seeks to 0 and the cached progress is cleared.
                // For any other row only the cached progress is cleared, which needs the cache
                // service. The list is redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    isCurrentTrack = isCurrentList && playlist.isCurrentIndex(index);
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        consumed = true;
                    }
                    else {
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(index), 0);
                            consumed = true;
                        }
                    }
                    if (consumed) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {  // Delete cached file for the track
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        // Deletes through the bound cache service when available, otherwise
                        // through a DELETE intent.
                        if (cacheService != null) {
                            cacheService.deleteFile(item2.uri);
                        } else {
                            Intent cacheIntent = new Intent("syvito.somaligabay.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("syvito.somaligabay.extra.FROM_URI", item2.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            case 4:             // Share
                if (showShare) {
                    Intent sendIntent = null;
                    // Shares the formatted title of the chosen row, with the app name as a
                    // fallback, or shows an error toast when there is no playlist or no item.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            String message = buildListeningText(item2);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            case 6: {   // Track Info
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        // The progress dialog's onPrepareDialog reads pendingItem to start the
                        // fetch, so it must be set before showDialog.
                        pendingItem = item2;
                        showDialog(DLG_GETTING_INFO);
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when its guards stopped it from doing anything.
        return true;
    }

    /**
     * pendingType and pendingIndex carry the requested sound type and row across the asynchronous
     * permission dialogs; -1 means nothing is pending, and every finish or cancel resets them.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    private void requestStoragePermission(int type, int index)
    {
        // Stored before any dialog opens, because the callbacks and onRequestPermissionsResult
        // read these fields rather than the parameters.
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the message is shown first and the system request
            // happens only after a positive answer; otherwise the request goes straight out with
            // type as its request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio60197.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                    break;
                                default:
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // With the permission already granted, the sound is set at once from the index
            // parameter and the pending state is cleared.
            switch (type) {
                case REQUEST_PERMISSION_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener canceller)
    {
        // Both buttons share one listener, which tells them apart by the which argument;
        // dismissing with back runs the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, listener)
            .setNegativeButton(android.R.string.no, listener)
            .setOnCancelListener(canceller)
            .create()
            .show();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE: {
                // The grant result is checked per request code, and the row comes from
                // pendingIndex because this callback carries no index of its own.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSION_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_PERMISSION_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Pending state is cleared for every code, including ones passed on to the base class.
        pendingType = -1;
        pendingIndex = -1;
    }

    private void requestSettingsPermission(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The data uri names this app's own package, so the settings screen
                            // opens on this app's entry.
                            permissionIntent.setData(Uri.parse("package:syvito.somaligabay"));
                            // The result returns to onActivityResult under REQUEST_WRITE_SETTINGS,
                            // which re-checks access and continues to the storage permission.
                            startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS);
                            break;
                        default:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingIndex = -1;
                }
            }
        );
    }

    private boolean canWriteSettings()
    {
        // Before API 23 (M), write-settings access is granted at install time, so only newer
        // versions need the runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * May be called from an info task's callback, so the dialog work is posted to the handler
     * created with this activity. Example: item title "Radio" and song "Song A" give "Radio", two
     * line separators, then "Song A". Without info, or with the empty info object, the title is
     * the item's own title and the Shoutcast section is blank.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never stack.
                    removeDialog(DLG_GETTING_INFO);

                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String nl = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // The Shoutcast block lists online or offline status, current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast =
                            getString(info.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + nl
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + nl
                            + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Resetting the scroll makes a newly opened dialog start at the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String html)
    {
        // A null uri counts as not new; otherwise any uri other than lastBadHtml counts as new.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Creates the track info and the progress dialogs.
     * @param id the dialog id
     * @return the created Dialog object
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
		android.support.v7.app.AlertDialog.Builder builder;
        switch (id) {
            case DLG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.audio_track_info);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag on OK or cancel keeps the dialog from being restored
                        // after the next recreation.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case DLG_GETTING_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and drops the pending
                        // item, but only when a task is running.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DLG_GETTING_INFO);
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
     * Fills the track info dialog, or starts fetching the info for the progress dialog.
     * @param id the dialog id
     * @param dialog the dialog object
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DLG_TRACK_INFO:
                // Each section's heading, divider and text are shown together when its value is
                // non-empty and hidden together otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView view;
                    View heading;
                    View line;

                    view = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            view.setText(trackInfoTitle);
                        }
                        else {
                            // An empty title is replaced by the track_has_no_title text rather
                            // than left blank.
                            view.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);
                            final ScrollView a = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (a != null) {
                                // The scroll is posted because the ScrollView has not laid out its
                                // new text yet when this runs.
                                a.post(new Runnable() { public void run() { a.scrollTo(0, trackInfoScrollY); } });
                            }
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }
                }
                break;

            case DLG_GETTING_INFO:
                // Preparing the progress dialog starts the fetch. Live streams use StreamInfoTask,
                // assets use AssetInfoTask on an opened file descriptor, and other uris use
                // RemoteInfoTask. Each task reports back through showTrackInfo.
                if (pendingItem != null) {
                    AudioItem item = pendingItem;

                    final AssetFileDescriptor fd;
                    // Streams: fetch the Shoutcast info
                    if (item.type.isLiveStream()) {
                        // A stream uri equal to lastBadHtml skips the network fetch and shows the
                        // dialog at once with empty info.
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            final AudioItem finalItem = item;
                            StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ResultCallback() {
                                @Override
                                public void onResult(ShoutcastInfo info) {
                                    showTrackInfo(finalItem, info);
                                }

                                @Override
                                public void onError(String message, int code) {
                                }
                            });
                            infoTask = task;
                            task.execute(new String[] {item.uri});
                        }
                        else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }

                    // Assets and remote files
                    else {
                        pendingItem = item;
                        // The same listener serves the asset and remote tasks; the item is fixed
                        // into it when it is created.
                        TrackInfoListener listener = new Audio60197_TrackInfoListener(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;

                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "Audio60197/playlist_38" and uri "track.mp3"
                                // open the asset "Audio60197/playlist_38/track.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                fd = this.getAssets().openFd(filename);
                                task.execute(fd);
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                // If the asset cannot be opened, the dialog still appears with the
                                // item's own fields, posted so it runs after the current dialog
                                // preparation.
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    final AudioItem finalItem1 = item;
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DLG_GETTING_INFO);
                                            showTrackInfo(finalItem1, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[] {item.uri});
                        }
                    }
                }
                else {
                    // Close the progress dialog if there is no item to show
                    if (handler != null) {
                        // Removal is posted so it runs after showDialog has finished with this
                        // dialog.
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DLG_GETTING_INFO);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // After the settings screen returns, the permission chain continues only when
                // access is now granted and a request is still pending; otherwise the pending
                // state is dropped.
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        requestStoragePermission(pendingType, pendingIndex);
                    }
                }
                else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Detects whether the device has telephony.
     * @return true if the device has a phone type or no telephony manager, false on WiFi-only devices
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Only PHONE_TYPE_NONE counts as no telephony, so any phone type, or a missing manager,
        // allows ringtones.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid item, not a live stream, and
     * telephony for ringtones. Each failure shows its own toast, and the first failing check stops
     * the method. On success SetRingtoneService receives the item, the playlist folder and the
     * type, and reports back through the broadcasts that onStart registers.
     */
    private void setAsSound(int index, int type)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String toast = getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type));
                        Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("syvito.somaligabay.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String toast = getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type));
            Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneLabel(int type)
    {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Callers pass only the three RingtoneManager types, so the exception marks an
                // unsupported type.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED matches, so storage mounted read-only counts as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The title gets a parenthesised list of the non-empty artist, album and year, separated by ",
     * ". A shareable uri follows after a space, and the result is wrapped in the listening_to
     * format. Example: title "Song", artist "Ann", album "Live" gives "Song (Ann, Live)" plus the
     * uri. With no title the uri alone is used; with a null item the format receives an empty
     * string.
     */
    private String buildListeningText(AudioItem item)
    {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", ";
                            title += album;
                        }
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                message = title;
                String url = item.uri;
                if (item.hasShareableUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += url;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    message = item.uri;
                }
            }
        }
        message = getString(R.string.listening_to, message);
        return message;
    }

    @Override
    public void onClick(View view)
    {
        Intent it;
        if (view != null) {
            int viewId = view.getId();
            // Play hands this playlist to the service and plays its current index, or index 0 when
            // there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    it = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    it.putExtra("syvito.somaligabay.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    it.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                    startService(it);

					// Track audio playbacks
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio60197");
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    it = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(it);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    it = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(it);
                }
            }
            else if (viewId == R.id.prev) {
                // When the service holds this playlist, prev is delegated to the service;
                // otherwise only the local cursor moves and the list is redrawn, with no playback.
                if (currentPlaylistIsPlaying()) {
                    it = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                    startService(it);
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                // Next follows the same rule as prev, moving the local cursor with
                // AdvanceReason.MANUAL when the service holds another list.
                if (currentPlaylistIsPlaying()) {
                    it = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                    startService(it);
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // back to SEQUENTIAL.
                Playlist.ShuffleMode currentShuffle = getShuffleMode();
                if (currentShuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode currentState = getRepeatMode();
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast at each step.
                switch (currentState) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void refreshMenuItem()
    {
        // Expanding the action view shows progress. If the menu does not exist yet, the request is
        // kept in startProgressOnReady for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressOnReady = false;
        }
        else {
            startProgressOnReady = true;
        }
    }

    private void stopRefresh()
    {
        if (refreshItem != null) {
            // Collapsing undoes refreshMenuItem, and the flag is cleared even when there is no
            // item, so no stale request is replayed.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressOnReady = false;
    }

    /**
     * The seek bar is looked up again on every call because onStop clears it. When no service
     * holds this playlist, every control is reset and the list is redrawn. Otherwise the bar spans
     * the track duration, time labels use TimeFormatter, and a position or duration of -1 shows
     * "0:00".
     */
    private void updateControls()
    {
        // Update the seekbar controls
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
        	// If this playlist is playing, enable the controls, else reset them
        	if (audioService == null || !currentPlaylistIsPlaying()) {
	            seekBar.setEnabled(false);
	            seekBar.setProgress(0);
	            updatePlayPauseButtons(false);
	            setCurrentTime("0:00");
	            setTotalTime("0:00");
	            setTitle(getString(R.string.no_track));
	            stopBlinking();
	            // Redraw the list
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
	            return;
        	}

            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when no title view is cached, the status is unset, or
                // it still shows no_track, so a newer status such as an error message stays on
                // screen.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                }
                else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // While playing, progressUpdater starts a once-per-second refresh of the
                    // position.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only when the service holds this playlist; the
                    // time label follows the drag either way.
                    if (fromUser && audioService != null) {
                    	if (currentPlaylistIsPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            // Play and pause visibility follows the service's real playing state.
            updatePlayPauseButtons(audioService.isPlaying());

        }
    }

	private void loadPlaylist(long maxAgeMs)
    {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes
        // PlaylistManagerReceiver start an expansion.
        Intent intent = new Intent("syvito.somaligabay.Audio60197.PlaylistManager.action.LOAD", null, this,
            Audio60197_PlaylistManager.class);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio60197_playlist.json");
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

	private void savePlaylist()
    {
        Intent intent = new Intent("syvito.somaligabay.Audio60197.PlaylistManager.action.SAVE", null, this,
            Audio60197_PlaylistManager.class);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio60197_playlist.json");
        // The static current playlist is set before starting the service, which writes that
        // playlist to the named file.
        Audio60197_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only when playing and the service holds this playlist; in every other case
        // play is shown.
        if (playing && currentPlaylistIsPlaying()) {
            if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
            if (playButton != null) playButton.setVisibility(View.GONE);
            if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
            if (pauseButton != null) pauseButton.setVisibility(View.VISIBLE);
        }
        else {
            if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
            if (playButton != null) playButton.setVisibility(View.VISIBLE);
            if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
            if (pauseButton != null) pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffle)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffle) {
                // SHUFFLE keeps the current drawable and only switches to the primary tint. Any
                // other mode falls through to SEQUENTIAL, which restores the shuffle drawable with
                // the secondary tint.
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeat)
    {
        ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (repeat) {
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // The second setColorFilter replaces the first, so the primary tint is the one
                    // that remains.
                    icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                // Placing default before OFF sends any other mode to the off look.
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String notice)
    {
        if (notice != null && notice.length() > 0) {
            // Created once with empty text; later notices only change the text and show it again.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(notice);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    private void setTitle(String title)
    {
        // statusText is set first because onSaveInstanceState, updateControls and the receivers
        // compare against it.
        statusText = title;
        if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(title);
    }

    /**
     * Re-posts itself on the seek bar every second while the service plays. It stops once the
     * service pauses or stops, or once onStop clears seekBar. A position of -1 shows "0:00", and
     * the -1 progress is clamped by ProgressBar into its range.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void stopBlinking()
    {
        // Acts only when currentTimeView has been cached, and leaves the time visible because the
        // blinker may have stopped it mid-blink while hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Static, with the activity passed in explicitly, so SyncCacheTask can call it from its
	 * background thread. It maps the url through the cache service's getFilePath and checks that
	 * the file exists on disk. An unbound cache service or an empty url gives false.
	 */
	static boolean isFileCachedFor(Audio60197 activity, String url)
	{
		boolean result = false;
		// The file exists if the cache service is bound and the cached file is on disk
		if (activity.cacheService != null && url != null && url.length() > 0) {
			File file = new File(activity.cacheService.getFilePath(url));
			result = file.exists();
		}
		return result;
	}

    /**
     * Hands the loaded playlist to the audio service, keeping the service's current track if it
     * plays the same list.
     */
    private void mergeServicePlaylist(Playlist loadedPlaylist)
    {
        // Callers assign playlist = loadedPlaylist first, so isEqualTo compares the service's list
        // with the freshly loaded one. A different playlist is left untouched. For the same
        // playlist, the loaded list's current index is set to the service's current track: first
        // the service's own index if it still points at that item, otherwise a lookup by item and
        // then by uri. Example: the service plays the item at index 4, and the loaded list has it
        // at 5, so index 5 is set.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // Service is playing something unrelated: leave it alone
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int pos = servicePlaylist.getCurrentIndex();
                    if (pos == -1 || !AudioItem.areSame(
                        servicePlaylist.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            pos = loadedPlaylist.indexOf(currentItem);
                            if (pos == -1) pos = loadedPlaylist.indexOfUri(currentItem.uri);
                        }
                        else {
                            pos = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(pos)) loadedPlaylist.setCurrentIndex(pos);
                }
                // The service's playback state is copied onto the loaded list before the service
                // receives it.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    ///////////////// Non-lifecycle methods ///////////

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"syvito.somaligabay.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "syvito.somaligabay.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // PLAYLIST_LOADED replaces the model. samePlaylist is computed before the swap, so it
            // refers to the list this screen showed until now.
            if ("syvito.somaligabay.Audio60197.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should be given the new playlist
                boolean samePlaylist = (audioService != null)
                    && ((audioService.getPlaylist() == null)
                    || audioService.getPlaylist().isSamePlaylist(playlist));
                // The saved shuffle and repeat modes are read before the swap and applied to the
                // new list, so a loaded file cannot override the user's choice.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio60197_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    mergeServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The freshly loaded list is written back to the file through savePlaylist.
                    savePlaylist();
                    if (samePlaylist) {
                        // Set the service with the current model
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();

					// A restored paused session resumes the blinking time display.
					if (audioService != null && currentPlaylistIsPlaying()
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) blinker.start();
					}
                }
            }

            else if ("syvito.somaligabay.Audio60197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Kick off expansion
                expandPlaylist();
            }

            else if ("syvito.somaligabay.Audio60197.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Whether the service should be given the new playlist
                boolean samePlaylist = (audioService != null)
                    && ((audioService.getPlaylist() == null)
                    || audioService.getPlaylist().isSamePlaylist(playlist));
                // Same flow as PLAYLIST_LOADED, except that the list is not saved here, because
                // the expansion request asked the manager to save it.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio60197_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    mergeServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

					if (samePlaylist) {
                        // Set the service with the current model
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not a playlist arrived, so the progress never stays on.
                stopRefresh();
            }

            else if ("syvito.somaligabay.Audio60197.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if ("syvito.somaligabay.Audio60197.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string is parsed with valueOf, and only a failed expansion changes
                // the screen by stopping the refresh progress.
                String status = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus loadStatus = PlaylistStatus.valueOf(status);
                    switch (loadStatus) {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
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

    /**
     * Every broadcast is ignored unless the service holds this screen's playlist, so another
     * list's playback never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!currentPlaylistIsPlaying()) return;

            if ("syvito.somaligabay.broadcast.STATE_CHANGED".equals(action))
            {
                // STATE_CHANGED carries a PlaybackState name, parsed with valueOf.
                String value = intent.getStringExtra("syvito.somaligabay.extra.STATE");
                intent.getIntExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(value);
                switch (playbackState) {
                    case Stopped:
                    	// Stopped resets position and time and shows the play button. The title is
                    	// blanked unless it already shows no_track.
                    	if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                    	if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            // Preparing shows the upcoming title and the pause button, and zeroes
                            // the position before playback starts.
                            setTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // Playing runs the full updateControls, which also starts progressUpdater.
                        updateControls();
                        updatePlayPauseButtons(true);
						stopBlinking();
						break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused blinks the current time until playback resumes or stops.
                        if (blinker != null) blinker.start();
                        break;

                    default:
                        break;
                }

                // Rows show per-track state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("syvito.somaligabay.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates need a known seek bar; before updateControls has found one they
                // are dropped.
                if (seekBar != null) {
					int progress = intent.getIntExtra("syvito.somaligabay.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
            }

            else if ("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. While stopped, any real text is shown as blank unless
                // the title already reads no_track. Example: stopped with title "Song" and new
                // text "Other" gives "".
                String nowPlayingText = intent.getStringExtra("syvito.somaligabay.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
                setTitle(nowPlayingText);
            }

            else if ("syvito.somaligabay.broadcast.TRACK_CHANGED".equals(action)) {
            }

            else if ("syvito.somaligabay.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the service's message; a missing message leaves
                // the title unchanged.
                String errorMessage = intent.getStringExtra("syvito.somaligabay.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries for each playlist item with the files on disk and
     * with the service's playback state. doInBackground returns true when any entry changed, and
     * onPostExecute then redraws the list. isCancelled is checked before each item so onStop can
     * stop the loop early.
     */
    final class SyncCacheTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio60197 activity;

        @Override
        protected final Boolean doInBackground(final Void... args)
        {
            boolean result = false;

            Playlist p = activity.playlist;
            if (p != null && activity.cacheService != null) {
                // isWifi gates every on-disk check: when it is false, retained entries lose their
                // retain flag and DOWNLOADED entries drop to NONE. isMobile gates restarting
                // queued downloads.
                boolean isWifi = NetworkState.isCacheAllowed();
                boolean isMobile = NetworkState.isAvailable();

                // Bring the cache entries of the playlist items up to date
                if (activity.audioService != null) {
                    // Determine if the service is playing the active playlist
                    boolean currentPlaylistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is playing, the empty item is used, so no row matches the
                    // service's current track.
                    AudioItem currentServiceItem = currentPlaylistIsPlaying
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentServiceItem);

                            // A retained entry stays retained only if the cache is allowed and its
                            // file exists. A non-retained DOWNLOADED entry becomes retained when
                            // its file exists and drops to NONE otherwise.
                            if (activity.cacheService.hasEntry(url)) {
                                CacheItem entry = activity.cacheService.getItem(url);
                                if (entry.retain) {
                                    // isFileCachedFor receives the entry's file name, which it
                                    // maps through getFilePath before checking the disk.
                                    boolean downloaded = isWifi && isFileCachedFor(activity, entry.fileName);
                                    if (!downloaded) {
                                        activity.cacheService.setRetain(url, false);
                                        result = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = isWifi && isFileCachedFor(activity, entry.fileName);
                                    if (downloaded) {
                                        activity.cacheService.setRetain(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                // Normalize states
                                CacheItem.CacheState cacheState = entry.state;
                                // Queued downloads of downloadable, non-stream items are restarted
                                // when the network is available.
                                if (isMobile && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Restart queued downloads of cacheable, non-stream items
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                         || cacheState == CacheItem.CacheState.STREAMING)
                                         && (!currentPlaylistIsPlaying || !isCurrentItem)) {
                                    // Clear the playing state of items the service no longer plays
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    // PLAYING or STREAMING marks left on rows the service no
                                    // longer plays are reset to STOPPED.
                                    result = true;
                                }
                            }

                            // The service's current track is marked STREAMING, PLAYING or PAUSED
                            // from the service's state; when it is none of these the row is left
                            // as it is and nothing is counted as changed.
                            if (currentPlaylistIsPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                result = true;
                            }
                        }
                    }
                } else {
                    // No bound audio service
                    int count = activity.playlist.size();
                    // Without a bound audio service, only the disk and retain checks run; no
                    // playback states are touched.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasEntry(url)) {
                                CacheItem entry = activity.cacheService.getItem(url);
                                if (entry.retain) {
                                    boolean downloaded = isWifi && isFileCachedFor(activity, entry.fileName);
                                    if (!downloaded) {
                                        activity.cacheService.setRetain(url, false);
                                        result = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = isWifi && isFileCachedFor(activity, entry.fileName);
                                    if (downloaded) {
                                        activity.cacheService.setRetain(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return result;
        }

        @Override
        protected final void onPostExecute(final Boolean result)
        {
            // The list is redrawn only when the task was not cancelled and at least one entry
            // changed.
            if (!isCancelled()) {
                if (result && activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

    private int themeId = -1;

    // Audio service
    private boolean serviceBound = false;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStop clears both so onStart binds again.
     */
    private boolean serviceBinding = false;
    /**
     * Comes from the binder's serviceRef in onServiceConnected and stays set after a disconnect
     * until onDestroy clears it.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Set by cacheConnection; the context-menu cache actions fall back to service intents while it
     * is null.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * These flags start false and gate both the context menu entries and their handlers.
     */
    private boolean showRingtone = false;
    private boolean showNotification = false;
    private boolean showAlarm = false;
    private boolean showShare = false;
    private boolean showShareAction = false;

    private View trackInfoView;
    /**
     * The trackInfo fields hold the dialog's content; they are filled by showTrackInfo, read by
     * onPrepareDialog, and saved and restored across recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; a non-null value at save time reopens the progress
     * dialog after recreation.
     */
    AudioItem pendingItem;
    int trackInfoScrollY;

    // Blinker
    private boolean blinkOn = false;

	/**
	 * Created when the activity is constructed, so posted runnables run on that thread even when
	 * showTrackInfo is called from a task callback.
	 */
	private final Handler handler = new Handler();

    private MetadataLoader metadataLoader;
    /**
     * Cancelled in onDestroy and when the progress dialog is cancelled.
     */
    TrackInfoTask infoTask;

    // Orientation as reported by the activity's windowManager
    private int displayRotation = -1;

    // Playlist data
    private int autoPlayIndex = -1;    // track index to play on start
    /**
     * The current model. It is replaced by manager broadcasts and, on connect, by the service's
     * own instance when it holds the same list, so both then share one object.
     */
    private Playlist playlist;

    /**
     * Each blinker tick toggles the time label between visible and invisible, while stopBlinking
     * forces it back to visible.
     */
    private Blinker blinker = new Blinker(new Runnable(){
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // Service connections
    private ServiceConnection audioConnection = new ServiceConnection() {
        // After binding, the controls are refreshed and a paused session of this list starts
        // blinking. The service's non-empty playlist is adopted when it is the same list; when the
        // service has no tracks it receives this one; a different, non-empty service list is left
        // alone. Pending auto-play then runs, with an explicit index taking precedence over
        // autoPlayFirst.
        @Override
        public void onServiceConnected(ComponentName className, IBinder boundService) {
            audioService = (AudioService)((ServiceBinder)boundService).serviceRef.get();
            serviceBound = true;

            // Update the screen with the new service
            updateControls();
            if (audioService != null && currentPlaylistIsPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) blinker.start();
                }
            }

            // Use the service's playlist if it is the same as the activity's
            if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Sharing the service's instance means index and mode changes made here
						// are seen by the service without copying.
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}

				}
				else {
					// Give the service this playlist
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// Has an auto-play index been set?
				if (autoPlayIndex >= 0) {
					// The index is cleared right away so a later reconnect does not play the track
					// again.
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			// Set icons for repeat and shuffle modes
			updateShuffleIcon(getShuffleMode());
			// The icons are set here because the modes may now come from the service's playlist.
			updateRepeatIcon(getRepeatMode());
		}

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            // Only the flag is cleared; the next onStart binds again because serviceBound is
            // false.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service selects the shared "audio_cache.dat" file and merges this
     * screen's "Audio60197_cache.dat" into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder boundService) {
            cacheService = (AudioCacheService)((ServiceBinder)boundService).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio60197_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            cacheBound = false;
            // A disconnect clears cacheBound and metadataLoader.
            metadataLoader = null;
        }
    };

}
