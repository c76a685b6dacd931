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

/**
 * Implements the button click listener for the transport and indicator buttons, plus the
 * PlaylistAdapter item-click and context-menu interfaces, so the adapter can route row taps and
 * long presses back to playTrack and the context menu handlers here.
 */
public class Audio478893 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;

    // checks whether the parent activity is reachable
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // use this method to build the event key
    private static String getEventName() {
        // Lower-cases the literal and appends the suffix, so the result is always "audio_event".
        return ("Audio".toLowerCase() + "_event");
    }

    // toast for updating status when repeat or shuffle buttons are clicked
    private Toast statusToast = null;

    // persist the theme index so we don't have to query the app manager each time we set the title
    int themeIndex = -1;

    // for storing permission requests
    private int permissionRequestCode = -1;
    /**
     * Paired with permissionRequestCode: both are set before a settings or storage permission is
     * requested and reset to -1 once the request is answered, refused or cancelled, so -1 in
     * either one means no request is pending. The request code says which sound to set, 1
     * ringtone, 2 notification, 3 alarm, and the track index says which playlist row.
     */
    private int permissionTrackIndex = -1;

    // the type of player to use for playback
    private PlayerType playerType = PlayerType.STREAM;

    // the color used for the playback controls
    private int controlColor = 0xDFFFFFFF;

    // the color used for the shuffle and repeat indicators when they are off
    private int accentColor = 0xDFFFFFFF;

    // the last swatch color
    private int swatchColor;

    // the text shown in the track title view
    private String statusText;

    // true if we're connected to the audio service, false otherwise
    private boolean serviceBound = false;

    // true if we're in the process of binding the audio service
    private boolean bindPending = false;

    // true if the user can set ringtones, false otherwise
    private boolean ringtoneAllowed = false;

    // true if the user can set notification sounds, false otherwise
    private boolean notificationSoundAllowed = false;

    // true if the user can set alarm sounds, false otherwise
    private boolean alarmSoundAllowed = false;

    // true if the user can share items, false otherwise
    private boolean shareAllowed = false;

    // true if we have a share button, false otherwise
    private boolean shareMenuAllowed = false;

    // true if the current time text should be visible
    private boolean blinkVisible = false;

    // handler for posting UI updates
    private final Handler handler = new Handler();

    // the screen rotation when the activity was created
    private int lastRotation = -1;

    // the cache sync task
    private CacheSyncTask cacheTask;

    // the item we're currently getting track info for
    AudioItem pendingTrackInfoItem;

    // the current task for getting track info
    TrackInfoTask trackInfoTask;

    // the last stream address that returned bad status HTML
    volatile String lastBadHtml;

    // true if a playlist is expandable
    private boolean playlistExpandable;

    // true if the first track should start playing once the playlist is ready
    private boolean scrollToCurrentPending;

    // the track to play automatically when the activity starts, if any
    private int autoPlayIndex = -1;

    // broadcast receiver for audio service
    private AudioServiceReceiver audioServiceReceiver;

    // broadcast receiver for setting ringtones
    private SetRingtoneReceiver ringtoneReceiver;

    // broadcast receiver for loading playlists
    private PlaylistManagerReceiver playlistReceiver;

    // the broadcast manager
    private LocalBroadcastManager broadcastManager;

    // the view for the track info dialog
    private View trackInfoView;

    // the last scrolled position of the track info dialog
    int trackInfoScrollY;

    // track info fields
    String trackInfoTitle;
    /**
     * The track info fields feed onPrepareDialog for dialog 2; a null or empty value hides that
     * field's heading, divider and text. All of them are written to the saved-state bundle and
     * read back in onCreate, so an open dialog shows the same contents after the screen rotates.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // showing the track info dialog
    boolean showingTrackInfo;

    // global UI elements
    private TextView currentTimeView;
    /**
     * These views are looked up lazily by their setters the first time they are needed. onStop
     * clears only trackTitleView and seekBar, so those two are fetched again after the screen
     * returns, while the time views keep their first lookup.
     */
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set once in onCreate. The broadcast receivers, click handlers and playTrack call getAdapter
     * on it without a null check, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // the current refresh menu item or null if none
    private MenuItem refreshMenuItem;

    // drives the refresh menu item
    // used when screen rotates during a refresh
    private boolean startProgressWhenReady;

    // drives the refresh menu item
    // used when screen rotates during a refresh
    private boolean needRefreshAction;

    // true if the activity instance will be retained (when the screen rotates)
    private boolean retainingInstance;

    // the current playlist
    private Playlist playlist;

    // the currently running playlist metadata loading task, if any
    private MetadataLoader playlistTask;

    // controls the audio service
    private AudioService audioService;

    // this receives broadcasts from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the action string. Each action name must also be added to the IntentFilter
         * built in onStart, or its branch here is never reached.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // While the service holds another playlist, or none, every broadcast is ignored, so
            // playback started from another screen cannot move this screen's seek bar, buttons or
            // title.
            if (!isCurrentPlaylistPlaying())
                return;
            // The state extra is the name of an AudioService.PlaybackState constant; valueOf
            // throws if the string is null or names no constant.
            if ("syvito.somaligabay.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("syvito.somaligabay.extra.STATE");
                intent.getIntExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(newState)) {
                    // A new track is loading: its text is shown, the pause button appears at once,
                    // and the seek bar and current time go back to zero so the previous track's
                    // position does not linger.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The title is blanked unless it already reads the no-track string, so that
                    // placeholder text stays on screen after a stop.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackState reads the duration and position again and restarts the
                    // one-second progress poll, which ends each time playback pauses or stops.
                    case Playing:
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // A pause is shown by blinking the current time text rather than by a message;
                    // any later Preparing, Stopped or Playing state stops the blinking again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every row is rebound after a state change so the list can reflect the new state
                // of the row being played.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("syvito.somaligabay.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra uses the same units as the seek bar progress, whose
                    // maximum refreshPlaybackState sets from the service duration; a missing extra
                    // reads as 0.
                    int seekPosition = intent.getIntExtra("syvito.somaligabay.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A null or empty text becomes the no-track string. Otherwise, if the service is
                // stopped and the title does not already read the no-track string, the title is
                // blanked, as the Stopped branch does. Example: stopped with title "Song A" and
                // new text "Song B" gives an empty title.
                String status = intent.getStringExtra("syvito.somaligabay.extra.NOW_PLAYING_TEXT");
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if ((playbackState == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        status = "";
                    }
                }
                setTrackTitle(status);
            } else if ("syvito.somaligabay.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("syvito.somaligabay.broadcast.ERROR".equals(action)) {
                // The error text takes the title slot and stays there until the next state or
                // now-playing update replaces it; a broadcast with no message leaves the title as
                // it was.
                String errorMessage = intent.getStringExtra("syvito.somaligabay.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // broadcast receiver for cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // broadcast receiver for ringtone activity
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("syvito.somaligabay.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("syvito.somaligabay.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // broadcast receiver for playlist manager service
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("syvito.somaligabay.Audio478893.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should be pointed at the new list is decided before playlist
                // is replaced below, because isSamePlaylist compares against the old value. The
                // service is resynced only if it holds no playlist or the same playlist this
                // screen had.
                boolean syncAudioService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // save the current state
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                // These read the saved preferences first, so the user's saved shuffle and repeat
                // choice overrides whatever the loaded playlist carried.
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

                // set the new playlist
                Playlist pl = Audio478893_PlaylistManager.getCurrentPlaylist();
                // getCurrentPlaylist returns the playlist the manager holds in a static field; a
                // null result leaves the old playlist and the UI as they were.
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the adapter is rebound so the current track
                    // index from the service is carried into the new list that the rows are drawn
                    // from.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleModeOrDefault());
                    updateRepeatIcon(getRepeatModeOrDefault());

                    // save the playlist state
                    savePlaylistState();

                    // force audio service to reload the playlist if necessary
                    if (syncAudioService) {
                        // Every setPlaylist call in this class is followed by startPosition = 0.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackState();
                    // refreshPlaybackState only ever stops the blinker, so blinking is started
                    // again here when the service sits paused on this playlist.
                    if (audioService != null && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("syvito.somaligabay.Audio478893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no playlist was loaded, an expand is started
                // instead; it rebuilds the list from the resource arrays and saves it, and
                // PLAYLIST_EXPANDED then delivers it.
                startPlaylistExpand();

            } else if ("syvito.somaligabay.Audio478893.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except that the playlist is not saved from here,
                // since the expand request already asks for a save, and the refresh action is
                // collapsed even when no playlist came back.
                boolean syncAudioService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // save the current state
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

                // set the new playlist
                Playlist pl = Audio478893_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleModeOrDefault());
                    updateRepeatIcon(getRepeatModeOrDefault());

                    // force audio service to reload the playlist if necessary
                    if (syncAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                collapseRefreshAction();
            } else if ("syvito.somaligabay.Audio478893.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("syvito.somaligabay.Audio478893.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant. Only ERROR_EXPANDING collapses
                // the refresh action; load and save errors return without changing the UI, and a
                // missing status does nothing.
                String status = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // connection to the audio service
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; audioService is null-checked below
            // before any playlist handoff.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackState();
            if ((audioService != null) && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service already holds a non-empty playlist that isSamePlaylist with ours, the
            // activity takes the service's instance, so both share one current index and order,
            // and the adapter is pointed at it. If the service has no playlist or an empty one, it
            // is given ours. A different non-empty playlist in the service is left alone.
            if ((playlist != null) && (audioService != null)) {
                // replace with service's playlist
                Playlist sp = audioService.getPlaylist();
                if ((sp != null) && (sp.size() != 0)) {
                    if (playlist.isSamePlaylist(sp)) {
                        playlist = sp;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(sp);
                    }
                } else {
                    // service has not initialized playlist and we can change it
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // An auto-play index from the launching intent wins over scrollToCurrentPending.
                // Both are cleared afterwards so a later reconnect does not start playback again.
                // Example: an AutoPlayTrack extra of 3 plays row 3 once, on the first connection.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    scrollToCurrentPending = false;
                } else if (scrollToCurrentPending) {
                    // play the first item
                    playTrack(0);
                    scrollToCurrentPending = false;
                }
            }
            // The icons are drawn again now that the service can supply mode defaults, which
            // matters only when the preferences could not be read.
            updateShuffleIcon(getShuffleModeOrDefault());
            updateRepeatIcon(getRepeatModeOrDefault());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays, so checks of
            // audioService against null still pass after a disconnect.
            serviceBound = false;
        }
    };

    // connection to the audio cache service
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Called right after connecting, in this order, before any other use of cacheService
            // in this class.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio478893_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Clearing playlistTask here drops the reference to any metadata loader that was tied
            // to the lost cache connection.
            playlistTask = null;
        }
    };

    // blinks the current time display on pause
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the visibility and the flag, so successive ticks alternate between
            // shown and hidden; Blinker decides how often run is called.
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

    // progress bar updater
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The runnable reposts itself every 1000 ms only while the service reports playing.
            // Once playback pauses or stops the chain ends, and refreshPlaybackState starts it
            // again.
            if (audioService == null)
                return;
            if (seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                // A position of -1 means the service has none. SeekBar clamps the -1 progress to
                // 0, and the time label reads 0:00.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                // set a delay before checking again
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000); // check in 1 second
                }
            }
        }
    };

    /**
     * A background pass over the playlist that brings cache entries into line with the files on
     * disk and with what the service is playing. It returns whether any entry changed so
     * onPostExecute can redraw the list. The activity field must be set before execute is called.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The owning activity; the task reads its playlist, its two services and its file checks
         * from the background thread.
         */
        Audio478893 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean needUpdate = false;
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                // wifi decides whether retained or downloaded files may stay cached, and doubloons
                // decides whether queued entries may start downloading.
                boolean wifi = NetworkState.isCacheAllowed();
                boolean doubloons = NetworkState.isAvailable();
                // if the audio service is available, get the current item
                if (activity.audioService != null) {
                    boolean isPlaylistCurrentAndPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead, so no track in this list counts as the current one.
                    AudioItem currentAudioItem = isPlaylistCurrentAndPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    needUpdate = false;
                    // The loop checks isCancelled before each item, so a cancel from onStop ends
                    // the pass between items.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentAudioItem = item.isSameTrack(currentAudioItem);
                            // check for downloaded files that need to be removed
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A retained entry loses retain once caching is not allowed or its
                                // file is gone. A DOWNLOADED entry that is not retained gains
                                // retain if both conditions hold, or else is reset to NONE.
                                // Example: where caching is not allowed, a DOWNLOADED entry whose
                                // file is present goes to NONE.
                                if (cacheItem.retain) {
                                    if (!(wifi && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setRetain(uri, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setRetain(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only when doubloons is true and
                                // the item is downloadable and not a live stream.
                                if (doubloons && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistCurrentAndPlaying || !isCurrentAudioItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }

                            // check for the current item
                            if (isPlaylistCurrentAndPlaying && isCurrentAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                needUpdate = true;
                            }
                        }
                    }
                }
                // just check the playlist for the currently loaded list
                else {
                    int trackCount = activity.playlist.size();
                    needUpdate = false;
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.retain) {
                                    if (wifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setRetain(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setRetain(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cs = activity.cacheService;
            }
            return needUpdate;
        }

        @Override
        protected final void onPostExecute(Object object) {
            // The cast relies on doInBackground returning a Boolean. The list is redrawn only when
            // an entry changed, the task was not cancelled, and the list view still exists.
            Boolean needUpdate = (Boolean) object;
            if (!isCancelled() && needUpdate && activity.recyclerView != null) {
                // update immediately now that sync task is finished
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Both analytics values are fixed: the activity title string and the type "Audio".
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio478893_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource rather than from code, so
        // changing the parent screens means editing that array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and wires their listeners, restores dialog and refresh state from the
     * bundle, then loads, expands or builds the playlist depending on whether the manager is
     * already busy. The control stub must be inflated before the button lookups below, or they
     * find nothing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio478893_activity_title);

        // With NO_ID the inflated root keeps the id from its own layout file instead of taking one
        // from the stub. If inflation returns null, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // playButton and pauseButton are kept in fields because updatePlayPauseButtons toggles
        // them later; the other buttons are only wired up here.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize would throw if the recycler were missing, so the content layout must
        // contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            // The theme index is looked up once per instance and then used when share text needs
            // the app name.
            themeIndex = AppInfo.getAppId(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // A track-info lookup still in progress, saved as GettingTrackInfo, also counts as
            // pending. Either one makes the playlist load below use an age of 0 instead of one
            // day.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service reconnects;
            // refreshPlaybackState may replace it later.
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
        // Auto-play is read only on a fresh launch. After recreation the bundle branch runs
        // instead, so a rotation does not replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // scrollToCurrentPending starts false on every create, so nothing auto-plays unless
        // autoPlayIndex was set from the intent.
        scrollToCurrentPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved JSON and a
        // fixed one is built here from the resource arrays and shown at once. When the manager is
        // busy, only the flags are set and the result later arrives through
        // PlaylistManagerReceiver.
        if (!Audio478893_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio478893_track_types, R.array.Audio478893_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // a saved playlist is reused for one day unless track info is being shown
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio478893/playlist_21";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio478893_track_files,
                        R.array.Audio478893_track_titles, R.array.Audio478893_track_descriptions,
                        R.array.Audio478893_track_types);
                // The expander takes the saved shuffle and repeat modes, so the built playlist
                // starts in the user's last chosen order.
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleModeOrDefault();
                resourceExpander.repeatMode = getRepeatModeOrDefault();
                // The class name is the playlist id, the same value startPlaylistExpand uses, so
                // lists built here and expanded lists carry one id.
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Expandability is worked out again only on a fresh start; after recreation the
                // restored flags stand.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio478893_track_types, R.array.Audio478893_track_files);
            }
            if (Audio478893_PlaylistManager.isExpanding(this)) {
                // If the menu does not exist yet, this only sets startProgressWhenReady, and
                // onCreateOptionsMenu expands the refresh action later.
                expandRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Passing -1 colours the controls from the theme; onToolbarSwatchReady may call this again
        // with a real colour.
        applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int clickColor) {
        // A toolbarColor of -1 means no swatch colour, so the control bar keeps its background;
        // clickColor is passed through and handled the same way by applyThemeColors.
        if (toolbarColor != -1) {
            swatchColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(clickColor);
    }

    private void applyThemeColors(int clickColor) {
        // controlColor comes from clickColor, or from the toolbar theme's primary colour when
        // clickColor is -1. accentColor, used for the off state of shuffle and repeat, is the
        // theme's secondary colour, or simply controlColor when the theme attribute resolves to 0.
        if (clickColor == -1) {
            int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                controlColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleId));
            }
        } else {
            controlColor = clickColor;
        }
        accentColor = controlColor;
        int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, styleId), controlColor);
        }

        // The views are looked up on every call rather than read from the fields, so this also
        // works before those fields are filled.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(controlColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(controlColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(controlColor);
        }
    }

    private SharedPreferences getPrefs() {
        // This preferences file holds the shuffle and repeat modes; the list position and player
        // state go to the activity's own getPreferences file instead.
        return getSharedPreferences("syvito.somaligabay.AudioActivity", MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        // The mode is applied to the service and the playlist, the icon is redrawn, and the mode
        // is stored under REPEAT_MODE so getRepeatModeOrDefault returns it next time; commit
        // writes synchronously.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // save to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // display a toast
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        // Turning shuffle on reorders our playlist at once. Turning it off only changes the mode
        // field; the order is not restored here.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = shuffleMode;
            // check that the playlists aren't the same
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !p.hasSameOrder(playlist) : true)) {
                p.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // save to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // display a toast
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private Playlist.RepeatMode getRepeatModeOrDefault() {
        // readSavedRepeatMode returns a value whenever the preferences exist, with OFF as its
        // default, so the playlist and service fallbacks run only when getPrefs returns null.
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        // Same lookup order as the repeat mode: saved preference first, with SEQUENTIAL as its
        // default, then the playlist, then the service.
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Throws IllegalArgumentException if the stored string is not the name of a
            // ShuffleMode constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // A missing key gives 0, so a first visit starts at the top of the list.
            int listIndex = prefs.getInt("listIndex", 0);
            // use RecyclerView's scrollToPosition()
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        // use recycler view's findFirstCompletelyVisibleItemPosition()
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example when the list is empty; it is stored
            // as 0 so the restored scroll position is always a valid start.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // save the list position
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // save the playlist state
                    if (playlist != null) {
                        // The player state name and the current index are stored next to the list
                        // position in the same commit.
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is kept only when shareMenuAllowed is true, and is then forced onto the
        // toolbar with its icon; otherwise it is removed from the menu.
        if (shareMenuAllowed) {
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
        // The refresh item is kept only for expandable playlists. If an expand started before the
        // menu existed, startProgressWhenReady is set and the progress view is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                expandRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the base class overload that also takes the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleSubMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleSubMenuItem != null) {
            SubMenu subMenu = shuffleSubMenuItem.getSubMenu();
            if (subMenu != null) {
                // Runs each time the menu opens, so the checked items follow the latest saved
                // modes even when they were changed with the indicator buttons.
                MenuItem menuItem = getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL ? subMenu.findItem(R.id.shuffle_mode_off) : subMenu.findItem(R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatSubMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatSubMenuItem != null) {
            SubMenu subMenu = repeatSubMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem = null;
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                switch (repeatMode) {
                    case OFF:
                        menuItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        menuItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        menuItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    // Any other repeat mode checks the Off item.
                    default:
                        menuItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The list position is saved before the expand so that restoreListPosition can
                // return to the same row once the new adapter contents arrive.
                saveListPosition();
                startPlaylistExpand();
                // log the activity
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio478893");
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // This item only shows a toast and does not move the list.
                String message = getResources().getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.share: {
                // Share text comes from the service's now-playing title plus the track's URI when
                // it is shareable; failing that, from the playlist's current item; failing that, a
                // listening-to line with the app name. Example: title "Song A" with shareable URI
                // U gives listening_to("Song A") followed by a space and U.
                String items = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        items = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (items.length() > 0)
                            items += " ";
                        items += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    items = describeItem(playlist.getCurrentItem());
                }
                if (items.length() == 0) {
                    items = getString(R.string.listening_to, AppInfo.getAppName(this, this.themeIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, items);
                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                // The repeat choices are treated as handled only when a playlist exists; otherwise
                // the item falls through to the base class.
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
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false for both shuffle choices, so the item is also passed to
                // super.onOptionsItemSelected.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // Stop is sent as a service intent built from the service's own stop action
                    // and class.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position >= 0) {
            playTrack(position);
            // log the activity
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio478893");
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each menu entry carries its action in the group id and the playlist row in the item id;
        // onContextItemSelected reads both back, so these group numbers must match the constants
        // there.
        final int MENU_GROUP_RINGTONE = 1;
        final int MENU_GROUP_NOTIFICATION_SOUND = 2;
        final int MENU_GROUP_ALARM_SOUND = 3;
        final int MENU_GROUP_SHARE = 4;
        final int MENU_GROUP_TRACK_INFO = 6;

        // With no playlist or an out-of-range row, no menu entries are added.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires telephony, since a device without a phone has no
        // ringtone to set.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundAllowed) {
            menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundAllowed) {
            menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int MENU_GROUP_RINGTONE = 1;
        final int MENU_GROUP_NOTIFICATION_SOUND = 2;
        final int MENU_GROUP_ALARM_SOUND = 3;
        final int MENU_GROUP_SHARE = 4;
        final int MENU_GROUP_TRACK_INFO = 6;
        final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
        final int MENU_GROUP_DOWNLOAD = 12;
        final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
        final int MENU_GROUP_PLAY = 14;
        final int MENU_GROUP_REPLAY = 15;
        final int MENU_GROUP_PAUSE = 16;
        final int MENU_GROUP_STOP = 17;
        final int MENU_GROUP_REWIND = 18;
        final int MENU_GROUP_DELETE_CACHED_FILE = 19;

        final int id = item.getItemId();
        // An item id of -1 carries no row, so it goes straight to the base class.
        if (id != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // The item is stored before dialog 3 is shown, because onPrepareDialog
                            // for that dialog starts the lookup and reads it from the field.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case MENU_GROUP_RINGTONE: {
                    // The system-settings write grant is checked first; without it,
                    // requestWriteSettings asks and onActivityResult resumes with the storage
                    // permission. Request codes 1, 2 and 3 stand for ringtone, notification and
                    // alarm.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, id);
                        } else {
                            requestWriteSettings(1, id);
                        }
                    }
                    break;
                }
                case MENU_GROUP_NOTIFICATION_SOUND: {
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, id);
                        } else {
                            requestWriteSettings(2, id);
                        }
                    }
                    break;
                }
                case MENU_GROUP_ALARM_SOUND: {
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, id);
                        } else {
                            requestWriteSettings(3, id);
                        }
                    }
                    break;
                }
                case MENU_GROUP_SHARE: {
                    Intent intent = null;
                    // Shares one row's text through the send chooser, or shows a toast when the
                    // playlist or the item is missing.
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String title = describeItem(audioItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, AppInfo.getAppName(this, this.themeIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                String message = getResources().getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String message = getResources().getString(R.string.error_no_playlist);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        // Builds a play intent for this row and playlist, plus a pending load
                        // intent so the service can reload the saved playlist, and gives the
                        // wrapped play intent to the cache service to fire once the download
                        // finishes.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("syvito.somaligabay.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", id);
                            playIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_MANAGER_PREFIX", Audio478893_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("syvito.somaligabay.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio478893_PlaylistManager.createLoadIntent(this, "Audio478893_playlist.json");
                            playIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // Each PendingIntent gets its own code from RequestCodes.next; intent
                            // extras do not make PendingIntents distinct, so a shared code would
                            // let one download's play intent replace another's.
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    // Without a connected cache service, the same request goes as
                                    // a DOWNLOAD intent carrying the autoplay flag and the pending
                                    // play intent.
                                    Intent intent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("syvito.somaligabay.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("syvito.somaligabay.extra.AUTOPLAY", true);
                                    intent.putExtra("syvito.somaligabay.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }
                                // log the activity
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio478893");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        // Live streams and items that are not downloadable are ignored without a
                        // message.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                Intent intent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("syvito.somaligabay.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("syvito.somaligabay.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_CANCEL_DOWNLOAD: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case MENU_GROUP_PLAY: {
                    playTrack(id);
                    // log the activity
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio478893");
                    break;
                }
                case MENU_GROUP_REPLAY: {
                    playTrack(id);
                    // log the activity
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio478893");
                    break;
                }
                case MENU_GROUP_PAUSE: {
                    if (audioService != null) {
                        if (playlist != null) {
                            // Pause and stop act only when the row is the service's current track
                            // in the same playlist; on any other row they do nothing.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_STOP: {
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_REWIND: {
                    if (audioService != null) {
                        boolean needUpdate = false;
                        if (playlist != null) {
                            // Rewinding the playing row seeks the service to 0 and clears its
                            // stored progress. For any other row only the stored progress is
                            // cleared, which needs the cache service.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress2(playlist.getUri(id), 0);
                                }
                                needUpdate = true;
                            } else if (cacheService != null) {
                                // at least update the start position
                                cacheService.setProgress2(playlist.getUri(id), 0);
                                needUpdate = true;
                            }
                            if (needUpdate) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_DELETE_CACHED_FILE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // Deletion goes straight to the cache service when connected, or
                            // otherwise as a DELETE intent carrying the URI.
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("syvito.somaligabay.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("syvito.somaligabay.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 writing system settings needs no runtime grant, so the result is true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void requestWriteSettings(int requestCode, final int trackIndex) {
        // The request is stored first, because the dialog answer and the settings screen both
        // return later. Yes opens the system write-settings screen for this package with request
        // code 50; No or cancel clears the stored values.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:syvito.somaligabay"));
                        startActivityForResult(permissionIntent, 50);
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    private void requestRingtonePermission(int requestCode, final int trackIndex) {
        // With storage write already granted, the sound is set at once, mapping request code 1 to
        // type 1, 2 to 2 and 3 to 4. Otherwise a rationale dialog or a direct request is shown,
        // and onRequestPermissionsResult finishes with the same mapping. Example: alarm, code 3,
        // sets type 4.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The listener runs later, so it reads the request code from the
                                // field rather than the parameter.
                                ActivityCompat.requestPermissions(Audio478893.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, onClickListener, onCancelListener);
                // Returns without resetting the fields, because the rationale dialog's answer
                // still needs them.
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setSystemSound(trackIndex, 1);
                    break;
                case 2:
                    setSystemSound(trackIndex, 2);
                    break;
                case 3:
                    setSystemSound(trackIndex, 4);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by the button constant it
        // receives.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, onClickListener)
                .setNegativeButton(android.R.string.no, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array means the request was interrupted, so nothing is
                // set. The stored values are reset after every result, granted or not.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(permissionTrackIndex, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(permissionTrackIndex, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(permissionTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                // The grant is read again with canWriteSettings rather than taken from resultCode;
                // when granted, the stored request continues with the storage permission step.
                boolean canWrite = canWriteSettings();
                if (canWrite) {
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                        requestRingtonePermission(permissionRequestCode, permissionTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE gives
        // false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getTypeLabel(int type) {
        String label = "";
        // Valid types are 1, 2 and 4, matching the values setSystemSound is called with; any other
        // value throws.
        switch (type) {
            case 1:
                label = getString(R.string.ringtone);
                break;
            case 2:
                label = getString(R.string.notification_sound);
                break;
            case 4:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return label;
    }

    private void setSystemSound(int trackIndex, int type) {
        // Checks run in order: storage mounted, playlist present, valid row, not a live stream,
        // and telephony for a ringtone. Each failure shows its own toast. Only then is
        // SetRingtoneService started with the item, the folder and the type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && type == 1) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("syvito.somaligabay.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    String message = getResources().getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getResources().getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void playTrack(int position) {
        // The row is selected even when the service is absent, so the selection changes without
        // playback.
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, so the adapter must hold the same playlist as the
        // field for the index to match.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the view makes the next setTrackTitle look it up again.
            trackTitleView = null; // force recreate
            // If the service is not bound yet, it is bound with the play intent and the method
            // returns; onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackState();
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // True when the service holds a playlist that isSamePlaylist with ours, whether it is
        // playing, paused or stopped.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reloaded: an EXPANDED status starts a new expand, a SAVED
        // one loads the saved file, and any other status leaves the current list.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio478893_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                // a saved playlist is reused for one day
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // get the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending stops a second bind while one is already under way; onStop clears both
        // flags.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("syvito.somaligabay.audio.action.START", null, this, AudioService.class);
            intent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // clears the field, so start and stop stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("syvito.somaligabay.broadcast.STATE_CHANGED");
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("syvito.somaligabay.SetRingtoneService.RINGTONE_SET");
            filter.addAction("syvito.somaligabay.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("syvito.somaligabay.Audio478893.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("syvito.somaligabay.Audio478893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("syvito.somaligabay.Audio478893.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("syvito.somaligabay.Audio478893.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("syvito.somaligabay.Audio478893.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Until the service connects this resets the controls to their idle state.
        refreshPlaybackState();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

        // save the playlist state
        if (playlistExpandable && !Audio478893_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        // The cache task is cancelled here because it reads the activity's fields from another
        // thread.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds only when bound, and clears bindPending as well so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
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

        // The title view and seek bar are cleared so they are looked up again after the screen
        // returns.
        trackTitleView = null;
        seekBar = null;

        stopBlinking();
        collapseRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A running track-info lookup is cancelled so its callback does not try to show a dialog
        // on a destroyed activity.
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
        // onPause clears this flag and this method sets it again during a configuration change,
        // which happens after onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read in onCreate.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view so a rotation restores the same
        // position.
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void loadPlaylist(long maxAgeMillis) {
        // A max age of 0 is passed while track info is involved; onRestart and onCreate otherwise
        // allow a saved list up to one day old.
        Intent intent = new Intent("syvito.somaligabay.Audio478893.PlaylistManager.action.LOAD", null, this, Audio478893_PlaylistManager.class);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio478893_playlist.json");
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylistState() {
        // The playlist goes into the manager's static field before the service starts, so the save
        // sees the current list.
        Intent intent = new Intent("syvito.somaligabay.Audio478893.PlaylistManager.action.SAVE", null, this, Audio478893_PlaylistManager.class);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio478893_playlist.json");

        // save the playlist in a static variable
        Audio478893_PlaylistManager.setCurrentPlaylist(playlist);

        // start the service
        startService(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and player state are saved on every pause, so restoreListPosition has
        // a value after any interruption.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad container is looked up again each time, since the delayed load can come after the
        // first content ad attempt.
        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, container);
    }

    private void startPlaylistExpand() {
        Intent intent = new Intent("syvito.somaligabay.Audio478893.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio478893_PlaylistManager.class);

        // The manager is given a playlist built from these expander settings, carrying folder,
        // modes and id, and is then asked to expand from the four resource arrays and save the
        // result to the JSON file.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio478893/playlist_21";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleModeOrDefault();
        expander.repeatMode = getRepeatModeOrDefault();
        expander.id = Audio478893.this.getClass().getName();
        Playlist newPlaylist1 = expander.build();
        Audio478893_PlaylistManager.setCurrentPlaylist(newPlaylist1);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID", R.array.Audio478893_track_files);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio478893_track_titles);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio478893_track_descriptions);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio478893_track_types);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio478893_playlist.json");
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The refresh progress stays until PLAYLIST_EXPANDED or an expand error collapses it.
        expandRefreshAction();
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;
        // The adapter is created on first use; after that only its playlist is swapped, so the
        // layout manager keeps its state.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio478893));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist, so a running track is not interrupted. autoPlayIndex is cleared even when
            // nothing was played.
            if (autoPlayIndex >= 0) {
                boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (scrollToCurrentPending) {
                boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                // The first row is played under the same stopped-or-paused rule as above.
                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            scrollToCurrentPending = false;
        }
    }

    private boolean isNewStatusText(String url) {
        // False for null and for the value last stored in lastBadHtml, which stops the stream
        // lookup in onPrepareDialog.
        return url != null && !url.equals(lastBadHtml);
    }

    void showTrackInfo(AudioItem pendingTrackInfoItem, ShoutcastInfo shoutcastInfo) {
        // The task state is cleared at once, but the texts are built and dialog 2 is shown on the
        // main thread through the handler.
        trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        final AudioItem finPendingTrackInfoItem = pendingTrackInfoItem;
        final ShoutcastInfo finShoutcastInfo = shoutcastInfo;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is removed first, so the progress dialog is gone before the info
                    // dialog opens.
                    removeDialog(3);
                    // The empty marker is compared by reference, so only that exact instance
                    // counts as no information.
                    if ((finShoutcastInfo != null) && (finShoutcastInfo != ShoutcastInfo.empty())) {
                        String lineSep = System.getProperty("line.separator");
                        // A non-empty song title goes below the item title after a blank line; the
                        // status block lists online state, listeners, peak, maximum and bitrate,
                        // one per line.
                        if (finShoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = finPendingTrackInfoItem.title + lineSep + lineSep + finShoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = finPendingTrackInfoItem.title;
                        }
                        trackInfoShoutcast = getString(finShoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep
                                + getString(R.string.metadata_current_listeners, finShoutcastInfo.currentListeners, finShoutcastInfo.uniqueListeners) + lineSep
                                + getString(R.string.metadata_peak_listeners, finShoutcastInfo.peakListeners) + lineSep
                                + getString(R.string.metadata_max_listeners, finShoutcastInfo.maxListeners) + lineSep
                                + getString(R.string.metadata_bitrate, finShoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = finPendingTrackInfoItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finPendingTrackInfoItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewStatusText(finPendingTrackInfoItem.uri);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or by cancel clears showingTrackInfo, so the
                                // dialog is not restored after a rotation.
                                Audio478893.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio478893.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        // Cancelling the progress dialog stops the lookup and forgets the pending
                        // item, so no info dialog follows.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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
        // Dialog 2 fills each field and hides its heading, divider and text when the value is
        // empty; an empty title shows the no-title string instead.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                View v;
                v = trackInfoView.findViewById(R.id.title_text);
                if (v != null) {
                    TextView textView = (TextView) v;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                v = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (v != null) {
                        TextView textView = (TextView) v;
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (v != null)
                        v.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                v = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (v != null) {
                        TextView textView = (TextView) v;
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (v != null)
                        v.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                v = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (v != null) {
                        TextView textView = (TextView) v;
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (v != null)
                        v.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                v = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (v != null) {
                        TextView textView = (TextView) v;
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (v != null)
                        v.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                v = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (v != null) {
                        TextView textView = (TextView) v;
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // restore the previous scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it applies after the text has been laid out;
                            // a scroll set earlier would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (v != null)
                        v.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem finPendingTrackInfoItem = pendingTrackInfoItem;
            if (finPendingTrackInfoItem != null) {
                // Live streams query the stream's status unless isNewStatusText rejects the URI; a
                // rejected one opens the dialog with just the item's own title and description.
                if (finPendingTrackInfoItem.type.isLiveStream()) {
                    if (isNewStatusText(finPendingTrackInfoItem.uri)) {
                        pendingTrackInfoItem = finPendingTrackInfoItem;
                        StreamInfoTask.ResultCallback callback = new StreamInfoTask.ResultCallback() {
                            @Override
                            public void onResult(ShoutcastInfo streamInfo) {
                                showTrackInfo(finPendingTrackInfoItem, streamInfo);
                            }

                            @Override
                            public void onError(String html, int code) {
                                if (code == -3 || code == -1) {
                                    lastBadHtml = html;
                                }
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        // read the stream status
                        streamTask.execute(new String[]{finPendingTrackInfoItem.uri});
                        return;
                    }
                    showTrackInfo(finPendingTrackInfoItem, ShoutcastInfo.empty());
                    return;
                }
                // Non-stream items get tag metadata through one shared callback; a null result
                // falls back to the item's title with empty artist, album and year.
                pendingTrackInfoItem = finPendingTrackInfoItem;
                TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo metaData) {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                        if (metaData != null) {
                            trackInfoTitle = metaData.title;
                            trackInfoArtist = metaData.artist;
                            trackInfoAlbum = metaData.album;
                            trackInfoYear = metaData.year;
                        } else {
                            trackInfoTitle = finPendingTrackInfoItem.title;
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                        }
                        trackInfoShoutcast = "";
                        trackInfoDescription = finPendingTrackInfoItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (finPendingTrackInfoItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = finPendingTrackInfoItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "Audio478893/playlist_21" and URI "a.mp3" give
                        // "Audio478893/playlist_21/a.mp3"; with a null or empty folder the URI
                        // alone is opened.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the dialog still appears with the item's
                        // own title and description.
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (handler != null) {
                            final AudioItem currentItem = finPendingTrackInfoItem;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = currentItem.title;
                                    trackInfoShoutcast = "";
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoDescription = currentItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither assets nor live streams are looked up by URI in the
                // background.
                RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{finPendingTrackInfoItem.uri});
                return;
            }
            // With no pending item, the progress dialog is only removed again; the removal is
            // posted so it runs after the dialog has been shown.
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

    private void expandRefreshAction() {
        // When the menu item does not exist yet, only startProgressWhenReady is set, and
        // onCreateOptionsMenu expands the item once it is created.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    private void collapseRefreshAction() {
        // The flag is cleared even without a menu item, so a later menu creation does not show the
        // progress.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play resumes from the playlist's current index, or 0 with no playlist, and hands
                // the list to the service first.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                startService(intent);
                // log the activity
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio478893");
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
            // Previous and next go through the service when it holds this playlist; otherwise they
            // only move the selection and redraw the rows, without playing.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                String message = getResources().getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                String message = getResources().getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
            // state.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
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
                default:
                    break;
            }
        }
    }

    // refreshes the UI with the current playback state
    private void refreshPlaybackState() {
        // The seek bar is looked up each time because onStop clears it; without one nothing here
        // is refreshed.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        // With no service, or a service on another playlist, every control is reset to its idle
        // state and the title reads the no-track string.
        if ((audioService == null) || !isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when the view was cleared or the text is empty or the
            // placeholder, so an error message already on screen stays.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int seekPosition = audioService.getCurrentPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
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
                // Starts the one-second poll that progressUpdater keeps going while playback
                // continues.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Drags seek the service only while it holds this playlist, but the time label
                // follows the thumb either way.
                if (fromUser && (audioService != null)) {
                    if (isCurrentPlaylistPlaying()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        boolean isPlaying = audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing counts only for this screen's playlist; exactly one of play and pause is visible
        // afterwards.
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

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // SHUFFLE keeps the current drawable and only changes its tint to the control colour,
            // while the off state uses the accent colour.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat == null)
            return;
        // ONE_TRACK switches to the repeat-one drawable; OFF uses the accent tint and the two on
        // states use the control tint.
        switch (repeatMode) {
            case OFF:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeat.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeat.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void showToast(String statusText) {
        if (statusText != null && statusText.length() > 0) {
            // A single Toast is reused, so quick repeated taps replace its text instead of queuing
            // new toasts.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(statusText);
                statusToast.show();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the title can be saved and shown
        // again later.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String args) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(args);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void stopBlinking() {
        // The view is forced visible because the blinker may stop on a hidden tick; nothing
        // happens before the time view has been looked up.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void resetSeekBar() {
        // Resets the bar and the current time text only; the total time and the maximum are left
        // as they are.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // true if the cached file with the given name exists on disk
    private boolean isCachedFileAvailable(String fileName) {
        // Null or empty names count as not available without touching the disk.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    // hands the given playlist to the audio service, keeping its current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                // past this check the service list either matches the activity's current playlist
                // or isSamePlaylist with newPlaylist. only in the second case is the current track looked up
                // again in newPlaylist.
                if (!p.isEqualTo(playlist)) {
                    if (!p.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // keep current track selected
                    int currentIndex = p.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // reports as current. Otherwise the item is found in newPlaylist with indexOf,
                    // then by URI. Example: a service on track "b" at index 2, with "b" at index 4
                    // in the new list, gives 4.
                    if (currentIndex == -1 || !AudioItem.areSame(p.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index still at -1 leaves newPlaylist's own current index as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // save the current state
                newPlaylist.playerState = audioService.getState();
            }
            // set the new playlist
            audioService.setPlaylist(newPlaylist);
            // The service is handed newPlaylist even when it had no playlist before.
            audioService.startPosition = 0;
        }
    }

    /**
     * Example: title "T" with artist "A" and year "Y" gives "T (A, Y)", plus a space and the URI
     * when it is shareable. A missing title falls back to the URI. The result is always wrapped in
     * the listening_to string.
     */
    private String describeItem(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                    title = audioItem.uri;
                else
                    title = "";
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * These three overrides are fixed flags for the base class: not a detail screen, no custom
     * window colour, and toolbar on.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
