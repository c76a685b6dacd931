/*
 * Shows one audio section's playlist in a RecyclerView with a bottom control bar, and sends play,
 * pause, seek, next, previous, shuffle and repeat requests to a bound AudioService. The playlist
 * is either built at once from string-array resources or, when Playlist.isExpandable says so,
 * obtained from Audio59225_PlaylistManager. That manager loads, expands and saves the playlist in
 * the background and reports back through local broadcasts that PlaylistManagerReceiver applies.
 * AudioServiceReceiver copies the service's state, position and now-playing text into the
 * controls, but only while isPlayingCurrentPlaylist finds the service on this activity's own
 * playlist. Binding and receiver registration happen in onStart and are undone in onStop, and row
 * context menus lead to track info dialogs, cache actions, sharing and setting a track as a
 * ringtone, notification or alarm sound after permission checks.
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

/**
 * onCreate registers this instance as the click listener of the transport and mode buttons, and
 * updateAdapter passes it to PlaylistAdapter for row clicks and row context menus, so onClick,
 * onItemClick and onCreateContextMenu are where user input arrives.
 */
public class Audio59225 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable is its only
     * caller here and asks it about the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Holds the last swatch colour that onToolbarSwatchReady received other than -1, the same
     * colour it paints behind the music controls.
     */
    private int swatchColor;
    /**
     * Last text handed to setTrackTitle. It is saved in the instance state and restored in
     * onCreate, and refreshControls and AudioServiceReceiver compare it with the no_track string
     * to decide whether the title should be overwritten or blanked.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference, and its
     * onPostExecute redraws nothing once cancelled.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog for dialog 2; onPrepareDialog
     * fills it and onSaveInstanceState reads the scroll offset of its ScrollView.
     */
    private View trackInfoView;
    /**
     * This field and the trackInfo strings below hold what dialog 2 shows. They are written when a
     * metadata fetch finishes, saved in onSaveInstanceState and read back in onCreate, so a
     * recreated activity can show the same dialog contents again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being fetched for dialog 3. The cancel listener and the result paths
     * set it back to null, and a non-null value saved across recreation makes onCreate treat track
     * info as pending.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Persisted under the "LastBad7Html" key; isDifferentHtml compares a live stream URL with it,
     * and an equal URL skips the stream stats request.
     */
    volatile String lastHtml;
    /**
     * True when Playlist.isExpandable reports that the playlist must come from
     * Audio59225_PlaylistManager rather than straight from resources. It gates saving in onStop
     * and reloading in onRestart, and survives recreation.
     */
    private boolean playlistExpandable;
    /**
     * When set, the service connection and updateAdapter start track 0 once both the playlist and
     * the service are available, then clear it; onCreate resets it to false.
     */
    private boolean pendingAutoPlay;
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, assigned only while onCreateOptionsMenu keeps it. showRefreshAction
     * and hideRefreshAction expand or collapse its action view, and treat null as a menu that is
     * not built yet.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh progress request made while refreshItem was still null, so
     * onCreateOptionsMenu can replay it once the item exists; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment dialog 2 opens with fresh data until its OK button or a cancel clears
     * it; onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private MetadataLoader infoLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not looked up yet; onCreate fills it from AppInfo.getAppId, and the share paths
     * pass it to AppInfo.getAppName.
     */
    int themeId = -1;
    /**
     * Together with pendingRequestType, remembers a ringtone request that is waiting on a
     * permission. This field holds the menu group (1 ringtone, 2 notification, 3 alarm) and
     * pendingRequestType holds the track index; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused for every later message.
     */
    private Toast toast = null;
    /**
     * Both colours start at the same value and are replaced by applyToolbarColors. accentColor
     * tints active controls, and dimColor tints the shuffle and repeat indicators while their mode
     * is off.
     */
    private int accentColor = 0xdfffffff;
    private int dimColor = 0xdfffffff;
    /**
     * serviceBound is true from onServiceConnected until an unbind or a disconnect. bindPending
     * marks that bindService was already called, so onStart does not bind a second time while the
     * connection is still on its way; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;
    /**
     * Flipped on every blinker tick, so the current time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper; metadata callbacks send their dialog work through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on first creation; -1
     * means none. It is consumed once, by updateAdapter or onServiceConnected, whichever first has
     * both the playlist and the service.
     */
    private int autoPlayTrack = -1;
    /**
     * Binding callbacks for AudioService. On connect this caches the service, brings the controls
     * up to date and reconciles the playlists: the service's copy wins when it holds the same
     * playlist, otherwise the service is given this activity's playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // ServiceBinder carries the service in serviceRef; the instance is read once here and
            // kept in audioService for all later calls.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;

            // Runs before the playlist reconciliation below, so the controls first show whatever
            // the service was already playing.
            refreshControls();

            // A paused service that is still on this playlist is shown by blinking the current
            // time, the same cue that PlaylistManagerReceiver and AudioServiceReceiver give.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A null or empty service playlist counts as none at all, so the else branch hands
                // over this activity's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's own instance means the list, its current index
                        // and its player state are the ones the service is actually playing from,
                        // and the adapter is switched to that instance too.
                        playlist = servicePlaylist;

                        audioService.startPosition = 0;

                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had nothing queued, so it takes this playlist; play, next and
                    // previous requests sent afterwards then act on these tracks.
                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;

                    audioService.setAutoResume(false);
                }

                // A launch-intent track has priority over pendingAutoPlay. Both are cleared after
                // use, so a later reconnect, for example after onStop and onStart, does not
                // restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);

                    pendingAutoPlay = false;
                }
            }

            // The buttons are updated last because getShuffleMode and getRepeatMode can fall back
            // to the service, which only exists from this point.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Binding callbacks for AudioCacheService. On connect it keeps the service reference, calls
     * selectFile with the shared cache file name and then mergeAndDelete with this section's own
     * file name, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio59225_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // infoLoader is dropped along with the cache connection.
            infoLoader = null;
        }
    };
    /**
     * Each tick flips the current time between visible and invisible while playback is paused;
     * stopBlink halts it and leaves the view visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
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
     * Polls the service once a second while it plays. It re-posts itself only when isPlaying is
     * true, so pausing or stopping ends the loop until refreshControls starts it again, and a
     * seekBar nulled by onStop ends it at the next tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // -1 means the service has no position; SeekBar clamps the -1 progress to its
                    // minimum and the time text falls back to 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio59225.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Lower-cases the activity type to build the event name, which gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio59225_activity_title);
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    public String[] getParentClassNamesArray() {
        // Class names of parent activities come from a string-array resource rather than from
        // code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the views, restores dialog and menu state from the bundle, then picks one of three
     * ways to get a playlist: wait for a PlaylistManager job already running, ask the manager to
     * load an expandable playlist, or build a fixed playlist from resource arrays right away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager is fetched first because onStart registers all three
        // receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio59225_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        
        if (stub != null) {
            // The controls layout replaces the stub; NO_ID keeps whatever id the music_controls
            // layout gives its root instead of overriding it.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflatedLayout = stub.inflate();
            
            if (inflatedLayout == null) {
                stub.setVisibility(View.GONE);
            }
        }

        
        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often; the other buttons only need their click listener.
        if (playButton == null) {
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
        
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes never change its own size, so
        // item updates skip a relayout of the list itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (themeId == -1) {
            themeId = AppInfo.getAppId(this);
        }
        
        // True when a track info dialog was open or was still being fetched before recreation; it
        // makes loadPlaylist below receive 0 instead of one day.
        boolean trackInfoPending;
        
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            // showingTrackInfo keeps only the saved flag; a pending fetch found below raises
            // trackInfoPending alone.
            showingTrackInfo = trackInfoPending;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                trackInfoPending = true;
            }
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            // The saved title is written back at once, so the controls show it before the service
            // connects.
            statusText = savedInstanceState.getString("StatusText");
            
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        
        Intent intent = getIntent();
        
        // Launch extras are read only on first creation, so a rotation does not replay the
        // auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        
        // If the manager is already loading or expanding, no new request is sent; its result
        // arrives through PlaylistManagerReceiver, which onStart registers.
        if (!Audio59225_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio59225_track_types, R.array.Audio59225_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // A max age of 86,400,000 ms is one day. When a track info dialog was open or
                // pending, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Fixed playlists are built synchronously from the files, titles, descriptions and
                // types arrays under the "Audio59225/playlist_36" folder, with the modes taken
                // from the saved preferences.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                        
                expander.folder = "Audio59225" + '/' + "playlist_36";
                
                Playlist.PlaylistExpander withTracks = expander.fromResources(this, R.array.Audio59225_track_files,
                        R.array.Audio59225_track_titles, R.array.Audio59225_track_descriptions,
                        R.array.Audio59225_track_types);

                withTracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                // The class name becomes the playlist id, the same id expandPlaylist gives, so
                // both ways of building tag this section's playlist alike.
                withTracks.id = getClass().getName();

                playlist = withTracks.build();
                            
                updateAdapter();
            }
        } else {
            // On recreation the restored flags are kept; they are computed afresh only on first
            // creation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio59225_track_types, R.array.Audio59225_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Restarts the refresh progress for an expansion that is already running; if the menu
            // is not built yet, the request is deferred through startProgressWhenReady.
            if (Audio59225_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        
        // Routes the hardware volume keys to the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager mgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

        Display display = mgr.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to derive the accent from the toolbar theme.
        applyToolbarColors(-1);
    }

    
    /**
     * Derives the accent and dim colours, tints the transport buttons, the title and both time
     * texts with the accent, and tints the shuffle and repeat indicators with the dim colour.
     */
    private void applyToolbarColors(int defaultAccentColor) {
        // -1 is the sentinel for deriving from the theme, so opaque white, which is -1 as an int
        // (0xFFFFFFFF), cannot be passed as an explicit accent. When the theme has no
        // toolbar_theme, accentColor keeps its previous value.
        if (defaultAccentColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            
            if (themeResId != 0) {
                Context titleTextColor = ThemeUtils.getThemedContext(this, themeResId);
                
                accentColor = ThemeUtils.getPrimaryColor(titleTextColor);
            }
        } else {
            accentColor = defaultAccentColor;
        }
        
        // dimColor equals the accent unless a toolbar theme provides a secondary colour, which is
        // derived from the accent.
        dimColor = accentColor;
        
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        
        if (themeResId != 0) {
            Context titleTextColor = ThemeUtils.getThemedContext(this, themeResId);
            
            dimColor = ThemeUtils.getSecondaryColor(titleTextColor, accentColor);
        }
        
        ImageView playButton = (ImageView)findViewById(R.id.play);
        
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
          
        TextView titleText = (TextView)findViewById(R.id.track_title);
        
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }
        
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        
        if (currentTimeText != null) {
            currentTimeText.setTextColor(accentColor);
        }
        
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        // These indicators start dim; updateShuffleButton and updateRepeatButton later switch them
        // to the accent while their mode is on.
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        
        if (repeatButton != null) {
            repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        
        if (totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }
    }

    /**
     * A swatchColor of -1 means no swatch, and the controls' background is left alone; the accent
     * is recomputed either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int defaultAccentColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
                
        applyToolbarColors(defaultAccentColor);
    }
    
    /**
     * Binds to AudioService, registers the three local receivers and refreshes the controls;
     * onStop undoes each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action, and BIND_AUTO_CREATE creates the service if it
        // is not running.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent startIntent = new Intent("syvito.somaligabay.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so each start and stop pair registers it exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("syvito.somaligabay.broadcast.STATE_CHANGED");
            serviceFilter.addAction("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("syvito.somaligabay.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("syvito.somaligabay.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("syvito.somaligabay.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }
        
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("syvito.somaligabay.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("syvito.somaligabay.SetRingtoneService.ERROR");            
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);   
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("syvito.somaligabay.Audio59225.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("syvito.somaligabay.Audio59225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("syvito.somaligabay.Audio59225.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("syvito.somaligabay.Audio59225.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("syvito.somaligabay.Audio59225.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);   
            }
        }

        // On a fresh bind this runs before the service has connected, so it shows the disabled
        // no-track state until onServiceConnected refreshes again.
        refreshControls();
    }

    /**
     * Coming back from the background reloads an expandable playlist according to the manager's
     * last recorded status: EXPANDED starts a new expansion, and SAVED loads the file with a
     * one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
            AdManager.refresh();
            
            PlaylistStatus status = Audio59225_PlaylistManager.readStatus(this);
            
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

    /**
     * The list scroll position is saved on every pause, so restoreListPosition can return to it
     * after recreation or a playlist reload.
     */
    @Override
    public void onPause() {
        super.onPause();
        
        saveListPosition();

        configRetained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is saving or expanding, because expandPlaylist
        // already asks the manager to save after expanding.
        if (playlistExpandable && !Audio59225_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);

            cacheTask = null;
        }

        // Unbinds only while connected; a service that was started with startService for playback
        // keeps running after the unbind.
        if (serviceBound) {                
            unbindService(audioConnection);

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
        
        // Clearing the cached views makes refreshControls and setTrackTitle look them up again
        // after the next start, and the null seekBar ends the progressUpdater loop.
        titleView = null;
        seekBar = null;
        
        // Stops blinking with the time visible and collapses any refresh progress, since the
        // receivers that would end them are unregistered by now.
        stopBlink();
        hideRefreshAction();
    }
    
    @Override
    public void onDestroy() {        
        // Cancels any metadata fetch still running and forgets its item, so nothing is left
        // pending for this instance.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back: the pending info item, the dialog contents and scroll
     * offset, the menu flags and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while dialog 2 is open; otherwise the key is absent
        // and onCreate reads 0.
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
     * Asks Audio59225_PlaylistManager to rebuild the playlist from the resource arrays. A template
     * playlist with folder, modes and id is handed over through setCurrentPlaylist before the
     * EXPAND intent starts the service, and the manager answers with PLAYLIST_EXPANDED or ERROR,
     * which PlaylistManagerReceiver handles.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("syvito.somaligabay.Audio59225.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio59225_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.folder = "Audio59225" + '/' + "playlist_36";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio59225_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID", R.array.Audio59225_track_files);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio59225_track_titles);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio59225_track_descriptions);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio59225_track_types);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio59225_playlist.json");
        // Asks the manager to save the expanded playlist itself, which is why onStop skips its own
        // save while an expansion runs.
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * restores the saved scroll position and, if a service is bound, handles a pending auto-play.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio59225));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean same;

            if (autoPlayTrack >= 0) {
                same = playlist.isSamePlaylist(audioService.getPlaylist());

                // The launch track starts only when the service is stopped, or paused on a
                // different playlist. Example: with the service paused on this same playlist
                // nothing restarts, yet autoPlayTrack is still cleared below.
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                same = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so pendingAutoPlay needs no reset.
                return;
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Row clicks arrive with the row position; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int id) {
        if (id < 0) {
            return;
        }

        playTrack(id);
        
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio59225");
    }
    
    /**
     * Moves the playlist's current index first. Then, when the adapter has an item at that
     * position and a service is bound, it gives the service this playlist and sends a play intent
     * with the track index; without a service only the index changes.
     */
    private void playTrack(int id) {
        if (playlist != null) {
            playlist.setCurrentIndex(id);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(id) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.startPosition = 0;

            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", id);

            // Playback goes through startService, so the service keeps playing after this activity
            // unbinds in onStop.
            startService(intent);

            // Clearing titleView makes the next refreshControls replace the title with the
            // service's now-playing text, because that check treats a null titleView as stale.
            titleView = null;

            // If not yet bound, the same intent is used to bind, and refreshControls then runs
            // from onServiceConnected.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    /**
     * The shuffle and repeat modes live in this named preferences file, while the list position
     * and player state use the activity's own getPreferences file.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("syvito.somaligabay.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the local playlist and the indicator. It persists the
     * mode with a synchronous commit, so getRepeatMode reads it back at once, and shows msg when
     * that is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatButton(mode);

        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets the shuffle mode on both the local and the service playlist and shuffles when SHUFFLE
     * is chosen. A service playlist that hasSameOrder reports as matching the local one is not
     * shuffled again; any other service playlist gets its own shuffle.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleButton(mode);

        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Prefer the saved mode; otherwise fall back to the playlist's mode, then the service's, then OFF.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

        // loadSavedRepeatMode returns null only when getPlayerPreferences does, because an absent
        // key falls back to OFF, so the later branches run only in that case.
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

    private Playlist.ShuffleMode getShuffleMode() {
        // Prefer the saved mode; otherwise fall back to the playlist's mode, then the service's, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

        // As with repeat, an absent shuffle key yields SEQUENTIAL, so only null preferences reach
        // the fallbacks.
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

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null) {
            // An absent key yields OFF. valueOf throws IllegalArgumentException if the stored text
            // is not a RepeatMode name.
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(mode);
        }

        return null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null) {
            // An absent key yields SEQUENTIAL. valueOf throws IllegalArgumentException if the
            // stored text is not a ShuffleMode name.
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(mode);
        }

        return null;
    }

    /**
     * Scrolls to the index that saveListPosition stored; with nothing stored, the default 0 shows
     * the top of the list.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int topIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, and that is stored as 0.
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (topIndex == -1) {
                topIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", topIndex);

                    if (playlist != null) {
                        // The player state and current track index are stored along with the
                        // scroll position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Keeps the share item as an always-shown action only when shareMenuEnabled is set, and keeps
     * the refresh item only when needRefreshAction is set, replaying any progress request deferred
     * through startProgressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens. Any
     * shuffle mode other than SEQUENTIAL checks the on entry, and an unexpected repeat mode checks
     * off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeSubmenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeSubmenu != null) {
            SubMenu submenu = shuffleModeSubmenu.getSubMenu();

            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeId;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeId = R.id.shuffle_mode_off;
                } else {
                    shuffleModeId = R.id.shuffle_mode_on;
                }

                MenuItem item = submenu.findItem(shuffleModeId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeSubmenu = menu.findItem(R.id.repeat_mode);

        if (repeatModeSubmenu != null) {
            SubMenu submenu = repeatModeSubmenu.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId;

                switch (repeatMode) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;

                    default:
                        repeatModeId = R.id.repeat_mode_off;
                }

                MenuItem item = submenu.findItem(repeatModeId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true. The shuffle entries leave handled false, and the repeat entries
     * set it only when a playlist exists, so those cases also reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            
            // Saves the scroll position before an expansion replaces the list, so updateAdapter
            // can restore it afterwards.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio59225");
                
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.stop: {
                // Stop playing audio
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            // Prefers what the service is playing: the listening_to text around the now-playing
            // text, then the shareable URI after a space. For example, title "Song A" with URI U
            // gives the formatted text for Song A followed by " U". Without a service track it
            // uses the playlist's current item, and with no text at all it uses the app name.
            case R.id.share: {
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);

                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(sharingIntent);

                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }
    
    /**
     * True only when a service is bound, a playlist exists and isSamePlaylist matches it against
     * the service's playlist; AudioServiceReceiver, the seek bar and the prev and next buttons all
     * depend on this test.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each entry stores the row position as its item id and the action as its group id, which
     * onContextItemSelected switches on. An out-of-range position adds nothing, and the ringtone
     * entry also needs a device with telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }
    
    /**
     * Item id -1 and unknown groups go to the base class; every group handled here returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id != -1) {
            Intent intent;
            
            switch (item.getGroupId()) {
                // Track info
                case 6:
                    // Stores the item and shows dialog 3, whose onPrepareDialog starts the actual
                    // metadata fetch.
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(id);
                        
                        if (selItem != null) {
                            pendingItem = selItem;
                            showDialog(3);                            
                        }
                    }
                    
                    break;
                    
                // Download and play
                case 11:
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(id);

                        // Download and play applies only to items that are downloadable and not
                        // live streams.
                        if (selItem != null && selItem.isDownloadable() && !selItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(). Intents that differ only in extras count as
                            // equal for PendingIntent, so with a shared code the play intents of
                            // two tracks would resolve to one PendingIntent that keeps the first
                            // one's extras under flags 0.
                            int requestCode = RequestCodes.next();
                            Playlist thePlaylist = playlist;
                            String title = selItem.title;
                            // The play intent, wrapped in a PendingIntent and handed to the
                            // download, carries the track index, the playlist id, the manager's
                            // action prefix and a second PendingIntent that loads the saved
                            // playlist file.
                            Intent playIntent = new Intent("syvito.somaligabay.audio.action.PLAY", null, this,
                                    AudioService.class);
                            
                            playIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", id);
                            playIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);

                            if (thePlaylist != null) {
                                playIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_ID", thePlaylist.id);
                            }                            
                            
                            playIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio59225_PlaylistManager.getActionPrefix());
                            
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("syvito.somaligabay.extra.TITLE", title);
                            }

                            Intent intentLoadPlaylist = Audio59225_PlaylistManager.createLoadIntent(this,
                                    "Audio59225_playlist.json");
                            
                            playIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), intentLoadPlaylist, 0));

                            PendingIntent resultIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (resultIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(selItem.uri, false, true, resultIntent);
                                } else {
                                    intent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                            
                                    intent.putExtra("syvito.somaligabay.extra.FROM_URI", selItem.uri);
                                    intent.putExtra("syvito.somaligabay.extra.AUTOPLAY", true);
                                    intent.putExtra("syvito.somaligabay.extra.AUTOPLAY_INTENT", resultIntent);
                				    
                                    startService(intent);
                                }
                                        	
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio59225");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                    
                // Download
                case 12:
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(id);
                        
                        // A plain download has the same eligibility as download and play, but
                        // requests no autoplay.
                        if (selItem != null && selItem.isDownloadable() && !selItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selItem.uri);
                            } else {
                                intent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                        
                                intent.putExtra("syvito.somaligabay.extra.FROM_URI", selItem.uri);
                                intent.putExtra("syvito.somaligabay.extra.AUTOPLAY", false);
                        
                                startService(intent);
                            }
                        }
                    }

                    break;
                    
                // Cancel download
                case 13:
                    // Cancelling needs a bound cache service; otherwise nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selItem = playlist.getItem(id);
                        
                        if (selItem != null) {
                            audioCacheService.cancelDownload(selItem.uri);
                        }
                    }

                    break;

                // Play
                case 14:
                    playTrack(id);
        
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio59225");
                        
                    break;

                // Resume
                case 15:
                    playTrack(id);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio59225");
                        
                    break;
                    
                // Pause
                case 16: {
                    // Pause and stop act only when this row is the current track of the playlist
                    // the service is playing.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        
                        audioService.setAutoResume(false);
                        
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                    
                    break;
                }
                
                // Stop
                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        
                        audioService.setAutoResume(false);
                        
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                    
                    break;
                }
                
                // Rewind
                case 18: {
                    // Rewind seeks the playing track to 0 and resets its stored cache progress.
                    // For any other track only the cache progress is reset, which needs a bound
                    // cache service, and the rows redraw only if something changed.
                    boolean update = false;
                    
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                        
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(id), 0);                                    
                            }

                            update = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(id), 0);
                            update = true;
                        }
                        
                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    
                    break;
                }
                
                // Ringtone
                case 1:
                    // Each ringtone group first needs the write-settings grant. Without it,
                    // requestWriteSettings sends the user to the system screen and
                    // onActivityResult resumes with the stored type and index.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, id);
                        } else {
                            requestWriteSettings(1, id);
                        }
                    }
                    
                    break;
                    
                // Notification sound
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {                        
                            setRingtoneWithPermission(2, id);
                        } else {
                            requestWriteSettings(2, id);
                        }
                    }
                    
                    break;
                    
                // Alarm sound
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {                        
                            setRingtoneWithPermission(3, id);
                        } else {
                            requestWriteSettings(3, id);
                        }
                    }
                    
                    break;
                    
                // Delete downloaded file
                case 19:
                    if (playlist != null) {
                        AudioItem selItem = playlist.getItem(id);
                        
                        if (selItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(selItem.uri);
                            } else {
                                intent = new Intent("syvito.somaligabay.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                        
                                intent.putExtra("syvito.somaligabay.extra.FROM_URI", selItem.uri);
                        
                                startService(intent);
                            }
                        }
                    }
                    
                    break;
                    
                // Share
                case 4:
                    // Shares the chosen row rather than the current track; the text falls back to
                    // the app name when it is empty.
                    if (shareEnabled) {
                        intent = null;
                        
                        if (playlist != null) {
                            AudioItem selItem = playlist.getItem(id);
                        
                            if (selItem != null) {
                                String text = buildNowPlayingText(selItem);
                            
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                                }
                        
                                intent = new Intent(Intent.ACTION_SEND);

                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Stores the request, then needs WRITE_EXTERNAL_STORAGE. Without it, either a rationale dialog
     * comes first or the permission is requested at once, with the menu group (1, 2 or 3) as the
     * request code so onRequestPermissionsResult can tell the groups apart. With it, the ringtone
     * is set now and the pending values are cleared.
     */
    private void setRingtoneWithPermission(int ringtoneType, int id) {
        pendingRequestCode = ringtoneType;
        pendingRequestType = id;

        // Permissions were not granted
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int btnId) {
                        switch (btnId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The positive button requests the permission with the stored
                                // group as the request code; any other button, or a cancel, clears
                                // the pending request.
                                ActivityCompat.requestPermissions(Audio59225.this,
                                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;

                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });

                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);

                return;
            }
        }

        // Permissions were granted
        switch (ringtoneType) {
            // Menu group 3 maps to ringtone type 4, the value getRingtoneTypeName names as the
            // alarm sound; groups 1 and 2 keep their numbers.
            case 1:
                setRingtone(id, 1);
                break;

            case 2:
                setRingtone(id, 2);
                break;

            case 3:
                setRingtone(id, 4);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Yes and no share one listener, which tells them apart by button id; the cancel listener
     * covers the back key and taps outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener dialogListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.yes, dialogListener)
                        .setNegativeButton(android.R.string.no, dialogListener)
                        .setOnCancelListener(cancelListener)
                        .create()
                        .show();
    }

    /**
     * Maps the request code back to a ringtone type, with 3 becoming 4, and uses
     * pendingRequestType as the track index. Codes 1 to 3 are handled here and others go to the
     * base class, and the pending request is cleared on every path, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestType, 1);
                }

                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestType, 2);
                }

                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestType, 4);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Stores the request and asks the user first; the positive button opens the system
     * write-settings screen for this package with request code 50, which onActivityResult checks.
     */
    private void requestWriteSettings(int ringtoneType, int id) {
        pendingRequestCode = ringtoneType;
        pendingRequestType = id;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int btnId) {
                    switch (btnId) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:syvito.somaligabay"));
                            startActivityForResult(intent, 50);

                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingRequestType = -1;

                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
            } );
    }

    /**
     * Settings.System.canWrite exists from API 23; below that there is no runtime grant to check,
     * and true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Receives the outcome of a stream stats request. It clears the task state at once and posts
     * the UI work: remove progress dialog 3, fill the dialog fields and open dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String newline = System.getProperty("line.separator");

                    // Stats are used only when info is non-null and not the same object as
                    // ShoutcastInfo.empty(). The title then becomes the item title, two line
                    // separators and the song title, for example "Radio A", a blank line, then
                    // "Song B"; an empty song title leaves just the item title.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Online or offline depends only on whether status is non-zero; the
                        // listener counts, peak, maximum and bitrate follow, one per line.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                newline + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                newline + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                newline + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream info has no artist, album or year, so those fields are cleared and
                    // onPrepareDialog hides their sections; the scroll offset resets to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    
                    isDifferentHtml(item.uri);
                }
            } );
        }
    }

    /**
     * True only for a non-null string that differs from lastHtml, so a null URL gets no stats
     * request.
     */
    private boolean isDifferentHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the progress dialog shown while metadata is
     * fetched; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Track info
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);

                // A fresh view is inflated each time this dialog is created and kept in
                // trackInfoView for onPrepareDialog and onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog,
                                int which) {
                            // OK and cancel both clear showingTrackInfo, so a later save does not
                            // reopen the dialog after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }

            // Getting track info
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch; when no task is running
                // there is nothing to remove.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                } );

                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog. For dialog 2 it copies the stored fields into the view, and for
     * dialog 3 it starts the metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);

        switch (id) {
            case 2: {
                // Skipped while showingTrackInfo is false, which leaves the view as it was last
                // prepared.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        // A null or empty title shows the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    // Each optional section (artist, album, year, stream stats and description)
                    // shows its heading, rule line and text only when its value is non-empty, and
                    // sets all three to GONE otherwise so no blank gap remains.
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
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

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
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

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

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The saved scroll offset is applied in a post, so it runs after
                                // the new text is laid out; scrolling at once could be clamped by
                                // the previous content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                } );
                            }
                        }
                    } else {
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

                break;
            }
            
            case 3:
                final AudioItem item = pendingItem;

                if (item != null) {
                    // Live streams ask for stream stats; other items read file metadata, either
                    // from the app's assets or from the URI.
                    if (item.type.isLiveStream()) {
                        // Skip the stream stats request for a URL whose stats page already failed.
                        if (isDifferentHtml(item.uri)) {
                            pendingItem = item;

                            // On success, showTrackInfo replaces the progress dialog with the info
                            // dialog.
                            StreamInfoTask shoutcastTask = new StreamInfoTask(new StreamInfoTask.ResultCallback() {
                                @Override
                                public void onResult(ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Remembers what the failed stats request returned; onResult
                                    // then shows the dialog without stream stats.
                                    lastHtml = url;
                                }
                            } );

                            infoTask = shoutcastTask;
                            shoutcastTask.execute(item.uri);
                            return;
                        }

                        // A URL equal to lastHtml goes straight to the dialog with empty stats.
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }

                    pendingItem = item;

                    // Shared by the asset and remote tasks. A null result still shows the dialog,
                    // built from the item; otherwise the metadata fields replace the stored ones
                    // with nulls turned into empty strings, while the description always comes
                    // from the item.
                    TrackInfoListener taskListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            if (info == null) {
                                showTrackInfo(item, ShoutcastInfo.empty());
                                return;
                            }

                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        if (info != null) {
                                            trackInfoTitle = info.title != null ? info.title : "";
                                            trackInfoArtist = info.artist != null ? info.artist : "";
                                            trackInfoAlbum = info.album != null ? info.album : "";
                                            trackInfoYear = info.year != null ? info.year : "";
                                        } else {
                                            trackInfoTitle = "";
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
                                } );
                            }
                        }
                    };

                    // Asset paths are relative to the playlist folder: folder
                    // "Audio59225/playlist_36" and uri "a.mp3" open
                    // "Audio59225/playlist_36/a.mp3". A null or empty folder leaves the uri as it
                    // is.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(taskListener);

                        infoTask = assetTask;

                        try {
                            String assetPath = item.uri;
                            String plLoc = playlist != null ? playlist.folder : null;

                            if (plLoc != null && !"".equals(plLoc)) {
                                assetPath = plLoc + "/" + assetPath;
                            }

                            assetTask.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            // If the asset cannot be opened, the progress dialog is removed and
                            // the info dialog shows just the item title and description.
                            e.printStackTrace();

                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                } );
                            }
                        }

                        return;
                    }

                    // Anything that is neither a live stream nor an asset is read from its URI by
                    // RemoteInfoTask.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(taskListener);

                    infoTask = remoteTask;
                    remoteTask.execute(item.uri);
                    return;
                }

                // With no pending item there is nothing to fetch, so dialog 3 is removed in a
                // post, after this prepare call has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    } );
                }

                break;
        }
    }

    /**
     * Only the write-settings screen, code 50, is handled. If writing is now allowed and a request
     * is pending, setRingtoneWithPermission resumes it and still checks the storage permission;
     * otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; an absent
     * manager counts as telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        
        return false;
    }

    /**
     * Needs mounted external storage, a playlist and a valid index. Live streams are refused, and
     * so is type 1, the ringtone, on a device without telephony; otherwise SetRingtoneService
     * receives the item, the playlist folder and the type.
     */
    private void setRingtone(int id, int ringtoneType) {
        boolean ready = isExternalStorageMounted();
        
        if (ready) {
            if (playlist != null) {
                AudioItem item = null;
                
                if (playlist.isValidIndex(id)) {
                    item = playlist.getItem(id);
                }
                
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String ringtoneTypeName = getRingtoneTypeName(ringtoneType);

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only 1, 2 and 4, the values setRingtone is given; anything else throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);

            case 2:
                return getString(R.string.notification_sound);

            case 4:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }    

    /**
     * Only MEDIA_MOUNTED counts, so a read-only mount or absent media returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        
        return false;
    }    

    /**
     * Builds the title plus optional details in parentheses, then the shareable URI. Example:
     * title "Song", artist "A", no album and year "1999" give "Song (A, 1999)", while album "B"
     * alone gives "Song (B)". An empty title falls back to the bare URI, and because the result
     * always goes through listening_to, even a null item yields that text with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String titleText = item.title;

            if (titleText != null && titleText.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    titleText += " (";

                    if (haveArtist) {
                        titleText += artist;

                        if (haveAlbum) {
                            titleText += ", " + album;
                        }

                        if (haveYear) {
                            titleText += ", " + year;
                        }
                    } else if (haveAlbum) {
                        titleText += album;

                        if (haveYear) {
                            titleText += ", " + year;
                        }
                    } else if (haveYear) {
                        titleText += year;
                    }

                    titleText += ")";
                }

                if (item.hasShareableUri()) {
                    if (titleText.length() > 0) {
                        titleText += " ";
                    }

                    titleText += item.uri;
                }

                nowPlayingText = titleText;
            } else {
                String title = item.uri;

                if (title != null && title.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Dispatches the control buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Play gives the service this playlist and starts the current index, or index 0
                // when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;
                    
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    
                    intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                    
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio59225");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, the service changes track; otherwise only
                // the local index moves and the rows redraw, without starting playback.
                boolean playingCurrent = isPlayingCurrentPlaylist();
                
                if (playingCurrent) {                						
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    Playlist thePlaylist = playlist;

                    if (thePlaylist != null) {               
                        thePlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                boolean playingCurrent = isPlayingCurrentPlaylist();
                
                if (playingCurrent) {                						
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    Playlist thePlaylist = playlist;

                    if (thePlaylist != null) {            
                        thePlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // counts as on.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                        
                    default: ;
                }
            }
        }
    }

    /**
     * Expands the refresh action view when the menu exists; otherwise it records the request in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);

            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if there is one, and always drops a deferred request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up on each call and does nothing without one. When the service plays this
     * playlist it enables seeking, sets the maximum, position and times, and starts the one-second
     * updater while playing; otherwise it shows a disabled no-track state and redraws the rows.
     */
    private void refreshControls() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the cached view is gone or the stored text
                    // is null or the no_track text, so a title set by a broadcast is not
                    // overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    // A position or duration of -1 shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);

                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);

                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service still plays this playlist; the
                // time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int seekTo,
                            boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(seekTo);
                            }

                            setCurrentTime(TimeFormatter.format(seekTo));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                } );

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {            
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Requests a LOAD of the saved playlist file with the given max age. The manager replies with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes PlaylistManagerReceiver call
     * expandPlaylist.
     */
    private void loadPlaylist(long maxPlaylistAge) {
        Intent intent = new Intent("syvito.somaligabay.Audio59225.PlaylistManager.action.LOAD", null, this,
                 Audio59225_PlaylistManager.class);

        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio59225_playlist.json");
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);

        startService(intent);
    }

    /**
     * setCurrentPlaylist hands the playlist object to the manager before startService; the SAVE
     * intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("syvito.somaligabay.Audio59225.PlaylistManager.action.SAVE", null, this,
                 Audio59225_PlaylistManager.class);

        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio59225_playlist.json");

        Audio59225_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible; pause shows only while playing and while the
     * service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * SHUFFLE keeps the current icon and uses the accent; other modes reset the icon and use the
     * dim colour.
     */
    private void updateShuffleButton(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS end up in the accent
     * colour, while OFF and unknown modes use the dim colour.
     */
    private void updateRepeatButton(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(colorPrimary);
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses one Toast and replaces its text, so quick taps update a single toast; a null or empty
     * message shows nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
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
     * This lookup and the ones below are cached in fields; onStop clears titleView so that its
     * next lookup finds the view again.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is recorded even when the view is not found, so onSaveInstanceState still has it.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up; otherwise it ends the blink with the
     * time visible, whichever phase it stopped in.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when the cache service is bound, the name is non-empty and the file at its cache path
     * exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Both callers set the playlist field to newPlaylist just before this call, so the two refer
     * to the same object here. If the service holds an older version of the same playlist, its
     * current track is carried over; if it holds a different playlist, nothing changes. Otherwise
     * the new playlist takes the service's player state and is given to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {

                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Same playlist but new version, so get index of current track
                    // in the service playlist and apply to the new one if possible.
                    int currIndex = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only when its item matches the service's
                    // current item; otherwise the track is looked up in the new playlist by
                    // reference, then by URI. Example: service index 3 points at a URI that now
                    // sits at index 5, so index 5 becomes current.
                    if (currIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currIndex), audioService.getCurrentItem())) {
                        // Couldn't match the index of the current track, so find
                        // it instead by matching object reference.
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            currIndex = newPlaylist.indexOf(item);

                            if (currIndex == -1) {
                                // If matching object reference failed, try to match the URI.
                                currIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currIndex = -1;
                        }
                    }

                    // An unmatched track leaves the new playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(currIndex)) {
                        newPlaylist.setCurrentIndex(currIndex);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);

            audioService.startPosition = 0;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions; its handling has
     * no visible effect on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            
            if (!"syvito.somaligabay.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "syvito.somaligabay.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the local
     * one, a playlist that could not be loaded triggers an expansion, and an expansion error hides
     * the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();

            if ("syvito.somaligabay.Audio59225.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean syncToService = true;

                // Parses as audioService == null || (has a playlist && not the same one).
                // syncToService stays true when a service exists and either has no playlist or
                // holds the same one as the old local playlist; it is computed before playlist is
                // replaced.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    syncToService = false;
                }

                // The modes are read before the new playlist is assigned and then copied onto it,
                // so the user's choices survive a reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist temp = Audio59225_PlaylistManager.getCurrentPlaylist();

                if (temp != null) {
                    playlist = temp;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    // The loaded playlist is saved straight back through the manager.
                    savePlaylist();

                    if (syncToService) {
                        audioService.setPlaylist(playlist);

                        audioService.startPosition = 0;
                    }

                    // Unlike the expanded case, a load also refreshes the controls and restarts
                    // blinking for a paused service on this playlist.
                    refreshControls();

                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("syvito.somaligabay.Audio59225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from resources.
                expandPlaylist();
            } else if ("syvito.somaligabay.Audio59225.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncToService = true;

                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    syncToService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist temp = Audio59225_PlaylistManager.getCurrentPlaylist();

                if (temp != null) {
                    playlist = temp;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    if (syncToService) {
                        audioService.setPlaylist(playlist);

                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            } else if ("syvito.somaligabay.Audio59225.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("syvito.somaligabay.Audio59225.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name, since valueOf throws otherwise;
                // only ERROR_EXPANDING changes the screen, by ending the refresh progress.
                String statusExtra = broadcastIntent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.STATUS");

                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;
                            
                        default: ;
                    }

                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
        }
    }

    /**
     * Copies AudioService broadcasts into the controls, and ignores all of them while the service
     * plays a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // Not playing the playlist which this activity contains.
                return;
            }

            if ("syvito.somaligabay.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateText =
                    broadcastIntent.getStringExtra("syvito.somaligabay.extra.STATE");
                broadcastIntent.getIntExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws on null or on an
                // unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateText);

                switch (playbackState) {
                    case Playing: {
                        // Playing does a full refresh, which also restarts the one-second updater.
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    }

                    case Stopped: {
                        if (seekBar == null) {
                           seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // On stop the title is blanked, unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                           setTrackTitle("");
                        }

                        break;
                    }

                    // Preparing already counts as playing for the buttons, and it resets the
                    // position display.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                           seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }
                }

                // The rows are redrawn after every state broadcast.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("syvito.somaligabay.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while seekBar is cached; it is null after onStop
                // until refreshControls looks it up again.
                if (seekBar != null) {
                    int position = broadcastIntent.getIntExtra("syvito.somaligabay.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String msg = broadcastIntent.getStringExtra("syvito.somaligabay.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track; while the service is stopped, any title other than
                // no_track is blanked instead of showing the new text.
                if (msg == null || msg.length() == 0) {
                    msg = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        msg = "";
                    }
                }

                setTrackTitle(msg);
            } else if ("syvito.somaligabay.broadcast.TRACK_CHANGED".equals(action)) {
                
            } else if ("syvito.somaligabay.broadcast.ERROR".equals(action)) {
                String errMsg = broadcastIntent.getStringExtra("syvito.somaligabay.extra.ERROR_MESSAGE");

                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache entry with current conditions in the background and
     * returns true when anything changed, so onPostExecute redraws the rows unless the task was
     * cancelled. It reads the playlist and both services through activity, which has to be
     * assigned before execute.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio59225 activity;

        @Override
        protected final void onPostExecute(Object flags) {
            // The Boolean returned by doInBackground is unboxed here.
            boolean refresh = (Boolean)flags;

            if (!isCancelled() && refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist thePlaylist = activity.playlist;
            boolean result = false;

            if (thePlaylist != null && activity.audioCacheService != null) {
                // retain tells whether cached files may be kept; waitForConnection, from
                // NetworkState.isAvailable, lets queued downloads start.
                boolean retain = NetworkState.isCacheAllowed();
                boolean waitForConnection = NetworkState.isAvailable();

                if (activity.audioService != null) {
                    boolean haveCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item, so no row matches it.
                    AudioItem currentItem = haveCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String fromUri = item.uri;
                            boolean currentTrack = item.isSameTrack(currentItem);

                            if (activity.audioCacheService.hasEntry(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                                // Retained entries lose retention when caching is not allowed or
                                // the file is gone. Downloaded entries that are not retained
                                // become retained when both conditions hold, and otherwise drop
                                // back to NONE.
                                if (cacheItem.retain) {
                                    if (!(retain && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setRetain(fromUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (retain && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setRetain(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued items start downloading once the network is available, if
                                // they are still downloadable and not live. A PLAYING or STREAMING
                                // mark on any track other than the current one becomes STOPPED.
                                if (waitForConnection && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!haveCurrent || !currentTrack)) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current track is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused, and is left as it is otherwise.
                            if (haveCurrent && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                }

                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only retention and the downloaded state are
                    // reconciled.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String fromUri = item.uri;

                            if (activity.audioCacheService.hasEntry(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                                if (cacheItem.retain) {
                                    if (retain && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setRetain(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (retain && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setRetain(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheSvc = activity.audioCacheService;
            }

            return result;
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Result callback for a stream stats request. Success opens the track info through
     * showTrackInfo, and failures with result code -3 or -1 store the reported string in lastHtml,
     * which isDifferentHtml compares later.
     */
    static final class ShoutcastCallback implements StreamInfoTask.ResultCallback {

        private final Audio59225 outer;

        private final AudioItem localitem;

        ShoutcastCallback(Audio59225 audio, AudioItem item) {
            outer = audio;
            localitem = item;
        }

        @Override
        public final void onResult(ShoutcastInfo shoutcastInfo) {
            outer.showTrackInfo(localitem, shoutcastInfo);
        }

        @Override
        public final void onError(String lastHtml, int resultCode) {
            if (resultCode == -3 || resultCode == -1) {
                outer.lastHtml = lastHtml;
            }
        }
    }

    /**
     * Metadata listener that fills the dialog fields, taking the title from the item rather than
     * the metadata, then removes dialog 3 and opens dialog 2 directly without posting to the
     * handler. Null metadata fields are stored as they are, and onPrepareDialog hides a section
     * whose value is null.
     */
    static final class TrackInfoLoadedListener implements TrackInfoListener {

        private final Audio59225 outer;
        private final AudioItem localitem;

        TrackInfoLoadedListener(Audio59225 audio, AudioItem item) {
            outer = audio;
            localitem = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo) {
            outer.removeDialog(3);
            outer.infoTask = null;

            outer.trackInfoTitle = localitem.title;
            if (trackinfo != null) {
                outer.trackInfoArtist = trackinfo.artist;
                outer.trackInfoAlbum = trackinfo.album;
                outer.trackInfoYear = trackinfo.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = localitem.description;
            // The scroll offset is reset before the dialog opens, so it shows at the top.
            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            outer.pendingItem = null;
            outer.showDialog(2);
        }
    }

    /**
     * Removes the progress dialog and shows a toast saying the track info could not be fetched.
     */
    static final class TrackInfoErrorTask implements Runnable {

        private final Audio59225 outer;

        TrackInfoErrorTask(Audio59225 audio) {
            outer = audio;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
