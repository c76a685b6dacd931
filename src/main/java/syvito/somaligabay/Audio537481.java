/*
 * Runs one audio playlist screen. It builds or loads the playlist, shows it in a RecyclerView, and
 * controls playback through a bound AudioService, using start-service intents and local
 * broadcasts. onCreate picks where the list comes from: straight from resource arrays, or from
 * Audio537481_PlaylistManager, which either loads a saved file with an age limit or expands the
 * tracks and saves them. The manager's broadcasts later swap in the new list, which queuePlaylist
 * hands to the service. onStart binds the service and registers three LocalBroadcastManager
 * receivers, and onStop saves, unbinds and unregisters them, so live views and receivers exist
 * only between those two calls. Shuffle and repeat modes persist in shared preferences and are
 * mirrored onto both the activity's and the service's playlist.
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
 * The activity is the click listener for the control buttons and the item-click and context-menu
 * listener for playlist rows; it hands itself to PlaylistAdapter in those roles when
 * refreshPlaylistView first builds the adapter.
 */
public class Audio537481 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * One file name is shared by loadPlaylist, savePlaylist, expandPlaylist and the playlist load
     * intent built for cache playback, so all of them point the playlist manager at the same saved
     * list.
     */
    private static final String PLAYLIST_FILENAME = "Audio537481_playlist.json";
    /**
     * Selected on the cache service as soon as it connects. The older per-screen cache file named
     * in cacheConnection is then merged into it and deleted.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the parent named "material".
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Starts at -1 and is filled once in onCreate from AppInfo.getAppId. It is later passed to
     * AppInfo.getAppName to build the fallback share text.
     */
    int toolbarThemeAttr = -1;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. Changing a string
     * value here means a bundle saved under the old key restores to the defaults: false, null or
     * 0.
     */
    private static final String TAG_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TAG_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String TAG_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TAG_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TAG_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TAG_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TAG_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TAG_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TAG_TRACK_INFO_DESC = "TrackInfoDescription";
    private static final String TAG_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Spinner and refresh-menu flags carried across recreation, so a refresh that was running when
     * the screen rotated still shows its spinner once the new menu exists.
     */
    private static final String TAG_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String TAG_REFRESH_ACTION_NEEDED = "NeedRefreshAction";
    private static final String TAG_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Preference file and keys for the shuffle and repeat modes, stored as enum constant names.
     * The list scroll position is kept elsewhere, in the activity's own getPreferences file.
     */
    private static final String PLAYER_PREF_KEY = "syvito.somaligabay.AudioActivity";
    private static final String REPEAT_PREF = "REPEAT_MODE";
    private static final String SHUFFLE_PREF = "PLAYLIST_MODE";

    /**
     * Keys that saveListPosition writes into the activity's own preference file. TAG_LIST_POSITION
     * is the one restoreListPosition reads to scroll the list back.
     */
    private static final String TAG_LIST_POSITION = "listIndex";
    private static final String TAG_PLAYER_STATE = "playerState";
    private static final String TAG_CURRENT_TRACK = "currentTrack";

    /**
     * Context menu group ids for the three sound targets. They are also used as permission request
     * codes, so onRequestPermissionsResult can map a code back to a RingtoneManager type. The
     * literal cases 1, 2 and 3 in requestStoragePermission must stay in step with these values.
     */
    private static final int RINGTONE_ID = 1;
    private static final int NOTIFICATION_SOUND_ID = 2;
    private static final int ALARM_SOUND_ID = 3;

    /**
     * Starting tints, used until applyToolbarColors reads the theme or a swatch. The primary color
     * tints play, pause, prev, next and the text labels. The secondary color tints the shuffle and
     * repeat indicators, and marks those modes as off in the update methods.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, which hear only broadcasts sent inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Rows come from PlaylistAdapter. Many playback, cache and button paths call
     * notifyDataSetChanged on this view's adapter so that row states are redrawn.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * View inflated for dialog 2. It is kept so that onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Non-null only when needRefreshAction kept the refresh entry in the options menu.
     * startRefreshSpinner and stopRefreshSpinner expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * The list this screen shows. It can be replaced by the service's own Playlist object on
     * connect, or by a list the playlist manager loaded or expanded, so code should read this
     * field each time rather than keep an older reference.
     */
    private Playlist playlist;

    /**
     * Control views looked up lazily. seekBar and trackTitleView are cleared in onStop, and
     * trackTitleView also in playTrack, so later calls find them again.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Every use checks it for
     * null, because clicks, menu actions and broadcasts can arrive before binding completes.
     */
    private AudioService audioService;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    private int swatchColor;
    /**
     * serviceBound becomes true in onServiceConnected. bindPending is set before each bindService
     * call, so onStart does not start a second bind while the first is still connecting. onStop
     * resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Each flag gates both adding its context menu entry in onCreateContextMenu and acting on that
     * entry in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is kept, shown as an action,
     * or removed.
     */
    private boolean shareMenuEnabled = false;

    private static boolean sFirstRun = true;

    /**
     * Whether the track resources must go through the playlist manager. It is saved in the bundle
     * and decides whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Records a spinner request made before refreshMenuItem existed. onCreateOptionsMenu starts
     * the spinner once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu entry. It is true whenever the list is expandable, and is saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * When true, track 0 is played once both the playlist and the service are ready. onCreate
     * resets it to false.
     */
    private boolean pendingAutoStart;

    /**
     * Dropped to null when the cache service disconnects.
     */
    private MetadataLoader activeTrackInfoLoader;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;

    /**
     * The receivers are non-null only between onStart and onStop. That null check is what stops
     * onStart from registering a second copy.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The running metadata lookup: a StreamInfoTask, AssetInfoTask or RemoteInfoTask. Cancelling
     * dialog 3 and onDestroy cancel it through this field.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Bound cache service state. When audioCacheService is null, the context actions fall back to
     * starting AudioCacheService with DOWNLOAD or DELETE intents.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;

    /**
     * A ringtone request carried across the permission dialogs and the settings screen; -1 in both
     * means no request is pending. Each path that ends or drops the request puts both back to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Rotation of the default display, read once in onCreate. It stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;

    /**
     * State of the track info dialog. It is saved and restored across recreation so that an open
     * dialog comes back with the same text and scroll offset.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched while dialog 3 is up. Restored from the bundle, it makes
     * onCreate pass a maximum age of 0 to loadPlaylist.
     */
    AudioItem pendingItem;
    /**
     * URI of the last live stream whose info query reported an error. Dialog 3 skips the query for
     * that URI and shows the plain title instead. The field is declared volatile and is written
     * from the StreamInfoTask error callback.
     */
    volatile String lastBadHtml;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio537481_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Builds the controls and the list, restores dialog and spinner state from the bundle, then
     * chooses a playlist path. If the manager is already busy, it waits for the manager's
     * broadcast. If the list is expandable, it asks the manager to load the saved file. Otherwise
     * it builds the list directly from resources and shows it at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio537481_activity_title);

        ViewStub stub;
        // The controls layout is inflated into the stub before any button, seek bar or label
        // lookup; every findViewById for those views below relies on it having run.
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because setPlayButtonState toggles their visibility
        // later. The other buttons only need their click listener set.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler: unlike the buttons, it is used here without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (toolbarThemeAttr == -1)
        {
            toolbarThemeAttr = AppInfo.getAppId(this);
        }

        // Set when a track info lookup was still in progress when state was saved. The playlist
        // load below then uses an age limit of 0.
        boolean disableExpansion = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(TAG_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(TAG_LAST_BAD_7_HTML);

            pendingItem = (AudioItem) savedInstanceState.getParcelable(TAG_GETTING_TRACK_INFO);
            if (pendingItem != null)
            {
                disableExpansion = true;
            }

            trackInfoTitle = savedInstanceState.getString(TAG_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TAG_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TAG_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TAG_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TAG_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TAG_TRACK_INFO_DESC);
            trackInfoScrollY = savedInstanceState.getInt(TAG_TRACK_INFO_SCROLL_Y, 0);

            // Restores the title line straight from the bundle, so the text survives rotation
            // without waiting for the service to reconnect.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(TAG_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(TAG_REFRESH_ACTION_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(TAG_PLAYLIST_IS_EXPANDABLE);
        }

        Intent data = getIntent();
        // The AutoPlayTrack extra is read only on a fresh start. After recreation
        // autoPlayTrackIndex keeps its -1 default, so a rotation does not replay a track.
        if (data != null && savedInstanceState == null)
        {
            autoPlayTrackIndex = data.getIntExtra("AutoPlayTrack", -1);
            data.getBooleanExtra("fromNotification", false);
        }
        pendingAutoStart = false;

        // If the manager is already loading or expanding, no new request is sent; its
        // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast fills the list later. Expandability is
        // recomputed only on a fresh start, because a restored bundle already holds it.
        if (Audio537481_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                                                     R.array.Audio537481_track_types,
                                                     R.array.Audio537481_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion in progress shows the spinner; a plain load does not.
            if (Audio537481_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this,
                                                 R.array.Audio537481_track_types,
                                                 R.array.Audio537481_track_files);
            if (playlistExpandable)
            {
                // The expression 24L*60L*60L*1000L gives 86,400,000 ms as a long. While the track
                // info dialog is open, or an info lookup was pending, the limit passed is 0
                // instead.
                needRefreshAction = true;
                // 24 hours
                loadPlaylist(showingTrackInfo || disableExpansion ? 0 : 24L * 60L * 60L * 1000L);
            }
            else
            {
                // Tracks that need no expansion are built synchronously from the files, titles,
                // descriptions and types arrays, using the stored shuffle and repeat modes. No
                // playlist manager broadcast is involved, so the list is shown immediately.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);

                expander.folder = "Audio537481/playlist_32";

                Playlist.PlaylistExpander resExpander =
                    expander.fromResources(this,
                                          R.array.Audio537481_track_files,
                                          R.array.Audio537481_track_titles,
                                          R.array.Audio537481_track_descriptions,
                                          R.array.Audio537481_track_types);
                resExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resExpander.shuffleMode = getShuffleMode();
                resExpander.repeatMode = getRepeatMode();
                // The id is the activity class name, the same value expandPlaylist gives its
                // playlist.
                resExpander.id = getClass().getName();
                playlist = resExpander.build();

                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer =
            (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);

        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }

        // Passing -1 makes applyToolbarColors take both colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * An argument of -1 means read the primary color from the toolbar_theme attribute. Because -1
     * is also the int value of opaque white (0xFFFFFFFF), a real white color cannot be passed
     * through and is treated as a theme request. If the attribute is missing, primaryColor keeps
     * its previous value, starting from the field initializer.
     */
    private void applyToolbarColors(int primaryColor)
    {
        if (primaryColor == -1)
        {
            final int themeResId =
                ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else
        {
            this.primaryColor = primaryColor;
        }
        // The secondary color defaults to the primary one and is replaced only when a toolbar
        // theme exists, where it is derived from the primary color.
        this.secondaryColor = this.primaryColor;
        final int themeResId =
            ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            this.secondaryColor = ThemeUtils.getSecondaryColor(
                ThemeUtils.getThemedContext(this, themeResId), this.primaryColor);
        }

        // Tints use SRC_IN, so each icon keeps its shape and only its color changes. Every lookup
        // is null-checked because the controls stub may not have inflated.
        ImageView view;

        view = (ImageView) findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null)
        {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null)
        {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * A mutedColor of -1 leaves the controls background unchanged. vibrantColor always goes
     * through applyToolbarColors, where -1 again means use the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedColor, int vibrantColor)
    {
        if (mutedColor != -1)
        {
            this.swatchColor = mutedColor;
            LinearLayout layout =
                (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
        this.applyToolbarColors(vibrantColor);
    }

    /**
     * Produces "audio_event" by lower-casing "Audio" and adding the suffix.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /////////////////////////////////////////////////////////////////////////////
    // Save some state

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves the dialog fields, spinner flags and title text that onCreate reads back. The
        // scroll offset is written only while dialog 2 is showing and its scroll view exists;
        // otherwise no value is stored and onCreate restores 0.
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable(TAG_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(TAG_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(TAG_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TAG_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TAG_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TAG_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TAG_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TAG_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TAG_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TAG_TRACK_INFO_DESC, trackInfoDescription);

        outState.putBoolean(TAG_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(TAG_REFRESH_ACTION_NEEDED, needRefreshAction);
        outState.putBoolean(TAG_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts an EXPAND request. The manager is first given a fresh playlist carrying the folder,
     * modes and id. The intent then names the four track resource arrays and the file to save to
     * after expanding. The answer arrives in PlaylistManagerReceiver as PLAYLIST_EXPANDED or
     * ERROR, both of which can stop the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent plManagerIntent =
            new Intent("syvito.somaligabay.Audio537481.PlaylistManager.action.EXPAND",
                       null,
                       getApplicationContext(),
                       Audio537481_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);

        expander.folder = "Audio537481/playlist_32";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        // Placed on the manager before startService is called, so it is already set when the
        // service handles the intent.
        Audio537481_PlaylistManager.setCurrentPlaylist(expander.build());

        plManagerIntent
            .putExtra(
                "syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio537481_track_files)
            .putExtra(
                "syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio537481_track_titles)
            .putExtra(
                "syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio537481_track_descriptions)
            .putExtra(
                "syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio537481_track_types)
            .putExtra(
                "syvito.somaligabay.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME)
            .putExtra(
                "syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(plManagerIntent);

        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the saved position. Once both the playlist and the service exist, it consumes a pending
     * auto-play. A track starts only when the service is stopped, or paused on a different
     * playlist, so audio already playing, or paused in this list, is left alone.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio537481));
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null)
        {
            // Example: launched with AutoPlayTrack 3 while the service is paused on another list,
            // track 3 plays. If the service is playing anything, nothing starts, but the index is
            // still reset to -1 so it is not tried again.
            if (autoPlayTrackIndex >= 0)
            {
                boolean thisPlaylistIsRunning = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !thisPlaylistIsRunning))
                {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else
            {
                // Returns early and leaves pendingAutoStart unchanged.
                if (!pendingAutoStart)
                {
                    return;
                }
                boolean thisPlaylistIsRunning = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !thisPlaylistIsRunning))
                {
                    playTrack(0);
                }
            }
            pendingAutoStart = false;
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    // Playlist item click listener

    private int autoPlayTrackIndex = -1;

    /**
     * Row taps from the adapter arrive here. A negative index, meaning no row, is ignored.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }

        playTrack(index);

        // Analytics
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio537481");
    }

    /**
     * Moves the list's current index. When the adapter has an item there and the service exists,
     * it hands this playlist to the service and sends a play intent carrying the track index. With
     * no service, the call only changes the index.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter =
            (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item =
            adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            // The service is given this activity's playlist every time, so a tap always switches
            // playback to this list. Auto-resume is switched off and startPosition is reset before the
            // explicit play request.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent serviceIntent =
                new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            serviceIntent.putExtra(
                "syvito.somaligabay.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Clearing the cached view makes setTrackTitle look the title view up again on its
            // next call.
            trackTitleView = null;
            // If the binding has gone, a new bind is started with the same intent and the UI
            // refresh is skipped here; onServiceConnected refreshes the controls when the
            // connection arrives.
            if (!serviceBound)
            {
                bindPending = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    // Preferences

    private SharedPreferences getAudioPreferences()
    {
        // Named preference file holding only the shuffle and repeat modes, separate from the
        // per-activity file used for the list position.
        return getSharedPreferences(PLAYER_PREF_KEY, MODE_PRIVATE);
    }

    /////////////////////////////////////////////////////////////////////////////
    // Shuffle and repeat modes

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // Applies the mode to the service and the playlist, redraws the indicator, and commits
        // synchronously so getRepeatMode sees the new value at once. A null or empty message shows
        // no toast, which is how the menu entries call it.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatButton(mode);
        SharedPreferences sharedPref = getAudioPreferences();
        if (sharedPref != null)
        {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_PREF, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Sets the mode on both the activity's and the service's playlist. When there is no activity
     * playlist, the service list is always shuffled. Otherwise it is shuffled only if its order
     * differs from the activity list's, so two lists already in the same order are not shuffled
     * apart. The mode is then stored and the indicator redrawn.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null
            ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null
                    ? !(servicePlaylist.hasSameOrder(playlist))
                    : true)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleButton(mode);
        SharedPreferences sharedPref = getAudioPreferences();
        if (sharedPref != null)
        {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null)
            {
                editor.putString(SHUFFLE_PREF, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * getStoredRepeatMode supplies OFF when nothing was stored. The playlist, service and OFF
     * fallbacks below are therefore reached only if the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = getStoredRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * As with repeat, the stored lookup defaults to SEQUENTIAL, so the fallbacks below are reached
     * only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = getStoredShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for text that is not a RepeatMode constant
     * name, so this key must only ever be written with mode.name(), as setRepeatMode does.
     */
    private Playlist.RepeatMode getStoredRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        Playlist.RepeatMode fallback = Playlist.RepeatMode.OFF;
        SharedPreferences sharedPref = getAudioPreferences();
        if (sharedPref != null)
        {
            mode = Playlist.RepeatMode.valueOf(
                sharedPref.getString(
                    REPEAT_PREF,
                    fallback.name()));
        }
        return mode;
    }

    /**
     * Same rule as the repeat key: the stored text must be a ShuffleMode constant name, which
     * setShuffleMode writes with mode.name().
     */
    private Playlist.ShuffleMode getStoredShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        Playlist.ShuffleMode fallback = Playlist.ShuffleMode.SEQUENTIAL;
        SharedPreferences sharedPref = getAudioPreferences();
        if (sharedPref != null)
        {
            mode = Playlist.ShuffleMode.valueOf(
                sharedPref.getString(
                    SHUFFLE_PREF,
                    fallback.name()));
        }
        return mode;
    }

    /////////////////////////////////////////////////////////////////////////////
    // Playlist position

    private void restoreListPosition()
    {
        // Reads the index saved by saveListPosition from this activity's own preferences, and
        // scrolls to the top (0) when none was saved.
        SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
        if (sharedPref != null)
        {
            int listIndex = sharedPref.getInt(TAG_LIST_POSITION, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, as with an
     * empty list or a row taller than the screen; that case is stored as 0. Called from onPause
     * and before a manual refresh.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
            if (sharedPref != null)
            {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null)
                {
                    editor.putInt(TAG_LIST_POSITION, listIndex);
                    if (playlist != null)
                    {
                        editor.putString(TAG_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(TAG_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    // Options menu - inflation

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share and refresh items are removed unless their flags ask for them. The refresh
        // item is kept in refreshMenuItem so the spinner can run on its action view.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // The spinner was requested before the menu existed.
            if (startProgressWhenReady)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs each time the menu opens and checks the submenu entry for the current stored mode.
     * Example: repeat ONE_TRACK checks repeat_mode_single; any mode other than ONE_TRACK or
     * ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem subMenuItem = subMenu.findItem(
                    shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null)
                {
                    subMenuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int subMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        subMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(subMenuItemId);
                if (subMenuItem != null)
                {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /////////////////////////////////////////////////////////////////////////////
    // Options menu - selection

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Entries that leave result false are also passed to the superclass. These include both
        // shuffle entries and the repeat entries when no playlist exists.
        boolean result = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, because the expanded list replaces the
                // adapter contents and refreshPlaylistView scrolls back to the saved index.
                saveListPosition();
                expandPlaylist();
                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio537481");
                result = true;
                break;
            case R.id.share:
            {
                // The share text is chosen in priority order. First comes the service's
                // now-playing text plus its current item's shareable URI, whenever the service has
                // any track, even from another playlist. Otherwise it uses this list's current
                // item. If the text is still empty, it falls back to a listening_to line with the
                // app name.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String streamTitle = audioService.getNowPlayingText();
                    // The no_track placeholder itself is never shared as a title.
                    if (streamTitle != null
                        && (streamTitle.length() > 0)
                        && !streamTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, streamTitle);
                    }
                    AudioItem currentStreamItem = audioService.getCurrentItem();
                    if (currentStreamItem != null && currentStreamItem.hasShareableUri())
                    {
                        // Add a space if necessary.
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentStreamItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem current = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(current);
                }
                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(
                        R.string.listening_to,
                        AppInfo.getAppName(this, toolbarThemeAttr));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(
                    Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                result = true;
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(
                        Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            // Stop goes through the service whichever playlist it is playing.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent serviceIntent =
                        new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                result = true;
                break;
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /////////////////////////////////////////////////////////////////////////////
    // Context menu

    private boolean isPlayingThisPlaylist()
    {
        // True only when the service exists and its playlist is the same list as this screen's,
        // judged by isSamePlaylist. Prev, next, play-button state, seeking and all
        // AudioServiceReceiver handling depend on it.
        return audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each entry's group id names the action, and its item id is the row index that
     * onContextItemSelected decodes. An invalid index gets no entries. A null item still gets the
     * sound and share entries under a generic header, but no track info entry.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, besides the ringtone flag.
            if (ringtoneEnabled && isPhoneCapable())
            {
                menu.add(RINGTONE_ID, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(NOTIFICATION_SOUND_ID, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(ALARM_SOUND_ID, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group 6 stores the item in pendingItem and opens progress dialog 3, whose onPrepareDialog
     * starts the info lookup. Other groups are dispatched by the switch, and an unknown group goes
     * to the superclass. Every handled group returns true, even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id carries the track index set in onCreateContextMenu. An id of -1 goes
        // straight to super.
        int index = menuItem.getItemId();
        if (index != -1)
        {
            int type = menuItem.getGroupId();
            if (type != 6)
            {
                Intent serviceIntent = null;
                boolean cacheChanged = false;
                switch (type)
                {
                    // Sound targets need write-settings first and storage second. If
                    // write-settings is already allowed, the call goes straight to
                    // requestStoragePermission. Otherwise requestWriteSettingsPermission leads
                    // there after the settings screen returns through onActivityResult.
                    case RINGTONE_ID:
                        if (ringtoneEnabled)
                        {
                            if (canWriteSettings())
                            {
                                requestStoragePermission(RINGTONE_ID, index);
                                break;
                            }
                            requestWriteSettingsPermission(RINGTONE_ID, index);
                        }
                        break;
                    case NOTIFICATION_SOUND_ID:
                        if (notificationEnabled)
                        {
                            if (canWriteSettings())
                            {
                                requestStoragePermission(NOTIFICATION_SOUND_ID, index);
                                break;
                            }
                            requestWriteSettingsPermission(NOTIFICATION_SOUND_ID, index);
                        }
                        break;
                    case ALARM_SOUND_ID:
                        if (alarmEnabled)
                        {
                            if (canWriteSettings())
                            {
                                requestStoragePermission(ALARM_SOUND_ID, index);
                                break;
                            }
                            requestWriteSettingsPermission(ALARM_SOUND_ID, index);
                        }
                        break;
                    // The share intent reuses the serviceIntent variable and is started as an
                    // activity only when the item exists.
                    case 4:
                        if (shareEnabled)
                        {
                            if (playlist != null)
                            {
                                AudioItem item = playlist.getItem(index);
                                if (item != null)
                                {
                                    String text =
                                        buildNowPlayingText(item);
                                    if (text.length() == 0)
                                    {
                                        text = getString(
                                            R.string.listening_to,
                                            AppInfo.getAppName(this, toolbarThemeAttr));
                                    }
                                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                                    serviceIntent = shareIntent;
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (serviceIntent != null)
                            {
                                startActivity(serviceIntent);
                            }
                        }
                        break;
                    case 11:
                        // Play through the cache service
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(index);
                            // Only items that can be downloaded and are not live streams are
                            // fetched for cache playback.
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                            {
                                // Each PendingIntent gets its own request code from
                                // RequestCodes.next(). Android shares PendingIntents whose intents
                                // compare equal (extras ignored) under the same request code, so
                                // distinct codes keep each one's extras from being replaced.
                                int requestCode = RequestCodes.next();
                                Playlist queue = playlist;
                                String trackName = item.title;
                                Intent serviceIntent1 =
                                    new Intent(
                                        "syvito.somaligabay.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                serviceIntent1.putExtra(
                                    "syvito.somaligabay.extra.TRACK_INDEX",
                                    index);
                                serviceIntent1.putExtra(
                                    "syvito.somaligabay.extra.PLAYER_TYPE",
                                    0);
                                if (queue != null)
                                {
                                    serviceIntent1.putExtra(
                                        "syvito.somaligabay.extra.PLAYLIST_ID",
                                        queue.id);
                                }
                                serviceIntent1.putExtra(
                                    "syvito.somaligabay.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio537481_PlaylistManager.getActionPrefix());
                                if (trackName != null && !trackName.isEmpty())
                                {
                                    serviceIntent1.putExtra(
                                        "syvito.somaligabay.extra.TITLE", trackName);
                                }

                                // A PendingIntent that asks the playlist manager to load
                                // PLAYLIST_FILENAME is handed along with the play request, so the
                                // receiver of that request can reload this list.
                                Intent plIntent =
                                    Audio537481_PlaylistManager.createLoadIntent(
                                        this, PLAYLIST_FILENAME);
                                serviceIntent1.putExtra(
                                    "syvito.somaligabay.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                        this, RequestCodes.next(), plIntent, 0));

                                PendingIntent pendingIntent =
                                    PendingIntent.getService(
                                        this,
                                        requestCode,
                                        serviceIntent1,
                                        0);
                                // With the cache service bound, the download is requested
                                // directly. Otherwise AudioCacheService is started with a DOWNLOAD
                                // intent that carries AUTOPLAY true and the same play
                                // PendingIntent. The Play analytics event is logged either way.
                                if (pendingIntent != null)
                                {
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.downloadFile(item.uri, false, true, pendingIntent);
                                    }
                                    else
                                    {
                                        Intent downloadIntent = new Intent(
                                            "syvito.somaligabay.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                        downloadIntent.putExtra(
                                            "syvito.somaligabay.extra.FROM_URI",
                                            item.uri);
                                        downloadIntent.putExtra(
                                            "syvito.somaligabay.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra(
                                            "syvito.somaligabay.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                        startService(downloadIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Audio", "Play", "Audio537481");
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case 12:
                        // Save to the cache
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(index);
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                            {
                                // Same download as group 11, but with AUTOPLAY false and no play
                                // intent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(item.uri);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent(
                                        "syvito.somaligabay.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                    downloadIntent.putExtra(
                                        "syvito.somaligabay.extra.FROM_URI",
                                        item.uri);
                                    downloadIntent.putExtra(
                                        "syvito.somaligabay.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                        break;
                    case 13:
                        // Cancel caching
                        if (playlist != null && audioCacheService != null)
                        {
                            AudioItem item = playlist.getItem(index);
                            if (item != null)
                            {
                                audioCacheService.cancelDownload(item.uri);
                            }
                        }
                        break;
                    // Groups 14 and 15 both play the row through playTrack and log a Play event.
                    case 14:
                        playTrack(index);
                        // Analytics
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio537481");
                        break;
                    case 15:
                        playTrack(index);
                        // Analytics
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio537481");
                        break;
                    // Pause and stop act only when the row is the current track of the list the
                    // service is playing. startPosition and auto-resume are reset before the
                    // intent is sent.
                    case 16:
                        // Pause
                        if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()));
                        }
                        break;
                    case 17:
                        // Stop
                        if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
                        }
                        break;
                    // Rewind: for the current row of the playing list, the service seeks to 0 and
                    // the saved cache progress is cleared. For any other row only the saved
                    // progress is cleared, which needs the bound cache service. Rows are redrawn
                    // only when something changed.
                    case 18:
                        // Rewind
                        if (audioService != null && playlist != null)
                        {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index))
                            {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null)
                                {
                                    audioCacheService.setProgress2(playlist.getUri(index), 0);
                                }
                                cacheChanged = true;
                            }
                            else if (audioCacheService != null)
                            {
                                audioCacheService.setProgress2(playlist.getUri(index), 0);
                                cacheChanged = true;
                            }
                            if (cacheChanged)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Deletes the cached file, directly through the bound service or otherwise
                    // with a DELETE intent.
                    case 19:
                        // Remove from the cache
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(index);
                            if (item != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.deleteFile(item.uri);
                                }
                                else
                                {
                                    Intent deleteIntent = new Intent(
                                        "syvito.somaligabay.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                    deleteIntent.putExtra(
                                        "syvito.somaligabay.extra.FROM_URI",
                                        item.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(menuItem);
                }
            }
            else if (playlist != null)
            {
                // Group 6 stores the item in pendingItem and opens the progress dialog;
                // onPrepareDialog for id 3 starts the lookup.
                AudioItem item = playlist.getItem(index);
                if (item != null)
                {
                    pendingItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /////////////////////////////////////////////////////////////////////////////
    // Set ringtone permission

    private void requestStoragePermission(int type, int trackIndex)
    {
        // Records the request first. If storage is already granted, the sound is set at once and
        // the pending fields are cleared. If not, it either shows the rationale or asks directly,
        // using type (1, 2 or 3) as the request code that onRequestPermissionsResult maps back to
        // a sound type.
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user, then after the user
                // sees the explanation, try again to request the
                // permission.
                showPermissionRationale(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case Dialog.BUTTON_POSITIVE:
                                    // The request code is read from the field when the user taps
                                    // yes, not from the method parameter.
                                    ActivityCompat.requestPermissions(
                                        Audio537481.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRingtoneType);
                                    break;
                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    // Declining or cancelling clears the pending request, so no
                                    // later result acts on it.
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(
                this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // The literal cases 1, 2 and 3 are RINGTONE_ID, NOTIFICATION_SOUND_ID and ALARM_SOUND_ID.
        switch (type)
        {
            case 1:
                setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Yes and no share one click listener, which tells them apart by its which argument;
     * dismissing by back or an outside touch goes to the cancel listener.
     */
    private void showPermissionRationale(
        String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, clickListener)
            .setNegativeButton(android.R.string.no, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Only the first grant result is checked, since each request asks for the storage permission
     * alone. The pending fields are cleared on every path, including codes passed on to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_ID:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_ID:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND_ID:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                    requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the need. On yes, it opens the system write-settings screen for this package with
     * request code 50, and onActivityResult continues from there. No or cancel drops the request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        showPermissionRationale(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case Dialog.BUTTON_POSITIVE:
                        {
                            Intent permissionIntent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            permissionIntent
                                .setData(Uri.parse("package:syvito.somaligabay"));
                            startActivityForResult(permissionIntent, 50);
                            break;
                        }
                        case Dialog.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Below API 23 no runtime check exists, so writing settings counts as allowed.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /////////////////////////////////////////////////////////////////////////////
    // Track info

    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo shoutcastInfo)
    {
        // Called from the lookup callbacks. The task and pending item are dropped on the calling
        // thread, while the dialog work is posted to handler, which runs it on the main thread.
        // The posted work closes progress dialog 3, fills the trackInfo fields, and opens dialog
        // 2.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                        // Compared by reference with what ShoutcastInfo.empty() returns; that
                        // value or null means no station data, and only the item title is shown.
                        if (shoutcastInfo == null
                            || shoutcastInfo == ShoutcastInfo.empty())
                        {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }
                        else
                        {
                            // Example: item title "Station" and song "Song" give "Station", two
                            // line separators, then "Song". The station block has one line each
                            // for status, current and unique listeners, peak listeners, maximum
                            // listeners and bitrate.
                            String jeol = System.getProperty("line.separator");
                            if (shoutcastInfo.getSongTitle().length() > 0)
                            {
                                trackInfoTitle = item.title
                                    + jeol + jeol
                                    + shoutcastInfo.getSongTitle();
                            }
                            else
                            {
                                trackInfoTitle = item.title;
                            }
                            // A nonzero status reads as online and zero as offline.
                            String pref =
                                getString(
                                    shoutcastInfo.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline);
                            pref += jeol + getString(
                                R.string.metadata_current_listeners,
                                Integer.valueOf(shoutcastInfo.currentListeners),
                                Integer.valueOf(shoutcastInfo.uniqueListeners));
                            pref += jeol + getString(
                                R.string.metadata_peak_listeners,
                                Integer.valueOf(shoutcastInfo.peakListeners));
                            pref += jeol + getString(
                                R.string.metadata_max_listeners,
                                Integer.valueOf(shoutcastInfo.maxListeners));
                            pref += jeol + getString(
                                R.string.metadata_bitrate,
                                Integer.valueOf(shoutcastInfo.bitrate));
                            trackInfoShoutcast = pref;
                        }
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
     * True when html is non-null and differs from lastBadHtml. A null argument returns false,
     * which sends a live stream straight to the title-only dialog.
     */
    private boolean isDifferentFromLastHtml(String html)
    {
        if (html != null && !(html.equals(lastBadHtml)))
        {
            return true;
        }
        return false;
    }

    /**
     * Dialog 2 shows track info in trackInfoView, and dialog 3 is an indeterminate spinner shown
     * while info is fetched. Dismissing either clears its state: dialog 2 resets showingTrackInfo,
     * and dialog 3 cancels the task. That way a recreated activity does not reopen them.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    showingTrackInfo = false;
                                }
                            }
                        )
                        .setOnCancelListener(
                            new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            }
                        )
                        .create();
                break;
            }
            case 3:
            {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            // Cancelling the spinner stops the lookup and removes the dialog, so
                            // the next showDialog(3) builds a new one and onPrepareDialog runs
                            // again.
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs every time a managed dialog is shown, including after recreation. Dialog 2 is refilled
     * from the saved fields, and dialog 3 starts the lookup again for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView)
                    trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional section (artist, album, year, station, description) shows its
                // heading, divider and text only when its text is non-empty; otherwise all three
                // are set to GONE.
                View labelView, dividerView;

                labelView = trackInfoView.findViewById(R.id.artist_heading);
                dividerView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)
                    trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (labelView != null)
                    {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null)
                    {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (labelView != null)
                    {
                        labelView.setVisibility(View.GONE);
                    }
                    if (dividerView != null)
                    {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.album_heading);
                dividerView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)
                    trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (labelView != null)
                    {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null)
                    {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (labelView != null)
                    {
                        labelView.setVisibility(View.GONE);
                    }
                    if (dividerView != null)
                    {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.year_heading);
                dividerView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)
                    trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (labelView != null)
                    {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null)
                    {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (labelView != null)
                    {
                        labelView.setVisibility(View.GONE);
                    }
                    if (dividerView != null)
                    {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)
                    trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                    && trackInfoShoutcast.length() > 0)
                {
                    if (labelView != null)
                    {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null)
                    {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (labelView != null)
                    {
                        labelView.setVisibility(View.GONE);
                    }
                    if (dividerView != null)
                    {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.description_heading);
                dividerView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)
                    trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null
                    && trackInfoDescription.length() > 0)
                {
                    if (labelView != null)
                    {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null)
                    {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new text has been laid
                            // out. It is restored only when the description section is shown.
                            scrollView.post(
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(
                                            0, trackInfoScrollY);
                                    }
                                });
                        }
                        return;
                    }
                }
                else
                {
                    if (labelView != null)
                    {
                        labelView.setVisibility(View.GONE);
                    }
                    if (dividerView != null)
                    {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 picks the lookup by item kind: live streams query station info, assets are
            // read from the APK, and anything else is queried by URI.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A stream whose last query failed skips the network and opens the dialog with
                    // only its title and description.
                    if (isDifferentFromLastHtml(item.uri))
                    {
                        pendingItem = item;
                        StreamInfoTask.ResultCallback streamListener =
                            new StreamInfoTask.ResultCallback()
                            {
                                @Override
                                public void onResult(ShoutcastInfo shoutcastInfo)
                                {
                                    showTrackInfoDialog(item, shoutcastInfo);
                                }

                                @Override
                                public void onError(String html, int code)
                                {
                                    // The failed location is remembered so the next request for it
                                    // skips the query. onResult(null) follows and shows the title.
                                    lastBadHtml = item.uri;
                                }
                            };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                        // Stored so that cancelling dialog 3, or onDestroy, can stop it.
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfoDialog(item, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoListener infoListener =
                    new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(final TrackInfo info)
                        {
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            // Null info falls back to the item title with empty
                                            // artist, album and year. A non-null info with an
                                            // empty title also uses the item title.
                                            trackInfoTitle = info != null && info.title.length() > 0 ? info.title : item.title;
                                            trackInfoArtist = info != null ? info.artist : "";
                                            trackInfoAlbum = info != null ? info.album : "";
                                            trackInfoYear = info != null ? info.year : "";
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
                // Assets are opened relative to the playlist folder. For example, folder "f" and
                // URI "a.mp3" open "f/a.mp3"; a null or empty folder opens "a.mp3" directly.
                if (item.isAsset())
                {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                    trackInfoTask = assetInfoTask;
                    try
                    {
                        String location = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder)
                            ? folder + "/" + location : location;
                        assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened, the dialog shows the metadata already
                        // stored on the item instead.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = item.artist;
                                        trackInfoAlbum = item.album;
                                        trackInfoYear = item.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                        }
                        return;
                    }
                }
                // Any other item is queried by its URI.
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[] { item.uri });
                return;
            }
            // With no pending item, the spinner is just closed.
            if (handler != null)
            {
                handler.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
            }
        }
    }

    /**
     * Code 50 is the return from the write-settings screen. The permission is checked again
     * because the user may leave without granting it. If it is allowed and a request is pending,
     * the flow moves on to the storage step; if it is not allowed, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermission(
                        pendingRingtoneType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /////////////////////////////////////////////////////////////////////////////
    // Ringtones

    private boolean isPhoneCapable()
    {
        // Assume a phone when the telephony service can't be queried.
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Any phone type other than PHONE_TYPE_NONE counts as capable.
        return telephonyManager == null
            || telephonyManager.getPhoneType()
                != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: storage is mounted, a playlist exists, the index is valid, the item is not
     * a live stream, and, for the ringtone type only, the device has telephony. Each failure shows
     * a toast. On success SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setTrackAsRingtone(int trackIndex, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(trackIndex)
                    ? playlist.getItem(trackIndex) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String text =
                            getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setRingtoneServiceIntent =
                        new Intent(this, SetRingtoneService.class);
                    setRingtoneServiceIntent.putExtra(
                        "syvito.somaligabay.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneServiceIntent.putExtra(
                        "syvito.somaligabay.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    setRingtoneServiceIntent.putExtra(
                        "syvito.somaligabay.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneServiceIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        String text =
            getString(
                R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(type));
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Unknown types throw, so callers must pass one of the three RingtoneManager constants used
     * here.
     */
    private String getRingtoneTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; storage mounted read-only does not.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (artist, album, year)" from the parts that exist, appends the shareable URI
     * after a space, and formats the result into listening_to. Example: title "T", artist "A", no
     * album, year "Y" gives "T (A, Y)". Without a title, the URI alone is used. A null item leaves
     * the text empty before formatting.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";
        if (item != null)
        {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistExists =
                    artist != null && (artist.length() > 0);
                boolean albumExists =
                    album != null && (album.length() > 0);
                boolean yearExists =
                    year != null && (year.length() > 0);
                if (artistExists || albumExists || yearExists)
                {
                    // Add artists, album, and year if appropriate.
                    itemTitle += " (";
                    if (artistExists)
                    {
                        itemTitle += artist;
                        if (albumExists)
                        {
                            itemTitle += ", " + album;
                        }
                        if (yearExists)
                        {
                            itemTitle += ", " + year;
                        }
                    }
                    else if (albumExists)
                    {
                        itemTitle += album;
                        if (yearExists)
                        {
                            itemTitle += ", " + year;
                        }
                    }
                    else if (yearExists)
                    {
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }
                if (item.hasShareableUri())
                {
                    // Add a space if necessary.
                    if (itemTitle.length() > 0)
                    {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }
                nowPlaying = itemTitle;
            }
            else
            {
                String mediaLocation = item.uri;
                if (mediaLocation != null && mediaLocation.length() > 0)
                {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /////////////////////////////////////////////////////////////////////////////
    // Player buttons

    @Override
    public void onClick(View view)
    {
        // Play sends this list's current index (0 without a playlist) after handing the service
        // this playlist. Prev and next go through the service only when it is playing this list.
        // Otherwise they just move the list's own current index and redraw the rows, without
        // starting playback.
        if (view != null)
        {
            int id = view.getId();
            Intent serviceIntent;
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Unlike playTrack, this path does not reset the service's auto-resume
                    // setting.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    serviceIntent =
                        new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    serviceIntent.putExtra(
                        "syvito.somaligabay.extra.TRACK_INDEX",
                        playlist != null
                            ? playlist.getCurrentIndex()
                            : 0);
                    serviceIntent.putExtra(
                        "syvito.somaligabay.extra.PLAYER_TYPE",
                        0);
                    startService(serviceIntent);
                    // Analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio537481");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent =
                        new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent prevIntent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(prevIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent nextIntent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(nextIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(
                            Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The toggle reads the stored mode, so it flips the same state the menu shows as
                // checked.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
                // step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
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

    /////////////////////////////////////////////////////////////////////////////
    // Service receivers

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"syvito.somaligabay.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "syvito.somaligabay.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Acts only while the service plays this screen's list, so playback from another screen never
     * moves these controls. STATE_CHANGED redraws the buttons, seek bar, time and then every row.
     * POSITION_CHANGED moves the seek bar. NOW_PLAYING_TEXT_CHANGED and ERROR replace the title
     * line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingThisPlaylist())
            {
                if ("syvito.somaligabay.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName =
                        intent.getStringExtra("syvito.somaligabay.extra.STATE");
                    intent.getIntExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                    // The state extra must be a PlaybackState constant name.
                    switch (AudioService.PlaybackState.valueOf(stateName))
                    {
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            setPlayButtonState(true);
                            stopBlinking();
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;
                        }
                        case Playing:
                        {
                            refreshPlaybackUi();
                            setPlayButtonState(true);
                            stopBlinking();
                            break;
                        }
                        case Paused:
                        {
                            setPlayButtonState(false);
                            // Paused makes the elapsed time blink until playback resumes or stops.
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                            break;
                        }
                        case Stopped:
                        {
                            // The seek bar may be null after onStop cleared it, so it is looked up
                            // again here.
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar)
                                    findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            setPlayButtonState(false);
                            stopBlinking();
                            // The title is cleared unless it already shows the no_track text.
                            if (statusText != null
                                && !(statusText.equals(getString(R.string.no_track))))
                            {
                                setTrackTitle("");
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("syvito.somaligabay.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int currentPosition =
                            intent.getIntExtra(
                                "syvito.somaligabay.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        setTimeCurrent(TimeFormatter.format(currentPosition));
                    }
                }
                else if ("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlaying =
                        intent.getStringExtra("syvito.somaligabay.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder. If the service is stopped, new
                    // text is blanked unless the title already shows that placeholder.
                    if (nowPlaying == null || nowPlaying.length() == 0)
                    {
                        nowPlaying = getString(R.string.no_track);
                    }
                    else if (audioService != null)
                    {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null
                                && !(statusText.equals(getString(R.string.no_track))))
                            {
                                nowPlaying = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                }
                else if ("syvito.somaligabay.broadcast.ERROR".equals(action))
                {
                    String errorMessage =
                        intent.getStringExtra("syvito.somaligabay.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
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

    /////////////////////////////////////////////////////////////////////////////
    // Audio cache background sync

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute. doInBackground reads the playlist and both services
         * through this reference.
         */
        Audio537481 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            // Walks every track, stopping early if cancelled, and checks cache entries against
            // files on disk. A retained entry whose file is gone stops being retained; a
            // DOWNLOADED entry becomes retained if its file exists, or NONE if not. With the audio
            // service bound, it also starts queued downloads, moves stale PLAYING or STREAMING
            // entries to STOPPED, and records the live state of the current track. Returns whether
            // anything changed.
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null)
            {
                boolean filesNeedSync = false;
                // When caching is not allowed, no File is built, so every retained or downloaded
                // entry is treated as missing.
                boolean checkFileExists =
                    NetworkState.isCacheAllowed();
                boolean downloadEnabled =
                    NetworkState.isAvailable();

                // Get audio status from audio and cache services
                if (activity.audioService != null)
                {
                    Playlist servicePlaylist =
                        activity.audioService.getPlaylist();
                    // playMode is true only when the service plays this list. Otherwise the
                    // current track is compared against AudioItem.empty().
                    boolean playMode =
                        activity.playlist.isSamePlaylist(servicePlaylist);

                    // Get the current track, if any
                    AudioItem currentServiceTrack =
                        playMode
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String from =
                                item.uri;
                            boolean current = item.isSameTrack(currentServiceTrack);

                            if (activity.audioCacheService.hasEntry(from))
                            {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItem(from);
                                if (cacheItem.retain)
                                {
                                    File file = null;
                                    if (checkFileExists
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0)
                                    {
                                        file =
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                    }
                                    boolean fileExists =
                                        file != null && file.exists();
                                    // If the retained file is missing, stop retaining it.
                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setRetain(from, false);
                                        filesNeedSync = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    File file = null;
                                    if (checkFileExists
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0)
                                    {
                                        file =
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                    }
                                    boolean fileExists =
                                        file != null && file.exists();
                                    // Keep a downloaded file that is present; otherwise reset its state.
                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setRetain(from, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(from, CacheItem.CacheState.NONE);
                                    }
                                    filesNeedSync = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only while the network is
                                // available.
                                if (downloadEnabled && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING)
                                    || (cacheState == CacheItem.CacheState.STREAMING))
                                {
                                    // An entry marked PLAYING or STREAMING that is not the
                                    // service's current track in this list is set to STOPPED.
                                    if (!playMode || !current)
                                    {
                                        activity.audioCacheService.setStatus(from, CacheItem.CacheState.STOPPED);
                                        filesNeedSync = true;
                                    }
                                }
                            }
                            // If it's the current track in the right playlist, save the state
                            if (playMode && current)
                            {
                                // Streaming versus playing comes from the service. A stopped
                                // service writes no state for the current track.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(from, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(from, CacheItem.CacheState.PLAYING);
                                    }
                                    filesNeedSync = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(from, CacheItem.CacheState.PAUSED);
                                    filesNeedSync = true;
                                }
                            }
                        }
                    }
                }
                // Sync only
                else
                {
                    // Without the audio service only the file checks run; download queueing and
                    // playback states are left alone.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String from =
                                item.uri;
                            if (activity.audioCacheService.hasEntry(from))
                            {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItem(from);
                                if (cacheItem.retain)
                                {
                                    File file = null;
                                    if (checkFileExists
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0)
                                    {
                                        file =
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                    }
                                    boolean fileExists =
                                        file != null && file.exists();
                                    // If the retained file is missing, stop retaining it.
                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setRetain(from, false);
                                        filesNeedSync = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    File file = null;
                                    if (checkFileExists
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0)
                                    {
                                        file =
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                    }
                                    boolean fileExists =
                                        file != null && file.exists();
                                    // Keep a downloaded file that is present; otherwise reset its state.
                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setRetain(from, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(from, CacheItem.CacheState.NONE);
                                    }
                                    filesNeedSync = true;
                                }
                            }
                        }
                    }
                }
                return filesNeedSync;
            }
            else if (activity.playlist != null)
            {
                AudioCacheService audioCacheService =
                    activity.audioCacheService;
            }
            return false;
        }

        /**
         * The Boolean from doInBackground decides whether the rows are redrawn; nothing is redrawn
         * after cancellation.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            boolean filesNeededSync = (Boolean) result;
            if (!isCancelled() && filesNeededSync && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    // Playlist manager receiver

    private void queuePlaylist(Playlist incoming)
    {
        // Hands the playlist to the audio service, keeping its current track.
        if (audioService != null && incoming != null)
        {
            // When the service holds a different list object that is the same playlist as
            // incoming, the service's current track is carried into incoming. Its index is reused
            // if it still points at the service's current item; otherwise the item is searched by
            // identity, then by URI. A service playing some other playlist is left untouched by
            // the early return. With no service playlist, incoming is handed over directly.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(incoming))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            // First look for the same item, then for one at the same location.
                            index = incoming.indexOf(item);
                            if (index == -1)
                            {
                                index = incoming.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index not found in incoming (-1) leaves incoming's own current index in
                    // place.
                    if (incoming.isValidIndex(index))
                    {
                        incoming.setCurrentIndex(index);
                    }
                }
                // Carries the service's playback state into the list that replaces its own.
                incoming.playerState = audioService.getState();
            }
            audioService.setPlaylist(incoming);
            audioService.startPosition = 0;
        }
    }

    /**
     * LOADED and EXPANDED replace the list with the manager's current one, reapply the stored
     * modes, and hand it to the service. LOADED also saves the list and refreshes the playback
     * controls; EXPANDED stops the spinner. NOT_LOADED falls back to expansion, ERROR stops the
     * spinner only for ERROR_EXPANDING, and SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("syvito.somaligabay.Audio537481.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, because afterwards playlist would already
                // be the incoming list. True when the service has no list or holds this screen's
                // list.
                boolean audioServiceUsesPlaylist =
                    audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap and then forced onto the incoming list,
                // replacing whatever modes it arrived with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist incoming =
                    Audio537481_PlaylistManager.getCurrentPlaylist();
                if (incoming != null)
                {
                    playlist = incoming;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    queuePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    savePlaylist();
                    if (audioServiceUsesPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("syvito.somaligabay.Audio537481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A missing saved list triggers a full expansion, which saves its result.
                expandPlaylist();
            }
            else if ("syvito.somaligabay.Audio537481.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean audioServiceUsesPlaylist =
                    audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist incoming =
                    Audio537481_PlaylistManager.getCurrentPlaylist();
                if (incoming != null)
                {
                    playlist = incoming;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    queuePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    if (audioServiceUsesPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if (!"syvito.somaligabay.Audio537481.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "syvito.somaligabay.Audio537481.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // The status extra must be a PlaylistStatus constant name.
                    PlaylistStatus error = PlaylistStatus.valueOf(statusName);
                    switch (error)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    // Refresh spinner and service connections

    private void startRefreshSpinner()
    {
        // With no refresh menu item yet, it only records the request; onCreateOptionsMenu replays
        // it once the item exists.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred request, even when no menu item exists.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * On connect, it takes the service from the binder, refreshes the controls, and resumes the
     * pause blink. It then reconciles playlists. If the service holds a non-empty list that is
     * this playlist, the activity adopts the service's object, so both edit one list. If the
     * service list is empty or missing, the service gets this one. A different non-empty list
     * stays with the service. Any pending auto-play then starts.
     */
    private ServiceConnection audioConnection =
        new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder)
            {
                audioService =
                    (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                refreshPlaybackUi();
                if (audioService != null
                    && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTimer != null)
                    {
                        blinkTimer.start();
                    }
                }
                if (playlist != null && audioService != null)
                {
                    Playlist servicePlaylist =
                        audioService.getPlaylist();
                    if (servicePlaylist != null
                        && servicePlaylist.size() != 0)
                    {
                        if (playlist.isSamePlaylist(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (playlistAdapter != null)
                            {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    }
                    // autoPlayTrackIndex takes precedence over pendingAutoStart. Both are consumed
                    // here, so refreshPlaylistView does not replay them.
                    if (autoPlayTrackIndex >= 0)
                    {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        pendingAutoStart = false;
                    }
                    else if (pendingAutoStart)
                    {
                        playTrack(0);
                        pendingAutoStart = false;
                    }
                }
                updateShuffleButton(getShuffleMode());
                updateRepeatButton(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName className)
            {
                // Only the bound flag changes; audioService keeps its last value until onDestroy.
                serviceBound = false;
            }
        };

    /**
     * On connect, CACHE_FILENAME is selected first, then the older per-screen cache file is merged
     * in and deleted.
     */
    private ServiceConnection cacheConnection =
        new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder)
            {
                audioCacheService =
                    (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheServiceBound = true;
                audioCacheService.selectFile(CACHE_FILENAME);
                audioCacheService.mergeAndDelete("Audio537481_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName className)
            {
                cacheServiceBound = false;
                activeTrackInfoLoader = null;
            }
        };

    /**
     * Each tick flips the elapsed-time label between visible and invisible; blinkVisible holds the
     * state for the next tick. Started on pause and stopped by stopBlinking.
     */
    private Blinker blinkTimer = new Blinker(
        new Runnable()
        {
            @Override
            public void run()
            {
                if (timeCurrentView != null)
                {
                    if (blinkVisible)
                    {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });

    private boolean blinkVisible = false;

    /**
     * Created with the activity, so Runnables posted from lookup callbacks run on the main thread,
     * where views may be changed.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service position once a second while it is playing, rescheduling itself on the
     * seek bar, and stops once the service is no longer playing. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                SeekBar seekBar =
                    Audio537481.this.seekBar;
                if (seekBar != null)
                {
                    int newPosition =
                        audioService.getCurrentPosition();
                    if (newPosition != -1)
                    {
                        seekBar.setProgress(newPosition);
                        setTimeCurrent(
                            TimeFormatter.format(newPosition));
                    }
                    else
                    {
                        seekBar.setProgress(newPosition);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * The last title text, kept even when no view exists. It is compared against no_track to
     * decide whether service text may overwrite it, and it is saved in the bundle.
     */
    private String statusText;
    /**
     * A single reused Toast, so quick mode changes replace its text instead of queuing several
     * toasts.
     */
    private Toast statusToast = null;

    /////////////////////////////////////////////////////////////////////////////
    // Audio controls views

    private void refreshPlaybackUi()
    {
        // Finds the seek bar again on every call, because onStop clears it. While this list is
        // playing, it sets the seek bar's maximum to the duration and shows the current and total
        // time (0:00 for -1). It sets the title only if no real text is there yet, starts the
        // progress poll while playing, and installs a listener that seeks on user drags. Otherwise
        // every control is reset to the no_track state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrent(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1)
                    {
                        setTimeTotal(TimeFormatter.format(total));
                    }
                    else
                    {
                        setTimeTotal("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onProgressChanged(SeekBar progressSeekBar, int progress, boolean fromUser)
                        {
                            // Only user drags seek; progress set from code is ignored. The time
                            // label follows the thumb even when this list is not the one playing.
                            if (fromUser && audioService != null)
                            {
                                if (isPlayingThisPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setTimeCurrent(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }
                    });
                setPlayButtonState(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonState(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME with the given age limit. The answer returns as
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxReadAgeMillis)
    {
        Intent plIntent =
            new Intent("syvito.somaligabay.Audio537481.PlaylistManager.action.LOAD",
                       null,
                       this,
                       Audio537481_PlaylistManager.class);
        plIntent.putExtra(
            "syvito.somaligabay.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        plIntent.putExtra(
            "syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxReadAgeMillis);
        startService(plIntent);
    }

    /**
     * The list to save is handed over through the manager's static current playlist before the
     * service is started.
     */
    private void savePlaylist()
    {
        Intent plIntent =
            new Intent("syvito.somaligabay.Audio537481.PlaylistManager.action.SAVE",
                       null,
                       this,
                       Audio537481_PlaylistManager.class);
        plIntent.putExtra(
            "syvito.somaligabay.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio537481_PlaylistManager.setCurrentPlaylist(playlist);
        startService(plIntent);
    }

    /**
     * Pause shows only while the service is playing this list; in every other case Play shows.
     * When both buttons exist, exactly one of them is visible.
     */
    private void setPlayButtonState(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(
                isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(
                isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary color. SEQUENTIAL resets
     * the shuffle icon and tints it with the secondary color, so the color alone tells the two
     * modes apart.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (shuffleMode)
            {
                case SHUFFLE:
                    button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the primary
     * color; OFF shows the repeat icon in the secondary color.
     */
    private void updateRepeatButton(Playlist.RepeatMode mode)
    {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            switch (mode)
            {
                case ONE_TRACK:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF:
                default:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (statusToast == null)
            {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null)
            {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    /**
     * The label is found once and cached; if it is missing, the text is dropped.
     */
    private void setTimeTotal(String timeNow)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null)
        {
            timeTotalView.setText(timeNow);
        }
    }

    /**
     * The label is found once and cached; onStop does not clear it, unlike the seek bar and title
     * views.
     */
    private void setTimeCurrent(String timeNow)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(timeNow);
        }
    }

    /**
     * statusText is updated before the view check, so the title survives into the saved state even
     * when no view exists.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Does nothing until the time label has been looked up. Otherwise it stops the blinker and
     * leaves the label visible, so the label never stays hidden mid-blink.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && timeCurrentView != null)
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    // Activity callbacks

    @Override
    public void onStart()
    {
        // Binds the audio service once, with bindPending as the guard, using a START intent. It
        // then registers each of the three local receivers only if it is not already registered,
        // and refreshes the controls. onStop unregisters and nulls each receiver, keeping
        // registrations one to one.
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending)
        {
            // Bind to the audio service.
            bindPending = true;
            Intent audioServiceIntent = new Intent(
                "syvito.somaligabay.audio.action.START",
                null,
                this,
                AudioService.class);
            audioServiceIntent.putExtra(
                "syvito.somaligabay.extra.PLAYER_TYPE",
                0);
            bindService(
                audioServiceIntent,
                audioConnection,
                Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Set up intent filter for broadcasts from the AudioService.
            IntentFilter psIntentFilter =
                new IntentFilter("syvito.somaligabay.broadcast.STATE_CHANGED");
            psIntentFilter.addAction("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED");
            psIntentFilter.addAction("syvito.somaligabay.broadcast.POSITION_CHANGED");
            psIntentFilter.addAction("syvito.somaligabay.broadcast.TRACK_CHANGED");
            psIntentFilter.addAction("syvito.somaligabay.broadcast.ERROR");
            psIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register to receive broadcasts from AudioService.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, psIntentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            // Set up intent filter for broadcasts from the SetRingtoneService.
            IntentFilter setRingtoneIntentFilter =
                new IntentFilter("syvito.somaligabay.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("syvito.somaligabay.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register to receive broadcasts from SetRingtoneService.
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            // Set up intent filter for broadcasts from the PlaylistManager.
            IntentFilter playlistManagerIntentFilter =
                new IntentFilter("syvito.somaligabay.Audio537481.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter
                .addAction("syvito.somaligabay.Audio537481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter
                .addAction("syvito.somaligabay.Audio537481.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter
                .addAction("syvito.somaligabay.Audio537481.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("syvito.somaligabay.Audio537481.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register to receive broadcasts from PlaylistManager.
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * When an expandable list comes back into view, an EXPANDED status makes it expand again, and
     * SAVED reloads it with a 24 hour limit. The int 24*60*60*1000 = 86,400,000 fits in an int and
     * widens to long.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio537481_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // 24 hours
                loadPlaylist(24 * 60 * 60 * 1000);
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

    @Override
    public void onPause()
    {
        super.onPause();
        // The list position is saved on every pause, so restoreListPosition can scroll back after
        // the next refresh.
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adContainer =
            (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It then cancels
     * the cache sync, unbinds, unregisters the three receivers, drops the cached views, and stops
     * the blinking and the spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable)
        {
            if (!Audio537481_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopBlinking();
        stopRefreshSpinner();
    }

    /**
     * Cancels any running info lookup, then drops the pending item and the service reference
     * before the base class tears down.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks a configuration change in progress before returning the base class's retained object;
     * onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

}
