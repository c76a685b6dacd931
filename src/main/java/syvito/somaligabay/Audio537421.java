/*
 * Shows one audio playlist as a list with a transport bar (play, pause, previous, next, shuffle,
 * repeat, seek bar, time and title), and drives playback through a bound AudioService while a
 * separate playlist manager service loads, expands and saves the list in the background. onCreate
 * either builds the playlist at once from resource arrays or asks the manager to load it. onStart
 * binds the player and registers three local broadcast receivers, and onStop saves the playlist,
 * unbinds and unregisters them. Manager broadcasts replace the shared playlist field and push it
 * into the service, and player broadcasts repaint the bar, but only while the service is playing
 * this same playlist. Shuffle and repeat modes live in shared preferences and are copied onto both
 * the local and the service playlist, and a row's context menu leads to track info, sharing, cache
 * actions or setting the track as a ringtone behind permission prompts.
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

import syvito.somaligabay.Playlist.RepeatMode;
import syvito.somaligabay.Playlist.ShuffleMode;

/**
 * Acts as its own click listener for the transport buttons and as the adapter's row-click and
 * row-context-menu listener, so all user input reaches this one class.
 */
public class Audio537421 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the static ParentChecker shared by every instance, passing the fixed key
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from a string-array resource, so changing parents needs no code
        // change.
        return this.getResources().getStringArray(syvito.somaligabay.R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(syvito.somaligabay.R.string.Audio537421_activity_title);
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
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Track-info dialog text, filled by showTrackInfo or the metadata listener in onPrepareDialog
     * and read when dialog 2 is prepared; all six are saved in onSaveInstanceState so a recreated
     * activity can redraw the same dialog without a new lookup.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll offset of the track-info scroll view; captured only while the dialog shows,
     * reset to 0 for each new lookup and reapplied by a posted scrollTo after layout.
     */
    int trackInfoScrollY;
    private int toolbarColor;
    /**
     * -1 means unresolved; onCreate replaces it with AppInfo.getAppId(this), and it is then passed
     * to AppInfo.getAppName when share text falls back to the app name.
     */
    int themeColor = -1;
    /**
     * Pending permission flow: the request code is 1, 2 or 3 (ringtone, notification, alarm) and
     * -1 means nothing pending; every outcome path (grant, denial, cancel, settings result) resets
     * it to -1.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position that the pending permission flow will act on once the permission arrives;
     * paired with permissionRequestCode and reset with it.
     */
    private int permissionTrackIndex = -1;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int primaryColor = (int)0xdfffffff; // Transparent white
    private int secondaryColor = (int)0xdfffffff; // Transparent white
    /**
     * Non-null only after playerConnection reports the service; onDestroy clears it, so every use
     * goes through a null check.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound is true from onServiceConnected until onStop or onServiceDisconnected;
     * bindPending stops onStart and playTrack from issuing a second bindService while one is still
     * in flight, and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindPending = false;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * These flags gate the context-menu entries and are checked again in onContextItemSelected, so
     * an entry from an older menu cannot start an action whose flag is off.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuAllowed = false;
    /**
     * True while the track-info dialog is open; OK and cancel clear it, and when it is restored as
     * true onCreate asks the manager for a playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info lookup is in flight under the progress dialog; parcelled into saved state so
     * onPrepareDialog can restart the lookup after recreation.
     */
    AudioItem pendingTrackInfo;
    /**
     * The lookup task that is running (stream, asset or remote); cancelled when the progress
     * dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the string last reported by a failed stream lookup; onPrepareDialog compares an item's
     * uri against it to skip a repeat network lookup. volatile makes a write from any thread
     * visible to later reads.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the manager service (loaded from file or expanded) rather
     * than being built synchronously from resources; it decides whether onRestart and onStop talk
     * to the manager.
     */
    private boolean playlistExpandable;

    /**
     * Last text sent to the title view, kept even when the view is absent; several checks compare
     * it with the no_track string to tell a real title from the empty state.
     */
    private String statusText;
    /**
     * When true, track 0 is played as soon as both the playlist and the service are available;
     * onCreate starts it at false.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a retained instance during a configuration change and
     * cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner and clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; set for expandable playlists and saved
     * across recreation.
     */
    private boolean refreshActionNeeded;
    private Playlist playlist;
    private MetadataLoader metadataTask;
    private CacheSyncTask cacheTask;
    private View trackInfoView;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private Toast toast = null;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean blinkOn = false;
    /**
     * Created on the main thread, so posted runnables run there; lookup callbacks use it to touch
     * dialogs and fields safely.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Track index requested by the launch intent's AutoPlayTrack extra; -1 means none, and it is
     * reset to -1 after the first attempt so a later refresh does not replay it.
     */
    private int autoPlayTrackIndex = -1;

    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected void setContentView()
    {
        // The layout must contain the recycler and the music_controls stub that onCreate looks up.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio537421_activity_title);

        // The controls bar is a ViewStub; setInflatedId(View.NO_ID) lets the inflated root keep
        // the id from its own layout, and the stub is hidden if nothing was inflated.
        ViewStub stub = findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if(view == null)
                stub.setVisibility(View.GONE);
        }

        // Play and pause are cached in fields because setPlayPauseVisible toggles them on every
        // state change; the other buttons are only wired once and stay local.
        if(playButton == null)
            playButton = findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);

        if(pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The recycler has no null check, so the layout must provide R.id.recycler; fixed size
        // lets the list skip re-measuring when rows change.
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Only resolved when still -1, so a value already set is kept.
        if(themeColor == -1)
            themeColor = AppInfo.getAppId(this);

        // hasSaved records that a track-info lookup was in progress when the activity was torn
        // down; with showingTrackInfo it forces a fresh playlist load below.
        boolean hasSaved = false;
        if(savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Bundle keys here must match the ones written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackInfo != null)
                hasSaved = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is pushed back into the title view at once, before the service
            // reconnects.
            if(statusText != null)
                this.setTrackTitle(statusText);

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // The autoplay extra is read only on a fresh start; after recreation the launch intent is
        // the same, and reading it again would replay the track.
        if(intent != null && savedInstanceState == null)
        {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Nothing requests autoplay-on-load at creation; autoPlayTrackIndex is the only autoplay
        // trigger set here.
        this.autoPlayPending = false;

        // If the manager is already loading or expanding, no new request is sent; its completion
        // broadcast will deliver the playlist.
        if(!Audio537421_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandability is decided from the track types and files arrays; an expandable
            // playlist goes through the manager and gets the refresh action.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio537421_track_types, R.array.Audio537421_track_files);

            if(this.playlistExpandable)
            {
                this.refreshActionNeeded = true;

                // 86,400,000 ms is 24 hours, passed to the manager as MAX_AGE_MILLISECS; with the
                // track-info dialog open or a lookup pending the value becomes 0.
                long maxAgeMillis = 86400000;
                if(this.showingTrackInfo || hasSaved)
                    maxAgeMillis = 0;

                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // with the stored shuffle and repeat modes; the id is the activity class name, the
                // same id startPlaylistExpansion uses, so both paths produce playlists with one
                // id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio537421/playlist_17";
                Playlist.PlaylistExpander builder = expander.fromResources(this, R.array.Audio537421_track_files, R.array.Audio537421_track_titles, R.array.Audio537421_track_descriptions, R.array.Audio537421_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // With the manager busy, the flags are computed only on a fresh start; after
            // recreation they were already restored from the bundle.
            if(savedInstanceState == null)
                this.refreshActionNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio537421_track_types, R.array.Audio537421_track_files);

            // Shows the spinner when an expansion started earlier is still running, so the refresh
            // state survives recreation.
            if(Audio537421_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Volume keys control the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Rotation is recorded so later code can tell whether the display has turned.
        WindowManager windowManager = (WindowManager)this.getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null)
            this.lastRotation = display.getRotation();

        // -1 means no toolbar color is known yet, so the colors come from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * With color -1 the primary comes from the theme named by the toolbar_theme attribute; if that
     * attribute resolves to 0 the old primary stays, starting as the transparent white default.
     * The secondary starts equal to the primary and is then derived from the theme. Main controls
     * and times are tinted with the primary; shuffle and repeat get the secondary, which the
     * indicator methods switch to the primary while a mode is active.
     */
    private void applyThemeColors(int color)
    {
        if(color == -1)
        {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(resId != 0)
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
        }
        else
            primaryColor = color;

        secondaryColor = primaryColor;

        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(resId != 0)
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), primaryColor);

        ImageView imageView = findViewById(R.id.play);
        if(imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.pause);
        if(imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = findViewById(R.id.track_title);
        if(textView != null)
            textView.setTextColor(primaryColor);

        textView = findViewById(R.id.time_current);
        if(textView != null)
            textView.setTextColor(primaryColor);

        imageView = findViewById(R.id.prev);
        if(imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.next);
        if(imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.indicator_shuffle);
        if(imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.indicator_repeat);
        if(imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        textView = findViewById(R.id.time_total);
        if(textView != null)
            textView.setTextColor(primaryColor);
    }

    @Override
    protected void onToolbarSwatchReady(int c1, int c2)
    {
        // c1 of -1 leaves the bar background untouched; c2 goes to applyThemeColors, where -1
        // again means fall back to the theme.
        if(c1 != -1)
        {
            this.toolbarColor = c1;

            LinearLayout toolbarLayout = findViewById(R.id.music_controls);
            if(toolbarLayout != null)
                toolbarLayout.setBackgroundColor(this.toolbarColor);
        }

        applyThemeColors(c2);
    }

    private static String getEventName()
    {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Reread on every start so a changed preference applies when the user comes back.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor already binding; BIND_AUTO_CREATE creates the service
        // if needed, and playerConnection receives it asynchronously.
        if(!this.serviceBound && !this.bindPending)
        {
            this.bindPending = true;

            Intent serviceIntent = new Intent("syvito.somaligabay.audio.action.START", null, this, AudioService.class);
            // Player type 0 is sent with the START action; the play intents in this class send the
            // same value.
            serviceIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so every start registers exactly once.
        if(this.audioServiceReceiver == null)
        {
            // Player broadcasts: state, now-playing text, position, track change and error;
            // AudioServiceReceiver handles them.
            IntentFilter intentFilter = new IntentFilter("syvito.somaligabay.broadcast.STATE_CHANGED");
            intentFilter.addAction("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("syvito.somaligabay.broadcast.POSITION_CHANGED");
            intentFilter.addAction("syvito.somaligabay.broadcast.TRACK_CHANGED");
            intentFilter.addAction("syvito.somaligabay.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if(audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if(this.setRingtoneReceiver == null)
        {
            // SetRingtoneService reports success or failure through these two actions.
            IntentFilter intentFilter = new IntentFilter("syvito.somaligabay.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("syvito.somaligabay.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if(setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if(this.playlistManagerReceiver == null)
        {
            // Playlist manager results for this activity's playlist: loaded, not loaded, saved,
            // expanded and error, handled by PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter("syvito.somaligabay.Audio537421.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("syvito.somaligabay.Audio537421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("syvito.somaligabay.Audio537421.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("syvito.somaligabay.Audio537421.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("syvito.somaligabay.Audio537421.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if(playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Runs before the service may have connected; with audioService null it shows the disabled
        // "no track" state, and onServiceConnected refreshes again once the service arrives.
        this.refreshPlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are re-checked: EXPANDED status starts a new expansion and
        // SAVED reloads the file with the 24-hour max age; any other status leaves the playlist as
        // is.
        if(this.playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio537421_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
                startPlaylistExpansion();
            else if(status == PlaylistStatus.SAVED)
            {
                long maxAgeMillis = 86400000;
                loadPlaylist(maxAgeMillis);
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
        // Saves the first fully visible row and the playlist's player state each time the activity
        // leaves the foreground.
        this.saveListPosition();
        this.retainingInstance = false;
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

        // Saves the playlist on stop unless the manager is already saving or expanding, so two
        // writes of the same file are not started at once.
        if(this.playlistExpandable)
        {
            if(!Audio537421_PlaylistManager.isSavingOrExpanding(this))
                this.savePlaylist();
        }

        // The cache task reads activity fields, so it is cancelled before the services are
        // released.
        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindPending is cleared with serviceBound so the next onStart binds again.
        if(this.serviceBound)
        {
            this.unbindService(playerConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }

        if(this.audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are dropped so refreshPlaybackUi and setTrackTitle look them up again; the
        // null seekBar also stops progressUpdater from rescheduling itself and makes
        // POSITION_CHANGED do nothing.
        trackTitleView = null;
        seekBar = null;
        this.stopBlinking();
        this.stopRefreshSpinner();
    }

    @Override
    public void onDestroy()
    {
        // Cancels any running lookup and drops the pending item so no dialog work is done for a
        // destroyed activity.
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfo = null;

        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the base class is retaining an instance for a configuration change; onPause
        // clears the mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // The pending item is saved only while a lookup runs; onCreate treats its presence as
        // hasSaved.
        if(pendingTrackInfo != null)
            state.putParcelable("GettingTrackInfo", pendingTrackInfo);

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read only while the dialog shows; otherwise the key is skipped and
        // onCreate defaults it to 0.
        if(this.showingTrackInfo && this.trackInfoView != null)
        {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
                this.trackInfoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", this.trackInfoTitle);
        state.putString("TrackInfoAlbum", this.trackInfoAlbum);
        state.putString("TrackInfoArtist", this.trackInfoArtist);
        state.putString("TrackInfoYear", this.trackInfoYear);
        state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        state.putString("TrackInfoDescription", this.trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", this.refreshActionNeeded);
        state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private void startPlaylistExpansion()
    {
        // Uses the application context so the request does not depend on this activity instance.
        Intent intent = new Intent("syvito.somaligabay.Audio537421.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio537421_PlaylistManager.class);

        // The manager's current playlist is preset to an empty one carrying the folder, load mode,
        // modes and id; the resource array ids travel as extras and the manager fills the tracks
        // in.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio537421/playlist_17";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio537421_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID", R.array.Audio537421_track_files);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio537421_track_titles);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio537421_track_descriptions);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio537421_track_types);

        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio537421_playlist.json");
        // The manager is asked to save the expanded result to the same JSON file that loadPlaylist
        // and savePlaylist use; the result comes back as PLAYLIST_EXPANDED or ERROR, and both stop
        // the spinner.
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        this.startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position. A pending autoplay fires only when the service is stopped, or paused
     * on another playlist, so playback of this playlist is never interrupted. Example:
     * AutoPlayTrack=3 while the service is paused on this same playlist plays nothing, yet the
     * index is still reset to -1.
     */
    private void refreshPlaylistAdapter()
    {
        if(this.recyclerView == null)
            return;

        if(this.recyclerView.getAdapter() == null)
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio537421));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }
        this.getSavedListPosition();

        // Autoplay waits until both the playlist and the service exist; whichever of this method
        // and onServiceConnected runs last performs it.
        if(playlist != null && audioService != null)
        {
            if(this.autoPlayTrackIndex >= 0)
            {
                Playlist p = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(p);
                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    this.playTrack(autoPlayTrackIndex);

                this.autoPlayTrackIndex = -1;
            }
            else if(this.autoPlayPending)
            {
                Playlist p = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(p);
                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    this.playTrack(0);
            }
            else
            {
                // Do nothing
                return;
            }

            this.autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if(position < 0)
            return;

        this.playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio537421");
    }

    private void playTrack(int position)
    {
        // The local current index moves first, even if the item lookup below fails or the service
        // is not connected yet.
        if(playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, not the playlist, so the row shown and the track played
        // agree.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

        if(item != null)
        {
            if(audioService != null)
            {
                // The whole playlist is handed over and the track is picked by TRACK_INDEX, so the
                // service can move to next and previous itself.
                audioService.setPlaylist(playlist);
                // startPosition 0 and auto-resume off mean the service plays only the track given in
                // TRACK_INDEX.
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", position);
                startService(intent);

                // Dropping the cached title view makes refreshPlaybackUi fetch the new now-playing
                // text instead of keeping the old title.
                this.trackTitleView = null;

                // If the connection was lost, the same play intent is used to bind again;
                // otherwise the bar is refreshed right away.
                if(!serviceBound)
                {
                    bindPending = true;
                    this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    this.refreshPlaybackUi();
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder holds a reference to the service itself, which is taken directly instead
            // of talking over IPC.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            isSeekBarLoggingEnabled();
            if(audioService != null)
            {
                // A service already paused on this playlist makes the time text blink at once,
                // matching the Paused broadcast.
                if(isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    startBlinking();
            }

            if(playlist != null)
            {
                if(audioService != null)
                {
                    Playlist p = audioService.getPlaylist();
                    // Service has no usable playlist: it gets ours. Same playlist: the activity
                    // adopts the service's instance so the shown index and state match the player.
                    // Another non-empty playlist is left alone.
                    if(p == null || p.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        // Auto-resume follows isCacheSyncEnabled().
                        audioService.setAutoResume(isCacheSyncEnabled());
                    }
                    else
                    {
                        if(playlist.isSamePlaylist(p))
                        {
                            playlist = p;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(isCacheSyncEnabled());
                            isCacheSyncEnabled();
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.setPlaylist(p);
                        }
                    }

                    isCacheSyncEnabled();

                    // A launch-intent autoplay is done here when the service arrives after the
                    // playlist; both flags are reset so it runs only once.
                    if(autoPlayTrackIndex >= 0)
                    {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    }
                    else if(autoPlayPending)
                    {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Indicators are redrawn now because getShuffleMode and getRepeatMode may fall back to
            // the service's modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The shared cache file is selected first, then the activity-specific cache file is
            // merged into it and deleted.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio537421_cache.dat");
            isCacheSyncEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // metadataTask is dropped with the connection.
            metadataTask = null;
            isCacheSyncEnabled();
        }
    };

    private SharedPreferences getAudioPreferences()
    {
        // Activity-independent preferences file, so shuffle and repeat modes are shared by name
        // across screens that open it; keys REPEAT_MODE and PLAYLIST_MODE.
        return this.getSharedPreferences("syvito.somaligabay.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the local playlist, the indicator
     * and preferences (commit writes synchronously); a non-empty message is toasted.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);

        if(playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Sets the mode on the local playlist and reshuffles it when turning shuffle on. The service's
     * playlist gets the same mode but is shuffled only when hasSameOrder says it does not already
     * match the local list, so a shared or adopted list is not shuffled twice.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if(shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if(p != null)
        {
            p.shuffleMode = shuffleMode;
            if(shuffleMode == ShuffleMode.SHUFFLE)
            {
                if(playlist == null || !p.hasSameOrder(playlist))
                    p.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private RepeatMode getRepeatMode()
    {
        // The preference wins: loadRepeatModePref only returns null when getSharedPreferences
        // does, and a missing key yields OFF, so the playlist and service fallbacks below only
        // apply without preferences.
        RepeatMode repeatMode = loadRepeatModePref();

        if(repeatMode == null)
        {
            if(playlist != null)
                repeatMode = playlist.repeatMode;
            else if(audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: preference, then playlist, then service, then SEQUENTIAL; a
     * missing key yields SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffleMode = loadShuffleModePref();
        if(shuffleMode == null)
        {
            if(playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if(audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private RepeatMode loadRepeatModePref()
    {
        SharedPreferences prefs = getAudioPreferences();
        // The stored string must be an enum constant name, as setRepeatMode writes it with name();
        // valueOf rejects anything else.
        return prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
    }

    private ShuffleMode loadShuffleModePref()
    {
        SharedPreferences prefs = getAudioPreferences();
        // Stored by setShuffleMode with name(), under the key PLAYLIST_MODE.
        return prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void getSavedListPosition()
    {
        // getPreferences is private to this activity, unlike the mode preferences; listIndex
        // defaults to 0, the top row.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if(prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition()
    {
        int position = 0;
        if(layoutManager != null)
        {
            // The first fully visible row is stored; NO_POSITION (nothing fully visible) is saved
            // as 0.
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == RecyclerView.NO_POSITION)
                position = 0;

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", position);
                    // Player state and current index are stored with the scroll position only when
                    // a playlist exists.
                    if(playlist != null)
                    {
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
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is allowed the share item is always shown on the toolbar with its icon;
        // otherwise it is removed from the menu.
        if(this.shareMenuAllowed)
        {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed starts here.
        if(this.refreshActionNeeded)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady)
                this.startRefreshSpinner();
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflated menu on to the base class overload with true.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null)
            {
                ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                item = submenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if(item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if(submenu != null)
            {
                RepeatMode repeatMode = this.getRepeatMode();
                int id = R.id.repeat_mode_off;

                // Unknown repeat modes fall through to the "off" entry, the same as OFF.
                switch(repeatMode)
                {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                item = submenu.findItem(id);
                if(item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled = false;

        switch(menuItem.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
            {
                // The message starts empty and is filled from the service's current track if there
                // is one, else from the playlist's current item, else from the app name.
                String shareMessage = "";

                if(this.audioService != null && this.audioService.hasTrack())
                {
                    String title = this.audioService.getNowPlayingText();
                    // "Listening to" is used only for a real title, not empty and not the no_track
                    // placeholder; a shareable uri is then added after a space. Example: title
                    // "Song A" with no shareable uri gives listening_to formatted with "Song A".
                    if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track)))
                        shareMessage = this.getString(R.string.listening_to, title);

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasShareableUri())
                    {
                        if(shareMessage.length() > 0)
                            shareMessage += " ";

                        shareMessage += currentItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                    shareMessage = this.buildShareText(playlist.getCurrentItem());

                if(shareMessage.length() == 0)
                    shareMessage = this.getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }

            // Shuffle choices leave handled false, so the base class also sees the item after the
            // mode changes.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                this.setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            // Repeat choices apply only with a playlist loaded; otherwise they go on to the base
            // class.
            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved first so refreshPlaylistAdapter can scroll back to
                // it when the expanded playlist arrives.
                this.saveListPosition();
                this.startPlaylistExpansion();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio537421");
                handled = true;
                break;

            case R.id.stop:
                if(this.audioService != null)
                {
                    // Stop goes through an intent to the service rather than a direct call.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when the service's playlist is the same playlist as ours; most bar updates are
        // skipped when this is false.
        return this.audioService != null && playlist != null && playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Each entry's item id is the row position and its group id is the action;
        // onContextItemSelected reads both back.
        if(playlist != null)
        {
            if(playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);
                if(item != null)
                {
                    // The track-info entry exists only when the row has an item; otherwise a
                    // generic header is used.
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);

                // The ringtone entry also needs telephony hardware, the same check
                // startRingtoneService makes for type 1.
                if(this.ringtoneAllowed && this.hasPhoneService())
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                if(this.notificationAllowed)
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                if(this.alarmAllowed)
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                if(this.shareAllowed)
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The row position is carried as the item id; -1 goes straight to the base class.
        int position = menuItem.getItemId();

        if(position != -1)
        {
            switch(menuItem.getGroupId())
            {
                // Ringtone, notification and alarm first need WRITE_SETTINGS; if granted, the
                // storage check follows directly, else the settings screen is opened and
                // onActivityResult continues the same request.
                case 1:
                    if(this.ringtoneAllowed)
                    {
                        if(canWriteSettings())
                            this.requestStoragePermission(1, position);
                        else
                            this.requestWriteSettingsPermission(1, position);
                    }
                    break;

                case 2:
                    if(this.notificationAllowed)
                    {
                        if(canWriteSettings())
                            this.requestStoragePermission(2, position);
                        else
                            this.requestWriteSettingsPermission(2, position);
                    }
                    break;

                case 3:
                    if(this.alarmAllowed)
                    {
                        if(canWriteSettings())
                            this.requestStoragePermission(3, position);
                        else
                            this.requestWriteSettingsPermission(3, position);
                    }
                    break;

                case 4:
                    if(this.shareAllowed)
                    {
                        String shareMessage = "";
                        Intent shareIntent = null;

                        // Share builds text for the chosen row rather than the playing track,
                        // falling back to the app name if the text is empty.
                        if(this.playlist != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if(audioItem != null)
                            {
                                shareMessage = this.buildShareText(audioItem);
                                if(shareMessage.length() == 0)
                                    shareMessage = this.getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if(shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;

                case 6:
                    if(playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if(item != null)
                        {
                            // Opening dialog 3 makes onPrepareDialog start the lookup for this
                            // pending item.
                            pendingTrackInfo = item;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if(playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);

                        // Only downloadable, non-live items can be cached and then played.
                        if(item != null && item.isDownloadable() && !item.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(). Otherwise intents that differ only in
                            // extras would resolve to the same PendingIntent and carry stale
                            // extras.
                            int playCode = RequestCodes.next();
                            Playlist p = playlist;
                            String title = item.title;

                            // The play intent carries the track, player type, playlist id, manager
                            // action prefix and title, so the service can start this track when
                            // the download finishes, without the activity.
                            Intent intent = new Intent("syvito.somaligabay.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", position);
                            intent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                            if(p != null)
                                intent.putExtra("syvito.somaligabay.extra.PLAYLIST_ID", p.id);
                            intent.putExtra("syvito.somaligabay.extra.PLAYLIST_MANAGER_PREFIX", Audio537421_PlaylistManager.getActionPrefix());

                            if(title != null && !title.isEmpty())
                                intent.putExtra("syvito.somaligabay.extra.TITLE", title);

                            // A wrapped manager load intent for the same JSON file goes along too,
                            // so the service can reload the playlist itself.
                            Intent loadIntent = Audio537421_PlaylistManager.createLoadIntent(this, "Audio537421_playlist.json");
                            intent.putExtra("syvito.somaligabay.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, playCode, intent, 0);
                            if(pendingIntent != null)
                            {
                                // With the cache service bound it is called directly; otherwise a
                                // DOWNLOAD intent starts it with the autoplay intent attached.
                                if(audioCacheService != null)
                                    audioCacheService.downloadFile(item.uri, false, true, pendingIntent);
                                else
                                {
                                    Intent cacheIntent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("syvito.somaligabay.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio537421");
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case 12:
                    if(playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);

                        // Download-only: same eligibility rule as group 11, but no autoplay
                        // intent.
                        if(item != null && item.isDownloadable() && !item.type.isLiveStream())
                        {
                            if(audioCacheService != null)
                                audioCacheService.download(item.uri);
                            else
                            {
                                Intent cacheIntent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("syvito.somaligabay.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if(playlist != null && audioCacheService != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if(item != null)
                            audioCacheService.cancelDownload(item.uri);
                    }
                    break;

                case 14:
                    this.playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio537421");
                    break;

                case 15:
                    this.playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio537421");
                    break;

                case 16:
                    // Pause and stop act only when the row is the service's current track on this
                    // same playlist.
                    if(audioService != null && playlist != null)
                    {
                        Playlist p = audioService.getPlaylist();
                        boolean needSync = this.playlist.isSamePlaylist(p) && playlist.isCurrentIndex(position);

                        if(needSync)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 17:
                    if(audioService != null && playlist != null)
                    {
                        Playlist p = audioService.getPlaylist();
                        boolean needSync = this.playlist.isSamePlaylist(p) && playlist.isCurrentIndex(position);

                        if(needSync)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 18:
                    // Resets the row's saved progress to 0. For the row the service is playing it
                    // also seeks the player to 0; the list is refreshed whenever progress was
                    // changed.
                    if(audioService != null && playlist != null)
                    {
                        Playlist p = audioService.getPlaylist();
                        boolean needSync = this.playlist.isSamePlaylist(p) && playlist.isCurrentIndex(position);
                        boolean playlistChanged = false;

                        if(needSync)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if(audioCacheService != null)
                                audioCacheService.setProgress2(playlist.getUri(position), 0);

                            playlistChanged = true;
                        }
                        else if(audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                            playlistChanged = true;
                        }

                        if(playlistChanged)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:
                    if(playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if(item != null)
                        {
                            // Deletes the cached copy, directly through the bound service or else
                            // through a DELETE intent.
                            if(audioCacheService != null)
                                audioCacheService.deleteFile(item.uri);
                            else
                            {
                                Intent cacheIntent = new Intent("syvito.somaligabay.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("syvito.somaligabay.extra.FROM_URI", item.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Stores the request before asking, because the result arrives later in
     * onRequestPermissionsResult with only the request code. Once storage access is granted,
     * request codes map to ringtone types 1 to 1, 2 to 2 and 3 to 4.
     */
    private void requestStoragePermission(int requestCode, int position)
    {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = position;

        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, the request is made only after the user
            // confirms the dialog; declining or cancelling clears the pending request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch(which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio537421.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
        else
        {
            switch(requestCode)
            {
                case 1: // Ringtone
                    startRingtoneService(position, 1);
                    break;

                case 2: // Notification
                    startRingtoneService(position, 2);
                    break;

                case 3: // Alarm
                    startRingtoneService(position, 4);
                    break;

                default:
                    break;
            }

            // Granted right away: the action has run, so the pending request is cleared.
            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by the button code it receives.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch(requestCode)
        {
            case 1: // Ringtone
                // If request is cancelled, the result arrays are empty.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startRingtoneService(this.permissionTrackIndex, 1);
                break;

            case 2: // Notification
                // If request is cancelled, the result arrays are empty.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startRingtoneService(this.permissionTrackIndex, 2);
                break;

            case 3: // Alarm
                // If request is cancelled, the result arrays are empty.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startRingtoneService(this.permissionTrackIndex, 4);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, granted or not, so a later result cannot act on an old
        // request.
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user allows this app to change system
                        // settings; the result comes back to onActivityResult under request code
                        // 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:syvito.somaligabay"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };

        String message = this.getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, listener, cancelListener);
    }

    private boolean canWriteSettings()
    {
        // From API 23 WRITE_SETTINGS is a special permission checked at run time; below that it
        // counts as granted.
        if(Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);

        return true;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // Fields are cleared at once, while dialog changes are posted to the main thread, since
        // this can be called from a lookup task callback.
        trackInfoTask = null;
        pendingTrackInfo = null;

        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    // info is compared by reference with ShoutcastInfo.empty(); non-empty info
                    // adds the song title after two line breaks and a five-line status block.
                    // Example: title "Radio" and song "Live Set" give "Radio", a blank line, then
                    // "Live Set".
                    if(info != null && info != ShoutcastInfo.empty())
                    {
                        String propValue = System.getProperty("line.separator");

                        if(info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + propValue + propValue + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // A status other than 0 is shown as online.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + propValue +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + propValue +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + propValue +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + propValue +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream and failed lookups have no artist, album or year; empty strings hide
                    // those sections in onPrepareDialog.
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

    private boolean isDifferentFromLastHtml(String html)
    {
        // A null string counts as not different.
        if(html != null && !html.equals(lastBadHtml))
            return true;

        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch(id)
        {
            case 2: // Track Info
                // The view is inflated anew for each dialog and kept in a field, so
                // onPrepareDialog and onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: // Getting Track Info
                ProgressDialog d = new ProgressDialog(this);
                d.setMessage(this.getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                // Cancelling the progress dialog also cancels the lookup, so a late result does
                // not open the info dialog.
                d.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = d;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Fills each section; heading, divider and text are hidden together when the value is null
        // or empty.
        if(id == 2) // Track Info
        {
            if(this.showingTrackInfo && this.trackInfoView != null)
            {
                TextView textView;
                View labelView;
                View lineView;

                textView = this.trackInfoView.findViewById(R.id.title_text);
                if(textView != null)
                {
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                        textView.setText(this.trackInfoTitle);
                    else
                        textView.setText(this.getString(R.string.track_has_no_title));
                }

                labelView = this.trackInfoView.findViewById(R.id.artist_heading);
                lineView = this.trackInfoView.findViewById(R.id.artist_line);
                textView = this.trackInfoView.findViewById(R.id.artist_text);

                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                {
                    if(labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(labelView != null)
                        labelView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }

                labelView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = this.trackInfoView.findViewById(R.id.album_text);

                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                {
                    if(labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(labelView != null)
                        labelView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }

                labelView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = this.trackInfoView.findViewById(R.id.year_text);

                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                {
                    if(labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(labelView != null)
                        labelView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }

                labelView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = this.trackInfoView.findViewById(R.id.shoutcast_text);

                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if(labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(labelView != null)
                        labelView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }

                labelView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = this.trackInfoView.findViewById(R.id.description_text);

                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                {
                    if(labelView != null)
                        labelView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog's layout, when the
                            // description has its height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if(labelView != null)
                        labelView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if(id == 3) // Getting Track Info
        {
            final AudioItem item = this.pendingTrackInfo;
            if(item != null)
            {
                // Live streams use a stream status lookup, unless the uri matches the last
                // recorded failure, in which case the dialog opens at once with empty info.
                if(item.type.isLiveStream())
                {
                    if(this.isDifferentFromLastHtml(item.uri))
                    {
                        this.pendingTrackInfo = item;

                        StreamInfoTask.ResultCallback listener = new StreamInfoTask.ResultCallback()
                        {
                            @Override
                            public final void onResult(final ShoutcastInfo info)
                            {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public final void onError(String html, int code)
                            {
                                // Only error codes -3 and -1 record the string, so other failures
                                // are tried again on the next request.
                                if(code == -3 || code == -1)
                                    lastBadHtml = html;
                            }
                        };

                        trackInfoTask = new StreamInfoTask(listener);
                        ((StreamInfoTask)(trackInfoTask)).execute(item.uri);
                    }
                    else
                        showTrackInfo(item, ShoutcastInfo.empty());

                    return;
                }

                this.pendingTrackInfo = item;

                // Shared by the asset and the remote metadata task
                TrackInfoListener listener = new TrackInfoListener()
                {
                    @Override
                    public final void onTrackInfo(final TrackInfo metadata)
                    {
                        // A null result still opens the dialog, showing only the item's title and
                        // description.
                        if(metadata == null)
                        {
                            showTrackInfo(item, null);
                            return;
                        }

                        trackInfoTask = null;
                        pendingTrackInfo = null;

                        if(handler != null)
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    String title = metadata.title;
                                    // Falls back to the playlist title when the file's title is
                                    // missing or empty.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoArtist = metadata.artist;
                                    trackInfoAlbum = metadata.album;
                                    trackInfoYear = metadata.year;

                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;

                                    removeDialog(3);
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                    }
                };

                // Assets are opened from inside the playlist folder. Example: folder
                // "Audio537421/playlist_17" and uri "a.mp3" open "Audio537421/playlist_17/a.mp3";
                // an empty folder uses the uri alone.
                if(item.isAsset())
                {
                    trackInfoTask = new AssetInfoTask(listener);

                    try
                    {
                        String uri = item.uri;
                        String playlistFolder = playlist != null ? playlist.folder : null;
                        if(playlistFolder != null && !"".equals(playlistFolder))
                            uri = playlistFolder + "/" + uri;

                        ((AssetInfoTask)(trackInfoTask)).execute(getAssets().openFd(uri));
                    }
                    catch(IOException ex)
                    {
                        // If the asset cannot be opened the progress dialog is removed and a
                        // title-only dialog is shown instead.
                        ex.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfo = null;
                        if(handler != null)
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    showTrackInfo(item, null);
                                }
                            });
                    }
                    return;
                }

                // Everything else is looked up from its uri by a remote task.
                trackInfoTask = new RemoteInfoTask(listener);
                ((RemoteInfoTask)(trackInfoTask)).execute(item.uri);
            }
            else
            {
                // No pending item, for example after recreation without one: the progress dialog
                // is removed on a later main-thread pass instead of inside this prepare call.
                if(handler != null)
                    handler.post(new Runnable()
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case 50:
                // resultCode is not consulted; the permission is checked again directly.
                if(canWriteSettings())
                {
                    // Retry action requiring write settings
                    if(this.permissionRequestCode != -1 && permissionTrackIndex != -1)
                        this.requestStoragePermission(this.permissionRequestCode, this.permissionTrackIndex);
                }
                else
                {
                    // No write permission, clear pending permission request
                    this.permissionRequestCode = -1;
                    this.permissionTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService()
    {
        // Counts as having phone service when no TelephonyManager is returned; otherwise
        // PHONE_TYPE_NONE means none.
        boolean hasService = true;
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        if(telephonyManager != null)
            hasService = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return hasService;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item at the position, not a
     * live stream, and phone service only for type 1. The first failing check shows its toast and
     * nothing is started.
     */
    private void startRingtoneService(int position, int type)
    {
        if(isExternalStorageMounted())
        {
            if(playlist != null)
            {
                AudioItem item = null;
                if(playlist.isValidIndex(position))
                    item = playlist.getItem(position);

                if(item != null)
                {
                    if(!item.type.isLiveStream())
                    {
                        if(this.hasPhoneService() || type != 1)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("syvito.somaligabay.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Only 1, 2 and 4 are valid; startRingtoneService gets these only from the request-code
     * mappings, and any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String name = "";
        switch(ringtoneType)
        {
            case 1:
                name = this.getString(R.string.ringtone);
                break;

            case 2:
                name = this.getString(R.string.notification_sound);
                break;

            case 4:
                name = this.getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (album, artist, year)" with missing parts left out, adds the uri after a space
     * when shareable, and wraps the result in listening_to. Example: title "Song", no album,
     * artist "Band", year "1999" gives "Song (Band, 1999)". An empty title uses the uri alone.
     */
    private String buildShareText(AudioItem item)
    {
        String shareText = "";
        String trackTitle;
        boolean hasAlbum;
        boolean hasArtist;
        boolean hasYear;
        String album;
        String artist;
        String year;

        if(item != null)
        {
            trackTitle = item.title;
            if(trackTitle != null && trackTitle.length() > 0)
            {
                album = item.album;
                artist = item.artist;
                year = item.year;

                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;

                if(hasAlbum || hasArtist || hasYear)
                {
                    trackTitle += " (";

                    if(hasAlbum)
                    {
                        trackTitle += album;

                        if(hasArtist)
                            trackTitle += ", " + artist;

                        if(hasYear)
                            trackTitle += ", " + year;
                    }
                    else if(hasArtist)
                    {
                        trackTitle += artist;
                        if(hasYear)
                            trackTitle += ", " + year;
                    }
                    else if(hasYear)
                        trackTitle += year;

                    trackTitle += ")";
                }

                shareText = trackTitle;

                if(item.hasShareableUri())
                {
                    if(shareText.length() > 0)
                        shareText += " ";

                    shareText += item.uri;
                }
            }
            else
            {
                String url = item.uri;
                if(url != null && url.length() > 0)
                    shareText = item.uri;
            }
        }

        // Always formatted, even when the text is empty, for example for a null item.
        shareText = this.getString(R.string.listening_to, shareText);
        return shareText;
    }

    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            Intent intent;
            int viewId = view.getId();
            if(viewId == R.id.play)
            {
                if(audioService != null)
                {
                    // Play hands the service the current playlist and starts at its current index,
                    // or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio537421");
                }
            }
            else if(viewId == R.id.pause)
            {
                if(audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if(viewId == R.id.stop)
            {
                if(audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if(viewId == R.id.prev)
            {
                // When the service is playing this playlist, previous and next go to the service.
                // Otherwise only the local index moves and the list redraws, so the highlighted
                // row changes without starting playback.
                if(this.isPlayingThisPlaylist())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else if(playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if(viewId == R.id.next)
            {
                if(this.isPlayingThisPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if(playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if(viewId == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                ShuffleMode shuffleMode = getShuffleMode();

                if(shuffleMode == ShuffleMode.SEQUENTIAL)
                    this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                else
                    this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
            else if(viewId == R.id.indicator_repeat)
            {
                RepeatMode repeatMode = getRepeatMode();

                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch(repeatMode)
                {
                    case OFF:
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    private void startRefreshSpinner()
    {
        // If the menu item does not exist yet, the request is remembered and onCreateOptionsMenu
        // starts the spinner.
        if(this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else
            this.startProgressWhenReady = true;
    }

    private void stopRefreshSpinner()
    {
        if(this.refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);

        this.startProgressWhenReady = false;
    }

    // Reconciles the cache entries of the playlist with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; every step reads the activity's services and playlist
         * through it.
         */
        Audio537421 owner;

        @Override protected final void onCancelled()
        {
        }

        @Override protected final void onPostExecute(Object obj)
        {
            Boolean result = (Boolean)obj;
            // The list is redrawn only when a cache entry changed and the task was not cancelled.
            if(!this.isCancelled() && result.booleanValue() && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override protected final Object doInBackground(Object[] args)
        {
            Playlist currentPlaylist = owner.playlist;
            boolean fileStatusChanged = false;

            // Needs both a playlist and a bound cache service; the loop stops early if onStop
            // cancels the task.
            if(currentPlaylist != null && owner.audioCacheService != null)
            {
                boolean cacheEnabled = NetworkState.isCacheAllowed();
                boolean downloadEnabled = NetworkState.isAvailable();

                if(owner.audioService != null)
                {
                    // When another playlist is playing, currentItem is AudioItem.empty(), which is
                    // compared against every row below.
                    boolean isPlayingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    for(int itemCount = owner.playlist.size(), i=0; i < itemCount && !this.isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if(item != null)
                        {
                            String fileName = item.uri;
                            boolean isPlayingItem = item.isSameTrack(currentItem);

                            if(owner.audioCacheService.hasEntry(fileName))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem(fileName);
                                // A retained entry whose file is missing or whose cache is
                                // disallowed loses retain. An unretained DOWNLOADED entry becomes
                                // retained when its file exists, or goes back to NONE otherwise.
                                if(cacheItem.retain)
                                {
                                    if(!(cacheEnabled && owner.isCached(cacheItem.fileName)))
                                    {
                                        // Cache is disabled or file is missing, so fix it up
                                        owner.audioCacheService.setRetain(fileName, false);
                                        fileStatusChanged = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if(cacheEnabled && owner.isCached(cacheItem.fileName))
                                        owner.audioCacheService.setRetain(fileName, true);
                                    else
                                        owner.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);

                                    fileStatusChanged = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads restart once the network is available; an entry
                                // marked playing or streaming that is not the service's current
                                // track here is reset to STOPPED.
                                if(downloadEnabled && status == CacheItem.CacheState.QUEUED)
                                {
                                    if(item.isDownloadable() && !item.type.isLiveStream())
                                        owner.audioCacheService.download(item.uri);
                                }
                                else if(status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                {
                                    if(!isPlayingThisPlaylist || !isPlayingItem)
                                    {
                                        owner.audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                        fileStatusChanged = true;
                                    }
                                }
                            }

                            // The row for the track the service is playing gets STREAMING, PLAYING
                            // or PAUSED from the player's live state.
                            if(isPlayingThisPlaylist && isPlayingItem)
                            {
                                if(owner.audioService.isPlaying())
                                {
                                    if(owner.audioService.isStreaming())
                                        owner.audioCacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
                                    else
                                        owner.audioCacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                                    fileStatusChanged = true;
                                }
                                else if(owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                                    fileStatusChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the player only the retain and downloaded fixes run; play states are
                    // left as they are.
                    for(int itemCount = owner.playlist.size(), i=0; i < itemCount && !this.isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if(item != null)
                        {
                            String fileName = item.uri;
                            if(owner.audioCacheService.hasEntry(fileName))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem(fileName);
                                if(cacheItem.retain)
                                {
                                    if(!(cacheEnabled && owner.isCached(cacheItem.fileName)))
                                    {
                                        // Cache is disabled or file is missing, so fix it up
                                        owner.audioCacheService.setRetain(fileName, false);
                                        fileStatusChanged = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if(cacheEnabled && owner.isCached(cacheItem.fileName))
                                        owner.audioCacheService.setRetain(fileName, true);
                                    else
                                        owner.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);

                                    fileStatusChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if(owner.playlist != null)
            {
                AudioCacheService service = owner.audioCacheService;
            }

            return Boolean.valueOf(fileStatusChanged);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and a file at the path the service
     * gives for it.
     */
    private boolean isCached(String fileName)
    {
        if(this.audioCacheService == null)
            return false;

        if(fileName != null && fileName.length() > 0)
            return new File(this.audioCacheService.getFilePath(fileName)).exists();

        return false;
    }

    /**
     * When the service holds a different version of the same playlist, its current track carries
     * over into the new one. The service's index is kept if its item still matches the playing
     * item, else the playing item is searched in the new list by equality, then by uri. Example:
     * service index 4 no longer matching, playing item found at 2, gives new index 2; not found
     * gives -1, which leaves the index unchanged. The player state is copied, and the service then
     * gets the new playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();
            if(current != null)
            {
                // At the shown call sites playlist already refers to newPlaylist, so this compares
                // the service's list with the new one.
                if(!current.isEqualTo(playlist))
                {
                    // The service is playing some other playlist: leave it alone.
                    if(!current.isSamePlaylist(newPlaylist))
                        return;

                    int i = current.getCurrentIndex();
                    if(i == -1 || !AudioItem.areSame(current.getItem(i), audioService.getCurrentItem()))
                    {
                        AudioItem chosenItem = audioService.getCurrentItem();
                        if(chosenItem != null)
                        {
                            i = newPlaylist.indexOf(chosenItem);
                            if(i == -1)
                                i = newPlaylist.indexOfUri(chosenItem.uri);
                        }
                        else
                            i = -1;
                    }

                    if(newPlaylist.isValidIndex(i))
                        newPlaylist.setCurrentIndex(i);
                }

                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private static String formatTime(int position)
    {
        return TimeFormatter.format(position);
    }

    // Fixed switches; callers ignore or pass on their constant results
    private static boolean isUiRefreshEnabled()
    {
        return true;
    }

    private static boolean isSeekBarLoggingEnabled()
    {
        return false;
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return true;
    }

    private static boolean isCacheSyncEnabled()
    {
        return false;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("syvito.somaligabay.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("syvito.somaligabay.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean bool;

            if("syvito.somaligabay.Audio537421.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: true when the service exists and
                // either has no playlist or has the same one as the old local list. Example:
                // service null gives false, service with no playlist gives true, service on
                // another playlist gives false.
                bool = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio537421_PlaylistManager.getCurrentPlaylist();
                if(p != null)
                {
                    // The stored modes override whatever the loaded file held, and the result is
                    // saved back so the file matches.
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    Audio537421.this.savePlaylist();

                    if(bool)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    isUiRefreshEnabled();
                    refreshPlaybackUi();
                    isSeekBarLoggingEnabled();

                    if(audioService != null)
                    {
                        if(isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                            startBlinking();
                    }

                    isCacheSyncEnabled();
                }
            }
            else if("syvito.somaligabay.Audio537421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist: expand it from the source instead.
                startPlaylistExpansion();
            }
            else if("syvito.somaligabay.Audio537421.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                bool = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio537421_PlaylistManager.getCurrentPlaylist();
                if(p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if(bool)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    isCacheSyncEnabled();
                }

                // Stopped even when the manager returned no playlist.
                stopRefreshSpinner();
            }
            else if("syvito.somaligabay.Audio537421.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("syvito.somaligabay.Audio537421.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    // The status extra must be a PlaylistStatus constant name; only an expansion
                    // error changes the UI, by stopping the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus)
                    {
                        case ERROR_SAVING:
                            return;

                        case ERROR_LOADING:
                            return;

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

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this activity's playlist.
            if(!isPlayingThisPlaylist())
                return;

            if("syvito.somaligabay.broadcast.STATE_CHANGED".equals(action))
            {
                String value = intent.getStringExtra("syvito.somaligabay.extra.STATE");
                intent.getIntExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);

                switch(AudioService.PlaybackState.valueOf(value))
                {
                    case Stopped:
                        // The seek bar is looked up again here because onStop may have cleared it.
                        if(seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        setPlayPauseVisible(false);
                        stopBlinking();
                        // Stop clears a real title but leaves the no_track text as it is.
                        if(statusText != null)
                        {
                            if(!statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        setPlayPauseVisible(true);
                        stopBlinking();
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        isUiRefreshEnabled();
                        // A full refresh reads duration and position and starts progressUpdater.
                        refreshPlaybackUi();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;

                    case Paused:
                        setPlayPauseVisible(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if("syvito.somaligabay.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are dropped until refreshPlaybackUi has found the seek bar.
                if(seekBar != null)
                {
                    int position = intent.getIntExtra("syvito.somaligabay.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
                else
                    isSeekBarLoggingEnabled();
            }
            else if("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingTextEnabled();
                String value = intent.getStringExtra("syvito.somaligabay.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While stopped, a real text is blanked unless the
                // title already shows no_track. Example: stopped with title "Song A" and new text
                // "Song B" gives an empty title.
                if(value != null && value.length() != 0)
                {
                    if(audioService != null)
                    {
                        if(audioService.getState() == AudioService.PlaybackState.Stopped)
                        {
                            if(statusText != null)
                            {
                                if(!statusText.equals(getString(R.string.no_track)))
                                    value = "";
                            }
                        }
                    }
                }
                else
                    value = getString(R.string.no_track);

                setTrackTitle(value);
            }
            else if("syvito.somaligabay.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("syvito.somaligabay.broadcast.ERROR".equals(action))
            {
                String value = intent.getStringExtra("syvito.somaligabay.extra.ERROR_MESSAGE");
                if(value != null)
                    setTrackTitle(value);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheSyncEnabled();
        }
    }

    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            // One toast is reused, so repeated taps change its text rather than queuing new
            // toasts.
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String value)
    {
        if(timeTotalView == null)
        {
            timeTotalView = this.findViewById(R.id.time_total);
        }
        if(timeTotalView != null)
            timeTotalView.setText(value);
    }

    private void setCurrentTimeText(String value)
    {
        if(timeCurrentView == null)
        {
            timeCurrentView = this.findViewById(R.id.time_current);
        }
        if(timeCurrentView != null)
            timeCurrentView.setText(value);
    }

    private void setTrackTitle(String value)
    {
        // statusText is updated even when the view is missing, so saved state and the no_track
        // checks still see the latest text.
        this.statusText = value;

        if(trackTitleView == null)
        {
            trackTitleView = this.findViewById(R.id.track_title);
        }
        if(trackTitleView != null)
            trackTitleView.setText(value);
    }

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Reschedules itself every 1000 ms on the seek bar while the service plays; it stops
            // once playback stops or onStop has cleared seekBar.
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 sets the time text to "0:00".
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                    return;
                }

                isSeekBarLoggingEnabled();
            }
        }
    };

    private void refreshPlaybackUi()
    {
        // Looked up on every call, since onStop clears the cached field.
        seekBar = findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            // The bar is live only when the service is playing this playlist; otherwise everything
            // is reset to zero and "no track".
            if(audioService != null && this.isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if(audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // Keeps the shown title only when the view is cached and shows real text;
                    // otherwise it takes the service's now-playing text. Example: after playTrack
                    // clears trackTitleView, the new track's text is shown.
                    if(!(this.trackTitleView != null && this.statusText != null && !this.statusText.equals(this.getString(R.string.no_track))))
                        this.setTrackTitle(audioService.getNowPlayingText());

                    int progress = audioService.getCurrentPosition();
                    if(progress != -1)
                    {
                        seekBar.setProgress(progress);
                        this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    // A duration of -1 shows "0:00".
                    if(duration != -1)
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    else
                        this.setTotalTimeText("0:00");

                    if(this.audioService.isPlaying())
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only drags by the user seek, and only while this playlist plays;
                        // progress set by code is ignored.
                        if(fromUser && audioService != null)
                        {
                            if(isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                });

                // setPlayPauseVisible checks again that this playlist is the one playing.
                this.setPlayPauseVisible(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                this.setPlayPauseVisible(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");

                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Each tick flips the current-time view between visible and invisible; ticks do nothing until
     * that view has been looked up.
     */
    private Blinker blinkTimer = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if(timeCurrentView != null)
            {
                if(blinkOn)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);

                blinkOn = !blinkOn;
            }
        }
    });

    private void startBlinking()
    {
        if(this.blinkTimer != null)
            this.blinkTimer.start();
    }

    /**
     * Stopping also forces the time text back to visible, so it is not left hidden mid-blink.
     */
    private void stopBlinking()
    {
        if(this.blinkTimer != null)
        {
            if(this.timeCurrentView != null)
            {
                this.blinkTimer.stop();
                this.timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // The manager reads the shared JSON file, with the max age given, and answers with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("syvito.somaligabay.Audio537421.PlaylistManager.action.LOAD", null, this, Audio537421_PlaylistManager.class);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio537421_playlist.json");
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("syvito.somaligabay.Audio537421.PlaylistManager.action.SAVE", null, this, Audio537421_PlaylistManager.class);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio537421_playlist.json");
        // The playlist is handed to the manager through its static current-playlist slot before
        // the save intent is sent.
        Audio537421_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    private void setPlayPauseVisible(boolean isPlaying)
    {
        // Pause shows only while playing this playlist; in every other case play shows.
        isPlaying = isPlaying && this.isPlayingThisPlaylist();

        if(playButton == null)
            playButton = findViewById(R.id.play);
        if(playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

        if(pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    private void updateShuffleIndicator(ShuffleMode shuffleMode)
    {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if(imageButton != null)
        {
            // Shuffle keeps its icon and changes only its tint: the secondary for sequential, the
            // primary for shuffle.
            switch(shuffleMode)
            {
                default:
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        ImageView imageView;

        imageView = findViewById(R.id.indicator_repeat);
        if(imageView != null)
        {
            // OFF uses the plain icon with the secondary tint, ONE_TRACK the repeat-one icon, and
            // ALL_TRACKS the plain icon; both active modes end with the primary tint.
            switch(repeatMode)
            {
                default:
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
}
