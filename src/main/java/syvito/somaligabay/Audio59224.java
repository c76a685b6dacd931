/*
 * Drives an audio player screen that lists a playlist in a RecyclerView and plays it through a
 * bound AudioService, with play, pause, previous, next, shuffle, repeat and a seek bar. The
 * playlist comes from one of two places. Either it is built at once from resource arrays, or it is
 * requested from Audio59224_PlaylistManager (load, expand, save), which answers through local
 * broadcasts read by PlaylistManagerReceiver. Playback state flows the same way:
 * AudioServiceReceiver, the one-second progressRunnable and updateControls keep the controls in
 * step with the service, but only while the service is playing this screen's playlist. Shuffle and
 * repeat modes live in a shared-preferences file, and the list position lives in the activity's
 * own preferences. The context menu and its dialogs handle track info, sharing, setting ringtones
 * behind permission checks, and cache download actions on a bound AudioCacheService.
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
 * The activity listens to its own control buttons and receives item clicks and context-menu
 * requests from PlaylistAdapter. The field playlist is the state most methods share: receivers,
 * the service connection and the click handlers all read it, and it may be swapped for the
 * service's own instance once both are known to be the same playlist.
 */
public class Audio59224 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached, passing the key "material".
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
    /**
     * Handles replies from the playlist manager. LOADED and EXPANDED both adopt the manager's
     * current playlist while keeping the present shuffle and repeat modes. NOT_LOADED starts an
     * expansion from resources instead. ERROR only ends the refresh spinner, and only for an
     * expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("syvito.somaligabay.Audio59224.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because isSamePlaylist compares against
                // the old list. A service that has no playlist at all also counts as one to
                // update.
                boolean syncService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Read before the swap, because getRepeatMode and getShuffleMode fall back to the
                // current playlist's modes when no saved value is found.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands over its result through a static holder rather than in the
                // broadcast, so a null here means nothing is adopted.
                Playlist p = Audio59224_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs first so the service's playlist gets the playing track's index before
                    // the adapter redraws the rows.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the adopted list straight back through the manager, so the saved file
                    // carries the modes just copied onto it.
                    savePlaylist();

                    // startPosition 0 makes the next play begin at the start of a track rather
                    // than at a remembered offset.
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();

                    // A paused track makes the elapsed time flash, as the Paused branch of
                    // AudioServiceReceiver also does.
                    if (audioService != null && isPlayingPlaylist()) {
                        AudioService.PlaybackState playerState = audioService.getState();
                        if (playerState == AudioService.PlaybackState.Paused) {
                            if(blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("syvito.somaligabay.Audio59224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist was found, so the list is rebuilt from the resource
                // arrays; the answer comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("syvito.somaligabay.Audio59224.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for LOADED, but without savePlaylist, because expandPlaylist
                // asks the manager to save after expanding.
                boolean syncService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio59224_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when the manager had no playlist, so the spinner never stays on after
                // an expansion finishes.
                stopRefreshProgress();
            } else if ("syvito.somaligabay.Audio59224.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("syvito.somaligabay.Audio59224.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The extra holds a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException if the name matches no constant.
                String statusString = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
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
     * True when the resource arrays say the tracks must be expanded. It decides whether the
     * playlist goes through the manager, is saved in onStop and is reloaded in onRestart, and it
     * survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistAdapter or service connection starts track 0. onCreate
     * resets it to false, and each path that consumes it clears it.
     */
    private boolean refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the two result actions of SetRingtoneService, which setAsRingtone
     * starts.
     */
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
     * Mirrors the service's broadcasts into the controls. Every action is ignored unless the
     * service is playing this screen's playlist, so playback of another playlist never changes
     * this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("syvito.somaligabay.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateValue = intent.getStringExtra("syvito.somaligabay.extra.STATE");
                int playerType = intent.getIntExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateValue);
                switch (playerState) {
                    case Stopped:
                        // onStop sets seekBar to null, so a broadcast that arrives before
                        // updateControls runs again looks the view up anew.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        stopBlinking();
                        // Blanks the title on stop unless it already shows the no-track text,
                        // which is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // updateControls rereads duration and position and, while playing, starts the
                    // one-second progress polling again.
                    case Playing: {
                        updateControls();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows the play button (setPlayPauseVisible(false)) and starts the
                    // blinker that flashes the elapsed time.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                // Every state change redraws the rows, so the adapter can show which row is
                // playing, paused or stopped.
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("syvito.somaligabay.broadcast.POSITION_CHANGED".equals(action)) {
                // Updates the seek bar only when it is already found; otherwise the position is
                // dropped until updateControls runs.
                if (seekBar != null) {
                    int position = intent.getIntExtra("syvito.somaligabay.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("syvito.somaligabay.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track text. While stopped, a title other than the
                // no-track text is replaced by "" instead. For example, stopped with statusText
                // "Song A" and a new text "Song B": the title is blanked.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("syvito.somaligabay.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("syvito.somaligabay.broadcast.ERROR".equals(action)) {
                // A message with no error text leaves the title unchanged.
                String errorMessage = intent.getStringExtra("syvito.somaligabay.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * One toast is reused by showToast, so quick taps replace its text instead of queueing new
     * toasts.
     */
    private Toast toast = null;
    /**
     * Both tint colors keep this starting value until applyColors runs in onCreate and again in
     * onToolbarSwatchReady.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Background color for the media controls, set only when a toolbar swatch arrives.
     */
    private int swatchColor;
    /**
     * The last text given to setTrackTitle. It is saved in the instance state, and it is compared
     * with the no-track text to decide whether a title may be overwritten.
     */
    private String statusText;

    /**
     * Reread from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The display rotation recorded in onCreate; -1 until a display is found.
     */
    private int rotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. The service connection or refreshPlaylistAdapter plays it once and sets it back
     * to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect. serviceBinding
     * marks a bind already requested, so onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag gates one context-menu entry (ringtone, notification, alarm, share) or the share
     * menu action; all start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuAllowed = false;

    /**
     * Flipped on every blinker tick: false hides the time, and the next tick shows it again.
     */
    private boolean blinkVisible = false;

    /**
     * Resolved once in onCreate and used to name the app in share messages.
     */
    int appNameId = -1;
    /**
     * Remembers which permission flow is running across dialogs and system screens: 1 ringtone, 2
     * notification sound, 3 alarm; -1 when none.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the playlist index that setAsRingtone later receives; -1 when
     * nothing is pending.
     */
    private int pendingRingtoneType = -1;

    /**
     * Created on the thread that builds the activity. Task callbacks post through it so dialog and
     * field updates run there.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Text shown in the track-info dialog. It is kept in fields and saved in the instance state,
     * so the dialog can be refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Callbacks compare against it by identity, so a result
     * for an item no longer pending is dropped.
     */
    AudioItem pendingItem;
    /**
     * The running info task. Cancelling dialog 3 or destroying the activity cancels it and sets it
     * to null, and the result callback checks for null.
     */
    TrackInfoTask metadataTask;
    /**
     * A uri reported through StreamInfoTask's onError with code -3 or -1. isNewHtml refuses to
     * fetch that uri again and shows empty stream info instead. Saved in the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Set when the refresh spinner was asked for before the menu existed; onCreateOptionsMenu
     * starts the spinner then.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item while it exists in the menu, otherwise null; the spinner methods act on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while the track-info dialog is up. It is cleared by OK or cancel, and saved so the
     * dialog is shown again after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * The list shown and played. It may be replaced by the manager's list or by the service's
     * instance of the same playlist.
     */
    private Playlist playlist;

    private MetadataLoader cacheObserver;

    private AudioService audioService;
    /**
     * Binding hands back a ServiceBinder whose serviceRef holds the AudioService. On connect, the
     * two playlists are reconciled: an empty service gets this screen's list, while a service
     * already on the same playlist lends its instance, so both share the current index. Then any
     * pending autoplay runs.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // serviceRef.get() may yield null, so the later steps check audioService before using
            // it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Runs before the playlists are reconciled, so the controls first reflect whatever the
            // service already plays.
            updateControls();

            if (audioService != null && isPlayingPlaylist()) {
                AudioService.PlaybackState playerState = audioService.getState();
                if (playerState == AudioService.PlaybackState.Paused) {
                    if(blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Nothing is reconciled until both the playlist and the service exist; a playlist that
            // arrives later goes through the manager receiver.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this screen's list. setAutoResume(false) keeps it from
                // resuming by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // Adopting the service's instance lets the adapter show the service's current
                    // track and order.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                // An autoplay index from the intent takes priority over a pending refresh; both
                // are cleared so each plays only once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Connection to the cache service. On connect it calls selectFile with the shared cache file
     * name, then mergeAndDelete with this screen's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio59224_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Cancelled and set to null in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Found again by updateControls on every call, and set to null in onStop.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Found lazily; setPlayPauseVisible shows exactly one of the two buttons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The Blinker runs this on each tick. Starting from blinkVisible false, the first tick hides
     * the elapsed time and the second shows it, so the time flashes while paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {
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

    /**
     * Polls the service once a second while it plays. It reschedules itself through
     * seekBar.postDelayed and stops when the seek bar is gone or playback has stopped.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }
                final int position = audioService.getCurrentPosition();
                // A position of -1 is still passed to the seek bar, but the time label shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // The next tick is queued only while playing, so pausing ends the polling after
                // the current tick.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Delegates to the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from the R.array.activity_000_classes resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio59224_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The layout that holds the music_controls stub, the recycler and the content ad container.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters here. The controls stub is inflated before the buttons are looked up, the
     * recycler is set up before any playlist reaches refreshPlaylistAdapter, and the saved state
     * is restored before the playlist source is chosen, because showingTrackInfo affects the load
     * age.
     */
    @Override
    public void onCreate(Bundle savedIntanceState) {
        boolean showTrackInfoOnCreate = false;

        super.onCreate(savedIntanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio59224_activity_title);

        // The stub is replaced by the music_controls layout. If inflation yields nothing, the stub
        // is hidden.
        ViewStub mediaControls = (ViewStub)findViewById(R.id.music_controls);
        if (mediaControls != null) {
            mediaControls.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated root keeps the id its own layout gives it
            // instead of taking one from the stub.
            mediaControls.setInflatedId(-1);
            View container = mediaControls.inflate();
            if (container == null) {
                mediaControls.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached from an earlier lookup; only missing ones are found.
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

        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size. The
        // view is used without a null check, so the layout must contain R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameId starts at -1, so the lookup happens once per instance.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppId(this);
        }

        // Every key read here must match the one written in onSaveInstanceState, including the
        // spelling "LastBad7Html".
        if (savedIntanceState != null) {
            showingTrackInfo = savedIntanceState.getBoolean("ShowingTrackInfo");
            showTrackInfoOnCreate = showingTrackInfo;
            lastBadHtml = savedIntanceState.getString("LastBad7Html");
            pendingItem = savedIntanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress counts as track info to show, which later turns off the
            // one-day load age.
            if (pendingItem != null) {
                showTrackInfoOnCreate = true;
            }
            trackInfoTitle = savedIntanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedIntanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedIntanceState.getString("TrackInfoArtist");
            trackInfoYear = savedIntanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedIntanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedIntanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedIntanceState.getInt("TrackInfoScrollY", 0);
            // Restoring the title through setTrackTitle also sets statusText for later
            // comparisons.
            statusText = savedIntanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedIntanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedIntanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedIntanceState.getBoolean("PlaylistIsExpandable");
        }

        // Intent extras are read only on a fresh start, so a rotation does not replay the
        // autoplay.
        Intent intent = getIntent();
        if (intent != null && savedIntanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A pending refresh is never carried over from an earlier instance.
        refreshPending = false;

        // A load or expansion is still running in the manager from before, so none is started. Its
        // reply arrives through the broadcast receiver registered in onStart.
        if (Audio59224_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedIntanceState == null) {
                // Chained assignment: on a fresh start, both flags take the result of the resource
                // check. After recreation, both keep their restored values.
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
                        R.array.Audio59224_track_types,
                        R.array.Audio59224_track_files);
            }
            // An expansion in progress shows the spinner, or marks it for when the menu exists.
            if (Audio59224_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            // Expandable lists go through the manager: the saved JSON is loaded with a maximum age
            // of 86400000 ms, which is 24 hours, or with 0 when track info is showing or pending.
            // Other lists are built here from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio59224_track_types, R.array.Audio59224_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !showTrackInfoOnCreate ? 86400000L : 0L);
            } else {
                // Built from the files, titles, descriptions and types arrays, with folder
                // "Audio59224/playlist_3". The id is the class name, the same one expandPlaylist
                // uses, so both routes give lists with one id.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Audio59224/playlist_3";
                playlistExpander = playlistExpander
                        .fromResources(this, R.array.Audio59224_track_files,
                                R.array.Audio59224_track_titles,
                                R.array.Audio59224_track_descriptions,
                                R.array.Audio59224_track_types);
                playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.id = this.getClass().getName();
                playlist = playlistExpander.build();
                refreshPlaylistAdapter();
            }
        }

        // While this screen is in front, the volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // getDefaultDisplay may return null, which leaves rotation at -1.
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means no toolbar swatch yet, so the colors come from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Picks the primary color, taken from the toolbar theme when primaryToolbarSwatch is -1 and
     * from the swatch otherwise. The secondary color is derived from the theme. Play, pause,
     * previous, next, the title and both times take the primary color, while the shuffle and
     * repeat indicators take the secondary.
     */
    private void applyColors(int primaryToolbarSwatch) {
        // With -1 and no toolbar theme (themeId 0), primaryColor keeps whatever value it had
        // before.
        if (primaryToolbarSwatch == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = primaryToolbarSwatch;
        }
        // Starts equal to the primary color, so it still has a value when no toolbar theme is set.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }

        title = (TextView)findViewById(R.id.time_current);
        if (title != null) {
            title.setTextColor(primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start in the secondary color; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the primary color when a mode is on.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        title = (TextView)findViewById(R.id.time_total);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
    }

    /**
     * Called when the toolbar colors are known. primarySwatch -1 leaves the controls' background
     * as it is, while primaryToolbarSwatch is passed on and retints the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int primarySwatch, int primaryToolbarSwatch) {
        if (primarySwatch != -1) {
            swatchColor = primarySwatch;
            LinearLayout mediaControlsView = findViewById(R.id.music_controls);
            if (mediaControlsView != null) {
                mediaControlsView.setBackgroundColor(swatchColor);
            }
        }
        applyColors(primaryToolbarSwatch);
    }

    /**
     * Returns "audio_event": "Audio" lowercased, followed by "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the audio service and registers the three broadcast receivers. Each receiver is
     * created only when its field is null, which onStop restores, so a repeated onStart never
     * registers a receiver twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("syvito.somaligabay.audio.action.START", null, Audio59224.this, AudioService.class);
            // Player type 0 is sent with the START action, whatever playerType was just read from
            // preferences.
            serviceIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("syvito.somaligabay.broadcast.STATE_CHANGED");
            intentFilter.addAction("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("syvito.somaligabay.broadcast.POSITION_CHANGED");
            intentFilter.addAction("syvito.somaligabay.broadcast.TRACK_CHANGED");
            intentFilter.addAction("syvito.somaligabay.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("syvito.somaligabay.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("syvito.somaligabay.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Receives the manager's replies to the load, expand and save requests this screen sends.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("syvito.somaligabay.Audio59224.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("syvito.somaligabay.Audio59224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("syvito.somaligabay.Audio59224.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("syvito.somaligabay.Audio59224.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("syvito.somaligabay.Audio59224.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Called before the binding completes, so it shows the idle state until onServiceConnected
        // calls it again.
        updateControls();
    }

    /**
     * Only an expandable playlist is refreshed on returning. The manager's stored status decides
     * the action: EXPANDED starts a fresh expansion, SAVED reloads the file with the one-day age,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio59224_PlaylistManager.readStatus(this);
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
     * Saves the list position and the current track each time the screen leaves the front.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * The content ad is loaded again into the same container once the base class reports a delayed
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes what onStart set up: the playlist is saved, the cache task is cancelled, the service
     * is unbound and the receivers are unregistered. Cached views are dropped, and the blink and
     * spinner are stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        // No save is sent while the manager is already saving or expanding, so two writes are not
        // started at once.
        if (playlistExpandable && !Audio59224_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are reset, so the next onStart binds again.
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

        // Clearing the cached title view makes the next setTrackTitle look it up again, and lets
        // updateControls treat the title as unset.
        trackTitleView = null;

        seekBar = null;

        // Leaves the elapsed time visible and the refresh action collapsed.
        stopBlinking();
        stopRefreshProgress();
    }

    /**
     * Cancels any info fetch. Clearing pendingItem makes late callbacks fail their identity check.
     * The service reference is dropped before the base class runs.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Records that the activity is being recreated with a retained instance.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The pending item is written only when present, so
     * a missing key restores as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it shows; otherwise the last
        // stored value is used.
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
     * Seeds the manager's current playlist with a list that carries the folder, modes and id but
     * no tracks yet. It then starts EXPAND with the resource array ids and SAVE_AFTER_EXPANDING
     * true. The filled list comes back through PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("syvito.somaligabay.Audio59224.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio59224_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Audio59224/playlist_3";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = this.getClass().getName();
        // Has to happen before startService, because the manager reads this static holder, not the
        // intent, for the list to fill.
        Audio59224_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID", R.array.Audio59224_track_files);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio59224_track_titles);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio59224_track_descriptions);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio59224_track_types);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio59224_playlist.json");
        // This is why the EXPANDED branch of the receiver does not call savePlaylist.
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner ends on PLAYLIST_EXPANDED or on an ERROR whose status is ERROR_EXPANDING.
        startRefreshProgress();
    }

    /**
     * Shows the playlist in the list, creating the adapter once and updating it afterwards, then
     * scrolls back to the saved position. It also plays any pending autoplay track or refresh,
     * provided both the playlist and the service exist.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter receives this activity three times: as context, as item-click listener and
        // as context-menu listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio59224));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Runs on every refresh, so a reload returns the list to the position saved in onPause.
        restoreListPosition();

        // Autoplay starts only if the service is stopped, or is paused on a different playlist.
        // For example, paused on this same playlist: nothing starts, but autoPlayTrack is still
        // cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            // Reached only after one of the two branches above; refreshPending is left alone when
            // the service or playlist is missing.
            refreshPending = false;
        }
    }

    /**
     * Logs a Play event for each tapped row after starting it.
     */
    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio59224");
    }

    /**
     * Moves the playlist's current index first, then looks the item up through the adapter. With
     * no item or no service it returns at that point, leaving only the index moved. Otherwise the
     * service gets this playlist and a play intent for the index.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
        // The local index has already changed, so the list can show the new selection even when
        // nothing plays.
        if (audioItem == null || audioService == null) {
            return;
        }

        // Giving the service this list each time makes isPlayingPlaylist true from now on.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);

        // The play action comes from the service itself, and the track is chosen through the
        // TRACK_INDEX extra.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", position);
        startService(intent);

        // Forces the next title update to look up the view again.
        trackTitleView = null;

        // Binding with the play intent reconnects when onStop has unbound the service; once
        // connected, onServiceConnected updates the controls.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateControls();
        }
    }

    /**
     * Shuffle and repeat modes are stored here under PLAYLIST_MODE and REPEAT_MODE, apart from the
     * activity preferences that hold the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("syvito.somaligabay.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the playlist, updates the icon, and persists it. An
     * empty or null message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the value is on disk before the toast shows.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the local playlist and, when it is shuffling, reorders it. The service's
     * playlist gets the same mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when its order differs from the local one.
                // When both lists already match, the second shuffle is skipped, so the two stay in
                // the same order.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Saved preferences come first. getString defaults to OFF, so the playlist and service
     * fallbacks are reached only when the preferences object is null.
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
     * Same order as getRepeatMode, with SEQUENTIAL as the default.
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
     * valueOf throws IllegalArgumentException if the stored name is no longer a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String savedRepeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(savedRepeatMode);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String savedShuffleMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(savedShuffleMode);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the index stored under listIndex, or to 0 when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index, in
     * the activity's own preferences. Nothing is written without a layout manager.
     */
    private void saveListPosition() {
        int firstVisibleItem = 0;
        if (layoutManager != null) {
            firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, NO_POSITION (-1) is stored as 0.
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Keeps the share action only when shareMenuAllowed is set, and the refresh action only when
     * needRefreshAction is set. A spinner requested earlier starts now that the refresh item
     * exists. The base class's three-argument variant finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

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

        // refreshMenuItem is set here, so startRefreshProgress can expand it from now on.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Checks the radio items to match the current modes. Any shuffle mode other than SEQUENTIAL
     * checks shuffle_mode_on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);
        if (modeMenu != null) {
            SubMenu sub = modeMenu.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = sub.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu sub = repeatMenu.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // Starts as the off item, so a mode outside the three cases still checks off.
                switch(repeatMode) {
                    case OFF: itemId = R.id.repeat_mode_off; break;
                    case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
                }
                MenuItem item = sub.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for the items handled here; all others, and any case that leaves handled false,
     * fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This screen only shows the no-current-track message here.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
            // The position is saved first, so the list returns to it when the expanded list is
            // shown.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio59224");
                handled = true;
                break;
            }
            // The stop intent is sent only while a service is bound.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
            }
            break;
            // The shuffle menu items use the same path as the indicator button, but without a
            // toast.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
            // Each repeat item needs a playlist; without one, the selection goes to the base
            // class.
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Builds the share text. A track in the service gives "listening to" plus its title,
            // with any shareable uri added. Otherwise describeTrack describes the playlist's
            // current item. If both are empty, the app name is used. The text goes out as a
            // plain-text ACTION_SEND.
            case R.id.share: {
                String message = "";
                String title;
                // The no-track placeholder text is never shared as a title.
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    // The uri follows the title after one space; on its own it becomes the whole
                    // message.
                    if (currentAudioItem != null && currentAudioItem.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentAudioItem.uri;
                    }
                } else {
                    // Without a track in the service, the playlist's current index decides the
                    // item; -1 leaves the message empty.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        message = describeTrack(audioItem);
                    }
                }
                // Falls back to "listening to" with the app name.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(intent);
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service is bound, this screen has a playlist, and isSamePlaylist says the
     * service's playlist is the same one. Most control updates are gated on this.
     */
    private boolean isPlayingPlaylist() {
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
            return (audioService != null && playlist != null && playlist.isSamePlaylist(servicePlaylist));
        }
        return false;
    }

    /**
     * Each entry's item id is the playlist index and its group id selects the action. Menu.FIRST
     * is 1, so: 6 track info, 1 ringtone, 2 notification sound, 3 alarm, 4 share. An invalid index
     * shows no menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem audioItem1 = playlist.getItem(index);

        if (audioItem1 != null) {
            menu.setHeaderTitle(audioItem1.title);
            MenuItem menuItem = menu.add(Menu.FIRST + 5, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs isPhone, since setAsRingtone refuses ringtones on devices
        // without telephony.
        if (ringtoneAllowed && isPhone()) {
            MenuItem menuItem = menu.add(Menu.FIRST, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundAllowed) {
            MenuItem menuItem = menu.add(Menu.FIRST + 1, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundAllowed) {
            MenuItem menuItem = menu.add(Menu.FIRST + 2, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            MenuItem menuItem = menu.add(Menu.FIRST + 3, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id and uses the item id as the playlist index. Groups 1 to 3 start
     * the permission flow for a sound type. Group 4 shares, group 6 shows track info, and groups
     * 11 to 19 carry out playback and cache actions. Unknown groups and item id -1 go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedItemId = item.getItemId();
        // Item id -1 carries no playlist index.
        if (selectedItemId == -1) {
            return super.onContextItemSelected(item);
        }

        // For the sound types, write-settings access comes first. requestWriteSettings routes back
        // through onActivityResult to requestStoragePermission with the same code and index.
        switch (item.getGroupId()) {
            case Menu.FIRST:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, selectedItemId);
                    } else {
                        requestWriteSettings(1, selectedItemId);
                    }
                }
                break;
            case Menu.FIRST + 1:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, selectedItemId);
                    } else {
                        requestWriteSettings(2, selectedItemId);
                    }
                }
                break;
            case Menu.FIRST + 2:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, selectedItemId);
                    } else {
                        requestWriteSettings(3, selectedItemId);
                    }
                }
                break;
            // Shares describeTrack's text for the chosen row, or explains with a toast why nothing
            // could be shared.
            case Menu.FIRST + 3: {
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedItemId);
                        if (audioItem != null) {
                            String message = describeTrack(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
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
            }
            break;
            // Remembers the item, then shows the progress dialog; onPrepareDialog for dialog 3
            // starts the info fetch.
            case Menu.FIRST + 5:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedItemId);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // The higher group ids belong to playback and cache actions.
            default: {
                switch (item.getGroupId()) {
                    // Downloads the track and then plays it. The service's PLAY intent, carrying
                    // the index, playlist id, manager prefix and title, is wrapped in a
                    // PendingIntent. The cache service fires it once the download is ready. A
                    // second PendingIntent, which reloads the saved playlist, travels inside it.
                    case 11:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(selectedItemId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                Intent startIntent = null;
                                PendingIntent successIntent = null;
                                PendingIntent loadIntent = null;

                                // Each PendingIntent gets a fresh request code. With flags 0,
                                // getService hands back an existing matching PendingIntent and
                                // keeps its old extras, so reusing a code could replay an earlier
                                // track index.
                                int requestCode = RequestCodes.next();
                                Playlist servicePlaylist = playlist;
                                String trackTitle = audioItem.title;
                                startIntent = new Intent("syvito.somaligabay.audio.action.PLAY", null, Audio59224.this, AudioService.class);
                                startIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", selectedItemId);
                                startIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                                if (servicePlaylist != null) {
                                    startIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_ID", servicePlaylist.id);
                                }
                                startIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_MANAGER_PREFIX", Audio59224_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    startIntent.putExtra("syvito.somaligabay.extra.TITLE", trackTitle);
                                }

                                // The load intent is included so the playlist can be loaded from
                                // the saved JSON file when playback starts.
                                Intent loadPlaylistIntent = Audio59224_PlaylistManager.createLoadIntent(Audio59224.this, "Audio59224_playlist.json");
                                loadIntent = PendingIntent.getService(this, RequestCodes.next(),
                                        loadPlaylistIntent, 0);
                                startIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                                successIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
                                if (successIntent != null) {
                                    // With the cache service bound, it is called directly.
                                    // Otherwise a DOWNLOAD intent with AUTOPLAY true and the same
                                    // success PendingIntent starts the service.
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(audioItem.uri,
                                                false, true, successIntent);
                                    } else {
                                        Intent serviceIntent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("syvito.somaligabay.extra.FROM_URI", audioItem.uri);
                                        serviceIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY_INTENT", successIntent);
                                        startService(serviceIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Audio", "Play", "Audio59224");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Downloads only, with no autoplay. Live streams and items that cannot be
                    // downloaded are skipped.
                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(selectedItemId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                } else {
                                    Intent serviceIntent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("syvito.somaligabay.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                        break;
                    // Cancelling a download needs the bound cache service; without it, nothing
                    // happens.
                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(selectedItemId);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    // Both play groups start the chosen row and log a Play event.
                    case 14: {
                        playTrackAt(selectedItemId);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio59224");
                    }
                    break;
                    case 15: {
                        playTrackAt(selectedItemId);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio59224");
                    }
                    break;
                    // Pauses only when the row is the current track of the playlist the service is
                    // playing. The assignment inside the condition records that match.
                    case 16: {
                        boolean matchFound = false;
                        if (audioService != null && (matchFound = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItemId))) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    }
                    // Stops under the same condition as the pause case.
                    case 17: {
                        boolean matchFound = false;
                        if (audioService != null && (matchFound = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItemId))) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    }
                    // Resets the saved progress of a track to 0. For the playing track it also
                    // seeks the service to 0. The rows are redrawn only if something changed.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean needUpdateList = false;
                            boolean matchFound = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItemId);
                            if (matchFound) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                needUpdateList = true;
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress2(playlist.getUri(selectedItemId), 0);
                                }
                            } else {
                                // A track that isn't playing only has its cache progress reset,
                                // and only when the cache service is bound.
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress2(playlist.getUri(selectedItemId), 0);
                                    needUpdateList = true;
                                }
                            }
                            if (needUpdateList) {
                                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                                if (listAdapter != null) {
                                    listAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Deletes the cached file directly when bound, or through a DELETE intent
                    // otherwise.
                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(selectedItemId);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteFile(audioItem.uri);
                                } else {
                                    Intent serviceIntent = new Intent("syvito.somaligabay.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("syvito.somaligabay.extra.FROM_URI", audioItem.uri);
                                    startService(serviceIntent);
                                }
                            }
                        }
                        break;
                    // Any group not listed here goes to the base class.
                    default:
                        return super.onContextItemSelected(item);
                }
            }
        }
        return true;
    }

    /**
     * Remembers the request code and item index, then makes sure external storage may be written.
     * If permission is missing, the request goes out, after an explanation when Android asks for
     * one, and onRequestPermissionsResult finishes it. If permission is granted, the sound is set
     * at once and the pending state is cleared.
     */
    private void requestStoragePermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True after the user has declined once without choosing never to be asked again; the
            // confirm dialog explains before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio59224.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio59224.this.pendingRequestCode);
                                        break;
                                    // Any button other than the positive one, listed first, falls
                                    // through to the negative handling and clears the pending
                                    // request.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // The request code goes back unchanged in onRequestPermissionsResult and selects
                // the sound type there.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
            switch (requestCode) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; backing out
     * calls the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(message).setPositiveButton(android.R.string.yes, onClickListener).setNegativeButton(android.R.string.no, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Codes 1 to 3 set the sound for the remembered index when the first result is granted.
     * Pending state is cleared afterwards for every code, including those passed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Explains, then opens the system screen for changing system settings for this package, with
     * request code 50. onActivityResult checks the permission again when the user returns.
     */
    private void requestWriteSettings(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // ACTION_MANAGE_WRITE_SETTINGS opens the per-app settings screen
                                // named by the package uri.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:syvito.somaligabay"));
                                startActivityForResult(intent, 50);
                            }
                            break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Before API 23 (M), writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Receives stream info for an item. It clears the task state at once, then, on the handler,
     * fills the dialog fields and swaps the progress dialog for the track-info dialog.
     */
    void loadTrackInfo(final AudioItem item,
                               final ShoutcastInfo trackInfo) {
        // Cleared before posting, so a cancel in between finds no task to cancel.
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing dialog 3 makes the next showDialog(3) create and prepare it fresh.
                    removeDialog(3);
                    // Compared by reference with ShoutcastInfo.empty(); only other results add the
                    // stream statistics.
                    if (trackInfo != null && trackInfo != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // With a song title, the title reads, for example, "Radio" + newline +
                        // newline + "Tune"; without one it is just "Radio".
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status picks the online text, and the listener counts and
                        // bitrate follow on separate lines.
                        trackInfoShoutcast = getString((trackInfo.status != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                newLine +
                                getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners,
                                        trackInfo.uniqueListeners) +
                                newLine +
                                getString(R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners) +
                                newLine +
                                getString(R.string.metadata_max_listeners,
                                        trackInfo.maxListeners) +
                                newLine +
                                getString(R.string.metadata_bitrate,
                                        trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info carries no artist, album or year, so those sections stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Prepares dialog 2 with the fields set just above.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when a uri is given and differs from the last one stored in lastBadHtml; null counts as
     * not new.
     */
    private boolean isNewHtml(String htmlContent) {
        boolean isNewHtml = (htmlContent != null &&
                !htmlContent.equals(lastBadHtml));
        return isNewHtml;
    }

    /**
     * Creates the managed dialogs: 2 is the track-info alert around an inflated view kept in
     * trackInfoView, and 3 is an indeterminate progress dialog. Filling and fetching happen in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Kept in a field, so onPrepareDialog and onSaveInstanceState can reach its views.
                trackInfoView = LayoutInflater.from(Audio59224.this)
                        .inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder alertBuilder =
                        new AlertDialog.Builder(Audio59224.this);
                dialog = alertBuilder
                        .setTitle(R.string.audio_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(Audio59224.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait also cancels the fetch and forgets the item. removeDialog
                // makes the next request build a new dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            Audio59224.this.removeDialog(3);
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
     * Runs each time a managed dialog is shown. For 2, it copies the track-info fields into the
     * view. For 3, it starts the fetch that later replaces the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Skipped when track info isn't showing or the view was never inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    // An empty title falls back to the no-title text.
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each section shows its heading, divider line and text only when the field is
                    // non-empty, and hides all three otherwise; album, year, stream and
                    // description follow the same rule.
                    View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (trackInfoArtistHeading != null) {
                            trackInfoArtistHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtistLine != null) {
                            trackInfoArtistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoArtistHeading != null) {
                            trackInfoArtistHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoArtistLine != null) {
                            trackInfoArtistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (trackInfoAlbumHeading != null) {
                            trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumLine != null) {
                            trackInfoAlbumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoAlbumHeading != null) {
                            trackInfoAlbumHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumLine != null) {
                            trackInfoAlbumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (trackInfoYearHeading != null) {
                            trackInfoYearHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearLine != null) {
                            trackInfoYearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoYearHeading != null) {
                            trackInfoYearHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoYearLine != null) {
                            trackInfoYearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (trackInfoShoutcastHeading != null) {
                            trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcastLine != null) {
                            trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoShoutcastHeading != null) {
                            trackInfoShoutcastHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcastLine != null) {
                            trackInfoShoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (trackInfoDescriptionHeading != null) {
                            trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescriptionLine != null) {
                            trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll view is looked up only when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved offset is applied after layout, when the
                                // content height is known.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (trackInfoDescriptionHeading != null) {
                            trackInfoDescriptionHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoDescriptionLine != null) {
                            trackInfoDescriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // With no pending item, for example after a restore where nothing was being
                // fetched, the progress dialog is removed right away.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Three fetch routes: a StreamInfoTask for live streams, an AssetInfoTask for
                    // assets bundled with the app, and a RemoteInfoTask for other uris.
                    if (item.type.isLiveStream()) {
                        // A live stream's status page is fetched and parsed as track info, unless
                        // its uri matches lastBadHtml. In that case an empty result is shown
                        // straight away.
                        if (isNewHtml(item.uri)) {
                            // The callback captures audioItem, so it can later check that this
                            // item is still the pending one.
                            pendingItem = item;
                            final AudioItem audioItem = item;
                            StreamInfoTask.ResultCallback dataLoadCallback = new StreamInfoTask.ResultCallback() {
                                @Override
                                public void onResult(final ShoutcastInfo trackInfo) {
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // A result for an item that is no longer pending,
                                                // because it was cancelled or replaced, is dropped.
                                                if (audioItem == pendingItem) {
                                                    loadTrackInfo(audioItem, trackInfo);
                                                }
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onError(final String html, final int code) {
                                    // Only codes -3 and -1 record the uri; other errors leave
                                    // lastBadHtml unchanged.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = html;
                                    }
                                }
                            };
                            StreamInfoTask dataSource = new StreamInfoTask(dataLoadCallback);
                            metadataTask = dataSource;
                            String[] params = {audioItem.uri};
                            dataSource.execute(params);
                        } else {
                            ShoutcastInfo trackInfo = ShoutcastInfo.empty();
                            loadTrackInfo(item, trackInfo);
                        }
                    } else {
                        // A non-stream item is fetched through a TrackInfoListener.
                        pendingItem = item;
                        final AudioItem audioItem = item;
                        TrackInfoListener completeCallback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo trackInfo) {
                                if (handler != null) {
                                    // If metadataTask is null, the fetch was cancelled, so the
                                    // result is ignored.
                                    if (metadataTask != null) {
                                        metadataTask = null;
                                        // A null result removes the progress dialog and says
                                        // that the info could not be had.
                                        if (trackInfo != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Audio59224_TrackInfoListener receives the activity
                                                    // and the item, and shows the result.
                                                    if (audioItem == pendingItem) {
                                                        new Audio59224_TrackInfoListener(Audio59224.this, audioItem).onTrackInfo(trackInfo);
                                                    }
                                                }
                                            });
                                        } else {
                                            pendingItem = null;
                                            handler.post(new Audio59224_TrackInfoErrorRunnable(Audio59224.this));
                                        }
                                    }
                                }
                            }
                        };
                        // Asset uris are relative to the playlist folder. For example, folder
                        // "Audio59224/playlist_3" and uri "a.mp3" open
                        // "Audio59224/playlist_3/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask localAssetMetadataTask = new AssetInfoTask(completeCallback);
                            metadataTask = localAssetMetadataTask;
                            AssetFileDescriptor afd = null;
                            try {
                                String assetFileName = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    assetFileName = audioFolder + "/" + assetFileName;
                                }
                                afd = getAssets().openFd(assetFileName);
                                localAssetMetadataTask.execute(afd);
                            } catch (IOException e) {
                                // openFd throws IOException when the asset cannot be opened. The
                                // state is cleared and the progress dialog removed, so the wait
                                // ends.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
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
                            // Any other uri is fetched remotely; its result arrives through the
                            // same completeCallback.
                            RemoteInfoTask localStreamMetadataTask = new RemoteInfoTask(completeCallback);
                            metadataTask = localStreamMetadataTask;
                            localStreamMetadataTask.execute(item.uri);
                        }
                    }
                } else {
                    // Posted instead of called inline, so the dialog is removed after the current
                    // show completes.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Request 50 comes back from the system screen opened by requestWriteSettings. If writing is
     * now allowed and a request is pending, the storage check follows; otherwise the request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestStoragePermission(pendingRequestCode,
                            pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager still counts as a phone; only a phone type of NONE returns false.
     */
    private boolean isPhone() {

        TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean isPhone = (tMgr == null || tMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return isPhone;
    }

    /**
     * Checks that external storage is mounted, that the index names a real track that is not a
     * live stream, and that a device without telephony is not asked for a ringtone. It then hands
     * the item, folder and type to SetRingtoneService, which replies through SetRingtoneReceiver.
     */
    private void setAsRingtone(int itemId, int ringtoneType) {
        // The error text names the sound type, so an unknown type throws here through
        // getRingtoneTypeName.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(itemId)) {
                audioItem = playlist.getItem(itemId);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            // Notification and alarm sounds are still allowed on devices without telephony.
            if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_ITEM", audioItem);
                setRingtoneIntent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtoneIntent.putExtra("syvito.somaligabay.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(setRingtoneIntent);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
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

    /**
     * Compares the external storage state with MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds a share line: the title, then any artist, album and year in brackets, then a
     * shareable uri, all wrapped in the listening-to text. For example, title "Song", artist
     * "Band" and album "Live" with no year give "Song (Band, Live)". An untitled item uses its uri
     * alone.
     */
    private String describeTrack(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                // Null and empty strings both count as missing.
                boolean artistOK = (artist != null && artist.length() > 0) ? true : false;
                boolean albumOK = (album != null && album.length() > 0) ? true : false;
                boolean yearOK = (year != null && year.length() > 0) ? true : false;
                // Without artist, album or year, the bare title is used with no brackets.
                if (artistOK || albumOK || yearOK) {
                    result = title + " (";
                    if (artistOK) {
                        result += artist;
                        if (albumOK) {
                            result += ", " + album;
                        }
                        if (yearOK) {
                            result += ", " + year;
                        }
                    } else if (albumOK) {
                        result += album;
                        if (yearOK) {
                            result += ", " + year;
                        }
                    } else if (yearOK) {
                        result += year;
                    }
                    result += ")";
                } else {
                    result = title;
                }
                // The uri follows after one space.
                if (audioItem.hasShareableUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += audioItem.uri;
                }
            } else {
                String source = audioItem.uri;
                if (source != null && source.length() > 0) {
                    result = audioItem.uri;
                }
            }
        }
        // Always wrapped, so even a null item yields the listening-to text with an empty part.
        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Handles the control buttons. Play hands this playlist to the service and plays its current
     * index. Previous and next go through the service only while it plays this playlist, and
     * otherwise just move the local cursor. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        // A null view is ignored.
        if (v == null) {
            return;
        }

        final int id = v.getId();

        // Play always hands this playlist to the service, taking over from any other playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio59224.this, audioService.getClass());
                // Plays the current index, or 0 without a playlist.
                int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", index);
                intent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio59224");
            }
        } else if (id == R.id.pause) {
            // Pause and stop act only while a service is bound.
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, Audio59224.this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Audio59224.this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, it moves the track. Otherwise only the list's
            // cursor moves, and the rows are redrawn to show it.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, Audio59224.this, audioService.getClass()));
            } else if (playlist != null) {
                // next below passes AdvanceReason.MANUAL to mark a button press; previous takes no
                // reason.
                playlist.previous();
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio59224.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, Audio59224.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio59224.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toast confirms the new state, since the icon change alone may be small.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves to the next mode in the cycle and announces it.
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
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise
     * startProgressWhenReady is set so onCreateOptionsMenu can do it later.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a menu created later shows no spinner.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings all controls in line with the service. Without this playlist playing, it shows the
     * idle state: seek bar disabled at 0, play button, 0:00 times, the no-track title. Otherwise
     * it reads duration and position, and starts polling while playing.
     */
    private void updateControls() {
        // Looked up on every call, because onStop set the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The rows are redrawn in the idle state too, so any playing marker is cleared.
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
                return;
            }
            // Enabled only while the service plays this playlist, so a drag cannot seek another
            // playlist's track.
            seekBar.setEnabled(true);
            // Without a track, the bar is just reset to 0 and the times keep their last text.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when the view hasn't been found, no text is set, or
                // the no-track text shows; otherwise the shown title is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // -1 from the service is shown as 0:00.
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                position = audioService.getDuration();
                if (position != -1) {
                    setTotalTime(TimeFormatter.format(position));
                } else {
                    setTotalTime("0:00");
                }
                // Queued again on each call while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener replaces the old one on every call. Only user drags seek the service,
            // and the time label follows the drag.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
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

            // Shows pause while playing, play otherwise.
            setPlayPauseVisible(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load the saved JSON if it is no older than maxAge milliseconds. The
     * reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("syvito.somaligabay.Audio59224.PlaylistManager.action.LOAD", null, this, Audio59224_PlaylistManager.class);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio59224_playlist.json");
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Asks the manager to save this screen's playlist to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("syvito.somaligabay.Audio59224.PlaylistManager.action.SAVE", null, this, Audio59224_PlaylistManager.class);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio59224_playlist.json");
        // The intent carries only the file name, so the list must be placed in the manager's
        // static holder first.
        Audio59224_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the service, keeping the currently playing track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. When the service already holds a list
        // equal to this screen's playlist, it skips the index search and only copies the player
        // state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service without a playlist simply takes the new one.
            if (servicePlaylist != null) {
                // Equality is tested against this screen's playlist field, which in the receivers
                // is the same object as newPlaylist.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing a different playlist is left untouched, and the method
                    // returns before setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when it still names the playing item.
                    // Otherwise the playing item is searched for in the new list, first as an item
                    // and then by uri. For example, service index -1 with the track at 5 in the
                    // new list gives 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playingTrack = audioService.getCurrentItem();
                        if (playingTrack != null) {
                            index = newPlaylist.indexOf(playingTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playingTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so the rows can show it.
                newPlaylist.playerState = audioService.getState();
            }
            // Hands the list to the service and resets startPosition to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when isPlaying is true and the
     * service plays this playlist; in every other case play shows.
     */
    private void setPlayPauseVisible(boolean isPlaying) {
        boolean hidePlayButton = (isPlaying && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hidePlayButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hidePlayButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints the icon with the primary color. SEQUENTIAL, and any other value, resets the
     * icon and tints it with the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById((R.id.indicator_shuffle));
        if (indicatorShuffle != null) {
            switch(shuffleMode) {
                default:
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the plain repeat icon in the secondary color. ONE_TRACK switches to the repeat-one
     * icon, and ALL_TRACKS keeps the plain icon; both take the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored; the single toast is created on first use and its text
     * replaced each time.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The time views are looked up once and then reused; a missing view makes the call do nothing.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText is updated even when the view is missing, so later comparisons see the latest
     * text.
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
     * Stops the flashing and leaves the time visible; does nothing before the time view is found.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Walks the playlist on a background thread and reconciles each track's cache entry with the
     * files on disk and with what the service is playing. It returns whether any entry changed, so
     * the list is redrawn only then. The activity field must be set before execute, because
     * doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Reaches the playlist, the services and the recycler through this field.
         */
        Audio59224 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Entries with retain set lose it when no cached file is found. A DOWNLOADED entry gains
         * retain if its file exists and drops to NONE if not. QUEUED entries are downloaded again,
         * and PLAYING or STREAMING entries that aren't the current track become STOPPED.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean isDirty = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When isCacheAllowed is false, no file is checked, so every file counts as
                // missing in the checks below.
                boolean deleteOldCacheFiles = NetworkState.isCacheAllowed();
                boolean processQueuedDownloads = NetworkState.isAvailable();
                String trackPath;
                int itemCount;
                // Queue handling and playback marks need the service; without it, only the file
                // checks run.
                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead, and the playback marks below also require playingCurrentPlaylist.
                    AudioItem nowPlayingItem = playingCurrentPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    itemCount = activity.playlist.size();
                    // isCancelled is checked before each item, so cancel(true) in onStop ends the
                    // walk early.
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            trackPath = item.uri;
                            boolean itemMatchesPlaying = item.isSameTrack(nowPlayingItem);
                            // Tracks without a cache entry skip the checks and reach only the
                            // playback marks below.
                            if (activity.audioCacheService.hasEntry(trackPath)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackPath);
                                // A retained entry whose file cannot be found stops being
                                // retained. For example, with isCacheAllowed false, every retained
                                // entry is released.
                                if (cacheItem.retain) {
                                    boolean haveCachedFile = false;
                                    if (deleteOldCacheFiles && activity.audioCacheService != null) {
                                        String cacheFileName = cacheItem.fileName;
                                        if (cacheFileName != null && cacheFileName.length() > 0) {
                                            File cacheFile = new File(activity.audioCacheService.getFilePath(cacheFileName));
                                            haveCachedFile = cacheFile.exists();
                                        }
                                    }
                                    if (!haveCachedFile) {
                                        activity.audioCacheService.setRetain(trackPath, false);
                                        isDirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry always changes: it is retained when its
                                    // file exists and reset to NONE when it does not.
                                    boolean haveCachedFile = false;
                                    if (deleteOldCacheFiles && activity.audioCacheService != null) {
                                        String cacheFileName = cacheItem.fileName;
                                        if (cacheFileName != null && cacheFileName.length() > 0) {
                                            File cacheFile = new File(activity.audioCacheService.getFilePath(cacheFileName));
                                            haveCachedFile = cacheFile.exists();
                                        }
                                    }
                                    if (haveCachedFile) {
                                        activity.audioCacheService.setRetain(trackPath, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackPath,
                                                CacheItem.CacheState.NONE);
                                    }
                                    isDirty = true;
                                }
                                // Read from the item fetched before the setStatus calls above.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                boolean enqueuedItem = false;
                                // Items still QUEUED are handed to download again, but only
                                // when the queue setting is on and the item can be downloaded and
                                // isn't a live stream.
                                if (processQueuedDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(trackPath);
                                        enqueuedItem = true;
                                    }
                                }
                                // An entry just queued for download keeps its state; otherwise a
                                // stale PLAYING or STREAMING mark becomes STOPPED unless this is
                                // the track the service is playing.
                                if (!enqueuedItem) {
                                    if ((cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) &&
                                            (!playingCurrentPlaylist || !itemMatchesPlaying)) {
                                        activity.audioCacheService.setStatus(trackPath,
                                                CacheItem.CacheState.STOPPED);
                                        isDirty = true;
                                    }
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while it plays and
                            // PAUSED while paused; in any other state its mark is left as it is.
                            if (playingCurrentPlaylist && itemMatchesPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(trackPath,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(trackPath,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    isDirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(trackPath,
                                            CacheItem.CacheState.PAUSED);
                                    isDirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the retain and downloaded-file rules run; queued and
                    // playback states are left unchanged.
                    itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            trackPath = item.uri;
                            if (activity.audioCacheService.hasEntry(trackPath)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackPath);
                                if (cacheItem.retain) {
                                    boolean haveCachedFile = false;
                                    if (deleteOldCacheFiles && activity.audioCacheService != null) {
                                        String cacheFileName = cacheItem.fileName;
                                        if (cacheFileName != null && cacheFileName.length() > 0) {
                                            File cacheFile = new File(activity.audioCacheService.getFilePath(cacheFileName));
                                            haveCachedFile = cacheFile.exists();
                                        }
                                    }
                                    if (!haveCachedFile) {
                                        activity.audioCacheService.setRetain(trackPath, false);
                                        isDirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean haveCachedFile = false;
                                    if (deleteOldCacheFiles && activity.audioCacheService != null) {
                                        String cacheFileName = cacheItem.fileName;
                                        if (cacheFileName != null && cacheFileName.length() > 0) {
                                            File cacheFile = new File(activity.audioCacheService.getFilePath(cacheFileName));
                                            haveCachedFile = cacheFile.exists();
                                        }
                                    }
                                    if (haveCachedFile) {
                                        activity.audioCacheService.setRetain(trackPath, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackPath,
                                                CacheItem.CacheState.NONE);
                                    }
                                    isDirty = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed to Boolean, which onPostExecute reads back.
            return isDirty;
        }

        /**
         * Redraws the rows only when an entry changed and the task wasn't cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean isDirty = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && isDirty) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
